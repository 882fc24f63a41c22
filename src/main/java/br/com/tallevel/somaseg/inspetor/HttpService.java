package br.com.tallevel.somaseg.inspetor;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.grandcentrix.tray.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Sends each "…action.SEND_HTTP_X" Intent that a screen or service starts to the central server,
 * one at a time off the main thread, as a form POST of the Intent's extras. The answer goes back
 * by LocalBroadcastManager as "…action.RECEIVE_HTTP_X" with the response body in "HttpResult",
 * or the literal "" when anything fails.
 */
public class HttpService extends IntentService {

    public HttpService() {
        super("HttpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String resultado = "";
        try {
            resultado = enviar(intent.getExtras());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Falha ao enviar " + intent.getAction() + ": " + e.getMessage());
        }

        Intent resposta = new Intent(intent.getAction().replace(".action.SEND_HTTP_", ".action.RECEIVE_HTTP_"));
        resposta.putExtra("HttpResult", resultado);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resposta);
    }

    private String enviar(Bundle extras) throws IOException {
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());

        StringBuilder formulario = new StringBuilder();
        for (String chave : extras.keySet()) {
            if (chave.equals("Url")) {
                continue;
            }
            Object valor = extras.get(chave);
            if (chave.equals("Host") && appPreferences.contains("hostRedirecionamento")) {
                valor = appPreferences.getString("hostRedirecionamento");
            }
            String texto = valor == null ? "" : String.valueOf(valor);
            // These extras hold the path of a photo: the file itself is sent, in Base64.
            if ((chave.equals("fotokm") || chave.equals("foto")) && valor != null) {
                texto = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(texto).toPath()));
            }
            if (formulario.length() > 0) {
                formulario.append('&');
            }
            formulario.append(URLEncoder.encode(chave, "UTF-8")).append('=').append(URLEncoder.encode(texto, "UTF-8"));
        }

        HttpURLConnection conexao = (HttpURLConnection) endereco(extras.getString("Url"), appPreferences).openConnection();
        try {
            conexao.setConnectTimeout(15000);
            conexao.setReadTimeout(30000);
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream saida = conexao.getOutputStream()) {
                saida.write(formulario.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = conexao.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream entrada = conexao.getInputStream()) {
                ByteArrayOutputStream corpo = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int lidos; (lidos = entrada.read(buffer)) != -1; ) {
                    corpo.write(buffer, 0, lidos);
                }
                return corpo.toString("UTF-8");
            }
        } finally {
            conexao.disconnect();
        }
    }

    /**
     * The caller's Url, with its scheme, host and port taken from the server that a REDIRECT
     * answer named, or else from the system property "servidor.url" where it is set (it points
     * the app at another server than the one it was built for).
     */
    private static URL endereco(String url, AppPreferences appPreferences) throws IOException {
        URL original = new URL(url);
        String servidor = appPreferences.getString("urlRedirecionamento", "");
        if (servidor.isEmpty()) {
            servidor = System.getProperty("servidor.url", "");
        }
        if (servidor.isEmpty()) {
            return original;
        }
        URL base = new URL(servidor);
        return new URL(base.getProtocol(), base.getHost(), base.getPort(), original.getFile());
    }
}
