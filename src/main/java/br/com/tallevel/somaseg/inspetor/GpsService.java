/*
 * Keeps a one-shot wakeup alarm aimed at AlarmReceiver and reacts to local broadcasts through a
 * single receiver. On GET_POSITION it does four things in order: re-arms the alarm, sends a
 * communication-only position request to HttpService, checks location settings and permissions,
 * and then either sends a fresh fix or an alarm request. Push registration has two routes. One
 * uses Pushy; the other gets a Firebase token and then an AWS endpoint. Each route ends in a
 * RECUPEROU_TOKEN_* broadcast, which puts the token in registrationId and starts a registration
 * request, and a REG_SUCCESS reply stores that same field. The receiver, the background tasks and
 * the location callbacks all share the token fields, the coordinates and the company, unit and
 * inspector values.
 */
package br.com.tallevel.somaseg.inspetor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.pushy.sdk.Pushy;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

/**
 * A started, unbound service: onBind returns null, so the work is driven by onStartCommand extras
 * and by the broadcasts that HttpReceiver handles.
 */
public class GpsService extends Service {

    /**
     * Holds the push token waiting to be registered. The RECUPEROU_TOKEN_* branches set it,
     * sendRegistrationToSomaseg sends it, and the REG_SUCCESS branch copies it into preferences.
     */
    public String registrationId = "";
    public String tokenFirebase = "";
    /**
     * Written by getTokenAws, by registerAwsToken on its worker thread and by the
     * RECUPEROU_TOKEN_AWS branch, so its value depends on which of these ran last.
     */
    public String tokenAws = "";
    public String tokenPushy = "";

    /**
     * Created once in onCreate together with its media player, and registered for the play and
     * stop sound actions.
     */
    public SoundReceiver mSoundReceiver;

    private HttpReceiver mHttpReceiver;

    /**
     * alarmMgr and alarmIntent are set in onCreate and again in the GET_POSITION branch, and
     * onDestroy uses them to cancel the pending alarm.
     */
    public AlarmManager alarmMgr;
    public PendingIntent alarmIntent;

    private FusedLocationProviderClient mFusedLocationClient;

    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Both stay 0.0 until a fix arrives, and every failure path puts them back to 0.0. The pair
     * (0.0, 0.0) is treated as "no location" and is what CriaServiceHttp sends when no fix exists.
     */
    private double latitudeAtual = 0.0;
    private double longitudeAtual = 0.0;

    /**
     * unidade, empresa and inspetor are set only in the GET_POSITION branch, so they are null
     * until the first such broadcast. They also become null when that broadcast lacks an extra.
     */
    private String unidade;
    private String empresa;
    private String inspetor;

    /**
     * Takes the "background" extra of the latest start intent, or "" when it has no extras. A null
     * intent leaves the previous value in place.
     */
    public String background;

    @Override
    public void onCreate() {

        // The null check means the receiver is registered only once per instance. A single
        // receiver listens for all seven actions and onReceive tells them apart by action string.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_POSITION"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_REGID"));

            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECUPEROU_TOKEN_PUSHY"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECUPEROU_TOKEN_AWS"));

            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.GET_TOKEN_PUSHY"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.GET_TOKEN_AWS"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.GET_POSITION"));
        }

        //Inicia o Receiver do Som
        if (mSoundReceiver == null) {
            // The media player is created before the receiver is registered, so it already exists
            // when the first play or stop broadcast arrives.
            mSoundReceiver = new SoundReceiver();
            mSoundReceiver.CreateMediaPlayer(getApplicationContext());
            LocalBroadcastManager.getInstance(this).registerReceiver(mSoundReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.ACTION_PLAY_SOUND"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mSoundReceiver, new IntentFilter("br.com.tallevel.somaseg.inspetor.action.ACTION_STOP_SOUND"));
        }

        if (alarmMgr == null) {
            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }

        Intent i = new Intent(getApplicationContext(), AlarmReceiver.class);
        i.setAction("IDLE");
        // The request code 0, the AlarmReceiver target and the "IDLE" action must stay identical
        // in onCreate, onDestroy and GET_POSITION. Otherwise the PendingIntents stop matching, and
        // cancel or reschedule would miss the pending alarm. FLAG_IMMUTABLE is mandatory on API
        // 31+. The alarm is one-shot: setAndAllowWhileIdle fires once, INTERVAL_GPS_SERVICE (3
        // min) later, and nothing here repeats it except the GET_POSITION branch.
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Initialize the PendingIntent to Wait the Service Called Regularly
        alarmMgr.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + Constants.INTERVAL_GPS_SERVICE,
                alarmIntent);
    }

    @Override
    public void onDestroy() {
        // onDestroy removes both receivers and cancels the alarm, so the service leaves no alarm
        // or listener behind once it is destroyed.
        super.onDestroy();

        if (mHttpReceiver != null) {
            try {
                // One unregisterReceiver call removes every filter registered for this receiver.
                // The field is set to null only when the call succeeds.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch (IllegalStateException ex) {
                Log.e(getClass().getSimpleName(), "Não foi possível unregistrar httpreceiver");
            }
        }

        if (mSoundReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mSoundReceiver);
                mSoundReceiver = null;
            }
            catch (IllegalStateException ex) {
                Log.e(getClass().getSimpleName(), "Não foi possível unregistrar httpreceiver");
            }
        }

        if (alarmMgr == null) {
            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }

        // FLAG_NO_CREATE only looks up an existing PendingIntent with request code 0, target
        // AlarmReceiver and action "IDLE", and returns null when none exists. In that case cancel
        // is skipped instead of creating a new intent just to cancel it.
        if (alarmIntent == null) {
            Intent i = new Intent(getApplicationContext(), AlarmReceiver.class);
            i.setAction("IDLE");
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        }

        if (alarmIntent != null && alarmMgr != null) {
            //Cancela qualquer serviço de Alarme que ainda possa permanecer rodando.
            alarmMgr.cancel(alarmIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through start intents and
        // local broadcasts.
        return null;
    }

    public void logout() {
        Intent intent = new Intent(GpsService.this, MainActivity.class);
        intent.setAction("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_LOGOUT");
        // The reply is a fixed JSON string with message LOGOUT_SUCCESS, sent under the
        // RECEIVE_HTTP_LOGOUT action to whatever receiver listens for it.
        intent.putExtra("HttpResult", "{\"message\":\"LOGOUT_SUCCESS\"}");
        LocalBroadcastManager.getInstance(GpsService.this).sendBroadcast(intent);
    }

    public void atualizaStatusUnidade(String msg, boolean status, int versaoInspetor) {
        Intent intent = new Intent(GpsService.this, MainActivity.class);
        intent.setAction("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_STATUS_UNIDADE");
        // The JSON is built by string concatenation, so every value ends up as a JSON string. For
        // example, msg "ATIVA", status true and version 2 give {"message":"ATIVA",
        // "online":"true", "versaoInspetor":"2"}. The boolean is also attached as a separate
        // "online" extra.
        intent.putExtra("HttpResult", "{\"message\":\"" + msg + "\", \"online\":\"" + status + "\", \"versaoInspetor\":\"" + versaoInspetor + "\"}");
        intent.putExtra("online", status);
        LocalBroadcastManager.getInstance(GpsService.this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Because of START_STICKY, the system can restart the service with a null intent. That is
        // why each use of the intent is guarded here.
        if (intent != null) {
            this.background = intent.getExtras() != null ? intent.getExtras().getString("background", "") : "";
        }

        Bundle bundle = null;

        if (intent != null) {
            bundle = intent.getExtras();
        }

        if (bundle != null) {
            String metodoConsultaInicial = "";
            if (bundle.containsKey("metodoConsultaInicial")) {
                metodoConsultaInicial = bundle.getString("metodoConsultaInicial");
            }

            // "A" starts the Firebase and AWS route and "P" starts the Pushy route. Any other
            // value, or no key at all, requests no token.
            if (metodoConsultaInicial.equals("A")) {
                Intent intentMetodoPush = new Intent("br.com.tallevel.somaseg.inspetor.action.GET_TOKEN_AWS");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentMetodoPush);
            }
            else if (metodoConsultaInicial.equals("P")){
                Intent intentMetodoPush = new Intent("br.com.tallevel.somaseg.inspetor.action.GET_TOKEN_PUSHY");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentMetodoPush);
            }
        }

        return START_STICKY;
    }

    public void getTokenPushy()
    {
        try {
            // Registration runs in an AsyncTask, and its result comes back as a
            // RECUPEROU_TOKEN_PUSHY broadcast. The catch only covers failures to start the task;
            // failures inside it are reported in onPostExecute.
            new registerPushy().execute();
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "[GpsService][getTokenPusy] Erro: " + ex.getMessage());
        }
    }

    public void getTokenAws()
    {
        try {
            AppPreferences prefs = new AppPreferences(getApplicationContext());

            // Cached values are loaded first, so both fields keep the stored tokens even when the
            // Firebase fetch below fails.
            tokenAws = prefs.contains("tokenAWS") ? prefs.getString("tokenAWS") : "";
            tokenFirebase = prefs.contains("tokenFirebase") ? prefs.getString("tokenFirebase") : "";

            // The listener runs later, on the main thread. getTokenAws returns before the token is
            // known.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed fetch returns without any broadcast or registration
                            // request, so the previous registration stays as it is.
                            if (!task.isSuccessful()) {
                                Log.e(getClass().getSimpleName(), "[getTokenFirebase] Fetching FCM registration token failed: " + task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            tokenFirebase = task.getResult();

                            // registerAwsToken runs only after the new token has been written to
                            // preferences, because it reads "tokenFirebase" back from there.
                            if (!tokenFirebase.isEmpty()) {
                                try {
                                    AppPreferences prefs = new AppPreferences(getApplicationContext());
                                    prefs.put("tokenFirebase", tokenFirebase);

                                    new registerAwsToken().execute();
                                }
                                catch (Exception ex) {
                                    Log.e(getClass().getSimpleName(), "[GpsService][FirebaseMessaging.getInstance().getToken()] -> " + ex.getMessage());
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "[GpsService][getTokenAws] Erro: " + ex.getMessage());
        }
    }

    //Envia o Primeiro Registro
    private void sendRegistrationToSomaseg(String metodoPushMobile) {

        // Sends registrationId to HttpService. The caller must set that field first, as both
        // RECUPEROU_TOKEN_* branches do.
        try {
            AppPreferences prefs = new AppPreferences(getApplicationContext());

            // These locals hide the fields of the same name, so registration uses the values in
            // preferences and not the ones from GET_POSITION.
            String empresa = prefs.contains("empresa") ? prefs.getString("empresa", "") : "";
            String unidade = prefs.contains("unidade") ? prefs.getString("unidade", "") : "";

            // If either value is missing or empty, nothing is sent: no REG reply comes back and
            // "registration" is not stored.
            if (!empresa.isEmpty() && !unidade.isEmpty()) {
                Intent intentService = new Intent(getApplicationContext(), HttpService.class);
                intentService.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_REGID");
                intentService.putExtra("Url", "https://www.monitoramento.example/acionamento/regIdInspetor");
                intentService.putExtra("Host", "10.0.0.151");
                intentService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                intentService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                intentService.putExtra("empresa", empresa);
                intentService.putExtra("unidade", unidade);
                intentService.putExtra("registrationId", registrationId);

                getApplicationContext().startService(intentService);
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "[GpsService][sendRegistrationToSomaseg] Erro: " + ex.getMessage());
        }
    }

    /**
     * somenteComunicacao is "sim" when called from GET_POSITION before any location check, and
     * "nao" after a fresh fix. In the "sim" case the coordinates are the previous fix, or 0.0 if
     * there has been none.
     */
    private void CriaServiceHttp(String somenteComunicacao) {

        Intent intentService = new Intent(getApplicationContext(), HttpService.class);
        intentService.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_POSITION");

        //Partindo do Contexto sabe que é background
        intentService.putExtra("background", "RUN_BACKGROUND");

        intentService.putExtra("Url", "https://www.monitoramento.example/acionamento/posicao");
        intentService.putExtra("Host", "10.0.0.151");
        intentService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        intentService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        // unidade and empresa come from the last GET_POSITION broadcast and can be null before it.
        intentService.putExtra("unidade", unidade);
        intentService.putExtra("empresa", empresa);
        // The registration value comes from Utils and not from registrationId, so it can differ
        // from a token that has not yet been registered.
        intentService.putExtra("registration_id", Utils.getRegistrationAtual(getApplicationContext()));
        intentService.putExtra("latitude", latitudeAtual);
        intentService.putExtra("longitude", longitudeAtual);

        intentService.putExtra("somenteComunicacao", somenteComunicacao);

        intentService.putExtra("versao", "7.8");

        getApplicationContext().startService(intentService);
    }

    /**
     * Called instead of a position send when no location can be used: permission denied, GPS or
     * location unusable, or one of two settings errors. The request carries the inspector and no
     * coordinates.
     */
    private void CriaServiceHttpAlarme() {

        Intent intentService = new Intent(getApplicationContext(), HttpService.class);
        intentService.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_ALARME_GPS");

        //Partindo do Contexto sabe que é background
        intentService.putExtra("background", "RUN_BACKGROUND");

        intentService.putExtra("Url", "https://www.monitoramento.example/acionamento/AlarmeGps");
        intentService.putExtra("Host", "10.0.0.151");
        intentService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        intentService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        intentService.putExtra("unidade", unidade);
        intentService.putExtra("empresa", empresa);
        intentService.putExtra("inspetor", inspetor);
        intentService.putExtra("registration_id", Utils.getRegistrationAtual(getApplicationContext()));

        getApplicationContext().startService(intentService);
    }

    /**
     * Must run before startLocationUpdates, because verificaPermissaoGPS uses mSettingsClient and
     * mLocationSettingsRequest directly. The GET_POSITION branch keeps that order, and the null
     * checks make repeated calls do nothing.
     */
    private void inicializaGPS() {
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }

        if (mSettingsClient == null) {
            mSettingsClient = LocationServices.getSettingsClient(this);
        }

        if (mLocationSettingsRequest == null) {
            buildLocationSettingsRequest();
        }
    }

    /**
     * mLocationRequest is used only to build this settings check; the fix itself comes from
     * getCurrentLocation. So the 30 s interval and 15 s fastest interval only shape the settings
     * check.
     */
    private void buildLocationSettingsRequest(){
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(15000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * No continuous updates are registered here. This only starts the settings check, which ends
     * in at most one getCurrentLocation call.
     */
    private void startLocationUpdates(){

        verificaPermissaoGPS();
    }

    private void sendCurrentLocation() {

        // Records the local time of the last send as HH:mm, for example "14:05". A failure to save
        // it is only printed and does not stop the send.
        AppPreferences prefs = new AppPreferences(getApplicationContext());
        try {
            String hora =  new SimpleDateFormat("HH:mm").format(new Date());
            prefs.put("ultimaAtualizacaoPosicao", hora);
        }
        catch (Exception ex) {
            System.out.println("[DEBUG] Erro ao atualizar data: " + ex.getMessage());
        }

        CriaServiceHttp("nao");
    }

    public void verificaPermissaoGPS() {

        // The result arrives asynchronously in one of the two listeners below;
        // verificaPermissaoGPS itself returns at once.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)

                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {

                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                        final LocationSettingsStates locationSettingsStates = locationSettingsResponse.getLocationSettingsStates();

                        // The alarm path is taken only when both fine and coarse location are
                        // denied; either grant is enough to go on. Past this check, GPS, location
                        // and network location must all be usable. On Android 10 and later,
                        // background location is also required.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Permission to access the location is missing.
                            ShowToastMessage("É necessário habilitar a permissão de Localização para utilizar o aplicativo");
                            latitudeAtual = 0.0;
                            longitudeAtual = 0.0;
                            CriaServiceHttpAlarme();
                        } else if (locationSettingsStates.isGpsUsable() && locationSettingsStates.isLocationUsable() && locationSettingsStates.isNetworkLocationUsable()) {
                            //A partir do Android 10 (API 29) verifica a permissão de localização em segundo plano
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // Permission to access the location is missing.
                                ShowToastMessage("É necessário habilitar a permissão de Localização na opção 'Permitir o tempo todo' para utilizar o aplicativo");
                                latitudeAtual = 0.0;
                                longitudeAtual = 0.0;
                                CriaServiceHttpAlarme();
                            } else {

                                //Faz o preenchimento das Variaveis de latitude e Longitude
                                mFusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {

                                        // A null location or an exact (0.0, 0.0) fix only shows a
                                        // toast. Neither a position request nor an alarm request
                                        // is sent in those two cases.
                                        if (location != null) {
                                            latitudeAtual = location.getLatitude();
                                            longitudeAtual = location.getLongitude();

                                            if (latitudeAtual == 0.0 && longitudeAtual == 0.0) {

                                                ShowToastMessage("Não foi possível obter os dados de Localização do dispositivo");
                                            }
                                            else {
                                                sendCurrentLocation();
                                            }
                                        }
                                        else {
                                            ShowToastMessage("Não foi possível obter os dados de Localização do dispositivo");
                                        }
                                    }
                                });
                            }
                        }
                        else {

                            // Reached when a location permission is granted but GPS, location or
                            // network location is not usable.
                            ShowToastMessage("O GPS está desabilitado, por favor habilite o mesmo");
                            latitudeAtual = 0.0;
                            longitudeAtual = 0.0;
                            CriaServiceHttpAlarme();
                        }
                    }

                })
                .addOnFailureListener(new OnFailureListener() {

                    @Override
                    public void onFailure(Exception e) {
                        // The coordinates are reset before the status switch, so any later
                        // CriaServiceHttp sends 0.0 until the next good fix.
                        latitudeAtual = 0.0;
                        longitudeAtual = 0.0;

                        // Only SETTINGS_CHANGE_UNAVAILABLE and RESOLUTION_REQUIRED send
                        // an alarm. Any other status code only resets the coordinates, silently.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                                ShowToastMessage("Não foi possível verificar as suas configurações de localização. Por favor, altere manualmente!");
                                CriaServiceHttpAlarme();
                                break;

                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                                ShowToastMessage("Erro ao obter localização. Por favor, altere a localização do dispositivo para o modo Alta Precisão");
                                CriaServiceHttpAlarme();
                                break;
                        }
                    }
                });
    }

    //Envia Mensagem Toast Rápida
    private void ShowToastMessage(String msg) {

        // Called from Task success and failure listeners, which run on the main thread by default,
        // so the toast is created on the UI thread.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    //Recebe os broadcasts do aplicativo
    public class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // One receiver serves every action: HTTP replies, token requests, token results and
            // GET_POSITION.
            String action = intent.getAction();

            if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_POSITION".equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");

                // A missing extra gives null, which passes this check. It then fails when the JSON
                // is parsed and ends up in the catch below.
                if (!"".equals(httpResult)) {

                    try {
                        JSONObject resposta = new JSONObject(httpResult);

                        String message = resposta.getString("message");

                        if (message.equals("POS_SUCCESS")) {

                            AppPreferences prefs = new AppPreferences(context);

                            // With no stored method, "P" (Pushy) is assumed, so a reply that says
                            // "P" does not count as a change.
                            String metodoAtualPush = prefs.contains("metodoPushMobile") ? prefs.getString("metodoPushMobile") : "P";

                            String registrationAtual = prefs.contains("registration") ? prefs.getString("registration") : "";

                            // A POS_SUCCESS reply without "online" counts as offline and causes a
                            // logout. A reply without "versaoInspetor" defaults to version 1.
                            boolean fUnidadeOnline = resposta.has("online") ? resposta.getBoolean("online") : false;

                            String msgUnidade = resposta.has("status") ? resposta.getString("status") : "";

                            int fVersaoInspetor = resposta.has("versaoInspetor") ? resposta.getInt("versaoInspetor") : 1;

                            // Logout and the status update never both happen. The status goes out
                            // only when the unit is online and the status text is not empty, and
                            // it is sent in upper case.
                            if (!fUnidadeOnline) {
                                logout();
                            }
                            else if (!msgUnidade.equals("")) {
                                atualizaStatusUnidade(msgUnidade.toUpperCase(), fUnidadeOnline, fVersaoInspetor);
                            }

                            if (resposta.has("metodoPushMobile")) {

                                // Example: stored "P", reply "A" means a change, so "A" is stored,
                                // registration is cleared and an AWS token is requested. Stored
                                // "A" with a registration present takes the else branch and asks
                                // for an AWS token on every POS_SUCCESS. An unchanged "P" with a
                                // registration does nothing. An empty method with no registration
                                // stores "" and follows the Pushy branch.
                                String metodo = resposta.getString("metodoPushMobile");

                                //Faz a atualização do token quando, muda o tipo de notificacao Firebase ou Aws
                                if ((!metodo.isEmpty() && !metodoAtualPush.equals(metodo)) || registrationAtual.isEmpty()) {

                                    prefs.put("metodoPushMobile", metodo);

                                    // This reads back the value just stored, so it always equals
                                    // metodo.
                                    if (prefs.getString("metodoPushMobile").equals("A")) {

                                        // Clearing "registration" keeps registrationAtual empty in
                                        // later replies, which asks for a token again until a
                                        // REG_SUCCESS stores one.
                                        prefs.put("registration", "");
                                        Intent serviceTokenIntent = new Intent("br.com.tallevel.somaseg.inspetor.action.GET_TOKEN_AWS");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceTokenIntent);

                                    } else {

                                        prefs.put("registration", "");
                                        Intent serviceTokenIntent = new Intent("br.com.tallevel.somaseg.inspetor.action.GET_TOKEN_PUSHY");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceTokenIntent);
                                    }

                                }
                                else {

                                    if (metodo.equals("A")) {

                                        Intent serviceTokenIntent = new Intent("br.com.tallevel.somaseg.inspetor.action.GET_TOKEN_AWS");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceTokenIntent);
                                    }

                                }

                            }
                        }
                        else if (message.equals("REDIRECT")) {

                            //Salva os dados no preferences
                            boolean fRetorno = Utils.salvarDadosServidor(getApplicationContext(), resposta);

                            // The stored server data is cleared only when Utils reports that
                            // saving the REDIRECT data failed.
                            if (!fRetorno) {
                                //Limpa Todos os Dados do servidor
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                        }

                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), e.getMessage());
                        Log.e(getClass().getSimpleName(), "Erro ao Atualizar Posicao (Exception)");
                    }
                } else {
                    Log.e(getClass().getSimpleName(), "Erro ao Atualizar Posicao (Resposta vazia)");
                }
            }
            else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_REGID".equals(action)) {

                // The same null and empty handling as the position reply applies. A reply that is
                // not REG_SUCCESS only logs and keeps the old stored registration.
                String httpResult = intent.getStringExtra("HttpResult");

                if (!"".equals(httpResult)) {
                    try {
                        JSONObject resposta = new JSONObject(httpResult);

                        String message = resposta.getString("message");
                        if (message.equals("REG_SUCCESS")) {

                            try {
                                AppPreferences prefs = new AppPreferences(context);
                                // Stores whatever registrationId holds when the reply arrives,
                                // which is the token set by the last RECUPEROU_TOKEN_* broadcast.
                                prefs.put("registration", registrationId);
                            } catch (Exception ex) {
                                Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações de Registration: " + ex.getMessage());
                            }
                        } else {
                            Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações de Registration");
                        }
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                }

            }

            else if (action.equals("br.com.tallevel.somaseg.inspetor.action.GET_TOKEN_PUSHY")) {

                // The Pushy token is fetched in the background; the result comes back through
                // RECUPEROU_TOKEN_PUSHY below.
                getTokenPushy();
            }

            else if (action.equals("br.com.tallevel.somaseg.inspetor.action.RECUPEROU_TOKEN_PUSHY"))
            {
                // The new Pushy token replaces registrationId before the send, because
                // sendRegistrationToSomaseg reads that field.
                tokenPushy = intent.getStringExtra("tokenPushy");

                registrationId = tokenPushy;

                //Inicia Envio para o Somaseg
                sendRegistrationToSomaseg("0");
            }


            // *******************   AWS     **********************

            else if (action.equals("br.com.tallevel.somaseg.inspetor.action.GET_TOKEN_AWS")) {

                getTokenAws();
            }

            else if (action.equals("br.com.tallevel.somaseg.inspetor.action.RECUPEROU_TOKEN_AWS"))
            {
                // Both values come from registerAwsToken's broadcast. Only the AWS value decides
                // whether a registration request is sent.
                tokenFirebase = intent.getStringExtra("tokenFirebase");
                tokenAws = intent.getStringExtra("tokenAWS");

                // A null or empty AWS value clears registrationId and the stored registration, and
                // sends no registration request.
                if (!(tokenAws == null || tokenAws.isEmpty())) {

                    try {
                        AppPreferences prefs = new AppPreferences(context);
                        String registration = prefs.contains("registration") ? prefs.getString("registration") : "";

                        registrationId = registration;

                        // The AWS value is what gets registered, whatever the stored registration
                        // held.
                        registrationId = tokenAws;
                        sendRegistrationToSomaseg("1");
                    }
                    catch (Exception e) {

                        Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações de Registration [1]");
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                }
                else {
                    registrationId = "";
                    try {
                        AppPreferences prefs = new AppPreferences(context);

                        prefs.put("registration", "");
                    }
                    catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações de Registration [2]");
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                }

            }

            else if (action.equals("br.com.tallevel.somaseg.inspetor.action.GET_POSITION")) {

                //ReInicia o Service do Alarme Manager

                alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                // Same request code, target and action as in onCreate, so this replaces the
                // existing PendingIntent and its pending alarm instead of adding a second one.
                Intent j = new Intent(getApplicationContext(), AlarmReceiver.class);
                j.setAction("IDLE");
                // The same PendingIntent is reused, so this set replaces any pending alarm and
                // pushes the next fire INTERVAL_GPS_SERVICE from now.
                alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, j, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                //Initialize the PendingIntent to Wait the Service Called Regularly
                alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + Constants.INTERVAL_GPS_SERVICE, alarmIntent);

                // Any missing extra sets its field to null, and the position and alarm requests
                // then carry null.
                empresa = intent.getStringExtra("empresa");
                unidade = intent.getStringExtra("unidade");
                inspetor = intent.getStringExtra("inspetor");

                // The communication-only request goes out before the location check, so the server
                // hears from the device even when no fix follows.
                CriaServiceHttp("sim");

                // Lazy setup has to come before startLocationUpdates, which needs the settings
                // client and request built here.
                inicializaGPS();

                startLocationUpdates();
            }
        }
    }

    /**
     * Pushy registration is a blocking call, so it runs in doInBackground off the main thread.
     */
    private class registerPushy extends AsyncTask<Void, Void, Exception>
    {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Registra o dispositivo no Pushy
                tokenPushy = Pushy.register(getApplicationContext());

                AppPreferences prefs = new AppPreferences(getApplicationContext());
                prefs.put("tokenPushy", tokenPushy);

                Intent serviceTokenIntent = new Intent("br.com.tallevel.somaseg.inspetor.action.RECUPEROU_TOKEN_PUSHY");
                serviceTokenIntent.putExtra("tokenPushy", tokenPushy);
                // The broadcast is sent from the worker thread, and LocalBroadcastManager delivers
                // it to HttpReceiver on the main thread.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceTokenIntent);

                // Sucesso, não foi retornado uma exceção
                return null;
            }
            catch (Exception exc) {
                // Erro, retorna uma exceção
                return exc;
            }
        }

        /**
         * onPostExecute runs on the main thread, so the failure toast can be shown here. On
         * success the token broadcast has already been sent, so nothing is left to do.
         */
        @Override
        protected void onPostExecute(Exception exc) {
            // Checar se houve um erro
            if (exc != null) {

                // Falha ao registrar o dispositivo no Pushy
                Toast.makeText(getApplicationContext(), "Falha ao registrar o serviço de notificação:" + exc.toString(), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Has no onPostExecute, so a returned exception shows no toast and sends no
     * RECUPEROU_TOKEN_AWS broadcast.
     */
    private class registerAwsToken extends AsyncTask<Void, Void, Exception>
    {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                AppPreferences prefs = new AppPreferences(getApplicationContext());

                // The Firebase token is read back from preferences, where getTokenAws stored it
                // just before starting this task.
                tokenAws = prefs.contains("tokenAWS") ? prefs.getString("tokenAWS") : "";
                tokenFirebase = prefs.contains("tokenFirebase") ? prefs.getString("tokenFirebase") : "";

                // RegistrationEndPoint gets the Firebase token and the stored AWS value. The value
                // from retrieveEndpointArn then replaces tokenAws and is persisted.
                RegistrationEndPoint epUser = new RegistrationEndPoint(GpsService.this, tokenFirebase, tokenAws);
                epUser.registerWithSNS();
                tokenAws = epUser.retrieveEndpointArn();

                prefs.put("tokenAWS", tokenAws);

                Intent serviceTokenIntent = new Intent("br.com.tallevel.somaseg.inspetor.action.RECUPEROU_TOKEN_AWS");
                serviceTokenIntent.putExtra("tokenFirebase", tokenFirebase);
                serviceTokenIntent.putExtra("tokenAWS", tokenAws);
                // Both values go back to HttpReceiver's RECUPEROU_TOKEN_AWS branch, which decides
                // whether to register or to clear the registration.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceTokenIntent);

                // Sucesso, não foi retornado uma exceção
                return null;
            }
            catch (Exception exc) {
                // Erro, retorna uma exceção
                return exc;
            }
        }
    }
}
