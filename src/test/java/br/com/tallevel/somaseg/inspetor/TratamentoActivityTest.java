/*
 * Robolectric tests of the treatment screen, each starting from tratar(), which logs in, pushes an
 * alarm from the central for unit 11, accepts it on the alarm screen and only then opens
 * TratamentoActivity. The tests then click through the screen and check three things: the fake
 * server's record for acionamento "1000", the latest toast, and the app's preferences. Tests that
 * end the alarm also check which screen comes next.
 */
package br.com.tallevel.somaseg.inspetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The older treatment screen: nothing in the app opens it, but it works when opened on an
 * accepted alarm.
 */
public class TratamentoActivityTest extends TesteDoApp {

    /**
     * The steps run in this order because seguir needs the MainActivity from logar() to follow the
     * push to the alarm screen, and the alarm must be accepted before the treatment screen opens.
     */
    private TratamentoActivity tratar() throws Exception {
        MainActivity principal = logar();
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "501", "mensagem", "Cliente viajando"));
        AlarmeActivity alarme = (AlarmeActivity) anfitriao.seguir(principal);
        anfitriao.clicar(alarme, "Aceitar");
        return anfitriao.abrir(TratamentoActivity.class);
    }

    @Test
    public void ancorarComAUltimaPosicaoMudaOsBotoes() throws Exception {
        TratamentoActivity tela = tratar();
        // The table's texts are read as one flat list, so the message label and the push's
        // "mensagem" value are expected at positions 6 and 7.
        List<String> tabela = Anfitriao.textos(tela.findViewById(R.id.alarmes_table));
        assertEquals(List.of("MENSAGEM", "Cliente viajando"), tabela.subList(6, 8));

        anfitriao.clicar(tela, "Ancorado");

        // Anchoring moves the server record from ACEITO to ANCORADO and swaps which action buttons
        // are enabled.
        assertEquals("ANCORADO", anfitriao.servidor.acionamento("1000").get("estado"));
        assertFalse(tela.findViewById(R.id.indisponivel_button).isEnabled());
        assertTrue(tela.findViewById(R.id.ambienteok_button).isEnabled());
    }

    @Test
    public void semPermissaoDeGpsEnviaPosicaoZeradaEFicaLonge() throws Exception {
        TratamentoActivity tela = tratar();
        // Location permission is denied only after the screen is open, so the anchor attempt
        // itself runs without GPS. The server then keeps the record at ACEITO, and the user sees
        // the "too far" toast.
        shadowOf(anfitriao.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        anfitriao.clicar(tela, "Ancorado");

        assertEquals("Você está longe do local. Favor aproximar-se do local do disparo para ancorar", ShadowToast.getTextOfLatestToast());
        assertEquals("ACEITO", anfitriao.servidor.acionamento("1000").get("estado"));
    }

    @Test
    public void ambienteOkEnviaOsItensComoDadosDaVistoria() throws Exception {
        TratamentoActivity tela = tratar();
        anfitriao.clicar(tela, "Ancorado");
        anfitriao.clicar(tela, "Ambiente OK");
        Dialog dialogo = Anfitriao.dialogo();
        dialogo.findViewById(R.id.checkbox_portao_fechado).performClick();
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        // With no password typed, sending leaves the dialog open, so the second click below is the
        // one that actually sends.
        assertTrue(dialogo.isShowing());
        ((EditText) dialogo.findViewById(R.id.senha_modal)).setText("1234");

        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();

        // The one checked item comes through as its label followed by "@".
        assertEquals("Portão fechado@", anfitriao.servidor.acionamento("1000").get("dadosVistoria"));
        assertEquals("Informação enviada com sucesso", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fotoTiradaVaiParaACentral() throws Exception {
        cameraDisponivel();
        TratamentoActivity tela = tratar();
        anfitriao.clicar(tela, "Ancorado");
        anfitriao.clicar(tela, "Fotos");
        byte[] imagem = {(byte) 0xFF, (byte) 0xD8, 4, 5, (byte) 0xFF, (byte) 0xD9};

        fotografar(tela, imagem);

        @SuppressWarnings("unchecked")
        List<byte[]> fotos = (List<byte[]>) anfitriao.servidor.acionamento("1000").get("fotos");
        // The bytes must reach the server unchanged, so they are compared element by element.
        assertArrayEquals(imagem, fotos.get(0));
        assertEquals("Imagem enviada com sucesso", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmeEncerradoEPushesDaCentral() throws Exception {
        TratamentoActivity tela = tratar();
        anfitriao.push(anfitriao.central("mensagem", "unidade", "11", "mensagem", "Ver alarmes", "tipo", "MS"));
        // A "mensagem" push of tipo MS colours the alarms button and sets the novoAlarme flag. Its
        // dialog is then dismissed so that later clicks reach the screen.
        assertEquals(0xFF97FF97, ((ColorDrawable) tela.findViewById(R.id.alarmes_button).getBackground()).getColor());
        assertTrue(preferencias().getBoolean("novoAlarme", false));
        apertar(Anfitriao.dialogo(), Dialog.BUTTON_POSITIVE);

        // Here the cancel is made at the central but not pushed, so the screen learns of it only
        // from the answer to Ancorado.
        anfitriao.central("cancelar", "unidade", "11");
        anfitriao.clicar(tela, "Ancorado");
        assertEquals("Acionamento já concluído", ShadowToast.getTextOfLatestToast());
        // The default of 1 makes this pass only if 0 was actually written, not merely if the key
        // is absent; the same holds for the later check.
        assertEquals(0, preferencias().getInt("acionada", 1));
        assertEquals("MainActivity", proximaTela(tela));
    }

    @Test
    public void cancelamentoRecebidoForaDaTelaApareceAoVoltar() throws Exception {
        tratar();
        anfitriao.sairDoApp();
        anfitriao.push(anfitriao.central("cancelar", "unidade", "11"));

        TratamentoActivity tela = anfitriao.abrir(TratamentoActivity.class);

        Dialog dialogo = Anfitriao.dialogo();
        // A cancel that arrives while the app is closed is shown as a dialog when the screen is
        // opened again.
        assertEquals("VISTORIA CANCELADA", mensagem(dialogo));
        apertar(dialogo, Dialog.BUTTON_POSITIVE);
        assertEquals(0, preferencias().getInt("aguardandoConfirmacaoCancelamentoInspetor", 1));
        assertEquals("MainActivity", proximaTela(tela));
    }
}
