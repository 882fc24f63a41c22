/*
 * Hosts the screen where an inspector handles an alarm call, through the nested TratamentoAlarme
 * fragment. The fragment reads persisted flags that say a release or a cancellation is waiting for
 * the inspector to confirm. ModalLiberacaoCancelamento shows a blocking dialog for that case;
 * tapping OK clears the flag, stops the sound and restarts MainActivity as a fresh task.
 * CriaServiceHttp turns the fragment's fields into an Intent for HttpService, choosing the action
 * and extras by a numeric type. motivoIndisponibilidade and dadosVistoria are sent once and then
 * reset, so they must be set again before each request that carries them.
 */
package br.com.tallevel.somaseg.inspetor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnSuccessListener;

import net.grandcentrix.tray.AppPreferences;

/**
 * Holds the call identifiers as public fields. Its own code never reads them; all request building
 * happens in the nested fragment, which keeps separate copies.
 */
public class TratamentoActivityNovo extends AppCompatActivity {

    public String empresa;
    public String unidade;
    public String providencia;
    public String inspetor;
    public String motivoIndisponibilidade = "";
    public String dadosVistoria = "";



    /**
     * Static nested fragment, so it holds no reference to an outer instance and uses its own
     * private copies of the identifiers when it builds requests.
     */
    public static class TratamentoAlarme extends Fragment {

        /**
         * Last coordinates from a successful location fix. (0,0) doubles as "not yet known" and is
         * rejected before an acionamento is sent.
         */
        private double latitudeAtual = 0;
        private double longitudeAtual = 0;

        /**
         * Used only by type 2 in CriaServiceHttp, so it must be assigned before that type is
         * requested.
         */
        private FusedLocationProviderClient mFusedLocationClient;

        private String empresa;
        private String unidade;
        private String providencia;
        private String inspetor;
        private String password;
        private String opcaoA;
        private String descricao;
        private String status;
        /**
         * One-shot value sent with the type 1 status request and reset to "" right after it is
         * copied into the Intent.
         */
        private String motivoIndisponibilidade = "";
        /**
         * One-shot value sent with the type 2 request and reset to "" only once a valid location
         * is obtained and the Intent is built.
         */
        private String dadosVistoria = "";
        /**
         * Path sent as the "foto" extra of type 3. It stays null until some other code assigns it,
         * and null is passed on unchanged.
         */
        private String photoPath = null;
        /**
         * Checked before the runtime permission check in type 2; when false the request stops with
         * a toast and no location lookup.
         */
        private boolean gpsPermissao = false;
        /**
         * Must be a Button and must be assigned before a type 3 request, because that branch casts
         * it and changes its text.
         */
        private View fotosButton;
        /**
         * Single dialog reference kept so repeated calls to ModalLiberacaoCancelamento can tell
         * whether a dialog is already on screen.
         */
        private AlertDialog modalLiberacaoCancelamento;
        /**
         * Returns true only when the stored flag is exactly 1. A missing key, 0 or any other
         * number gives false, and any exception also gives false after a toast.
         */
        private boolean VerificaConfirmacaoLiberacaoPendente() {

            try {
                // Verificando se ha liberacao pendente de confirmacao pelo Inspetor
                AppPreferences ap;
                int liberou = 0;

                ap = new AppPreferences(getContext());

                // Reading only when the key exists keeps the default of 0 for a device that never
                // received the flag.
                if(ap.contains("aguardandoConfirmacaoLiberacaoInspetor") == true)
                    liberou = ap.getInt("aguardandoConfirmacaoLiberacaoInspetor", 0);

                if (liberou == 1)
                    return true;
                else
                    return false;
            } catch (Exception ex) {
                ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");

                return false;
            }
        }

        /**
         * Same rule as the release check but on the cancellation key. For example, a stored 2
         * returns false, and only 1 means a cancellation awaits confirmation.
         */
        private boolean VerificaConfirmacaoCancelamentoPendente() {

            try {
                // Verificando se ha cancelamento pendente de confirmacao pelo Inspetor
                AppPreferences ap;
                int cancelou = 0;

                ap = new AppPreferences(getContext());

                if(ap.contains("aguardandoConfirmacaoCancelamentoInspetor") == true)
                    cancelou = ap.getInt("aguardandoConfirmacaoCancelamentoInspetor", 0);

                if (cancelou == 1)
                    return true;
                else
                    return false;
            } catch (Exception ex) {
                ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");

                return false;
            }
        }

        /**
         * Returns the extra account text stored with the pending flag: opc 0 reads the release
         * key, opc 1 the cancellation key. Any other opc, a missing key or an error gives "".
         */
        private String getDadosContaFromConfirmacao(int opc){
            String dadosConta = "";
            try{
                AppPreferences ap;
                ap = new AppPreferences(getContext());
                if(opc == 0) {
                    dadosConta = ap.getString("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush", "");
                }else if(opc == 1){
                    dadosConta = ap.getString("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush", "");
                }
            }catch (Exception ex){
                ShowToastMessage("Houve um erro ao recuperar os dados adicionais");
                return "";
            }
            return dadosConta;
        }

        /**
         * opc 0 means release (finalised) and any other value means cancellation. With opc 2 the
         * dialog says "VISTORIA CANCELADA" with no account text, because
         * getDadosContaFromConfirmacao only knows 0 and 1, and OK clears the cancellation keys.
         */
        public void ModalLiberacaoCancelamento(final int opc){

            // When a dialog already exists and is still showing, nothing happens, so repeated
            // triggers never stack dialogs. A dismissed one is replaced with a new dialog.
            if(modalLiberacaoCancelamento != null) {
                if (!modalLiberacaoCancelamento.isShowing()) {
                    // exibindo o modal . . .
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle("Central informa");

                    // The stored account text is prefixed directly with no separator. With "Conta
                    // X - " the message becomes "Conta X - VISTORIA FINALIZADA", so any spacing
                    // must already be in the stored text.
                    String dadosConta = getDadosContaFromConfirmacao(opc);

                    if(opc == 0){
                        if(dadosConta != null && !dadosConta.equals(""))
                            builder.setMessage(dadosConta.concat("VISTORIA FINALIZADA"));
                        else
                            builder.setMessage("VISTORIA FINALIZADA");
                    }
                    else{
                        if(dadosConta != null && !dadosConta.equals(""))
                            builder.setMessage(dadosConta.concat("VISTORIA CANCELADA"));
                        else
                            builder.setMessage("VISTORIA CANCELADA");
                    }
                    // OK is the only way out, because the dialog is made non-cancelable. The
                    // confirmation clears the persisted flag first, so the check methods return
                    // false on the next screen and the dialog is not raised again.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Confirmando liberacao ou cancelamento conforme a opcao
                            if(opc == 0) {
                                ConfirmarLiberacaoInspetor();
                            }
                            else{
                                ConfirmarCancelamentoInspetor();
                            }

                            StopSound();

                            Intent intent = new Intent(TratamentoActivityNovo.TratamentoAlarme.this.getContext(), MainActivity.class);

                                // NEW_TASK with CLEAR_TASK empties the current task so
                                // MainActivity becomes its root and Back cannot return to this
                                // alarm screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(intent);

                                // Finishes the host activity as well, in case it is still alive
                                // when the task is rebuilt.
                                getActivity().finish();

                        }
                    });

                    modalLiberacaoCancelamento = builder.create();

                    // Blocks both Back and outside taps, so the confirmation in the OK handler
                    // always runs before the user leaves.
                    modalLiberacaoCancelamento.setCancelable(false);
                    modalLiberacaoCancelamento.setCanceledOnTouchOutside(false);
                    modalLiberacaoCancelamento.show();
                }
            }
            else {
                // First call, when no dialog was ever created; it builds the same message and OK
                // behaviour but calls no setTitle.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String dadosConta = getDadosContaFromConfirmacao(opc);
                if(opc == 0){
                    if(dadosConta != null && !dadosConta.equals(""))
                        builder.setMessage(dadosConta.concat("VISTORIA FINALIZADA"));
                    else
                        builder.setMessage("VISTORIA FINALIZADA");
                }
                else{
                    if(dadosConta != null && !dadosConta.equals(""))
                        builder.setMessage(dadosConta.concat("VISTORIA CANCELADA"));
                    else
                        builder.setMessage("VISTORIA CANCELADA");
                }

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Confirmando liberacao ou cancelamento conforme a opcao
                        if(opc == 0) {
                            ConfirmarLiberacaoInspetor();
                        }
                        else{
                            ConfirmarCancelamentoInspetor();
                        }
                        StopSound();

                        Intent intent = new Intent(TratamentoActivityNovo.TratamentoAlarme.this.getContext(), MainActivity.class);

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);

                        getActivity().finish();

                    }
                });

                modalLiberacaoCancelamento = builder.create();

                modalLiberacaoCancelamento.setCancelable(false);
                modalLiberacaoCancelamento.setCanceledOnTouchOutside(false);

                modalLiberacaoCancelamento.show();
            }
        }

        /**
         * Resets the release flag to 0 and its account text to "", which makes
         * VerificaConfirmacaoLiberacaoPendente return false afterwards. Failures are only logged,
         * so the flag can remain set.
         */
        private void ConfirmarLiberacaoInspetor(){
            try {
                AppPreferences ap;

                ap = new AppPreferences(getContext());


                ap.put("aguardandoConfirmacaoLiberacaoInspetor", 0);
                ap.put("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush", "");

            }catch(Exception ex){
                Log.e(this.getClass().getSimpleName(), "Houve um erro ao apagar variavel 'Liberou'");
                Log.e(this.getClass().getSimpleName(), ex.getMessage());
            }
        }
        /**
         * Counterpart for cancellation: it zeroes the cancellation flag and empties its account
         * text, and it logs errors the same way.
         */
        private void ConfirmarCancelamentoInspetor(){
            try {
                AppPreferences ap;

                ap = new AppPreferences(getContext());


                ap.put("aguardandoConfirmacaoCancelamentoInspetor", 0);
                ap.put("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush", "");

            }catch(Exception ex){
                Log.e(this.getClass().getSimpleName(), "Houve um erro ao apagar variavel 'Liberou'");
                Log.e(this.getClass().getSimpleName(), ex.getMessage());
            }
        }


        /**
         * Dispatches on tipo: 1 status, 2 acionamento with location, 3 photo upload, 4
         * event/providencia query, 5 monitor message query. Any other value does nothing. Each
         * branch checks connectivity first and hands the work to HttpService through startService;
         * the reply arrives elsewhere, not as a return value.
         */
        private void CriaServiceHttp(int tipo){

            if(tipo == 1){ // Tipo Status Acionameno

                if(isOnline()) {

                    showProgress(true);

                    Intent intent = new Intent(getContext(), HttpService.class);
                    intent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_STATUS_ACIONAMENTO");
                    // Each request carries a fixed URL, host and credential extras, plus the
                    // identifiers held in the fragment's fields.
                    intent.putExtra("Url", "https://www.central.example/acionamento/status");
                    intent.putExtra("Host", "10.0.0.151");
                    intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                    intent.putExtra("empresa", empresa);
                    intent.putExtra("unidade", unidade);
                    // The current registration id is read at send time, so it reflects whatever
                    // Utils holds when the request is made.
                    intent.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    intent.putExtra("status", status);
                    intent.putExtra("inspetor", inspetor);
                    intent.putExtra("providencia", providencia);
                    intent.putExtra("password", password);
                    intent.putExtra("motivo_indisponibilidade", motivoIndisponibilidade);

                    // Cleared after being copied into the Intent; a later status request sends ""
                    // unless a new reason is set first.
                    motivoIndisponibilidade = "";

                    getContext().startService(intent);
                }else{
                    ShowToastMessage("Sem internet disponível no momento");
                }

            }else if(tipo == 2) { // Tipo Acionamento

                if(isOnline()) {
                    // Two checks are needed: the app flag first, then the real runtime permission
                    // just before the location API call. Either fine or coarse permission is
                    // enough to continue.
                    if (gpsPermissao == true) {

                        showProgress(true);

                        if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            showProgress(false);
                            ShowToastMessage("É necessário habilitar a permissão de Localização para utilizar o aplicativo");
                            return;
                        }

                        // Asks for a fresh high-accuracy fix with no cancellation token. Only the
                        // success listener is attached, and that success can still deliver a null
                        // location.
                        mFusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                                .addOnSuccessListener(new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // Localizacao atual; pode vir nula
                                        if (location != null) {
                                            // Logic to handle location object

                                            latitudeAtual = location.getLatitude();
                                            longitudeAtual = location.getLongitude();

                                            // An exact (0,0) fix is treated as no fix, so the
                                            // request is abandoned with the progress turned off
                                            // and the user asked to retry.
                                            if(latitudeAtual == 0.0 && longitudeAtual == 0.0){
                                                showProgress(false);
                                                ShowToastMessage("Não foi possível obter os dados de Localização do dispositivo. Aguarde um momento e tente novamente");
                                            }
                                            else {

                                                Intent intent = new Intent(getContext(), HttpService.class);
                                                intent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_ACIONAMENTO");
                                                intent.putExtra("Url", "https://www.central.example/acionamento/inspetor");
                                                intent.putExtra("Host", "10.0.0.151");
                                                intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                                                intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                                                intent.putExtra("empresa", empresa);
                                                intent.putExtra("unidade", unidade);
                                                intent.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                                                intent.putExtra("opcao", opcaoA);
                                                intent.putExtra("inspetor", inspetor);
                                                intent.putExtra("providencia", providencia);
                                                intent.putExtra("password", password);
                                                intent.putExtra("latitude", latitudeAtual);
                                                intent.putExtra("longitude", longitudeAtual);
                                                intent.putExtra("descricao", descricao);
                                                intent.putExtra("dados_vistoria", dadosVistoria);

                                                // Reset only on this path. When the location is null
                                                // or (0,0), dadosVistoria is kept for the next
                                                // attempt.
                                                dadosVistoria = "";

                                                getContext().startService(intent);
                                            }
                                        }
                                        else{
                                            // A null location ends the attempt the same way as a
                                            // (0,0) fix, turning the progress off.
                                            showProgress(false);
                                            ShowToastMessage("Não foi possível obter os dados de Localização do dispositivo. Aguarde um momento e tente novamente");
                                        }
                                    }
                                });
                    } else {
                        showProgress(false);
                        ShowToastMessage("É necessário habilitar a permissão de Localização para utilizar o aplicativo");
                    }
                }else{
                    showProgress(false);
                    ShowToastMessage("É necessário habilitar a permissão de Localização para utilizar o aplicativo");
                }

            }
            else if(tipo == 3) { // Tipo Envio da Foto da Vistoria

                if(isOnline()) {

                    // Disabling the button while the upload is queued stops a second tap from
                    // sending the same photo twice. This branch calls no progress method.
                    fotosButton.setEnabled(false);
                    ((Button)fotosButton).setText("Enviando foto...");

                    Intent intent = new Intent(getContext(), HttpService.class);
                    intent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_SEND_FOTO");
                    intent.putExtra("Url", "https://www.central.example/acionamento/sendFoto");
                    intent.putExtra("Host", "10.0.0.151");
                    intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                    intent.putExtra("empresa", empresa);
                    intent.putExtra("providencia", providencia);
                    intent.putExtra("inspetor", inspetor);
                    intent.putExtra("unidade", unidade);
                    intent.putExtra("foto", photoPath);
                    intent.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));

                    getContext().startService(intent);
                }else{
                    ShowToastMessage("Sem internet disponível no momento");
                }

            }
            else if(tipo == 4) { // Tipo Obtencao do Status do Evento/Providencia

                if(isOnline()) {

                    // Types 4 and 5 use the modal progress variant instead of showProgress, while
                    // they wait for the query result.
                    showProgressModal(true);

                    Intent intent = new Intent(getContext(), HttpService.class);
                    intent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_GET_EVENTO_PROVIDENCIA");
                    intent.putExtra("Url", "https://www.central.example/acionamento/getEventoProvidencia");
                    intent.putExtra("Host", "10.0.0.151");
                    intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                    intent.putExtra("empresa", empresa);
                    intent.putExtra("unidade", unidade);
                    intent.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    intent.putExtra("providencia", providencia);

                    getContext().startService(intent);
                }else{
                    ShowToastMessage("Sem internet disponível no momento");
                }

            }
            else if(tipo == 5) { // Tipo Obtencao de Mensagem do Monitor

                // Same request shape as type 4, with only the action and URL differing: empresa,
                // unidade, registration id and providencia.
                if(isOnline()) {

                    showProgressModal(true);

                    Intent intent = new Intent(getContext(), HttpService.class);
                    intent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_GET_MENSAGEM_MONITOR");
                    intent.putExtra("Url", "https://www.central.example/acionamento/getMensagemMonitor");
                    intent.putExtra("Host", "10.0.0.151");
                    intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                    intent.putExtra("empresa", empresa);
                    intent.putExtra("unidade", unidade);
                    intent.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    intent.putExtra("providencia", providencia);

                    getContext().startService(intent);
                }else{
                    ShowToastMessage("Sem internet disponível no momento");
                }

            }
        }

        private class HttpReceiver extends BroadcastReceiver {

            public HttpReceiver() {
            }

        }
    }
}
