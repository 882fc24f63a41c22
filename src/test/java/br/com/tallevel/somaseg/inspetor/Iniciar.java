/*
 * Builds an Anfitriao, which starts the server and the app, then resolves the launcher intent
 * through the package manager and opens it. It walks the decor view's texts to print them, renders
 * the window and any open dialog into one ARGB_8888 bitmap, and writes it as a PNG before calling
 * encerrar(). NATIVE graphics mode gives real rendering, so draw() fills actual pixels. The
 * qualifiers fix a 360 by 640 dp screen at xhdpi, two pixels per dp, so the screen is 720 by 1280
 * pixels.
 */
package br.com.tallevel.somaseg.inspetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the central server's stand-in runs, and the app's launcher activity from the
 * manifest opens in its host, Robolectric, pointed at that server. It prints what the screen
 * shows and saves a screenshot in target/tela.png. Not a test: mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        Anfitriao anfitriao = new Anfitriao();
        System.out.println("Servidor central em " + anfitriao.servidor.endereco());
        // The start screen comes from whatever activity the manifest marks as launcher, not from a
        // class named here.
        Intent lancador = anfitriao.app.getPackageManager().getLaunchIntentForPackage(anfitriao.app.getPackageName());
        Activity tela = anfitriao.abrir(lancador);

        System.out.println("Tela: " + tela.getClass().getSimpleName() + " - " + tela.getTitle());
        for (String texto : Anfitriao.textos(tela.getWindow().getDecorView())) {
            System.out.println("  " + texto);
        }
        View raiz = tela.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; createBitmap throws if either side
        // is zero.
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imagem);
        raiz.draw(canvas);
        // Returns null when no dialog is showing, so the dialog overlay is optional.
        Dialog dialogo = Anfitriao.dialogo();
        if (dialogo != null) {
            View janela = dialogo.getWindow().getDecorView();
            // The title id is AppCompat's, so a dialog of another kind gives null here, and an
            // empty title is printed.
            TextView titulo = janela.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView mensagem = janela.findViewById(android.R.id.message);
            System.out.println("Diálogo: " + (titulo == null ? "" : titulo.getText()) + " - " + (mensagem == null ? "" : mensagem.getText()));
            // Centres the dialog on the screen shot. For example, with a root 720 px wide and a
            // dialog 600 px wide, it moves right by 60 px; the vertical offset works the same way.
            canvas.translate((raiz.getWidth() - janela.getWidth()) / 2f, (raiz.getHeight() - janela.getHeight()) / 2f);
            janela.draw(canvas);
        }
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        File arquivo = new File("target/tela.png");
        // try-with-resources closes the stream even if compress fails; PNG is lossless, so the
        // quality 100 has no effect.
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("Captura da tela: " + arquivo.getAbsolutePath());
        anfitriao.encerrar();
    }
}
