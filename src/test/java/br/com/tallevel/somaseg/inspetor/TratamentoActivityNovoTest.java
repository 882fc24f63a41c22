/*
 * Drives the treatment screen end to end. tratar logs in, has the host's central dispatch an alarm
 * for unit 11, accepts it on AlarmeActivity and follows into TratamentoActivityNovo. Assertions
 * then read the server's acionamento and unidade records, the app preferences, toasts and the open
 * dialog. The queue tabs are opened through abrirAba or through a notification's saved intent;
 * their rows come from linhas and are acted on by deslocar. Server state is always set through
 * central or postar before the screen opens or before processar runs, because clicks only show
 * their server answers after anfitriao.processar.
 */
package br.com.tallevel.somaseg.inspetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class TratamentoActivityNovoTest extends TesteDoApp {

    /**
     * Logs in, has the central dispatch an alarm of this account, accepts it on the alarm screen
     * and opens the treatment screen that this leads to.
     */
    private TratamentoActivityNovo tratar(String conta, String... campos) throws Exception {
        MainActivity principal = logar();
        // Requests are flat key,value string pairs. Unit 11 is the logged-in unit throughout, and
        // extra campos such as "urgente","true" or "eventos",json go after the account.
        List<String> pedido = new ArrayList<>(List.of("unidade", "11", "conta", conta));
        pedido.addAll(List.of(campos));
        // central returns the payload of the dispatch, and push delivers it to the app. The main
        // screen then starts AlarmeActivity, which seguir picks up.
        anfitriao.push(anfitriao.central("acionar", pedido.toArray(new String[0])));
        AlarmeActivity alarme = (AlarmeActivity) anfitriao.seguir(principal);
        anfitriao.clicar(alarme, "Aceitar");
        return (TratamentoActivityNovo) anfitriao.seguir(alarme);
    }

    /**
     * Opens the treatment screen at this tab, as a queue notification does.
     */
    private TratamentoActivityNovo abrirAba(int tab) {
        // The "tab" extra selects the ViewPager page: these tests use 1 for the pending tab and 2
        // for the observation tab.
        return anfitriao.abrir(TratamentoActivityNovo.class, new Intent(anfitriao.app, TratamentoActivityNovo.class).putExtra("tab", tab));
    }

    /**
     * Matches the exact class, so a subclass is not taken; a missing tab fails the test with the
     * class name.
     */
    private static <T extends Fragment> T aba(TratamentoActivityNovo tela, Class<T> classe) {
        for (Fragment fragmento : tela.getSupportFragmentManager().getFragments()) {
            if (fragmento.getClass() == classe) {
                return classe.cast(fragmento);
            }
        }
        throw new AssertionError("aba ausente: " + classe.getSimpleName());
    }

    private static View atendimento(TratamentoActivityNovo tela) {
        return aba(tela, TratamentoActivityNovo.TratamentoAlarme.class).getView();
    }

    /**
     * Returns a screen already anchored at account 501, the state that Ambiente OK, Ambiente
     * violado and Fotos need.
     */
    private TratamentoActivityNovo ancorado() throws Exception {
        TratamentoActivityNovo tela = tratar("501");
        anfitriao.clicar(atendimento(tela), "Ancorado");
        return tela;
    }

    /**
     * Each row of a queue tab, as its list draws it.
     */
    private static List<View> linhas(Fragment aba) {
        ListView lista = aba.getView().findViewById(R.id.listview_card_view);
        List<View> linhas = new ArrayList<>();
        // A ListView only has child views for rows it has laid out, so rows past them are built
        // from the adapter. Example: 3 items with 2 children give children 0 and 1 plus getView(2,
        // null, lista).
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            linhas.add(i < lista.getChildCount() ? lista.getChildAt(i) : lista.getAdapter().getView(i, null, lista));
        }
        return linhas;
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private void deslocar(View linha) {
        linha.findViewById(R.id.btnDeslocar).performClick();
        anfitriao.processar();
        Dialog dialogo = Anfitriao.dialogo();
        // Confirms only when the shown dialog asks whether to treat the chosen alarm. Refusals and
        // failures come as toasts with no dialog, so the helper works for both paths.
        if (dialogo != null && "Deseja tratar o alarme escolhido?".equals(mensagem(dialogo))) {
            apertar(dialogo, Dialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void telaDoAtendimentoMostraOAlarmeEAncoradoLiberaOsRelatos() throws Exception {
        // The table shows the account's name, address, district, city, key type and note, then the
        // dispatched event's description, partition, zone and user, in that order.
        TratamentoActivityNovo tela = tratar("501");
        View raiz = atendimento(tela);
        assertEquals(List.of("Padaria Central", "Rua XV de Novembro, 100", "Centro", "Curitiba", "CHAVE", "Chave com o vizinho do 102",
                "Disparo de alarme", "Partição 1", "Zona 1", "Sistema"), Anfitriao.textos(raiz.findViewById(R.id.alarmes_table)));
        // Ambiente OK stays disabled until the unit has anchored.
        assertFalse(raiz.findViewById(R.id.ambienteok_button).isEnabled());

        anfitriao.clicar(raiz, "Ancorado");

        // Acionamento 1000 is the dispatch made by tratar. Anchoring moves it to ANCORADO and
        // stores ancorada=1, then swaps which buttons are enabled.
        assertEquals("ANCORADO", anfitriao.servidor.acionamento("1000").get("estado"));
        assertEquals(1, preferencias().getInt("ancorada", 0));
        assertFalse(raiz.findViewById(R.id.ancorado_button).isEnabled());
        assertTrue(raiz.findViewById(R.id.ambienteok_button).isEnabled());
        assertTrue(raiz.findViewById(R.id.fotos_button).isEnabled());
    }

    @Test
    public void ancorarLongeDoLocalOuSemRedeNaoAncora() throws Exception {
        // With urgente set, the district text is drawn red.
        TratamentoActivityNovo tela = tratar("501", "urgente", "true");
        View raiz = atendimento(tela);
        assertEquals(Color.RED, ((TextView) Anfitriao.buscar(raiz, "Centro")).getCurrentTextColor());

        // Moving the unit away from the account's coordinates makes anchoring refuse with a
        // distance toast.
        anfitriao.posicao(-25.5000, -49.3000);
        anfitriao.clicar(raiz, "Ancorado");
        assertEquals("Você está longe do local. Favor aproximar-se do local do disparo para ancorar", ShadowToast.getTextOfLatestToast());

        ConnectivityManager conectividade = (ConnectivityManager) anfitriao.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the second attempt is also refused. The acionamento stays ACEITO
        // and the button stays enabled, which shows that neither attempt reached the server.
        shadowOf(conectividade).setActiveNetworkInfo(null);
        anfitriao.clicar(raiz, "Ancorado");
        assertEquals("Sem internet disponível no momento", ShadowToast.getTextOfLatestToast());
        assertEquals("ACEITO", anfitriao.servidor.acionamento("1000").get("estado"));
        assertTrue(raiz.findViewById(R.id.ancorado_button).isEnabled());
    }

    @Test
    public void alarmeEncerradoOuProvidenciaInvalidaLevaATelaPrincipal() throws Exception {
        TratamentoActivityNovo tela = tratar("501");
        // The cancel goes to the central without a push, so the screen only learns of it when it
        // tries to anchor.
        anfitriao.central("cancelar", "unidade", "11");

        anfitriao.clicar(atendimento(tela), "Ancorado");

        assertEquals(0, preferencias().getInt("acionada", 1));
        assertEquals("MainActivity", proximaTela(tela));

        // Forcing acionada=1 with an unknown providencia makes a freshly opened screen toast an
        // error and route to MainActivity.
        preferencias().put("acionada", 1);
        preferencias().put("providencia", "999");
        TratamentoActivityNovo outra = anfitriao.abrir(TratamentoActivityNovo.class);
        assertEquals("Providência inválida", ShadowToast.getTextOfLatestToast());
        assertEquals("MainActivity", proximaTela(outra));
    }

    @Test
    public void ambienteOkEnviaOsItensMarcadosComSenha() throws Exception {
        TratamentoActivityNovo tela = ancorado();
        anfitriao.clicar(atendimento(tela), "Ambiente OK");
        Dialog dialogo = Anfitriao.dialogo();
        dialogo.findViewById(R.id.checkbox_frente).performClick();
        dialogo.findViewById(R.id.checkbox_luz_acesa).performClick();
        // The first send has the items ticked but no password, so the dialog must stay open.
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        assertTrue(dialogo.isShowing());
        ((EditText) dialogo.findViewById(R.id.senha_modal)).setText("1234");
        ((EditText) dialogo.findViewById(R.id.descricao_modal)).setText("Tudo fechado");

        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();

        assertEquals("Informação enviada com sucesso", ShadowToast.getTextOfLatestToast());
        // Ticked items are sent as their labels, each followed by '@', in layout order.
        assertEquals("Frente@Luz acesa@", anfitriao.servidor.acionamento("1000").get("dadosVistoria"));
        assertEquals("Tudo fechado", anfitriao.servidor.acionamento("1000").get("descricao"));

        // A wrong password is rejected once the server answers, so the toast only appears after
        // processar.
        anfitriao.clicar(atendimento(tela), "Ambiente OK");
        dialogo = Anfitriao.dialogo();
        ((EditText) dialogo.findViewById(R.id.senha_modal)).setText("errada");
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ambienteVioladoAbreNovaProvidencia() throws Exception {
        TratamentoActivityNovo tela = ancorado();
        anfitriao.clicar(atendimento(tela), "Ambiente violado");
        Dialog dialogo = Anfitriao.dialogo();
        dialogo.findViewById(R.id.checkbox_janela_aberta_vi).performClick();
        dialogo.findViewById(R.id.checkbox_vidro_quebrado_vi).performClick();
        ((EditText) dialogo.findViewById(R.id.descricao_modal)).setText("Janela dos fundos arrombada");

        // The violation report sends the ticked items to acionamento 1000. The server opens
        // providence 1001, which becomes the current providencia and is already ANCORADO.
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();

        assertEquals("Informação enviada com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("Janela aberta@Vidro quebrado@", anfitriao.servidor.acionamento("1000").get("dadosVistoria"));
        assertEquals("1001", preferencias().getString("providencia", ""));
        assertEquals("ANCORADO", anfitriao.servidor.acionamento("1001").get("estado"));
    }

    @Test
    public void mensagemDoInspetorVaiParaACentral() throws Exception {
        TratamentoActivityNovo tela = tratar("501");
        anfitriao.clicar(atendimento(tela), "Mensagem");
        Dialog dialogo = Anfitriao.dialogo();
        // An empty message sets a field error on the input and sends nothing.
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        assertEquals("Este campo é obrigatório", ((EditText) dialogo.findViewById(R.id.mensagem_modal)).getError().toString());

        ((EditText) dialogo.findViewById(R.id.mensagem_modal)).setText("Cliente avisado por telefone");
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();

        // Inspector messages build up as a list on the acionamento.
        assertEquals(List.of("Cliente avisado por telefone"), anfitriao.servidor.acionamento("1000").get("mensagensInspetor"));
    }

    @Test
    public void indisponivelDevolveOAlarme() throws Exception {
        TratamentoActivityNovo tela = tratar("501");
        anfitriao.clicar(atendimento(tela), "Indisponível");
        Dialog dialogo = Anfitriao.dialogo();
        // Marking the Intervalo reason and giving the password returns the alarm: the acionamento
        // becomes RECUSADO, the unit records the reason, acionada is cleared and MainActivity
        // opens.
        dialogo.findViewById(R.id.checkbox_intervalo).performClick();
        ((EditText) dialogo.findViewById(R.id.senha_modal)).setText("1234");

        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        anfitriao.processar();

        assertEquals("Informação enviada com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("RECUSADO", anfitriao.servidor.acionamento("1000").get("estado"));
        assertEquals("Intervalo", anfitriao.servidor.unidade("11").get("motivoIndisponibilidade"));
        assertEquals(0, preferencias().getInt("acionada", 1));
        assertEquals("MainActivity", proximaTela(tela));
    }

    @Test
    public void rotaAbreANavegacao() throws Exception {
        // Account 503's coordinates go into the ll=lat,lon parameter of the navigation link that
        // the screen starts.
        TratamentoActivityNovo tela = tratar("503");

        anfitriao.clicar(atendimento(tela), "Rota");

        assertEquals("https://waze.com/ul?ll=-25.426,-49.289&navigate=yes", shadowOf(tela).getNextStartedActivity().getDataString());
    }

    @Test
    public void fotoDaVistoriaVaiParaACentral() throws Exception {
        cameraDisponivel();
        TratamentoActivityNovo tela = ancorado();
        anfitriao.clicar(atendimento(tela), "Fotos");
        // Arbitrary bytes; the server must receive exactly these.
        byte[] imagem = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7, (byte) 0xFF, (byte) 0xD9};

        // fotografar writes the bytes into the file named by the camera intent and returns
        // RESULT_OK to the screen, which triggers the upload.
        File foto = fotografar(tela, imagem);

        assertEquals("Imagem enviada com sucesso", ShadowToast.getTextOfLatestToast());
        @SuppressWarnings("unchecked")
        List<byte[]> fotos = (List<byte[]>) anfitriao.servidor.acionamento("1000").get("fotos");
        assertArrayEquals(imagem, fotos.get(0));
        // After the upload the local file is deleted, and the button is back to its normal label
        // and enabled.
        assertFalse(foto.exists());
        Button botao = atendimento(tela).findViewById(R.id.fotos_button);
        assertEquals("Fotos", botao.getText().toString());
        assertTrue(botao.isEnabled());
    }

    @Test
    public void alarmesDaProvidenciaEmJanela() throws Exception {
        // The eventos extra gives the providence two events as a JSON array.
        TratamentoActivityNovo tela = tratar("501", "eventos",
                "[{\"evento\":\"Intrusão\",\"particao\":\"P1\",\"zona\":\"Z2\",\"usuario\":\"Sistema\"},"
                        + "{\"evento\":\"Pânico\",\"particao\":\"P1\",\"zona\":\"Z9\",\"usuario\":\"Usuário 3\"}]");

        anfitriao.clicar(atendimento(tela), "Alarmes");

        List<String> linhas = Anfitriao.textos(Anfitriao.dialogo().findViewById(R.id.modal_alarmes_table));
        assertEquals(10, linhas.size());
        // The first event's four fields follow the table's first text.
        assertEquals(List.of("Intrusão", "P1", "Z2", "Sistema"), linhas.subList(1, 5));
        // The event list is also kept in the alarmes preference as a JSON array in the same order.
        assertEquals("Pânico", new JSONArray(preferencias().getString("alarmes", "")).getJSONObject(1).getString("evento"));
        // The main table also carries data from the dispatched events, including the second
        // event's user.
        assertTrue(Anfitriao.textos(atendimento(tela).findViewById(R.id.alarmes_table)).contains("Usuário 3"));

        // A second dispatch with an empty event array leaves Alarmes with only a toast.
        TratamentoActivityNovo semEventos = tratarOutro(tela, "[]");
        anfitriao.clicar(atendimento(semEventos), "Alarmes");
        assertEquals("Não há alarmes para esta providência", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The central releases the current alarm and dispatches another, which is accepted.
     */
    private TratamentoActivityNovo tratarOutro(TratamentoActivityNovo tela, String eventos) throws Exception {
        // Releasing unit 11 frees it to take the new dispatch for account 503, which arrives while
        // the old screen is showing.
        anfitriao.central("liberar", "unidade", "11");
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "503", "eventos", eventos));
        AlarmeActivity alarme = (AlarmeActivity) anfitriao.seguir(tela);
        anfitriao.clicar(alarme, "Aceitar");
        return (TratamentoActivityNovo) anfitriao.seguir(alarme);
    }

    @Test
    public void observacoesDaCentralEmJanela() throws Exception {
        TratamentoActivityNovo tela = tratar("501");
        anfitriao.clicar(atendimento(tela), "Observações");
        assertEquals("Não há observações para esta providência", ShadowToast.getTextOfLatestToast());

        // The message is added at the central without a push, so the Observações button must fetch
        // it itself; after it is shown, no novaObservacao flag remains.
        anfitriao.central("mensagem", "unidade", "11", "mensagem", "Vizinho tem a chave");
        anfitriao.clicar(atendimento(tela), "Observações");

        List<String> linhas = Anfitriao.textos(Anfitriao.dialogo().findViewById(R.id.modal_observacoes_table));
        assertEquals("Vizinho tem a chave", linhas.get(1));
        assertFalse(preferencias().contains("novaObservacao"));
    }

    @Test
    public void pushesNaTelaDoAtendimento() throws Exception {
        TratamentoActivityNovo tela = tratar("501");

        // A message push opens a dialog prefixed with the account name and sets novaObservacao
        // until the observations are viewed.
        anfitriao.push(anfitriao.central("mensagem", "unidade", "11", "mensagem", "Cliente chegando"));
        Dialog dialogo = Anfitriao.dialogo();
        assertEquals("Padaria Central - Cliente chegando", mensagem(dialogo));
        assertTrue(preferencias().getBoolean("novaObservacao", false));
        apertar(dialogo, Dialog.BUTTON_POSITIVE);

        // A release push shows the end-of-inspection message. Confirming it clears
        // aguardandoConfirmacaoLiberacaoInspetor and returns to MainActivity.
        anfitriao.push(anfitriao.central("liberar", "unidade", "11"));
        dialogo = Anfitriao.dialogo();
        assertEquals("Padaria Central - VISTORIA FINALIZADA", mensagem(dialogo));
        apertar(dialogo, Dialog.BUTTON_POSITIVE);
        assertEquals(0, preferencias().getInt("aguardandoConfirmacaoLiberacaoInspetor", 1));
        assertEquals("MainActivity", proximaTela(tela));
    }

    @Test
    public void semPermissaoDeLocalizacaoNaoAncora() throws Exception {
        MainActivity principal = logar();
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "501"));
        AlarmeActivity alarme = (AlarmeActivity) anfitriao.seguir(principal);
        anfitriao.clicar(alarme, "Aceitar");
        // Permissions are denied after accepting but before the treatment screen is built, so the
        // screen runs without location and must refuse to anchor.
        shadowOf(anfitriao.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        TratamentoActivityNovo tela = (TratamentoActivityNovo) anfitriao.seguir(alarme);

        anfitriao.clicar(atendimento(tela), "Ancorado");

        assertEquals("É necessário habilitar a permissão de Localização para utilizar o aplicativo", ShadowToast.getTextOfLatestToast());
        assertEquals("ACEITO", anfitriao.servidor.acionamento("1000").get("estado"));
    }

    @Test
    public void abasDeFilaListamEDeslocamParaOAlarmeEscolhido() throws Exception {
        logar();
        anfitriao.dispararAlarme();
        // Account 502 is queued as urgent pending without a push. Account 503 is queued for
        // observation with a push, which posts notification 3.
        anfitriao.central("fila", "conta", "502", "fila", "pendentes", "evento", "Intrusão", "urgente", "true");
        anfitriao.push(anfitriao.central("fila", "conta", "503", "fila", "observacao", "evento", "Falha de comunicação"));
        NotificationManager notificacoes = (NotificationManager) anfitriao.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The inspector taps the notification: the screen opens in a task of its own.
        TratamentoActivityNovo tela = (TratamentoActivityNovo) anfitriao.abrir(shadowOf(shadowOf(notificacoes).getNotification(3).contentIntent).getSavedIntent());

        // The notification's intent opens page 2, the observation tab.
        assertEquals(2, ((ViewPager) tela.findViewById(R.id.pager)).getCurrentItem());
        List<View> pendentes = linhas(aba(tela, TratamentoActivityNovo.AlarmesPendentesTab.class));
        assertEquals(1, pendentes.size());
        assertEquals("Farmácia Boa Saúde", texto(pendentes.get(0), R.id.nome_conta));
        assertEquals(Color.RED, ((TextView) pendentes.get(0).findViewById(R.id.nome_evento)).getCurrentTextColor());
        // The distance from the unit's position to account 502 is shown with a decimal comma and
        // KM.
        assertEquals("1,5 KM", texto(pendentes.get(0), R.id.distancia));
        List<View> observacao = linhas(aba(tela, TratamentoActivityNovo.ObservacaoTab.class));
        assertEquals("Residência Oliveira", texto(observacao.get(0), R.id.nome_conta));
        // Rows in the observation tab show the account name in blue.
        assertEquals(Color.BLUE, ((TextView) observacao.get(0).findViewById(R.id.nome_conta)).getCurrentTextColor());

        // The move succeeds: AlarmeActivity starts, acionada and nomeConta are stored, and
        // acionamento 1000 becomes ENVIADO.
        deslocar(observacao.get(0));

        assertEquals("Deslocamento realizado com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("AlarmeActivity", proximaTela(tela));
        assertEquals(1, preferencias().getInt("acionada", 0));
        assertEquals("Residência Oliveira", preferencias().getString("nomeConta", ""));
        assertEquals("ENVIADO", anfitriao.servidor.acionamento("1000").get("estado"));
        // Asks the server directly for unit 11's observation queue, which must now be empty.
        assertEquals(0, anfitriao.postar("/acionamento/getAcionamentosPendentes", "empresa", "1", "unidade", "11", "fila", "observacao")
                .getInt("qtdAcionamentos"));
    }

    @Test
    public void filaVaziaEAlarmeJaTomadoPorOutraUnidade() throws Exception {
        logar();
        // Only a pending item is queued, so the observation tab shows its empty-list message.
        anfitriao.central("fila", "conta", "502", "fila", "pendentes");
        TratamentoActivityNovo tela = abrirAba(2);
        View observacao = aba(tela, TratamentoActivityNovo.ObservacaoTab.class).getView();
        assertEquals(View.VISIBLE, observacao.findViewById(R.id.mensagem_sem_alarmes).getVisibility());
        View linha = linhas(aba(tela, TratamentoActivityNovo.AlarmesPendentesTab.class)).get(0);

        // Another inspector logs in as unit 12 and takes account 502 before this unit confirms, so
        // the row on screen is stale.
        anfitriao.postar("/acionamento/loginInspetor", "code", "VTR02", "inspetor", "maria", "senha", "abcd", "versao", "7.8");
        anfitriao.postar("/acionamento/trocarAcionamentoNovo", "empresa", "1", "unidade", "12", "idConta", "502", "providencia", "");
        deslocar(linha);

        // The conflict removes the row from the pending tab and leaves acionada unset.
        assertEquals("Atendimento já iniciado por outro operador", ShadowToast.getTextOfLatestToast());
        assertTrue(linhas(aba(tela, TratamentoActivityNovo.AlarmesPendentesTab.class)).isEmpty());
        assertFalse(preferencias().contains("acionada"));
    }

    @Test
    public void naoDeslocaComAtendimentoAncorado() throws Exception {
        TratamentoActivityNovo tela = ancorado();
        // The item is queued while the current treatment is anchored, so the move is refused and
        // the row stays.
        anfitriao.central("fila", "conta", "502", "fila", "pendentes");
        TratamentoActivityNovo.AlarmesPendentesTab pendentes = aba(tela, TratamentoActivityNovo.AlarmesPendentesTab.class);
        ((ViewPager) tela.findViewById(R.id.pager)).setCurrentItem(1);
        anfitriao.processar();

        deslocar(linhas(pendentes).get(0));

        assertEquals("Primeiro finalize o atendimento corrente.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, linhas(pendentes).size());
    }

    @Test
    public void falhasAoDeslocarSaoRepassadasComoPush() throws Exception {
        logar();
        // The urgent dispatch sets acionamentoUrgente. Account 504 is then queued as pending, and
        // moving to it fails on its data.
        anfitriao.push(anfitriao.central("acionar", "unidade", "11", "conta", "501", "urgente", "true"));
        anfitriao.central("fila", "conta", "504", "fila", "pendentes");
        List<String> acoes = new ArrayList<>();
        // Records the acao extra of each local push broadcast, so the failures forwarded as pushes
        // can be checked in order.
        LocalBroadcastManager.getInstance(anfitriao.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                acoes.add(intent.getStringExtra("acao"));
            }
        }, new IntentFilter(Constants.ACTION_RECEIVE_PUSH));
        TratamentoActivityNovo tela = abrirAba(1);

        // The data failure shows a toast, broadcasts FALHA_DADOS_DESLOCAR and clears
        // acionamentoUrgente.
        deslocar(linhas(aba(tela, TratamentoActivityNovo.AlarmesPendentesTab.class)).get(0));
        assertEquals("Não foi possível pegar o acionamento escolhido, o mesmo será redistribuído em instantes", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("FALHA_DADOS_DESLOCAR"), acoes);
        assertFalse(preferencias().getBoolean("acionamentoUrgente", true));

        anfitriao.central("fila", "conta", "502", "fila", "pendentes");
        tela = abrirAba(1);
        // Pointing the server URL at a local port with no listener makes the move fail with
        // TIMEOUT_DESLOCAR.
        preferencias().put("urlRedirecionamento", "http://127.0.0.1:1");
        deslocar(linhas(aba(tela, TratamentoActivityNovo.AlarmesPendentesTab.class)).get(1));
        assertEquals("Não foi possível se conectar para completar o deslocamento", ShadowToast.getTextOfLatestToast());
        assertEquals("TIMEOUT_DESLOCAR", acoes.get(acoes.size() - 1));

        // A server that answers with an empty body fails the same way.
        HttpServer semCorpo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        semCorpo.createContext("/", troca -> {
            troca.sendResponseHeaders(200, -1);
            troca.close();
        });
        semCorpo.start();
        // The URL is removed while the tab loads its list from the normal server, and set to the
        // empty-body server only for the move.
        preferencias().remove("urlRedirecionamento");
        tela = abrirAba(1);
        preferencias().put("urlRedirecionamento", "http://127.0.0.1:" + semCorpo.getAddress().getPort());
        deslocar(linhas(aba(tela, TratamentoActivityNovo.AlarmesPendentesTab.class)).get(1));
        semCorpo.stop(0);
        // An empty body is treated like the timeout, so exactly three failures are recorded in
        // this order.
        assertEquals(List.of("FALHA_DADOS_DESLOCAR", "TIMEOUT_DESLOCAR", "TIMEOUT_DESLOCAR"), acoes);

        // The answer reaches the screen that Android built anew meanwhile, which opened no dialog.
        preferencias().remove("urlRedirecionamento");
        tela = abrirAba(1);
        // Confirms without processar, so the request is still pending. Idling the main looper runs
        // it, and recriar rebuilds the activity before the answer is handled.
        linhas(aba(tela, TratamentoActivityNovo.AlarmesPendentesTab.class)).get(0).findViewById(R.id.btnDeslocar).performClick();
        ((androidx.appcompat.app.AlertDialog) Anfitriao.dialogo()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        anfitriao.recriar(tela);
        assertEquals("Não foi possível pegar o acionamento escolhido, o mesmo será redistribuído em instantes", ShadowToast.getTextOfLatestToast());
        assertEquals("FALHA_DADOS_DESLOCAR", acoes.get(acoes.size() - 1));
    }

    @Test
    public void redirecionamentoAoDeslocarFechaOAviso() throws Exception {
        // Replacing the versaoInspetor entry in the server data adds a redirect block, so this
        // host's server answers the move with a redirect.
        reiniciarComDados("\"versaoInspetor\": 2,",
                "\"versaoInspetor\": 2, \"redirecionar\": {\"endereco\": \"localhost\", \"host\": \"10.0.0.152\", \"idServidor\": \"2\"},");
        logar();
        anfitriao.central("fila", "conta", "502", "fila", "pendentes");
        TratamentoActivityNovo tela = abrirAba(1);
        // Removing hostRedirecionamento first proves that the move's answer stored it again.
        preferencias().remove("hostRedirecionamento");

        deslocar(linhas(aba(tela, TratamentoActivityNovo.AlarmesPendentesTab.class)).get(0));

        // The redirect answer shows an error toast, saves the new host and leaves no dialog open.
        assertEquals("Erro ao enviar solicitação, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertEquals("10.0.0.152", preferencias().getString("hostRedirecionamento", ""));
        assertNull(Anfitriao.dialogo());
    }
}
