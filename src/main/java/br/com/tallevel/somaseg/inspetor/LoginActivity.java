/*
 * Runs the login screen of the inspector app and decides on each start whether to skip it. onStart
 * migrates legacy preferences; if the stored login is complete, it starts GpsService, opens
 * MainActivity and finishes. Otherwise it wipes stored data, requests location permission and
 * checks for an in-app update. Once location is granted the storage permission is requested in
 * turn, and the permission callbacks, the camera result and the login step share the fields
 * latitudeAtual, longitudeAtual, gpsPermissao, fotoPermissao and ehPraTirarFoto. The Login button
 * validates the form and hands the credentials and optional photo path to HttpService by intent,
 * then HttpReceiver acts on the message field of the JSON reply that comes back as a local
 * broadcast.
 */
package br.com.tallevel.somaseg.inspetor;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.pushy.sdk.Pushy;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    //region Instances
    //Receiver das respostas do HttpService
    public HttpReceiver mHttpReceiver;

    /**
     * Holds the session flag "logado" (1 after a saved login, 0 after removeDadosApp) and the
     * fields written by SalvarLoginSomaseg, which VerificaLoginSomaseg reads on every onStart.
     */
    public AppPreferences appPreferences;
    /**
     * Assigned in registraResultadoActivityCamera during onStart; PodeTirarFoto relies on it being
     * set before launching the camera.
     */
    private ActivityResultLauncher<Intent> fotoActivityResultLauncher;

    private View mFormLogin;
    private View mProgressView;
    /**
     * Blanked at the start of each Login call and filled only after validation and the online
     * check pass, so a REDIRECT that calls CriaServiceHttp again resends the same values.
     */
    private String code, login, senha, km;
    /**
     * Path of the last accepted photo; it is sent as "fotokm" with the login and its file is
     * deleted after a successful login or when a newer photo replaces it.
     */
    private String photoPath = null;
    /**
     * File created for the capture in progress; it becomes photoPath when the camera returns
     * RESULT_OK, otherwise its file is deleted and the field reset to null.
     */
    private String photoPathTemp = null;
    //endregion

    //region variaveis de permissao para buscar location
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private Location mLastLocation;
    private LocationCallback mLocationCallback;
    /**
     * Set true only in the permission callback right after requestLocationUpdates; while true,
     * startLocationUpdates does not relaunch the permission request, and stopLocationUpdates only
     * removes updates when it is true.
     */
    private boolean mRequestingLocationUpdates = false;
    /**
     * Zero means no fix yet: CriaServiceHttp refuses to send the login while either coordinate is
     * 0, and a denied permission resets both to 0.
     */
    private double latitudeAtual = 0, longitudeAtual = 0;
    /**
     * Set directly to true on Android Q and later, where registraResultadoPermissaoCamera asks for
     * no storage permission.
     */
    private boolean fotoPermissao = false;
    private boolean gpsPermissao = false;
    /**
     * Remembers that the photo button was pressed, so the storage permission callback can go on to
     * the camera; PodeTirarFoto clears it before launching so a later grant does not open the
     * camera again.
     */
    private boolean ehPraTirarFoto = false;
    //endregion

    private AlertDialog modalMensagem;

    //region Updade App
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener appUpdateListener;

    //Inicia o tipo de atualização como desconhecido, quando a atualização
    // for solicitada trocar o valor para o tipo pedido, do contrário a rotina irá considerar que o tipo de update será uma atualização IMMEDIATE
    private Integer tipoUpdateSolicitado = -1;
    //endregion

    //region ActivityLauncher
    private ActivityResultLauncher<String[]> locationPermissionRequest;
    /**
     * Only assigned below Android Q; verificaPermissaoCamera only launches it on those versions.
     */
    private ActivityResultLauncher<String[]> cameraPermissionRequest;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //Inicia
        appPreferences = new AppPreferences(getApplicationContext());

        // Both views are swapped by showProgress while a login request is in flight.
        mProgressView = findViewById(R.id.login_progress);
        mFormLogin = findViewById(R.id.login_form);

        //Inscreve para realizar pushes
        Pushy.listen(this);

        //Trata a notificacao
        Bundle extras = getIntent().getExtras();
        // Extras on the launch intent come from a tapped push notification; they are copied into a
        // fresh intent and handed to PushController, and any exception is only logged so the login
        // screen still opens.
        if (extras != null) {

            Intent pushIntent = new Intent();
            pushIntent.putExtras(extras);

            try {
                //Realiza o tratamento do push
                PushController pushController = new PushController();
                pushController.tratarNotificacao(LoginActivity.this, pushIntent, null);
            } catch (Exception e) {
                //Falha
                Log.e(this.getClass().getSimpleName(), "[LoginActivity][onMessageReceived] Erro ao tratar a notificacao: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The three result launchers are registered before anything below can use them; the else
        // branch reaches verificaPermissaoGPS, which launches locationPermissionRequest.
        registraResultadoPermissaoGPS();
        registraResultadoPermissaoCamera();
        registraResultadoActivityCamera();

        // Runs before VerificaLoginSomaseg so a login kept in the legacy "DataFile" preferences is
        // moved into appPreferences and counts as logged in.
        verificaEMigraDados();

        // A complete stored login skips this screen: GpsService is started only if not already
        // running, MainActivity opens and this activity finishes.
        if (VerificaLoginSomaseg()) {
            if (!isMyServiceRunning(GpsService.class)) {
                startService(new Intent(getApplicationContext(), GpsService.class));
            }

            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } else {
            // Without a complete login, any partial data is wiped and logado set to 0 before
            // location tracking and the update check begin.
            removeDadosApp();
            inicializaGPS();
            // This only launches the permission request; updates actually start in the callback of
            // registraResultadoPermissaoGPS once a location permission is granted.
            startLocationUpdates();//Busca primeira localizacao
            consultaAtualizacaoApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Updates stop whenever the screen leaves view; the next onStart asks for permission and
        // starts them again.
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        //Desinscreve o receiver
        if (this.mHttpReceiver != null) {
            try {
                // The IllegalStateException is caught and logged, so teardown carries on and still
                // dismisses the dialog below.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mHttpReceiver);
                this.mHttpReceiver = null;
            } catch (IllegalStateException e) {
                Log.e(this.getClass().getSimpleName(), "Não foi possível unregistrar httpreceiver");
            }
        }

        if (modalMensagem != null && modalMensagem.isShowing()) {
            modalMensagem.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Menu item 0 shows the app version as its title, and item 1, the exit entry, is hidden
        // because no session exists on this screen.
        MenuItem versaoApp = menu.getItem(0);
        versaoApp.setTitle("7.8");
        MenuItem itemSair = menu.getItem(1);
        itemSair.setVisible(false);
        return true;
    }

    //region Update app
    protected void consultaAtualizacaoApp() {
        try {

            // Created once and reused, so a later call from onActivityResult talks to the same
            // manager and listener registration.
            if (appUpdateManager == null) {
                appUpdateManager = AppUpdateManagerFactory.create(LoginActivity.this);
            }

            // The check is asynchronous; the branches below run in the success callback and decide
            // which update flow, if any, to start or resume.
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            // faz a verificacao se é uma atualizacao flexivel ou imediata
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {

                // Once downloaded, the progress listener is dropped; a flexible update waits for
                // the user on the snackbar, while an immediate or never-requested one is installed
                // at once.
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    if (appUpdateListener != null) {
                        appUpdateManager.unregisterListener(appUpdateListener);
                    }

                    if (tipoUpdateSolicitado == AppUpdateType.FLEXIBLE) {
                        popupSnackbarForCompleteUpdate();
                    } else {
                        appUpdateManager.completeUpdate();
                    }
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADING) {
                    // A download in progress is resumed in the immediate flow only when this
                    // activity itself asked for an immediate update.
                    if (tipoUpdateSolicitado == AppUpdateType.IMMEDIATE) {
                        iniciarUpdateImediato(appUpdateInfo);
                    }
                } else {
                    // An immediate update already started earlier is resumed first; otherwise
                    // priority decides, immediate when it is 4 or more and flexible below 4, each
                    // only if Play allows that type.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        iniciarUpdateImediato(appUpdateInfo);
                    } else if (validaTipoUpdateImediato(appUpdateInfo)) {
                        iniciarUpdateImediato(appUpdateInfo);
                    } else if(validaTipoUpdateFlexivel(appUpdateInfo)){
                        iniciarUpdateFlexivel(appUpdateInfo);
                    }
                }
            });

            // A failed check is only logged; login goes on with the installed version.
            appUpdateInfoTask.addOnFailureListener(e -> Log.d(this.getClass().getSimpleName(), "[DEBUG][LoginActivity] appUpdateInfoTask.addOnFailureListener -> DEU ERRO"));
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "[DEBUG][LoginActivity] consultaAtualizacao -> DEU ERRO -> " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the update flow are handled here; any other request code is ignored.
        if (requestCode == Constants.UPDATE_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                //Update concluído, nada a fazer
            } else if (resultCode == RESULT_CANCELED) {
                //Usuário negou ou cancelou o update
                if (tipoUpdateSolicitado == AppUpdateType.IMMEDIATE) {
                    // Cancelling an immediate update re-runs the check, which starts the immediate
                    // flow again while the update still qualifies, so the user cannot skip it.
                    consultaAtualizacaoApp();
                }
            } else {
                Log.d(this.getClass().getSimpleName(), "[DEBUG] Update falhou! Result code: " + resultCode);
            }
        }
    }

    private boolean validaTipoUpdateImediato(AppUpdateInfo appUpdateInfo) {
        // Example: priority 5 with IMMEDIATE allowed gives true; priority 5 with only FLEXIBLE
        // allowed gives false here and also fails the flexible test, so no flow starts.
        return (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.updatePriority() >= 4
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
    }

    private boolean validaTipoUpdateFlexivel(AppUpdateInfo appUpdateInfo) {
        // Example: priority 2 with FLEXIBLE allowed gives true; priority 4 fails this test because
        // 4 belongs to the immediate range.
        return (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.updatePriority() < 4
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));

    }

    private void iniciarUpdateImediato(AppUpdateInfo appUpdateInfo) {
        try {

            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    LoginActivity.this,
                    Constants.UPDATE_REQUEST_CODE);

            // Recorded only after the flow starts; if startUpdateFlowForResult throws, the
            // previous type is kept.
            tipoUpdateSolicitado = AppUpdateType.IMMEDIATE;

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void iniciarUpdateFlexivel(AppUpdateInfo appUpdateInfo) {
        try {

            // Watches the download state and, once the file is downloaded, shows the install
            // snackbar and unregisters itself so the prompt appears only once.
            appUpdateListener = state -> {
                if (state.installStatus() == InstallStatus.DOWNLOADING) {
                    long bytesDownloaded = state.bytesDownloaded();
                    long totalBytesToDownload = state.totalBytesToDownload();
                } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    //Display message on UI to restart app to get latest update
                    popupSnackbarForCompleteUpdate(); //an implementation below

                    // After the update is downloaded, you need to unregister the listener
                    if (appUpdateListener != null) {
                        appUpdateManager.unregisterListener(appUpdateListener);
                    }
                }
            };

            // Registered before starting the flow so no DOWNLOADED event is missed.
            appUpdateManager.registerListener(appUpdateListener);
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    LoginActivity.this,
                    Constants.UPDATE_REQUEST_CODE);

            tipoUpdateSolicitado = AppUpdateType.FLEXIBLE;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Displays the snackbar notification and call to action. */
    private void popupSnackbarForCompleteUpdate() {
        // The snackbar has no timeout and stays until the user taps Instalar, which calls
        // completeUpdate to install and restart the app.
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.email_login_form),
                "Uma atualização foi baixada com sucesso.",
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Instalar", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }
    //endregion

    //region Util
    public void verificaEMigraDados() {
        // Legacy preferences file read only for migration; the new session state lives in
        // appPreferences.
        SharedPreferences sharePreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        int logado = 0;

        if (sharePreferences.contains("Logado")) {
            logado = sharePreferences.getInt("Logado", 0);
            // Only a logged-in legacy session is migrated, and the old file is cleared only when
            // the migration succeeds, so a failed migration is tried again on the next start.
            if (logado == 1) {
                //Se está logado precisa migrar para dentro da SharedPreferencesApp
                if (Utils.migrateToAppPreferences(getApplicationContext())) {
                    SharedPreferences.Editor editor = sharePreferences.edit();
                    editor.clear();
                    // commit writes synchronously, so the old flag is gone before
                    // VerificaLoginSomaseg runs.
                    editor.commit();
                }
            }
        }
    }

    public void removeDadosApp() {
        // Clears server data, stops the location service and empties the preferences; writing
        // logado 0 afterwards keeps VerificaLoginSomaseg false until a new login is saved.
        Utils.limparDadosServidor(getApplicationContext());

        //Para os servicos
        stopService(new Intent(this, GpsService.class));

        appPreferences.clear();
        appPreferences.put("logado", 0);

    }
    //endregion

    //region Permissions
    private void registraResultadoPermissaoCamera() {

        // Below Android Q the photo goes to the public Pictures directory and needs write
        // permission; from Q on no permission is requested and the flag is set at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            cameraPermissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        Boolean permission_storage = result.getOrDefault(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);

                        // getOrDefault returns false when the key is absent, so a result without
                        // the storage entry counts as denied.
                        if (permission_storage != null && permission_storage) {
                            // Permissão de armazenamento concedida.
                            fotoPermissao = true;
                            // Only a pending photo request moves on to the camera; the call
                            // chained after a location grant passes false and just records the
                            // permission.
                            if (ehPraTirarFoto) {
                                PodeTirarFoto();
                            }
                        } else {
                            // Permissão de armazenamento negada.
                            ShowToastMessage("Permissão de armazenamento não fornecida.");
                            fotoPermissao = false;
                        }
                    }
            );
        } else {
            fotoPermissao = true;
            if (ehPraTirarFoto) {
                PodeTirarFoto();
            }
        }
    }

    private void registraResultadoActivityCamera() {
        fotoActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // On success the earlier photo file is deleted and the new capture becomes
                        // photoPath; on cancel or failure only the temporary file is deleted, so
                        // the earlier photo stays valid.
                        if (result.getResultCode() == RESULT_OK) {

                            if (photoPath != null) {
                                Log.i("Excluir", "Excluiu o arquivo path");
                                File photoFile = new File(photoPath);
                                photoFile.delete();
                            }

                            photoPath = photoPathTemp;
                            photoPathTemp = null;
                        } else {
                            if (photoPathTemp != null) {
                                File photoFile = new File(photoPathTemp);
                                photoFile.delete();
                                photoPathTemp = null;
                            }
                        }
                    }
                });
    }

    private void verificaPermissaoCamera(boolean queroTirarFoto) {
        ehPraTirarFoto = queroTirarFoto;
        // Does nothing until location permission was granted, so the photo button is ignored
        // before that; the storage request is chained from the location callback.
        if (gpsPermissao) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                cameraPermissionRequest.launch(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                });
            } else {
                if (ehPraTirarFoto) {
                    PodeTirarFoto();
                }
            }
        }
    }
    //endregion

    //region Permissão GPS | Criar o location Request e Callback | Buscar ultima localização
    private void inicializaGPS() {
        // Each part is built once and reused across onStart calls; createLocationRequest must run
        // before buildLocationSettingsRequest, which reads mLocationRequest.
        if (mFusedLocationClient == null) {
            // Inicializa o client de localização do Google Play Services
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }

        if (mSettingsClient == null) {
            // Inicializa o settings client
            mSettingsClient = LocationServices.getSettingsClient(this);
        }

        if (mLocationCallback == null) {
            //O callback da requisição de Localização
            createLocationCallback();
        }

        if (mLocationRequest == null) {
            //A requisição de Localização com os parâmetros iniciais
            createLocationRequest();
        }

        if (mLocationSettingsRequest == null) {
            //A requisição de configurações de Localização
            buildLocationSettingsRequest();
        }
    }

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Every update replaces the cached fix, and updateLastLocation copies it into the
                // coordinates checked by CriaServiceHttp.
                mLastLocation = locationResult.getLastLocation();
                updateLastLocation();
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // When location becomes unavailable the flag is cleared so startLocationUpdates
                // relaunches the permission request, which requests updates again if a permission
                // is granted.
                if (!locationAvailability.isLocationAvailable()) {
                    mRequestingLocationUpdates = false;
                    startLocationUpdates();
                }
            }
        };
    }

    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        // Updates requested every 2000 ms, accepted as fast as every 1000 ms, with high accuracy.
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    //Solicitação de Localização do Usuário
    private void startLocationUpdates() {
        // Skips the permission request while updates are already running, which stops repeated
        // prompts.
        if (!mRequestingLocationUpdates) {
            verificaPermissaoGPS();
        }
    }

    private void updateLastLocation() {
        // A result without a last location keeps the previous coordinates.
        if (mLastLocation != null) {

            latitudeAtual = mLastLocation.getLatitude();
            longitudeAtual = mLastLocation.getLongitude();
        }
    }

    private void stopLocationUpdates() {
        // Nothing to remove if updates were never requested; the flag clears only after removal
        // completes, on the activity's callback.
        if (!mRequestingLocationUpdates) {
            return;
        }

        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        mRequestingLocationUpdates = false;
                    }
                });
    }

    public void registraResultadoPermissaoGPS() {

        locationPermissionRequest =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    // Fine location is checked first, then coarse, then background; any grant sets
                    // gpsPermissao, requests updates on the calling thread's looper and chains the
                    // storage check without taking a photo.
                    Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                    Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
                    Boolean backgroundLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_BACKGROUND_LOCATION, false);
                    if (fineLocationGranted != null && fineLocationGranted) {
                        // Precise location access granted.
                        gpsPermissao = true;
                        mRequestingLocationUpdates = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                        verificaPermissaoCamera(false);
                    } else if (coarseLocationGranted != null && coarseLocationGranted) {
                        gpsPermissao = true;
                        mRequestingLocationUpdates = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                        verificaPermissaoCamera(false);
                    } else if (backgroundLocationGranted != null && backgroundLocationGranted) {
                        gpsPermissao = true;
                        mRequestingLocationUpdates = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                        verificaPermissaoCamera(false);
                    } else {
                        // No location access granted.
                        ShowToastMessage("É necessário habilitar a permissão de Localização para acessar o aplicativo");
                        gpsPermissao = false;
                        latitudeAtual = 0;
                        longitudeAtual = 0;
                    }
                });
    }

    public void verificaPermissaoGPS() {

        // Both fine and coarse are requested together, so a user who allows only approximate
        // location still passes through the coarse branch.
        locationPermissionRequest.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        });
    }
    //endregion

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by fully qualified class name; on newer Android this list is
        // limited to the app's own services, which is enough for GpsService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Valida os campos obrigatórios do formulário de login.
     * Se houver campo vazio, exibe o erro e não tenta o login.
     */
    public void Login(View view) {

        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the tapped view's window token before any validation message
        // appears.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Limpa os dados do login anterior.
        code = "";
        login = "";
        senha = "";
        km = "";

        boolean cancelLogin = false;
        View focusView = null;

        EditText mCodeView = findViewById(R.id.code);
        EditText mInspetorView = findViewById(R.id.inspetor);
        EditText mKmView = findViewById(R.id.km);
        EditText mSenhaView = findViewById(R.id.senha);

        // Verifica os campos obrigatórios: código, inspetor e senha.
        if (TextUtils.isEmpty(mCodeView.getText().toString())) {
            mCodeView.setError("Este campo é obrigatório");
            focusView = mCodeView;
            cancelLogin = true;
        } else if (TextUtils.isEmpty(mInspetorView.getText().toString())) {
            mInspetorView.setError("Este campo é obrigatório");
            focusView = mInspetorView;
            cancelLogin = true;
        } else if (TextUtils.isEmpty(mSenhaView.getText().toString())) {
            mSenhaView.setError("Este campo é obrigatório");
            focusView = mSenhaView;
            cancelLogin = true;
        }

        if (cancelLogin) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Fields are copied and the request is built only when a connected network exists;
            // offline, a toast is shown and nothing is sent.
            if (isOnline()) {
                code = mCodeView.getText().toString();
                login = mInspetorView.getText().toString();
                senha = mSenhaView.getText().toString();
                km = mKmView.getText().toString();
                CriaServiceHttp();
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, which counts as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Shows exactly one of the form and the spinner; HttpReceiver calls it with false when the
        // reply arrives.
        mFormLogin.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Show toast
     */
    private void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";


        File storageDir = null;
        // From Q on the photo goes to the app-specific Pictures/Inspetor directory; below Q it
        // goes to the public Pictures/Inspetor, which is why the write permission is asked on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            System.out.println("Create file: SDK >= Q");
            storageDir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Inspetor");
            storageDir.mkdirs();
        } else {
            System.out.println("Create file: SDK < Q");
            File dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            storageDir = new File(dir + "/Inspetor");
            storageDir.mkdirs();
        }

        // The mkdirs result is not checked, so existence is tested instead; a missing directory
        // shows a toast and throws, which PodeTirarFoto catches and then skips the camera.
        if (!storageDir.exists()) {
            photoPathTemp = "";
            ShowToastMessage("Falha ao criar arquivo temporário");
            throw new IOException("Falha ao criar arquivo temporário");
        }

        File image = new File(storageDir.getAbsolutePath() + "/", imageFileName + ".jpg");

        // Save a file: path for use with ACTION_VIEW intents
        photoPathTemp = image.getAbsolutePath();
        return image;
    }

    public void TirarFoto(View view) {
        verificaPermissaoCamera(true);
    }

    public void PodeTirarFoto() {

        // Desativa a verificação de exposição de URI de arquivo
        try {
            // Calls the StrictMode method reflectively so a file Uri can be passed to the camera
            // below Q; any failure is only printed and the capture still proceeds.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Nova Intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Without an app that handles image capture nothing happens and no file is created.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                System.out.println("Erro ao criar arquivo");
                System.out.println(ex.getMessage());
            }

            if (photoFile != null) {
                // From Q on the file is shared through the app's FileProvider authority as a
                // content Uri; below Q a plain file Uri is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    System.out.println("putExtra on Camera SDK >= Q");
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                            getApplicationContext(),
                            "br.com.tallevel.somaseg.inspetor.fileprovider",
                            photoFile));
                } else {
                    System.out.println("putExtra on Camera SDK < Q");
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }
                // Cleared before launch so a later storage permission result does not open the
                // camera a second time.
                ehPraTirarFoto = false;
                fotoActivityResultLauncher.launch(takePictureIntent);
            }
        }
    }

    //region Objeto HttpReceiver
    // Broadcast receiver para receber os status do Service.
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles only the login reply action; other actions are ignored.
            if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_LOGIN".equals(intent.getAction())) {

                // Processo finalizou? Escondemos a barra de progresso.
                showProgress(false);

                //Pega reposta do servidor
                String httpResult = intent.getStringExtra("HttpResult");

                // An empty or missing reply counts as a failed login and clears saved server data.
                if (!TextUtils.isEmpty(httpResult)) {
                    try {
                        final JSONObject objJsonResult = new JSONObject(httpResult);
                        final String message = objJsonResult.getString("message");

                        // On success the preferences are saved first; only if saving works is the
                        // local photo deleted, GpsService started and MainActivity opened.
                        if (message.equals("LOGIN_SUCCESS")) {
                            boolean salvouLogin = SalvarLoginSomaseg(objJsonResult);
                            if (salvouLogin) {
                                if (photoPath != null) {
                                    File photoFile = new File(photoPath);
                                    photoFile.delete();
                                }

                                Intent gpsIntent = new Intent(getApplicationContext(), GpsService.class);

                                // SalvarLoginSomaseg always stores a push method, so the extra is
                                // set unless the server sent an empty string; "A" passes through
                                // and any other value becomes "P".
                                if (appPreferences.contains("metodoPushMobile") && !appPreferences.getString("metodoPushMobile").isEmpty()) {
                                    if (appPreferences.getString("metodoPushMobile").equals("A")) {
                                        gpsIntent.putExtra("metodoConsultaInicial", "A");
                                    } else {
                                        gpsIntent.putExtra("metodoConsultaInicial", "P");
                                    }
                                }

                                context.startService(gpsIntent);
                                Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intentMain);
                                LoginActivity.this.finish();
                            } else {
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                        } else if (message.equals("WRONG_USER")) {
                            ShowToastMessage("Nome de usuário inválido");
                            Utils.limparDadosServidor(getApplicationContext());
                        } else if (message.equals("WRONG_PASSWORD")) {
                            ShowToastMessage("Senha inválida");
                            Utils.limparDadosServidor(getApplicationContext());
                        } else if (message.equals("LOGIN_FAIL")) {
                            final String motivo = objJsonResult.getString("motivo");
                            ShowToastMessage(motivo);
                            Utils.limparDadosServidor(getApplicationContext());
                        } else if (message.equals("OLD_VERSION")) {
                            final String motivo = objJsonResult.getString("motivo");
                            ShowToastMessage(motivo);
                            Utils.limparDadosServidor(getApplicationContext());
                            CreateAlertOldVersion();
                        } else if (message.equals("REDIRECT")) {
                            //Salva os dados para efetuar a sincronização
                            boolean salvouDados = Utils.salvarDadosServidor(getApplicationContext(), objJsonResult);

                            if (salvouDados) {
                                //Realiza novamente a chamada para o servico
                                CriaServiceHttp();
                            } else {
                                ShowToastMessage("Falha ao tentar realizar login");
                                Utils.limparDadosServidor(getApplicationContext());
                            }

                        } else if (message.equals("MIGRANDO")) {
                            final String motivo = objJsonResult.getString("motivo");
                            ShowToastMessage(motivo);
                            Log.d(this.getClass().getSimpleName(), motivo);
                        } else {
                            ShowToastMessage("Falha no envio da informações. Favor tentar novamente");
                            Utils.limparDadosServidor(getApplicationContext());
                        }

                    } catch (Exception e) {
                        ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                        Utils.limparDadosServidor(getApplicationContext());
                    }
                } else {
                    ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                    Utils.limparDadosServidor(getApplicationContext());
                }
            }
        }
    }
    //endregion

    //region Criar HttpService
    private void CriaServiceHttp() {

        // The receiver is registered on first use only, so repeated calls, including the REDIRECT
        // resend, deliver each reply once.
        if (mHttpReceiver == null) {

            //Cria o receiver
            mHttpReceiver = new HttpReceiver();
            //Inscreve as notificacoes de resultado WebService para receber possiveis statuscode ou falhas
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_LOGIN"));
        }

        //Valida se conseguiu a localização do usuário para poder prosseguir
        if (latitudeAtual != 0 && longitudeAtual != 0) {
            // Without storage permission the login is not sent; the dialog's OK requests the
            // permission again without taking a photo, and the user must press Login afterwards.
            if (!fotoPermissao) {
                if (modalMensagem != null && modalMensagem.isShowing()) {
                    modalMensagem.dismiss();
                }

                //Cria a mensagem para usuário solicitando permissão de armazenamento
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Armazenamento");
                builder.setMessage("Para acessar o aplicativo é necessário a permissão de armazenamento");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modalMensagem.dismiss();
                        verificaPermissaoCamera(false);
                    }
                });
                modalMensagem = builder.create();
                modalMensagem.show();
            } else {
                // The spinner stays until HttpReceiver gets the login reply.
                showProgress(true);

                //Run Login on HttpService
                Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
                httpIntent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_LOGIN");
                httpIntent.putExtra("Url", "https://api.example/acionamento/loginInspetor");
                httpIntent.putExtra("Host", "10.0.0.151");
                httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                httpIntent.putExtra("code", code);
                httpIntent.putExtra("inspetor", login);
                httpIntent.putExtra("km", km);
                httpIntent.putExtra("fotokm", photoPath);
                httpIntent.putExtra("senha", senha);
                httpIntent.putExtra("registration", Utils.getRegistrationAtual(getApplicationContext()));
                httpIntent.putExtra("versao", "7.8");
                httpIntent.putExtra("appId", "br.com.tallevel.somaseg.inspetor");
                getApplicationContext().startService(httpIntent);
            }
        } else {
            // With no location the request is not sent, but the receiver registered above stays in
            // place for the next attempt.
            if (modalMensagem != null && modalMensagem.isShowing()) {
                modalMensagem.dismiss();
            }

            //Informa que não foi possível obter a localização
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setTitle("Localização");
            builder.setMessage("Não foi possível obter a localização atual do Inspetor. Confira se as permissões de Localização foram concedidas ou aguarde um momento e tente novamente");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    modalMensagem.dismiss();
                }
            });
            modalMensagem = builder.create();
            modalMensagem.show();
        }
    }
    //endregion

    //region Salvar Login
    public boolean SalvarLoginSomaseg(JSONObject objJsonLogin) {

        boolean resultSalvar = false;

        try {

            // The server reply must carry versaoInspetor, empresa, unidade, inspetor, nomeInspetor
            // and codUnidade; a missing one throws, shows a toast and returns false.
            appPreferences.put("logado",1);

            appPreferences.put("registration","");
            appPreferences.put("versaoInspetor",objJsonLogin.getInt("versaoInspetor"));
            appPreferences.put("empresa", objJsonLogin.getString("empresa"));
            appPreferences.put("unidade", objJsonLogin.getString("unidade"));
            appPreferences.put("inspetor", objJsonLogin.getString("inspetor"));
            appPreferences.put("nomeConta", "");
            // Address and coordinate fields start empty for the new session.
            appPreferences.put("rua", "");
            appPreferences.put("bairro", "");
            appPreferences.put("cidade", "");
            appPreferences.put("latitude", "");
            appPreferences.put("longitude", "");
            appPreferences.put("nomeInspetor", objJsonLogin.getString("nomeInspetor"));
            appPreferences.put("informarEnderecoAcionamentoInspecao", true);
            appPreferences.put("codUnidade", objJsonLogin.getString("codUnidade"));

            //Salva o método de push informado pelo servidor
            if (objJsonLogin.has("metodoPushMobile")) {
                appPreferences.put("metodoPushMobile", objJsonLogin.getString("metodoPushMobile"));
            } else {
                //Sem método informado, usa o padrão "P"
                appPreferences.put("metodoPushMobile", "P");
            }

            // The return value comes from saving the server data; the preference writes above do
            // not affect it.
            resultSalvar = Utils.salvarDadosServidor(getApplicationContext(), objJsonLogin);
        } catch (Exception e) {

            ShowToastMessage("Houve um erro ao salvar as informações");
            Log.e(this.getClass().getSimpleName(), "Houve um erro ao salvar as informações");
            Log.e(this.getClass().getSimpleName(), e.getMessage());
            return false;
        }

        return resultSalvar;
    }
    //endregion

    //region Verifica Login
    public boolean VerificaLoginSomaseg() {
        try {
            String empresa = "";
            String inspetor = "";
            String unidade = "";

            // Returns true only when logado is 1 and empresa, inspetor and unidade are all
            // non-empty; example: logado 1 with unidade "" gives false, and onStart then wipes
            // everything through removeDadosApp.
            if (appPreferences.contains("logado") && appPreferences.getInt("logado", 0) == 1) {

                if (appPreferences.contains("empresa")) {
                    empresa = appPreferences.getString("empresa", "");
                }

                if (appPreferences.contains("inspetor")) {
                    inspetor = appPreferences.getString("inspetor", "");
                }

                if (appPreferences.contains("unidade")) {
                    unidade = appPreferences.getString("unidade", "");
                }

                if (empresa != null && !empresa.equals("") &&
                        inspetor != null && !inspetor.equals("") &&
                        unidade != null && !unidade.equals("")
                ) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            // Any read error is treated as not logged in, after a toast.
            ShowToastMessage("Houve um erro ao recuperar as informações - loginActivity");
            return false;
        }
    }
    //endregion

    //region Create Alert
    private void CreateAlertOldVersion() {
        // Fazer o alert para o usuário ir para o play store atualizar
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("Uma nova versão do app está disponível!");
        builder.setMessage("Para continuar, é necessário atualizar o aplicativo.");
        builder.setPositiveButton("Abrir Play Store", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Permite abrir o play store para atualizar
                try {
                    // Opens the store app first and falls back to the web store page if that
                    // fails; if both fail, only a toast and logs remain.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (Exception e) {
                    //Falha ao abrir a play store, tentar abrir no navegador
                    try {
                        Log.e(this.getClass().getSimpleName(), "Não foi possível abrir a Play Store");
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    } catch (Exception e2) {
                        ShowToastMessage("Não foi possível abrir a Play Store");
                        Log.e(this.getClass().getSimpleName(), "Não foi possível abrir a Play Store");
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                    }
                }
            }
        });
        // Set on both builder and dialog so back and outside taps cannot close the prompt.
        builder.setCancelable(false);
        modalMensagem = builder.create();
        modalMensagem.setCancelable(false);
        modalMensagem.setCanceledOnTouchOutside(false);
        modalMensagem.show();
    }
    //endregion
}
