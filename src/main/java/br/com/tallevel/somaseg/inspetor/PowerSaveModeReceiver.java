/*
 * Reacts to each broadcast by reading the current power save state. When the mode is on, it posts
 * notification id 2 on the background channel asking the user to turn it off; when the mode is
 * off, it cancels id 2. Both paths share that id, so a repeated post replaces the earlier
 * notification, and one cancel removes it.
 */
package br.com.tallevel.somaseg.inspetor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

public class PowerSaveModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isPowerSaveMode()) {
            CreateNotification(context, null, "Inspetor Vigia", "Desative o modo economia de energia para melhor funcionamento");
        }
        else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id 2 must match the id used by notify in CreateNotification, or the warning
            // would stay on screen.
            notificationManager.cancel(2);
        }
    }

    public void CreateNotification(Context context, Intent intent, String titulo, String mensagem) {
        //Coloca mensagem no notificador
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Canal de notificacao de segundo plano
        CharSequence name = "Atualizar informações em segundo plano";
        // The name text equals Constants.ANDROID_CHANNEL_NAME_BACKGROUND but is written out again
        // here. NotificationChannel requires Android 8.0 (API 26) or later.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Registered before use, as the builder's channel id must exist; registering it again
        // changes nothing.
        NotificationChannel channel = new NotificationChannel(Constants.ANDROID_CHANNEL_ID_BACKGROUND, name, importance);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.ANDROID_CHANNEL_ID_BACKGROUND);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(titulo);
        builder.setContentText(mensagem);
        builder.setAutoCancel(true);
        // onReceive passes null, so its warning has no tap action and only auto-cancels.
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses the same
            // PendingIntent and replaces its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
        }
        Notification notification = builder.build();
        // FLAG_INSISTENT makes the alert sound repeat until the notification is cancelled or the
        // shade is opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        notificationManager.notify(2, notification);
    }
}
