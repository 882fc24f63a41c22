/*
 * Tests the alarm screen from start to end. Each test logs in, has the stub central server
 * dispatch, release or cancel an alarm through Anfitriao.central, and delivers the answer as a
 * push. It then drives the screen that opens and checks its texts, the server's record of dispatch
 * "1000", the stored preferences, toasts and the next screen. Central actions change server state
 * that later clicks see, so the order of steps within a test matters.
 */
package br.com.tallevel.somaseg.inspetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class AlarmeActivityTest extends TesteDoApp {

    /**
     * Logs in, has the central dispatch an alarm of this account to the unit, and opens the screen
     * that the push leads to.
     */
    private AlarmeActivity acionar(String conta, String urgente) throws Exception {
        // The central's answer is the push data itself. push runs it through PushReceiver, and
        // seguir opens whatever screen MainActivity started in response.
        MainActivity principal = logar();
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", conta, "urgente", urgente,
                "eventos", "[{\"evento\":\"Intrusão\",\"particao\":\"Partição 1\",\"zona\":\"Zona 3 - Cozinha\",\"usuario\":\"Sistema\"}]",
                "mensagem", "Cliente viajando"));
        return (AlarmeActivity) anfitriao.seguir(principal);
    }

    /**
     * Opens the reject dialog, ticks the injured reason and sends with this password. processar
     * then waits until HttpService's request has had its answer.
     */
    private void rejeitar(AlarmeActivity alarme, String senha) {
        anfitriao.clicar(alarme, "Rejeitar");
        Dialog dialogo = Anfitriao.dialogo();
        dialogo.findViewById(R.id.checkbox_acidentado).performClick();
        ((EditText) dialogo.findViewById(R.id.senha_modal)).setText(senha);
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();
    }

    @Test
    public void alarmeMostraContaEnderecoChaveEEventos() throws Exception {
        AlarmeActivity alarme = acionar("501", "false");

        // textos walks the visible view tree in order, so this checks the order of the rows as
        // well as their content.
        List<String> textos = Anfitriao.textos(alarme.findViewById(R.id.alarmes_table));
        assertEquals(List.of("Padaria Central", "Rua XV de Novembro, 100", "Centro", "Curitiba", "CHAVE", "Chave com o vizinho do 102",
                "MENSAGEM", "Cliente viajando", "Intrusão", "Partição 1", "Zona 3 - Cozinha", "Sistema"), textos);
        assertEquals(View.VISIBLE, alarme.findViewById(R.id.maps_button).getVisibility());
    }

    @Test
    public void alarmeUrgenteEmVermelhoESemChave() throws Exception {
        AlarmeActivity alarme = acionar("502", "true");

        // Account 502 with urgente "true" shows its address text in red and has no key registered.
        assertEquals(Color.RED, ((TextView) Anfitriao.buscar(alarme.findViewById(R.id.alarmes_table), "Rebouças")).getCurrentTextColor());
        assertTrue(Anfitriao.textos(alarme.findViewById(R.id.alarmes_table)).contains("Não há chave cadastrada"));
    }

    @Test
    public void aceitarLevaAoTratamento() throws Exception {
        AlarmeActivity alarme = acionar("501", "false");

        anfitriao.clicar(alarme, "Aceitar");

        // aceitou defaults to 0 here, so 1 can only come from the Accept click.
        assertEquals(1, preferencias().getInt("aceitou", 0));
        assertEquals("ACEITO", anfitriao.servidor.acionamento("1000").get("estado"));
        assertEquals("TratamentoActivityNovo", proximaTela(alarme));
    }

    @Test
    public void rejeitarComMotivoESenhaDevolveOAlarme() throws Exception {
        AlarmeActivity alarme = acionar("501", "false");

        // A wrong password leaves the screen open with a toast, so the second attempt runs on the
        // same activity.
        rejeitar(alarme, "errada");
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());

        rejeitar(alarme, "1234");
        assertEquals("RECUSADO", anfitriao.servidor.acionamento("1000").get("estado"));
        assertEquals("Acidentado", anfitriao.servidor.acionamento("1000").get("motivo"));
        // The default is 1, so reading 0 proves the app wrote 0 rather than leaving the key
        // absent.
        assertEquals(0, preferencias().getInt("acionada", 1));
        assertEquals("MainActivity", proximaTela(alarme));
    }

    @Test
    public void respostasDoServidorAoConfirmar() throws Exception {
        AlarmeActivity alarme = acionar("501", "false");
        // HttpService.endereco prefers urlRedirecionamento over "servidor.url", so this request
        // goes to that address instead of the test server. The toast is how the screen handles the
        // empty result that HttpService sends on failure.
        preferencias().put("urlRedirecionamento", "http://127.0.0.1:1");
        anfitriao.clicar(alarme, "Aceitar");
        assertEquals("Erro ao enviar solicitação, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        // With the key gone, requests reach the test server through "servidor.url" again.
        preferencias().remove("urlRedirecionamento");

        // The central cancels before the click, so the server answers Accept with the dispatch
        // already closed.
        anfitriao.central("cancelar", "unidade", "11");
        anfitriao.clicar(alarme, "Aceitar");
        assertEquals("Acionamento já concluído", ShadowToast.getTextOfLatestToast());
        assertEquals(0, preferencias().getInt("acionada", 1));
        assertEquals("MainActivity", proximaTela(alarme));
    }

    @Test
    public void redirecionamentoGuardaOServidorEPedeNovaTentativa() throws Exception {
        MainActivity principal = logar("NOR01", "ana", "5678");
        anfitriao.push(anfitriao.central("acionar", "unidade", "31", "conta", "701"));
        AlarmeActivity alarme = (AlarmeActivity) anfitriao.seguir(principal);
        // Removing the key means the value read below can only have been written while handling
        // the answer to this click.
        preferencias().remove("hostRedirecionamento");

        anfitriao.clicar(alarme, "Aceitar");

        assertEquals("Falha ao executar ação. Por favor, tente novamente", ShadowToast.getTextOfLatestToast());
        assertEquals("10.0.0.152", preferencias().getString("hostRedirecionamento", ""));
        // After the redirect answer, the dispatch is still not accepted and the screen stays where
        // it is.
        assertEquals("ENVIADO", anfitriao.servidor.acionamento("1000").get("estado"));
        assertEquals(null, proximaTela(alarme));
    }

    @Test
    public void rotaAbreANavegacaoNaConta() throws Exception {
        AlarmeActivity alarme = acionar("501", "false");

        anfitriao.clicar(alarme, "Rota");

        // Rota opens a navigation link built from the account's latitude and longitude.
        assertEquals("https://waze.com/ul?ll=-25.4284,-49.2733&navigate=yes", shadowOf(alarme).getNextStartedActivity().getDataString());

        // The unit is released before it is dispatched again, this time to account 504, which has
        // no position.
        anfitriao.central("liberar", "unidade", "11");
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "504"));
        AlarmeActivity semPosicao = (AlarmeActivity) anfitriao.seguir(alarme);
        anfitriao.clicar(semPosicao, "Rota");
        assertEquals("A conta acionada não possui latitude/longitude", ShadowToast.getTextOfLatestToast());
        assertEquals(null, proximaTela(semPosicao));
    }

    @Test
    public void liberacaoDaCentralFechaOAlarme() throws Exception {
        AlarmeActivity alarme = acionar("501", "false");

        anfitriao.push(anfitriao.central("liberar", "unidade", "11"));

        Dialog dialogo = Anfitriao.dialogo();
        assertEquals("Central informa", titulo(dialogo));
        assertEquals("Padaria Central - VISTORIA FINALIZADA", mensagem(dialogo));
        // Back does not close the release dialog; only its positive button dismisses it and
        // returns to MainActivity.
        dialogo.onBackPressed();
        assertTrue(dialogo.isShowing());
        apertar(dialogo, Dialog.BUTTON_POSITIVE);
        assertEquals(0, preferencias().getInt("aguardandoConfirmacaoLiberacaoInspetor", 1));
        assertEquals("MainActivity", proximaTela(alarme));
    }

    @Test
    public void cancelamentoPendenteApareceAoAbrir() throws Exception {
        acionar("501", "false");
        // Every screen is stopped first, so the cancel push arrives while the app is in the
        // background. Opening the screen afterwards must show the pending cancel.
        anfitriao.sairDoApp();
        anfitriao.push(anfitriao.central("cancelar", "unidade", "11"));

        AlarmeActivity alarme = anfitriao.abrir(AlarmeActivity.class);

        assertEquals("Padaria Central - VISTORIA CANCELADA", mensagem(Anfitriao.dialogo()));
        assertEquals(0.0f, alarme.findViewById(R.id.linear_layout_activity_alarme).getAlpha(), 0);
    }

    @Test
    public void mensagemDaCentralNoAlarme() throws Exception {
        AlarmeActivity alarme = acionar("501", "false");

        anfitriao.push(anfitriao.central("mensagem", "unidade", "11", "mensagem", "Cliente no local"));

        assertEquals("Padaria Central - Cliente no local", mensagem(Anfitriao.dialogo()));
        // A central message only shows a dialog; the alarm screen keeps running.
        assertFalse(alarme.isFinishing());
    }

    @Test
    public void sobreENovoAcionamentoNaTelaDoAlarme() throws Exception {
        AlarmeActivity alarme = acionar("501", "false");
        // The About menu shows the logged-in inspector's id.
        shadowOf(alarme).clickMenuItem(R.id.btnSobre);
        assertEquals("ID Insp.: 101", ((TextView) Anfitriao.dialogo().findViewById(R.id.idInspetor_modalSobreApp)).getText().toString());

        anfitriao.central("liberar", "unidade", "11");
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "503"));

        // A new dispatch while the alarm screen is open starts another AlarmeActivity and stores
        // the new account's name.
        assertEquals("AlarmeActivity", proximaTela(alarme));
        assertEquals("Residência Oliveira", preferencias().getString("nomeConta", ""));
    }

    @Test
    public void semAlarmeAbertoVoltaParaATelaPrincipal() {
        logar();
        // With no alarm dispatched, the screen finishes on its own. processar then destroys it
        // after it has started MainActivity.
        AlarmeActivity alarme = anfitriao.abrir(AlarmeActivity.class);

        assertEquals("MainActivity", proximaTela(alarme));
        assertTrue(alarme.isDestroyed());
    }
}
