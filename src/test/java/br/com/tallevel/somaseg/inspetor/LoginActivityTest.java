package br.com.tallevel.somaseg.inspetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Anfitriao anfitriao;

    @Before
    public void iniciar() throws Exception {
        anfitriao = new Anfitriao().permitirTudo();
    }

    @After
    public void encerrar() {
        anfitriao.encerrar();
    }

    private LoginActivity preencher(String codigo, String inspetor, String senha) {
        LoginActivity login = anfitriao.abrir(LoginActivity.class);
        anfitriao.posicao(-25.4284, -49.2733);
        ((EditText) login.findViewById(R.id.code)).setText(codigo);
        ((EditText) login.findViewById(R.id.inspetor)).setText(inspetor);
        ((EditText) login.findViewById(R.id.km)).setText("12345");
        ((EditText) login.findViewById(R.id.senha)).setText(senha);
        return login;
    }

    @Test
    public void loginAbreATelaPrincipalEPoeAUnidadeOnline() throws Exception {
        LoginActivity login = preencher("VTR01", "joao", "1234");
        anfitriao.clicar(login, "Entrar");

        Intent proxima = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), proxima.getComponent().getClassName());
        AppPreferences preferencias = new AppPreferences(anfitriao.app);
        assertEquals(1, preferencias.getInt("logado", 0));
        assertEquals("João da Silva", preferencias.getString("nomeInspetor", ""));
        assertEquals(true, anfitriao.servidor.unidade("11").get("online"));
        assertEquals("12345", anfitriao.servidor.unidade("11").get("km"));
        assertTrue(anfitriao.servicoAtivo(GpsService.class));
    }

    @Test
    public void senhaErradaAvisaEFicaNoLogin() {
        LoginActivity login = preencher("VTR01", "joao", "errada");
        anfitriao.clicar(login, "Entrar");

        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
