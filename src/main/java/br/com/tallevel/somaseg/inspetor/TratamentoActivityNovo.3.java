/*
 * Handles the alarm-treatment screen: the activity keeps the call's data in public fields and the
 * nested fragment copies them in onCreate, registers its permission and camera result launchers,
 * then builds the screen in onCreateView. Which action buttons are enabled depends on the
 * "ancorada" preference, and one local broadcast receiver is registered for six actions. On each
 * resume the fragment checks pending states in a fixed order. Photos go through
 * verificaPermissaoCamera, the permission launcher, PodeTirarFoto, the camera result callback and
 * then CriaServiceHttp(3). State shared with other screens lives in AppPreferences under keys such
 * as "messageCentral", "dadosContaPush", "novaObservacao" and "ancorada".
 */
package br.com.tallevel.somaseg.inspetor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import java.io.File;

import net.grandcentrix.tray.AppPreferences;

/**
 * Host activity whose public fields the fragment reads in its own onCreate, so they must be set
 * before the fragment is created or the fragment copies their defaults.
 */
public class TratamentoActivityNovo extends AppCompatActivity {

    /**
     * These start as null until assigned; the fragment copies every one of them, latitude and
     * longitude included.
     */
    public String empresa, unidade, inspetor, providencia, nomeConta, rua, bairro, cidade, latitude, longitude;
    public boolean acionamentoUrgente;
    /**
     * Unlike the fields above, these three start as empty strings; of them, only chave is copied
     * into the fragment, which keeps its own motivoIndisponibilidade and dadosVistoria.
     */
    public String motivoIndisponibilidade = "";
    public String dadosVistoria = "";
    public String chave = "";

    /*
     * Fragment of the alarm treatment screen: reads the data held by the activity,
     * wires the screen buttons and handles the camera permission and photo results.
     */
    public static class TratamentoAlarme extends Fragment {
        /**
         * A null value means no receiver is registered: onCreateView registers only when it is
         * null, and onDestroy sets it back to null after unregistering.
         */
        public HttpReceiver mHttpReceiver;
        private TableLayout alarmesTable, modalTable;
        private FusedLocationProviderClient mFusedLocationClient;
        private SettingsClient mSettingsClient;
        private LocationRequest mLocationRequest;
        private LocationSettingsRequest mLocationSettingsRequest;
        private LocationCallback mLocationCallback;
        private Location mLastLocation;
        private boolean mRequestingLocationUpdates = false;
        /**
         * Numeric position kept apart from the latitude and longitude strings below, which come
         * from the activity.
         */
        private double latitudeAtual = 0;
        private double longitudeAtual = 0;
        /**
         * Overwritten in onCreate with the activity's values, so these empty defaults only last
         * until then.
         */
        private String latitude = "", longitude = "";
        /**
         * Looked up in onCreateView, so they are null before the view exists.
         */
        private View alarmesButton, mensagemButton, observacoesButton, ancoradoButton, indisponivelButton, rotaButton, fotosButton, ambienteOKButton, ambienteVioladoButton, alarmeForm, alarmeProgress, modalProgress;
        private View.OnClickListener onCheckboxClicked;
        /**
         * mensagemPush holds the last combined message already reported, so VerificaMensagem
         * reports each distinct message once.
         */
        private String mensagemPush, status, opcaoA;
        /**
         * Read from the "ancorada" preference; only the value 1 switches the buttons to the
         * anchored layout.
         */
        private int ancorado;
        /**
         * Set by the checkbox listener to the text of the last checkbox clicked.
         */
        private String motivoIndisponibilidade = "";
        private String dadosVistoria = "";
        private String chave = "";
        private AlertDialog modalLiberacaoCancelamento, modalMensagensMonitor, mensagemEnvio, loginEnvio, modalMensagem, modalAlarmesObservacoes;
        private String empresa, unidade, inspetor, providencia, nomeConta, rua, bairro, cidade;
        private boolean acionamentoUrgente;
        private ProgressDialog pd;

        private int REQUEST_TAKE_PHOTO = 1;
        /**
         * photoPathTemp is the file the camera writes to; on a successful capture it becomes
         * photoPath and the previous photoPath file is deleted.
         */
        private String photoPath = null, photoPathTemp = null;
        /**
         * Both launchers are registered in onCreate because registerForActivityResult must run
         * before the fragment is started.
         */
        private ActivityResultLauncher<String[]> cameraPermissionRequest;
        private ActivityResultLauncher<Intent> fotoActivityResultLauncher;
        private String password;
        private String descricao;
        private boolean fotoPermissao = false;
        private ActivityResultLauncher<String[]> locationPermissionRequest;
        /**
         * verificaPermissaoCamera does nothing at all while this is false.
         */
        private boolean gpsPermissao = false;
        /**
         * Tells the permission result whether to go on to PodeTirarFoto or only record the grant.
         */
        private boolean ehPraTirarFoto = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Copies the activity's data first, then registers the result launchers, and only
            // after that calls inicializaGPS.
            super.onCreate(savedInstanceState);

            // The cast requires the host to be TratamentoActivityNovo; any other host throws
            // ClassCastException here.
            empresa = ((TratamentoActivityNovo) getActivity()).empresa;
            unidade = ((TratamentoActivityNovo) getActivity()).unidade;
            inspetor = ((TratamentoActivityNovo) getActivity()).inspetor;
            providencia = ((TratamentoActivityNovo) getActivity()).providencia;
            nomeConta = ((TratamentoActivityNovo) getActivity()).nomeConta;
            rua = ((TratamentoActivityNovo) getActivity()).rua;
            bairro = ((TratamentoActivityNovo) getActivity()).bairro;
            cidade = ((TratamentoActivityNovo) getActivity()).cidade;
            latitude = ((TratamentoActivityNovo) getActivity()).latitude;
            longitude = ((TratamentoActivityNovo) getActivity()).longitude;
            chave = ((TratamentoActivityNovo) getActivity()).chave;
            acionamentoUrgente = ((TratamentoActivityNovo) getActivity()).acionamentoUrgente;

            registraResultadoPermissaoGPS();

            // On Android 10 and later this sets fotoPermissao at once; ehPraTirarFoto is still
            // false here, so no photo is started.
            registraResultadoPermissaoCamera();
            registraResultadoActivityCamera();

            inicializaGPS();
        }

        @Override
        public void setMenuVisibility(boolean visible) {
            // Adds nothing to the base behaviour.
            super.setMenuVisibility(visible);

        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_tratamento_1, container, false);

            alarmeProgress = rootView.findViewById(R.id.alarme_progress);
            alarmeForm = rootView.findViewById(R.id.alarme_form);

            alarmesTable = (TableLayout) rootView.findViewById(R.id.alarmes_table);
            alarmesButton = rootView.findViewById(R.id.alarmes_button);
            observacoesButton = rootView.findViewById(R.id.observacoes_button);
            mensagemButton = rootView.findViewById(R.id.mensagem_button);
            ancoradoButton = rootView.findViewById(R.id.ancorado_button);
            fotosButton = rootView.findViewById(R.id.fotos_button);
            ambienteOKButton = rootView.findViewById(R.id.ambienteok_button);
            ambienteVioladoButton = rootView.findViewById(R.id.ambienteviolado_button);
            rotaButton = rootView.findViewById(R.id.rota_button);
            indisponivelButton = rootView.findViewById(R.id.indisponivel_button);

            // Reset before the read so a failing preference read leaves the fragment in the
            // not-anchored state.
            ancorado = 0;
            try {
                AppPreferences appPreferences = new AppPreferences(getContext());
                ancorado = appPreferences.getInt("ancorada", 0);

            } catch (Exception e) {
                ShowToastMessage("Houve um erro ao recuperar as informações - TratamentoActivity");

            }

            // With ancorada = 1 the anchor button is disabled and the OK, violated and photo
            // buttons are enabled; any other value, 0 included, gives the reverse.
            if (ancorado == 1) {
                ancoradoButton.setClickable(false);
                ancoradoButton.setEnabled(false);

                ambienteOKButton.setClickable(true);
                ambienteOKButton.setEnabled(true);

                ambienteVioladoButton.setClickable(true);
                ambienteVioladoButton.setEnabled(true);

                fotosButton.setClickable(true);
                fotosButton.setEnabled(true);
            } else {
                ancoradoButton.setClickable(true);
                ancoradoButton.setEnabled(true);

                ambienteOKButton.setClickable(false);
                ambienteOKButton.setEnabled(false);

                ambienteVioladoButton.setClickable(false);
                ambienteVioladoButton.setEnabled(false);

                fotosButton.setClickable(false);
                fotosButton.setEnabled(false);
            }


            // Registers the receiver for push and HTTP results
            if (mHttpReceiver == null) {

                // One receiver serves all six actions. Because the field outlives the view, a view
                // rebuilt while the fragment lives does not register it a second time.
                mHttpReceiver = new HttpReceiver();

                IntentFilter filter0 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                LocalBroadcastManager.getInstance(getContext())
                            .registerReceiver(mHttpReceiver, filter0);

                IntentFilter filter1 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_STATUS_ACIONAMENTO");
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mHttpReceiver, filter1);

                IntentFilter filter2 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_ACIONAMENTO");
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mHttpReceiver, filter2);

                IntentFilter filter3 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_SEND_FOTO");
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mHttpReceiver, filter3);

                IntentFilter filter4 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_EVENTO_PROVIDENCIA");
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mHttpReceiver, filter4);

                IntentFilter filter5 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_MENSAGEM_MONITOR");
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mHttpReceiver, filter5);
            }

            MontaTabelaAlarmes();

            // Buttons Listeners
            alarmesButton.setOnClickListener(new View.OnClickListener() {
                // Each button listener only forwards the clicked view to its handler method.
                @Override
                public void onClick(View view) {
                    Alarmes(view);
                }
            });
            observacoesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Observacoes(view);
                }
            });
            mensagemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnviarMensagem(view);
                }
            });

            ancoradoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ancorado(view);
                }
            });

            fotosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TirarFoto(view);
                }
            });

            ambienteOKButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AmbienteOK(view);
                }
            });

            ambienteVioladoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AmbienteViolado(view);
                }
            });

            rotaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VisualizarRota(view);
                }
            });

            indisponivelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Indisponivel(view);
                }
            });

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            if (VerificaConfirmacaoLiberacaoPendente()) {
                ModalLiberacaoCancelamento(0);
                return;
            }

            if (VerificaConfirmacaoCancelamentoPendente()) {
                ModalLiberacaoCancelamento(1);
                return;
            }

            if (!VerificaAcionada()) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
                return;
            }

            // Reads the flag before VerificaMensagem runs below, so a message first seen on this
            // resume sets "novaObservacao" and colors the button only on a later resume.
            if (VerificaObservacaoNova())
                observacoesButton.setBackgroundColor(0XFF97FF97);

            if (VerificaMensagem())
                ModalMensagem();

            // Reached only when none of the checks above returned early.
            startLocationUpdates();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            stopLocationUpdates();

            if (mHttpReceiver != null) {
                try {
                    // If unregistering throws IllegalStateException, the failure is only logged
                    // and mHttpReceiver keeps its value.
                    LocalBroadcastManager.getInstance(getContext())
                            .unregisterReceiver(mHttpReceiver);
                    mHttpReceiver = null;
                } catch (IllegalStateException e) {
                    Log.e(this.getClass().getSimpleName(), "Não foi possível unregistrar httpreceiver");
                }
            }

            // Dismisses a dialog still on screen so it does not outlive the fragment's window.
            if (modalMensagem != null && modalMensagem.isShowing())
                modalMensagem.dismiss();
        }

        /**
         * Prefixes the stored message with the account data and reports true only when the result
         * differs from the last one reported. For example, "messageCentral" = "A" with
         * "dadosContaPush" = "12" gives "12A": the first call returns true and stores it, and a
         * second call with the same values returns false. An empty message or any exception gives
         * false.
         */
        private boolean VerificaMensagem() {
            boolean resultado = false;
            try {
                AppPreferences appPreferences = new AppPreferences(getContext());
                if (appPreferences.contains("messageCentral")) {
                    String mensagem = appPreferences.getString("messageCentral", "");
                    String idConta = appPreferences.getString("dadosContaPush", "");

                    if (!mensagem.equals("")) {
                        if (idConta != null && !idConta.equals("")) {
                            mensagem = idConta.concat(mensagem);
                        }
                        if (!mensagem.equals(mensagemPush)) {
                            mensagemPush = mensagem;

                            // Marca que há Observação nova
                            appPreferences.put("novaObservacao", true);

                            resultado = true;
                        }
                    }
                }

            } catch (Exception e) {
                ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            }

            return resultado;
        }

        /**
         * Empties both the stored and the cached message, so VerificaMensagem returns false until
         * a new message arrives; a later message equal to the old one is then reported again.
         */
        private void LimpaMensagem() {
            try {
                AppPreferences appPreferences = new AppPreferences(getContext());
                if (appPreferences.contains("messageCentral")) {
                    String pushMessage = appPreferences.getString("messageCentral", "");
                    if (!pushMessage.equals("")) {
                        mensagemPush = "";
                        appPreferences.put("messageCentral", "");
                    }
                }
            } catch (Exception e) {
                ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            }
        }

        // Returns whether a new Event Observation is flagged in the preferences.
        private boolean VerificaObservacaoNova() {
            // Stays false if the preference read throws, so the button is left unmarked.
            boolean retorno = false;

            try {
                AppPreferences appPreferences = new AppPreferences(getContext());
                retorno = appPreferences.getBoolean("novaObservacao", false);

            } catch (Exception e) {}

            return retorno;
        }

        // Below Android 10 the storage permission is requested; from Android 10 on it is not needed.
        private void registraResultadoPermissaoCamera() {
            // Only on these versions is the launcher registered, so cameraPermissionRequest stays
            // null on newer ones; verificaPermissaoCamera launches it only under the same version
            // check.
            if (Build.VERSION.SDK_INT < 29) {
                cameraPermissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                        result -> {
                    // Only the storage entry decides the outcome; a missing entry counts as
                    // denied.
                    Boolean permitido = result.getOrDefault("android.permission.WRITE_EXTERNAL_STORAGE", false);
                    if (permitido != null && permitido) {
                        fotoPermissao = true;
                        if (ehPraTirarFoto)
                            PodeTirarFoto();
                        return;
                    }

                    ShowToastMessage("É necessário habilitar a permissão de Armazenamento para utilizar o aplicativo");
                    fotoPermissao = false;

                    // A dialog already showing in modalMensagem is closed before the field is
                    // reused for the new one.
                    if (modalMensagem != null && modalMensagem.isShowing())
                        modalMensagem.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Armazenamento");
                    builder.setMessage("É necessário fornecer a permissão de armazenamento para o funcionamento do aplicativo");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            modalMensagem.dismiss();
                            // Opens the app settings screen so the permission can be granted
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            // Points the settings screen at this app's own package so the user
                            // lands on its permission page.
                            intent.setData(Uri.fromParts("package", "br.com.tallevel.somaseg.inspetor", null));
                            startActivity(intent);
                        }
                    });
                    modalMensagem = builder.create();
                    modalMensagem.show();
                });
                return;
            }

            // Reached only on Android 10 and later, where no storage permission request is made.
            fotoPermissao = true;
            if (ehPraTirarFoto)
                PodeTirarFoto();
        }

        private void registraResultadoActivityCamera() {
            // On success the previous photo file is deleted, the temporary path is promoted and
            // the upload starts with CriaServiceHttp(3). On cancel or failure only the temporary
            // file is removed, so photoPath keeps the last good photo.
            fotoActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // -1 is RESULT_OK
                    if (result.getResultCode() == -1) {
                        // For example, with photoPath = a and photoPathTemp = b, file a is
                        // deleted, photoPath becomes b and photoPathTemp becomes null.
                        if (photoPath != null) {
                            Log.i("Excluir", "Excluiu o arquivo path");
                            new File(photoPath).delete();
                        }
                        photoPath = photoPathTemp;
                        photoPathTemp = null;

                        if (photoPath != null) {
                            CriaServiceHttp(3);
                            return;
                        }
                        // Reached when the camera reported success but no temporary path had been
                        // set.
                        ShowToastMessage("Não foi possível tirar a foto");
                        return;
                    }

                    // Photo cancelled: discards the temporary file
                    if (photoPathTemp != null) {
                        new File(photoPathTemp).delete();
                        photoPathTemp = null;
                    }
                }
            });
        }

        /**
         * Records whether a capture should follow. Below Android 10 it asks for storage permission
         * on every call and the result callback goes on to PodeTirarFoto; on Android 10 and later
         * it calls PodeTirarFoto directly.
         */
        private void verificaPermissaoCamera(boolean ehPraTirarFoto) {
            this.ehPraTirarFoto = ehPraTirarFoto;
            if (gpsPermissao) {
                if (Build.VERSION.SDK_INT < 29) {
                    cameraPermissionRequest.launch(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                    return;
                }
                if (this.ehPraTirarFoto)
                    PodeTirarFoto();
            }
        }

        /**
         * Listener for checkboxes
         */
        {
            // Set in an instance initializer, so the listener exists from construction, before
            // onCreate or any view.
            onCheckboxClicked = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast assumes the listener is attached only to CheckBox views.
                    boolean checked = ((CheckBox) view).isChecked();
                    View rootView = view.getRootView();
                    // Check which checkbox was clicked
                    switch (((CheckBox) view).getId()) {
                        case R.id.checkbox_acidentado:
                            if (checked) {
                                ((CheckBox) rootView.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_oficina)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                            }
                            break;
                        case R.id.checkbox_pneu_furado:
                            if (checked) {
                                ((CheckBox) rootView.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_oficina)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                            }
                            break;
                        case R.id.checkbox_oficina:
                            if (checked) {
                                ((CheckBox) rootView.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                            }
                            break;
                        case R.id.checkbox_intervalo:
                            if (checked) {
                                ((CheckBox) rootView.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_oficina)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                            }
                            break;
                        case R.id.checkbox_servico_externo:
                            if (checked) {
                                ((CheckBox) rootView.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_oficina)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                            }
                            break;
                    }
                    // Runs for every click, including one that unchecks a box, so the reason stays
                    // the clicked box's text even when nothing is checked. setChecked(false) on
                    // the other boxes does not fire this click listener, so their text never
                    // replaces it.
                    motivoIndisponibilidade = ((CheckBox) view).getText().toString();
                }
            };
        }


    }
}
