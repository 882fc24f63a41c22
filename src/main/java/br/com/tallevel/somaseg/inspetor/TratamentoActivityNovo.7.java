/*
 * Reacts to broadcasts for a treatment screen: the results of HTTP calls for acionamento,
 * acionamento status, photo upload, a providência's alarms and monitor messages, and push
 * notifications, each told apart by its intent action string. Every HTTP branch parses the
 * "HttpResult" extra as JSON and branches on its "message" field, then shows a toast, enables
 * buttons, writes AppPreferences keys ("ancorada", "providencia", "alarmes", "novaObservacao"),
 * fills the modal table, or opens MainActivity or AlarmeActivity. The receiver is an inner class,
 * so it reads and writes the fragment's fields directly. opcaoA decides how a plain acionamento
 * success is read, and photoPath names the file removed after an upload. Both fields must be set
 * before the matching result arrives.
 */
package br.com.tallevel.somaseg.inspetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that hosts the TratamentoAlarme fragment. Its public providencia field is separate from
 * the fragment's private field of the same name, and the receiver below writes only the fragment's
 * copy.
 */
public class TratamentoActivityNovo extends AppCompatActivity {
    public String providencia;

    /**
     * Fragment holding the treatment buttons, the alarms and observations modal, and the state
     * that HttpReceiver reads when a broadcast comes in.
     */
    public static class TratamentoAlarme extends Fragment {

        /**
         * Must actually be a Button: the photo branch casts it to Button to reset its label, and
         * any other View type would throw ClassCastException there.
         */
        private View fotosButton;
        /**
         * Disabled after a successful anchoring, which leaves only the environment and photo
         * actions available.
         */
        private View ancoradoButton;
        private View ambienteOKButton;
        /**
         * Enabled together with ambienteOKButton and fotosButton once the acionamento result for
         * opcaoA "AN" comes back as a success.
         */
        private View ambienteVioladoButton;
        /**
         * After observations load successfully, this button takes the background of
         * indisponivelButton.
         */
        private View observacoesButton;
        /**
         * In the shown code it only supplies the background drawable that is copied onto
         * observacoesButton.
         */
        private View indisponivelButton;
        /**
         * Holds the option code sent with the last acionamento. The receiver compares it with
         * "AN", "OK" and "VI". If it is null when an acionamento result arrives, the equals call
         * throws and the catch shows the generic error toast.
         */
        private String opcaoA;
        /**
         * Replaced by the server's "providenciaRetorno" when a "VI" acionamento succeeds and that
         * value is not empty; the same value is saved under the "providencia" preference.
         */
        private String providencia;
        /**
         * Every failure or empty-result path of the alarms and observations requests dismisses
         * this dialog. Each dismiss is null-checked, so those paths also work when no dialog was
         * ever built.
         */
        private AlertDialog modalAlarmesObservacoes;
        /**
         * The alarms and messages branches append rows to this table, one record after another.
         * The shown code only adds views to it and never removes them.
         */
        private TableLayout modalTable;
        /**
         * When this is non-null, the file at this path is deleted as soon as any photo-upload
         * result arrives, whether the upload succeeded or not.
         */
        private String photoPath = null;
        /**
         * Holds the text of the latest "mensagem" push, with any account data in front of it.
         */
        private String mensagemPush;

        /**
         * One receiver for all the screen's HTTP results and pushes. Each HTTP action carries the
         * server's JSON response as text in the "HttpResult" extra.
         */
        private class HttpReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null action matches none of the constant-first equals calls below, so such an
                // intent does nothing and does not throw.
                String action = intent.getAction();
                // Result of an acionamento request. The known error and control messages are
                // checked first, and any other message is treated as a success and read according
                // to opcaoA.
                if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_ACIONAMENTO".equals(action)) {
                    // Runs before the result is inspected, so it happens on every outcome,
                    // including parse failures.
                    showProgress(false);
                    String result = intent.getStringExtra("HttpResult");
                    String message;
                    // An empty result ends with the generic error toast.
                    if (result != "") {
                        JSONObject jsonOBJ;
                        try {
                            jsonOBJ = new JSONObject(result);
                            // getString throws JSONException when "message" is missing. The outer
                            // catch then shows the generic error toast.
                            message = jsonOBJ.getString("message");
                            // Unlike RETURN_HOME, this opens MainActivity with no task flags, so
                            // the existing back stack is kept while this activity finishes.
                            if(message.equals("SEMPROVIDENCIA")) {
                                ShowToastMessage("Providência inválida");
                                Intent intentMainActivity = new Intent(context, MainActivity.class);
                                startActivity(intentMainActivity);
                                getActivity().finish();
                            }else if (message.equals("DISTANTE")){
                                if(opcaoA.equals("AN")) {
                                    ShowToastMessage("Você está longe do local. Favor aproximar-se do local do disparo para ancorar");
                                } else {
                                    ShowToastMessage("Você está longe do local. Favor aproximar-se do local do disparo para dar retorno");
                                }
                            } else if (message.equals("FALHAREPORTE")){
                                ShowToastMessage("O reporte não pode ser realizado");
                            } else if (message.equals("FALHAANCORAMENTO")) {
                                ShowToastMessage("O ancoramento não pode ser realizado");
                            } else if (message.equals("RETURN_HOME")) {
                                //Resgatar e apagar Notificacao desta providencia
                                ApagarInfoNotificacao();

                                Intent intentMainActivity = new Intent(context, MainActivity.class);
                                intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentMainActivity);
                                getActivity().finish();
                            } else if (message.equals("REDIRECT")) {
                                // The response is passed to Utils.salvarDadosServidor, and
                                // limparDadosServidor runs only when that call returns false.
                                // Either way the user gets the error toast, and nothing here sends
                                // the request again.
                                if (!Utils.salvarDadosServidor(context, jsonOBJ)) {
                                    Utils.limparDadosServidor(context);
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            } else if(message.equals("MIGRANDO")) {
                                showProgress(false);
                                String motivo = jsonOBJ.getString("motivo");

                                ShowToastMessage(motivo);
                                Log.e(getClass().getSimpleName(), motivo);
                            } else {
                                // For "AN" the message text is not checked further. The anchor
                                // button is turned off and the environment and photo buttons are
                                // turned on, each through both setClickable and setEnabled.
                                if (opcaoA.equals("AN")) {
                                    ancoradoButton.setClickable(false);
                                    ancoradoButton.setEnabled(false);

                                    ambienteOKButton.setClickable(true);
                                    ambienteOKButton.setEnabled(true);
                                    ambienteVioladoButton.setClickable(true);
                                    ambienteVioladoButton.setEnabled(true);
                                    fotosButton.setClickable(true);
                                    fotosButton.setEnabled(true);

                                    try {
                                        // Writes the anchored flag (1) after the buttons have
                                        // already changed. A failure to save is only logged, so
                                        // the screen still shows the anchored state.
                                        AppPreferences preferences = new AppPreferences(getContext());

                                        preferences.put("ancorada", 1);
                                    } catch (Exception e) {
                                        Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações - PushReceiver");
                                        Log.e(getClass().getSimpleName(), e.getMessage());
                                    }
                                } else if (opcaoA.equals("OK")) {
                                    // Only the "OK" option checks for a wrong password. For
                                    // example, opcaoA "OK" with message "WRONG_PASSWORD" shows
                                    // "Senha inválida", and any other message shows the success
                                    // toast.
                                    if (message.equals("WRONG_PASSWORD")) {
                                        ShowToastMessage("Senha inválida");
                                    } else {
                                        ShowToastMessage("Informação enviada com sucesso");
                                    }
                                } else if (opcaoA.equals("VI")) {
                                    // The success toast is shown before "providenciaRetorno" is
                                    // read. If that key is missing, getString throws, and the user
                                    // then also sees the generic error toast from the outer catch.
                                    ShowToastMessage("Informação enviada com sucesso");

                                    String providenciaRetorno = jsonOBJ.getString("providenciaRetorno");
                                    // An empty value keeps the current providência. A non-empty
                                    // one replaces both the fragment field and the stored
                                    // "providencia" preference.
                                    if(!providenciaRetorno.isEmpty()){
                                        providencia = providenciaRetorno;
                                        try {
                                            AppPreferences preferences = new AppPreferences(getContext());

                                            preferences.put("providencia", providenciaRetorno);
                                        } catch (Exception e) {
                                            Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações - TratamentoActivity");
                                            Log.e(getClass().getSimpleName(), e.getMessage());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                    } else {
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                    }
                } else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_STATUS_ACIONAMENTO".equals(action)) {
                    showProgress(false);
                    String result = intent.getStringExtra("HttpResult");
                    String message;
                    if (result != "") {
                        JSONObject jsonOBJ;
                        try {
                            jsonOBJ = new JSONObject(result);
                            message = jsonOBJ.getString("message");
                            // On success the notification data is removed first, then MainActivity
                            // opens with no task flags and this activity finishes.
                            if (message.equals("OK")) {
                                ShowToastMessage("Informação enviada com sucesso");

                                //Resgatar e apagar Notificacao desta providencia
                                ApagarInfoNotificacao();

                                Intent intentMainActivity = new Intent(context, MainActivity.class);
                                startActivity(intentMainActivity);
                                getActivity().finish();
                            } else if (message.equals("WRONG_PASSWORD")) {
                                ShowToastMessage("Senha inválida");
                            } else if (message.equals("RETURN_HOME")) {
                                //Resgatar e apagar Notificacao desta providencia
                                ApagarInfoNotificacao();

                                Intent intentMainActivity = new Intent(context, MainActivity.class);
                                intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentMainActivity);
                                getActivity().finish();
                            } else if (message.equals("REDIRECT")) {
                                // Same handling as the acionamento REDIRECT: the server data is
                                // saved, or cleared if saving fails, and an error toast is shown.
                                if (!Utils.salvarDadosServidor(context, jsonOBJ)) {
                                    Utils.limparDadosServidor(context);
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            } else if (message.equals("MIGRANDO")) {
                                showProgress(false);
                                String motivo = jsonOBJ.getString("motivo");

                                ShowToastMessage(motivo);
                                Log.e(getClass().getSimpleName(), motivo);
                            } else {
                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                    } else {
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                    }
                } else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_SEND_FOTO".equals(action)) {
                    // The photo button is re-enabled and relabelled "Fotos" before the response is
                    // parsed, so it comes back on every outcome, parse failures included. This
                    // branch does not call showProgress.
                    fotosButton.setEnabled(true);
                    ((Button) fotosButton).setText("Fotos");

                    // The local photo is removed whatever the server answered. The boolean
                    // returned by delete is ignored, so a failed delete goes unnoticed.
                    if (photoPath != null) {
                        File file = new File(photoPath);
                        file.delete();
                    }

                    String result = intent.getStringExtra("HttpResult");
                    String message;
                    if (result != "") {
                        JSONObject jsonOBJ;
                        try {
                            jsonOBJ = new JSONObject(result);
                            message = jsonOBJ.getString("message");
                            // Only "OK" counts as a successful upload. Unlisted messages, empty
                            // results and parse errors all end with "Falha ao enviar imagens".
                            if (message.equals("OK")) {
                                ShowToastMessage("Imagem enviada com sucesso");
                            } else if (message.equals("RETURN_HOME")) {
                                //Resgatar e apagar Notificacao desta providencia
                                ApagarInfoNotificacao();

                                Intent intentMainActivity = new Intent(context, MainActivity.class);
                                intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentMainActivity);
                                getActivity().finish();
                            } else if (message.equals("REDIRECT")) {
                                if (!Utils.salvarDadosServidor(context, jsonOBJ)) {
                                    Utils.limparDadosServidor(context);
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            } else if(message.equals("MIGRANDO")) {
                                showProgress(false);
                                String motivo = jsonOBJ.getString("motivo");

                                ShowToastMessage(motivo);
                                Log.e(getClass().getSimpleName(), motivo);
                            } else {
                                ShowToastMessage("Falha ao enviar imagens");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ShowToastMessage("Falha ao enviar imagens");
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                    } else {
                        ShowToastMessage("Falha ao enviar imagens");
                    }
                } else if ("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH".equals(action)) {
                    String acao = intent.getStringExtra("acao");
                    if(acao.equals("mensagem")){
                        //Mostra modal notificando nova mensagem
                        String mensagem = intent.getStringExtra("message");
                        String dadosContaPush = intent.getStringExtra("dadosContaPush");
                        // Any non-empty account data goes in front of the message. For example,
                        // dadosContaPush "Conta 12 - " and message "Alarme" give "Conta 12 -
                        // Alarme".
                        if(dadosContaPush!=null && !dadosContaPush.equals("")) mensagem = dadosContaPush.concat(mensagem);
                        mensagemPush = mensagem;
                        ModalMensagem();

                        try {
                            AppPreferences preferences = new AppPreferences(getContext());

                            // Sets the new-observation flag. It is removed again by the liberacao,
                            // cancelamento, acionamento and failure pushes, and after observations
                            // load successfully.
                            preferences.put("novaObservacao", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                    } else if(acao.equals("liberacao")){
                        try {
                            AppPreferences preferences = new AppPreferences(getContext());

                            preferences.remove("novaObservacao");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }

                        ModalLiberacaoCancelamento(0);
                    } else if(acao.equals("cancelamento")) {
                        try {
                            AppPreferences preferences = new AppPreferences(getContext());

                            preferences.remove("novaObservacao");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }

                        ModalLiberacaoCancelamento(1);
                    } else if(acao.equals("acionamento")) {
                        try {
                            AppPreferences preferences = new AppPreferences(getContext());

                            preferences.remove("novaObservacao");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }

                        if(!VerificaConfirmacaoLiberacaoPendente() && !VerificaConfirmacaoCancelamentoPendente()) {
                            Intent intentAlarmeActivity = new Intent(context, AlarmeActivity.class);
                            intentAlarmeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentAlarmeActivity);
                            getActivity().finish();
                        }
                    } else if(acao.equals("FALHA_ACIONAR_DESLOCAR") || acao.equals("FALHA_DADOS_DESLOCAR") || acao.equals("TIMEOUT_DESLOCAR")) {
                        try {
                            AppPreferences preferences = new AppPreferences(getContext());

                            preferences.remove("novaObservacao");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }

                        Intent mainActivityIntent = new Intent(context, MainActivity.class);
                        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainActivityIntent);
                        getActivity().finish();
                    }
                } else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_EVENTO_PROVIDENCIA".equals(action)) {
                    showProgressModal(false);
                    String result = intent.getStringExtra("HttpResult");
                    if (result != "") {
                        JSONObject jsonOBJ;
                        try {
                            jsonOBJ = new JSONObject(result);

                            String message = jsonOBJ.getString("message");
                            if (message.equals("OK")) {
                                // The checks short-circuit left to right, so a missing
                                // "countAlarmes", a count of zero or less (for example 0), or a
                                // missing "alarmes" key each dismiss the modal, show the toast and
                                // return before anything is parsed.
                                if(!jsonOBJ.has("countAlarmes") || jsonOBJ.getInt("countAlarmes") <= 0 || !jsonOBJ.has("alarmes")) {
                                    if (modalAlarmesObservacoes != null) {
                                        modalAlarmesObservacoes.dismiss();
                                    }
                                    ShowToastMessage("Não há alarmes para esta providência");

                                    return;
                                }

                                try{
                                    int registro;

                                    // The alarms arrive as JSON array text. That raw text is saved
                                    // under "alarmes" before it is parsed, so it stays cached even
                                    // if building the rows fails below.
                                    String alarmesCache = jsonOBJ.getString("alarmes");

                                    AppPreferences preferences = new AppPreferences(getContext());

                                    preferences.put("alarmes", alarmesCache);

                                    try {
                                        // Each record adds a bold date row when "dataHora" is
                                        // present, a bold evento row, then particao, zona and
                                        // usuario rows, then a divider. For example, two records
                                        // that both have dataHora add 2 × (5 rows + 1 divider) =
                                        // 12 children to the table.
                                        JSONArray arrDados = new JSONArray(alarmesCache);
                                        int tamanho = arrDados.length();
                                        for (registro = 0; registro < tamanho; registro++) {
                                            JSONObject dados = arrDados.getJSONObject(registro);

                                            if(dados.has("dataHora")) {
                                                //Data do registro
                                                TableRow rowHora = new TableRow(getContext());
                                                TableRow.LayoutParams rowHoraLayout = new TableRow.LayoutParams();
                                                TextView labelHora = new TextView(getContext());
                                                labelHora.setText(dados.getString("dataHora"));
                                                labelHora.setTextSize(18);
                                                labelHora.setPadding(3, 3, 3, 3);
                                                labelHora.setTextColor(Color.parseColor("#FF909090"));
                                                labelHora.setTypeface(Typeface.DEFAULT_BOLD);
                                                rowHoraLayout.column = 0;
                                                rowHora.addView(labelHora, rowHoraLayout);

                                                modalTable.addView(rowHora);
                                            }

                                            //Evento
                                            TableRow rowEvento = new TableRow(getContext());
                                            TableRow.LayoutParams rowEventoLayout = new TableRow.LayoutParams();
                                            TextView labelEvento = new TextView(getContext());
                                            // "evento", "particao", "zona" and "usuario" are
                                            // required. A missing one throws into the inner catch,
                                            // and rows already added for earlier records stay in
                                            // the table.
                                            labelEvento.setText(dados.getString("evento"));
                                            labelEvento.setTextSize(18);
                                            labelEvento.setPadding(3, 3, 3, 3);
                                            labelEvento.setTextColor(Color.parseColor("#FF909090"));
                                            labelEvento.setTypeface(Typeface.DEFAULT_BOLD);
                                            rowEventoLayout.column = 0;
                                            rowEvento.addView(labelEvento, rowEventoLayout);

                                            modalTable.addView(rowEvento);

                                            //Partição
                                            TableRow rowParticao = new TableRow(getContext());
                                            TableRow.LayoutParams rowParticaoLayout = new TableRow.LayoutParams();
                                            TextView labelParticao = new TextView(getContext());
                                            labelParticao.setText(dados.getString("particao"));
                                            labelParticao.setTextSize(18);
                                            labelParticao.setPadding(3, 3, 3, 3);
                                            labelParticao.setTextColor(Color.parseColor("#FF909090"));
                                            rowParticaoLayout.column = 0;
                                            rowParticao.addView(labelParticao, rowParticaoLayout);

                                            modalTable.addView(rowParticao);

                                            //Zona
                                            TableRow rowZona = new TableRow(getContext());
                                            TableRow.LayoutParams rowZonaLayout = new TableRow.LayoutParams();
                                            TextView labelZona = new TextView(getContext());
                                            labelZona.setText(dados.getString("zona"));
                                            labelZona.setTextSize(18);
                                            labelZona.setPadding(3, 3, 3, 3);
                                            labelZona.setTextColor(Color.parseColor("#FF909090"));
                                            rowZonaLayout.column = 0;
                                            rowZona.addView(labelZona, rowZonaLayout);

                                            modalTable.addView(rowZona);

                                            //Usuario
                                            TableRow rowUsuario = new TableRow(getContext());
                                            TableRow.LayoutParams rowUsuarioLayout = new TableRow.LayoutParams();
                                            TextView labelUsuario = new TextView(getContext());
                                            labelUsuario.setText(dados.getString("usuario"));
                                            labelUsuario.setTextSize(18);
                                            labelUsuario.setPadding(3, 3, 3, 3);
                                            labelUsuario.setTextColor(Color.parseColor("#FF909090"));
                                            rowUsuarioLayout.column = 0;
                                            rowUsuario.addView(labelUsuario, rowUsuarioLayout);

                                            modalTable.addView(rowUsuario);

                                            // The divider is a 2-pixel black View with 10-pixel
                                            // top and bottom margins. It is added to the table
                                            // directly, not wrapped in a TableRow.
                                            View divider = new View(getContext());
                                            TableRow.LayoutParams dividerLayout = new TableRow.LayoutParams();
                                            dividerLayout.width = TableRow.LayoutParams.WRAP_CONTENT;
                                            dividerLayout.height = 2;
                                            dividerLayout.setMargins(0, 10, 0, 10);
                                            divider.setLayoutParams(dividerLayout);
                                            divider.setBackgroundColor(Color.parseColor("#000000"));
                                            modalTable.addView(divider);
                                        }

                                        // Runs only after every record has been turned into rows.
                                        // Any failure before that skips it and dismisses the
                                        // modal.
                                        MontaTabelaAlarmes();
                                    } catch (Exception e) {
                                        if(modalAlarmesObservacoes != null) {
                                            modalAlarmesObservacoes.dismiss();
                                        }

                                        e.printStackTrace();
                                        ShowToastMessage("Erro ao obter informações de alarmes");
                                        Log.e(getClass().getSimpleName(), e.getMessage());
                                    }
                                } catch (Exception e) {
                                    if(modalAlarmesObservacoes != null) {
                                        modalAlarmesObservacoes.dismiss();
                                    }

                                    e.printStackTrace();
                                    ShowToastMessage("Erro ao obter informações");
                                    Log.e(getClass().getSimpleName(), e.getMessage());
                                }
                            } else if(message.equals("REDIRECT")) {
                                if (!Utils.salvarDadosServidor(context, jsonOBJ)) {
                                    Utils.limparDadosServidor(context);
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            } else if(message.equals("MIGRANDO")) {
                                // This calls showProgress, not the showProgressModal used at the
                                // start of the branch.
                                showProgress(false);
                                String motivo = jsonOBJ.getString("motivo");

                                ShowToastMessage(motivo);
                                Log.e(getClass().getSimpleName(), motivo);
                            } else {
                                if(modalAlarmesObservacoes != null) {
                                    modalAlarmesObservacoes.dismiss();
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            }
                        } catch (Exception e) {
                            if(modalAlarmesObservacoes != null) {
                                modalAlarmesObservacoes.dismiss();
                            }

                            e.printStackTrace();
                            ShowToastMessage("Erro ao obter informações");
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                    } else {
                        if(modalAlarmesObservacoes != null) {
                            modalAlarmesObservacoes.dismiss();
                        }

                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                    }
                } else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_MENSAGEM_MONITOR".equals(action)) {
                    showProgressModal(false);
                    String result = intent.getStringExtra("HttpResult");
                    if (result != "") {
                        JSONObject jsonOBJ;
                        try {
                            jsonOBJ = new JSONObject(result);

                            String message = jsonOBJ.getString("message");
                            if (message.equals("OK")) {
                                // As with alarms, a missing count, a count of zero or less, or a
                                // missing "mensagens" key dismisses the modal and returns with the
                                // no-observations toast.
                                if (!jsonOBJ.has("countMensagens") || jsonOBJ.getInt("countMensagens") <= 0 || !jsonOBJ.has("mensagens")) {
                                    if (modalAlarmesObservacoes != null) {
                                        modalAlarmesObservacoes.dismiss();
                                    }

                                    ShowToastMessage("Não há observações para esta providência");

                                    return;
                                }

                                try {
                                    int count;

                                    String mensagens = jsonOBJ.getString("mensagens");

                                    JSONArray arrDados = new JSONArray(mensagens);
                                    int tamanho = arrDados.length();
                                    // Each message adds a bold date row, a text row and a divider.
                                    // For example, three messages add 9 children to the table.
                                    for (count = 0; count < tamanho; count++) {
                                        JSONObject dados = arrDados.getJSONObject(count);

                                        //Data do registro
                                        TableRow rowHora = new TableRow(getContext());
                                        TableRow.LayoutParams rowHoraLayout = new TableRow.LayoutParams();
                                        TextView labelHora = new TextView(getContext());
                                        labelHora.setText(dados.getString("dataHora"));
                                        labelHora.setTextSize(18);
                                        labelHora.setPadding(3, 3, 3, 3);
                                        labelHora.setTextColor(Color.parseColor("#FF909090"));
                                        labelHora.setTypeface(Typeface.DEFAULT_BOLD);
                                        rowHoraLayout.column = 0;
                                        rowHora.addView(labelHora, rowHoraLayout);

                                        modalTable.addView(rowHora);

                                        //Mensagem
                                        TableRow rowEvento = new TableRow(getContext());
                                        TableRow.LayoutParams rowEventoLayout = new TableRow.LayoutParams();
                                        TextView labelEvento = new TextView(getContext());
                                        labelEvento.setText(dados.getString("mensagem"));
                                        labelEvento.setTextSize(18);
                                        labelEvento.setPadding(3, 3, 3, 3);
                                        labelEvento.setTextColor(Color.parseColor("#FF909090"));
                                        rowEventoLayout.column = 0;
                                        rowEvento.addView(labelEvento, rowEventoLayout);

                                        modalTable.addView(rowEvento);

                                        View divider = new View(getContext());
                                        TableRow.LayoutParams dividerLayout = new TableRow.LayoutParams();
                                        dividerLayout.width = TableRow.LayoutParams.WRAP_CONTENT;
                                        dividerLayout.height = 2;
                                        dividerLayout.setMargins(0, 10, 0, 10);
                                        divider.setLayoutParams(dividerLayout);
                                        divider.setBackgroundColor(Color.parseColor("#000000"));
                                        modalTable.addView(divider);
                                    }

                                    // Runs only after all rows have been added. It copies
                                    // indisponivelButton's background onto observacoesButton, so a
                                    // failed load leaves the observations button unchanged.
                                    observacoesButton.setBackground(indisponivelButton.getBackground());

                                    try {
                                        AppPreferences preferences = new AppPreferences(getContext());

                                        // Clears the new-observation flag set by the "mensagem"
                                        // push, now that the observations have been loaded. A
                                        // failure here is only logged.
                                        preferences.remove("novaObservacao");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(getClass().getSimpleName(), e.getMessage());
                                    }
                                } catch (Exception e) {
                                    if (modalAlarmesObservacoes != null) {
                                        modalAlarmesObservacoes.dismiss();
                                    }

                                    e.printStackTrace();
                                    ShowToastMessage("Erro ao obter informações de observações");
                                    Log.e(getClass().getSimpleName(), e.getMessage());
                                }
                            } else if (message.equals("REDIRECT")) {
                                if (!Utils.salvarDadosServidor(context, jsonOBJ)) {
                                    Utils.limparDadosServidor(context);
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            }else if(message.equals("MIGRANDO")) {
                                showProgress(false);
                                String motivo = jsonOBJ.getString("motivo");

                                ShowToastMessage(motivo);
                                Log.e(getClass().getSimpleName(), motivo);
                            } else {
                                if (modalAlarmesObservacoes != null) {
                                    modalAlarmesObservacoes.dismiss();
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            }
                        } catch (Exception e) {
                            if (modalAlarmesObservacoes != null) {
                                modalAlarmesObservacoes.dismiss();
                            }

                            e.printStackTrace();
                            ShowToastMessage("Erro ao obter informações");
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                    } else {
                        // An empty result dismisses the modal before the generic error toast, the
                        // same as the unknown-message path.
                        if (modalAlarmesObservacoes != null) {
                            modalAlarmesObservacoes.dismiss();
                        }

                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                    }
                }
            }
        }
    }
}
