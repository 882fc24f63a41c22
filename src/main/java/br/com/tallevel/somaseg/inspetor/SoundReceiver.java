/*
 * Plays a looping alert sound with a repeating vibration when the play-sound action arrives, and
 * pauses the sound and cancels the vibration on the stop-sound action. The int extra "tipo" picks
 * the sound through getMediaId or getMediaPath, which share one mapping. The MediaPlayer and
 * Vibrator live in fields of the receiver instance and are created on first use. An idle player is
 * reset and loaded with the requested sound, while a player that is already playing keeps its
 * current sound.
 */
package br.com.tallevel.somaseg.inspetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

public class SoundReceiver extends BroadcastReceiver {

    MediaPlayer mp;
    Vibrator vb;


    public void CreateMediaPlayer(Context context) {

        mp = MediaPlayer.create(context, R.raw.beep);
        mp.setLooping(true);

        vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    }


    /**
     * Builds an android.resource URI from the package name and raw resource id, with the same
     * mapping as getMediaId: for example, tipo 7 falls to the beep URI.
     */
    public static Uri getMediaPath(int tipo, Context context) {

        Uri result;

        if (tipo == 1) {
            result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.acionamento);
        } else {
            if (tipo == 2) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cancelamento);
            } else if (tipo == 3) {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cancelamento);
            } else {
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beep); // tocar som padrao de fallback
            }
        }

        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // A broadcast without the extra is treated as tipo 1, the acionamento sound.
        int tipo = intent.getIntExtra("tipo", 1);

        if (mp == null) {

            mp = MediaPlayer.create(context, getMediaId(tipo));
            mp.setLooping(true);

        } else {
            try {
                // A second play broadcast during an alarm neither restarts nor switches the sound.
                // reset() returns the player to idle, which setDataSource requires, and prepare()
                // loads it synchronously.
                if (!mp.isPlaying()) {
                    mp.reset();
                    mp.setDataSource(context, getMediaPath(tipo, context));
                    mp.prepare();
                    mp.setLooping(true);
                }
            } catch (Exception e) {

                Log.e(getClass().getSimpleName(), "[SoundReceiver] Erro ao alterar o som da notificacao -> " + e.getMessage());
            }
        }


        if (vb == null) {
            vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }


        if ("br.com.tallevel.somaseg.inspetor.action.ACTION_PLAY_SOUND".equals(action)) {

            if (!mp.isPlaying()) {
                mp.start();
            }

            // The old pattern is cancelled first. The new pattern waits 0 ms, vibrates 3000 ms and
            // pauses 500 ms, and repeat index 0 loops it until cancel().
            vb.cancel();
            long[] pattern = {0, 3000, 500};
            vb.vibrate(pattern, 0);

        } else if ("br.com.tallevel.somaseg.inspetor.action.ACTION_STOP_SOUND".equals(action)) {
            //para mp

            if (mp.isPlaying()) {
                // pause() keeps the current sound loaded; the next broadcast then finds the player
                // idle and reloads it.
                mp.pause();
            }
            if (vb != null) {
                vb.cancel();
            }
        }

    }

    /**
     * Maps 1 to acionamento, 2 and 3 to cancelamento, and any other value to beep.
     */
    public static int getMediaId(int tipo) {

        int mediaId;
        if (tipo == 1) {
            mediaId = R.raw.acionamento;
        } else {
            if (tipo == 2) {
                mediaId = R.raw.cancelamento;
            }
            else if (tipo == 3) {
                mediaId = R.raw.cancelamento;
            } else {
                mediaId = R.raw.beep; // tocar som padrao de fallback
            }
        }

        return mediaId;
    }
}
