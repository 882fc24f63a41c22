/*
 * Stand-in for the central server that the app talks to (the hosts in its Url extras), which does
 * not exist here. A small working server on the JDK's own com.sun.net.httpserver: it reads the
 * form fields that HttpService posts and answers JSON computed from its own state, seeded from
 * stubs/servidor/dados.json (companies with their units, inspectors and accounts, and the app
 * version it accepts). Its /central/* paths play the monitoring central: they dispatch, release
 * or cancel an alarm, send a message, queue an alarm or log a unit out, and answer the push data
 * that whoever plays the push service hands to the app.
 *
 * Start: java central.ServidorCentral <port> [data file]
 */
package central;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServidorCentral {

    static class Empresa {
        String id, nome, metodoPushMobile, migrando;
        int versaoInspetor;
        JSONObject redirecionar;
        final Map<String, Inspetor> inspetores = new HashMap<>();
    }

    static class Inspetor {
        String id, login, senha, nome;
    }

    static class Conta {
        String id, nome, rua, bairro, cidade, chave;
        Empresa empresa;
        double latitude, longitude;
    }

    static class Unidade {
        String id, codigo, status = "L", inspetor, registration = "", km = "", motivoIndisponibilidade = "";
        Empresa empresa;
        boolean online;
        double latitude, longitude;
        boolean temPosicao;
        byte[] fotoKm;
        int alarmesGps;
        final List<String> pushesRecebidos = new ArrayList<>();
    }

    static class Acionamento {
        String providencia, estado = "ENVIADO", msgAcionamento = "", dadosVistoria = "", descricao = "", motivo = "";
        Conta conta;
        Unidade unidade;
        boolean urgente;
        JSONArray eventos = new JSONArray();
        final JSONArray mensagens = new JSONArray();
        final List<String> mensagensInspetor = new ArrayList<>();
        final List<byte[]> fotos = new ArrayList<>();

        boolean aberto() {
            return estado.equals("ENVIADO") || estado.equals("ACEITO") || estado.equals("ANCORADO");
        }
    }

    static class Pendente {
        int idFilaInspecao;
        String fila, evento;
        Conta conta;
        boolean urgente;
    }

    private final String versaoAceita;
    private final double distanciaMaximaMetros;
    private final Map<String, Empresa> empresas = new LinkedHashMap<>();
    private final Map<String, Unidade> unidades = new LinkedHashMap<>();
    private final Map<String, Conta> contas = new LinkedHashMap<>();
    private final Map<String, Acionamento> acionamentos = new LinkedHashMap<>();
    private final List<Pendente> fila = new ArrayList<>();
    private int proximaProvidencia = 1000;
    private int proximoIdFila = 1;

    private HttpServer servidor;
    private ExecutorService executor;

    public ServidorCentral(String dados) throws JSONException {
        JSONObject json = new JSONObject(dados);
        versaoAceita = json.getString("versaoAceita");
        distanciaMaximaMetros = json.getDouble("distanciaMaximaMetros");
        JSONArray listaEmpresas = json.getJSONArray("empresas");
        for (int i = 0; i < listaEmpresas.length(); i++) {
            JSONObject e = listaEmpresas.getJSONObject(i);
            Empresa empresa = new Empresa();
            empresa.id = e.getString("id");
            empresa.nome = e.getString("nome");
            empresa.metodoPushMobile = e.getString("metodoPushMobile");
            empresa.versaoInspetor = e.getInt("versaoInspetor");
            empresa.migrando = e.optString("migrando", null);
            empresa.redirecionar = e.optJSONObject("redirecionar");
            empresas.put(empresa.id, empresa);
            JSONArray lista = e.getJSONArray("unidades");
            for (int j = 0; j < lista.length(); j++) {
                Unidade unidade = new Unidade();
                unidade.id = lista.getJSONObject(j).getString("id");
                unidade.codigo = lista.getJSONObject(j).getString("codigo");
                unidade.empresa = empresa;
                unidades.put(unidade.id, unidade);
            }
            lista = e.getJSONArray("inspetores");
            for (int j = 0; j < lista.length(); j++) {
                Inspetor inspetor = new Inspetor();
                inspetor.id = lista.getJSONObject(j).getString("id");
                inspetor.login = lista.getJSONObject(j).getString("login");
                inspetor.senha = lista.getJSONObject(j).getString("senha");
                inspetor.nome = lista.getJSONObject(j).getString("nome");
                empresa.inspetores.put(inspetor.login, inspetor);
            }
            lista = e.getJSONArray("contas");
            for (int j = 0; j < lista.length(); j++) {
                JSONObject c = lista.getJSONObject(j);
                Conta conta = new Conta();
                conta.id = c.getString("id");
                conta.nome = c.getString("nome");
                conta.rua = c.getString("rua");
                conta.bairro = c.getString("bairro");
                conta.cidade = c.getString("cidade");
                conta.latitude = c.optDouble("latitude", Double.NaN);
                conta.longitude = c.optDouble("longitude", Double.NaN);
                conta.chave = c.getString("chave");
                conta.empresa = empresa;
                contas.put(conta.id, conta);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int porta = Integer.parseInt(args[0]);
        String arquivo = args.length > 1 ? args[1] : "stubs/servidor/dados.json";
        ServidorCentral central = new ServidorCentral(new String(Files.readAllBytes(Paths.get(arquivo)), StandardCharsets.UTF_8));
        central.iniciar(porta);
        System.out.println("Servidor central em " + central.endereco());
    }

    /**
     * Listens on 127.0.0.1 at the given port (0 takes a free one), answering one request at a time.
     */
    public void iniciar(int porta) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        executor = Executors.newSingleThreadExecutor();
        servidor.setExecutor(executor);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public void parar() {
        servidor.stop(0);
        executor.shutdownNow();
    }

    public String endereco() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    private void atender(HttpExchange troca) throws IOException {
        int status = 200;
        String corpo;
        try {
            Map<String, String> campos = campos(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject resposta = responder(troca.getRequestURI().getPath(), campos, troca.getRequestHeaders().getFirst("Host"));
            if (resposta == null) {
                status = 404;
                corpo = "";
            } else {
                corpo = resposta.toString();
            }
        } catch (Exception e) {
            status = 500;
            corpo = String.valueOf(e);
        }
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }

    private static Map<String, String> campos(String formulario) throws IOException {
        Map<String, String> campos = new HashMap<>();
        for (String par : formulario.split("&")) {
            if (!par.isEmpty()) {
                int igual = par.indexOf('=');
                String chave = URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), "UTF-8");
                campos.put(chave, igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
            }
        }
        return campos;
    }

    private static JSONObject mensagem(String message) throws JSONException {
        return new JSONObject().put("message", message);
    }

    /**
     * The answer to one request, or null for a path the server does not know.
     */
    synchronized JSONObject responder(String caminho, Map<String, String> campos, String hostHttp) throws JSONException {
        if (caminho.startsWith("/central/")) {
            return central(caminho.substring("/central/".length()), campos);
        }

        Unidade unidade = caminho.equals("/acionamento/loginInspetor") ? porCodigo(campos.get("code")) : unidades.get(campos.get("unidade"));
        Empresa empresa = unidade != null ? unidade.empresa : empresas.get(campos.get("empresa"));
        if (empresa != null && empresa.migrando != null) {
            return mensagem("MIGRANDO").put("motivo", empresa.migrando).put("error_message", empresa.migrando);
        }
        if (empresa != null && empresa.redirecionar != null && !empresa.redirecionar.getString("host").equals(campos.get("Host"))) {
            String porta = hostHttp != null && hostHttp.contains(":") ? hostHttp.substring(hostHttp.lastIndexOf(':')) : "";
            return mensagem("REDIRECT")
                    .put("urlRedirecionamento", "http://" + empresa.redirecionar.getString("endereco") + porta)
                    .put("hostRedirecionamento", empresa.redirecionar.getString("host"))
                    .put("idServidorEmpresa", empresa.redirecionar.getString("idServidor"));
        }

        switch (caminho) {
            case "/acionamento/loginInspetor":
                return login(unidade, campos);
            case "/unidadeinspecao/status":
                if (unidade == null) {
                    return mensagem("ERROR");
                }
                return mensagem(unidade.status).put("online", unidade.online)
                        .put("versaoInspetor", unidade.empresa.versaoInspetor)
                        .put("old_version", versaoAntiga(campos.get("versao")) ? 1 : 0);
            case "/acionamento/status":
                return statusUnidade(unidade, campos);
            case "/acionamento/logoutInspetor":
                if (unidade == null || !unidade.online) {
                    return mensagem("ERROR");
                }
                if (!senhaConfere(unidade, campos.get("password"))) {
                    return mensagem("WRONG_PASSWORD");
                }
                unidade.online = false;
                unidade.km = campos.getOrDefault("km", "");
                return mensagem("LOGOUT_SUCCESS");
            case "/acionamento/posicao":
                if (unidade == null) {
                    return mensagem("ERROR");
                }
                double latitude = Double.parseDouble(campos.getOrDefault("latitude", "0"));
                double longitude = Double.parseDouble(campos.getOrDefault("longitude", "0"));
                if (latitude != 0 || longitude != 0) {
                    unidade.latitude = latitude;
                    unidade.longitude = longitude;
                    unidade.temPosicao = true;
                }
                return mensagem("POS_SUCCESS").put("online", unidade.online).put("status", unidade.status)
                        .put("versaoInspetor", unidade.empresa.versaoInspetor)
                        .put("metodoPushMobile", unidade.empresa.metodoPushMobile);
            case "/acionamento/AlarmeGps":
                if (unidade == null) {
                    return mensagem("ERROR");
                }
                unidade.alarmesGps++;
                return mensagem("OK");
            case "/acionamento/regIdInspetor":
                if (unidade == null) {
                    return mensagem("ERROR");
                }
                unidade.registration = campos.getOrDefault("registrationId", "");
                return mensagem("REG_SUCCESS");
            case "/acionamento/armazenarDataHora":
                if (unidade == null) {
                    return mensagem("ERROR");
                }
                unidade.pushesRecebidos.add(agora() + " " + campos.get("acao") + " " + campos.get("providencia"));
                return mensagem("OK");
            case "/acionamento/confirmar":
                return confirmar(unidade, campos);
            case "/acionamento/inspetor":
                return inspetor(unidade, campos);
            case "/acionamento/sendFoto":
                return foto(unidade, campos);
            case "/acionamento/getEventoProvidencia": {
                Acionamento acionamento = acionamentos.get(campos.get("providencia"));
                if (acionamento == null || acionamento.unidade != unidade) {
                    return mensagem("ERRO");
                }
                return mensagem("OK").put("countAlarmes", acionamento.eventos.length()).put("alarmes", acionamento.eventos);
            }
            case "/acionamento/getMensagemMonitor": {
                Acionamento acionamento = acionamentos.get(campos.get("providencia"));
                if (acionamento == null || acionamento.unidade != unidade) {
                    return mensagem("ERRO");
                }
                return mensagem("OK").put("countMensagens", acionamento.mensagens.length()).put("mensagens", acionamento.mensagens);
            }
            case "/acionamento/getAcionamentosPendentes":
                return pendentes(unidade, campos);
            case "/acionamento/trocarAcionamentoNovo":
                return trocar(unidade, campos);
            default:
                return null;
        }
    }

    private Unidade porCodigo(String codigo) {
        for (Unidade unidade : unidades.values()) {
            if (unidade.codigo.equalsIgnoreCase(String.valueOf(codigo).trim())) {
                return unidade;
            }
        }
        return null;
    }

    private boolean versaoAntiga(String versao) {
        String[] enviada = String.valueOf(versao).split("\\.");
        String[] aceita = versaoAceita.split("\\.");
        for (int i = 0; i < aceita.length; i++) {
            int parte = i < enviada.length && enviada[i].matches("\\d+") ? Integer.parseInt(enviada[i]) : 0;
            if (parte != Integer.parseInt(aceita[i])) {
                return parte < Integer.parseInt(aceita[i]);
            }
        }
        return false;
    }

    private Inspetor inspetorDaUnidade(Unidade unidade) {
        for (Inspetor inspetor : unidade.empresa.inspetores.values()) {
            if (inspetor.id.equals(unidade.inspetor)) {
                return inspetor;
            }
        }
        return null;
    }

    private boolean senhaConfere(Unidade unidade, String senha) {
        Inspetor inspetor = inspetorDaUnidade(unidade);
        return inspetor != null && inspetor.senha.equals(senha);
    }

    private JSONObject login(Unidade unidade, Map<String, String> campos) throws JSONException {
        Inspetor inspetor = unidade == null ? null : unidade.empresa.inspetores.get(String.valueOf(campos.get("inspetor")).trim());
        if (inspetor == null) {
            return mensagem("WRONG_USER");
        }
        if (!inspetor.senha.equals(campos.get("senha"))) {
            return mensagem("WRONG_PASSWORD");
        }
        if (versaoAntiga(campos.get("versao"))) {
            return mensagem("OLD_VERSION").put("motivo", "Versão " + campos.get("versao") + " desatualizada: atualize o aplicativo para a versão " + versaoAceita);
        }
        for (Unidade outra : unidades.values()) {
            if (outra != unidade && outra.online && inspetor.id.equals(outra.inspetor)) {
                return mensagem("LOGIN_FAIL").put("motivo", "Inspetor já está logado na unidade " + outra.codigo);
            }
        }
        unidade.online = true;
        unidade.status = "L";
        unidade.inspetor = inspetor.id;
        unidade.km = campos.getOrDefault("km", "");
        String foto = campos.getOrDefault("fotokm", "");
        unidade.fotoKm = foto.isEmpty() ? null : Base64.getDecoder().decode(foto);
        unidade.registration = campos.getOrDefault("registration", "");
        return mensagem("LOGIN_SUCCESS").put("empresa", unidade.empresa.id).put("unidade", unidade.id)
                .put("inspetor", inspetor.id).put("nomeInspetor", inspetor.nome).put("codUnidade", unidade.codigo)
                .put("versaoInspetor", unidade.empresa.versaoInspetor).put("metodoPushMobile", unidade.empresa.metodoPushMobile);
    }

    /**
     * "DI" makes the unit free; "IN", with the inspector's password and a reason, unavailable, and
     * it gives back the alarm it names.
     */
    private JSONObject statusUnidade(Unidade unidade, Map<String, String> campos) throws JSONException {
        if (unidade == null || !unidade.online) {
            return mensagem("ERROR");
        }
        String status = String.valueOf(campos.get("status"));
        if (status.equals("DI")) {
            unidade.status = "L";
            return mensagem("OK");
        }
        if (!status.equals("IN") || campos.getOrDefault("motivo_indisponibilidade", "").isEmpty()) {
            return mensagem("ERROR");
        }
        if (!senhaConfere(unidade, campos.get("password"))) {
            return mensagem("WRONG_PASSWORD");
        }
        String providencia = campos.getOrDefault("providencia", "");
        if (!providencia.isEmpty()) {
            Acionamento acionamento = acionamentos.get(providencia);
            if (acionamento == null || acionamento.unidade != unidade || !acionamento.aberto()) {
                return mensagem("RETURN_HOME");
            }
            acionamento.estado = "RECUSADO";
            acionamento.motivo = campos.get("motivo_indisponibilidade");
        }
        unidade.status = "I";
        unidade.motivoIndisponibilidade = campos.get("motivo_indisponibilidade");
        return mensagem("OK");
    }

    private Acionamento aberto(Unidade unidade, String providencia) {
        Acionamento acionamento = acionamentos.get(providencia);
        return acionamento != null && acionamento.unidade == unidade && acionamento.aberto() ? acionamento : null;
    }

    private JSONObject confirmar(Unidade unidade, Map<String, String> campos) throws JSONException {
        Acionamento acionamento = aberto(unidade, campos.get("providencia"));
        if (acionamento == null) {
            return mensagem("RETURN_HOME");
        }
        if ("CF".equals(campos.get("opcao"))) {
            if (acionamento.estado.equals("ENVIADO")) {
                acionamento.estado = "ACEITO";
            }
            return mensagem("OK");
        }
        if (!"IN".equals(campos.get("opcao")) || campos.getOrDefault("motivo_indisponibilidade", "").isEmpty()) {
            return mensagem("ERROR");
        }
        if (!senhaConfere(unidade, campos.get("password"))) {
            return mensagem("WRONG_PASSWORD");
        }
        acionamento.estado = "RECUSADO";
        acionamento.motivo = campos.get("motivo_indisponibilidade");
        unidade.status = "I";
        unidade.motivoIndisponibilidade = acionamento.motivo;
        return mensagem("OK");
    }

    private JSONObject inspetor(Unidade unidade, Map<String, String> campos) throws JSONException {
        Acionamento acionamento = acionamentos.get(campos.get("providencia"));
        if (acionamento == null || acionamento.unidade != unidade) {
            return mensagem("SEMPROVIDENCIA");
        }
        if (!acionamento.aberto()) {
            return mensagem("RETURN_HOME");
        }
        String opcao = String.valueOf(campos.get("opcao"));
        if (opcao.equals("MI")) {
            acionamento.mensagensInspetor.add(campos.getOrDefault("descricao", ""));
            return mensagem("OK");
        }
        double distancia = distanciaMetros(Double.parseDouble(campos.getOrDefault("latitude", "0")),
                Double.parseDouble(campos.getOrDefault("longitude", "0")), acionamento.conta.latitude, acionamento.conta.longitude);
        if (opcao.equals("AN")) {
            if (acionamento.estado.equals("ENVIADO")) {
                return mensagem("FALHAANCORAMENTO");
            }
            if (distancia > distanciaMaximaMetros) {
                return mensagem("DISTANTE");
            }
            acionamento.estado = "ANCORADO";
            return mensagem("OK");
        }
        if (!opcao.equals("OK") && !opcao.equals("VI")) {
            return mensagem("ERROR");
        }
        if (!acionamento.estado.equals("ANCORADO")) {
            return mensagem("FALHAREPORTE");
        }
        if (distancia > distanciaMaximaMetros) {
            return mensagem("DISTANTE");
        }
        if (opcao.equals("OK") && !senhaConfere(unidade, campos.get("password"))) {
            return mensagem("WRONG_PASSWORD");
        }
        acionamento.dadosVistoria = campos.getOrDefault("dados_vistoria", "");
        acionamento.descricao = campos.getOrDefault("descricao", "");
        if (opcao.equals("OK")) {
            return mensagem("OK");
        }
        // A violated site goes on as a new occurrence of the same account, still anchored.
        acionamento.estado = "FINALIZADO";
        Acionamento retorno = novoAcionamento(acionamento.conta, unidade, acionamento.eventos, acionamento.urgente, "Ambiente violado");
        retorno.estado = "ANCORADO";
        return mensagem("OK").put("providenciaRetorno", retorno.providencia);
    }

    private JSONObject foto(Unidade unidade, Map<String, String> campos) throws JSONException {
        Acionamento acionamento = aberto(unidade, campos.get("providencia"));
        if (acionamento == null) {
            return mensagem("RETURN_HOME");
        }
        String foto = campos.getOrDefault("foto", "");
        try {
            byte[] bytes = Base64.getDecoder().decode(foto);
            if (bytes.length == 0) {
                return mensagem("FOTO_VAZIA");
            }
            acionamento.fotos.add(bytes);
        } catch (IllegalArgumentException e) {
            return mensagem("FOTO_INVALIDA");
        }
        return mensagem("OK");
    }

    private JSONObject pendentes(Unidade unidade, Map<String, String> campos) throws JSONException {
        String providencia = campos.getOrDefault("providencia", "");
        if (unidade == null || (!providencia.isEmpty() && !acionamentos.containsKey(providencia))) {
            return mensagem("ERRO");
        }
        JSONArray lista = new JSONArray();
        for (Pendente pendente : fila) {
            if (pendente.conta.empresa == unidade.empresa && pendente.fila.equals(campos.get("fila"))) {
                Conta conta = pendente.conta;
                String distancia = unidade.temPosicao && !Double.isNaN(conta.latitude)
                        ? String.format(new Locale("pt", "BR"), "%.1f KM", distanciaMetros(unidade.latitude, unidade.longitude, conta.latitude, conta.longitude) / 1000)
                        : "-";
                lista.put(new JSONObject().put("idConta", Integer.parseInt(conta.id)).put("nomeConta", conta.nome)
                        .put("nomeEvento", pendente.evento).put("endereco", conta.rua + " - " + conta.bairro + " - " + conta.cidade)
                        .put("distancia", distancia).put("idFilaInspecao", pendente.idFilaInspecao)
                        .put("acionamentoUrgente", pendente.urgente));
            }
        }
        return mensagem("OK").put("qtdAcionamentos", lista.length()).put("acionamentos", lista);
    }

    /**
     * Gives the unit the queued alarm of the chosen account, putting the alarm it leaves back in
     * the queue.
     */
    private JSONObject trocar(Unidade unidade, Map<String, String> campos) throws JSONException {
        Pendente escolhido = null;
        for (Pendente pendente : fila) {
            if (unidade != null && pendente.conta.empresa == unidade.empresa && pendente.conta.id.equals(campos.get("idConta"))) {
                escolhido = pendente;
            }
        }
        if (escolhido == null) {
            return mensagem("VAZIO");
        }
        if (!unidade.online || unidade.status.equals("I")) {
            return mensagem("FALHA_ACIONAR_DESLOCAR");
        }
        Acionamento atual = aberto(unidade, campos.getOrDefault("providencia", ""));
        if (atual != null && atual.estado.equals("ANCORADO")) {
            return mensagem("FALHA_CANCELAR");
        }
        // Without the account's position the alarm can't go out; it stays queued for later.
        if (Double.isNaN(escolhido.conta.latitude)) {
            return mensagem("FALHA_DADOS_DESLOCAR");
        }
        fila.remove(escolhido);
        if (atual != null) {
            atual.estado = "DEVOLVIDO";
            enfileirar(atual.conta, "pendentes", eventoPrincipal(atual), atual.urgente);
        }
        JSONArray eventos = new JSONArray().put(evento(escolhido.evento));
        Acionamento acionamento = novoAcionamento(escolhido.conta, unidade, eventos, escolhido.urgente, "");
        JSONObject dados = pushAcionamento(acionamento);
        dados.remove("acao");
        return mensagem("OK").put("dados", dados);
    }

    private JSONObject central(String acao, Map<String, String> campos) throws JSONException {
        if (acao.equals("fila")) {
            Conta conta = contas.get(campos.get("conta"));
            if (conta == null) {
                return mensagem("ERRO");
            }
            String nomeFila = campos.getOrDefault("fila", "pendentes");
            enfileirar(conta, nomeFila, campos.getOrDefault("evento", "Disparo de alarme"), Boolean.parseBoolean(campos.get("urgente")));
            return push(nomeFila.equals("observacao") ? "acionamento_observacao" : "acionamento_pendente", conta.empresa, null,
                    "Alarme em fila", conta.nome + ": " + campos.getOrDefault("evento", "Disparo de alarme"))
                    .put("idConta", conta.id);
        }
        Unidade unidade = unidades.get(campos.get("unidade"));
        if (unidade == null) {
            return mensagem("ERRO");
        }
        Acionamento atual = null;
        for (Acionamento acionamento : acionamentos.values()) {
            if (acionamento.unidade == unidade && acionamento.aberto()) {
                atual = acionamento;
            }
        }
        switch (acao) {
            case "acionar": {
                Conta conta = contas.get(campos.get("conta"));
                if (conta == null || conta.empresa != unidade.empresa || atual != null) {
                    return mensagem("ERRO");
                }
                JSONArray eventos = campos.containsKey("eventos") ? new JSONArray(campos.get("eventos")) : new JSONArray().put(evento("Disparo de alarme"));
                for (int i = 0; i < eventos.length(); i++) {
                    if (!eventos.getJSONObject(i).has("dataHora")) {
                        eventos.getJSONObject(i).put("dataHora", agora());
                    }
                }
                return pushAcionamento(novoAcionamento(conta, unidade, eventos, Boolean.parseBoolean(campos.get("urgente")), campos.getOrDefault("mensagem", "")));
            }
            case "mensagem": {
                Acionamento acionamento = atual;
                if (campos.containsKey("providencia")) {
                    acionamento = acionamentos.get(campos.get("providencia"));
                }
                if (acionamento != null) {
                    acionamento.mensagens.put(new JSONObject().put("dataHora", agora()).put("mensagem", campos.get("mensagem")));
                }
                return push("mensagem", unidade.empresa, unidade, "Central informa", campos.get("mensagem"))
                        .put("providencia", acionamento == null ? "" : acionamento.providencia)
                        .put("tipo", campos.getOrDefault("tipo", "MO"))
                        .put("dadosConta", acionamento == null ? "" : acionamento.conta.nome + " - ");
            }
            case "liberar":
            case "cancelar":
                if (atual == null) {
                    return mensagem("ERRO");
                }
                boolean liberar = acao.equals("liberar");
                atual.estado = liberar ? "FINALIZADO" : "CANCELADO";
                unidade.status = "L";
                return push(liberar ? "liberacao" : "cancelamento", unidade.empresa, unidade, "Central informa",
                        liberar ? "Vistoria finalizada" : "Vistoria cancelada")
                        .put("providencia", atual.providencia).put("dadosConta", atual.conta.nome + " - ");
            case "logout":
                unidade.online = false;
                return push("logout_manual", unidade.empresa, unidade, "Central informa", "Logout feito pela central");
            default:
                return null;
        }
    }

    private Acionamento novoAcionamento(Conta conta, Unidade unidade, JSONArray eventos, boolean urgente, String msgAcionamento) {
        Acionamento acionamento = new Acionamento();
        acionamento.providencia = String.valueOf(proximaProvidencia++);
        acionamento.conta = conta;
        acionamento.unidade = unidade;
        acionamento.eventos = eventos;
        acionamento.urgente = urgente;
        acionamento.msgAcionamento = msgAcionamento;
        acionamentos.put(acionamento.providencia, acionamento);
        unidade.status = "A";
        return acionamento;
    }

    private void enfileirar(Conta conta, String nomeFila, String evento, boolean urgente) {
        Pendente pendente = new Pendente();
        pendente.idFilaInspecao = proximoIdFila++;
        pendente.conta = conta;
        pendente.fila = nomeFila;
        pendente.evento = evento;
        pendente.urgente = urgente;
        fila.add(pendente);
    }

    private static String eventoPrincipal(Acionamento acionamento) {
        return acionamento.eventos.length() > 0 ? acionamento.eventos.optJSONObject(0).optString("evento") : "Disparo de alarme";
    }

    private static JSONObject evento(String nome) throws JSONException {
        return new JSONObject().put("dataHora", agora()).put("evento", nome).put("particao", "Partição 1")
                .put("zona", "Zona 1").put("usuario", "Sistema");
    }

    /**
     * Push data for the units of a company, or for one unit when it is named.
     */
    private static JSONObject push(String acao, Empresa empresa, Unidade unidade, String title, String message) throws JSONException {
        JSONObject push = new JSONObject().put("acao", acao).put("title", title).put("message", message).put("empresa", empresa.id);
        return unidade == null ? push : push.put("unidade", unidade.id);
    }

    /**
     * The push data of an alarm, with the keys PushController reads, all as text.
     */
    private static JSONObject pushAcionamento(Acionamento acionamento) throws JSONException {
        Conta conta = acionamento.conta;
        JSONArray alarmes = new JSONArray();
        for (int i = 0; i < acionamento.eventos.length(); i++) {
            JSONObject e = acionamento.eventos.getJSONObject(i);
            alarmes.put(new JSONObject().put("evento", e.getString("evento")).put("particao", e.getString("particao"))
                    .put("zona", e.getString("zona")).put("usuario", e.getString("usuario")));
        }
        return push("acionamento", conta.empresa, acionamento.unidade, "Acionamento", conta.nome + ": " + eventoPrincipal(acionamento))
                .put("providencia", acionamento.providencia)
                .put("nomeConta", conta.nome).put("rua", conta.rua).put("bairro", conta.bairro).put("cidade", conta.cidade)
                .put("latitude", Double.isNaN(conta.latitude) ? "" : String.valueOf(conta.latitude))
                .put("longitude", Double.isNaN(conta.longitude) ? "" : String.valueOf(conta.longitude))
                .put("chave", conta.chave).put("informarEnderecoAcionamentoInspecao", "true")
                .put("msgAcionamento", acionamento.msgAcionamento).put("acionamentoUrgente", String.valueOf(acionamento.urgente))
                .put("alarmes", alarmes.toString()).put("dadosConta", conta.nome + " - ");
    }

    static double distanciaMetros(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String agora() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("pt", "BR")).format(new Date());
    }

    /**
     * What the server keeps of a unit, for whoever plays the central to check: its status and
     * position, whether it is online, and its registration.
     */
    public synchronized Map<String, Object> unidade(String id) {
        Unidade unidade = unidades.get(id);
        Map<String, Object> estado = new LinkedHashMap<>();
        estado.put("online", unidade.online);
        estado.put("status", unidade.status);
        estado.put("motivoIndisponibilidade", unidade.motivoIndisponibilidade);
        estado.put("km", unidade.km);
        estado.put("fotoKm", unidade.fotoKm);
        estado.put("registration", unidade.registration);
        estado.put("latitude", unidade.latitude);
        estado.put("longitude", unidade.longitude);
        estado.put("alarmesGps", unidade.alarmesGps);
        estado.put("pushesRecebidos", new ArrayList<>(unidade.pushesRecebidos));
        return estado;
    }

    /**
     * What the server keeps of an alarm: its state, checklist, description, the inspector's
     * messages and the photos received.
     */
    public synchronized Map<String, Object> acionamento(String providencia) {
        Acionamento acionamento = acionamentos.get(providencia);
        Map<String, Object> estado = new LinkedHashMap<>();
        estado.put("estado", acionamento.estado);
        estado.put("dadosVistoria", acionamento.dadosVistoria);
        estado.put("descricao", acionamento.descricao);
        estado.put("motivo", acionamento.motivo);
        estado.put("mensagensInspetor", new ArrayList<>(acionamento.mensagensInspetor));
        estado.put("fotos", new ArrayList<>(acionamento.fotos));
        return estado;
    }
}
