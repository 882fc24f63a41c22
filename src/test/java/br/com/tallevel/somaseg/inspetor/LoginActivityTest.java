/*
 * Tests for the login screen against the server's data. They cover a successful login, each
 * refusal message the server can send, the old-version gate, redirects, missing inputs, the km
 * photo upload, skipping the form for a saved session, clearing stale state when there is no
 * session, and opening from a tapped notification. Most tests start from preencherLogin with a
 * unit code, inspector and password, click "Entrar", and then check the next started activity, the
 * latest toast, the saved preferences and what the server recorded for the unit.
 */
package br.com.tallevel.somaseg.inspetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class LoginActivityTest extends TesteDoApp {

    @Test
    public void loginAbreATelaPrincipalEPoeAUnidadeOnline() {
        // VTR01/joao/1234 is unit "11" on the server; after login the server holds it online with
        // the km sent at login.
        LoginActivity login = preencherLogin("VTR01", "joao", "1234");
        anfitriao.clicar(login, "Entrar");

        assertEquals("MainActivity", proximaTela(login));
        assertEquals(1, preferencias().getInt("logado", 0));
        assertEquals("João da Silva", preferencias().getString("nomeInspetor", ""));
        assertEquals(true, anfitriao.servidor.unidade("11").get("online"));
        assertEquals("12345", anfitriao.servidor.unidade("11").get("km"));
        assertTrue(anfitriao.servicoAtivo(GpsService.class));
    }

    @Test
    public void loginRecusadoMostraOMotivoDoServidor() throws Exception {
        // The server's refusal reason is shown verbatim as a toast. The steps run in order, and
        // each edits only the fields it needs, so the others keep their earlier values.
        LoginActivity login = preencherLogin("VTR99", "joao", "1234");
        anfitriao.clicar(login, "Entrar");
        assertEquals("Nome de usuário inválido", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.code)).setText("VTR01");
        ((EditText) login.findViewById(R.id.senha)).setText("errada");
        anfitriao.clicar(login, "Entrar");
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());

        // Logging joao into VTR02 directly on the server makes the next attempt find him already
        // logged in elsewhere.
        anfitriao.postar("/acionamento/loginInspetor", "code", "VTR02", "inspetor", "joao", "senha", "1234", "versao", "7.8");
        ((EditText) login.findViewById(R.id.senha)).setText("1234");
        anfitriao.clicar(login, "Entrar");
        assertEquals("Inspetor já está logado na unidade VTR02", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.code)).setText("SUL01");
        ((EditText) login.findViewById(R.id.inspetor)).setText("carlos");
        // SUL01/carlos is answered with the migration message.
        anfitriao.clicar(login, "Entrar");
        assertEquals("Sua empresa está migrando de servidor. Tente novamente em alguns minutos", ShadowToast.getTextOfLatestToast());

        // After all four refusals, no screen was started and logado is still 0.
        assertNull(proximaTela(login));
        assertEquals(0, preferencias().getInt("logado", 0));
    }

    @Test
    public void versaoAntigaPedeAtualizacaoPelaLoja() throws Exception {
        // Raises the accepted version to 7.10. As text, "7.10" sorts before "7.8", so the refusal
        // shows the versions are compared as numbers.
        reiniciarComDados("\"versaoAceita\": \"7.8\"", "\"versaoAceita\": \"7.10\"");

        LoginActivity login = preencherLogin("VTR01", "joao", "1234");
        anfitriao.clicar(login, "Entrar");

        assertEquals("Versão 7.8 desatualizada: atualize o aplicativo para a versão 7.10", ShadowToast.getTextOfLatestToast());
        Dialog dialogo = Anfitriao.dialogo();
        assertEquals("Uma nova versão do app está disponível!", titulo(dialogo));
        // Back does not close the update dialog; the store button is the only way out.
        dialogo.onBackPressed();
        assertTrue(dialogo.isShowing());
        apertar(dialogo, Dialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=br.com.tallevel.somaseg.inspetor", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void redirecionamentoReenviaOLoginAoServidorIndicado() {
        // NOR01/ana gets a redirect answer. The app stores the redirect data and sends the login
        // again, ending on the main screen with unit 31 online.
        LoginActivity login = preencherLogin("NOR01", "ana", "5678");
        anfitriao.clicar(login, "Entrar");

        assertEquals("MainActivity", proximaTela(login));
        assertEquals("10.0.0.152", preferencias().getString("hostRedirecionamento", ""));
        // The URL used for the resent login points to the local test server, which is why
        // anfitriao.servidor records unit 31 online.
        assertTrue(preferencias().getString("urlRedirecionamento", "").startsWith("http://localhost:"));
        assertEquals(true, anfitriao.servidor.unidade("31").get("online"));
    }

    @Test
    public void semCampoSemPosicaoSemRedeOuSemServidorNaoEntra() {
        // Opened without preencherLogin, so both the unit code and the position are missing. Each
        // step below fixes the cause found by the step before: empty field, then location, then
        // network, then server.
        LoginActivity login = anfitriao.abrir(LoginActivity.class);
        ((EditText) login.findViewById(R.id.inspetor)).setText("joao");
        ((EditText) login.findViewById(R.id.senha)).setText("1234");
        anfitriao.clicar(login, "Entrar");
        assertEquals("Este campo é obrigatório", ((EditText) login.findViewById(R.id.code)).getError().toString());

        ((EditText) login.findViewById(R.id.code)).setText("VTR01");
        anfitriao.clicar(login, "Entrar");
        // With the code filled in but no position, a "Localização" dialog blocks the login; it is
        // dismissed before going on.
        assertEquals("Localização", titulo(Anfitriao.dialogo()));
        Anfitriao.dialogo().dismiss();

        anfitriao.posicao(LATITUDE, LONGITUDE);
        ConnectivityManager conectividade = (ConnectivityManager) anfitriao.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the active network so it can be put back once the no-internet case is checked.
        android.net.NetworkInfo rede = conectividade.getActiveNetworkInfo();
        shadowOf(conectividade).setActiveNetworkInfo(null);
        anfitriao.clicar(login, "Entrar");
        assertEquals("Sem internet disponível no momento", ShadowToast.getTextOfLatestToast());

        shadowOf(conectividade).setActiveNetworkInfo(rede);
        // With the server stopped, the generic login error appears and no screen follows.
        anfitriao.servidor.parar();
        anfitriao.clicar(login, "Entrar");
        assertEquals("Erro ao efetuar login, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertNull(proximaTela(login));
    }

    @Test
    public void fotoDoKmVaiComOLoginEDepoisEApagada() throws Exception {
        // cameraDisponivel lets the "Foto do km" button start a capture; fotografar returns the
        // file that received the bytes.
        cameraDisponivel();
        LoginActivity login = preencherLogin("VTR01", "joao", "1234");
        anfitriao.clicar(login, "Foto do km");
        byte[] imagem = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File foto = fotografar(login, imagem);

        anfitriao.clicar(login, "Entrar");

        // The server must store exactly the bytes written by the capture.
        assertArrayEquals(imagem, (byte[]) anfitriao.servidor.unidade("11").get("fotoKm"));
        // The local photo file is deleted once the login that carried it succeeds.
        assertFalse(foto.exists());
    }

    @Test
    public void jaLogadoVaiDiretoParaATelaPrincipal() {
        // A saved session with logado 1 and the ids skips the form: the login screen finishes
        // itself, opens MainActivity and starts GpsService.
        preferencias().put("logado", 1);
        preferencias().put("empresa", "1");
        preferencias().put("unidade", "11");
        preferencias().put("inspetor", "101");

        LoginActivity login = anfitriao.abrir(LoginActivity.class);

        assertEquals("MainActivity", proximaTela(login));
        assertTrue(login.isFinishing());
        assertTrue(anfitriao.servicoAtivo(GpsService.class));
    }

    @Test
    public void semLoginLimpaODispositivoEBuscaPosicao() {
        // Stale keys from an old session are planted to check that opening without a session
        // removes them.
        preferencias().put("logado", 0);
        preferencias().put("messageCentral", "antiga");
        preferencias().put("urlRedirecionamento", "http://antigo.example");

        anfitriao.abrir(LoginActivity.class);

        assertFalse(preferencias().contains("messageCentral"));
        assertFalse(preferencias().contains("urlRedirecionamento"));
        assertEquals(0, preferencias().getInt("logado", 1));
        LocationManager locationManager = (LocationManager) anfitriao.app.getSystemService(Context.LOCATION_SERVICE);
        // The first GPS request asks for updates every 2000 ms.
        assertEquals(2000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void notificacaoTocadaEntregaOPushAoAbrirOApp() throws Exception {
        logar();
        // With the app in the background, the push is delivered as a notification; comDados puts
        // the push data into the intent a tap would send.
        anfitriao.sairDoApp();
        JSONObject push = anfitriao.central("mensagem", "unidade", "11", "mensagem", "Verificar portão lateral");
        Intent toque = Anfitriao.comDados(new Intent(anfitriao.app, LoginActivity.class), push);

        LoginActivity login = anfitriao.abrir(LoginActivity.class, toque);

        // Opening from the tap reports the push receipt to the server. The message dialog appears
        // only after seguir moves on to the next screen.
        assertTrue(String.valueOf(anfitriao.servidor.unidade("11").get("pushesRecebidos")).contains("mensagem"));
        anfitriao.seguir(login);
        Dialog dialogo = Anfitriao.dialogo();
        assertEquals("Central informa", titulo(dialogo));
        assertEquals("Verificar portão lateral", mensagem(dialogo));
    }
}
