/*
 * Runs one dispatched call from the inspector's side. It loads the call's details from
 * AppPreferences into fields, draws them in a table, and turns each button or dialog into a
 * numbered request that CriaServiceHttp hands to HttpService. Replies and push events arrive as
 * local broadcasts in HttpReceiver, which reads the fields the request left behind to choose
 * toasts, screen changes and which button set to enable. The buttons have two states, before and
 * after anchoring: onCreate picks one from the stored flag, and a successful anchor reply switches
 * to the other. onResume decides on each return whether the screen may stay open, and several
 * replies and push actions close it by starting MainActivity.
 */
package br.com.tallevel.somaseg.inspetor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for a call that has been dispatched to the inspector. Its state lives in AppPreferences
 * under keys shared with other parts of the app: "acionada" (1 = a call is open), "ancorada" (1 =
 * the inspector has anchored at the site), "aguardandoConfirmacaoCancelamentoInspetor" (1 = a
 * cancellation is pending), the account and address fields, and the "alarmes" JSON list. It also
 * receives HttpService replies and push events through LocalBroadcastManager.
 */
public class TratamentoActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Main content that showProgress hides while a status or report request is in flight. Only
     * HttpReceiver shows it again, so a request that never gets a reply leaves the spinner up.
     */
    private View alarmeForm;
    private View alarmeProgress;
    /**
     * Filled only by MontaTabelaAlarmes, which clears it and rebuilds every row each time it runs,
     * so its content always matches the fields and the stored alarm list at the moment of the
     * call.
     */
    private TableLayout alarmesTable;
    /**
     * Painted green (0xFF97FF97) while a new-alarm notice is pending. It gets the indisponivel
     * button's background back once the alarm list loads successfully in its dialog.
     */
    private View alarmesButton;
    /**
     * Together with ancoradoButton, these form the two-state button set. Before anchoring, only
     * ancorado and indisponivel are enabled. After anchoring, only fotos and the two ambiente
     * buttons are, and ancorado and indisponivel are disabled.
     */
    private View indisponivelButton;
    private View ancoradoButton;
    private View fotosButton;
    private View ambienteOKButton;
    private View ambienteVioladoButton;
    /**
     * Painted green while a new-observation notice is pending, and reset to the indisponivel
     * button's look after the observation list loads successfully.
     */
    private View observacoesButton;
    /**
     * Points at the table inside whichever alarm or observation dialog was opened last. Alarmes
     * and Observacoes assign it before starting their request, and HttpReceiver appends the reply
     * rows here.
     */
    private TableLayout modalTable;
    /**
     * Spinner inside the same dialog as modalTable. It is shown when the list request starts and
     * hidden as soon as any list reply arrives.
     */
    private View modalProgress;
    /**
     * Created and registered once in onCreate for all six actions, and unregistered in onDestroy.
     * While set, it receives replies only as long as this instance is alive.
     */
    public HttpReceiver mHttpReceiver;

    /**
     * Call and account fields copied from AppPreferences by RecuperaInfoNotificacao during
     * onCreate. They are not re-read later, so only providencia can change for this instance, when
     * a VI reply carries a new one.
     */
    private String empresa;
    private String unidade;
    private String inspetor;
    /**
     * Password typed in the unavailability or ambiente OK dialog, or "" after ambiente violado.
     * Anchor and message requests don't set it, so they send whatever value the last dialog left
     * here.
     */
    private String password;
    private String nomeConta;
    private String rua;
    private String bairro;
    private String cidade;
    private String latitude;
    private String longitude;
    /**
     * When true, every row of the main table except the account name is drawn in red instead of
     * grey.
     */
    private boolean acionamentoUrgente;
    /**
     * Identifies the call in every request. It starts from storage and can be replaced in memory
     * and storage by the providenciaRetorno of a VI reply.
     */
    private String providencia;
    /**
     * Set only to "IN", by the unavailability dialog, just before request type 1 reads it.
     */
    private String status;
    /**
     * Holds the report dialog created last: unavailability, ambiente OK, ambiente violado or free
     * message. Each of their submit handlers closes its dialog through this field.
     */
    private AlertDialog loginEnvio;
    /**
     * Used only for the storage-permission explanation dialog, so both of its buttons can dismiss
     * it through the field.
     */
    private AlertDialog modalMensagem;
    /**
     * Holds the pop-up that shows a message from the central.
     */
    private AlertDialog mensagemEnvio;
    /**
     * Kept so ModalCancelamento can see whether the cancellation notice is already on screen and
     * avoid stacking a second one.
     */
    private AlertDialog modalCancelamento;
    /**
     * The alarm or observation dialog opened last. HttpReceiver dismisses it on empty lists and
     * most error replies.
     */
    private AlertDialog modalAlarmesObservacoes;
    /**
     * 1 when the stored "ancorada" flag says the inspector has anchored. It is read only in
     * onCreate to choose the initial button set.
     */
    private int ancorado;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop, so location is read only
     * while the screen is visible.
     */
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    /**
     * Inspector's last known position, sent with type 2 reports. It stays 0.0 until a fix arrives
     * and is reset to 0.0 whenever location permission is missing, so a report can go out as 0.0,
     * 0.0.
     */
    private double latitudeAtual = 0.0;
    private double longitudeAtual = 0.0;
    /**
     * Text of the reason checkbox clicked last in the unavailability dialog. Request type 1 sends
     * it and clears it right away.
     */
    private String motivoIndisponibilidade = "";
    /**
     * Checked inspection labels, each followed by "@". Request type 2 sends this value and then
     * empties it.
     */
    private String dadosVistoria = "";
    /**
     * Report kind for type 2 requests. Ancorado sets "AN", the two ambiente dialogs set "OK" and
     * "VI", and the message dialog sets "MI". HttpReceiver matches the reply against its value at
     * the time the reply arrives.
     */
    private String opcaoA;
    /**
     * Free text sent as "descricao" in type 2 reports. It is never cleared, so it keeps the last
     * dialog's text.
     */
    private String descricao;
    private ProgressDialog pd;
    /**
     * Type of the current message from the central. "MS" routes the green marker to the alarms
     * button, and any other value routes it to the observations button.
     */
    private String tipoMensagemPush;
    /**
     * Text shown by modalSimple: the optional account text followed by the central's message.
     */
    private String mensagemPush;
    /**
     * Key text for the account. An empty value makes the table show "Não há chave cadastrada".
     */
    private String chave = "";
    /**
     * Optional dispatch message. When it is empty, MontaTabelaAlarmes skips the whole MENSAGEM
     * section and its separator.
     */
    private String msgAcionamento = "";
    /**
     * Request code that links startActivityForResult in PodeTirarFoto to the check in
     * onActivityResult.
     */
    private int REQUEST_TAKE_PHOTO = 1;
    /**
     * Path of the last photo the camera returned successfully. Request type 3 uploads it. The file
     * is deleted when the upload reply arrives or when a newer photo replaces it.
     */
    private String photoPath = null;
    /**
     * Path given to the camera for the shot in progress. It moves into photoPath on success and is
     * deleted on any other result. createImageFile sets it to "" when the folder cannot be
     * created.
     */
    private String photoPathTemp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tratamento);

        // The client is only built here. Connection happens in onStart and the location is read in
        // onConnected, so nothing is available yet while onCreate runs.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Must run before MontaTabelaAlarmes at the end of onCreate, which draws these fields. It
        // also supplies empresa, unidade, inspetor and providencia for every request.
        RecuperaInfoNotificacao();

        // Set up the form.
        alarmeProgress = findViewById(R.id.alarme_progress);
        alarmeForm = findViewById(R.id.alarme_form);
        alarmesTable = findViewById(R.id.alarmes_table);
        alarmesButton = findViewById(R.id.alarmes_button);
        indisponivelButton = findViewById(R.id.indisponivel_button);
        ancoradoButton = findViewById(R.id.ancorado_button);
        fotosButton = findViewById(R.id.fotos_button);
        ambienteOKButton = findViewById(R.id.ambienteok_button);
        ambienteVioladoButton = findViewById(R.id.ambienteviolado_button);
        observacoesButton = findViewById(R.id.observacoes_button);

        // Defaults to not anchored, so a missing key or a failed read gives the pre-anchor button
        // set.
        ancorado = 0;

        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.contains("ancorada"))
                ancorado = appPreferences.getInt("ancorada", 0);
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - TratamentoActivity");
        }

        // Restores the button set that matches the stored flag, so reopening the screen after
        // anchoring keeps the post-anchor actions. For example, ancorada = 1 disables ancorado and
        // indisponivel and enables ambiente OK, ambiente violado and fotos. Any other value gives
        // the reverse.
        if (ancorado == 1) {
            ancoradoButton.setClickable(false);
            ancoradoButton.setEnabled(false);
            ambienteOKButton.setClickable(true);
            ambienteOKButton.setEnabled(true);
            ambienteVioladoButton.setClickable(true);
            ambienteVioladoButton.setEnabled(true);
            fotosButton.setClickable(true);
            fotosButton.setEnabled(true);
            indisponivelButton.setClickable(false);
            indisponivelButton.setEnabled(false);
        } else {
            ancoradoButton.setClickable(true);
            ancoradoButton.setEnabled(true);
            ambienteOKButton.setClickable(false);
            ambienteOKButton.setEnabled(false);
            ambienteVioladoButton.setClickable(false);
            ambienteVioladoButton.setEnabled(false);
            fotosButton.setClickable(false);
            fotosButton.setEnabled(false);
            indisponivelButton.setClickable(true);
            indisponivelButton.setEnabled(true);
        }

        // One receiver is registered for six actions: the five HttpService reply types plus push
        // events. LocalBroadcastManager delivers only broadcasts sent within this process, on the
        // main thread, so the handler can touch views directly.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_STATUS_ACIONAMENTO"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_ACIONAMENTO"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_SEND_FOTO"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_EVENTO_PROVIDENCIA"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_MENSAGEM_MONITOR"));
        }

        // Draws the header and the stored alarm list once the fields and views are ready. A
        // successful alarm-list reply calls it again after saving the fresh list.
        MontaTabelaAlarmes();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every return to the foreground. When "acionada" is not 1, a pending
        // cancellation shows the notice. Otherwise MainActivity starts and this screen closes, so
        // it never stays up without an open call or a pending cancellation.
        if (!VerificaNotificacao()) {
            if (VerificaCancelamento())
                ModalCancelamento();
            else {
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
        } else {
            // VerificaMensagem consumes a message stored while the screen was away and writes the
            // new-alarm or new-observation flag. The two checks below therefore already see the
            // flag it just set.
            if (VerificaMensagem()) {
                modalSimple();
            }

            // The markers are repainted on each resume for as long as their flags stay set. Only a
            // successful list load or a push that ends the call removes the flags.
            if (VerificaObservacaoNova())
                observacoesButton.setBackgroundColor(0xFF97FF97);

            if (VerificaAlarmeNovo())
                alarmesButton.setBackgroundColor(0xFF97FF97);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering removes the receiver from every filter it was added with. An
        // IllegalStateException is logged instead of thrown, so teardown goes on.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                Log.e(getClass().getSimpleName(), "Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant for CAMERA_PERMISSION starts the photo flow at once. A denial, or the empty
        // result array the system gives when the request is interrupted, leaves the screen as it
        // was.
        switch (requestCode) {
            case Constants.GPS_PERMISSION: {
                if (grantResults.length > 0) {
                    int permissionCheck = grantResults[0];
                }
            } break;
            case Constants.CAMERA_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PodeTirarFoto();
                }
            } break;
        }
    }

    /**
     * For CAMERA_PERMISSION on API 29 and above, no storage permission is requested, because
     * createImageFile then writes to the app's own external files directory. Below 29, the photo
     * goes to public Pictures, which needs WRITE_EXTERNAL_STORAGE. GPS_PERMISSION does nothing here.
     */
    private void CallPermissionUser(int permission_code) {
        switch (permission_code) {
            case Constants.GPS_PERMISSION:
                break;
            case Constants.CAMERA_PERMISSION:
                // Verificando permissao de WRITE_EXTERNAL_STORAGE
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // When the permission is already granted, the camera flow starts without
                    // asking.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // The system advises an explanation when the user declined before. The
                        // explanation dialog comes first, and only its OK button leads to the real
                        // request. Fechar closes it, and no photo is taken.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Permissão");
                            builder.setMessage("Este app necessita de permissão para salvar as fotos tiradas");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The dialog is reached through modalMensagem because the
                                    // field is assigned below, before either button can be tapped.
                                    modalMensagem.dismiss();

                                    AskPermissionUser(Constants.CAMERA_PERMISSION);
                                }
                            });

                            builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    modalMensagem.dismiss();
                                }
                            });
                            modalMensagem = builder.create();
                            modalMensagem.show();
                        } else {
                            AskPermissionUser(Constants.CAMERA_PERMISSION);
                        }
                    }
                    else PodeTirarFoto();
                }
                else {
                    PodeTirarFoto();
                }
                break;
        }
    }

    /**
     * Asks the system for the permission matching the code. The grant arrives in
     * onRequestPermissionsResult with the same code. On API 29 and above, CAMERA_PERMISSION asks for
     * nothing.
     */
    private void AskPermissionUser(int permission_code) {
        switch (permission_code) {
            case Constants.GPS_PERMISSION:
                ActivityCompat.requestPermissions(TratamentoActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.GPS_PERMISSION);
                break;
            case Constants.CAMERA_PERMISSION:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    ActivityCompat.requestPermissions(TratamentoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.CAMERA_PERMISSION);
                }
                break;
        }
    }

    /**
     * Consumes one pending message that a push left in AppPreferences. It returns true only when
     * "messageCentral" exists and is non-empty. It then builds mensagemPush, blanks the stored
     * message and type so the next resume does not show it again, and sets the new-alarm or
     * new-observation flag. Any exception shows a toast and reports no message.
     */
    private boolean VerificaMensagem() {
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.contains("messageCentral")) {
                String mensagem = appPreferences.getString("messageCentral", "");
                if (mensagem.equals("")) return false;
                else {
                    tipoMensagemPush = appPreferences.getString("tipoMensagemPush", "");
                    String mensagemCentral = appPreferences.getString("messageCentral", "");
                    String dadosConta = appPreferences.getString("dadosContaPush", "");
                    // The account text is prefixed with no separator. For example, "Conta 12 - "
                    // and "Portão aberto" give "Conta 12 - Portão aberto", while an empty or null
                    // account text leaves the message alone.
                    if (dadosConta == null || dadosConta.equals(""))
                        mensagemPush = mensagemCentral;
                    else
                        mensagemPush = dadosConta.concat(mensagemCentral);

                    appPreferences.put("messageCentral", "");
                    appPreferences.put("tipoMensagemPush", "");

                    // Type "MS" sets novoAlarme and clears novaObservacao. Every other type,
                    // including "", does the opposite, so at most one marker is set per message.
                    if (tipoMensagemPush.equals("MS")) {
                        appPreferences.put("novaObservacao", false);
                        appPreferences.put("novoAlarme", true);
                    }
                    else {
                        appPreferences.put("novaObservacao", true);
                        appPreferences.put("novoAlarme", false);
                    }

                    return true;
                }
            } else return false;
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            return false;
        }
    }

    /**
     * Reports whether the new-observation marker is set. A missing key or a read error counts as
     * no new observation.
     */
    private boolean VerificaObservacaoNova() {
        boolean novaObservacao = false;
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.getBoolean("novaObservacao", false))
                novaObservacao = true;
            return novaObservacao;
        } catch (Exception e) {
            return novaObservacao;
        }
    }

    /**
     * Reports whether the new-alarm marker is set. A missing key or a read error counts as no new
     * alarm.
     */
    private boolean VerificaAlarmeNovo() {
        boolean novoAlarme = false;
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.getBoolean("novoAlarme", false))
                novoAlarme = true;
            return novoAlarme;
        } catch (Exception e) {
            return novoAlarme;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting is asynchronous. Until onConnected runs, latitudeAtual and longitudeAtual
        // keep their earlier values, which are 0.0 on a new screen.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Fine or coarse permission is enough here, but request type 2 checks only fine permission
        // before reading the location again. With neither permission, the position is reset to
        // 0.0, 0.0. A null last location keeps the previous values.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                latitudeAtual = mLastLocation.getLatitude();
                longitudeAtual = mLastLocation.getLongitude();
            }
        }
        else {
            latitudeAtual = 0.0;
            longitudeAtual = 0.0;
            ShowToastMessage("É necessário habilitar a permissão de GPS para acessar sua localização");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Sends the stop action as a local broadcast, so only a receiver registered in this process
     * for ACTION_STOP_SOUND receives it. Both buttons of the central's message dialog and the
     * cancellation OK button call it.
     */
    private void StopSound() {
        final Intent newIntent = new Intent(getApplicationContext(), SoundReceiver.class);
        newIntent.setAction("br.com.tallevel.somaseg.inspetor.action.ACTION_STOP_SOUND");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(newIntent);
    }

    /**
     * Each key falls back to "" or false when absent, so a call stored without an address produces
     * empty table rows rather than an error. A read failure shows a toast and leaves the fields at
     * their initial values.
     */
    private void RecuperaInfoNotificacao() {
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            empresa = appPreferences.getString("empresa", "");
            unidade = appPreferences.getString("unidade", "");
            inspetor = appPreferences.getString("inspetor", "");
            providencia = appPreferences.getString("providencia", "");
            nomeConta = appPreferences.getString("nomeConta", "");
            rua = appPreferences.getString("rua", "");
            bairro = appPreferences.getString("bairro", "");
            cidade = appPreferences.getString("cidade", "");
            latitude = appPreferences.getString("latitude", "");
            longitude = appPreferences.getString("longitude", "");
            chave = appPreferences.getString("chave", "");
            msgAcionamento = appPreferences.getString("msgAcionamento", "");
            acionamentoUrgente = appPreferences.getBoolean("acionamentoUrgente", false);
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - TratamentoActivity");
        }
    }

    /**
     * Ends the call locally. acionada and ancorada go back to 0, so the next onResume sends the
     * user to MainActivity and a new screen starts with the pre-anchor buttons. The account,
     * address, providencia, alarm list, key and message are blanked. empresa, unidade and inspetor
     * stay. A write failure only logs.
     */
    private void ApagarInfoNotificacao() {
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            appPreferences.put("acionada", 0);
            appPreferences.put("ancorada", 0);
            appPreferences.put("aceitou", 0);
            appPreferences.put("nomeConta", "");
            appPreferences.put("rua", "");
            appPreferences.put("bairro", "");
            appPreferences.put("cidade", "");
            appPreferences.put("latitude", "");
            appPreferences.put("longitude", "");
            appPreferences.put("providencia", "");
            appPreferences.put("alarmes", "");
            appPreferences.put("chave", "");
            appPreferences.put("msgAcionamento", "");
            appPreferences.put("acionamentoUrgente", false);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações - PushReceiver");
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    //method for pop-up
    private void modalSimple() {
        // The marker is painted before the dialog opens, so it stays even after the user closes
        // the message. Both dialog buttons only stop the alert sound, and the dialog closes
        // itself.
        if (tipoMensagemPush.equals("MS"))
            alarmesButton.setBackgroundColor(0xFF97FF97);
        else observacoesButton.setBackgroundColor(0xFF97FF97);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Central informa");
        builder.setMessage(mensagemPush);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                StopSound();
            }
        });

        builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StopSound();
            }
        });
        mensagemEnvio = builder.create();
        mensagemEnvio.show();
    }

    /**
     * Builds the unavailability dialog. Its five reason checkboxes act as a single choice through
     * onCheckboxClicked. Enviar requires one checked reason and a non-empty password, then closes
     * the dialog and sends status "IN" through request type 1.
     */
    private void modalLayoutIndisponivel() {
        // Get the layout inflater
        final LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogLayout = inflater.inflate(R.layout.login_envio, null);

        View checkBoxIntervalo = dialogLayout.findViewById(R.id.checkbox_intervalo);
        checkBoxIntervalo.setOnClickListener(onCheckboxClicked);
        View checkBoxPneuFurado = dialogLayout.findViewById(R.id.checkbox_pneu_furado);
        checkBoxPneuFurado.setOnClickListener(onCheckboxClicked);
        View checkBoxOficina = dialogLayout.findViewById(R.id.checkbox_oficina);
        checkBoxOficina.setOnClickListener(onCheckboxClicked);
        View checkBoxAcidentado = dialogLayout.findViewById(R.id.checkbox_acidentado);
        checkBoxAcidentado.setOnClickListener(onCheckboxClicked);
        View checkBoxServicoExterno = dialogLayout.findViewById(R.id.checkbox_servico_externo);
        checkBoxServicoExterno.setOnClickListener(onCheckboxClicked);

        dialogLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasMotivoSelecionado = false;

                // The boxes are found from the clicked view's root because the handler receives
                // only the button. The root is the dialog's window, which holds this inflated
                // layout.
                CheckBox mCheckBoxIntervalo = v.getRootView().findViewById(R.id.checkbox_intervalo);
                CheckBox mCheckBoxPneuFurado = v.getRootView().findViewById(R.id.checkbox_pneu_furado);
                CheckBox mCheckBoxOficina = v.getRootView().findViewById(R.id.checkbox_oficina);
                CheckBox mCheckBoxAcidentado = v.getRootView().findViewById(R.id.checkbox_acidentado);
                CheckBox mCheckBoxServicoExterno = v.getRootView().findViewById(R.id.checkbox_servico_externo);

                // At least one box must be checked. The listener clears the others whenever one is
                // checked, so at most one can be.
                if (mCheckBoxIntervalo.isChecked() || mCheckBoxPneuFurado.isChecked() || mCheckBoxOficina.isChecked() || mCheckBoxAcidentado.isChecked() || mCheckBoxServicoExterno.isChecked())
                    hasMotivoSelecionado = true;
                else
                    ShowToastMessage("Deve ser selecionado um motivo de indisponibilidade");

                if (hasMotivoSelecionado) {
                    boolean cancel = false;
                    View focusView = null;

                    EditText senhaView = v.getRootView().findViewById(R.id.senha_modal);

                    // Store values at the time of the login attempt.
                    String senhaStr = senhaView.getText().toString();

                    // Check if the user entered a senha
                    if (TextUtils.isEmpty(senhaStr)) {
                        senhaView.setError("Este campo é obrigatório");
                        focusView = senhaView;
                        cancel = true;
                    }

                    // When the password is missing, the dialog stays open with the error on the
                    // field. Otherwise it closes before the request is sent, so after a
                    // WRONG_PASSWORD reply the user must open it again.
                    if (cancel)
                        focusView.requestFocus();
                    else {
                        loginEnvio.dismiss();

                        // status and password go into fields because CriaServiceHttp reads them
                        // there instead of taking them as arguments.
                        password = senhaView.getText().toString();
                        status = "IN";

                        CriaServiceHttp(1);
                    }
                }
            }
        });

        // Build and show the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(dialogLayout);
        loginEnvio = builder.create();
        loginEnvio.show();
    }

    // CheckBox click listener
    private View.OnClickListener onCheckboxClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Is the view now checked?
            CheckBox mCheckBox = (CheckBox) v;
            // Makes the five reason boxes behave like radio buttons: checking one clears the other
            // four, and unchecking one changes nothing else. Each case lists the other boxes by
            // id, so adding a reason means adding it to every case and to the Enviar check.
            boolean checked = mCheckBox.isChecked();

            View rootView = v.getRootView();

            // Check which checkbox was clicked
            switch(mCheckBox.getId()) {
                case R.id.checkbox_intervalo:
                    if (checked) {
                        CheckBox mCheckBoxPneuFurado = rootView.findViewById(R.id.checkbox_pneu_furado);
                        mCheckBoxPneuFurado.setChecked(false);

                        CheckBox mCheckBoxOficina = rootView.findViewById(R.id.checkbox_oficina);
                        mCheckBoxOficina.setChecked(false);

                        CheckBox mCheckBoxAcidentado = rootView.findViewById(R.id.checkbox_acidentado);
                        mCheckBoxAcidentado.setChecked(false);

                        CheckBox mCheckBoxServicoExterno = rootView.findViewById(R.id.checkbox_servico_externo);
                        mCheckBoxServicoExterno.setChecked(false);
                    }
                    break;
                case R.id.checkbox_pneu_furado:
                    if (checked) {
                        CheckBox mCheckBoxIntervalo = rootView.findViewById(R.id.checkbox_intervalo);
                        mCheckBoxIntervalo.setChecked(false);

                        CheckBox mCheckBoxOficina = rootView.findViewById(R.id.checkbox_oficina);
                        mCheckBoxOficina.setChecked(false);

                        CheckBox mCheckBoxAcidentado = rootView.findViewById(R.id.checkbox_acidentado);
                        mCheckBoxAcidentado.setChecked(false);

                        CheckBox mCheckBoxServicoExterno = rootView.findViewById(R.id.checkbox_servico_externo);
                        mCheckBoxServicoExterno.setChecked(false);
                    }
                    break;
                case R.id.checkbox_oficina:
                    if (checked) {
                        CheckBox mCheckBoxIntervalo = rootView.findViewById(R.id.checkbox_intervalo);
                        mCheckBoxIntervalo.setChecked(false);

                        CheckBox mCheckBoxPneuFurado = rootView.findViewById(R.id.checkbox_pneu_furado);
                        mCheckBoxPneuFurado.setChecked(false);

                        CheckBox mCheckBoxAcidentado = rootView.findViewById(R.id.checkbox_acidentado);
                        mCheckBoxAcidentado.setChecked(false);

                        CheckBox mCheckBoxServicoExterno = rootView.findViewById(R.id.checkbox_servico_externo);
                        mCheckBoxServicoExterno.setChecked(false);
                    }
                    break;
                case R.id.checkbox_acidentado:
                    if (checked) {
                        CheckBox mCheckBoxPneuFurado = rootView.findViewById(R.id.checkbox_pneu_furado);
                        mCheckBoxPneuFurado.setChecked(false);

                        CheckBox mCheckBoxOficina = rootView.findViewById(R.id.checkbox_oficina);
                        mCheckBoxOficina.setChecked(false);

                        CheckBox mCheckBoxIntervalo = rootView.findViewById(R.id.checkbox_intervalo);
                        mCheckBoxIntervalo.setChecked(false);

                        CheckBox mCheckBoxServicoExterno = rootView.findViewById(R.id.checkbox_servico_externo);
                        mCheckBoxServicoExterno.setChecked(false);
                    }
                    break;
                case R.id.checkbox_servico_externo:
                    if (checked) {
                        CheckBox mCheckBoxIntervalo = rootView.findViewById(R.id.checkbox_intervalo);
                        mCheckBoxIntervalo.setChecked(false);

                        CheckBox mCheckBoxOficina = rootView.findViewById(R.id.checkbox_oficina);
                        mCheckBoxOficina.setChecked(false);

                        CheckBox mCheckBoxAcidentado = rootView.findViewById(R.id.checkbox_acidentado);
                        mCheckBoxAcidentado.setChecked(false);

                        CheckBox mCheckBoxPneuFurado = rootView.findViewById(R.id.checkbox_pneu_furado);
                        mCheckBoxPneuFurado.setChecked(false);
                    }
                    break;
            }

            // The reason kept is the label of the box clicked last, whether the click checked or
            // unchecked it. If the user unchecks the only checked box, Enviar refuses anyway
            // because no box is checked.
            motivoIndisponibilidade = mCheckBox.getText().toString();
        }
    };

    /**
     * Builds the ambiente OK dialog. The ten inspection checkboxes become dadosVistoria, a
     * password is required and the description is optional. Submit sends a type 2 report with
     * opcaoA "OK".
     */
    private void modalLayoutAmbienteOK() {
        // Get the layout inflater
        final LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogLayout = inflater.inflate(R.layout.modal_ambiente_ok, null);

        dialogLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These ids have no _vi suffix. They belong to the ambiente OK layout only.
                CheckBox cbFrente = v.getRootView().findViewById(R.id.checkbox_frente);
                CheckBox cbLateralEsquerda = v.getRootView().findViewById(R.id.checkbox_lateral_esquerda);
                CheckBox cbLateralDireita = v.getRootView().findViewById(R.id.checkbox_lateral_direita);
                CheckBox cbFundos = v.getRootView().findViewById(R.id.checkbox_fundos);
                CheckBox cbLuzAcesa = v.getRootView().findViewById(R.id.checkbox_luz_acesa);
                CheckBox cbPortaoFechado = v.getRootView().findViewById(R.id.checkbox_portao_fechado);
                CheckBox cbJanelaAberta = v.getRootView().findViewById(R.id.checkbox_janela_aberta);
                CheckBox cbVeiculoGaragem = v.getRootView().findViewById(R.id.checkbox_veiculo_garagem);
                CheckBox cbCachorro = v.getRootView().findViewById(R.id.checkbox_cachorro);
                CheckBox cbVidroQuebrado = v.getRootView().findViewById(R.id.checkbox_vidro_quebrado);

                // Each checked box adds its label and "@". For example, with two boxes checked,
                // labelled "Frente" and "Fundos", the value becomes "Frente@Fundos@".
                dadosVistoria = "";
                if (cbFrente.isChecked()) dadosVistoria += cbFrente.getText() + "@";
                if (cbLateralEsquerda.isChecked()) dadosVistoria += cbLateralEsquerda.getText() + "@";
                if (cbLateralDireita.isChecked()) dadosVistoria += cbLateralDireita.getText() + "@";
                if (cbFundos.isChecked()) dadosVistoria += cbFundos.getText() + "@";
                if (cbLuzAcesa.isChecked()) dadosVistoria += cbLuzAcesa.getText() + "@";
                if (cbPortaoFechado.isChecked()) dadosVistoria += cbPortaoFechado.getText() + "@";
                if (cbJanelaAberta.isChecked()) dadosVistoria += cbJanelaAberta.getText() + "@";
                if (cbVeiculoGaragem.isChecked()) dadosVistoria += cbVeiculoGaragem.getText() + "@";
                if (cbCachorro.isChecked()) dadosVistoria += cbCachorro.getText() + "@";
                if (cbVidroQuebrado.isChecked()) dadosVistoria += cbVidroQuebrado.getText() + "@";

                boolean cancel = false;
                View focusView = null;

                EditText senhaView = v.getRootView().findViewById(R.id.senha_modal);

                // Store values at the time of the login attempt.
                String senhaStr = senhaView.getText().toString();

                // Check if the user entered a senha
                if (TextUtils.isEmpty(senhaStr)) {
                    senhaView.setError("Este campo é obrigatório");
                    focusView = senhaView;
                    cancel = true;
                }

                // The description is read whatever it holds, so an empty field is sent as "".
                EditText descricaoView = v.getRootView().findViewById(R.id.descricao_modal);

                // dadosVistoria is rebuilt on every press before the password check, so a press
                // rejected for a missing password leaves no stale list behind for the next press.
                if (cancel)
                    focusView.requestFocus();
                else {
                    loginEnvio.dismiss();

                    password = senhaView.getText().toString();
                    descricao = descricaoView.getText().toString();
                    // opcaoA must be set before CriaServiceHttp, which sends it and leaves it in
                    // place for HttpReceiver to interpret the reply.
                    opcaoA = "OK";

                    CriaServiceHttp(2);
                }
            }
        });

        // Build and show the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(dialogLayout);
        loginEnvio = builder.create();
        loginEnvio.show();
    }

    /**
     * Same inspection form as ambiente OK, but with the _vi checkbox ids and no required field.
     * The password is sent as "" and opcaoA as "VI". A successful reply may carry a new
     * providencia.
     */
    private void modalLayoutAmbienteVI() {
        // Get the layout inflater
        final LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogLayout = inflater.inflate(R.layout.modal_ambiente_vi, null);

        dialogLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cbFrente = v.getRootView().findViewById(R.id.checkbox_frente_vi);
                CheckBox cbLateralEsquerda = v.getRootView().findViewById(R.id.checkbox_lateral_esquerda_vi);
                CheckBox cbLateralDireita = v.getRootView().findViewById(R.id.checkbox_lateral_direita_vi);
                CheckBox cbFundos = v.getRootView().findViewById(R.id.checkbox_fundos_vi);
                CheckBox cbLuzAcesa = v.getRootView().findViewById(R.id.checkbox_luz_acesa_vi);
                CheckBox cbPortaoFechado = v.getRootView().findViewById(R.id.checkbox_portao_fechado_vi);
                CheckBox cbJanelaAberta = v.getRootView().findViewById(R.id.checkbox_janela_aberta_vi);
                CheckBox cbVeiculoGaragem = v.getRootView().findViewById(R.id.checkbox_veiculo_garagem_vi);
                CheckBox cbCachorro = v.getRootView().findViewById(R.id.checkbox_cachorro_vi);
                CheckBox cbVidroQuebrado = v.getRootView().findViewById(R.id.checkbox_vidro_quebrado_vi);

                dadosVistoria = "";
                if (cbFrente.isChecked()) dadosVistoria += cbFrente.getText() + "@";
                if (cbLateralEsquerda.isChecked()) dadosVistoria += cbLateralEsquerda.getText() + "@";
                if (cbLateralDireita.isChecked()) dadosVistoria += cbLateralDireita.getText() + "@";
                if (cbFundos.isChecked()) dadosVistoria += cbFundos.getText() + "@";
                if (cbLuzAcesa.isChecked()) dadosVistoria += cbLuzAcesa.getText() + "@";
                if (cbPortaoFechado.isChecked()) dadosVistoria += cbPortaoFechado.getText() + "@";
                if (cbJanelaAberta.isChecked()) dadosVistoria += cbJanelaAberta.getText() + "@";
                if (cbVeiculoGaragem.isChecked()) dadosVistoria += cbVeiculoGaragem.getText() + "@";
                if (cbCachorro.isChecked()) dadosVistoria += cbCachorro.getText() + "@";
                if (cbVidroQuebrado.isChecked()) dadosVistoria += cbVidroQuebrado.getText() + "@";

                EditText descricaoView = v.getRootView().findViewById(R.id.descricao_modal);

                // Submit always closes the dialog. With no box checked, dadosVistoria is sent as
                // "".
                loginEnvio.dismiss();

                password = "";
                descricao = descricaoView.getText().toString();
                opcaoA = "VI";

                CriaServiceHttp(2);
            }
        });

        // Build and show the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(dialogLayout);
        loginEnvio = builder.create();
        loginEnvio.show();
    }

    /**
     * Rebuilds the main table in this order: account name, street, district, city, separator, key
     * heading and value, the optional message section, a separator, then four rows per stored
     * alarm (evento, particao, zona, usuario), each followed by a separator. Clearing first makes
     * repeated calls replace the content instead of adding to it.
     */
    private void MontaTabelaAlarmes() {
        alarmesTable.removeAllViews();

        TableRow row = new TableRow(getApplicationContext());

        TableRow.LayoutParams tlp = new TableRow.LayoutParams();

        TextView textView = new TextView(getApplicationContext());
        textView.setText(nomeConta);
        textView.setTextSize(20);
        textView.setPadding(3, 8, 3, 8);
        // The account name always uses this dark red. Only the later rows switch between grey and
        // red with acionamentoUrgente.
        textView.setTextColor(Color.parseColor("#b71c1c"));
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        tlp.column = 0;
        row.addView(textView, tlp);
        alarmesTable.addView(row);

        row = new TableRow(getApplicationContext());
        tlp = new TableRow.LayoutParams();
        textView = new TextView(getApplicationContext());
        textView.setText(rua);
        textView.setTextSize(18);
        textView.setPadding(3, 3, 3, 3);
        // The same grey-or-red rule is repeated for every later row, so a change of colour must be
        // made in each place.
        if (!acionamentoUrgente)
            textView.setTextColor(Color.parseColor("#FF909090"));
        else
            textView.setTextColor(Color.RED);

        tlp.column = 0;
        row.addView(textView, tlp);
        alarmesTable.addView(row);

        row = new TableRow(getApplicationContext());
        tlp = new TableRow.LayoutParams();
        textView = new TextView(getApplicationContext());
        textView.setText(bairro);
        textView.setTextSize(18);
        textView.setPadding(3, 3, 3, 3);
        if (!acionamentoUrgente)
            textView.setTextColor(Color.parseColor("#FF909090"));
        else
            textView.setTextColor(Color.RED);

        tlp.column = 0;
        row.addView(textView, tlp);
        alarmesTable.addView(row);

        row = new TableRow(getApplicationContext());
        tlp = new TableRow.LayoutParams();
        textView = new TextView(getApplicationContext());
        textView.setText(cidade);
        textView.setTextSize(18);
        textView.setPadding(3, 3, 3, 3);
        if (!acionamentoUrgente)
            textView.setTextColor(Color.parseColor("#FF909090"));
        else
            textView.setTextColor(Color.RED);

        tlp.column = 0;
        row.addView(textView, tlp);
        alarmesTable.addView(row);

        // Separator
        View viewSeparador = new View(getApplicationContext());
        // The separator is a plain view 2 pixels high with 10-pixel top and bottom margins and a
        // black background, added straight to the table rather than inside a row.
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.width = TableRow.LayoutParams.WRAP_CONTENT;
        params.height = 2;
        params.setMargins(0, 10, 0, 10);
        viewSeparador.setLayoutParams(params);
        viewSeparador.setBackgroundColor(Color.parseColor("#000000"));
        alarmesTable.addView(viewSeparador);

        row = new TableRow(getApplicationContext());
        tlp = new TableRow.LayoutParams();
        textView = new TextView(getApplicationContext());
        textView.setText("CHAVE");
        textView.setTextSize(18);
        textView.setPadding(3, 3, 3, 3);
        if (!acionamentoUrgente)
            textView.setTextColor(Color.parseColor("#FF909090"));
        else
            textView.setTextColor(Color.RED);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        tlp.column = 0;
        row.addView(textView, tlp);
        alarmesTable.addView(row);

        row = new TableRow(getApplicationContext());
        tlp = new TableRow.LayoutParams();
        textView = new TextView(getApplicationContext());
        // An account with no key still shows the CHAVE heading, with a fixed notice in place of
        // the value.
        if (chave.equals("")) textView.setText("Não há chave cadastrada");
        else textView.setText(chave);
        textView.setTextSize(18);
        textView.setPadding(3, 3, 3, 3);
        if (!acionamentoUrgente)
            textView.setTextColor(Color.parseColor("#FF909090"));
        else
            textView.setTextColor(Color.RED);

        tlp.column = 0;
        row.addView(textView, tlp);
        alarmesTable.addView(row);

        // The whole MENSAGEM section, with its own leading separator, appears only when a dispatch
        // message exists.
        if (!msgAcionamento.equals("")) {
            // Separator
            viewSeparador = new View(getApplicationContext());
            params = new TableRow.LayoutParams();
            params.width = TableRow.LayoutParams.WRAP_CONTENT;
            params.height = 2;
            params.setMargins(0, 10, 0, 10);
            viewSeparador.setLayoutParams(params);
            viewSeparador.setBackgroundColor(Color.parseColor("#000000"));
            alarmesTable.addView(viewSeparador);

            row = new TableRow(getApplicationContext());
            tlp = new TableRow.LayoutParams();
            textView = new TextView(getApplicationContext());
            textView.setText("MENSAGEM");
            textView.setTextSize(18);
            textView.setPadding(3, 3, 3, 3);
            if (!acionamentoUrgente)
                textView.setTextColor(Color.parseColor("#FF909090"));
            else
                textView.setTextColor(Color.RED);
            textView.setTypeface(Typeface.DEFAULT_BOLD);

            tlp.column = 0;
            row.addView(textView, tlp);
            alarmesTable.addView(row);

            row = new TableRow(getApplicationContext());
            tlp = new TableRow.LayoutParams();
            textView = new TextView(getApplicationContext());
            textView.setText(msgAcionamento);
            textView.setTextSize(18);
            textView.setPadding(3, 3, 3, 3);
            if (!acionamentoUrgente)
                textView.setTextColor(Color.parseColor("#FF909090"));
            else
                textView.setTextColor(Color.RED);

            tlp.column = 0;
            row.addView(textView, tlp);
            alarmesTable.addView(row);
        }

        // Separator
        viewSeparador = new View(getApplicationContext());
        params = new TableRow.LayoutParams();
        params.width = TableRow.LayoutParams.WRAP_CONTENT;
        params.height = 2;
        params.setMargins(0, 10, 0, 10);
        viewSeparador.setLayoutParams(params);
        viewSeparador.setBackgroundColor(Color.parseColor("#000000"));
        alarmesTable.addView(viewSeparador);

        // The list is the JSON text stored under "alarmes": an array of objects that must each
        // have evento, particao, zona and usuario. A malformed string or a missing key throws,
        // shows a toast and stops drawing, which keeps the rows already added. An empty string, as
        // ApagarInfoNotificacao writes, draws no alarms.
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.contains("alarmes")) {
                String alarmesCadastrados = appPreferences.getString("alarmes", "");
                if (!alarmesCadastrados.equals("")) {
                    JSONArray alarmes = new JSONArray(alarmesCadastrados);
                    int alarmesCount = alarmes.length();

                    for (int index = 0; index < alarmesCount; index++) {
                        JSONObject alarme = alarmes.getJSONObject(index);

                        row = new TableRow(getApplicationContext());
                        tlp = new TableRow.LayoutParams();
                        textView = new TextView(getApplicationContext());
                        textView.setText(alarme.getString("evento"));
                        textView.setTextSize(18);
                        textView.setPadding(3, 3, 3, 3);
                        if (!acionamentoUrgente)
                            textView.setTextColor(Color.parseColor("#FF909090"));
                        else
                            textView.setTextColor(Color.RED);
                        textView.setTypeface(Typeface.DEFAULT_BOLD);

                        tlp.column = 0;
                        row.addView(textView, tlp);
                        alarmesTable.addView(row);

                        row = new TableRow(getApplicationContext());
                        tlp = new TableRow.LayoutParams();
                        textView = new TextView(getApplicationContext());
                        textView.setText(alarme.getString("particao"));
                        textView.setTextSize(18);
                        textView.setPadding(3, 3, 3, 3);
                        if (!acionamentoUrgente)
                            textView.setTextColor(Color.parseColor("#FF909090"));
                        else
                            textView.setTextColor(Color.RED);

                        tlp.column = 0;
                        row.addView(textView, tlp);
                        alarmesTable.addView(row);

                        row = new TableRow(getApplicationContext());
                        tlp = new TableRow.LayoutParams();
                        textView = new TextView(getApplicationContext());
                        textView.setText(alarme.getString("zona"));
                        textView.setTextSize(18);
                        textView.setPadding(3, 3, 3, 3);
                        if (!acionamentoUrgente)
                            textView.setTextColor(Color.parseColor("#FF909090"));
                        else
                            textView.setTextColor(Color.RED);

                        tlp.column = 0;
                        row.addView(textView, tlp);
                        alarmesTable.addView(row);

                        row = new TableRow(getApplicationContext());
                        tlp = new TableRow.LayoutParams();
                        textView = new TextView(getApplicationContext());
                        textView.setText(alarme.getString("usuario"));
                        textView.setTextSize(18);
                        textView.setPadding(3, 3, 3, 3);
                        if (!acionamentoUrgente)
                            textView.setTextColor(Color.parseColor("#FF909090"));
                        else
                            textView.setTextColor(Color.RED);

                        tlp.column = 0;
                        row.addView(textView, tlp);
                        alarmesTable.addView(row);

                        // Separator
                        viewSeparador = new View(getApplicationContext());
                        params = new TableRow.LayoutParams();
                        params.width = TableRow.LayoutParams.WRAP_CONTENT;
                        params.height = 2;
                        params.setMargins(0, 10, 0, 10);
                        viewSeparador.setLayoutParams(params);
                        viewSeparador.setBackgroundColor(Color.parseColor("#000000"));
                        alarmesTable.addView(viewSeparador);
                    }
                }
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Public with a single View parameter, the form an XML onClick handler needs. No code shown
     * here registers it as a listener. It only opens the unavailability dialog.
     */
    public void Indisponivel(View view) {
        modalLayoutIndisponivel();
    }

    /**
     * Anchoring sends a type 2 report without any dialog. The buttons switch to the post-anchor
     * set only when the reply is not one of the known failure messages.
     */
    public void Ancorado(View view) {
        // Envia solicitação para ancorar
        opcaoA = "AN";
        CriaServiceHttp(2);
    }

    public void AmbienteOK(View view) {
        modalLayoutAmbienteOK();
    }

    public void AmbienteViolado(View view) {
        modalLayoutAmbienteVI();
    }

    /**
     * Opens turn-by-turn navigation to the account's stored coordinates through a navigation app
     * link. If no activity can handle it, the app's store page opens instead. When either
     * coordinate is empty, only a toast is shown.
     */
    public void VisualizarRota(View view) {
        if (!latitude.isEmpty() && !longitude.isEmpty()) {
            try {
                // The stored strings go into the link unchanged. For example, latitude "-23.5" and
                // longitude "-46.6" give ll=-23.5,-46.6.
                String url = "https://waze.com/ul?ll=" + latitude + "," + longitude + "&navigate=yes";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ex) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
            }
        } else ShowToastMessage("A conta acionada não possui latitude/longitude");
    }

    /**
     * Opens the alarm dialog and starts request type 4. modalTable and modalProgress must point at
     * this dialog's views first, because the progress call and the later reply both go through
     * those fields. When offline, the dialog still opens, with an empty table.
     */
    public void Alarmes(View view) {
        // Get the layout inflater
        final LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogLayout = inflater.inflate(R.layout.modal_alarmes, null);
        modalTable = dialogLayout.findViewById(R.id.modal_alarmes_table);
        modalProgress = dialogLayout.findViewById(R.id.modal_alarmes_progress);

        CriaServiceHttp(4);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(dialogLayout);
        modalAlarmesObservacoes = builder.create();
        modalAlarmesObservacoes.show();
    }

    /**
     * Same pattern as Alarmes, but with the observation layout and request type 5. The reply lists
     * the monitor's messages in this dialog.
     */
    public void Observacoes(View view) {
        // Get the layout inflater
        final LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogLayout = inflater.inflate(R.layout.modal_observacoes, null);
        modalTable = dialogLayout.findViewById(R.id.modal_observacoes_table);
        modalProgress = dialogLayout.findViewById(R.id.modal_observacoes_progress);

        CriaServiceHttp(5);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(dialogLayout);
        modalAlarmesObservacoes = builder.create();
        modalAlarmesObservacoes.show();
    }

    /**
     * Builds the path for the next photo, named "JPEG_", then the local time as yyyyMMdd_HHmmss,
     * then "_.jpg". On API 29 and above it goes under the app's external Pictures/Inspetor folder,
     * and below 29 under the public Pictures/Inspetor. Two shots in the same second get the same
     * name.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            System.out.println("Create file: SDK >= Q");
            File storageDir = new File(TratamentoActivity.this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Inspetor");
            // mkdirs returns false when the folder already exists, so success is judged by
            // exists() afterwards instead of by its return value.
            storageDir.mkdirs();

            if (!storageDir.exists()) {
                photoPathTemp = "";
                ShowToastMessage("Falha ao criar arquivo temporário");
                throw new IOException("Falha ao criar arquivo temporário");
            }

            // Only the File object is built. Nothing is written until the camera app saves its
            // picture to this path.
            image = new File(storageDir.getAbsolutePath() + "/", imageFileName + ".jpg");

            photoPathTemp = image.getAbsolutePath();
        }
        else {
            System.out.println("Create file: SDK < Q");
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            storageDir = new File(storageDir + "/Inspetor");
            storageDir.mkdirs();

            if (!storageDir.exists()) {
                photoPathTemp = "";
                ShowToastMessage("Falha ao criar arquivo temporário");
                throw new IOException("Falha ao criar arquivo temporário");
            }

            image = new File(storageDir.getAbsolutePath() + "/", imageFileName + ".jpg");

            photoPathTemp = image.getAbsolutePath();
        }

        return image;
    }

    /**
     * Starts the photo flow through the permission check. The camera opens either directly or from
     * the grant callback.
     */
    public void TirarFoto(View view) {
        CallPermissionUser(Constants.CAMERA_PERMISSION);
    }

    /**
     * Opens the camera with an output file prepared in advance. Called after the storage
     * permission is settled, either directly or from onRequestPermissionsResult.
     */
    public void PodeTirarFoto() {
        // Necessário no caso de save the image to a file
        try {
            // Turns off the StrictMode check that throws when a file URI leaves the app, which the
            // below-29 branch sends to the camera. The hidden method is looked up by reflection,
            // and any failure only prints a stack trace.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // When no camera app can handle the intent, nothing happens and no message is shown.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                System.out.println("Erro ao criar arquivo");
                System.out.println(ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // When the file could not be prepared, the camera does not open. On API 29 and
                // above, the file is shared through the FileProvider authority, which must match a
                // provider configured for the app or getUriForFile throws. Below 29, a plain file
                // URI is passed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    System.out.println("putExtra on Camera SDK >= Q");
                    Uri photoURI = FileProvider.getUriForFile(TratamentoActivity.this.getApplicationContext(), "br.com.tallevel.somaseg.inspetor.fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                }
                else {
                    System.out.println("putExtra on Camera SDK < Q");
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }

                // The result returns to onActivityResult under REQUEST_TAKE_PHOTO, and
                // photoPathTemp must still hold this path then.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success, any previous photo file is deleted, the new path moves from photoPathTemp to
        // photoPath, and an upload starts. Any other result, including cancel, deletes the unused
        // temporary file.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            if (photoPath != null) {
                Log.i("Excluir", "Excluiu o arquivo path");
                File file = new File(photoPath);
                file.delete();
            }

            photoPath = photoPathTemp;
            photoPathTemp = null;

            // photoPath is null here when photoPathTemp was never set in this instance, for
            // example after the screen was recreated while the camera was open. The user then sees
            // a toast instead of an upload.
            if (photoPath != null) CriaServiceHttp(3);
            else ShowToastMessage("Não foi possível tirar a foto");
        } else {
            if (photoPathTemp != null) {
                File file = new File(photoPathTemp);
                file.delete();
                photoPathTemp = null;
            }
        }
    }

    /**
     * Opens the free-message dialog. The message is sent as a type 2 report.
     */
    public void EnviarMensagem(View view) {
        modalMensagem();
    }

    /**
     * The text is required and becomes descricao. It is sent as a type 2 report with opcaoA "MI"
     * and an empty dadosVistoria. The dialog is kept in loginEnvio like the other report dialogs.
     */
    private void modalMensagem() {
        // Get the layout inflater
        final LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogLayout = inflater.inflate(R.layout.modal_mensagem, null);

        dialogLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;

                EditText mensagemView = v.getRootView().findViewById(R.id.mensagem_modal);

                // Store values at the time of the login attempt.
                String mensagemStr = mensagemView.getText().toString();

                // Check if the user entered a mensagem
                if (TextUtils.isEmpty(mensagemStr)) {
                    mensagemView.setError("Este campo é obrigatório");
                    focusView = mensagemView;
                    cancel = true;
                }

                if (cancel)
                    focusView.requestFocus();
                else {
                    loginEnvio.dismiss();

                    descricao = mensagemView.getText().toString();
                    opcaoA = "MI";
                    dadosVistoria = "";

                    CriaServiceHttp(2);
                }
            }
        });

        // Build and show the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mensagem");
        builder.setView(dialogLayout);
        loginEnvio = builder.create();
        loginEnvio.show();
    }

    /**
     * Looks only at the active network's connected state. A network that is connected but has no
     * internet access still counts as online, and the missing reply then decides the outcome.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Shows the progress UI and hides the alarm form.
     */
    private void showProgress(final boolean show) {
        alarmeForm.setVisibility(show ? View.GONE : View.VISIBLE);
        alarmeProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles only the spinner of the dialog opened last. The dialog's table is never hidden.
     */
    private void showProgressModal(final boolean show) {
        modalProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the application context, so a toast shown just before finish() is still displayed after
     * the screen closes.
     */
    private void ShowToastMessage(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * True only when "acionada" is exactly 1. A missing key counts as 0, and a read error counts
     * as no open call, either of which makes onResume leave the screen.
     */
    private boolean VerificaNotificacao() {
        int acionada = 0;

        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.contains("acionada")) {
                acionada = appPreferences.getInt("acionada", 0);
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - TratamentoActivity");
            return false;
        }

        return acionada == 1;
    }

    /**
     * A cancellation is pending only when "aguardandoConfirmacaoCancelamentoInspetor" is exactly 1.
     * The flag is reset only when the user acknowledges the dialog.
     */
    private boolean VerificaCancelamento() {
        int cancelamento = 0;
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.contains("aguardandoConfirmacaoCancelamentoInspetor")) {
                cancelamento = appPreferences.getInt("aguardandoConfirmacaoCancelamentoInspetor", 0);
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            return false;
        }

        return cancelamento == 1;
    }

    /**
     * Shows the cancellation notice without stacking it. An existing dialog that is still showing
     * is left alone, and otherwise a new one is built. Touching outside does not close it. OK
     * clears the pending flag, stops the sound and returns to MainActivity.
     */
    public void ModalCancelamento() {
        if (modalCancelamento != null) {
            if (!modalCancelamento.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Central");

                builder.setMessage("VISTORIA CANCELADA");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ApagaCancelamento();
                        StopSound();

                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the current task before MainActivity
                        // starts, so the back button cannot lead back to this cancelled call.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        finish();
                    }
                });

                modalCancelamento = builder.create();
                modalCancelamento.setCanceledOnTouchOutside(false);
                modalCancelamento.show();
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Central");

            builder.setMessage("VISTORIA CANCELADA");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ApagaCancelamento();
                    StopSound();

                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }
            });

            modalCancelamento = builder.create();
            modalCancelamento.setCanceledOnTouchOutside(false);
            modalCancelamento.show();
        }
    }

    /**
     * Writing 0 instead of removing the key makes VerificaCancelamento return false on the next
     * resume. A write failure only logs, so the notice would appear again.
     */
    private void ApagaCancelamento() {
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            appPreferences.put("aguardandoConfirmacaoCancelamentoInspetor", 0);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Houve um erro ao apagar variavel 'Liberou'");
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Single entry point for every request to HttpService. The tipo selects the request: 1 sends
     * the call status (status and password, from the unavailability dialog), 2 sends an inspector
     * report whose kind is held in opcaoA, 3 uploads the photo at photoPath, 4 fetches the call's
     * alarm events, and 5 fetches the monitor's messages. Nothing is returned here. Each reply
     * comes back later as a local broadcast handled by HttpReceiver, so any field read in that
     * handler (opcaoA, photoPath, modalTable) must still hold its value from the request when the
     * reply arrives. When isOnline() is false, only a toast is shown: no progress indicator is
     * started and no field is reset.
     */
    private void CriaServiceHttp(int tipo) {
        if (tipo == 1) {
            if (isOnline()) {
                // The main form stays hidden until the status reply arrives, since only
                // HttpReceiver calls showProgress(false).
                showProgress(true);

                Intent iServiceHttp = new Intent(getApplicationContext(), HttpService.class);
                iServiceHttp.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_STATUS_ACIONAMENTO");
                iServiceHttp.putExtra("Url", "https://www.central.example/acionamento/status");
                // The Url, Host and Db extras are fixed literals in every branch. Host and the two
                // Db extras are the same in all five, and only Url changes with the request type.
                iServiceHttp.putExtra("Host", "10.0.0.151");
                iServiceHttp.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                iServiceHttp.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                iServiceHttp.putExtra("empresa", empresa);
                iServiceHttp.putExtra("unidade", unidade);
                // The registration id is read through Utils for each request, so a value refreshed
                // in between is picked up.
                iServiceHttp.putExtra("registration_id", Utils.getRegistrationAtual(getApplicationContext()));
                iServiceHttp.putExtra("status", status);
                iServiceHttp.putExtra("inspetor", inspetor);
                iServiceHttp.putExtra("providencia", providencia);
                iServiceHttp.putExtra("password", password);
                iServiceHttp.putExtra("motivo_indisponibilidade", motivoIndisponibilidade);
                // The reason is cleared as soon as it is packed into the intent. The next
                // unavailability dialog needs a new click to set it again.
                motivoIndisponibilidade = "";

                getApplicationContext().startService(iServiceHttp);
            }
            else ShowToastMessage("Sem internet disponível no momento");
        }
        else if (tipo == 2) {
            if (isOnline()) {
                showProgress(true);

                // Type 2 accepts only fine location. Without it, the report goes out with 0.0, 0.0
                // after a toast. With it, the last known fix is read again, and a null fix keeps
                // the previous coordinates.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    latitudeAtual = 0.0;
                    longitudeAtual = 0.0;
                    ShowToastMessage("É necessário habilitar a permissão de GPS para acessar sua localização");
                } else {
                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (mLastLocation != null) {
                        latitudeAtual = mLastLocation.getLatitude();
                        longitudeAtual = mLastLocation.getLongitude();
                    }
                }

                Intent iServiceHttp = new Intent(getApplicationContext(), HttpService.class);
                iServiceHttp.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_ACIONAMENTO");
                iServiceHttp.putExtra("Url", "https://www.central.example/acionamento/inspetor");
                iServiceHttp.putExtra("Host", "10.0.0.151");
                iServiceHttp.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                iServiceHttp.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                iServiceHttp.putExtra("empresa", empresa);
                iServiceHttp.putExtra("unidade", unidade);
                iServiceHttp.putExtra("registration_id", Utils.getRegistrationAtual(getApplicationContext()));
                iServiceHttp.putExtra("opcao", opcaoA);
                iServiceHttp.putExtra("inspetor", inspetor);
                iServiceHttp.putExtra("providencia", providencia);
                iServiceHttp.putExtra("password", password);
                iServiceHttp.putExtra("latitude", latitudeAtual);
                iServiceHttp.putExtra("longitude", longitudeAtual);
                iServiceHttp.putExtra("descricao", descricao);
                iServiceHttp.putExtra("dados_vistoria", dadosVistoria);
                // Only dadosVistoria is cleared after packing. descricao and password keep their
                // values for later reports that don't set them.
                dadosVistoria = "";

                getApplicationContext().startService(iServiceHttp);
            }
            else ShowToastMessage("Sem internet disponível no momento");
        }
        else if (tipo == 3) {
            if (isOnline()) {
                // Photo uploads don't use the progress overlay. The fotos button is disabled and
                // relabelled instead, and the SEND_FOTO reply restores it.
                fotosButton.setEnabled(false);
                ((Button) fotosButton).setText("Enviando foto...");

                Intent iServiceHttp = new Intent(getApplicationContext(), HttpService.class);
                iServiceHttp.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_SEND_FOTO");
                iServiceHttp.putExtra("Url", "https://www.central.example/acionamento/sendFoto");
                iServiceHttp.putExtra("Host", "10.0.0.151");
                iServiceHttp.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                iServiceHttp.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                iServiceHttp.putExtra("empresa", empresa);
                iServiceHttp.putExtra("providencia", providencia);
                iServiceHttp.putExtra("inspetor", inspetor);
                iServiceHttp.putExtra("unidade", unidade);
                // Only the path travels in the intent. The file must still exist when HttpService
                // reads it, and HttpReceiver deletes it once the reply arrives.
                iServiceHttp.putExtra("foto", photoPath);
                iServiceHttp.putExtra("registration_id", Utils.getRegistrationAtual(getApplicationContext()));

                getApplicationContext().startService(iServiceHttp);
            }
            else ShowToastMessage("Sem internet disponível no momento");
        }
        else if (tipo == 4) {
            if (isOnline()) {
                // showProgressModal acts on modalProgress, which Alarmes or Observacoes assigned
                // just before calling here.
                showProgressModal(true);

                Intent iServiceHttp = new Intent(getApplicationContext(), HttpService.class);
                iServiceHttp.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_GET_EVENTO_PROVIDENCIA");
                iServiceHttp.putExtra("Url", "https://www.central.example/acionamento/getEventoProvidencia");
                iServiceHttp.putExtra("Host", "10.0.0.151");
                iServiceHttp.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                iServiceHttp.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                iServiceHttp.putExtra("empresa", empresa);
                iServiceHttp.putExtra("unidade", unidade);
                iServiceHttp.putExtra("registration_id", Utils.getRegistrationAtual(getApplicationContext()));
                iServiceHttp.putExtra("providencia", providencia);

                getApplicationContext().startService(iServiceHttp);
            }
            else ShowToastMessage("Sem internet disponível no momento");
        }
        else if (tipo == 5) {
            if (isOnline()) {
                showProgressModal(true);

                Intent iServiceHttp = new Intent(getApplicationContext(), HttpService.class);
                iServiceHttp.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_GET_MENSAGEM_MONITOR");
                iServiceHttp.putExtra("Url", "https://www.central.example/acionamento/getMensagemMonitor");
                iServiceHttp.putExtra("Host", "10.0.0.151");
                iServiceHttp.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                iServiceHttp.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                iServiceHttp.putExtra("empresa", empresa);
                iServiceHttp.putExtra("unidade", unidade);
                iServiceHttp.putExtra("registration_id", Utils.getRegistrationAtual(getApplicationContext()));
                iServiceHttp.putExtra("providencia", providencia);

                getApplicationContext().startService(iServiceHttp);
            }
            else ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Handles every HttpService reply and push event on the main thread. Each HTTP branch parses
     * the HttpResult extra as JSON and switches on its "message" field, and an empty result counts
     * as a failed request. In every branch, REDIRECT saves new server data through Utils, clearing
     * it when saving fails, and asks the user to retry. MIGRANDO shows the server's motivo.
     */
    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver(){
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_ACIONAMENTO".equals(action)) {
                // The main form is restored first, so every outcome below, error or not, leaves
                // the screen usable again.
                showProgress(false);

                String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject responseJson = new JSONObject(httpResult);
                        String message = responseJson.getString("message");
                        // Unlike RETURN_HOME, this reply leaves the stored call data in place. It
                        // just returns to MainActivity without new-task flags.
                        if (message.equals("SEMPROVIDENCIA")) {
                            ShowToastMessage("Providência inválida");
                            Intent mainIntent = new Intent(context, MainActivity.class);
                            startActivity(mainIntent);
                            finish();
                        }
                        else if (message.equals("FALHAANCORAMENTO")) {
                            ShowToastMessage("O ancoramento não pode ser realizado");
                        }
                        else if (message.equals("DISTANTE")) {
                            // opcaoA still holds the kind of report this reply answers, so the
                            // distance message can tell anchoring apart from the other reports.
                            if (opcaoA.equals("AN")) {
                                ShowToastMessage("Você está longe do local. Favor aproximar-se do local do disparo para ancorar");
                            } else {
                                ShowToastMessage("Você está longe do local. Favor aproximar-se do local do disparo para dar retorno");
                            }
                        }
                        else if (message.equals("FALHAREPORTE")) {
                            ShowToastMessage("O reporte não pode ser realizado");
                        }
                        else if (message.equals("RETURN_HOME")) {
                            // The server says the call is already over, so local call data is
                            // cleared and the task restarts at MainActivity.
                            ShowToastMessage("Acionamento já concluído");
                            ApagarInfoNotificacao();
                            Intent mainIntent = new Intent(context, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainIntent);
                            finish();
                        }
                        else if (message.equals("REDIRECT")) {
                            // When salvarDadosServidor returns false, limparDadosServidor runs. In
                            // both cases the request is not repeated, and the user must act again.
                            if (!Utils.salvarDadosServidor(getApplicationContext(), responseJson)) {
                                Utils.limparDadosServidor(getApplicationContext());
                            }

                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        }
                        else if (message.equals("MIGRANDO")) {
                            showProgress(false);
                            String motivo = responseJson.getString("motivo");
                            ShowToastMessage(motivo);
                            Log.d(getClass().getSimpleName(), motivo);
                        }
                        else {
                            // Any message not handled above counts as success here. AN switches to
                            // the post-anchor buttons and stores ancorada = 1 so onCreate restores
                            // them. OK treats WRONG_PASSWORD as its only failure. VI may update
                            // providencia. MI gets no toast.
                            if (opcaoA.equals("AN")) {
                                ancoradoButton.setClickable(false);
                                ancoradoButton.setEnabled(false);
                                ambienteOKButton.setClickable(true);
                                ambienteOKButton.setEnabled(true);
                                ambienteVioladoButton.setClickable(true);
                                ambienteVioladoButton.setEnabled(true);
                                fotosButton.setClickable(true);
                                fotosButton.setEnabled(true);
                                indisponivelButton.setClickable(false);
                                indisponivelButton.setEnabled(false);

                                try {
                                    AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                                    appPreferences.put("ancorada", 1);
                                } catch (Exception e) {
                                    Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações - PushReceiver");
                                    Log.e(getClass().getSimpleName(), e.getMessage());
                                }
                            } else if (opcaoA.equals("OK")) {
                                if (message.equals("WRONG_PASSWORD")) {
                                    ShowToastMessage("Senha inválida");
                                } else {
                                    ShowToastMessage("Informação enviada com sucesso");
                                }
                            } else if (opcaoA.equals("VI")) {
                                ShowToastMessage("Informação enviada com sucesso");
                                String provRetorno = responseJson.getString("providenciaRetorno");
                                // A non-empty providenciaRetorno replaces providencia in memory
                                // and in storage, so later requests refer to the new one. An empty
                                // value keeps the current one.
                                if (!provRetorno.isEmpty()) {
                                    providencia = provRetorno;

                                    try {
                                        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                                        appPreferences.put("providencia", provRetorno);
                                    } catch (Exception e) {
                                        Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações - TratamentoActivity");
                                        Log.e(getClass().getSimpleName(), e.getMessage());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                }
                else ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
            }
            else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_STATUS_ACIONAMENTO".equals(action)) {
                // Status reply for the unavailability request. Only OK ends the call: it clears
                // stored call data and returns to MainActivity. WRONG_PASSWORD keeps the screen
                // open for another attempt.
                showProgress(false);

                String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject responseJson = new JSONObject(httpResult);
                        String message = responseJson.getString("message");

                        // Unlike RETURN_HOME, the OK path starts MainActivity without clearing the
                        // task.
                        if (message.equals("OK")) {
                            ShowToastMessage("Informação enviada com sucesso");
                            ApagarInfoNotificacao();
                            Intent mainIntent = new Intent(context, MainActivity.class);
                            startActivity(mainIntent);
                            finish();
                        } else if (message.equals("WRONG_PASSWORD")) {
                            ShowToastMessage("Senha inválida");
                        } else if (message.equals("RETURN_HOME")) {
                            ShowToastMessage("Acionamento já concluído");
                            ApagarInfoNotificacao();
                            Intent mainIntent = new Intent(context, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainIntent);
                            finish();
                        } else if (message.equals("REDIRECT")) {
                            if (!Utils.salvarDadosServidor(getApplicationContext(), responseJson)) {
                                Utils.limparDadosServidor(getApplicationContext());
                            }

                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        } else if (message.equals("MIGRANDO")) {
                            showProgress(false);
                            String motivo = responseJson.getString("motivo");
                            ShowToastMessage(motivo);
                            Log.d(getClass().getSimpleName(), motivo);
                        } else ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                } else
                    ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
            }
            else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_SEND_FOTO".equals(action)) {
                // The fotos button is restored and the uploaded file deleted before the reply is
                // parsed. This happens whatever the outcome, so another attempt needs a new photo.
                fotosButton.setEnabled(true);
                ((Button) fotosButton).setText("Fotos");

                if (photoPath != null) {
                    File file = new File(photoPath);
                    file.delete();
                }

                String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject responseJson = new JSONObject(httpResult);
                        String message = responseJson.getString("message");

                        if (message.equals("OK")) {
                            ShowToastMessage("Imagem enviada com sucesso");
                        } else if (message.equals("RETURN_HOME")) {
                            ShowToastMessage("Acionamento já concluído");
                            ApagarInfoNotificacao();
                            Intent mainIntent = new Intent(context, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainIntent);
                            finish();
                        } else if (message.equals("REDIRECT")) {
                            if (!Utils.salvarDadosServidor(getApplicationContext(), responseJson)) {
                                Utils.limparDadosServidor(getApplicationContext());
                            }

                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        } else if (message.equals("MIGRANDO")) {
                            showProgress(false);
                            String motivo = responseJson.getString("motivo");
                            ShowToastMessage(motivo);
                            Log.d(getClass().getSimpleName(), motivo);
                        } else ShowToastMessage("Falha ao enviar imagens");
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Falha ao enviar imagens");
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                } else
                    ShowToastMessage("Falha ao enviar imagens");
            }
            else if ("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH".equals(action)) {
                // acao picks the push event. mensagem shows the text at once. liberacao returns to
                // MainActivity. cancelamento shows the cancellation notice. acionamento opens
                // AlarmeActivity on top of this screen. Any other value does nothing.
                String acao = intent.getStringExtra("acao");

                // Builds the text the same way VerificaMensagem does, but from the intent extras.
                // messageCentral in storage is left untouched.
                if (acao.equals("mensagem")) {
                    String mensagemCentral = intent.getStringExtra("message");
                    String dadosConta = intent.getStringExtra("dadosContaPush");
                    String tipoMensagemPush = intent.getStringExtra("tipoMensagem");
                    String mensagem = "";

                    if (dadosConta == null || dadosConta.equals(""))
                        mensagem = mensagemCentral;
                    else
                        mensagem = dadosConta.concat(mensagemCentral);

                    mensagemPush = mensagem;
                    // The outer field is named explicitly because the local variable of the same
                    // name hides it inside this block.
                    TratamentoActivity.this.tipoMensagemPush = tipoMensagemPush;

                    modalSimple();

                    try {
                        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                        if (TratamentoActivity.this.tipoMensagemPush.equals("MS")) {
                            appPreferences.put("novaObservacao", false);
                            appPreferences.put("novoAlarme", true);
                        }
                        else {
                            appPreferences.put("novaObservacao", true);
                            appPreferences.put("novoAlarme", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                }
                else if (acao.equals("liberacao")) {
                    try {
                        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                        // Both markers are dropped before leaving, since the call they belonged to
                        // is over.
                        appPreferences.remove("novaObservacao");
                        appPreferences.remove("novoAlarme");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }

                    Intent mainIntent = new Intent(context, MainActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
                else if (acao.equals("cancelamento")) {
                    try {
                        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                        appPreferences.remove("novaObservacao");
                        appPreferences.remove("novoAlarme");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }

                    // The notice is shown directly, without reading
                    // aguardandoConfirmacaoCancelamentoInspetor. That key is read only in
                    // onResume.
                    ModalCancelamento();
                }
                else if (acao.equals("acionamento")) {
                    try {
                        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                        appPreferences.remove("novaObservacao");
                        appPreferences.remove("novoAlarme");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }

                    // AlarmeActivity starts without finish(), so this screen stays beneath it on
                    // the back stack.
                    Intent alarmeIntent = new Intent(context, AlarmeActivity.class);
                    startActivity(alarmeIntent);
                }
            }
            else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_EVENTO_PROVIDENCIA".equals(action)) {
                // Alarm-list reply. The list is drawn only for message OK with countAlarmes above
                // 0 and an alarmes field: it is stored under "alarmes", drawn into the dialog and
                // redrawn on the main table. Empty and error paths close the dialog, except
                // REDIRECT and MIGRANDO, which leave it open.
                showProgressModal(false);

                String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject responseJson = new JSONObject(httpResult);
                        String message = responseJson.getString("message");

                        if (message.equals("OK")) {
                            // countAlarmes gates the drawing. A count of 0, or no count at all, is
                            // treated as no alarms even when an alarmes field is present.
                            if (responseJson.has("countAlarmes") && responseJson.getInt("countAlarmes") > 0) {
                                if (responseJson.has("alarmes")) {
                                    AppPreferences appPreferences;
                                    String value;
                                    try {
                                        appPreferences = new AppPreferences(getApplicationContext());
                                        // The list is stored before it is parsed. A malformed list
                                        // therefore still replaces the stored one, and the parse
                                        // error below keeps the main table from being redrawn now.
                                        value = responseJson.getString("alarmes");
                                        appPreferences.put("alarmes", value);
                                    } catch (Exception e) {
                                        modalAlarmesObservacoes.dismiss();
                                        e.printStackTrace();
                                        ShowToastMessage("Erro ao obter informações");
                                        Log.e(getClass().getSimpleName(), e.getMessage());
                                        return;
                                    }

                                    try {
                                        JSONArray alarmes = new JSONArray(value);
                                        int alarmesCount = alarmes.length();
                                        for(int index = 0; index < alarmesCount; index++){
                                            JSONObject item = alarmes.getJSONObject(index);

                                            // dataHora is optional for each alarm. The other four
                                            // keys are required, and a missing one ends the loop,
                                            // closes the dialog and skips the main table refresh.
                                            if (item.has("dataHora")) {
                                                TableRow dataHora = new TableRow(getApplicationContext());
                                                TableRow.LayoutParams tlp = new TableRow.LayoutParams();

                                                TextView textView = new TextView(getApplicationContext());
                                                textView.setText(item.getString("dataHora"));
                                                textView.setTextSize(18);
                                                textView.setPadding(3, 3, 3, 3);
                                                textView.setTextColor(Color.parseColor("#FF909090"));
                                                textView.setTypeface(Typeface.DEFAULT_BOLD);

                                                tlp.column = 0;
                                                dataHora.addView(textView, tlp);
                                                modalTable.addView(dataHora);
                                            }

                                            TableRow evento = new TableRow(getApplicationContext());
                                            TableRow.LayoutParams tlp = new TableRow.LayoutParams();
                                            TextView textView = new TextView(getApplicationContext());
                                            textView.setText(item.getString("evento"));
                                            textView.setTextSize(18);
                                            textView.setPadding(3, 3, 3, 3);
                                            textView.setTextColor(Color.parseColor("#FF909090"));
                                            textView.setTypeface(Typeface.DEFAULT_BOLD);

                                            tlp.column = 0;
                                            evento.addView(textView, tlp);
                                            modalTable.addView(evento);

                                            TableRow particao = new TableRow(getApplicationContext());
                                            tlp = new TableRow.LayoutParams();
                                            textView = new TextView(getApplicationContext());
                                            textView.setText(item.getString("particao"));
                                            textView.setTextSize(18);
                                            textView.setPadding(3, 3, 3, 3);
                                            textView.setTextColor(Color.parseColor("#FF909090"));

                                            tlp.column = 0;
                                            particao.addView(textView, tlp);
                                            modalTable.addView(particao);

                                            TableRow zona = new TableRow(getApplicationContext());
                                            tlp = new TableRow.LayoutParams();
                                            textView = new TextView(getApplicationContext());
                                            textView.setText(item.getString("zona"));
                                            textView.setTextSize(18);
                                            textView.setPadding(3, 3, 3, 3);
                                            textView.setTextColor(Color.parseColor("#FF909090"));

                                            tlp.column = 0;
                                            zona.addView(textView, tlp);
                                            modalTable.addView(zona);

                                            TableRow usuario = new TableRow(getApplicationContext());
                                            tlp = new TableRow.LayoutParams();
                                            textView = new TextView(getApplicationContext());
                                            textView.setText(item.getString("usuario"));
                                            textView.setTextSize(18);
                                            textView.setPadding(3, 3, 3, 3);
                                            textView.setTextColor(Color.parseColor("#FF909090"));

                                            tlp.column = 0;
                                            usuario.addView(textView, tlp);
                                            modalTable.addView(usuario);

                                            // Separator
                                            View viewSeparador = new View(getApplicationContext());
                                            TableRow.LayoutParams params = new TableRow.LayoutParams();
                                            params.width = TableRow.LayoutParams.WRAP_CONTENT;
                                            params.height = 2;
                                            params.setMargins(0, 10, 0, 10);
                                            viewSeparador.setLayoutParams(params);
                                            viewSeparador.setBackgroundColor(Color.parseColor("#000000"));
                                            modalTable.addView(viewSeparador);
                                        }

                                        // Redraws the main table from the list just saved, so the
                                        // dialog and the screen show the same alarms.
                                        MontaTabelaAlarmes();

                                        // The indisponivel button's background serves as the
                                        // unmarked look, which clears the green marker.
                                        alarmesButton.setBackground(indisponivelButton.getBackground());

                                        try {
                                            // Clears both flags after a successful alarm load,
                                            // including the observation one.
                                            appPreferences.remove("novaObservacao");
                                            appPreferences.remove("novoAlarme");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e(getClass().getSimpleName(), e.getMessage());
                                        }
                                    } catch (Exception e) {
                                        modalAlarmesObservacoes.dismiss();
                                        e.printStackTrace();
                                        ShowToastMessage("Erro ao obter informações de alarmes");
                                        Log.e(getClass().getSimpleName(), e.getMessage());
                                    }
                                } else {
                                    modalAlarmesObservacoes.dismiss();
                                    ShowToastMessage("Não há alarmes para esta providência");
                                }
                            } else {
                                modalAlarmesObservacoes.dismiss();
                                ShowToastMessage("Não há alarmes para esta providência");
                            }
                        } else if (message.equals("REDIRECT")) {
                            if (!Utils.salvarDadosServidor(getApplicationContext(), responseJson)) {
                                Utils.limparDadosServidor(getApplicationContext());
                            }

                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        } else if (message.equals("MIGRANDO")) {
                            // MIGRANDO calls showProgress for the main form here. The dialog's
                            // spinner was already hidden at the top of this branch.
                            showProgress(false);
                            String motivo = responseJson.getString("motivo");
                            ShowToastMessage(motivo);
                            Log.e(getClass().getSimpleName(), motivo);
                        } else {
                            modalAlarmesObservacoes.dismiss();
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        }
                    } catch (Exception e) {
                        modalAlarmesObservacoes.dismiss();
                        e.printStackTrace();
                        ShowToastMessage("Erro ao obter informações");
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                } else {
                    modalAlarmesObservacoes.dismiss();
                    ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                }
            }
            else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_MENSAGEM_MONITOR".equals(action)) {
                // Observation-list reply. It follows the same gating as the alarm reply, using
                // countMensagens and mensagens. Every item needs dataHora and mensagem. Nothing is
                // stored, and the main table is not redrawn.
                showProgressModal(false);

                String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject responseJson = new JSONObject(httpResult);
                        String message = responseJson.getString("message");

                        if (message.equals("OK")) {
                            if (responseJson.has("countMensagens") && responseJson.getInt("countMensagens") > 0) {
                                if (responseJson.has("mensagens")) {
                                    try {
                                        String value = responseJson.getString("mensagens");
                                        JSONArray mensagens = new JSONArray(value);
                                        int mensagensCount = mensagens.length();

                                        for(int index = 0; index < mensagensCount; index++) {
                                            JSONObject item = mensagens.getJSONObject(index);

                                            TableRow dataHora = new TableRow(getApplicationContext());
                                            TableRow.LayoutParams tlp = new TableRow.LayoutParams();
                                            TextView textView = new TextView(getApplicationContext());
                                            textView.setText(item.getString("dataHora"));
                                            textView.setTextSize(18);
                                            textView.setPadding(3, 3, 3, 3);
                                            textView.setTextColor(Color.parseColor("#FF909090"));
                                            textView.setTypeface(Typeface.DEFAULT_BOLD);

                                            tlp.column = 0;
                                            dataHora.addView(textView, tlp);
                                            modalTable.addView(dataHora);

                                            TableRow mensagem = new TableRow(getApplicationContext());
                                            tlp = new TableRow.LayoutParams();
                                            textView = new TextView(getApplicationContext());
                                            textView.setText(item.getString("mensagem"));
                                            textView.setTextSize(18);
                                            textView.setPadding(3, 3, 3, 3);
                                            textView.setTextColor(Color.parseColor("#FF909090"));

                                            tlp.column = 0;
                                            mensagem.addView(textView, tlp);
                                            modalTable.addView(mensagem);

                                            // Separator
                                            View viewSeparador = new View(getApplicationContext());
                                            TableRow.LayoutParams params = new TableRow.LayoutParams();
                                            params.width = TableRow.LayoutParams.WRAP_CONTENT;
                                            params.height = 2;
                                            params.setMargins(0, 10, 0, 10);
                                            viewSeparador.setLayoutParams(params);
                                            viewSeparador.setBackgroundColor(Color.parseColor("#000000"));
                                            modalTable.addView(viewSeparador);
                                        }

                                        // Resets the observations button to the unmarked look once
                                        // all items are drawn.
                                        observacoesButton.setBackground(indisponivelButton.getBackground());

                                        try {
                                            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                                            appPreferences.remove("novaObservacao");
                                            // Both flags are cleared here as well, so loading the
                                            // observations also removes the new-alarm flag.
                                            appPreferences.remove("novoAlarme");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e(getClass().getSimpleName(), e.getMessage());
                                        }
                                    } catch (Exception e) {
                                        modalAlarmesObservacoes.dismiss();
                                        e.printStackTrace();
                                        ShowToastMessage("Erro ao obter informações de observações");
                                        Log.e(getClass().getSimpleName(), e.getMessage());
                                    }
                                } else {
                                    modalAlarmesObservacoes.dismiss();
                                    ShowToastMessage("Não há observações para esta providência");
                                }
                            } else {
                                modalAlarmesObservacoes.dismiss();
                                ShowToastMessage("Não há observações para esta providência");
                            }
                        } else if (message.equals("REDIRECT")) {
                            if (!Utils.salvarDadosServidor(getApplicationContext(), responseJson)) {
                                Utils.limparDadosServidor(getApplicationContext());
                            }

                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        } else if (message.equals("MIGRANDO")) {
                            showProgress(false);
                            String motivo = responseJson.getString("motivo");
                            ShowToastMessage(motivo);
                            Log.d(getClass().getSimpleName(), motivo);
                        } else {
                            modalAlarmesObservacoes.dismiss();
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        }
                    } catch (Exception e) {
                        modalAlarmesObservacoes.dismiss();
                        e.printStackTrace();
                        ShowToastMessage("Erro ao obter informações");
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                } else {
                    modalAlarmesObservacoes.dismiss();
                    ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                }
            }
        }
    }
}
