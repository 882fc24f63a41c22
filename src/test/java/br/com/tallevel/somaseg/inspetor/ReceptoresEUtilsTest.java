/*
 * Checks four app pieces, each inside the host that TesteDoApp builds: push registration with SNS,
 * the sound receiver of the GPS service, the power-save warning, and the server data Utils keeps
 * in preferences. The SNS test reads endpoint attributes straight from SNS through a helper, so it
 * can check what registration wrote. The sound and power tests send broadcasts and call processar
 * before asserting, because the receivers only act once the host processes them. The server-data
 * test saves two JSON objects in turn, checks that they merge in preferences, and then clears
 * them.
 */
package br.com.tallevel.somaseg.inspetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;
import java.util.UUID;

public class ReceptoresEUtilsTest extends TesteDoApp {

    /**
     * Builds its own SNS client with a Cognito caching provider on the app context and returns the
     * endpoint's attribute map, so the checks do not depend on RegistrationEndPoint reading its
     * own data back.
     */
    private Map<String, String> atributos(String arn) {
        AmazonSNSClient sns = new AmazonSNSClient(new CognitoCachingCredentialsProvider(anfitriao.app, "us-east-1:x", Regions.US_EAST_1));
        return sns.getEndpointAttributes(new GetEndpointAttributesRequest().withEndpointArn(arn)).getAttributes();
    }

    @Test
    public void registroNoSnsCriaRecuperaEAtualizaOEndpoint() {
        // A random token per run keeps endpoints left by earlier runs from matching this one.
        String token = "token-" + UUID.randomUUID();
        // An empty stored ARN makes registration create an endpoint, whose ARN retrieveEndpointArn
        // then exposes under the InspetorAndroid application.
        RegistrationEndPoint primeiro = new RegistrationEndPoint(anfitriao.app, token, "");
        primeiro.registerWithSNS();
        String arn = primeiro.retrieveEndpointArn();
        assertTrue(arn.startsWith("arn:aws:sns:us-east-1:000000000000:endpoint/GCM/InspetorAndroid/"));

        // The same token with a null stored ARN must give back the existing ARN rather than a
        // second endpoint.
        RegistrationEndPoint semArnGuardado = new RegistrationEndPoint(anfitriao.app, token, null);
        semArnGuardado.registerWithSNS();
        assertEquals(arn, semArnGuardado.retrieveEndpointArn());

        String novoToken = "token-" + UUID.randomUUID();
        // A known ARN with a new token must update that endpoint in place: its Token becomes the
        // new value and Enabled reads "true".
        new RegistrationEndPoint(anfitriao.app, novoToken, arn).registerWithSNS();
        assertEquals(novoToken, atributos(arn).get("Token"));
        assertEquals("true", atributos(arn).get("Enabled"));

        String outroToken = "token-" + UUID.randomUUID();
        // An ARN with a suffix names no endpoint, so registration must end with a different ARN
        // that holds the new token.
        RegistrationEndPoint arnPerdido = new RegistrationEndPoint(anfitriao.app, outroToken, arn + "-apagado");
        arnPerdido.registerWithSNS();
        assertNotEquals(arn + "-apagado", arnPerdido.retrieveEndpointArn());
        assertEquals(outroToken, atributos(arnPerdido.retrieveEndpointArn()).get("Token"));
    }

    @Test
    public void somTocaOArquivoDoTipoEParaAoPedido() {
        // Logging in starts GpsService, whose mSoundReceiver field this test inspects directly.
        logar();
        SoundReceiver som = anfitriao.servico(GpsService.class).mSoundReceiver;
        String recursos = "android.resource://" + anfitriao.app.getPackageName() + "/";

        // The tipo extra picks the file; 2 must load the cancelamento sound. A local broadcast
        // only takes effect after processar.
        LocalBroadcastManager.getInstance(anfitriao.app).sendBroadcast(new Intent(Constants.ACTION_PLAY_SOUND).putExtra("tipo", 2));
        anfitriao.processar();
        assertEquals(DataSource.toDataSource(recursos + R.raw.cancelamento), shadowOf(som.mp).getDataSource());
        assertTrue(som.mp.isPlaying());

        // Stop and play are both queued before a single processar, so stop is handled first and
        // the player ends holding the beep file for tipo 9.
        LocalBroadcastManager.getInstance(anfitriao.app).sendBroadcast(new Intent(Constants.ACTION_STOP_SOUND));
        LocalBroadcastManager.getInstance(anfitriao.app).sendBroadcast(new Intent(Constants.ACTION_PLAY_SOUND).putExtra("tipo", 9));
        anfitriao.processar();
        assertEquals(DataSource.toDataSource(recursos + R.raw.beep), shadowOf(som.mp).getDataSource());
    }

    @Test
    public void modoEconomiaDeEnergiaGeraAviso() {
        logar();
        PowerManager energia = (PowerManager) anfitriao.app.getSystemService(Context.POWER_SERVICE);
        NotificationManager notificacoes = (NotificationManager) anfitriao.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The shadow sets the flag that the app's receiver reads when the system broadcast
        // arrives.
        shadowOf(energia).setIsPowerSaveMode(true);
        anfitriao.app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        anfitriao.processar();
        // The warning is posted under notification id 2, and its channel must also be registered
        // with the manager.
        Notification aviso = shadowOf(notificacoes).getNotification(2);
        assertEquals("Desative o modo economia de energia para melhor funcionamento", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notificacoes.getNotificationChannel(aviso.getChannelId()));

        // Turning the mode off and broadcasting again must cancel notification 2.
        shadowOf(energia).setIsPowerSaveMode(false);
        anfitriao.app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        anfitriao.processar();
        assertNull(shadowOf(notificacoes).getNotification(2));
    }

    @Test
    public void dadosDoServidorSaoGuardadosELimpos() throws Exception {
        // On a fresh host no registration has been saved, so getRegistrationAtual returns an empty
        // string.
        assertEquals("", Utils.getRegistrationAtual(anfitriao.app));
        // The second save carries a different key and must not wipe the first; the numeric id 7 is
        // stored as the string "7".
        Utils.salvarDadosServidor(anfitriao.app, new JSONObject().put("urlRedirecionamento", "http://a.example").put("idServidorEmpresa", 7));
        Utils.salvarDadosServidor(anfitriao.app, new JSONObject().put("hostRedirecionamento", "10.0.0.9"));
        assertEquals("http://a.example", preferencias().getString("urlRedirecionamento", ""));
        assertEquals("7", preferencias().getString("idServidorEmpresa", ""));
        assertEquals("10.0.0.9", preferencias().getString("hostRedirecionamento", ""));

        // Clearing must remove all three keys, not blank them, since the checks use contains.
        Utils.limparDadosServidor(anfitriao.app);

        assertFalse(preferencias().contains("urlRedirecionamento"));
        assertFalse(preferencias().contains("hostRedirecionamento"));
        assertFalse(preferencias().contains("idServidorEmpresa"));
    }
}
