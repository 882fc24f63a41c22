/*
 * Checks on every broadcast whether the user is logged in, and if so asks the in-app position
 * capture to run with the stored company, unit and inspector. onReceive first stores the context
 * in contextP, because VerificaLoginSomaseg and RecuperaInfoNotificacao both build AppPreferences
 * from it. After the login check passes, every action except the boot broadcast does the same
 * thing. RecuperaInfoNotificacao fills the three fields, and a local ACTION_GET_POSITION broadcast
 * then carries them as extras.
 */
package br.com.tallevel.somaseg.inspetor;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.grandcentrix.tray.AppPreferences;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * These three fields are filled only by RecuperaInfoNotificacao, so they hold current values
     * only after it has run in the same onReceive.
     */
    private String empresa;
    private String unidade;
    private String inspetor;
    private Context contextP;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must be assigned before any helper runs, since each of them reads contextP instead of
        // taking a context argument.
        contextP = context;
        String acao = intent.getAction();
        // Pegar Dados de Empresa, Inspetor e Unidade
        if (VerificaLoginSomaseg()) {
            // A boot broadcast still passes through the login check but sends nothing.
            if (acao != null && acao.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // Nada e feito no boot
            } else {
                // A null action fails both comparisons and lands in the else branch, which does
                // the same as "IDLE".
                if (acao != null && acao.equals("IDLE")) {
                    RecuperaInfoNotificacao();
                    Intent intentPosicao = new Intent(Constants.ACTION_GET_POSITION);
                    intentPosicao.putExtra("empresa", empresa);
                    intentPosicao.putExtra("unidade", unidade);
                    intentPosicao.putExtra("inspetor", inspetor);
                    // LocalBroadcastManager delivers only inside this process, to receivers
                    // registered for ACTION_GET_POSITION.
                    LocalBroadcastManager.getInstance(contextP).sendBroadcast(intentPosicao);
                } else {
                    // pegar em segundo plano as informações de unidade e mandar broadcast para o serviço de gps acionar e capturar posição
                    RecuperaInfoNotificacao();
                    Intent intentPosicao = new Intent(Constants.ACTION_GET_POSITION);
                    intentPosicao.putExtra("empresa", empresa);
                    intentPosicao.putExtra("unidade", unidade);
                    intentPosicao.putExtra("inspetor", inspetor);
                    LocalBroadcastManager.getInstance(contextP).sendBroadcast(intentPosicao);
                }
            }
        }
    }

    /**
     * Not called.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context contextP) {
        ActivityManager manager = (ActivityManager) contextP.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void RecuperaInfoNotificacao() {
        try {
            AppPreferences prefs = new AppPreferences(contextP);
            // If reading fails, the error is only logged, and the broadcast goes out with whatever
            // the fields already held.
            empresa = prefs.getString("empresa", "");
            unidade = prefs.getString("unidade", "");
            inspetor = prefs.getString("inspetor", "");
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Houve um erro ao recuperar as informações - AlarmActivity");
        }
    }

    /**
     * Returns true only when "logado" is stored as 1 and all three keys hold non-empty strings.
     * Any exception gives false. For example, logado=1 with empresa "A", inspetor "B" and no
     * "unidade" key leaves uni as "" and returns false.
     */
    public boolean VerificaLoginSomaseg() {
        try {
            String emp = "";
            String ins = "";
            String uni = "";
            AppPreferences prefs = new AppPreferences(contextP);
            if (prefs.contains("logado") && prefs.getInt("logado", 0) == 1) {
                //Pegar a empresa, inspetor e unidade de preferencias
                if (prefs.contains("empresa")) {
                    emp = prefs.getString("empresa", "");
                }
                if (prefs.contains("inspetor")) {
                    ins = prefs.getString("inspetor", "");
                }
                if (prefs.contains("unidade")) {
                    uni = prefs.getString("unidade", "");
                }

                //Verificar se as informacoes nao sao Null nem vazias
                if (emp != null && !emp.equals("") && ins != null && !ins.equals("") && uni != null && !uni.equals("")) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), ex.getMessage());
        }
        return false;
    }
}
