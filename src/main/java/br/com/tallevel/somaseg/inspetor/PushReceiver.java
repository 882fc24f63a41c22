/*
 * Forwards each received broadcast's extras to a new PushController without a RemoteMessage, so
 * these pushes follow the same dispatch as Firebase pushes.
 */
package br.com.tallevel.somaseg.inspetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {
    private PushController pushController;

    @Override
    public void onReceive(Context context, Intent intent) {
        pushController = new PushController();
        pushController.tratarNotificacao(context, intent, null);
    }
}
