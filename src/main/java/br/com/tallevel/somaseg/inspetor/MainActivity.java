/*
 * Main screen for a field inspector. It restores the logged-in session from AppPreferences, shows
 * whether the unit is free, unavailable or dispatched, and lets the user change that state or log
 * out. Requests go out by starting HttpService with an action and extras through CriaServiceHttp.
 * Replies come back as local broadcasts to the inner HttpReceiver, which updates the three status
 * views and hides the progress spinner. onCreate loads the session and registers the receiver,
 * onStart routes pending dispatches away, sets up location and permission prompts and asks for the
 * current status, and onResume refreshes the battery and notification warnings. Most prompts share
 * the modalMensagem slot, and logout tears down services, observers and stored data before
 * leaving.
 */
package br.com.tallevel.somaseg.inspetor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

/**
 * Activity that holds both the UI state and the request parameters. Dialogs or buttons fill fields
 * such as password, status and km just before CriaServiceHttp reads them, so the order "set field,
 * then send" must be kept.
 */
public class MainActivity extends AppCompatActivity{

    /**
     * Session identifiers copied from AppPreferences by VerificaLoginSomaseg. empresa, inspetor
     * and unidade must be non-empty for the screen to stay open, and they are sent with every
     * request.
     */
    private String empresa;
    private String inspetor;
    private String unidade;
    private String nomeInspetor;
    /**
     * Set from the logout dialog and sent only with the logout request. It can be an empty string,
     * because the dialog does not validate that field.
     */
    private String km;
    private String codUnidade;
    /**
     * Password typed in the unavailability or logout dialog. Livre sets it to "" before its status
     * request, so a value from an earlier dialog is not reused there.
     */
    private String password;
    private View textLivre;
    private View textIndisponivel;
    private View textAcionada;
    private View mainForm;
    private View mainProgress;
    /**
     * Each form dialog is kept in its own field so that its send button can dismiss it once
     * validation passes.
     */
    private AlertDialog loginEnvio;
    /**
     * Shared slot for permission, settings and warning dialogs. Most builders dismiss whatever it
     * holds before replacing it, and onDestroy dismisses it if it is still showing.
     */
    private AlertDialog modalMensagem;
    private AlertDialog logoutEnvio;
    private AlertDialog mensagemEnvio;
    /**
     * Text shown by modalSimple. VerificaMensagem fills it from stored AppPreferences, or
     * HttpReceiver fills it from a push broadcast.
     */
    private String mensagemPush;
    /**
     * One receiver instance is registered for five local actions. The null check in onCreate keeps
     * it from being registered twice, and onDestroy unregisters it and clears the field.
     */
    public HttpReceiver mHttpReceiver;
    private ContentObserver powerSaveModeObserver;
    /**
     * Created with the activity so that verificaPowerSaveEnabled can register it.
     * cancelVerificaPowerSaveEnabled sets it to null after unregistering, so a second cancel skips
     * the call.
     */
    private BroadcastReceiver powerSaveModeReceiver = new PowerSaveModeReceiver();
    /**
     * Target state of the last status change request: "IN" for unavailable or "DI" for free.
     * HttpReceiver reads it on an OK reply to pick which status view to show.
     */
    private String status;

    private AppUpdateManager appUpdateManager;

    /**
     * Copied from the AppPreferences key "aceitou" when a dispatch is pending. A value of 1 sends
     * onStart to TratamentoActivityNovo; any other value sends it to AlarmeActivity.
     */
    private int aceitou = 0;

    /**
     * Text of the last clicked reason checkbox. CriaServiceHttp(2) sends it and then resets it to
     * "", so a later free request carries no reason.
     */
    private String motivoIndisponibilidade = "";

    /**
     * Gate for startLocationUpdates. While it is false, each call re-runs the settings check and
     * the permission request. onLocationAvailability resets it to false when location becomes
     * unavailable.
     */
    private boolean mRequestingLocationUpdates = false;
    /**
     * Latest coordinates from the location callback. They are set back to 0 when the location
     * permission result grants nothing.
     */
    private double latitudeAtual = 0;
    private double longitudeAtual = 0;
    /**
     * Set true when fine or coarse is granted and either the API level is below 29 or background
     * is already held, or when a background-only request is granted. Set false when a result
     * grants nothing.
     */
    private boolean gpsPermissao = false;
    private Integer tipoUpdateSolicitado = -1;

    /**
     * The location clients are built lazily by inicializaGPS. mLocationSettingsRequest wraps
     * mLocationRequest, so the request has to exist before the settings request is built.
     */
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private SettingsClient mSettingsClient;
    private Location mLastLocation;

    private InstallStateUpdatedListener appUpdateListener;

    /**
     * The launchers are assigned in onStart before the location and notification flows can launch
     * them. cameraPermissionRequest stays null on API 29 and up, because its registration is
     * skipped there.
     */
    private ActivityResultLauncher<String> notificationPermissionRequest;
    private ActivityResultLauncher<String[]> cameraPermissionRequest;
    private ActivityResultLauncher<String[]> locationPermissionRequest;

    /**
     * Migration runs before the login check, so a session saved in the older SharedPreferences
     * file is already in AppPreferences when VerificaLoginSomaseg reads it. A failed check goes
     * straight to logout, which clears data and finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Registers the power-save observer and receiver early. onDestroy and logout both call
        // cancelVerificaPowerSaveEnabled to undo this.
        verificaPowerSaveEnabled();
        verificaEMigraDados();
        if (VerificaLoginSomaseg()){
            // Views are bound only on this branch, so showProgress and the status views can be
            // used only with a valid session.
            textLivre = findViewById(R.id.text_livre);
            textIndisponivel = findViewById(R.id.text_indisponivel);
            textAcionada = findViewById(R.id.text_acionada);
            mainProgress = findViewById(R.id.main_progress);
            mainForm = findViewById(R.id.main_form);
            setTitle(nomeInspetor);
            // A single receiver serves the unit status reply, status change reply, push, logout
            // reply and manual logout actions. onReceive tells them apart by the action string.
            if(mHttpReceiver == null){
                mHttpReceiver = new HttpReceiver();
                IntentFilter httpFilter = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_STATUS_UNIDADE");
                LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, httpFilter);
                IntentFilter httpFilter2 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_STATUS_ACIONAMENTO");
                LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, httpFilter2);
                IntentFilter httpFilter3 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, httpFilter3);
                IntentFilter httpFilter4 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_LOGOUT");
                LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, httpFilter4);
                IntentFilter httpFilter5 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_LOGOUT_MANUAL");
                LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, httpFilter5);
            }
        }else{
            // logout may open the login screen and then finishes this activity.
            try{
                logout();
            }catch (InterruptedException err){
                err.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The first menu item's title is replaced by a fixed version string. modalSobreApp shows
        // the same string and the unit status request sends it.
        menu.getItem(0).setTitle("7.8");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the about item is handled here; every other item falls through to the framework.
        if (id == R.id.btnSobre) {
            modalSobreApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the screen becomes visible. The permission launchers are registered first so
     * the location and notification flows below can launch them. A pending dispatch
     * (AppPreferences "acionada" equal to 1) takes priority: the screen hands over to
     * TratamentoActivityNovo or AlarmeActivity and finishes without touching location or the
     * server.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registraResultadoPermissaoNotificacao();
        registraResultadoPermissaoCamera();
        registraResultadoPermissaoGPS();
        inicializaGPS();

        if (VerificaNotificacao()){ //Se tem alguma notificação de acionamento
            Intent intent;
            if (aceitou == 1) {
                intent = new Intent(getApplicationContext(), TratamentoActivityNovo.class);
            } else {
                intent = new Intent(getApplicationContext(), AlarmeActivity.class);
            }
            startActivity(intent);
            finish();
        } else {
            // A stored central message is shown once, because VerificaMensagem blanks it after
            // reading. When there is no message, any playing alert sound is stopped.
            if (VerificaMensagem()) {
                modalSimple();

            } else {
                StopSound();
            }

            // The banner reflects the current permissions, and startLocationUpdates is called in
            // every branch so the permission and settings prompts follow. On API 29+ the green
            // banner needs fine or coarse plus background; for example, fine granted with
            // background denied shows the red banner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ShowGpsFeedback(false);
                    startLocationUpdates();
                } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ShowGpsFeedback(false);
                    startLocationUpdates();
                } else {
                    ShowGpsFeedback(true);
                    startLocationUpdates();
                }
            }else{
                // Below API 29 there is no separate background permission, so fine location alone
                // decides the banner.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ShowGpsFeedback(false);
                    startLocationUpdates();
                } else {
                    ShowGpsFeedback(true);
                    startLocationUpdates();
                }
            }

            // Asks the server for this unit's status. The reply arrives as
            // RECEIVE_HTTP_STATUS_UNIDADE in HttpReceiver.
            CriaServiceHttp(1);
        }
    }

    /**
     * Both checks run on every resume, so the banners update when the user returns from the system
     * settings screens they open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        verificaPermissaoBatteryOptimizations();
        verificaNotificationChannel();
    }

    /**
     * Cleanup mirrors onCreate: the receiver, any open shared dialog and the power-save listeners
     * are released. An IllegalStateException while unregistering is only logged and leaves
     * mHttpReceiver as it was.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHttpReceiver != null) {
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException err){
                Log.e(this.getClass().getSimpleName(),"Não foi possível unregistrar httpreceiver");
            }

        }

        if (modalMensagem != null && modalMensagem.isShowing()) {
            modalMensagem.dismiss();
        }
        cancelVerificaPowerSaveEnabled();
    }

    /**
     * Only forwards to the superclass. The location settings resolution started with
     * CHECK_LOCATION_SETTINGS returns here without extra handling; the next onStart checks the
     * settings again while the gate flag is false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Swaps the green and red location banners. The green one also shows the last position time
     * stored under "ultimaAtualizacaoPosicao", or "--:--" when that key is absent.
     */
    private void ShowGpsFeedback(boolean gpsFeedback) {
        if (gpsFeedback){
            findViewById(R.id.gps_feedback_enabled).setVisibility(View.VISIBLE);
            findViewById(R.id.gps_feedback_disabled).setVisibility(View.GONE);
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.contains("ultimaAtualizacaoPosicao")){
                ((TextView)findViewById(R.id.gps_feedback_enabled_text)).setText("Ultima atualização de posição: " + appPreferences.getString("ultimaAtualizacaoPosicao", "--:--"));
            } else {
                ((TextView)findViewById(R.id.gps_feedback_enabled_text)).setText("Ultima atualização de posição: " + "--:--");
            }
        } else {
            findViewById(R.id.gps_feedback_enabled).setVisibility(View.GONE);
            findViewById(R.id.gps_feedback_disabled).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The grant result is ignored here. Notification readiness is reported by
     * verificaNotificationChannel on resume instead.
     */
    private void registraResultadoPermissaoNotificacao() {
        notificationPermissionRequest =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        });
    }

    // Verifica permissão de notificações
    public void verificaPermissaoNotificacao() {
        // Only API 33+ has a runtime notification permission, so nothing is asked on older
        // versions. When the system says a rationale is due, the user first sees an explanation
        // dialog in modalMensagem; otherwise the launcher asks directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Notificações");
                    builder.setMessage("Para o correto funcionamento do aplicativo, é necessário fornecer a permissão de notificações em segundo plano.");
                    builder.setPositiveButton("Fornecer permissão", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            modalMensagem.dismiss();
                            // This path uses request code NOTIFICATION_PERMISSION through ActivityCompat rather than
                            // the launcher, so its result does not reach the launcher's callback.
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, Constants.NOTIFICATION_PERMISSION);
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
                } else{
                    notificationPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    /**
     * Registered only below API 29. Its callback checks only the storage write grant. When that
     * grant is missing, it replaces modalMensagem with a dialog whose OK button opens this
     * package's system details page.
     */
    private void registraResultadoPermissaoCamera() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            cameraPermissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissoes ->{
                Boolean armazenamentoResult = permissoes.getOrDefault(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
                if (armazenamentoResult != null && armazenamentoResult){
                    return;
                } else {
                    if (modalMensagem != null && modalMensagem.isShowing()) {
                        modalMensagem.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Armazenamento");
                    builder.setMessage("É necessário fornecer a permissão de armazenamento para o funcionamento do aplicativo");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            modalMensagem.dismiss();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "br.com.tallevel.somaseg.inspetor", null));
                            startActivity(intent);
                        }
                    });
                    modalMensagem = builder.create();
                    modalMensagem.show();
                }
            });
        }
    }

    /**
     * Each client is created once and reused on later onStart calls. The order matters:
     * createLocationRequest must run before buildLocationSettingsRequest, because the latter adds
     * mLocationRequest to the settings builder.
     */
    private void inicializaGPS(){
        // Inicializar o cliente de localização
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }

        // Cliente de verificação das configurações de localização
        if (mSettingsClient == null) {
            mSettingsClient = LocationServices.getSettingsClient(this);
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
     * onLocationResult copies the newest fix into the coordinate fields through
     * updateLastLocation. onLocationAvailability reacts to lost location by clearing the gate flag
     * and calling startLocationUpdates, which repeats the settings check and permission request.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Quando uma localização é recebida, use este método para recuperar informações de localização
                mLastLocation = locationResult.getLastLocation();
                updateLastLocation();
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                if (!locationAvailability.isLocationAvailable()){
                    mRequestingLocationUpdates = false;
                    startLocationUpdates();
                }
            }
        };
    }

    /**
     * Asks for high-accuracy fixes every 2000 ms and accepts them as often as every 1000 ms. The
     * settings check built from this request fails with RESOLUTION_REQUIRED when the device
     * location mode cannot meet high accuracy, which leads to the "Alta precisão" dialog.
     */
    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(2000); // 2 segundos de intervalo de atualização
        mLocationRequest.setFastestInterval(1000); // 1 segundo para receber atualizações mais rápidas
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // Precisão alta
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Acts only while mRequestingLocationUpdates is false; in that state each call repeats
     * verificaPermissaoGPS.
     */
    private void startLocationUpdates() {
        if (!mRequestingLocationUpdates) {
            verificaPermissaoGPS();
        }
    }

    /**
     * A null location leaves the previous coordinates in place rather than zeroing them.
     */
    private void updateLastLocation() {
        if (mLastLocation != null) {
            latitudeAtual = mLastLocation.getLatitude();
            longitudeAtual = mLastLocation.getLongitude();
        }
    }

    // Pemissão GPS
    public void registraResultadoPermissaoGPS() {
    // Callback for every location permission request, whether it asks for the foreground pair or
    // background alone. A permission not in the request reads as false through getOrDefault. Fine
    // is tested first, then coarse, then background alone. verificaPermissaoNotificacao runs after
    // every result, so the notification prompt comes after the location prompt.
    locationPermissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
        Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
        Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        Boolean backgroundLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_BACKGROUND_LOCATION, false);
        // With fine granted on API 29+, a missing background grant opens the background
        // explanation dialog instead of marking success. Below 29, the fine grant is enough.
        if (fineLocationGranted != null && fineLocationGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    verificaPermissaoGPSBackground();
                } else {
                    gpsPermissao = true;
                    ShowGpsFeedback(true);
                }
            } else {
                gpsPermissao = true;
                ShowGpsFeedback(true);
            }
            verificaPermissaoNotificacao();
        } else if (coarseLocationGranted != null && coarseLocationGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    verificaPermissaoGPSBackground();
                } else {
                    gpsPermissao = true;
                    ShowGpsFeedback(true);
                }
            } else {
                gpsPermissao = true;
                ShowGpsFeedback(true);
            }
            verificaPermissaoNotificacao();
        } else if (backgroundLocationGranted != null && backgroundLocationGranted){
            gpsPermissao = true;
            ShowGpsFeedback(true);
            verificaPermissaoNotificacao();
        } else {
            ShowToastMessage("É necessário habilitar a permissão de Localização para utilizar o aplicativo corretamente");
            gpsPermissao = false;
            latitudeAtual = 0;
            longitudeAtual = 0;
            ShowGpsFeedback(false);
            verificaPermissaoNotificacao();
        }
    });
    }

    /**
     * Does two things. It starts an asynchronous check that the device location settings meet the
     * high-accuracy request, and it immediately launches the permission request. The settings
     * result arrives later, so the permission dialog usually appears first.
     */
    public void verificaPermissaoGPS(){
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull final Exception e) {
                    e.printStackTrace();
                    // Failures from the settings client are cast to ApiException to read the
                    // status code. Only RESOLUTION_REQUIRED leads to a prompt.
                    int statusCode = ((ApiException) e).getStatusCode();
                        if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED){
                            // Skips the prompt while another shared dialog is showing, so repeated
                            // calls from onStart or availability changes do not stack dialogs.
                            if (modalMensagem == null || !modalMensagem.isShowing()){
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Localização - Alta precisão");
                                builder.setMessage("O dispositivo não está com a localização no modo Alta precisão.\nClique em Alterar para que a configuração seja marcada automaticamente.");
                                builder.setPositiveButton("Alterar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starts the system resolution dialog with request code
                                        // CHECK_LOCATION_SETTINGS. A failure to send it, or an
                                        // exception that cannot be resolved, is ignored here.
                                        try {
                                            ResolvableApiException rae = (ResolvableApiException) e;
                                            rae.startResolutionForResult(MainActivity.this, Constants.CHECK_LOCATION_SETTINGS);
                                        } catch (IntentSender.SendIntentException sendEx) {

                                        } catch (ClassCastException ce){

                                        }
                                    }
                                });
                                builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                modalMensagem = builder.create();
                                modalMensagem.setCanceledOnTouchOutside(false);
                                modalMensagem.show();
                            }
                        }
                    }
                });
        // Below API 29 the three permissions are asked together. From 29 on, only the foreground
        // pair is asked here; background is requested later through verificaPermissaoGPSBackground
        // once foreground is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            locationPermissionRequest.launch(
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    });
        } else {
            locationPermissionRequest.launch(
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    });
        }
    }

    /**
     * Explanation shown before asking for background location. "Fornecer Permissão" launches a
     * request for that permission alone, and its result goes through the callback set up in
     * registraResultadoPermissaoGPS. Taps outside the dialog do not close it.
     */
    public void verificaPermissaoGPSBackground() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Localização");
        builder.setMessage("Este aplicativo coleta dados de localização para ativar o monitoramento da posição do inspetor, mesmo quando o aplicativo está fechado ou não está em uso");
        builder.setPositiveButton("Fornecer Permissão", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationPermissionRequest.launch(
                        new String[] {
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        });
            }
        });
        builder.setNegativeButton("Não, obrigado", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        modalMensagem = builder.create();
        modalMensagem.setCanceledOnTouchOutside(false);
        modalMensagem.show();
    }

    // Verifica permissão de battery optimizations (DOZE)
    public void verificaPermissaoBatteryOptimizations(){
        // The warning banner is visible only while the system still applies battery optimizations
        // to this package. Tapping it opens a dialog with the steps and a shortcut to the app's
        // details page. Because this runs on every resume, the banner hides once the exemption is
        // given.
        View feedbackView = findViewById(R.id.battery_feedback);
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations("br.com.tallevel.somaseg.inspetor")){
            feedbackView.setVisibility(View.VISIBLE);
            feedbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (modalMensagem != null && modalMensagem.isShowing()) {
                        modalMensagem.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Bateria");
                    builder.setMessage("Para o correto funcionamento do aplicativo, é necessário desativar as otimizações de uso da bateria aplicados pelo sistema.\n\n1) Acesse a página de configurações do aplicativo Inspetor\n2) Procure pela opção de Uso de Bateria\n3) Desmarque as opções ou selecione \"Não restringir\"");
                    builder.setPositiveButton("Acessar as configurações", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "br.com.tallevel.somaseg.inspetor", null));
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    modalMensagem = builder.create();
                    modalMensagem.setCanceledOnTouchOutside(false);
                    modalMensagem.show();
                }
            });
        } else {
            feedbackView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the channel with the older ALARME id when it exists. The lookup avoids a delete call
     * when that channel was never created.
     */
    private void deletaNotificationChannelOld(){
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = notificationManager.getNotificationChannel("br.com.tallevel.somaseg.inspetor.ALARME");
        if (mChannel != null){
            notificationManager.deleteNotificationChannel("br.com.tallevel.somaseg.inspetor.ALARME");
        }
    }

    /**
     * Each channel is created only when missing. Once a channel exists, Android keeps the user's
     * importance and sound choices, so this code leaves them alone. verificaNotificationChannel
     * then reads those values back to judge them.
     */
    private void criaNotificationChannel(){
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = notificationManager.getNotificationChannel("br.com.tallevel.somaseg.inspetor.ACIONAMENTO");
        if (mChannel == null) {
            // Dispatch channel: high importance, vibration, private on the lock screen, and a
            // sound URI from SoundReceiver.getMediaPath with its own code for this channel.
            mChannel = new NotificationChannel("br.com.tallevel.somaseg.inspetor.ACIONAMENTO", "Acionamentos", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            Uri soundUri = SoundReceiver.getMediaPath(1, getApplicationContext());
            mChannel.setSound(soundUri, null);
            // The pattern means wait 0 ms, vibrate 3000 ms, then pause 500 ms.
            long[] pattern = {0, 3000, 500};
            mChannel.setVibrationPattern(pattern);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The release/cancel channel and the messages channel get the same setup, differing only
        // in id, name and sound code.
        mChannel = notificationManager.getNotificationChannel("br.com.tallevel.somaseg.inspetor.LIBERACAO");
        if (mChannel == null) {
            mChannel = new NotificationChannel("br.com.tallevel.somaseg.inspetor.LIBERACAO", "Liberação e cancelamento", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            Uri soundUri = SoundReceiver.getMediaPath(2, getApplicationContext());
            mChannel.setSound(soundUri, null);
            long[] pattern = {0, 3000, 500};
            mChannel.setVibrationPattern(pattern);
            notificationManager.createNotificationChannel(mChannel);
        }
        mChannel = notificationManager.getNotificationChannel("br.com.tallevel.somaseg.inspetor.MENSAGEM");
        if (mChannel == null) {
            mChannel = new NotificationChannel("br.com.tallevel.somaseg.inspetor.MENSAGEM", "Mensagens e outros", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            Uri soundUri = SoundReceiver.getMediaPath(3, getApplicationContext());
            mChannel.setSound(soundUri, null);
            long[] pattern = {0, 3000, 500};
            mChannel.setVibrationPattern(pattern);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Makes sure the channels exist, then reads back their current importance and sound. The
     * banner is hidden only when both the dispatch and release channels are high importance with a
     * sound and the ringer is normal; the messages channel is not checked. For example, with the
     * ringer on vibrate, isAudio_Normal is false and the banner shows even if both channels are
     * correct.
     */
    public void verificaNotificationChannel(){
        final int importance_Padrao = NotificationManager.IMPORTANCE_DEFAULT;
        deletaNotificationChannelOld();
        criaNotificationChannel();
        int ringerMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        final boolean isAudio_Normal = ringerMode == AudioManager.RINGER_MODE_NORMAL;

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannelAcionamento = notificationManager.getNotificationChannel("br.com.tallevel.somaseg.inspetor.ACIONAMENTO");
        NotificationChannel mChannelLiberacao = notificationManager.getNotificationChannel("br.com.tallevel.somaseg.inspetor.LIBERACAO");
        // These lookups rely on criaNotificationChannel having just made sure both channels exist.
        final Uri sound_Acionamento = mChannelAcionamento.getSound();
        final int importance_Acionamento = mChannelAcionamento.getImportance();
        final Uri sound_Liberacao = mChannelLiberacao.getSound();
        final int importance_Liberacao = mChannelLiberacao.getImportance();
        View notificationFeedback = findViewById(R.id.notification_feedback);
        if(importance_Acionamento == NotificationManager.IMPORTANCE_HIGH  && sound_Acionamento != null && importance_Liberacao == NotificationManager.IMPORTANCE_HIGH && sound_Liberacao != null && isAudio_Normal){
            //Todos os modos estão corretos
            notificationFeedback.setVisibility(View.GONE);
        } else{
            notificationFeedback.setVisibility(View.VISIBLE);
            notificationFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (modalMensagem != null && modalMensagem.isShowing()) {
                        modalMensagem.dismiss();
                    }
                    // Check, cross and arrow symbols built from code points, used as pass and fail
                    // markers in the checklist.
                    String checkIcon = new String(Character.toChars(0x2705));
                    String cancelIcon = new String(Character.toChars(0x274C));
                    String greenArrow = new String(Character.toChars(0x25B6));
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Notificações");
                    // Each marker compares a value against a threshold. Importance below DEFAULT
                    // fails the style line, importance below HIGH fails the pop-up line, and a
                    // null sound fails the sound line. For example, a dispatch channel lowered to
                    // DEFAULT passes style but fails pop-up. The vibration lines carry no marker.
                    builder.setMessage("Para o correto funcionamento do aplicativo, as configurações de notificações devem seguir os seguintes padrões." +
                            "\n\n" +
                            "- O dispositivo não pode estar no modo Silencioso/Vibrar " +
                            (isAudio_Normal ? checkIcon : cancelIcon ) +
                            "\n\n" + greenArrow + " Acionamentos: " +
                            "\n" +
                            "- Estilo de notificação: Som/Alerta/Padrão " +
                            (importance_Acionamento < importance_Padrao ? cancelIcon : checkIcon) +
                            "\n- Exibir como pop-up/Aparecer na tela: " +
                            (importance_Acionamento < NotificationManager.IMPORTANCE_HIGH ? cancelIcon : checkIcon) +
                            "\n- Som: Fornecido pelo App ou Não Silencioso " +
                            (sound_Acionamento == null ? cancelIcon : checkIcon) +
                            "\n- Vibração: Deve estar ativada" +
                            "\n\n" + greenArrow + " Liberação e cancelamento: " +
                            "\n" +
                            "- Estilo de notificação: Som/Alerta/Padrão " +
                            (importance_Liberacao < importance_Padrao ? cancelIcon : checkIcon) +
                            "\n- Exibir como pop-up/Aparecer na tela: " +
                            (importance_Liberacao < NotificationManager.IMPORTANCE_HIGH ? cancelIcon : checkIcon) +
                            "\n- Som: Fornecido pelo App ou Não Silencioso " +
                            (sound_Liberacao == null ? cancelIcon : checkIcon) +
                            "\n- Vibração: Deve estar ativada" +
                            "\n\n" +
                            "Caso não consiga configurar as opções pedidas, realize o Logout e baixe novamente o aplicativo pela loja.");
                    builder.setPositiveButton("Configurações", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's own notification settings page by passing the
                            // package name as an extra.
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName());
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    modalMensagem = builder.create();
                    modalMensagem.setCanceledOnTouchOutside(false);
                    modalMensagem.show();
                }
            });
        }
    }

    /**
     * Handles sessions saved in the older "DataFile" SharedPreferences with "Logado" equal to 1.
     * The old file is cleared only after Utils.migrateToAppPreferences reports success, so a
     * failed migration is tried again on the next launch. commit writes synchronously before
     * onCreate continues.
     */
    public void verificaEMigraDados(){
        SharedPreferences dadosLogin = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        if (dadosLogin.contains("Logado") && dadosLogin.getInt("Logado", 0) == 1){
            //Se usuário está logado no formato antigo
            boolean migratedStatus = Utils.migrateToAppPreferences(getApplicationContext());
            if (migratedStatus){ //Se foi migrado com sucesso
                SharedPreferences.Editor editor = dadosLogin.edit();
                editor.clear();
                editor.commit();
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it for the stop-sound
     * action get it. It is used wherever an alert sound should end.
     */
    private void StopSound(){
        Intent soundIntent = new Intent(getApplicationContext(), SoundReceiver.class);
        soundIntent.setAction("br.com.tallevel.somaseg.inspetor.action.ACTION_STOP_SOUND");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(soundIntent);
    }

    /**
     * Shows mensagemPush in mensagemEnvio. Both buttons stop the alert sound; closing the dialog
     * with back or an outside tap does not call StopSound.
     */
    private void modalSimple(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Central informa");
        builder.setMessage(mensagemPush);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
     * Dialog for going unavailable. The five reason checkboxes share onCheckboxClicked, which
     * keeps at most one checked and records the reason text.
     */
    private void modalLayout(){
        View alertLayout = getLayoutInflater().inflate(R.layout.login_envio, null);
        alertLayout.findViewById(R.id.checkbox_intervalo).setOnClickListener(onCheckboxClicked);
        alertLayout.findViewById(R.id.checkbox_pneu_furado).setOnClickListener(onCheckboxClicked);
        alertLayout.findViewById(R.id.checkbox_oficina).setOnClickListener(onCheckboxClicked);
        alertLayout.findViewById(R.id.checkbox_acidentado).setOnClickListener(onCheckboxClicked);
        alertLayout.findViewById(R.id.checkbox_servico_externo).setOnClickListener(onCheckboxClicked);

        alertLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Lookups go through the root view of the clicked button, which is the dialog's
                // own layout.
                CheckBox intervaloCheckbox = v.getRootView().findViewById(R.id.checkbox_intervalo);
                CheckBox pneuFuradoCheckbox = v.getRootView().findViewById(R.id.checkbox_pneu_furado);
                CheckBox oficinaCheckbox = v.getRootView().findViewById(R.id.checkbox_oficina);
                CheckBox acidentadoCheckbox = v.getRootView().findViewById(R.id.checkbox_acidentado);
                CheckBox servicoExternoCheckbox = v.getRootView().findViewById(R.id.checkbox_servico_externo);
                // At least one reason must be checked; the toast leaves the dialog open.
                if (!intervaloCheckbox.isChecked() && !pneuFuradoCheckbox.isChecked() && !oficinaCheckbox.isChecked() && !acidentadoCheckbox.isChecked() && !servicoExternoCheckbox.isChecked()){
                    ShowToastMessage("Deve ser selecionado um motivo de indisponibilidade");
                    return;
                }

                View focusView = null;
                boolean cancel = false;

                EditText password = v.getRootView().findViewById(R.id.senha_modal);


                // An empty password marks the field with an error and moves focus to it, keeping
                // the dialog open.
                if (TextUtils.isEmpty(password.getText().toString())) {
                    password.setError("Este campo é obrigatório");
                    focusView = password;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // password and status are stored before CriaServiceHttp(2) because that method
                    // reads the fields, and HttpReceiver later reads status to choose the view.
                    loginEnvio.dismiss();
                    MainActivity.this.password = password.getText().toString();
                    MainActivity.this.status = "IN";
                    CriaServiceHttp(2);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(alertLayout);
        loginEnvio = builder.create();
        loginEnvio.show();
    }

    /**
     * Logout dialog. Only the password is required; km is sent as typed and may be empty. The
     * server reply arrives as RECEIVE_HTTP_LOGOUT.
     */
    private void modalLayoutLogout(){
        View alertLayout = getLayoutInflater().inflate(R.layout.logout_envio, null);

        alertLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusView = null;
                boolean cancel = false;
                EditText password = v.getRootView().findViewById(R.id.senha_modal);
                EditText km = v.getRootView().findViewById(R.id.km_modal);

                if (TextUtils.isEmpty(password.getText().toString())) {
                    password.setError("Este campo é obrigatório");
                    focusView = password;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    logoutEnvio.dismiss();
                    MainActivity.this.km = km.getText().toString();
                    MainActivity.this.password = password.getText().toString();
                    CriaServiceHttp(3);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Logout");
        builder.setView(alertLayout);
        logoutEnvio = builder.create();
        logoutEnvio.show();
    }


    /**
     * Read-only dialog showing the session identifiers loaded by VerificaLoginSomaseg. A field
     * that was absent in storage prints as "null" through string concatenation.
     */
    private void modalSobreApp(){
        View alertLayout = getLayoutInflater().inflate(R.layout.modal_sobre_app, null);
        TextView codUnidadeModalSobreApp = alertLayout.findViewById(R.id.codUnidade_modalSobreApp);
        TextView idUnidadeModalSobreApp = alertLayout.findViewById(R.id.idUnidade_modalSobreApp2);
        TextView inspetorModalSobreApp = alertLayout.findViewById(R.id.inspetor_modalSobreApp);
        TextView idInspetorModalSobreApp = alertLayout.findViewById(R.id.idInspetor_modalSobreApp);
        TextView versaoModalSobreApp = alertLayout.findViewById(R.id.versao_modalSobreApp);

        codUnidadeModalSobreApp.setText("Cod. Unidade: " + codUnidade);
        idUnidadeModalSobreApp.setText("ID Unidade: " + unidade);
        inspetorModalSobreApp.setText("Insp.: " + nomeInspetor);
        idInspetorModalSobreApp.setText("ID Insp.: " + inspetor);
        versaoModalSobreApp.setText("Versão: " + "7.8");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(alertLayout);
        builder.setCancelable(true);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    /**
     * Makes the five checkboxes act like one radio group: checking one clears the other four,
     * while unchecking leaves the others alone. motivoIndisponibilidade takes the clicked box's
     * text either way, so checking and then unchecking a box still leaves its text recorded. The
     * send check still rejects the dialog when no box is checked.
     */
    private View.OnClickListener onCheckboxClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Is the view now checked?
            CheckBox checkbox = (CheckBox)v;
            boolean checked = checkbox.isChecked();
            View rootView = v.getRootView();
            switch(checkbox.getId()) {
                case R.id.checkbox_intervalo:
                    if (checked){
                        CheckBox pneuFuradoCheckbox = rootView.findViewById(R.id.checkbox_pneu_furado);
                        pneuFuradoCheckbox.setChecked(false);
                        CheckBox oficinaCheckbox = rootView.findViewById(R.id.checkbox_oficina);
                        oficinaCheckbox.setChecked(false);
                        CheckBox acidentadoCheckbox = rootView.findViewById(R.id.checkbox_acidentado);
                        acidentadoCheckbox.setChecked(false);
                        CheckBox servicoExternoCheckbox = rootView.findViewById(R.id.checkbox_servico_externo);
                        servicoExternoCheckbox.setChecked(false);
                    }
                    break;
                case R.id.checkbox_pneu_furado:
                    if (checked){
                        CheckBox intervaloCheckbox = rootView.findViewById(R.id.checkbox_intervalo);
                        intervaloCheckbox.setChecked(false);
                        CheckBox oficinaCheckbox = rootView.findViewById(R.id.checkbox_oficina);
                        oficinaCheckbox.setChecked(false);
                        CheckBox acidentadoCheckbox = rootView.findViewById(R.id.checkbox_acidentado);
                        acidentadoCheckbox.setChecked(false);
                        CheckBox servicoExternoCheckbox = rootView.findViewById(R.id.checkbox_servico_externo);
                        servicoExternoCheckbox.setChecked(false);
                    }
                    break;
                case R.id.checkbox_oficina:
                    if (checked){
                        CheckBox intervaloCheckbox = rootView.findViewById(R.id.checkbox_intervalo);
                        intervaloCheckbox.setChecked(false);
                        CheckBox pneuFuradoCheckbox = rootView.findViewById(R.id.checkbox_pneu_furado);
                        pneuFuradoCheckbox.setChecked(false);
                        CheckBox acidentadoCheckbox = rootView.findViewById(R.id.checkbox_acidentado);
                        acidentadoCheckbox.setChecked(false);
                        CheckBox servicoExternoCheckbox = rootView.findViewById(R.id.checkbox_servico_externo);
                        servicoExternoCheckbox.setChecked(false);
                    }
                    break;
                case R.id.checkbox_acidentado:
                    if (checked){
                        CheckBox intervaloCheckbox = rootView.findViewById(R.id.checkbox_intervalo);
                        intervaloCheckbox.setChecked(false);
                        CheckBox pneuFuradoCheckbox = rootView.findViewById(R.id.checkbox_pneu_furado);
                        pneuFuradoCheckbox.setChecked(false);
                        CheckBox oficinaCheckbox = rootView.findViewById(R.id.checkbox_oficina);
                        oficinaCheckbox.setChecked(false);
                        CheckBox servicoExternoCheckbox = rootView.findViewById(R.id.checkbox_servico_externo);
                        servicoExternoCheckbox.setChecked(false);
                    }
                    break;
                case R.id.checkbox_servico_externo:
                    if (checked){
                        CheckBox pneuFuradoCheckbox = rootView.findViewById(R.id.checkbox_pneu_furado);
                        pneuFuradoCheckbox.setChecked(false);
                        CheckBox oficinaCheckbox = rootView.findViewById(R.id.checkbox_oficina);
                        oficinaCheckbox.setChecked(false);
                        CheckBox intervaloCheckbox = rootView.findViewById(R.id.checkbox_intervalo);
                        intervaloCheckbox.setChecked(false);
                        CheckBox acidentadoCheckbox = rootView.findViewById(R.id.checkbox_acidentado);
                        acidentadoCheckbox.setChecked(false);
                    }
                    break;
            }
            motivoIndisponibilidade = checkbox.getText().toString();
        }
    };

    /**
     * Opens the logout dialog. The local logout only runs after the server reply confirms it.
     */
    public void Logout(View view){
        modalLayoutLogout();
    }

    /**
     * Going free needs no password: the password field is set to "" and status to "DI" before the
     * status change request.
     */
    public void Livre(View view){
        password = "";
        status = "DI";
        CriaServiceHttp(2);
    }

    /**
     * Going unavailable first collects a reason and a password in modalLayout.
     */
    public void Indisponivel(View view){
        modalLayout();
    }

    /**
     * Loads the session fields from AppPreferences when "logado" equals 1; a key absent from
     * storage leaves its field unchanged. Returns true only when empresa, inspetor and unidade are
     * all non-empty; nomeInspetor and codUnidade are optional. Any exception is shown as a toast
     * and reported as not logged in, which sends onCreate to logout.
     */
    public boolean VerificaLoginSomaseg(){
        try{
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.contains("logado") && appPreferences.getInt("logado", 0) == 1){
                //Usuário está logado
                if (appPreferences.contains("empresa")){
                    empresa = appPreferences.getString("empresa", "");
                }
                if (appPreferences.contains("inspetor")){
                    inspetor = appPreferences.getString("inspetor","");
                }
                if (appPreferences.contains("unidade")){
                    unidade = appPreferences.getString("unidade","");
                }
                if (appPreferences.contains("nomeInspetor")){
                    nomeInspetor = appPreferences.getString("nomeInspetor", "");
                }
                if (appPreferences.contains("codUnidade")){
                    codUnidade = appPreferences.getString("codUnidade", "");
                }
                if (empresa == null || empresa.equals("") || inspetor == null || inspetor.equals("") || unidade == null || unidade.equals("")) {
                    return false;
                } else{
                    return true;
                }
            } else {
                return false;
            }
        }catch(Exception err){
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }
    }

    /**
     * Returns true when "acionada" equals 1, and then also loads "aceitou" into the field onStart
     * uses to pick the next screen. A missing "acionada" key counts as 0.
     */
    private boolean VerificaNotificacao(){
        try{

            AppPreferences appPreferences = new AppPreferences(getApplicationContext());

            int acionada = appPreferences.contains("acionada") ? appPreferences.getInt("acionada", 0) : 0;
            if(acionada == 1){
                aceitou = appPreferences.getInt("aceitou", 0);
                return true;
            } else{
                return false;
            }
        }catch(Exception err){
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            return false;
        }
    }

    /**
     * Consumes a stored central message. When "messageCentral" is non-empty, it is copied to
     * mensagemPush, prefixed by "dadosContaPush" when that is non-empty, and both message keys are
     * blanked so it appears only once. For example, prefix "A " and message "B" give "A B".
     */
    private boolean VerificaMensagem(){
        try{
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if(appPreferences.contains("messageCentral") && !appPreferences.getString("messageCentral", "").equals("")){
                String mensagemCentralPush = appPreferences.getString("messageCentral", "");
                String dadosContaPush = appPreferences.getString("dadosContaPush", "");
                if (dadosContaPush != null && !dadosContaPush.equals("")){
                    mensagemCentralPush = dadosContaPush.concat(mensagemCentralPush);
                }
                mensagemPush = mensagemCentralPush;
                appPreferences.put("messageCentral", "");
                appPreferences.put("tipoMensagemPush", "");
                return true;
            } else{
                return false;
            }
        }catch(Exception err){
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            return false;
        }
    }

    /**
     * Uses the NetworkInfo API. Returns true only when an active network exists and reports itself
     * connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Hides the form while a request runs. It relies on the views bound in onCreate's logged-in
     * branch.
     */
    private void showProgress(final boolean show){
        mainForm.setVisibility(show ? View.GONE : View.VISIBLE);
        mainProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ShowToastMessage(String msg){
        Toast.makeText(getApplicationContext(),
                msg,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Blocking update dialog that cannot be cancelled by back or an outside touch and has only the
     * store button. The button first tries the store app's market scheme, then the store web page;
     * if both fail, a toast is shown.
     */
    private void CreateAlertOldVersion() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        builder.setTitle("Uma nova versão do app está disponível!");
        builder.setMessage("Para continuar, é necessário atualizar o aplicativo.");
        builder.setPositiveButton("Abrir Play Store", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (Exception e) {
                    try{
                        Log.e(this.getClass().getSimpleName(), "Não foi possível abrir a Play Store");
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    } catch (Exception e2) {
                        ShowToastMessage("Não foi possível abrir a Play Store");
                        Log.e(this.getClass().getSimpleName(), "Não foi possível abrir a Play Store");
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                    }
                }
            }
        });
        builder.setCancelable(false);

        mensagemEnvio = builder.create();
        mensagemEnvio.setCancelable(false);
        mensagemEnvio.setCanceledOnTouchOutside(false);
        mensagemEnvio.show();
    }

    /**
     * Sends one of three requests to HttpService, chosen by identifier: 1 fetches the unit status,
     * 2 changes the status to free or unavailable, and 3 logs out. Each first checks connectivity;
     * when offline it shows a toast and leaves the progress view hidden. Any other identifier does
     * nothing. HttpReceiver hides the spinner shown here when the matching reply broadcast
     * arrives.
     */
    private void CriaServiceHttp(int identifier) {
        if (identifier == 1){
            if (isOnline()){
                showProgress(true);
                Intent sendIntent = new Intent(getApplicationContext(), HttpService.class);
                sendIntent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_STATUS_UNIDADE");
                sendIntent.putExtra("Url", "https://www.central-inspecao.example/unidadeinspecao/status");
                sendIntent.putExtra("Host", "10.0.0.151");
                sendIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                sendIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                sendIntent.putExtra("empresa", empresa);
                sendIntent.putExtra("unidade", unidade);
                sendIntent.putExtra("registration_id", Utils.getRegistrationAtual(getApplicationContext()));
                sendIntent.putExtra("versao", "7.8");
                sendIntent.putExtra("appId", "br.com.tallevel.somaseg.inspetor");
                getApplicationContext().startService(sendIntent);
            }else{
                ShowToastMessage("Sem internet disponível no momento");
            }
        } else if (identifier == 2){
            if (isOnline()){
                showProgress(true);
                Intent sendIntent = new Intent(getApplicationContext(), HttpService.class);
                sendIntent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_STATUS_ACIONAMENTO");
                sendIntent.putExtra("Url", "https://www.central-inspecao.example/acionamento/status");
                sendIntent.putExtra("Host", "10.0.0.151");
                sendIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                sendIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                sendIntent.putExtra("empresa", empresa);
                sendIntent.putExtra("unidade", unidade);
                sendIntent.putExtra("registration_id", Utils.getRegistrationAtual(getApplicationContext()));
                // status, password and the chosen reason come from fields that modalLayout or
                // Livre set just before this call.
                sendIntent.putExtra("status", status);
                sendIntent.putExtra("inspetor", inspetor);
                sendIntent.putExtra("providencia", "");
                sendIntent.putExtra("password", password);
                sendIntent.putExtra("motivo_indisponibilidade", motivoIndisponibilidade);
                // Reset right after being copied into the intent, so a later free request does not
                // resend an old reason.
                motivoIndisponibilidade = "";
                getApplicationContext().startService(sendIntent);
            }else{
                ShowToastMessage("Sem internet disponível no momento");
            }
        }else if(identifier == 3){
            if(isOnline()){
                showProgress(true);
                Intent sendIntent = new Intent(getApplicationContext(), HttpService.class);
                sendIntent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_LOGOUT");
                sendIntent.putExtra("Url", "https://www.central-inspecao.example/acionamento/logoutInspetor");
                sendIntent.putExtra("Host", "10.0.0.151");
                sendIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                sendIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                sendIntent.putExtra("empresa", empresa);
                sendIntent.putExtra("unidade", unidade);
                sendIntent.putExtra("inspetor", inspetor);
                sendIntent.putExtra("password", password);
                sendIntent.putExtra("km", km);
                getApplicationContext().startService(sendIntent);
            }else{
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    /**
     * Local logout, used after a confirmed server logout, a status reply that says the unit is not
     * online, a failed session check in onCreate, or a manual logout broadcast. The order is:
     * clear alarm data through AlarmReceiver, stop GpsService, remove the power-save listeners,
     * wipe AppPreferences and write "logado" as 0. In the foreground, the login screen replaces
     * the task; otherwise a beep plays and the player releases itself when done.
     */
    public void logout() throws InterruptedException {

        removeDadosAlarmReceiver();

        Intent gpsService = new Intent (this, GpsService.class);
        stopService(gpsService);

        cancelVerificaPowerSaveEnabled();

        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        appPreferences.clear();
        appPreferences.put("logado", 0);

        if(MyLifecycleHandler.isApplicationInForeground()){
            Intent myIntent = new Intent(getApplicationContext(), LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK removes this activity and any others in the task,
            // so back cannot return to the logged-in screens.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
        } else {
            MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.beep);
            mp.setLooping(false);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }

        finish();
    }

    /**
     * Explicit intent to AlarmReceiver with action "LOGOUT". It is sent as a normal broadcast
     * rather than through LocalBroadcastManager.
     */
    private void removeDadosAlarmReceiver(){
        Intent intentLogout = new Intent(getApplicationContext(), AlarmReceiver.class);
        intentLogout.setAction("LOGOUT");

        sendBroadcast(intentLogout);
    }

    /**
     * Stores the server-reported version only when it is positive. HttpReceiver passes -1 when the
     * key is missing, so that case is skipped.
     */
    private void atualizaVersaoInspetor(int versaoInspetor){
        try{
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (versaoInspetor > 0){
                appPreferences.put("versaoInspetor", versaoInspetor);
            }
        }catch(Exception err){
            ShowToastMessage("Houve um erro ao atualizar a versao do inspetor");
        }
    }

    /**
     * Warns about power saving at startup and watches for changes. The PowerManager check posts a
     * warning notification when power-save mode is on now. A content observer then watches the
     * global settings for three keys, and the receiver handles the power-save change broadcast;
     * cancelVerificaPowerSaveEnabled undoes both.
     */
    private void verificaPowerSaveEnabled() {
        String powerSaveMode = Settings.Global.CONTENT_URI.getPath();
        if (powerSaveMode.equals("user_powersaver_enable") || powerSaveMode.equals("psm_switch") || powerSaveMode.equals("low_power")){
            if (Settings.Global.getString(getContentResolver(), powerSaveMode).equals("1")){
                PowerSaveModeReceiver powerSaveModeReceiver = new PowerSaveModeReceiver();
                powerSaveModeReceiver.CreateNotification(getApplicationContext(), null, "Inspetor Campo", "Desative o modo economia de energia para o melhor funcionamento");
            }
        }

        PowerManager powerMgr = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        if (powerMgr.isPowerSaveMode()) {
            PowerSaveModeReceiver powerSaveModeReceiver = new PowerSaveModeReceiver();
            powerSaveModeReceiver.CreateNotification(getApplicationContext(), null, "Inspetor Campo", "Desative o modo economia de energia para melhor funcionamento");
        }

        // notifyForDescendants is true, so a change to any individual key under the global
        // settings URI is reported to onChange.
        getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true, powerSaveModeObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                String uriPath = uri.getPath();
                // The key is the last path segment; for example, a path ending in "/low_power"
                // gives "low_power".
                String powerSaveMode = uriPath.substring(uriPath.lastIndexOf("/")+1, uriPath.length());
                if (powerSaveMode.equals("user_powersaver_enable") || powerSaveMode.equals("psm_switch") || powerSaveMode.equals("low_power")){
                    // A value of "1" posts the warning. Any other value cancels notification id 2,
                    // the same id that cancelVerificaPowerSaveEnabled clears.
                    if (Settings.Global.getString(getContentResolver(), powerSaveMode).equals("1")){
                        PowerSaveModeReceiver powerSaveModeReceiver = new PowerSaveModeReceiver();
                        powerSaveModeReceiver.CreateNotification(getApplicationContext(), null, "Inspetor Campo", "Desative o modo economia de energia para o melhor funcionamento");
                    } else {
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(2);
                    }
                }
            }
        });

        // A registration failure is only logged, so startup continues.
        try{
            IntentFilter powerSaveModeIntentFilter = new IntentFilter();
            powerSaveModeIntentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            powerSaveModeIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(powerSaveModeReceiver, powerSaveModeIntentFilter);
        } catch (Exception err){
            Log.e(getClass().getSimpleName(), err.getMessage());
        }
    }

    /**
     * Called from both onDestroy and logout. The fields are set to null after unregistering, so a
     * later call skips the unregister steps, and notification 2 is cleared each time the try block
     * gets that far.
     */
    private void cancelVerificaPowerSaveEnabled() {
        try {
            if (powerSaveModeObserver != null) {
                getContentResolver().unregisterContentObserver(powerSaveModeObserver);
            }
            if (powerSaveModeReceiver != null) {
                unregisterReceiver(powerSaveModeReceiver);
            }
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(2);
            powerSaveModeObserver = null;
            powerSaveModeReceiver = null;
        } catch (IllegalStateException err){
            Log.e(this.getClass().getSimpleName(), "Não foi possível unregistrar powerSaveModeReceiver e powerSaveModeObserver");
        }
    }

    /**
     * Handles replies from HttpService and app-wide events, all delivered through
     * LocalBroadcastManager to the instance registered in onCreate. Each HTTP reply hides the
     * progress view first. Replies carry a JSON string in "HttpResult" whose "message" field
     * selects the outcome.
     */
    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver(){

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_STATUS_UNIDADE".equals(action)) {
                showProgress(false);
                String resultados = intent.getStringExtra("HttpResult");
                // An empty result is treated as a failed request: the unavailable view is shown
                // along with an error toast.
                if (!"".equals(resultados)){
                    Integer isOldVersion = 0;
                    String message = "";
                    try{

                        JSONObject jsonObject = new JSONObject(resultados);

                        message = jsonObject.getString("message");

                        // On "ERROR" the unavailable view is shown, but old_version is still read
                        // so the update dialog can appear after the branch.
                        if (message.equals("ERROR")){
                            ShowToastMessage("Erro ao recuperar solicitação, por favor tente novamente");
                            textLivre.setVisibility(View.GONE);
                            textIndisponivel.setVisibility(View.VISIBLE);
                            textAcionada.setVisibility(View.GONE);
                            if (jsonObject.has("old_version")){
                                isOldVersion = jsonObject.getInt("old_version");
                            }

                        }else if (message.equals("REDIRECT")){
                            // A redirect reply is passed to Utils.salvarDadosServidor. If saving
                            // fails, the stored server data is cleared with
                            // Utils.limparDadosServidor, and in both cases the user is asked to
                            // retry.
                            if (!Utils.salvarDadosServidor(getApplicationContext(), jsonObject)){
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");

                        }else if(message.equals("MIGRANDO")){
                            // "MIGRANDO" shows the server's reason text from "motivo" as a toast.
                            showProgress(false);
                            String motivo = jsonObject.getString("motivo");
                            ShowToastMessage(motivo);
                            Log.d(this.getClass().getSimpleName(), motivo);

                        }else{
                            // A missing "online" counts as offline, which logs the user out. A
                            // missing "versaoInspetor" becomes -1, which atualizaVersaoInspetor
                            // ignores.
                            Boolean isOnline = jsonObject.has("online") ? jsonObject.getBoolean("online") : false;
                            int versaoInspetor = jsonObject.has("versaoInspetor") ? jsonObject.getInt("versaoInspetor") : -1;
                            if (jsonObject.has("old_version")){
                                isOldVersion = jsonObject.getInt("old_version");
                            }

                            if (!isOnline){
                                logout();
                            } else {
                                atualizaVersaoInspetor(versaoInspetor);
                                if (!message.isEmpty()){

                                    // The status code is in message: "L" is free, "I" is
                                    // unavailable, and any other non-empty value shows the
                                    // dispatched view; for example, "A" shows dispatched.
                                    if(message.equals("L")){
                                        textLivre.setVisibility(View.VISIBLE);
                                        textIndisponivel.setVisibility(View.GONE);
                                        textAcionada.setVisibility(View.GONE);
                                    } else if(message.equals("I")){
                                        textLivre.setVisibility(View.GONE);
                                        textIndisponivel.setVisibility(View.VISIBLE);
                                        textAcionada.setVisibility(View.GONE);
                                    } else{
                                        textLivre.setVisibility(View.GONE);
                                        textIndisponivel.setVisibility(View.GONE);
                                        textAcionada.setVisibility(View.VISIBLE);
                                    }
                                } else{
                                    ShowToastMessage("Erro ao recuperar solicitação, por favor tente novamente");
                                    textLivre.setVisibility(View.GONE);
                                    textIndisponivel.setVisibility(View.VISIBLE);
                                    textAcionada.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Checked after every branch of the try, so an outdated-version flag opens
                        // the blocking update dialog even on the ERROR branch.
                        if (isOldVersion == 1){
                            CreateAlertOldVersion();
                        }

                    }catch (Exception e){
                        // Any parse failure, including a missing "message" key, falls back to the
                        // unavailable view with an error toast.
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar solicitação, por favor tente novamente");
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                        textLivre.setVisibility(View.GONE);
                        textIndisponivel.setVisibility(View.VISIBLE);
                        textAcionada.setVisibility(View.GONE);
                    }
                }else{
                    textLivre.setVisibility(View.GONE);
                    textIndisponivel.setVisibility(View.VISIBLE);
                    textAcionada.setVisibility(View.GONE);
                    ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                }
            } else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_STATUS_ACIONAMENTO".equals(action)){
                showProgress(false);
                String resultados = intent.getStringExtra("HttpResult");
                if (!"".equals(resultados)){
                    try{
                        JSONObject jsonObject = new JSONObject(resultados);
                        String message = jsonObject.getString("message");
                        if (message.equals("OK")){
                            ShowToastMessage("Informação enviada com sucesso");
                            // On OK the view follows the status field set before the request: "IN"
                            // shows unavailable and "DI" shows free. Any other value leaves the
                            // views unchanged.
                            if (status.equals("IN")){
                                textLivre.setVisibility(View.GONE);
                                textIndisponivel.setVisibility(View.VISIBLE);
                                textAcionada.setVisibility(View.GONE);
                            }else if (status.equals("DI")){
                                textLivre.setVisibility(View.VISIBLE);
                                textIndisponivel.setVisibility(View.GONE);
                                textAcionada.setVisibility(View.GONE);
                            }
                        }else if (message.equals("WRONG_PASSWORD")){
                            // A wrong password leaves the current status view as it was.
                            ShowToastMessage("Senha inválida");

                        }else if (message.equals("REDIRECT")){
                            if (!Utils.salvarDadosServidor(getApplicationContext(), jsonObject)){
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");

                        } else if (message.equals("MIGRANDO")){
                            showProgress(false);
                            String motivo = jsonObject.getString("motivo");
                            ShowToastMessage(motivo);
                            Log.e(this.getClass().getSimpleName(), motivo);

                        }else{
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                }
            } else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_LOGOUT".equals(action)){
                showProgress(false);
                String resultados = intent.getStringExtra("HttpResult");
                if (!"".equals(resultados)){
                    try{
                        JSONObject jsonObject = new JSONObject(resultados);
                        String message = jsonObject.getString("message");
                        // Only "LOGOUT_SUCCESS" runs the local logout; every other outcome keeps
                        // the session.
                        if (message.equals("LOGOUT_SUCCESS")){
                            logout();
                        }else if (message.equals("WRONG_PASSWORD")){
                            ShowToastMessage("Senha inválida");
                        }else if (message.equals("REDIRECT")){
                            if (!Utils.salvarDadosServidor(getApplicationContext(), jsonObject)){
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");

                        }else if(message.equals("MIGRANDO")){
                            showProgress(false);
                            String motivo = jsonObject.getString("motivo");
                            ShowToastMessage(motivo);
                            Log.d(this.getClass().getSimpleName(), motivo);

                        }else{
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                }
            } else if ("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH".equals(action)){
                // Push events carry an "acao" extra. "mensagem" shows the message dialog,
                // "liberacao" and "cancelamento" stop the alert sound, and "acionamento" opens
                // AlarmeActivity and closes this screen. Other values are ignored.
                String acao = intent.getStringExtra("acao");
                String message;
                String mensagemCentral;
                String dadosContaPush;
                if (acao.equals("mensagem")){
                    message = intent.getStringExtra("message");
                    dadosContaPush = intent.getStringExtra("dadosContaPush");

                    // Builds the text the same way VerificaMensagem does, with the optional
                    // account prefix placed before the message.
                    if (dadosContaPush == null || dadosContaPush.equals("")){
                        mensagemCentral = message;
                    } else {
                        mensagemCentral = dadosContaPush.concat(message);
                    }

                    mensagemPush = mensagemCentral;
                    modalSimple();
                } else if (acao.equals("liberacao")){
                    StopSound();
                }else if (acao.equals("cancelamento")){
                    StopSound();
                }else if (acao.equals("acionamento")){
                    Intent alarmIntent = new Intent(context, AlarmeActivity.class);
                    startActivity(alarmIntent);
                    finish();
                }
            } else if ("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_LOGOUT_MANUAL".equals(action)){
                // Handles the manual logout action. Errors are reported by toast and log, so the
                // receiver does not throw.
                try{
                    logout();
                }catch(Exception e){
                    e.printStackTrace();
                    ShowToastMessage("Erro ao deslogar do app, por favor tente novamente");
                    Log.e(this.getClass().getSimpleName(), e.getMessage());
                }
            }
        }
    }

}
