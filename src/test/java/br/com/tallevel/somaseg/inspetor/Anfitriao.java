package br.com.tallevel.somaseg.inspetor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import central.ServidorCentral;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the app's host under Robolectric: the phone (permissions, GPS, sounds), Android's part in
 * starting services and activities, and the push service that hands the central's pushes to the
 * app. The central server is its stand-in from stubs/, reached through "servidor.url".
 */
public class Anfitriao {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServidorCentral servidor;
    private final Map<String, ServiceController<? extends Service>> servicos = new HashMap<>();
    private final List<ActivityController<?>> atividades = new ArrayList<>();
    private final AtomicInteger emSegundoPlano = new AtomicInteger();
    private final ExecutorService segundoPlano = Executors.newCachedThreadPool();
    private int pedidosHttp;
    private int respostasHttp;
    private int proximoStartId = 1;

    public Anfitriao() throws Exception {
        this(dadosDoServidor());
    }

    /**
     * The central server's seed data, from stubs/servidor/dados.json.
     */
    public static String dadosDoServidor() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/servidor/dados.json")), StandardCharsets.UTF_8);
    }

    public Anfitriao(String dados) throws Exception {
        // Each test is a new process: what the libraries keep in static fields must not outlive
        // the last test's application (LocalBroadcastManager's instance, FileProvider's roots).
        Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        Field raizes = FileProvider.class.getDeclaredField("sCache");
        raizes.setAccessible(true);
        ((Map<?, ?>) raizes.get(null)).clear();

        servidor = new ServidorCentral(dados);
        servidor.iniciar(0);
        System.setProperty("servidor.url", servidor.endereco());

        for (int som : new int[]{R.raw.beep, R.raw.acionamento, R.raw.cancelamento}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + som),
                    new ShadowMediaPlayer.MediaInfo(600, 0));
        }

        // The app's AsyncTasks run on the phone's threads; the host counts them to know when they end.
        ShadowPausedAsyncTask.overrideExecutor(tarefa -> {
            emSegundoPlano.incrementAndGet();
            segundoPlano.execute(() -> {
                try {
                    tarefa.run();
                } finally {
                    emSegundoPlano.decrementAndGet();
                }
            });
        });

        IntentFilter respostas = new IntentFilter();
        for (Field campo : Constants.class.getFields()) {
            if (campo.getName().startsWith("ACTION_RECEIVE_HTTP_")) {
                respostas.addAction((String) campo.get(null));
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // GpsService also sends some of these actions itself, addressed to MainActivity.
                if (intent.getComponent() == null) {
                    respostasHttp++;
                }
            }
        }, respostas);
    }

    /**
     * The user has allowed location and notifications, and the phone's GPS is on.
     */
    public Anfitriao permitirTudo() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return this;
    }

    /**
     * The user leaves the app: every screen goes to the background.
     */
    public void sairDoApp() {
        for (ActivityController<?> atividade : atividades) {
            parar(atividade);
        }
        processar();
    }

    public void encerrar() {
        fecharTodas();
        for (ServiceController<? extends Service> servico : servicos.values()) {
            servico.destroy();
        }
        servidor.parar();
        segundoPlano.shutdownNow();
        System.clearProperty("servidor.url");
    }

    /**
     * The device's GPS reports this position.
     */
    public void posicao(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        processar();
    }

    /**
     * The system fires the next alarm that the app scheduled, as its time comes.
     */
    public void dispararAlarme() {
        AlarmManager alarmes = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarme = shadowOf(alarmes).peekNextScheduledAlarm();
        if (alarme == null) {
            throw new AssertionError("nenhum alarme agendado");
        }
        shadowOf(alarmes).fireAlarm(alarme);
        processar();
    }

    /**
     * Runs what the app has set going until it rests: the main thread's queue, the services it
     * started or stopped, and the answers of the central server to its requests.
     */
    public void processar() {
        long limite = System.currentTimeMillis() + 20000;
        int calmas = 0;
        while (calmas < 3 && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean trabalhou = servicos() | fecharTerminadas();
            if (trabalhou || respostasHttp < pedidosHttp || emSegundoPlano.get() > 0) {
                calmas = 0;
            } else {
                calmas++;
            }
            dormir(calmas == 0 ? 10 : 30);
        }
        if (respostasHttp < pedidosHttp) {
            throw new AssertionError("o servidor não respondeu a tempo");
        }
    }

    /**
     * Android destroys the screens that finished.
     */
    private boolean fecharTerminadas() {
        boolean trabalhou = false;
        for (ActivityController<?> atividade : atividades) {
            if (atividade.get().isFinishing() && !atividade.get().isDestroyed()) {
                parar(atividade);
                atividade.destroy();
                trabalhou = true;
            }
        }
        return trabalhou;
    }

    private boolean servicos() {
        boolean trabalhou = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> servico = servicos.remove(intent.getComponent().getClassName());
            if (servico != null) {
                servico.destroy();
            }
            trabalhou = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String classe = intent.getComponent().getClassName();
            ServiceController<? extends Service> servico = servicos.get(classe);
            if (servico == null) {
                servico = Robolectric.buildService(classeDe(intent, Service.class), intent).create();
                servicos.put(classe, servico);
            }
            if (classe.equals(HttpService.class.getName())) {
                pedidosHttp++;
            }
            servico.withIntent(intent).startCommand(0, proximoStartId++);
            trabalhou = true;
        }
        return trabalhou;
    }

    /**
     * The class of the component that this explicit Intent names.
     */
    private static <T> Class<? extends T> classeDe(Intent intent, Class<T> tipo) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(tipo);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean servicoAtivo(Class<? extends Service> classe) {
        return servicos.containsKey(classe.getName());
    }

    public <T extends Service> T servico(Class<T> classe) {
        return classe.cast(servicos.get(classe.getName()).get());
    }

    /**
     * Opens an activity as Android would for this Intent, up to resumed and visible.
     */
    public <T extends Activity> T abrir(Class<T> classe, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // The new screen starts a task of its own: the screens that were open are destroyed.
            fecharTodas();
        }
        ActivityController<T> controle = Robolectric.buildActivity(classe, intent).setup();
        atividades.add(controle);
        processar();
        return controle.get();
    }

    /**
     * The user leaves this screen and comes back to it.
     */
    public void voltar(Activity activity) {
        ActivityController<?> atividade = controle(activity);
        parar(atividade);
        atividade.restart().resume();
        processar();
    }

    /**
     * Android builds this screen anew, as on a change of configuration; returns the new one.
     */
    public Activity recriar(Activity activity) {
        ActivityController<?> atividade = controle(activity);
        atividade.recreate();
        processar();
        return atividade.get();
    }

    private ActivityController<?> controle(Activity activity) {
        for (ActivityController<?> atividade : atividades) {
            if (atividade.get() == activity) {
                return atividade;
            }
        }
        throw new AssertionError("tela desconhecida");
    }

    private void fecharTodas() {
        for (ActivityController<?> atividade : atividades) {
            if (!atividade.get().isDestroyed()) {
                parar(atividade);
                atividade.destroy();
            }
        }
    }

    private static void parar(ActivityController<?> atividade) {
        Lifecycle.State estado = ((LifecycleOwner) atividade.get()).getLifecycle().getCurrentState();
        if (estado == Lifecycle.State.RESUMED) {
            atividade.pause();
        }
        if (estado.isAtLeast(Lifecycle.State.STARTED)) {
            atividade.stop();
        }
    }

    public <T extends Activity> T abrir(Class<T> classe) {
        return abrir(classe, new Intent(app, classe));
    }

    /**
     * Opens the activity that this explicit Intent names.
     */
    public Activity abrir(Intent intent) {
        return abrir(classeDe(intent, Activity.class), intent);
    }

    /**
     * Follows the screen that this activity started last, opening it.
     */
    public Activity seguir(Activity origem) {
        Intent proxima = shadowOf(origem).getNextStartedActivity();
        if (proxima == null) {
            throw new AssertionError(origem.getClass().getSimpleName() + " não abriu outra tela");
        }
        return abrir(proxima);
    }

    /**
     * The monitoring central does something (a /central/ path of the server); its answer is the
     * push data it sends.
     */
    public JSONObject central(String acao, String... campos) throws Exception {
        return postar("/central/" + acao, campos);
    }

    /**
     * A request to the central server from outside the app, as another phone would send it.
     */
    public JSONObject postar(String caminho, String... campos) throws Exception {
        StringBuilder formulario = new StringBuilder();
        for (int i = 0; i < campos.length; i += 2) {
            formulario.append(i == 0 ? "" : "&").append(campos[i]).append('=').append(URLEncoder.encode(campos[i + 1], "UTF-8"));
        }
        HttpURLConnection conexao = (HttpURLConnection) new URL(servidor.endereco() + caminho).openConnection();
        conexao.setDoOutput(true);
        try (OutputStream saida = conexao.getOutputStream()) {
            saida.write(formulario.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(conexao.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The push service delivers this data to the app as a "pushy.me" broadcast.
     */
    public void push(JSONObject dados) throws Exception {
        app.sendBroadcast(comDados(new Intent("pushy.me").setClass(app, PushReceiver.class), dados));
        processar();
    }

    /**
     * The Intent with the push data as its text extras, as the push services hand them over.
     */
    public static Intent comDados(Intent intent, JSONObject dados) throws Exception {
        for (Iterator<String> chaves = dados.keys(); chaves.hasNext(); ) {
            String chave = chaves.next();
            intent.putExtra(chave, dados.getString(chave));
        }
        return intent;
    }

    /**
     * Clicks the visible button with this text.
     */
    public void clicar(Activity activity, String texto) {
        clicar(activity.getWindow().getDecorView(), texto);
    }

    /**
     * Clicks the visible button with this text inside this view.
     */
    public void clicar(View raiz, String texto) {
        View botao = buscar(raiz, texto);
        if (botao == null) {
            throw new AssertionError("sem botão " + texto);
        }
        botao.performClick();
        processar();
    }

    public static View buscar(View view, String texto) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(texto) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View achado = buscar(((ViewGroup) view).getChildAt(i), texto);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    /**
     * The push arrives through Firebase: its service gets the data as a messaging event.
     */
    public void pushFirebase(JSONObject dados) throws Exception {
        app.startService(comDados(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFirebaseMessagingService.class), dados));
        processar();
    }

    public static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The dialog on screen, if any.
     */
    public static Dialog dialogo() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return dialogo != null && dialogo.isShowing() ? dialogo : null;
    }

    /**
     * The texts that can be seen in a view tree, in order.
     */
    public static List<String> textos(View raiz) {
        List<String> textos = new ArrayList<>();
        juntarTextos(raiz, textos);
        return textos;
    }

    private static void juntarTextos(View view, List<String> textos) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            textos.add(((TextView) view).getText().toString());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            textos.add("[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                juntarTextos(((ViewGroup) view).getChildAt(i), textos);
            }
        }
    }
}
