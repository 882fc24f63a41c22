/*
 * Tracks the device position for an inspector and shows the dialogs through which the inspector
 * reports being unavailable or sends an environment check. The location path runs like this:
 * inicializaGPS lazily builds the fused client, the settings client, the callback and both
 * requests. verificaPermissaoGPS then checks the device settings and launches the permission
 * launcher that registraResultadoPermissaoGPS registered, and a grant starts updates whose
 * callback stores latitudeAtual and longitudeAtual. The launcher must be registered before the
 * fragment starts, and inicializaGPS must run before verificaPermissaoGPS. The form dialogs share
 * loginEnvio and password, set status or descricao/opcaoA, and then call CriaServiceHttp with 1 or
 * 2.
 */
package br.com.tallevel.somaseg.inspetor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import net.grandcentrix.tray.AppPreferences;

/**
 * Host activity; its only member here is the public inspetor field, and the location and dialog
 * logic lives in the nested fragment.
 */
public class TratamentoActivityNovo extends AppCompatActivity {

    public String inspetor;

    /**
     * Static nested fragment, so it holds no reference to an outer activity instance; all location
     * state and dialog handles are its own fields.
     */
    public static class TratamentoAlarme extends Fragment {

        private String inspetor;

        /**
         * Holds whichever form dialog (unavailability or environment check) was built last, so
         * that form's send button can dismiss it before sending.
         */
        private AlertDialog loginEnvio;
        /**
         * password and status are filled by the form handlers just before CriaServiceHttp is
         * called.
         */
        private String password;
        private String status;

        /**
         * Shared by the location-settings dialog and the background-permission dialog; the
         * settings failure handler checks it so that two such dialogs are never stacked.
         */
        private AlertDialog modalMensagem;
        private AlertDialog mensagemEnvio;
        private String mensagemPush;

        /**
         * Null until registraResultadoPermissaoGPS runs, so every launch call below depends on
         * that registration having happened first.
         */
        private ActivityResultLauncher<String[]> locationPermissionRequest;
        private FusedLocationProviderClient mFusedLocationClient;
        private SettingsClient mSettingsClient;
        private LocationRequest mLocationRequest;
        private LocationSettingsRequest mLocationSettingsRequest;
        private LocationCallback mLocationCallback;
        private Location mLastLocation;
        /**
         * Becomes true only right after requestLocationUpdates is called in the permission result;
         * startLocationUpdates and stopLocationUpdates both use it as a gate.
         */
        private boolean mRequestingLocationUpdates = false;
        /**
         * Zero in both coordinates means no fix is known: they start at 0 and are reset to 0 when
         * location permission is refused.
         */
        private double latitudeAtual = 0;
        private double longitudeAtual = 0;
        private boolean gpsPermissao = false;

        /**
         * Each object is created only while its field is null, so repeated calls reuse what
         * exists. The request must exist before the settings request, because the builder adds
         * mLocationRequest to it. The fragment must be attached, since getActivity() supplies the
         * context.
         */
        private void inicializaGPS() {
            if (mFusedLocationClient == null) {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            }
            if (mSettingsClient == null) {
                mSettingsClient = LocationServices.getSettingsClient(getActivity());
            }
            if (mLocationCallback == null) {
                createLocationCallback();
            }
            if (mLocationRequest == null) {
                createLocationRequest();
            }
            if (mLocationSettingsRequest == null) {
                buildLocationSettingsRequest();
            }
        }

        /**
         * Stores each delivered fix and restarts the permission/settings path when the provider
         * reports location as unavailable.
         */
        private void createLocationCallback() {
            mLocationCallback = new LocationCallback() {

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // getLastLocation gives the most recent fix in the delivered batch, which may
                    // hold several.
                    mLastLocation = locationResult.getLastLocation();
                    updateLastLocation();
                }

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    // Clearing the flag first is what lets startLocationUpdates pass its gate, so
                    // losing availability re-runs the settings check and the permission request.
                    if (!locationAvailability.isLocationAvailable()) {
                        mRequestingLocationUpdates = false;
                        startLocationUpdates();
                    }
                }
            };
        }

        /**
         * Asks for updates about every 30 s (30000 ms), accepts them as often as every 15 s, and
         * asks for high-accuracy priority, which the settings check later compares against the
         * device mode.
         */
        private void createLocationRequest() {
            this.mLocationRequest = LocationRequest.create();
            this.mLocationRequest.setInterval(30000L);
            this.mLocationRequest.setFastestInterval(15000L);
            this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        /**
         * Wraps the single location request so that checkLocationSettings can verify whether the
         * device configuration satisfies it.
         */
        private void buildLocationSettingsRequest() {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            mLocationSettingsRequest = builder.build();
        }

        /**
         * Does nothing while updates are already registered; otherwise it goes through
         * verificaPermissaoGPS rather than requesting updates directly, so updates only start
         * after the permission result.
         */
        private void startLocationUpdates() {
            if (!mRequestingLocationUpdates) {
                verificaPermissaoGPS();
            }
        }

        /**
         * A null location leaves the previous coordinates untouched rather than zeroing them.
         */
        private void updateLastLocation() {
            if (mLastLocation != null) {
                latitudeAtual = mLastLocation.getLatitude();
                longitudeAtual = mLastLocation.getLongitude();
            }
        }

        /**
         * Returns early when nothing was registered. The flag is cleared only when the removal
         * task completes, and the listener is tied to the activity so that Play services drops it
         * when the activity stops.
         */
        private void stopLocationUpdates() {
            if (!mRequestingLocationUpdates) {
                return;
            }

            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            mRequestingLocationUpdates = false;
                        }
                    });
        }

        /**
         * Registra para receber o resultado da requisição de permissões de GPS
         * */
        public void registraResultadoPermissaoGPS() {
            // The result map pairs each requested permission with its grant; getOrDefault yields
            // false for a permission not in this request. Branches are tried in order: fine, then
            // coarse, then background alone. Example on Android 10+: the user grants fine but not
            // background, so the explanation dialog appears and updates wait. When the user then
            // grants background in its own request, the map holds only that key, fine and coarse
            // read as false, and the third branch starts the updates.
            this.locationPermissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
                Boolean backgroundLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_BACKGROUND_LOCATION, false);
                if (fineLocationGranted != null && fineLocationGranted) {
                    // From Android 10 (Q), background location is granted separately, so updates
                    // start here only if it is already held.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            verificaPermissaoGPSBackground();
                        } else {
                            gpsPermissao = true;
                            mRequestingLocationUpdates = true;
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        }
                    } else {
                        gpsPermissao = true;
                        mRequestingLocationUpdates = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    }
                    // Once location is settled, the flow moves on to the camera check.
                    verificaPermissaoCamera(false);
                } else if (coarseLocationGranted != null && coarseLocationGranted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            verificaPermissaoGPSBackground();
                        } else {
                            gpsPermissao = true;
                            mRequestingLocationUpdates = true;
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        }
                    } else {
                        gpsPermissao = true;
                        mRequestingLocationUpdates = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,mLocationCallback,Looper.myLooper());
                    }
                    verificaPermissaoCamera(false);
                } else if (backgroundLocationGranted != null && backgroundLocationGranted) {
                    gpsPermissao = true;
                    mRequestingLocationUpdates = true;
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest,mLocationCallback,Looper.myLooper());
                    verificaPermissaoCamera(false);
                } else {
                    ShowToastMessage("É necessário habilitar a permissão de Localização para utilizar o aplicativo");
                    gpsPermissao = false;
                    latitudeAtual = 0;
                    longitudeAtual = 0;
                }
            });
        }

        /**
         * Verifica as configurações de localização do dispositivo e solicita as permissões de GPS
         * pelo launcher registrado em {@link #registraResultadoPermissaoGPS()}.
         * */
        public void verificaPermissaoGPS() {
            // The settings check is asynchronous, and the permission launch at the end of this
            // method runs at once without waiting for its outcome.
            mSettingsClient
                    .checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                            // Settings failures arrive as ApiException; only RESOLUTION_REQUIRED
                            // is acted on, and any other status code is just printed.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    // Builds a new dialog only when none exists or the previous
                                    // one was closed, so repeated failures do not open several
                                    // copies.
                                    if(modalMensagem == null || (modalMensagem != null && !modalMensagem.isShowing())) {
                                        AlertDialog.Builder accDialog = new AlertDialog.Builder(getActivity());
                                        accDialog.setTitle("Localização - Alta precisão");
                                        accDialog.setMessage("O dispositivo não está com a localização no modo Alta precisão.\nClique em Alterar para que a configuração seja marcada automaticamente.");
                                        accDialog.setPositiveButton("Alterar",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            ResolvableApiException rae = (ResolvableApiException) e;
                                                            // Opens the system dialog that switches the location
                                                            // mode; its result goes to the host activity under
                                                            // the Constants.CHECK_LOCATION_SETTINGS request
                                                            // code. Failures to start it are swallowed, so the
                                                            // dialog simply closes.
                                                            rae.startResolutionForResult(getActivity(), Constants.CHECK_LOCATION_SETTINGS);
                                                        } catch (IntentSender.SendIntentException | ClassCastException ignored) {
                                                        }
                                                    }
                                                });
                                        accDialog.setNegativeButton("Fechar",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        modalMensagem = accDialog.create();
                                        // Touching outside does not close it; only the buttons or
                                        // back do.
                                        modalMensagem.setCanceledOnTouchOutside(false);
                                        modalMensagem.show();
                                    }
                                    break;
                            }
                        }
                    });

            // Before Android 10 the background permission is asked for in the same request; from
            // 10 on it is asked for separately through verificaPermissaoGPSBackground once fine or
            // coarse is granted.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                locationPermissionRequest.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                });
            } else {
                locationPermissionRequest.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
            }
        }

        /**
         * Explains background location use and, on consent, reuses the same launcher with only the
         * background permission, so the answer comes back into the result callback registered in
         * registraResultadoPermissaoGPS.
         */
        public void verificaPermissaoGPSBackground() {
            AlertDialog.Builder accDialog = new AlertDialog.Builder(getActivity());
            accDialog.setTitle("Localização");
            accDialog.setMessage("Este aplicativo coleta dados de localização para ativar o monitoramento da posição do inspetor, mesmo quando o aplicativo está fechado ou não está em uso");
            accDialog.setPositiveButton("Fornecer Permissão",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationPermissionRequest.launch(new String[] {
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            });
                        }
                    });
            accDialog.setNegativeButton("Não, obrigado",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // Overwrites modalMensagem, so the settings failure handler sees this dialog as the
            // one showing.
            modalMensagem = accDialog.create();
            modalMensagem.setCanceledOnTouchOutside(false);
            modalMensagem.show();
        }

        private View observacoesButton;
        /**
         * Sends the stop-sound action through LocalBroadcastManager, which delivers it only within
         * this app process.
         */
        private void StopSound(){
            Intent soundIntent = new Intent(getContext(), SoundReceiver.class);
            soundIntent.setAction("br.com.tallevel.somaseg.inspetor.action.ACTION_STOP_SOUND");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(soundIntent);
        }

        /**
         * Resets the stored alert state: numeric flags go to 0, text fields to empty strings and
         * acionamentoUrgente to false. An exception is only logged, so keys written before the
         * failure stay reset while later ones keep their old values.
         */
        private void ApagarInfoNotificacao() {
            try {
                AppPreferences appPreference = new AppPreferences(getContext());
                appPreference.put("acionada",0);
                appPreference.put("ancorada",0);
                appPreference.put("aceitou",0);
                appPreference.put("aguardandoConfirmacaoCancelamentoInspetor",0);
                appPreference.put("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush","");
                appPreference.put("aguardandoConfirmacaoLiberacaoInspetor",0);
                appPreference.put("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush","");
                appPreference.put("nomeConta", "");
                appPreference.put("rua", "");
                appPreference.put("bairro", "");
                appPreference.put("cidade", "");
                appPreference.put("latitude", "");
                appPreference.put("longitude", "");
                appPreference.put("providencia", "");
                appPreference.put("alarmes", "");
                appPreference.put("chave", "");
                appPreference.put("acionamentoUrgente", false);
            } catch (Exception e){
                Log.e(this.getClass().getSimpleName(), "Houve um erro ao salvar as informações - PushReceiver");
                Log.e(this.getClass().getSimpleName(),e.getMessage());
            }
        }
        
        /**
         * Marks observacoesButton, which must already be assigned, and shows mensagemPush. OK,
         * Fechar and cancel all stop the sound and clear the message, so every way of closing the
         * dialog does the same cleanup.
         */
        private void ModalMensagem(){
            observacoesButton.setBackgroundColor(0xff97ff97);
            AlertDialog.Builder accDialog = new AlertDialog.Builder(getContext());
            accDialog.setTitle("Central informa");
            accDialog.setMessage(mensagemPush);
            accDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            StopSound();
                            LimpaMensagem();
                        }
                    });
            accDialog.setNegativeButton("Fechar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            StopSound();
                            LimpaMensagem();
                        }
                    });
            accDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    StopSound();
                    LimpaMensagem();
                }
            });
            mensagemEnvio = accDialog.create();
            mensagemEnvio.setCanceledOnTouchOutside(false);
            mensagemEnvio.setCancelable(false); //Fica indestrutível até a pessoa apertar uma das opções
            mensagemEnvio.show();
        }

        private String descricao;
        private String opcaoA;
        private void modalLayoutIndisponivel() {
            // The unavailability form; every reason checkbox shares the onCheckboxClicked
            // listener, and the send button validates the form before anything is sent.
            View alertLayout = getLayoutInflater().inflate(R.layout.login_envio, null);

            alertLayout.findViewById(R.id.checkbox_intervalo).setOnClickListener(onCheckboxClicked);
            alertLayout.findViewById(R.id.checkbox_pneu_furado).setOnClickListener(onCheckboxClicked);
            alertLayout.findViewById(R.id.checkbox_oficina).setOnClickListener(onCheckboxClicked);
            alertLayout.findViewById(R.id.checkbox_acidentado).setOnClickListener(onCheckboxClicked);
            alertLayout.findViewById(R.id.checkbox_servico_externo).setOnClickListener(onCheckboxClicked);

            alertLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                boolean algum = false;
                // getRootView reaches the dialog's whole view tree from the clicked button, so the
                // checkboxes and the password field can be found without keeping alertLayout.
                CheckBox cbIntervalo = v.getRootView().findViewById(R.id.checkbox_intervalo);
                CheckBox cbPneu = v.getRootView().findViewById(R.id.checkbox_pneu_furado);
                CheckBox cbOficina = v.getRootView().findViewById(R.id.checkbox_oficina);
                CheckBox cbAcidentado = v.getRootView().findViewById(R.id.checkbox_acidentado);
                CheckBox cbServicoExterno = v.getRootView().findViewById(R.id.checkbox_servico_externo);
                // At least one reason must be checked; with none checked, a toast appears, the
                // handler returns and the dialog stays open. The check tests only that some reason
                // is ticked, and which one is not read here.
                if (cbIntervalo.isChecked() || cbPneu.isChecked() || cbOficina.isChecked() || cbAcidentado.isChecked() || cbServicoExterno.isChecked()) {
                    algum = true;
                }
                if(!algum){
                    ShowToastMessage("Deve ser selecionado um motivo de indisponibilidade");
                    return;
                }
                boolean cancel = false;
                View focusView = null;
                //Check that a password was entered.
                EditText et = v.getRootView().findViewById(R.id.senha_modal);
                String senha = et.getText().toString();
                // An empty password marks the field with an error and focuses it instead of
                // sending; the dialog stays open for correction.
                if (TextUtils.isEmpty(senha)) {
                    et.setError("Este campo é obrigatório");
                    focusView = et;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // On success the dialog closes, the status code "IN" is stored and
                    // CriaServiceHttp receives 1, which selects the unavailability send.
                    loginEnvio.dismiss();
                    password = et.getText().toString();
                    status = "IN"; //Indisponível
                    CriaServiceHttp(1);
                }
                }
            });

            // Empty title; the inflated layout supplies the whole content, and loginEnvio is
            // replaced so the send handler above dismisses this dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("");
            alert.setView(alertLayout);

            loginEnvio = alert.create();
            loginEnvio.show();
        }

        /**
         * The environment-check form reads its ten condition checkboxes when send is pressed and
         * appends the label of each checked one, followed by '@', to descricao.
         */
        private void modalLayoutAmbienteOK() {
            View alertLayout = getLayoutInflater().inflate(R.layout.modal_ambiente_ok, null);

            alertLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As in the unavailability form, the views are found from the button's root
                    // view, which is the dialog's content.
                    CheckBox cbFrente = (CheckBox) v.getRootView().findViewById(R.id.checkbox_frente);
                    CheckBox cbLateralEsquerda = (CheckBox) v.getRootView().findViewById(R.id.checkbox_lateral_esquerda);
                    CheckBox cbLateralDireita = (CheckBox) v.getRootView().findViewById(R.id.checkbox_lateral_direita);
                    CheckBox cbFundos = (CheckBox) v.getRootView().findViewById(R.id.checkbox_fundos);
                    CheckBox cbLuz = (CheckBox) v.getRootView().findViewById(R.id.checkbox_luz_acesa);
                    CheckBox cbPortao = (CheckBox) v.getRootView().findViewById(R.id.checkbox_portao_fechado);
                    CheckBox cbJanela = (CheckBox) v.getRootView().findViewById(R.id.checkbox_janela_aberta);
                    CheckBox cbVeiculo = (CheckBox) v.getRootView().findViewById(R.id.checkbox_veiculo_garagem);
                    CheckBox cbCachorro = (CheckBox) v.getRootView().findViewById(R.id.checkbox_cachorro);
                    CheckBox cbVidro = (CheckBox) v.getRootView().findViewById(R.id.checkbox_vidro_quebrado);

                    if(cbFrente.isChecked()) descricao += cbFrente.getText()+"@";
                    if(cbLateralEsquerda.isChecked()) descricao += cbLateralEsquerda.getText()+"@";
                    if(cbLateralDireita.isChecked()) descricao += cbLateralDireita.getText()+"@";
                    if(cbFundos.isChecked()) descricao += cbFundos.getText()+"@";
                    if(cbLuz.isChecked()) descricao += cbLuz.getText()+"@";
                    if(cbPortao.isChecked()) descricao += cbPortao.getText()+"@";
                    if(cbJanela.isChecked()) descricao += cbJanela.getText()+"@";
                    if(cbVeiculo.isChecked()) descricao += cbVeiculo.getText()+"@";
                    if(cbCachorro.isChecked()) descricao += cbCachorro.getText()+"@";
                    if(cbVidro.isChecked()) descricao += cbVidro.getText()+"@";

                    boolean cancel = false;
                    View focusView = null;

                    //Check that a password was entered.
                    EditText et = v.getRootView().findViewById(R.id.senha_modal);
                    EditText dt = v.getRootView().findViewById(R.id.descricao_modal);
                    String senha = et.getText().toString();
                    // The password is the only required field; the checkboxes and the description
                    // may all be left empty.
                    if (TextUtils.isEmpty(senha)) {
                        et.setError("Este campo é obrigatório");
                        focusView = et;
                        cancel = true;
                    }
                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        // After the dialog closes, descricao takes the description field's text,
                        // opcaoA is set to "OK" and CriaServiceHttp receives 2, which selects the
                        // environment-check send.
                        loginEnvio.dismiss();
                        password = et.getText().toString();
                        descricao = dt.getText().toString();
                        opcaoA = "OK";
                        CriaServiceHttp(2);
                    }
                }
            });

            // Same plain dialog wrapper as the unavailability form; loginEnvio now points here, so
            // this form's send handler dismisses it.
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("");
            alert.setView(alertLayout);

            loginEnvio = alert.create();
            loginEnvio.show();
        }
    }
}
