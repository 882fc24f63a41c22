/*
 * Holds the app-wide constants: permission and request codes, the GPS service interval, server
 * endpoints, intent action names and notification channel ids and names. Action strings are
 * matching keys between whoever sends an intent and whoever registers for it, so changing one
 * value silently breaks that pairing. AlarmReceiver uses ACTION_GET_POSITION, and
 * PowerSaveModeReceiver posts on ANDROID_CHANNEL_ID_BACKGROUND.
 */
package br.com.tallevel.somaseg.inspetor;

public final class Constants {
    /**
     * This is a boxed Integer. Compared with an int it unboxes, but == against another Integer
     * compares references, and 1012 lies outside the small range that Integer.valueOf caches.
     */
    public static final Integer CHECK_LOCATION_SETTINGS = 1012;
    /**
     * The permission codes 101, 102 and 105 differ, so a permission result callback can tell them
     * apart by code.
     */
    public static final int CAMERA_PERMISSION = 102;
    public static final String DBPASSWORD = "dEkPOXBji0QRP950QBNN3s==";
    public static final String DBUSERNAME = "vS0vQB0Ia/AYFw+XT68BMA==";
    public static final int GPS_PERMISSION = 101;
    /**
     * Same text as BuildConfig.HOST, but written as a separate literal, so editing one leaves the
     * other unchanged.
     */
    public static final String HOST = "10.0.0.151";
    /**
     * Milliseconds: 180000 / 1000 = 180 s, which is 3 minutes.
     */
    public static final long INTERVAL_GPS_SERVICE = 180000L;
    public static final int NOTIFICATION_PERMISSION = 105;
    /**
     * Same text as BuildConfig.URL, and likewise a separate literal.
     */
    public static final String URL = "https://www.servidor-central.example";
    /**
     * Every endpoint below is built from URL, so changing URL moves them all together; the
     * URL_GET_URL_VIGILLARE endpoint is the only one on a separate host.
     */
    public static final String URL_LOGIN = URL + "/acionamento/loginInspetor";
    /**
     * URL is a compile-time constant, so each concatenated endpoint is one too and gets inlined
     * into the classes that use it. A change to URL only reaches classes that are recompiled with
     * it.
     */
    public static final String URL_ACIONAMENTO = URL + "/acionamento/inspetor";
    public static final String URL_STATUS_ACIONAMENTO = URL + "/acionamento/status";
    public static final String URL_STATUS_UNIDADE = URL + "/unidadeinspecao/status";
    public static final String URL_CONFIRMAR_ACIONAMENTO = URL + "/acionamento/confirmar";
    public static final String URL_ACIONAR_TROCA_ACIONAMENTO = URL + "/acionamento/acionarTrocaAcionamento";
    public static final String URL_POSITION = URL + "/acionamento/posicao";
    public static final String URL_TROCAR_ACIONAMENTO = URL + "/acionamento/trocarAcionamentoNovo";
    public static final String URL_DATAHORA_PUSH = URL + "/acionamento/armazenarDataHora";
    public static final String URL_ALARME_GPS = URL + "/acionamento/AlarmeGps";
    public static final String URL_REGID = URL + "/acionamento/regIdInspetor";
    public static final String URL_SEND_FOTO = URL + "/acionamento/sendFoto";
    public static final String URL_GET_MENSAGEM_MONITOR = URL + "/acionamento/getMensagemMonitor";
    public static final String URL_ACIONAMENTOS_PENDENTES_OBSERVACAO = URL + "/acionamento/getAcionamentosPendentes";
    public static final String URL_GET_URL_VIGILLARE = "https://api-gateway.example/default/getUrlVigillare";
    public static final String URL_GET_EVENTO_PROVIDENCIA = URL + "/acionamento/getEventoProvidencia";
    public static final String URL_LOGOUT = URL + "/acionamento/logoutInspetor";
    /**
     * Same text as BuildConfig.APPLICATION_ID. Action and channel ids are built from it, so
     * ACTION_GET_POSITION, for example, is "br.com.tallevel.somaseg.inspetor.action.GET_POSITION".
     */
    public static final String PACKAGE_NAME = "br.com.tallevel.somaseg.inspetor";
    public static final String AWS_ARN = "YOUR_AWS_SNS_PLATFORM_ARN";
    public static final String AWS_COGNITO = "YOUR_AWS_COGNITO_POOL_ID";

    /**
     * The HTTP actions mostly come as SEND/RECEIVE pairs named after the same operation. The
     * sender and the receiver must use the matching constant, not a retyped string.
     */
    public static final String ACTION_RECEIVE_HTTP_LOGIN = PACKAGE_NAME + ".action.RECEIVE_HTTP_LOGIN";
    public static final String ACTION_SEND_HTTP_LOGIN = PACKAGE_NAME + ".action.SEND_HTTP_LOGIN";
    public static final String ACTION_RECEIVE_HTTP_ACIONAMENTO = PACKAGE_NAME + ".action.RECEIVE_HTTP_ACIONAMENTO";
    public static final String ACTION_SEND_HTTP_ACIONAMENTO = PACKAGE_NAME + ".action.SEND_HTTP_ACIONAMENTO";
    public static final String ACTION_SEND_HTTP_STATUS_UNIDADE = PACKAGE_NAME + ".action.SEND_HTTP_STATUS_UNIDADE";
    public static final String ACTION_RECEIVE_HTTP_STATUS_UNIDADE = PACKAGE_NAME + ".action.RECEIVE_HTTP_STATUS_UNIDADE";
    public static final String ACTION_SEND_HTTP_CONFIRMAR_ACIONAMENTO = PACKAGE_NAME + ".action.SEND_HTTP_CONFIRMAR_ACIONAMENTO";
    public static final String ACTION_RECEIVE_HTTP_CONFIRMAR_ACIONAMENTO = PACKAGE_NAME + ".action.RECEIVE_HTTP_CONFIRMAR_ACIONAMENTO";
    public static final String ACTION_SEND_HTTP_TROCAR_ACIONAMENTO = PACKAGE_NAME + ".action.SEND_HTTP_TROCAR_ACIONAMENTO";
    public static final String ACTION_RECEIVE_HTTP_TROCAR_ACIONAMENTO = PACKAGE_NAME + ".action.RECEIVE_HTTP_TROCAR_ACIONAMENTO";
    public static final String ACTION_RECEIVE_HTTP_DATAHORA_PUSH = PACKAGE_NAME + ".action.RECEIVE_HTTP_DATAHORA_PUSH";
    public static final String ACTION_SEND_HTTP_DATAHORA_PUSH = PACKAGE_NAME + ".action.SEND_HTTP_DATAHORA_PUSH";
    public static final String ACTION_SEND_HTTP_POSITION = PACKAGE_NAME + ".action.SEND_HTTP_POSITION";
    public static final String ACTION_RECEIVE_HTTP_POSITION = PACKAGE_NAME + ".action.RECEIVE_HTTP_POSITION";
    public static final String ACTION_SEND_HTTP_ALARME_GPS = PACKAGE_NAME + ".action.SEND_HTTP_ALARME_GPS";
    public static final String ACTION_RECEIVE_HTTP_ALARME_GPS = PACKAGE_NAME + ".action.RECEIVE_HTTP_ALARME_GPS";
    public static final String ACTION_RECEIVE_HTTP_REGID = PACKAGE_NAME + ".action.RECEIVE_HTTP_REGID";
    public static final String ACTION_SEND_HTTP_REGID = PACKAGE_NAME + ".action.SEND_HTTP_REGID";
    public static final String ACTION_SEND_HTTP_STATUS_ACIONAMENTO = PACKAGE_NAME + ".action.SEND_HTTP_STATUS_ACIONAMENTO";
    public static final String ACTION_RECEIVE_HTTP_STATUS_ACIONAMENTO = PACKAGE_NAME + ".action.RECEIVE_HTTP_STATUS_ACIONAMENTO";
    public static final String ACTION_RECEIVE_HTTP_LOGOUT = PACKAGE_NAME + ".action.RECEIVE_HTTP_LOGOUT";
    public static final String ACTION_SEND_HTTP_LOGOUT = PACKAGE_NAME + ".action.SEND_HTTP_LOGOUT";
    /**
     * These values contain "action.ACTION_" with the word repeated, so any receiver that matches a
     * literal instead of the constant must copy it exactly.
     */
    public static final String ACTION_RECEIVE_PUSH = PACKAGE_NAME + ".action.ACTION_RECEIVE_PUSH";
    public static final String ACTION_RECEIVE_LOGOUT_MANUAL = PACKAGE_NAME + ".action.ACTION_RECEIVE_LOGOUT_MANUAL";

    /**
     * AlarmReceiver sends this one through LocalBroadcastManager with the extras "empresa",
     * "unidade" and "inspetor".
     */
    public static final String ACTION_GET_POSITION = PACKAGE_NAME + ".action.GET_POSITION";
    /**
     * Like ACTION_RECEIVE_PUSH, the sound actions repeat "ACTION_" inside their values.
     */
    public static final String ACTION_STOP_SOUND = PACKAGE_NAME + ".action.ACTION_STOP_SOUND";
    public static final String ACTION_PLAY_SOUND = PACKAGE_NAME + ".action.ACTION_PLAY_SOUND";
    public static final String ACTION_SEND_HTTP_SEND_FOTO = PACKAGE_NAME + ".action.SEND_HTTP_SEND_FOTO";
    public static final String ACTION_RECEIVE_HTTP_SEND_FOTO = PACKAGE_NAME + ".action.RECEIVE_HTTP_SEND_FOTO";
    public static final String ACTION_SEND_HTTP_GET_MENSAGEM_MONITOR = PACKAGE_NAME + ".action.SEND_HTTP_GET_MENSAGEM_MONITOR";
    public static final String ACTION_RECEIVE_HTTP_GET_MENSAGEM_MONITOR = PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_MENSAGEM_MONITOR";
    public static final String ACTION_SEND_HTTP_GET_ACIONAMENTOS_PENDENTES = PACKAGE_NAME + ".action.SEND_HTTP_GET_ACIONAMENTOS_PENDENTES";
    public static final String ACTION_RECEIVE_HTTP_GET_ACIONAMENTOS_PENDENTES = PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ACIONAMENTOS_PENDENTES";

    /**
     * Splitting the declaration across lines changes nothing: the value is still a single constant
     * string.
     */
    public static final String ACTION_SEND_HTTP_TROCAR_ACIONAMENTO_OBSERVACAO =
        PACKAGE_NAME + ".action.SEND_HTTP_TROCAR_ACIONAMENTO_OBSERVACAO";
    public static final String ACTION_RECEIVE_HTTP_TROCAR_ACIONAMENTO_OBSERVACAO =
        PACKAGE_NAME + ".action.RECEIVE_HTTP_TROCAR_ACIONAMENTO_OBSERVACAO";
    public static final String ACTION_SEND_HTTP_GET_ACIONAMENTOS_OBSERVACAO =
        PACKAGE_NAME + ".action.SEND_HTTP_GET_ACIONAMENTOS_OBSERVACAO";
    public static final String ACTION_RECEIVE_HTTP_GET_ACIONAMENTOS_OBSERVACAO =
        PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ACIONAMENTOS_OBSERVACAO";

    public static final String ACTION_SEND_HTTP_ACIONAR_TROCA_ACIONAMENTO =
        PACKAGE_NAME + ".action.SEND_HTTP_ACIONAR_TROCA_ACIONAMENTO";
    public static final String ACTION_RECEIVE_HTTP_ACIONAR_TROCA_ACIONAMENTO =
            PACKAGE_NAME + ".action.RECEIVE_HTTP_ACIONAR_TROCA_ACIONAMENTO";

    public static final String ACTION_SEND_HTTP_GET_EVENTO_PROVIDENCIA =
            PACKAGE_NAME + ".action.SEND_HTTP_GET_EVENTO_PROVIDENCIA";
    public static final String ACTION_RECEIVE_HTTP_GET_EVENTO_PROVIDENCIA =
            PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_EVENTO_PROVIDENCIA";

    /**
     * This action has no SEND counterpart declared here, unlike the other HTTP actions.
     */
    public static final String ACTION_RECEIVE_HTTP_GET_URL_VIGILLARE =
        PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_URL_VIGILLARE";
    public static final String ACTION_RECUPEROU_TOKEN_AWS =
        PACKAGE_NAME + ".action.RECUPEROU_TOKEN_AWS";
    public static final String ACTION_RECUPEROU_TOKEN_PUSHY =
        PACKAGE_NAME + ".action.RECUPEROU_TOKEN_PUSHY";
    public static final String ACTION_GET_TOKEN_AWS =
        PACKAGE_NAME + ".action.GET_TOKEN_AWS";
    public static final String ACTION_GET_TOKEN_PUSHY =
        PACKAGE_NAME + ".action.GET_TOKEN_PUSHY";

    /**
     * Channel ids are built from PACKAGE_NAME, while the display names are fixed text.
     * PowerSaveModeReceiver repeats ANDROID_CHANNEL_NAME_BACKGROUND's text as its own literal.
     */
    public static final String ANDROID_CHANNEL_ID_LIBERACAO = PACKAGE_NAME + ".LIBERACAO";
    public static final String ANDROID_CHANNEL_NAME_LIBERACAO = "Liberação e cancelamento";
    public static final String ANDROID_CHANNEL_ID_BACKGROUND = PACKAGE_NAME + ".BACKGROUND";
    public static final String ANDROID_CHANNEL_NAME_BACKGROUND = "Atualizar informações em segundo plano";
    /**
     * This id has no matching name constant, unlike the other three channels.
     */
    public static final String ANDROID_CHANNEL_ID_ALARME_OLD = PACKAGE_NAME + ".ALARME";
    public static final String ANDROID_CHANNEL_ID_ACIONAMENTO = PACKAGE_NAME + ".ACIONAMENTO";
    public static final String ANDROID_CHANNEL_NAME_ACIONAMENTO = "Acionamentos";
    public static final String ANDROID_CHANNEL_ID_MENSAGEM = PACKAGE_NAME + ".MENSAGEM";
    public static final String ANDROID_CHANNEL_NAME_MENSAGEM = "Mensagens e outros";

    /**
     * Boxed like CHECK_LOCATION_SETTINGS, with the same reference caveat for ==. 1011 and 1012
     * differ, so their results can be told apart.
     */
    public static final Integer UPDATE_REQUEST_CODE = 1011;
}
