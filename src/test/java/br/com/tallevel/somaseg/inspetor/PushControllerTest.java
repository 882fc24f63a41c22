/*
 * Tests for how a push is handled in each app state. With the app in the background, pushes become
 * notifications under ids 1, 3 and 4 depending on their kind. With the app in front, they go to
 * the screen and the sound and post no notification. Release and cancel pushes only take effect
 * when they match the current alarm, and with no session a push is dropped. Each push received is
 * reported back to the server. push() delivers the way a Pushy unit receives it, pushFirebase()
 * through Firebase, and both must have the same effect.
 */
package br.com.tallevel.somaseg.inspetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class PushControllerTest extends TesteDoApp {

    /**
     * Gives the notification currently posted under that id, or null if none.
     */
    private Notification notificacao(int id) {
        NotificationManager notificacoes = (NotificationManager) anfitriao.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notificacoes).getNotification(id);
    }

    /**
     * Gives the intent inside the notification's PendingIntent, which is what a tap would open.
     */
    private static Intent abre(Notification notificacao) {
        return shadowOf(notificacao.contentIntent).getSavedIntent();
    }

    @Test
    public void pushComOAppAoFundoViraNotificacao() throws Exception {
        logar();
        anfitriao.sairDoApp();

        anfitriao.push(anfitriao.central("mensagem", "unidade", "11", "mensagem", "Ronda na Rua XV"));
        assertEquals("Ronda na Rua XV", preferencias().getString("messageCentral", ""));
        assertEquals(MainActivity.class.getName(), abre(notificacao(1)).getComponent().getClassName());
        // A central message takes id 1 on the message channel and opens the main screen.
        assertEquals(Constants.ANDROID_CHANNEL_ID_MENSAGEM, notificacao(1).getChannelId());

        // A dispatch reuses id 1, replacing the message, on the dispatch channel. FLAG_INSISTENT
        // makes its sound repeat until the notification is handled.
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "501"));
        assertEquals(1, preferencias().getInt("acionada", 0));
        assertEquals("Padaria Central", preferencias().getString("nomeConta", ""));
        assertEquals(AlarmeActivity.class.getName(), abre(notificacao(1)).getComponent().getClassName());
        assertEquals(Constants.ANDROID_CHANNEL_ID_ACIONAMENTO, notificacao(1).getChannelId());
        assertTrue((notificacao(1).flags & Notification.FLAG_INSISTENT) != 0);

        // A queue push takes id 3 and opens the treatment screen at tab 1 for account 502.
        anfitriao.push(anfitriao.central("fila", "conta", "502", "fila", "pendentes", "evento", "Intrusão"));
        Intent tratamento = abre(notificacao(3));
        assertEquals(TratamentoActivityNovo.class.getName(), tratamento.getComponent().getClassName());
        assertEquals(1, tratamento.getIntExtra("tab", 0));
        assertEquals(502, tratamento.getIntExtra("idConta", 0));

        // Built by hand, without the server, since this push only needs its acao field; it posts
        // under id 4.
        anfitriao.push(new JSONObject().put("acao", "TIMEOUT_DESLOCAR"));
        assertEquals("Falha no deslocamento", notificacao(4).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), abre(notificacao(4)).getComponent().getClassName());
    }

    @Test
    public void pushComOAppNaFrenteAvisaATelaETocaOSom() throws Exception {
        MainActivity principal = logar();
        // Taken before the push, so the check below is on the service's own player.
        SoundReceiver som = anfitriao.servico(GpsService.class).mSoundReceiver;

        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "501"));

        assertEquals("AlarmeActivity", proximaTela(principal));
        assertTrue(som.mp.isPlaying());
        // With the app in front, the dispatch goes to the screen and the sound, and posts nothing
        // under id 1.
        assertNull(notificacao(1));

        anfitriao.seguir(principal);
        // After moving to the alarm screen, a cancel-failure push in front also posts nothing
        // under id 4.
        anfitriao.push(new JSONObject().put("acao", "FALHA_CANCELAR"));
        assertNull(notificacao(4));
    }

    @Test
    public void liberacaoECancelamentoValemSoParaOAlarmeAtual() throws Exception {
        logar();
        anfitriao.sairDoApp();
        JSONObject acionamento = anfitriao.central("acionar", "unidade", "11", "conta", "501");
        anfitriao.push(acionamento);

        JSONObject liberacao = anfitriao.central("liberar", "unidade", "11");
        // Copied through toString so the original release stays unchanged. With a providencia that
        // does not match, the release is ignored.
        anfitriao.push(new JSONObject(liberacao.toString()).put("providencia", "999"));
        assertEquals(1, preferencias().getInt("acionada", 0));
        assertEquals(0, preferencias().getInt("aguardandoConfirmacaoLiberacaoInspetor", 0));

        // The matching release clears acionada and waits for the inspector's confirmation, holding
        // the account name followed by " - " and an empty remainder.
        anfitriao.push(liberacao);
        assertEquals(0, preferencias().getInt("acionada", 1));
        assertEquals(1, preferencias().getInt("aguardandoConfirmacaoLiberacaoInspetor", 0));
        assertEquals("Padaria Central - ", preferencias().getString("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush", ""));
        assertEquals("", preferencias().getString("providencia", "x"));
        assertEquals(AlarmeActivity.class.getName(), abre(notificacao(1)).getComponent().getClassName());

        // A new dispatch for 503 followed by a cancel switches the waiting state from release to
        // cancel, now with the new account's name.
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "503"));
        anfitriao.push(anfitriao.central("cancelar", "unidade", "11"));
        assertEquals(1, preferencias().getInt("aguardandoConfirmacaoCancelamentoInspetor", 0));
        assertEquals(0, preferencias().getInt("aguardandoConfirmacaoLiberacaoInspetor", 1));
        assertEquals("Residência Oliveira - ", preferencias().getString("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush", ""));
    }

    @Test
    public void pushSemSessaoEDescartado() throws Exception {
        // No logar() here, so there is no session: the push leaves no preferences and no
        // notification.
        JSONObject acionamento = anfitriao.central("acionar", "unidade", "11", "conta", "501");

        anfitriao.push(acionamento);

        assertFalse(preferencias().contains("acionada"));
        assertNull(notificacao(1));
    }

    @Test
    public void chegadaDoPushFicaRegistradaNoServidor() throws Exception {
        logar();
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "501"));
        anfitriao.push(anfitriao.central("mensagem", "unidade", "11", "mensagem", "Atenção"));
        anfitriao.push(anfitriao.central("cancelar", "unidade", "11"));

        @SuppressWarnings("unchecked")
        List<String> recebidos = (List<String>) anfitriao.servidor.unidade("11").get("pushesRecebidos");
        // One entry per push, in arrival order, each ending in the push kind and the same trailing
        // value.
        assertEquals(3, recebidos.size());
        assertTrue(recebidos.get(0).endsWith(" acionamento 1000"));
        assertTrue(recebidos.get(1).endsWith(" mensagem 1000"));
        assertTrue(recebidos.get(2).endsWith(" cancelamento 1000"));
    }

    @Test
    public void pushPeloFirebaseTemOMesmoEfeito() throws Exception {
        // LIT01/pedro is unit 21, registered through Firebase, so its push arrives by pushFirebase
        // and must act as a default push does.
        logar("LIT01", "pedro", "4321");
        anfitriao.sairDoApp();

        anfitriao.pushFirebase(anfitriao.central("acionar", "unidade", "21", "conta", "601"));

        assertEquals(1, preferencias().getInt("acionada", 0));
        assertEquals("Mercado Praia", preferencias().getString("nomeConta", ""));
        assertEquals(AlarmeActivity.class.getName(), abre(notificacao(1)).getComponent().getClassName());
    }
}
