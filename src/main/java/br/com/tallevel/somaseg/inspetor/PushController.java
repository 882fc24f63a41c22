/*
 * Turns an incoming push, given either as the extras of a broadcast Intent or as the data map of a
 * Firebase RemoteMessage, into a flat string map and dispatches on its "acao" value. Each branch
 * updates shared state in AppPreferences, a preference store that other screens also read. Four
 * actions report their arrival to HttpService through ArmazenarDataHoraPush. A branch then either
 * sends a local broadcast to the running UI, when MyLifecycleHandler reports the app in the
 * foreground, or posts a system notification that opens an activity. Nothing is processed unless
 * the preference "logado" exists and equals 1. Foreground paths ask SoundReceiver for a sound via
 * CreateCustomNotification, while background paths build a channel and an insistent notification
 * via CreateNotification.
 */
package br.com.tallevel.somaseg.inspetor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

public class PushController {
    /**
     * Set from the payload on each call and read only by tratarNotificacao, so it keeps the action
     * of the most recently handled push.
     */
    String acao;
    MediaPlayer mediaPlayer;

    /**
     * A non-null intent takes priority, and remoteMessage is then ignored. A payload without
     * "acao" makes the dispatch throw, which the outer catch logs, so no branch runs.
     */
    public void tratarNotificacao(Context context, Intent intent, RemoteMessage remoteMessage) {
        Map<String, String> params;
        String message;
        String title;
        String empresa;
        String unidade;
        String dadosConta;
        String providencia;
        try {
            // Starts as an empty map so that a call with neither source still has something to
            // read from.
            params = new HashMap<>();

            if (intent != null) {
                Bundle bundle = intent.getExtras();
                // Every extra is stored as a string: booleans become "true"/"false", and Integer
                // and Long values use toString. Anything else goes through getString, which
                // returns null for non-String values. For example, an Integer extra idConta=42
                // becomes "42" and is parsed back later with Integer.parseInt.
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    //Verificar o tipo do objeto
                    if (value instanceof Boolean) {
                        Boolean bolValue = bundle.getBoolean(key);
                        params.put(key, bolValue ? "true" : "false");
                    } else if (value instanceof Integer) {
                        Integer intValue = bundle.getInt(key);
                        params.put(key, intValue.toString());
                    } else if (value instanceof Long) {
                        Long longValue = bundle.getLong(key);
                        params.put(key, longValue.toString());
                    } else {
                        params.put(key, bundle.getString(key));
                    }
                }
            } else if (remoteMessage != null) {
                // The Firebase data map is used as it is, already keyed by string.
                params = remoteMessage.getData();
            }

            acao = params.get("acao");
            message = params.get("message");
            title = params.get("title");
            empresa = params.get("empresa");
            unidade = params.get("unidade");
            dadosConta = params.get("dadosConta");

            // Login gate: the key must exist and hold 1, otherwise the push is dropped before any
            // state change or notification.
            AppPreferences appPreferences = new AppPreferences(context);
            if (!appPreferences.contains("logado"))
                return;

            if (appPreferences.getInt("logado", 0) != 1)
                return;

            if (acao.equals("mensagem")) {

                // The arrival is reported before any UI decision, so it is logged whether the app
                // is in the foreground or not.
                ArmazenarDataHoraPush(context, acao, params.get("providencia"), empresa, unidade);
                String tipoMensagem = params.get("tipo");

                // Foreground: the message goes straight to the UI through a local broadcast, and
                // SoundReceiver plays sound type 3.
                if (MyLifecycleHandler.isApplicationInForeground()) {
                    Intent broadcastMessage = new Intent("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                    broadcastMessage.putExtra("acao", "mensagem");
                    broadcastMessage.putExtra("message", message);
                    broadcastMessage.putExtra("dadosContaPush", dadosConta);
                    broadcastMessage.putExtra("tipoMensagem", tipoMensagem);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastMessage);

                    CreateCustomNotification(context, 3);

                } else {

                    // A failure to store these values is only logged, and the notification below
                    // is still posted.
                    try {
                        appPreferences.put("messageCentral", message);
                        appPreferences.put("tipoMensagemPush", tipoMensagem);
                        appPreferences.put("dadosContaPush", dadosConta);
                    } catch (Exception ex) {
                        Log.e(getClass().getSimpleName(), "[PushController] Houve um erro ao salvar as informações - PushReceiver");
                        Log.e(getClass().getSimpleName(), ex.getMessage());
                    }

                    // Flags start MainActivity as a new task and clear whatever back stack already
                    // existed.
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Uses notification id 1, which is shared with liberacao, cancelamento and
                    // acionamento, so any of them replaces the one currently shown. tipo 3 selects
                    // the "Mensagens e outros" channel.
                    CreateNotification(context, mainIntent, title, message, 1, 3);
                }

            } else if (acao.equals("liberacao")) {

                // salvou becomes true only after every write below succeeds. A mismatch or an
                // exception leaves it false, and then no broadcast, sound or notification follows.
                boolean salvou = false;
                providencia = "";
                try {
                    String providenciaPush = params.get("providencia");
                    // The stored value is read before it is cleared below. It is kept for the
                    // broadcast, which therefore carries the matched providencia.
                    providencia = appPreferences.getString("providencia", "");

                    ArmazenarDataHoraPush(context, acao, providenciaPush, empresa, unidade);

                    // Acts only when the push refers to the activation held locally. Example:
                    // stored "123" and pushed "123" clears the state; pushed "456" changes
                    // nothing. If nothing is stored, the default "" never equals a real id.
                    if (providencia.equals(providenciaPush)) {
                        // Clears the activation flags and raises the waiting-for-liberation flag
                        // together with its account data. The cancelation pair is reset, so only
                        // one of the two waiting states is set at a time.
                        appPreferences.put("acionada", 0);
                        appPreferences.put("ancorada", 0);
                        appPreferences.put("aceitou", 0);
                        appPreferences.put("aguardandoConfirmacaoCancelamentoInspetor", 0);
                        appPreferences.put("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush", "");
                        appPreferences.put("aguardandoConfirmacaoLiberacaoInspetor", 1);
                        appPreferences.put("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush", dadosConta);

                        // Wiping the address and the stored providencia means a repeated liberacao
                        // for the same id no longer matches.
                        appPreferences.put("nomeConta", "");
                        appPreferences.put("rua", "");
                        appPreferences.put("bairro", "");
                        appPreferences.put("cidade", "");
                        appPreferences.put("latitude", "");
                        appPreferences.put("longitude", "");
                        appPreferences.put("providencia", "");
                        appPreferences.put("alarmes", "");
                        appPreferences.put("chave", "");
                        appPreferences.put("informarEnderecoAcionamentoInspecao", true);
                        appPreferences.put("msgAcionamento", "");
                        appPreferences.put("acionamentoUrgente", false);
                        salvou = true;
                    }
                } catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), "[PushController] Houve um erro ao salvar as informações - PushReceiver");
                    Log.e(getClass().getSimpleName(), ex.getMessage());
                }

                if (MyLifecycleHandler.isApplicationInForeground()) {

                    if (salvou) {
                        Intent broadcastMessage = new Intent("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                        broadcastMessage.putExtra("acao", "liberacao");
                        broadcastMessage.putExtra("providencia", providencia);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastMessage);

                        // Sound type 2 is shared by liberacao and cancelamento.
                        CreateCustomNotification(context,2);
                    }

                } else {

                    // The login checks repeat the earlier gate. The notification is posted only
                    // when the state was actually changed.
                    if (salvou && appPreferences.contains("logado")) {
                        if (appPreferences.getInt("logado", 0) == 1) {
                            Intent alarmeIntent = new Intent(context, AlarmeActivity.class);
                            alarmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            // tipo 2 selects the "Liberação e cancelamento" channel.
                            CreateNotification(context, alarmeIntent, title, message, 1, 2);
                        } else {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, loginIntent, title, message, 1, 2);
                        }
                    }
                }

            } else if (acao.equals("cancelamento")) {

                // Mirrors liberacao, but here the cancelation waiting flag is raised and the
                // liberation pair is cleared.
                boolean salvou = false;
                providencia = "";

                try {
                    String providenciaPush = params.get("providencia");
                    providencia = appPreferences.getString("providencia", "");

                    ArmazenarDataHoraPush(context, acao, providenciaPush, empresa, unidade);

                    // The same rule applies: an empty or different providencia leaves the state
                    // untouched and shows nothing.
                    if (providencia.equals(providenciaPush)) {
                        appPreferences.put("acionada", 0);
                        appPreferences.put("ancorada", 0);
                        appPreferences.put("aceitou", 0);
                        appPreferences.put("aguardandoConfirmacaoCancelamentoInspetor", 1);
                        appPreferences.put("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush",dadosConta);
                        appPreferences.put("aguardandoConfirmacaoLiberacaoInspetor", 0);
                        appPreferences.put("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush","");

                        appPreferences.put("nomeConta", "");
                        appPreferences.put("rua", "");
                        appPreferences.put("bairro", "");
                        appPreferences.put("cidade", "");
                        appPreferences.put("latitude", "");
                        appPreferences.put("longitude", "");
                        appPreferences.put("providencia", "");
                        appPreferences.put("alarmes", "");
                        appPreferences.put("chave", "");
                        appPreferences.put("informarEnderecoAcionamentoInspecao", true);
                        appPreferences.put("msgAcionamento", "");
                        appPreferences.put("acionamentoUrgente", false);
                        salvou = true;
                    }
                } catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), "[PushController] Houve um erro ao salvar as informações - PushReceiver");
                    Log.e(getClass().getSimpleName(), ex.getMessage());
                }

                if (MyLifecycleHandler.isApplicationInForeground()) {

                    if (salvou) {
                        Intent broadcastMessage = new Intent("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                        broadcastMessage.putExtra("acao", "cancelamento");
                        broadcastMessage.putExtra("providencia", providencia);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastMessage);

                        CreateCustomNotification(context,2);
                    }

                } else {

                    if (salvou && appPreferences.contains("logado")) {
                        if (appPreferences.getInt("logado", 0) == 1) {
                            Intent alarmeIntent = new Intent(context, AlarmeActivity.class);
                            alarmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, alarmeIntent, title, message, 1, 2);
                        } else {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, loginIntent, title, message, 1, 2);
                        }
                    }
                }

            } else if (acao.equals("acionamento")) {
                try {
                    // A new activation is stored without any comparison, overwriting whatever
                    // activation was held before.
                    ArmazenarDataHoraPush(context, acao, params.get("providencia"), empresa, unidade);

                    // acionada=1 with ancorada and aceitou reset marks a fresh, not-yet-accepted
                    // activation.
                    appPreferences.put("acionada", 1);
                    appPreferences.put("ancorada", 0);
                    appPreferences.put("aceitou", 0);
                    appPreferences.put("providencia", params.get("providencia"));
                    appPreferences.put("nomeConta", params.get("nomeConta"));
                    appPreferences.put("rua", params.get("rua"));
                    appPreferences.put("bairro", params.get("bairro"));
                    appPreferences.put("cidade", params.get("cidade"));
                    appPreferences.put("latitude", params.get("latitude"));
                    appPreferences.put("longitude", params.get("longitude"));
                    appPreferences.put("chave", params.get("chave"));
                    // Boolean.parseBoolean gives true only for "true", ignoring case. A missing
                    // value or anything else, such as "1", gives false.
                    appPreferences.put("informarEnderecoAcionamentoInspecao", Boolean.parseBoolean(params.get("informarEnderecoAcionamentoInspecao")));
                    appPreferences.put("msgAcionamento", params.get("msgAcionamento"));
                    appPreferences.put("acionamentoUrgente", Boolean.parseBoolean(params.get("acionamentoUrgente")));
                    appPreferences.put("alarmes", params.get("alarmes"));
                } catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), "[PushController] Houve um erro ao salvar as informações - PushReceiver");
                    Log.e(getClass().getSimpleName(), ex.getMessage());
                }

                // Unlike liberacao and cancelamento, the UI is alerted even if the writes above
                // failed. The broadcast carries only the action; the details are what was just
                // written to preferences.
                if (MyLifecycleHandler.isApplicationInForeground()) {
                    Intent broadcastMessage = new Intent("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                    broadcastMessage.putExtra("acao", "acionamento");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastMessage);

                    // Sound type 1 is used for new activations.
                    CreateCustomNotification(context,1);
                } else {
                    if (appPreferences.contains("logado")) {
                        if (appPreferences.getInt("logado", 0) == 1) {
                            Intent alarmeIntent = new Intent(context, AlarmeActivity.class);
                            alarmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            // tipo 1 selects the "Acionamentos" channel.
                            CreateNotification(context, alarmeIntent, title, message, 1, 1);
                        } else {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, loginIntent, title, message, 1, 1);
                        }
                    }
                }
            } else if (acao.equals("logout_manual")) {
                // Only a local broadcast is sent; there is no notification, whether or not the app
                // is in the foreground.
                Intent broadcastMessage = new Intent("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_LOGOUT_MANUAL");
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastMessage);
            } else if (acao.equals("acionamento_pendente")) {
                // Posted whether the app is in the foreground or not. It opens
                // TratamentoActivityNovo on tab 1 for the given account. A missing or non-numeric
                // idConta makes parseInt throw, and the outer catch drops the push.
                int tab = 1;
                int idConta = Integer.parseInt(params.get("idConta"));
                Intent alarmeIntent = new Intent(context, TratamentoActivityNovo.class);
                alarmeIntent.putExtra("tab", tab);
                alarmeIntent.putExtra("idConta", idConta);
                alarmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Id 3 is shared with acionamento_observacao, so the newer of the two replaces the
                // older. tipo 1 puts it on the "Acionamentos" channel.
                CreateNotification(context, alarmeIntent, title, message, 3, 1);
            } else if (acao.equals("acionamento_observacao")) {
                // Same as the pending case, but it opens tab 2.
                int tab = 2;
                int idConta = Integer.parseInt(params.get("idConta"));
                Intent alarmeIntent = new Intent(context, TratamentoActivityNovo.class);
                alarmeIntent.putExtra("tab", tab);
                alarmeIntent.putExtra("idConta", idConta);
                alarmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                CreateNotification(context, alarmeIntent, title, message, 3, 1);
            } else if (acao.equals("FALHA_CANCELAR")) {
                // Only the background case is handled here. In the foreground this action produces
                // nothing.
                if (!MyLifecycleHandler.isApplicationInForeground()) {
                    if (appPreferences.contains("logado")) {
                        if (appPreferences.getInt("logado", 0) == 1) {
                            Intent alarmeIntent = new Intent(context, MainActivity.class);
                            alarmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            // Id 4 is shared by all the failure and timeout actions, so only the
                            // latest of them stays visible.
                            CreateNotification(context, alarmeIntent, "Falha no deslocamento", "Não foi possível finalizar o atendimento atual", 4, 1);
                        } else {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, loginIntent, "Falha no deslocamento", "Não foi possível finalizar o atendimento atual", 4, 1);
                        }
                    }
                }
            } else if (acao.equals("FALHA_ACIONAR_DESLOCAR")) {
                // Foreground failure broadcasts carry just the action name and play no sound. The
                // text is chosen by the receiver, and the fixed text below is used only when
                // notifying in the background.
                if (MyLifecycleHandler.isApplicationInForeground()) {
                    Intent broadcastMessage = new Intent("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                    broadcastMessage.putExtra("acao", "FALHA_ACIONAR_DESLOCAR");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastMessage);
                } else {
                    if (appPreferences.contains("logado")) {
                        if (appPreferences.getInt("logado", 0) == 1) {
                            Intent alarmeIntent = new Intent(context, MainActivity.class);
                            alarmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, alarmeIntent, "Falha no deslocamento", "Não foi possível pegar o acionamento escolhido", 4, 1);
                        } else {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, loginIntent, "Falha no deslocamento", "Não foi possível pegar o acionamento escolhido", 4, 1);
                        }
                    }
                }
            } else if (acao.equals("FALHA_DADOS_DESLOCAR")) {
                // Same flow as FALHA_ACIONAR_DESLOCAR; only the action name and the fixed
                // notification text differ.
                if (MyLifecycleHandler.isApplicationInForeground()) {
                    Intent broadcastMessage = new Intent("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                    broadcastMessage.putExtra("acao", "FALHA_DADOS_DESLOCAR");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastMessage);
                } else {
                    if (appPreferences.contains("logado")) {
                        if (appPreferences.getInt("logado", 0) == 1) {
                            Intent alarmeIntent = new Intent(context, MainActivity.class);
                            alarmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, alarmeIntent, "Falha no deslocamento", "Não foi possível pegar o acionamento escolhido, o mesmo será redistribuído em instantes", 4, 1);
                        } else {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, loginIntent, "Falha no deslocamento", "Não foi possível pegar o acionamento escolhido, o mesmo será redistribuído em instantes", 4, 1);
                        }
                    }
                }
            } else if (acao.equals("TIMEOUT_DESLOCAR")) {
                // Same flow again, with text for a connection timeout.
                if (MyLifecycleHandler.isApplicationInForeground()) {
                    Intent broadcastMessage = new Intent("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                    broadcastMessage.putExtra("acao", "TIMEOUT_DESLOCAR");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastMessage);
                } else {
                    if (appPreferences.contains("logado")) {
                        if (appPreferences.getInt("logado", 0) == 1) {
                            Intent alarmeIntent = new Intent(context, MainActivity.class);
                            alarmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, alarmeIntent, "Falha no deslocamento", "Não foi possível se conectar para completar o deslocamento", 4, 1);
                        } else {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CreateNotification(context, loginIntent, "Falha no deslocamento", "Não foi possível se conectar para completar o deslocamento", 4, 1);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Catches anything the branches throw, such as a missing acao or a bad idConta, so a
            // bad push never leaves this method.
            Log.e(getClass().getSimpleName(), "PushController: Falha ao tratar mensagem push -> " + ex.getMessage());
        }
    }

    /**
     * Posts no system notification. It sends a local broadcast with action ACTION_PLAY_SOUND, and
     * tipo picks the sound: callers pass 1 for acionamento, 2 for liberacao and cancelamento, and
     * 3 for mensagem.
     */
    private void CreateCustomNotification(Context context, int tipo) {
        Intent intentSound = new Intent(context, SoundReceiver.class);
        intentSound.setAction("br.com.tallevel.somaseg.inspetor.action.ACTION_PLAY_SOUND");
        intentSound.putExtra("tipo", tipo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentSound);
    }

    /**
     * tipo picks the channel: 1 is Acionamentos, 2 is Liberação e cancelamento, and any other
     * value is Mensagens e outros. notificationId picks the slot that a later notify with the same
     * id replaces.
     */
    private void CreateNotification(Context context, Intent intent, String title, String description, int notificationId, int tipo) {
        String channelId;
        String channelName;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (tipo == 1) {
            channelId = "br.com.tallevel.somaseg.inspetor.ACIONAMENTO";
            channelName = "Acionamentos";
        } else if (tipo == 2) {
            channelId = "br.com.tallevel.somaseg.inspetor.LIBERACAO";
            channelName = "Liberação e cancelamento";
        } else {
            channelId = "br.com.tallevel.somaseg.inspetor.MENSAGEM";
            channelName = "Mensagens e outros";
        }

        // The channel is rebuilt on every call. Android applies sound and vibration only when a
        // channel id is first created, so later changes to these settings do not reach channels
        // that already exist on a device.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // The channel sound comes from SoundReceiver for the same tipo, so it matches the sound
        // played in the foreground for that kind of push.
        channel.setSound(SoundReceiver.getMediaPath(tipo, context), null);
        // The vibration pattern starts at once, vibrates for 3000 ms, then pauses for 500 ms.
        channel.setVibrationPattern(new long[]{0, 3000, 500});
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(description);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // Without an intent, tapping the notification only dismisses it.
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes pending intents for the same activity
            // share one identity, with extras ignored. A newer push therefore rewrites the extras
            // of an earlier one; for example, a second acionamento_pendente overwrites the first
            // idConta.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);
        }

        Notification notification = notificationBuilder.build();
        // FLAG_INSISTENT repeats the sound until the user opens or dismisses the notification.
        notification.flags |= Notification.FLAG_INSISTENT;

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Asks HttpService to record when this push arrived. It passes the action, the activation id
     * and the company and unit taken from the payload, along with fixed endpoint and connection
     * extras.
     */
    private void ArmazenarDataHoraPush(
            Context context
            , String acao
            , String providencia
            , String empresa
            , String unidade) {
        try {

            Intent intentServico = new Intent(context, HttpService.class);
            intentServico.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_DATAHORA_PUSH");
            intentServico.putExtra("Url", "https://www.alarmcentral.example/acionamento/armazenarDataHora");
            intentServico.putExtra("Host", "10.0.0.151");
            intentServico.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intentServico.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");

            intentServico.putExtra("empresa", empresa);
            intentServico.putExtra("unidade", unidade);

            intentServico.putExtra("providencia", providencia);
            intentServico.putExtra("acao", acao);

            // If startService fails, for example when background starts are refused, the catch
            // only logs it. The calling branch then goes on to update preferences and notify.
            context.startService(intentServico);

        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Houve um erro ao recuperar as informações - PushReceiver");
        }
    }
}
