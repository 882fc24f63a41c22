package br.com.tallevel.somaseg.inspetor;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/**
 * Each test runs the app in a fresh host, with location and notifications allowed and the
 * central server's stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteDoApp {

    /**
     * Where account 501 (Padaria Central) stands; the unit is there unless a test moves it.
     */
    static final double LATITUDE = -25.4284, LONGITUDE = -49.2733;

    protected Anfitriao anfitriao;

    @Before
    public void iniciarAnfitriao() throws Exception {
        anfitriao = new Anfitriao().permitirTudo();
    }

    @After
    public void encerrarAnfitriao() {
        anfitriao.encerrar();
    }

    /**
     * Starts a fresh host whose central server's data has the text de replaced by para.
     */
    protected void reiniciarComDados(String de, String para) throws Exception {
        anfitriao.encerrar();
        anfitriao = new Anfitriao(Anfitriao.dadosDoServidor().replace(de, para)).permitirTudo();
    }

    protected AppPreferences preferencias() {
        return new AppPreferences(anfitriao.app);
    }

    protected LoginActivity preencherLogin(String codigo, String inspetor, String senha) {
        LoginActivity login = anfitriao.abrir(LoginActivity.class);
        anfitriao.posicao(LATITUDE, LONGITUDE);
        ((EditText) login.findViewById(R.id.code)).setText(codigo);
        ((EditText) login.findViewById(R.id.inspetor)).setText(inspetor);
        ((EditText) login.findViewById(R.id.km)).setText("12345");
        ((EditText) login.findViewById(R.id.senha)).setText(senha);
        return login;
    }

    /**
     * Logs in through the login screen and returns the main screen it opens.
     */
    protected MainActivity logar(String codigo, String inspetor, String senha) {
        LoginActivity login = preencherLogin(codigo, inspetor, senha);
        anfitriao.clicar(login, "Entrar");
        return (MainActivity) anfitriao.seguir(login);
    }

    protected MainActivity logar() {
        return logar("VTR01", "joao", "1234");
    }

    /**
     * Presses a button of an AlertDialog (Dialog.BUTTON_POSITIVE, ...).
     */
    protected void apertar(Dialog dialogo, int botao) {
        ((androidx.appcompat.app.AlertDialog) dialogo).getButton(botao).performClick();
        anfitriao.processar();
    }

    /**
     * The phone has a camera app.
     */
    protected void cameraDisponivel() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(anfitriao.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * The camera app that the screen started takes a picture into the file it was given.
     */
    protected File fotografar(Activity tela, byte[] imagem) throws Exception {
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.getAction());
        Uri saida = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("br.com.tallevel.somaseg.inspetor.fileprovider", saida.getAuthority());
        File foto = new File(anfitriao.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Inspetor/" + saida.getLastPathSegment());
        Files.write(foto.toPath(), imagem);
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, null);
        anfitriao.processar();
        return foto;
    }

    protected static String titulo(Dialog dialogo) {
        TextView titulo = dialogo.findViewById(androidx.appcompat.R.id.alertTitle);
        return titulo == null ? null : titulo.getText().toString();
    }

    protected static String mensagem(Dialog dialogo) {
        TextView mensagem = dialogo.findViewById(android.R.id.message);
        return mensagem == null ? null : mensagem.getText().toString();
    }

    protected static String proximaTela(Activity activity) {
        android.content.Intent proxima = shadowOf(activity).peekNextStartedActivity();
        return proxima == null ? null : proxima.getComponent().getClassName().replace("br.com.tallevel.somaseg.inspetor.", "");
    }
}
