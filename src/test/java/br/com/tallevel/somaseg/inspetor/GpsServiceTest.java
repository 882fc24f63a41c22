/*
 * Tests for the background location service. Each test opens a session with logar() from
 * TesteDoApp and then drives the host object anfitriao: it fires the service's alarm, switches
 * location providers and permissions on the Robolectric shadows, and sends pushes and local
 * broadcasts. It then reads back what the in-process central server recorded for the unit, along
 * with saved preferences, toasts and the AlarmManager shadow. Every test relies on logar() leaving
 * GpsService running with exactly one alarm scheduled, which is the state that
 * pararOServicoCancelaOAlarme checks first.
 */
package br.com.tallevel.somaseg.inspetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GpsServiceTest extends TesteDoApp {

    /**
     * Reads the server's count of location reports for unit "11". The cast expects an Integer, so
     * a missing key would fail with a NullPointerException on unboxing.
     */
    private int alarmesGps() {
        return (Integer) anfitriao.servidor.unidade("11").get("alarmesGps");
    }

    @Test
    public void aCadaAlarmeAPosicaoVaiAoServidorEOAlarmeSeRenova() {
        logar();
        // Sets the simulated device position that the next alarm reads and sends to the server.
        anfitriao.posicao(-25.4300, -49.2700);

        anfitriao.dispararAlarme();

        // Doubles are compared with a 1e-9 tolerance, so the server must keep the coordinates
        // essentially as sent.
        assertEquals(-25.4300, (Double) anfitriao.servidor.unidade("11").get("latitude"), 1e-9);
        assertEquals(-49.2700, (Double) anfitriao.servidor.unidade("11").get("longitude"), 1e-9);
        // After a successful report, the service stores the hour and minute of that report under
        // ultimaAtualizacaoPosicao, for example "14:05".
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), preferencias().getString("ultimaAtualizacaoPosicao", ""));
        AlarmManager alarmes = (AlarmManager) anfitriao.app.getSystemService(Context.ALARM_SERVICE);
        // Still exactly one scheduled alarm after firing means the alarm that just ran was
        // replaced, not stacked with another.
        assertEquals(1, shadowOf(alarmes).getScheduledAlarms().size());
    }

    @Test
    public void semLocalizacaoAvisaOServidor() {
        logar();
        LocationManager locationManager = (LocationManager) anfitriao.app.getSystemService(Context.LOCATION_SERVICE);

        // The four cases below run in order and build on each other's provider and permission
        // state. Each failed attempt still reaches the server, so the counter reads 1, 2, 3, 4 in
        // turn. With only the network provider off, the toast speaks of the GPS being disabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        anfitriao.dispararAlarme();
        assertEquals("O GPS está desabilitado, por favor habilite o mesmo", ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarmesGps());

        // With both providers off, the message changes to the request for high accuracy mode.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        anfitriao.dispararAlarme();
        assertEquals("Erro ao obter localização. Por favor, altere a localização do dispositivo para o modo Alta Precisão",
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, alarmesGps());

        // Both providers are turned back on, so only the missing background permission can cause
        // this third message.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(anfitriao.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        anfitriao.dispararAlarme();
        assertEquals("É necessário habilitar a permissão de Localização na opção 'Permitir o tempo todo' para utilizar o aplicativo",
                ShadowToast.getTextOfLatestToast());
        assertEquals(3, alarmesGps());

        // Background location is still denied from the step above, yet denying fine and coarse
        // location as well produces the more general permission message.
        shadowOf(anfitriao.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        anfitriao.dispararAlarme();
        assertEquals("É necessário habilitar a permissão de Localização para utilizar o aplicativo", ShadowToast.getTextOfLatestToast());
        assertEquals(4, alarmesGps());
    }

    @Test
    public void respostaDaPosicaoAtualizaOStatusOuEncerraASessao() throws Exception {
        MainActivity principal = logar();
        // The central dispatches unit 11 to account 501. The status arrives with the answer to the
        // next position report, which then shows the "acionada" label.
        anfitriao.central("acionar", "unidade", "11", "conta", "501");

        anfitriao.dispararAlarme();
        assertEquals(View.VISIBLE, principal.findViewById(R.id.text_acionada).getVisibility());

        // A logout issued by the central is likewise only noticed on the next report, which ends
        // the session and opens the login screen.
        anfitriao.central("logout", "unidade", "11");
        anfitriao.dispararAlarme();
        assertEquals(0, preferencias().getInt("logado", 1));
        assertEquals("LoginActivity", proximaTela(principal));
    }

    @Test
    public void registroDoPushPorPushy() {
        logar();

        // Unit 11 registers through Pushy: a 22-character token saved both as registration and as
        // tokenPushy, and sent to the server.
        String registro = preferencias().getString("registration", "");
        assertEquals(22, registro.length());
        assertEquals(registro, preferencias().getString("tokenPushy", ""));
        assertEquals(registro, anfitriao.servidor.unidade("11").get("registration"));
    }

    @Test
    public void registroDoPushPorFirebaseESns() {
        // LIT01/pedro logs into unit 21, which registers through Firebase plus an SNS endpoint.
        // The endpoint ARN becomes the registration, while the raw Firebase token is kept apart
        // under tokenFirebase.
        logar("LIT01", "pedro", "4321");

        String registro = preferencias().getString("registration", "");
        assertTrue(registro, registro.startsWith("arn:aws:sns:us-east-1:000000000000:endpoint/GCM/InspetorAndroid/"));
        assertEquals(registro, preferencias().getString("tokenAWS", ""));
        assertTrue(preferencias().getString("tokenFirebase", "").length() > 0);
        assertEquals(registro, anfitriao.servidor.unidade("21").get("registration"));
    }

    @Test
    public void somDosAlarmesTocaNoServico() {
        logar();
        // Takes the receiver from the running service instance, so the sound must be played by the
        // service, not by an activity.
        SoundReceiver som = anfitriao.servico(GpsService.class).mSoundReceiver;

        // The sound commands are local broadcasts; processar() runs after each one so the receiver
        // has acted before mp is checked.
        LocalBroadcastManager.getInstance(anfitriao.app).sendBroadcast(new Intent(Constants.ACTION_PLAY_SOUND).putExtra("tipo", 1));
        anfitriao.processar();
        assertTrue(som.mp.isPlaying());

        LocalBroadcastManager.getInstance(anfitriao.app).sendBroadcast(new Intent(Constants.ACTION_STOP_SOUND));
        anfitriao.processar();
        assertEquals(false, som.mp.isPlaying());
    }

    @Test
    public void pararOServicoCancelaOAlarme() {
        logar();
        AlarmManager alarmes = (AlarmManager) anfitriao.app.getSystemService(Context.ALARM_SERVICE);
        // Login leaves one alarm; stopping the service must cancel it, leaving
        // peekNextScheduledAlarm with nothing.
        assertEquals(1, shadowOf(alarmes).getScheduledAlarms().size());

        anfitriao.app.stopService(new Intent(anfitriao.app, GpsService.class));
        anfitriao.processar();

        assertNull(shadowOf(alarmes).peekNextScheduledAlarm());
    }
}
