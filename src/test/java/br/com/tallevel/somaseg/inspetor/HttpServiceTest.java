/*
 * Tests for HttpService's routing and error replies. The first test starts a second
 * ServidorCentral with the same data and stores its address as urlRedirecionamento before login,
 * then checks that the second server, not the default one, saw the unit come online; the finally
 * block stops it whatever the outcome. The second test starts the service directly with two
 * requests that cannot succeed and collects the HttpResult of each reply from local broadcasts.
 */
package br.com.tallevel.somaseg.inspetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import central.ServidorCentral;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HttpServiceTest extends TesteDoApp {

    @Test
    public void depoisDeUmRedirectOPedidoVaiAoServidorIndicado() throws Exception {
        ServidorCentral outro = new ServidorCentral(Anfitriao.dadosDoServidor());
        outro.iniciar(0);
        try {
            LoginActivity login = preencherLogin("VTR01", "joao", "1234");
            // urlRedirecionamento must be set before clicking Entrar, since the app reads it to
            // choose where the login goes.
            preferencias().put("urlRedirecionamento", outro.endereco());

            anfitriao.clicar(login, "Entrar");

            assertEquals(true, outro.unidade("11").get("online"));
            assertEquals(false, anfitriao.servidor.unidade("11").get("online"));
        } finally {
            outro.parar();
        }
    }

    @Test
    public void statusDeErroOuArquivoIlegivelRespondemTextoVazio() {
        // Collects each reply's HttpResult in arrival order; the receiver listens to both reply
        // actions at once.
        List<String> respostas = new ArrayList<>();
        IntentFilter filtro = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_ACIONAR_TROCA_ACIONAMENTO);
        filtro.addAction(Constants.ACTION_RECEIVE_HTTP_SEND_FOTO);
        LocalBroadcastManager.getInstance(anfitriao.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                respostas.add(intent.getStringExtra("HttpResult"));
            }
        }, filtro);

        // The host is under the reserved .example domain, so this request is expected to fail
        // rather than return a normal answer.
        anfitriao.app.startService(new Intent(anfitriao.app, HttpService.class)
                .setAction(Constants.ACTION_SEND_HTTP_ACIONAR_TROCA_ACIONAMENTO)
                .putExtra("Url", "https://www.inspetor-servidor.example/acionamento/acionarTrocaAcionamento")
                .putExtra("empresa", "1").putExtra("unidade", "11"));
        // The photo path names a file that does not exist, which is the unreadable-file case.
        anfitriao.app.startService(new Intent(anfitriao.app, HttpService.class)
                .setAction(Constants.ACTION_SEND_HTTP_SEND_FOTO)
                .putExtra("Url", "https://www.central.example/acionamento/sendFoto")
                .putExtra("foto", "/nao/existe.jpg"));
        anfitriao.processar();

        // Each failing request yields exactly one reply. assertSame compares references, so the
        // text must be the interned "" literal, not just an equal empty string.
        assertEquals(2, respostas.size());
        assertSame("", respostas.get(0));
        assertSame("", respostas.get(1));
    }
}
