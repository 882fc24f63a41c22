/*
 * Handles Firebase Cloud Messaging callbacks. Messages with a data payload go to a fresh
 * PushController, and any exception it throws is logged and swallowed so the service keeps
 * running. New tokens are only written to the debug log.
 */
package br.com.tallevel.somaseg.inspetor;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(getClass().getSimpleName(), "[DEBUG] [MyFirebaseMessagingService] [onNewToken]: " + token);
    }

    /**
     * A message whose data map is empty, such as one with only a notification part, is ignored
     * here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                PushController pushController = new PushController();
                // The service itself is passed as the context, with null for the second argument.
                pushController.tratarNotificacao(this, null, remoteMessage);
            }
            catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "[MyFirebaseMessagingService][onMessageReceived] Erro ao tratar a notificacao: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
