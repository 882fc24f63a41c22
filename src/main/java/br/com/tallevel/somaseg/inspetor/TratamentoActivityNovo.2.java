/*
 * Runs a screen whose pending-alarms tab lists alarms fetched from a server and lets the inspector
 * claim one for dispatch. Requests go out as Intents to HttpService, each carrying an action
 * string and extras. Answers come back as broadcasts, and the inner HttpReceiver sorts them first
 * by action and then by the response's "message" field. Choosing an alarm first checks the
 * "ancorada" preference, then asks for confirmation before sending the dispatch request with a
 * blocking progress dialog open. Dispatch outcomes clear the shared notification preferences and
 * are forwarded to PushReceiver as broadcasts, and several failure answers trigger a fresh load of
 * the pending list.
 */
package br.com.tallevel.somaseg.inspetor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class TratamentoActivityNovo extends AppCompatActivity {

    /**
     * Activity-level values. The static nested tab cannot read these and uses its own private
     * fields with the same names instead.
     */
    public String providencia, empresa, unidade, nomeConta;
    public boolean acionamentoUrgente;

    /*
     * Pending alarms tab: asks the HTTP service for pending alarms and for
     * dispatch changes, and its broadcast receiver reads the answers and
     * updates the screen.
     */
    public static class AlarmesPendentesTab extends Fragment {

        protected ListView listAlarmes;
        protected View loadingAlarmes;
        protected TextView mensagemSemAlarmes;

        private ArrayList<AlarmesPendentes> itensLista;
        private ArrayAdapter<AlarmesPendentes> mAdapter;
        /**
         * Cached copy of the "ancorada" preference. A value of 1 means an attendance is already in
         * progress and blocks choosing another alarm. It starts at 0 and is only overwritten when
         * the preference read succeeds.
         */
        private int ancorado = 0;
        /**
         * Blocking dialog opened by the dispatch request (option 2) and closed by the receiver
         * when the answer arrives. It stays null until the first dispatch request is sent.
         */
        private ProgressDialog progressDialog;

        /**
         * Values copied into every request Intent. acionamento is sent only by option 3, and
         * empresa and unidade are parsed as integers when dispatch data is forwarded.
         */
        private String providencia, empresa, unidade, nomeConta, acionamento;
        private boolean acionamentoUrgente;

        /**
         * Re-reads the "ancorada" flag on every call, so a reset by ApagarInfoNotificacao is seen
         * immediately. If the read throws, the toast is shown and ancorado keeps its previous
         * value, so the decision falls back to the last known state (0 on first use).
         */
        private void showModalDeslocamento(final int idConta) {
            try {
                AppPreferences settings = new AppPreferences(getContext());
                ancorado = settings.getInt("ancorada", 0);
            } catch (Exception e) {
                ShowToastMessage("Houve um erro ao recuperar as informações - TratamentoActivity");
            }
            if (ancorado == 1) {
                ShowToastMessage("Primeiro finalize o atendimento corrente.");
            } else {
                // Only the positive button starts a request. Cancelling just closes the dialog and
                // sends nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext());
                builder.setTitle("Alarme");
                builder.setMessage("Deseja tratar o alarme escolhido?");
                builder.setPositiveButton("Deslocar",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // idConta comes from the caller and is forwarded as the idConta
                                // extra of the dispatch request.
                                CriaServiceHttp(2, idConta);

                            }
                        });

                builder.setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

        /**
         * getActiveNetworkInfo returns null when there is no default network, which counts as
         * offline. A network that exists but is not connected also yields false.
         */
        public boolean isOnline() {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            return false;
        }

        /**
         * Toggles between the list and the spinner. With show true, the list is hidden, the
         * spinner is shown and the empty-state text is hidden. With show false, the list returns
         * and the spinner goes, but the empty-state text is left as it was.
         */
        private void showProgress(final boolean show) {
            listAlarmes.setVisibility(show ? View.GONE : View.VISIBLE);
            loadingAlarmes.setVisibility(show ? View.VISIBLE : View.GONE);
            if (mensagemSemAlarmes.getVisibility() == View.VISIBLE && show == true) {
                mensagemSemAlarmes.setVisibility(View.GONE);
            }
        }

        /**
         * Mirror of showProgress for the empty state. True hides the list, shows the message and
         * also hides the spinner. False shows the list and hides the message but leaves the
         * spinner's visibility unchanged.
         */
        public void ShowNenhumResultado(final boolean show) {
            listAlarmes.setVisibility(show ? View.GONE : View.VISIBLE);
            mensagemSemAlarmes.setVisibility(show ? View.VISIBLE : View.GONE);
            if (loadingAlarmes.getVisibility() == View.VISIBLE && show == true) {
                loadingAlarmes.setVisibility(View.GONE);
            }
        }

        private void ShowToastMessage(String sMensagem) {
            Toast toast = Toast.makeText(getContext(), sMensagem,
                    Toast.LENGTH_LONG);
            toast.show();
        }

        /**
         * Starts HttpService with one of three requests chosen by iOpcao: 1 loads the pending
         * list, 2 asks to move to account idConta, and 3 sends the acionamento value. Only option
         * 2 reads idConta, so callers pass 0 for option 1, and any other iOpcao does nothing. Each
         * branch checks connectivity first and, when offline, only shows a toast, so no answer
         * broadcast follows.
         */
        private void CriaServiceHttp(int iOpcao, int idConta) {

            if (iOpcao == 1) {
                if (isOnline()) {
                    Intent i = new Intent(getContext(), HttpService.class);
                    i.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_GET_ACIONAMENTOS_PENDENTES");
                    i.putExtra("Url", "https://www.inspetor-servidor.example/acionamento/getAcionamentosPendentes");
                    i.putExtra("Host", "10.0.0.151");
                    i.putExtra("DbUsername",
                            "vS0vQB0Ia/AYFw+XT68BMA==");
                    i.putExtra("DbPassword",
                            "dEmEVUSkm5DZC135KTOM3w==");
                    i.putExtra("empresa", empresa);
                    i.putExtra("unidade", unidade);
                    i.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    i.putExtra("providencia", providencia);
                    // fila marks this request for the pending queue and is sent only by the list
                    // request.
                    i.putExtra("fila", "pendentes");
                    getContext().startService(i);
                } else {
                    ShowToastMessage("Sem internet disponível no momento");
                }
            } else if (iOpcao == 2) {
                if (isOnline()) {
                    // The user cannot cancel this dialog, so it stays up until code in
                    // HttpReceiver dismisses it.
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage("Solicitando deslocamento");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    Intent i = new Intent(getContext(), HttpService.class);
                    i.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_TROCAR_ACIONAMENTO");
                    i.putExtra("Url", "https://www.inspetor-servidor.example/acionamento/trocarAcionamentoNovo");
                    i.putExtra("Host", "10.0.0.151");
                    i.putExtra("DbUsername",
                            "vS0vQB0Ia/AYFw+XT68BMA==");
                    i.putExtra("DbPassword",
                            "dEmEVUSkm5DZC135KTOM3w==");
                    i.putExtra("empresa", empresa);
                    i.putExtra("unidade", unidade);
                    i.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    i.putExtra("providencia", providencia);
                    // Unlike the list request, this one carries the chosen account id.
                    i.putExtra("idConta", idConta);
                    getContext().startService(i);
                } else {
                    ShowToastMessage("Sem internet disponível no momento");
                }
            } else if (iOpcao == 3) {
                if (isOnline()) {
                    Intent i = new Intent(getContext(), HttpService.class);
                    i.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_ACIONAR_TROCA_ACIONAMENTO");
                    i.putExtra("Url", "https://www.inspetor-servidor.example/acionamento/acionarTrocaAcionamento");
                    i.putExtra("Host", "10.0.0.151");
                    i.putExtra("DbUsername",
                            "vS0vQB0Ia/AYFw+XT68BMA==");
                    i.putExtra("DbPassword",
                            "dEmEVUSkm5DZC135KTOM3w==");
                    i.putExtra("empresa", empresa);
                    i.putExtra("unidade", unidade);
                    i.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    i.putExtra("providencia", providencia);
                    // This request carries the acionamento field instead of an account id.
                    i.putExtra("acionamento", acionamento);
                    getContext().startService(i);
                } else {
                    ShowToastMessage("Sem internet disponível no momento");
                }
            }
        }

        /**
         * Resets every notification-related preference to 0, an empty string or false. Clearing
         * "ancorada" here is what lets showModalDeslocamento open the dispatch dialog again. A
         * failing write is only logged, and keys written before the failure keep their new values.
         */
        private void ApagarInfoNotificacao() {
            try {
                AppPreferences settings = new AppPreferences(
                        getContext());

                settings.put("acionada", 0);
                settings.put("ancorada", 0);
                settings.put("aceitou", 0);
                settings.put("aguardandoConfirmacaoCancelamentoInspetor", 0);
                settings.put("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush", "");
                settings.put("aguardandoConfirmacaoLiberacaoInspetor", 0);
                settings.put("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush", "");
                settings.put("nomeConta", "");
                settings.put("rua", "");
                settings.put("bairro", "");
                settings.put("cidade", "");
                settings.put("latitude", "");
                settings.put("longitude", "");
                settings.put("providencia", "");
                settings.put("alarmes", "");
                settings.put("chave", "");
                settings.put("acionamentourgente", false);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações - PushReceiver");
                Log.e(getClass().getSimpleName(), e.getMessage());
            }
        }

        /**
         * Copies dispatch data from the server's "dados" object into extras for PushReceiver. Any
         * missing text key gets an empty string, so readers always find the key. If anything
         * throws, the same Intent is returned with whatever extras were set before the failure, so
         * callers never receive null.
         */
        private Intent InsereInfoIntent(Intent i, JSONObject dados) {
            try {
                if (dados.has("providencia")) {
                    i.putExtra("providencia", dados.getString("providencia"));
                } else {
                    i.putExtra("providencia", "");
                }

                if (dados.has("nomeConta")) {
                    i.putExtra("nomeConta", dados.getString("nomeConta"));
                } else {
                    i.putExtra("nomeConta", "");
                }

                if (dados.has("rua")) {
                    i.putExtra("rua", dados.getString("rua"));
                } else {
                    i.putExtra("rua", "");
                }

                if (dados.has("bairro")) {
                    i.putExtra("bairro", dados.getString("bairro"));
                } else {
                    i.putExtra("bairro", "");
                }

                if (dados.has("cidade")) {
                    i.putExtra("cidade", dados.getString("cidade"));
                } else {
                    i.putExtra("cidade", "");
                }

                if (dados.has("latitude")) {
                    i.putExtra("latitude", dados.getString("latitude"));
                } else {
                    i.putExtra("latitude", "");
                }

                if (dados.has("longitude")) {
                    i.putExtra("longitude", dados.getString("longitude"));
                } else {
                    i.putExtra("longitude", "");
                }

                if (dados.has("chave")) {
                    i.putExtra("chave", dados.getString("chave"));
                } else {
                    i.putExtra("chave", "");
                }

                // When present, this extra is a boolean. When missing, it is stored as an empty
                // String, so readers must handle either type for this key.
                if (dados.has("informarEnderecoAcionamentoInspecao")) {
                    i.putExtra("informarEnderecoAcionamentoInspecao", dados.getBoolean("informarEnderecoAcionamentoInspecao"));
                } else {
                    i.putExtra("informarEnderecoAcionamentoInspecao", "");
                }

                if (dados.has("msgAcionamento")) {
                    i.putExtra("msgAcionamento", dados.getString("msgAcionamento"));
                } else {
                    i.putExtra("msgAcionamento", "");
                }

                if (dados.has("alarmes")) {
                    i.putExtra("alarmes", dados.getString("alarmes"));
                } else {
                    i.putExtra("alarmes", "");
                }

                if (dados.has("title")) {
                    i.putExtra("title", dados.getString("title"));
                } else {
                    i.putExtra("title", "");
                }

                if (dados.has("message")) {
                    i.putExtra("message", dados.getString("message"));
                } else {
                    i.putExtra("message", "");
                }

                // empresa and unidade are sent as integers, so "12" becomes 12. Integer.valueOf
                // throws NumberFormatException for null or non-numeric text, which jumps to the
                // catch and skips the acionamentoUrgente extra.
                i.putExtra("empresa", Integer.valueOf(empresa));
                i.putExtra("unidade", Integer.valueOf(unidade));

                // Unlike the text keys, a missing urgency flag defaults to false.
                if (dados.has("acionamentoUrgente")) {
                    i.putExtra("acionamentoUrgente", dados.getBoolean("acionamentoUrgente"));
                } else {
                    i.putExtra("acionamentoUrgente", false);
                }

                return i;
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações - TratamentoActivityNovo");
                Log.e(getClass().getSimpleName(), e.getMessage());
                return i;
            }
        }

        /**
         * Dispatches on the broadcast action: one branch rebuilds the pending list, and the other
         * handles the answer to a dispatch request. Broadcasts with any other action are ignored.
         */
        private class HttpReceiver extends BroadcastReceiver {

            public HttpReceiver() {
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_ACIONAMENTOS_PENDENTES"
                        .equals(action)) {
                    // The list is emptied before the answer is parsed, so every failure path below
                    // leaves an empty list rather than stale rows.
                    itensLista.clear();
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    String result = intent.getStringExtra("HttpResult");
                    if (result != "") {
                        try {
                            Log.e(this.getClass().getSimpleName(), result);
                            JSONObject obj = new JSONObject(result);
                            // Every answer must carry a message key. getString throws otherwise,
                            // and the catch below shows the retry toast.
                            String message = obj.getString("message");
                            // ERRO means the providencia was rejected. The screen is left by
                            // starting MainActivity and finishing the host activity.
                            if (message.equals("ERRO")) {
                                ShowToastMessage("Providência inválida");
                                Intent i = new Intent(context,
                                        MainActivity.class);
                                startActivity(i);
                                getActivity().finish();
                            } else if (message.equals("REDIRECT")) {
                                // REDIRECT carries new server data. If saving it fails, the stored
                                // server data is cleared, and in either case the user is asked to
                                // retry.
                                if (!Utils.salvarDadosServidor(context, obj)) {
                                    Utils.limparDadosServidor(context);
                                }
                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            } else if (message.equals("MIGRANDO")) {
                                showProgress(false);
                                String motivo = obj.getString("motivo");
                                ShowToastMessage(motivo);
                                Log.e(getClass().getSimpleName(), motivo);
                            } else if (message.equals("OK")) {
                                // If qtdAcionamentos is absent nothing more happens, so the
                                // spinner and list keep their current visibility.
                                if (obj.has("qtdAcionamentos")) {
                                    int qtdAcionamentos = Integer.valueOf(obj.getInt("qtdAcionamentos"));
                                    // A positive count shows the list, but rows come only from the
                                    // acionamentos array, so a count of 3 with no array leaves the
                                    // visible list empty. A count of 0 or less switches to the
                                    // empty-state message.
                                    if (qtdAcionamentos > 0) {
                                        ShowNenhumResultado(false);

                                        if (obj.has("acionamentos")) {
                                            try {
                                                String res = obj.getString("acionamentos");
                                                JSONArray arrayF = new JSONArray(res);
                                                int tamanhoF = arrayF.length();
                                                // Each array element becomes one AlarmesPendentes,
                                                // and every key is required. An element missing, for
                                                // example, idFilaInspecao throws, which stops the
                                                // loop and keeps the rows added so far.
                                                for (int lF = 0; lF < tamanhoF; lF++) {
                                                    JSONObject c = arrayF.getJSONObject(lF);
                                                    AlarmesPendentes itemLista = new AlarmesPendentes();
                                                    itemLista.idConta = c.getInt("idConta");
                                                    itemLista.nomeConta = c
                                                            .getString("nomeConta");
                                                    itemLista.nomeEvento = c
                                                            .getString("nomeEvento");
                                                    itemLista.endereco = c
                                                            .getString("endereco");
                                                    itemLista.distancia = c
                                                            .getString("distancia");
                                                    itemLista.idFilaInspecao = c.getInt("idFilaInspecao");
                                                    itemLista.acionamentoUrgente = c.getBoolean("acionamentoUrgente");

                                                    itensLista.add(itemLista);
                                                }
                                                // The adapter is notified once, after the whole
                                                // array is read, and then the spinner is swapped for
                                                // the list.
                                                mAdapter.notifyDataSetChanged();
                                                showProgress(false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ShowToastMessage("Erro ao obter informações de alarmes");
                                                Log.e(getClass().getSimpleName(), e.getMessage());
                                            }
                                        }

                                    } else {
                                        ShowNenhumResultado(true);
                                    }
                                }

                            } else {
                                // Any other message refreshes with the now-empty list and hides
                                // the spinner.
                                mAdapter.notifyDataSetChanged();
                                showProgress(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            Log.e(getClass().getSimpleName(), e.getMessage());
                            showProgress(false);
                        }
                    } else {
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        showProgress(false);
                    }
                } else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_TROCAR_ACIONAMENTO"
                        .equals(action)) {
                    // The list spinner is hidden first. The blocking dispatch dialog is handled
                    // separately for each message below.
                    showProgress(false);
                    String result = intent.getStringExtra("HttpResult");
                    if (result != "") {
                        try {
                            Log.e(this.getClass().getSimpleName(), result);
                            JSONObject obj = new JSONObject(result);
                            String message = obj.getString("message");
                            // On OK, the old attendance state is cleared before the new dispatch
                            // data is forwarded, and the dialog is closed. If "dados" is missing,
                            // getJSONObject throws after the preferences were already cleared, and
                            // the outer catch reports the error.
                            if (message.equals("OK")) {
                                ShowToastMessage("Deslocamento realizado com sucesso");
                                ApagarInfoNotificacao();
                                if (progressDialog != null) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        progressDialog.hide();
                                    }
                                }

                                JSONObject dados = obj.getJSONObject("dados");
                                // The dispatch data goes to PushReceiver as a broadcast with acao
                                // "acionamento", using the same action string as the failure cases
                                // below.
                                Intent iEnviarPush = new Intent(getActivity(), PushReceiver.class);
                                Intent i = InsereInfoIntent(iEnviarPush, dados);
                                i.setAction("pushy.me");
                                i.putExtra("acao", "acionamento");
                                getContext().sendBroadcast(i);
                            } else if (message.equals("FALHA_CANCELAR")) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                ShowToastMessage("Não foi possível finalizar o atendimento atual");
                                CriaServiceHttp(1, 0);
                                Intent iEnviarPush = new Intent(getActivity(), PushReceiver.class);
                                iEnviarPush.setAction("pushy.me");
                                iEnviarPush.putExtra("acao", "FALHA_CANCELAR");
                                getContext().sendBroadcast(iEnviarPush);
                            } else if (message.equals("FALHA_ACIONAR_DESLOCAR")) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                ShowToastMessage("Não foi possível pegar o acionamento escolhido");
                                ApagarInfoNotificacao();
                                Intent iEnviarPush = new Intent(getActivity(), PushReceiver.class);
                                iEnviarPush.setAction("pushy.me");
                                iEnviarPush.putExtra("acao", "FALHA_ACIONAR_DESLOCAR");
                                getContext().sendBroadcast(iEnviarPush);
                            } else if (message.equals("FALHA_DADOS_DESLOCAR")) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                ShowToastMessage("Não foi possível pegar o acionamento escolhido, o mesmo será redistribuído em instantes");
                                ApagarInfoNotificacao();
                                Intent iEnviarPush = new Intent(getActivity(), PushReceiver.class);
                                iEnviarPush.setAction("pushy.me");
                                iEnviarPush.putExtra("acao", "FALHA_ACIONAR_DESLOCAR");
                                getContext().sendBroadcast(iEnviarPush);
                            } else if (message.equals("VAZIO")) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                ShowToastMessage("Atendimento já iniciado por outro operador");
                                CriaServiceHttp(1, 0);
                            } else if (message.equals("REDIRECT")) {
                                if (!Utils.salvarDadosServidor(context, obj)) {
                                    Utils.limparDadosServidor(context);
                                }
                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            } else if (message.equals("MIGRANDO")) {
                                showProgress(false);
                                String motivo = obj.getString("motivo");
                                ShowToastMessage(motivo);
                                Log.e(getClass().getSimpleName(), motivo);
                            } else {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                ShowToastMessage("Falha ao solicitar deslocamento");
                                CriaServiceHttp(1, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog.hide();
                            }
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog.hide();
                        }
                        ShowToastMessage("Não foi possível se conectar para completar o deslocamento");
                        ApagarInfoNotificacao();
                        Intent iEnviarPush = new Intent(getActivity(), PushReceiver.class);
                        iEnviarPush.setAction("pushy.me");
                        iEnviarPush.putExtra("acao", "TIMEOUT_DESLOCAR");
                        getContext().sendBroadcast(iEnviarPush);
                    }
                }

            }

        }


    }
}
