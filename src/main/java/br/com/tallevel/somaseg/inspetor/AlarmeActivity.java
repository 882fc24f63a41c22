/*
 * Shows an incoming alarm dispatch that was saved to preferences (account name, address, key,
 * central message and an alarm list) and lets the inspector accept or decline it. Accepting and
 * declining both go through CriaServiceHttp, which starts HttpService in the background. The reply
 * comes back as a local broadcast to the inner HttpReceiver, which branches on the JSON "message"
 * field to open the treatment screen, return to the main screen or show a toast. The same receiver
 * handles push broadcasts: central messages, release and cancellation notices, and new dispatches.
 * onResume checks preference flags in a fixed priority order, and opcaoA, set before each send,
 * tells the receiver what an "OK" reply means.
 */
package br.com.tallevel.somaseg.inspetor;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that holds the dispatch shown to the inspector in fields copied from preferences; most
 * flow decisions are made by reading or writing preference keys, not by passing data between
 * screens.
 */
public class AlarmeActivity extends AppCompatActivity {
    // Alerts
    private AlertDialog loginEnvio;
    /**
     * Dialog used for the storage-permission warning; it is replaced each time the warning is
     * built and dismissed in onDestroy so no window outlives the activity.
     */
    private AlertDialog modalMensagem;
    /**
     * Holds the last "Central informa" dialog built by modalSimple.
     */
    private AlertDialog mensagemEnvio;
    /**
     * Kept between calls so ModalLiberacaoCancelamento can tell whether a release or cancellation
     * notice is already on screen and avoid stacking a second one.
     */
    private AlertDialog modalLiberacaoCancelamento;

    /**
     * Assigned in onStart only on devices below Android Q; its callback checks the
     * WRITE_EXTERNAL_STORAGE entry of the result map.
     */
    private ActivityResultLauncher<String[]> cameraPermissionRequest;

    /**
     * Root layout of the screen; its alpha is set to 0 when a release or cancellation notice is
     * shown, so only the dialog stays visible.
     */
    private LinearLayout linearLayoutActivityAlarme;

    /**
     * Text for modalSimple, filled either by VerificaMensagem from preferences or directly by a
     * push broadcast, with any account data placed in front of the message.
     */
    private String mensagemPush;

    // Login values
    private String password;
    /**
     * motivoIndisponibilidade holds the label of the last clicked reason checkbox and is cleared
     * once copied into a decline request; opcaoA is "CF" for accept or "IN" for decline and is
     * read later by HttpReceiver to interpret the reply.
     */
    private String motivoIndisponibilidade = "", opcaoA;
    // Informacoes da conta
    private String empresa, unidade, codUnidade, inspetor, nomeInspetor, providencia, nomeConta, rua, bairro, cidade, latitude, longitude, chave = "", msgAcionamento = "";
    /**
     * When true, every detail row and alarm row in the table is drawn in red instead of grey.
     */
    private boolean acionamentoUrgente = false;
    /**
     * Boxed flag read with a default of true; it decides whether the street, district and city
     * rows are drawn and whether the navigation button stays visible.
     */
    private Boolean informarEnderecoAcionamentoInspecao;

    /**
     * alarmeForm and alarmeProgress are shown in turn by showProgress while a request is in
     * flight.
     */
    private View alarmeProgress, alarmeForm, mapsButton;
    private TableLayout alarmesTable;
    /**
     * One receiver instance registered for two local actions; it is set to null after
     * unregistering so onDestroy never unregisters it twice.
     */
    public HttpReceiver mHttpReceiver;

    /**
     * 1 when the server has already confirmed acceptance; loaded from preferences by
     * VerificaNotificacao and used by onResume to skip straight to the treatment screen.
     */
    private int aceitou = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Creation must load the dispatch fields before touching views, because hiding the
        // navigation button and building the table both read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarme);

        // Fills the account and dispatch fields from preferences, each defaulting to "" except the
        // two boolean flags.
        RecuperaInfoNotificacao();

        linearLayoutActivityAlarme = findViewById(R.id.linear_layout_activity_alarme);

        alarmeProgress = findViewById(R.id.alarme_progress);
        alarmeForm = findViewById(R.id.alarme_form);
        alarmesTable = findViewById(R.id.alarmes_table);
        mapsButton = findViewById(R.id.maps_button);
        // Hides the navigation button when addresses are not to be shown for this dispatch.
        if (mapsButton != null && !informarEnderecoAcionamentoInspecao) {
            mapsButton.setVisibility(View.GONE);
        }

        // Registers the receiver only once per instance, so the same receiver is not added twice
        // for the same actions.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();

            // Register the broadcast receiver to receive status update messages
            IntentFilter statusIntentFilter = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_CONFIRMAR_ACIONAMENTO");
            // Replies from HttpService for both accept and decline arrive under this action.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, statusIntentFilter);

            // Register the broadcast receiver to receive push messages
            statusIntentFilter = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
            // The same receiver also gets push events; onReceive tells the two apart by the intent
            // action.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, statusIntentFilter);
        }

        // Rows are only appended to the table, so the table is built once per creation; calling it
        // again would duplicate every row.
        MontaTabelaAlarmes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The first menu item is relabelled with the same version string that modalSobreApp
        // prints, so the two literals must be changed together.
        MenuItem item = menu.getItem(0);
        item.setTitle("7.8");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The about entry opens a dialog with the unit and inspector identifiers; any other
            // item goes to the default handling.
            case R.id.btnSobre:
                modalSobreApp();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Metodo para visualizar as informacoes do aplicativo
    private void modalSobreApp() {

        // Inflates the about layout without a parent because the view is handed to the dialog
        // builder, which attaches it.
        LayoutInflater li = getLayoutInflater();
        //Pegando o layout do modal_sobre_app.xml
        View layout = li.inflate(R.layout.modal_sobre_app, null);

        TextView codUnidade_modal = layout.findViewById(R.id.codUnidade_modalSobreApp);
        TextView idUnidade_modal = layout.findViewById(R.id.idUnidade_modalSobreApp2);
        TextView inspetor_modal = layout.findViewById(R.id.inspetor_modalSobreApp);
        TextView idInspetor_modal = layout.findViewById(R.id.idInspetor_modalSobreApp);
        TextView versao_modal = layout.findViewById(R.id.versao_modalSobreApp);

        // Each label joins a fixed prefix with a field loaded by RecuperaInfoNotificacao;
        // String.concat needs a non-null field.
        codUnidade_modal.setText("Cod. Unidade: ".concat(this.codUnidade));
        idUnidade_modal.setText("ID Unidade: ".concat(this.unidade));
        inspetor_modal.setText("Insp.: ".concat(this.nomeInspetor));
        idInspetor_modal.setText("ID Insp.: ".concat(this.inspetor));
        // Printed version label; it must match the title set in onCreateOptionsMenu.
        versao_modal.setText("Versão: ".concat("7.8"));

        //Configurando o alerta
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(layout);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // The dialog closes on the OK button, the back key or a tap outside it.
        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration of the permission result callback runs on every start, not only on the
        // first.
        registraResultadoPermissaoCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pending notices take priority over everything else: a release notice first, then a
        // cancellation notice; the early returns stop the navigation checks below while the notice
        // waits for OK.
        if (VerificaConfirmacaoLiberacaoPendente()) {
            // Argument 0 selects the release text and the release flag; argument 1 selects the
            // cancellation ones.
            ModalLiberacaoCancelamento(0);
            return;
        } else if (VerificaConfirmacaoCancelamentoPendente()) {
            ModalLiberacaoCancelamento(1);
            return;
        }

        // No active dispatch in preferences (the "acionada" flag is not 1), so the screen is left
        // for the main screen.
        if (!VerificaNotificacao()) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK replaces the whole task, so the back key cannot
            // return to this finished screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

            return;
        } else {
            // The server already accepted this dispatch (aceitou was loaded as a side effect of
            // VerificaNotificacao), so the treatment screen opens directly.
            if (aceitou == 1) {
                Intent intent = new Intent(getApplicationContext(), TratamentoActivityNovo.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }

            // VerificaMensagem empties the stored message as it reads it, so each central message
            // is shown once.
            if (VerificaMensagem()) {
                modalSimple();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Teardown first unregisters the receiver so no reply is handled after the views are gone.
        super.onDestroy();

        // Unregister the receiver because the activity is now gone
        if (mHttpReceiver != null) {
            try {
                // An IllegalStateException here is only logged, and the field then keeps its
                // reference.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                Log.e(this.getClass().getSimpleName(), "Não foi possível unregistrar httpreceiver");
            }
        }

        // A dialog still showing when the activity dies would leak its window, so it is dismissed
        // here.
        if (this.modalMensagem != null && this.modalMensagem.isShowing()) {
            modalMensagem.dismiss();
        }
    }

    private void registraResultadoPermissaoCamera() {
        // Only below Android Q does the callback get registered; on newer versions the field stays
        // unassigned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Trata o resultado do pedido de permissao de armazenamento

            cameraPermissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    isGranted -> {
                        // getOrDefault returns false when the write-storage permission is missing
                        // from the result map, so that case counts as a denial.
                        Boolean readGranted = isGranted.getOrDefault(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
                        // A granted permission needs no action; only a denial shows the warning.
                        if (readGranted != null && readGranted) {

                        } else {
                            // Any earlier warning is closed before it is replaced, so at most one
                            // is showing.
                            if (modalMensagem != null && modalMensagem.isShowing()) {
                                modalMensagem.dismiss();
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Armazenamento");
                            builder.setMessage("É necessário fornecer a permissão de armazenamento para o funcionamento do aplicativo");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    modalMensagem.dismiss();
                                    // Opens the system details page for this app's package so the
                                    // user can grant the permission by hand.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", "br.com.tallevel.somaseg.inspetor", null);
                                    intent.setData(uri);

                                    startActivity(intent);
                                }
                            });

                            // Stored in modalMensagem so the OK handler and onDestroy can dismiss
                            // this same dialog.
                            modalMensagem = builder.create();
                            modalMensagem.show();
                        }

                    });


        }
    }

    private void StopSound() {

        // Sends a local broadcast with the stop-sound action; it only takes effect if a receiver
        // is registered for that action.
        Intent intent = new Intent(getApplicationContext(), SoundReceiver.class);
        intent.setAction("br.com.tallevel.somaseg.inspetor.action.ACTION_STOP_SOUND");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }

    // Checa se existe uma chamada de servico pendente
    private boolean VerificaNotificacao() {
        // Starts at 0, so a missing "acionada" key counts as no active dispatch.
        int acionada = 0;

        try {
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());

            if (appPreferences.contains("acionada")) {
                acionada = appPreferences.getInt("acionada", 0);
            }

            // Only the value 1 means a dispatch is active; in that case the "aceitou" flag is also
            // copied into the field as a side effect.
            if (acionada == 1) {
                aceitou = appPreferences.getInt("aceitou", 0);

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");

            return false;
        }
    }

    // Checa se existe uma mensagem da central pendente
    private boolean VerificaMensagem() {

        try {
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());

            // The message counts as pending only if the key exists and its value is non-empty.
            if (appPreferences.contains("messageCentral") && !appPreferences.getString("messageCentral", "").equals("")) {

                String mensagemCentral = appPreferences.getString("messageCentral", "");
                String dadosContaPush = appPreferences.getString("dadosContaPush", "");

                // When account data is stored it goes in front of the message, e.g. dadosContaPush
                // "Loja 3 - " and message "Aguarde" give "Loja 3 - Aguarde"; with no account data
                // the message is used alone.
                mensagemPush = (dadosContaPush == null || dadosContaPush.equals("")) ? mensagemCentral : dadosContaPush.concat(mensagemCentral);

                // Emptying the message marks it as consumed so the next onResume does not show it
                // again; "dadosContaPush" itself is left as stored.
                appPreferences.put("messageCentral", "");
                appPreferences.put("tipoMensagemPush", "");

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");

            return false;
        }
    }

    // Recupera informacoes da chamada que chegou via push notification
    private void RecuperaInfoNotificacao() {

        try {
            // Reads every dispatch field with a default of "" (address display defaults to true,
            // urgency to false); if the read fails, a toast is shown and any field not yet read
            // keeps its declared initial value.
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());

            empresa = appPreferences.getString("empresa", "");
            unidade = appPreferences.getString("unidade", "");
            inspetor = appPreferences.getString("inspetor", "");
            providencia = appPreferences.getString("providencia", "");
            nomeConta = appPreferences.getString("nomeConta", "");
            rua = appPreferences.getString("rua", "");
            bairro = appPreferences.getString("bairro", "");
            cidade = appPreferences.getString("cidade", "");
            latitude = appPreferences.getString("latitude", "");
            longitude = appPreferences.getString("longitude", "");
            chave = appPreferences.getString("chave", "");
            informarEnderecoAcionamentoInspecao = appPreferences.getBoolean("informarEnderecoAcionamentoInspecao", true);
            msgAcionamento = appPreferences.getString("msgAcionamento", "");
            acionamentoUrgente = appPreferences.getBoolean("acionamentoUrgente", false);
            nomeInspetor = appPreferences.getString("nomeInspetor", "");
            codUnidade = appPreferences.getString("codUnidade", "");
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - TratamentoActivity");
        }

    }

    // Apaga as informacoes da chamada recebida via push notification
    private void ApagarInfoNotificacao() {

        try {
            // Resets the dispatch keys so that VerificaNotificacao returns false and the alarm
            // list is empty next time; company, unit and inspector identity keys are not touched
            // and carry over.
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());

            appPreferences.put("acionada", 0);
            appPreferences.put("ancorada", 0);
            appPreferences.put("aceitou", 0);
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
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Houve um erro ao salvar as informações - PushReceiver");
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }

    }

    // Exibe a mensagem da central
    private void modalSimple() {

        // Both buttons only stop the alert sound; AlertDialog closes itself after any button
        // click.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Central informa");
        builder.setMessage(mensagemPush);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                StopSound();
            }
        });

        builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                StopSound();
            }
        });

        mensagemEnvio = builder.create();
        mensagemEnvio.show();

    }

    // Exibe o modal de indisponibilidade (login_envio.xml)
    private void modalLayout() {
        // Builds the decline dialog; the reason checkboxes share onCheckboxClicked, which keeps at
        // most one of them checked.
        LayoutInflater li = getLayoutInflater();
        //Pegando o layout do login_envio.xml
        View layout = li.inflate(R.layout.login_envio, null);

        CheckBox checkBoxIntervalo = layout.findViewById(R.id.checkbox_intervalo);
        // Every reason box gets the same listener, which clears the others and records the clicked
        // label as the reason.
        checkBoxIntervalo.setOnClickListener(this.onCheckboxClicked);

        CheckBox checkBoxPneuFurado = layout.findViewById(R.id.checkbox_pneu_furado);
        checkBoxPneuFurado.setOnClickListener(this.onCheckboxClicked);

        CheckBox checkBoxOficina = layout.findViewById(R.id.checkbox_oficina);
        checkBoxOficina.setOnClickListener(this.onCheckboxClicked);

        CheckBox checkBoxAcidentado = layout.findViewById(R.id.checkbox_acidentado);
        checkBoxAcidentado.setOnClickListener(this.onCheckboxClicked);

        CheckBox checkBoxServicoExterno = layout.findViewById(R.id.checkbox_servico_externo);
        checkBoxServicoExterno.setOnClickListener(this.onCheckboxClicked);

        // The send handler reads the dialog's views again from the clicked button's root view
        // rather than from the local variables above.
        View enviarButton = layout.findViewById(R.id.enviar_button_modal);

        enviarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusView = null;
                boolean cancel = false;

                CheckBox checkBoxIntervalo = v.getRootView().findViewById(R.id.checkbox_intervalo);
                CheckBox checkBoxPneuFurado = v.getRootView().findViewById(R.id.checkbox_pneu_furado);
                CheckBox checkBoxOficina = v.getRootView().findViewById(R.id.checkbox_oficina);
                CheckBox checkBoxAcidentado = v.getRootView().findViewById(R.id.checkbox_acidentado);
                CheckBox checkBoxServicoExterno = v.getRootView().findViewById(R.id.checkbox_servico_externo);

                // At least one reason must be checked; otherwise a toast is shown and nothing is
                // sent.
                if (!checkBoxIntervalo.isChecked() && !checkBoxPneuFurado.isChecked() && !checkBoxOficina.isChecked() && !checkBoxAcidentado.isChecked() && !checkBoxServicoExterno.isChecked()) {
                    ShowToastMessage("Deve ser selecionado um motivo de indisponibilidade");
                    return;
                }

                View senha = v.getRootView().findViewById(R.id.senha_modal);
                EditText senhaEditText = (EditText) senha;

                String senhaStr = senhaEditText.getText().toString();

                // Check for a valid password, if the user entered one.
                if (TextUtils.isEmpty(senhaStr)) {
                    senhaEditText.setError("Este campo é obrigatório");
                    focusView = senha;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't send the request and focus the
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Dismisses the dialog, stores the password, marks the pending reply as a
                    // decline ("IN") and sends request type 2, then stops the sound.
                    loginEnvio.dismiss();
                    password = senhaEditText.getText().toString();
                    opcaoA = "IN";
                    CriaServiceHttp(2);
                    StopSound();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(layout);

        loginEnvio = builder.create();
        loginEnvio.show();
    }

    // Monta a tabela com as informacoes recebidas via push notification
    private void MontaTabelaAlarmes() {

        // inflando table row
        TableRow tr = new TableRow(getApplicationContext());

        // setando tamanho, gravidade
        TableRow.LayoutParams dimension = new TableRow.LayoutParams();

        // The first row holds the account name in bold dark red, centred, and is drawn the same
        // way whether or not the dispatch is urgent.
        TextView tv = new TextView(getApplicationContext());
        tv.setText(nomeConta);
        tv.setTextSize(20);
        tv.setPadding(3, 8, 3, 8);
        tv.setTextColor(Color.parseColor("#b71c1c"));
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.DEFAULT_BOLD);

        dimension.column = 0;
        tr.addView(tv, dimension);
        alarmesTable.addView(tr);

        // Street, district and city rows plus a separator are added only when addresses are to be
        // shown.
        if (this.informarEnderecoAcionamentoInspecao) {
            // inflando table row
            tr = new TableRow(getApplicationContext());

            // setando tamanho, gravidade
            dimension = new TableRow.LayoutParams();

            tv = new TextView(getApplicationContext());
            tv.setText(rua);
            tv.setTextSize(18);
            tv.setPadding(3, 3, 3, 3);
            // Colour rule used by every row below: grey for a normal dispatch, red for an urgent
            // one.
            if (!acionamentoUrgente) {
                tv.setTextColor(Color.parseColor("#FF909090"));
            } else {
                tv.setTextColor(Color.RED);
            }

            dimension.column = 0;
            tr.addView(tv, dimension);
            alarmesTable.addView(tr);

            // inflando table row
            tr = new TableRow(getApplicationContext());

            // setando tamanho, gravidade
            dimension = new TableRow.LayoutParams();

            tv = new TextView(getApplicationContext());
            tv.setText(bairro);
            tv.setTextSize(18);
            tv.setPadding(3, 3, 3, 3);
            if (!acionamentoUrgente) {
                tv.setTextColor(Color.parseColor("#FF909090"));
            } else {
                tv.setTextColor(Color.RED);
            }

            dimension.column = 0;
            tr.addView(tv, dimension);
            alarmesTable.addView(tr);

            // inflando table row
            tr = new TableRow(getApplicationContext());

            // setando tamanho, gravidade
            dimension = new TableRow.LayoutParams();

            tv = new TextView(getApplicationContext());
            tv.setText(cidade);
            tv.setTextSize(18);
            tv.setPadding(3, 3, 3, 3);
            if (!acionamentoUrgente) {
                tv.setTextColor(Color.parseColor("#FF909090"));
            } else {
                tv.setTextColor(Color.RED);
            }

            dimension.column = 0;
            tr.addView(tv, dimension);
            alarmesTable.addView(tr);

            // Separator: a 2-pixel-high black view with 10-pixel margins above and below, reused
            // between each section.
            View view = new View(getApplicationContext());

            dimension = new TableRow.LayoutParams();
            dimension.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            dimension.height = 2;
            dimension.setMargins(0, 10, 0, 10);

            view.setLayoutParams(dimension);
            view.setBackgroundColor(Color.parseColor("#000000"));
            alarmesTable.addView(view);
        }

        // inflando table row
        tr = new TableRow(getApplicationContext());

        // setando tamanho, gravidade
        dimension = new TableRow.LayoutParams();

        tv = new TextView(getApplicationContext());
        tv.setText("CHAVE");
        tv.setTextSize(18);
        tv.setPadding(3, 3, 3, 3);
        if (!acionamentoUrgente) {
            tv.setTextColor(Color.parseColor("#FF909090"));
        } else {
            tv.setTextColor(Color.RED);
        }

        tv.setTypeface(Typeface.DEFAULT_BOLD);

        dimension.column = 0;
        tr.addView(tv, dimension);
        alarmesTable.addView(tr);

        // inflando table row
        tr = new TableRow(getApplicationContext());

        // setando tamanho, gravidade
        dimension = new TableRow.LayoutParams();

        tv = new TextView(getApplicationContext());
        // An empty key is replaced by a placeholder text so the "CHAVE" heading is never left
        // without a value row.
        if (chave.equals("")) {
            tv.setText("Não há chave cadastrada");
        } else {
            tv.setText(chave);
        }
        tv.setTextSize(18);
        tv.setPadding(3, 3, 3, 3);
        if (!acionamentoUrgente) {
            tv.setTextColor(Color.parseColor("#FF909090"));
        } else {
            tv.setTextColor(Color.RED);
        }

        dimension.column = 0;
        tr.addView(tv, dimension);
        alarmesTable.addView(tr);

        // The "MENSAGEM" heading and text, with the separator before them, appear only when a
        // dispatch message was stored.
        if (!msgAcionamento.equals("")) {
            View view = new View(getApplicationContext());

            dimension = new TableRow.LayoutParams();
            dimension.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            dimension.height = 2;
            dimension.setMargins(0, 10, 0, 10);

            view.setLayoutParams(dimension);
            view.setBackgroundColor(Color.parseColor("#000000"));
            alarmesTable.addView(view);

            // inflando table row
            tr = new TableRow(getApplicationContext());

            // setando tamanho, gravidade
            dimension = new TableRow.LayoutParams();

            tv = new TextView(getApplicationContext());
            tv.setText("MENSAGEM");
            tv.setTextSize(18);
            tv.setPadding(3, 3, 3, 3);
            if (!acionamentoUrgente) {
                tv.setTextColor(Color.parseColor("#FF909090"));
            } else {
                tv.setTextColor(Color.RED);
            }
            tv.setTypeface(Typeface.DEFAULT_BOLD);

            dimension.column = 0;
            tr.addView(tv, dimension);
            alarmesTable.addView(tr);

            // inflando table row
            tr = new TableRow(getApplicationContext());

            // setando tamanho, gravidade
            dimension = new TableRow.LayoutParams();

            tv = new TextView(getApplicationContext());
            tv.setText(msgAcionamento);
            tv.setTextSize(18);
            tv.setPadding(3, 3, 3, 3);
            if (!acionamentoUrgente) {
                tv.setTextColor(Color.parseColor("#FF909090"));
            } else {
                tv.setTextColor(Color.RED);
            }

            dimension.column = 0;
            tr.addView(tv, dimension);
            alarmesTable.addView(tr);
        }

        // Final
        View view = new View(getApplicationContext());

        dimension = new TableRow.LayoutParams();
        dimension.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dimension.height = 2;
        dimension.setMargins(0, 10, 0, 10);

        view.setLayoutParams(dimension);
        view.setBackgroundColor(Color.parseColor("#000000"));
        alarmesTable.addView(view);

        // Faz o preenchimento das linhas com os alarmes
        try {
            // The "alarmes" preference holds a JSON array; a missing key or empty string adds no
            // alarm rows.
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());
            if (appPreferences.contains("alarmes")) {
                String alarmesStr = appPreferences.getString("alarmes", "");
                if (!alarmesStr.equals("")) {
                    JSONArray alarmesArray = new JSONArray(alarmesStr);
                    JSONObject objetoAlarme;
                    int qtdAlarmes = alarmesArray.length();

                    // Each alarm adds four rows (evento, particao, zona, usuario) and a separator,
                    // e.g. 2 alarms append 10 views; getString throws if any of the four keys is
                    // missing.
                    for (int i = 0; i < qtdAlarmes; i++) {
                        objetoAlarme = alarmesArray.getJSONObject(i);

                        // inflando table row
                        tr = new TableRow(getApplicationContext());

                        // setando tamanho, gravidade
                        dimension = new TableRow.LayoutParams();

                        tv = new TextView(getApplicationContext());
                        tv.setText(objetoAlarme.getString("evento"));
                        tv.setTextSize(18);
                        tv.setPadding(3, 3, 3, 3);
                        if (!acionamentoUrgente) {
                            tv.setTextColor(Color.parseColor("#FF909090"));
                        } else {
                            tv.setTextColor(Color.RED);
                        }
                        tv.setTypeface(Typeface.DEFAULT_BOLD);

                        dimension.column = 0;
                        tr.addView(tv, dimension);
                        alarmesTable.addView(tr);

                        // inflando table row
                        tr = new TableRow(getApplicationContext());

                        // setando tamanho, gravidade
                        dimension = new TableRow.LayoutParams();

                        tv = new TextView(getApplicationContext());
                        tv.setText(objetoAlarme.getString("particao"));
                        tv.setTextSize(18);
                        tv.setPadding(3, 3, 3, 3);
                        if (!acionamentoUrgente) {
                            tv.setTextColor(Color.parseColor("#FF909090"));
                        } else {
                            tv.setTextColor(Color.RED);
                        }

                        dimension.column = 0;
                        tr.addView(tv, dimension);
                        alarmesTable.addView(tr);

                        // inflando table row
                        tr = new TableRow(getApplicationContext());

                        // setando tamanho, gravidade
                        dimension = new TableRow.LayoutParams();

                        tv = new TextView(getApplicationContext());
                        tv.setText(objetoAlarme.getString("zona"));
                        tv.setTextSize(18);
                        tv.setPadding(3, 3, 3, 3);
                        if (!acionamentoUrgente) {
                            tv.setTextColor(Color.parseColor("#FF909090"));
                        } else {
                            tv.setTextColor(Color.RED);
                        }

                        dimension.column = 0;
                        tr.addView(tv, dimension);
                        alarmesTable.addView(tr);

                        // inflando table row
                        tr = new TableRow(getApplicationContext());

                        // setando tamanho, gravidade
                        dimension = new TableRow.LayoutParams();

                        tv = new TextView(getApplicationContext());
                        tv.setText(objetoAlarme.getString("usuario"));
                        tv.setTextSize(18);
                        tv.setPadding(3, 3, 3, 3);
                        if (!acionamentoUrgente) {
                            tv.setTextColor(Color.parseColor("#FF909090"));
                        } else {
                            tv.setTextColor(Color.RED);
                        }

                        dimension.column = 0;
                        tr.addView(tv, dimension);
                        alarmesTable.addView(tr);

                        // Final
                        view = new View(getApplicationContext());

                        dimension = new TableRow.LayoutParams();
                        dimension.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        dimension.height = 2;
                        dimension.setMargins(0, 10, 0, 10);

                        view.setLayoutParams(dimension);
                        view.setBackgroundColor(Color.parseColor("#000000"));
                        alarmesTable.addView(view);
                    }
                }
            }

        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }

    }

    // Botao aceitar
    public void Aceitar(View view) {

        // Public method taking a View, so it can be bound to a button from the layout. Marks the
        // pending reply as an accept, sends no password and starts request type 1.
        opcaoA = "CF";
        password = "";
        CriaServiceHttp(1);
        StopSound();

    }

    // Checkbox Clicked
    private View.OnClickListener onCheckboxClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Is the view now checked?
            CheckBox checkBox = (CheckBox) v;
            boolean checked = checkBox.isChecked();

            View view = v.getRootView();

            // Check which checkbox was clicked
            switch (checkBox.getId()) {
                case R.id.checkbox_intervalo:
                    // Others are cleared only when a box becomes checked; unchecking a box leaves
                    // the rest as they are.
                    if (checked) {
                        // Limpa outros campos
                        ((CheckBox) view.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_oficina)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                    }
                    break;
                case R.id.checkbox_pneu_furado:
                    if (checked) {
                        // Limpa outros campos
                        ((CheckBox) view.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_oficina)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                    }
                    break;
                case R.id.checkbox_oficina:
                    if (checked) {
                        // Limpa outros campos
                        ((CheckBox) view.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                    }
                    break;
                case R.id.checkbox_acidentado:
                    if (checked) {
                        // Limpa outros campos
                        ((CheckBox) view.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_oficina)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                    }
                    break;
                case R.id.checkbox_servico_externo:
                    if (checked) {
                        // Limpa outros campos
                        ((CheckBox) view.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_oficina)).setChecked(false);
                        ((CheckBox) view.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                    }
                    break;
            }

            // Because checking one box clears the rest and setChecked does not fire click
            // listeners, whenever the send button finds a checked box this field holds that box's
            // label.
            motivoIndisponibilidade = checkBox.getText().toString();
        }
    };

    // Botao rejeitar
    public void Rejeitar(View view) {
        // Declining needs a reason and a password, so it opens the modal instead of sending at
        // once.
        modalLayout();
    }

    // Checa se existe uma liberacao pendente
    private boolean VerificaConfirmacaoLiberacaoPendente() {
        // A missing key counts as 0, so only a stored value of 1 means a release notice is
        // waiting.
        int liberacao = 0;

        try {
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());

            if (appPreferences.contains("aguardandoConfirmacaoLiberacaoInspetor")) {
                liberacao = appPreferences.getInt("aguardandoConfirmacaoLiberacaoInspetor", 0);
            }

            return liberacao == 1;
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");

            return false;
        }
    }

    // Checa se existe um cancelamento pendente
    private boolean VerificaConfirmacaoCancelamentoPendente() {
        // Same rule as the release check, applied to the cancellation flag.
        int cancelamento = 0;

        try {
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());

            if (appPreferences.contains("aguardandoConfirmacaoCancelamentoInspetor")) {
                cancelamento = appPreferences.getInt("aguardandoConfirmacaoCancelamentoInspetor", 0);
            }

            return cancelamento == 1;

        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");

            return false;
        }
    }

    /**
     * opcao 0 reads the account data stored for a release, 1 the data stored for a cancellation;
     * any other value or a read failure returns "".
     */
    private String getDadosContaFromConfirmacao(int opcao) {
        String dadosConta = "";

        try {
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());
            if (opcao == 0) { // liberação
                dadosConta = appPreferences.getString("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush", "");
            } else if (opcao == 1) { // cancelamento
                dadosConta = appPreferences.getString("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush", "");
            }

        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar os dados adicionais");
        }

        return dadosConta;
    }

    // Aciona modal de liberacao ou cancelamento
    public void ModalLiberacaoCancelamento(int opc) {

        // Hides the alarm content so that only the notice dialog is visible.
        linearLayoutActivityAlarme.setAlpha(0f);

        // If a notice dialog already exists and is showing, nothing happens, so a push arriving
        // while onResume's notice is open does not stack a second dialog.
        if (modalLiberacaoCancelamento != null) {
            if (!modalLiberacaoCancelamento.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Central informa");

                String dadosConta = this.getDadosContaFromConfirmacao(opc);

                String msgInformaTela = "";
                if (opc == 0) {   // Liberação
                    // With account data the text is data plus "VISTORIA FINALIZADA", e.g. "Conta 7
                    // - " gives "Conta 7 - VISTORIA FINALIZADA"; without it the fixed "VISTORIA
                    // ANTERIOR FINALIZADA" is used.
                    msgInformaTela = (dadosConta == null || dadosConta.equals("")) ? "VISTORIA ANTERIOR FINALIZADA" : dadosConta.concat("VISTORIA FINALIZADA");
                } else { // Cancelamento
                    msgInformaTela = (dadosConta == null || dadosConta.equals("")) ? "VISTORIA ANTERIOR CANCELADA" : dadosConta.concat("VISTORIA CANCELADA");
                }

                builder.setMessage(msgInformaTela);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK clears the matching pending flag so onResume will not show the notice
                        // again, stops the sound and replaces the task with the main screen.
                        if (opc == 0) {
                            ConfirmarLiberacaoInspetor();
                        } else {
                            ConfirmarCancelamentoInspetor();
                        }
                        StopSound();

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

                modalLiberacaoCancelamento = builder.create();
                // The dialog cannot be dismissed by back or an outside tap, so the only way out is
                // OK, which clears the pending flag.
                modalLiberacaoCancelamento.setCanceledOnTouchOutside(false);
                modalLiberacaoCancelamento.setCancelable(false);
                modalLiberacaoCancelamento.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Central informa");

            String dadosConta = this.getDadosContaFromConfirmacao(opc);

            String msgInformaTela = "";
            if (opc == 0) {   // Liberação
                // Same message rule as the branch above, used when no notice dialog has been
                // created yet.
                msgInformaTela = (dadosConta == null || dadosConta.equals("")) ? "VISTORIA ANTERIOR FINALIZADA" : dadosConta.concat("VISTORIA FINALIZADA");
            } else { // Cancelamento
                msgInformaTela = (dadosConta == null || dadosConta.equals("")) ? "VISTORIA ANTERIOR CANCELADA" : dadosConta.concat("VISTORIA CANCELADA");
            }

            builder.setMessage(msgInformaTela);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (opc == 0) {
                        ConfirmarLiberacaoInspetor();
                    } else {
                        ConfirmarCancelamentoInspetor();
                    }
                    StopSound();

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            });

            modalLiberacaoCancelamento = builder.create();
            modalLiberacaoCancelamento.setCanceledOnTouchOutside(false);
            modalLiberacaoCancelamento.setCancelable(false);
            modalLiberacaoCancelamento.show();
        }

    }

    // Registra nas preferencias que a confirmacao de liberacao foi recebida (e exibida pelo inspetor)
    private void ConfirmarLiberacaoInspetor() {

        try {
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());

            // Resetting the flag and the stored account data ends the release notice;
            // VerificaConfirmacaoLiberacaoPendente then returns false.
            appPreferences.put("aguardandoConfirmacaoLiberacaoInspetor", 0);
            appPreferences.put("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush", "");

        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Houve um erro ao apagar variavel 'Liberou'");
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }

    }

    // Registra nas preferencias que a confirmacao de cancelamento foi recebida (e exibida pelo inspetor)
    private void ConfirmarCancelamentoInspetor() {

        try {
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());

            // Resetting these two keys ends the cancellation notice in the same way.
            appPreferences.put("aguardandoConfirmacaoCancelamentoInspetor", 0);
            appPreferences.put("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush", "");

        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Houve um erro ao apagar variavel 'Liberou'");
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
    }

    // Abre a navegacao no Waze (ou a loja, se nao estiver instalado)
    public void CallMapsActivity(View view) {
        // Both coordinates must be non-empty; otherwise a toast is shown and no navigation starts.
        if (!latitude.isEmpty() && !longitude.isEmpty()) {
            try {
                // Builds a navigation link that carries latitude and longitude as "lat,lng" and
                // asks for route guidance.
                String url = "https://waze.com/ul?ll=" + latitude + "," + longitude + "&navigate=yes";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                startActivity(intent);
            }
        } else {
            ShowToastMessage("A conta acionada não possui latitude/longitude");
        }

    }

    // Verifica se ha conexao com a internet
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    // Barra de progresso
    private void showProgress(final boolean show) {
        // The form and the progress indicator are always shown one at a time.
        alarmeForm.setVisibility(show ? View.GONE : View.VISIBLE);
        alarmeProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Mensagens Toast
    private void ShowToastMessage(String message) {
        Toast toast = Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    // Cria Service para enviar dados para o servidor
    private void CriaServiceHttp(int opcao) {
        Intent mServiceIntent;

        // Type 1 is accept and 2 is decline; any other value does nothing. Without a network only
        // a toast is shown and the progress indicator is not turned on.
        if (opcao == 1) { // Aceitar
            if (isOnline()) {
                // The progress indicator stays on until HttpReceiver gets the reply action and
                // calls showProgress(false).
                showProgress(true);

                // Url, Host and the two Db extras are fixed constants; the account fields, opcaoA
                // and password come from the activity's state at the moment of the call.
                mServiceIntent = new Intent(this.getApplicationContext(), HttpService.class);
                mServiceIntent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_CONFIRMAR_ACIONAMENTO");
                mServiceIntent.putExtra("Url", "https://www.app-server.example/acionamento/confirmar");
                mServiceIntent.putExtra("Host", "10.0.0.151");
                mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                mServiceIntent.putExtra("empresa", empresa);
                mServiceIntent.putExtra("unidade", unidade);
                // Sends the device's current push registration id as fetched by Utils.
                mServiceIntent.putExtra("registration_id", Utils.getRegistrationAtual(this.getApplicationContext()));
                mServiceIntent.putExtra("opcao", opcaoA);
                mServiceIntent.putExtra("inspetor", inspetor);
                mServiceIntent.putExtra("providencia", providencia);
                mServiceIntent.putExtra("password", password);

                getApplicationContext().startService(mServiceIntent);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        } else if (opcao == 2) { // Rejeitar
            if (isOnline()) {
                showProgress(true);

                // The decline request uses the same action and extras as the accept request, plus
                // the reason.
                mServiceIntent = new Intent(this.getApplicationContext(), HttpService.class);
                mServiceIntent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_CONFIRMAR_ACIONAMENTO");
                mServiceIntent.putExtra("Url", "https://www.app-server.example/acionamento/confirmar");
                mServiceIntent.putExtra("Host", "10.0.0.151");
                mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                mServiceIntent.putExtra("empresa", empresa);
                mServiceIntent.putExtra("unidade", unidade);
                mServiceIntent.putExtra("registration_id", Utils.getRegistrationAtual(this.getApplicationContext()));
                mServiceIntent.putExtra("opcao", opcaoA);
                mServiceIntent.putExtra("inspetor", inspetor);
                mServiceIntent.putExtra("providencia", providencia);
                mServiceIntent.putExtra("password", password);
                mServiceIntent.putExtra("motivo_indisponibilidade", motivoIndisponibilidade);

                // The reason is cleared once it is copied into the intent, so the next decline
                // needs a reason chosen again.
                motivoIndisponibilidade = "";

                getApplicationContext().startService(mServiceIntent);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }

    }

    // Recebe respostas do HttpService e mensagens push
    private class HttpReceiver extends BroadcastReceiver {

        /**
         * Empty constructor; the receiver reads and writes the outer activity's fields directly.
         */
        public HttpReceiver() {

        }

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_CONFIRMAR_ACIONAMENTO".equals(action)) {
                // The progress indicator is hidden for every reply before its content is checked.
                showProgress(false);

                String strHttpResult = intent.getStringExtra("HttpResult");
                // An empty (failed) result shows a retry message instead of parsing.
                if (!"".equals(strHttpResult)) {
                    try {
                        AppPreferences appPreferences = new AppPreferences(getApplicationContext());

                        JSONObject jObject = new JSONObject(strHttpResult);

                        String message = jObject.getString("message");

                        if (message.equals("OK")) {
                            // opcaoA, set just before the request was sent, tells whether this
                            // "OK" confirms an accept or a decline.
                            if (opcaoA.equals("CF")) {
                                try {
                                    // Saves that the dispatch was accepted so that a later
                                    // onResume opens the treatment screen directly.
                                    appPreferences.put("aceitou", 1);
                                } catch (Exception e) {
                                    Log.e(this.getClass().getSimpleName(), "Houve um erro ao salvar as informações - PushReceiver");
                                    Log.e(this.getClass().getSimpleName(), e.getMessage());
                                }
                                // Chama activity de tratamento
                                Intent tratamentoIntent = new Intent(getApplicationContext(), TratamentoActivityNovo.class);
                                // Unlike the other navigations, this one sets no task flags, so
                                // the existing task is kept.
                                startActivity(tratamentoIntent);
                                finish();
                            } else if (opcaoA.equals("IN")) {
                                // Limpar preferencias
                                ApagarInfoNotificacao();

                                Intent mainIntent = new Intent(context, MainActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                                finish();
                            }
                        } else if (message.equals("REDIRECT")) {

                            // On "REDIRECT" the reply is passed to Utils.salvarDadosServidor, and
                            // if that returns false Utils.limparDadosServidor is called; the user
                            // is then asked to try again.
                            if (!Utils.salvarDadosServidor(getApplicationContext(), jObject)) {
                                Utils.limparDadosServidor(getApplicationContext());
                            }

                            ShowToastMessage("Falha ao executar ação. Por favor, tente novamente");

                        } else if (message.equals("MIGRANDO")) {
                            String alertMessage = "No momento seu acesso está indisponível";
                            // On "MIGRANDO" the server's error_message, when present, replaces the
                            // default text.
                            if (jObject.has("error_message")) {
                                alertMessage = jObject.getString("error_message");
                            }
                            ShowToastMessage(alertMessage);
                        } else if (message.equals("WRONG_PASSWORD")) {
                            ShowToastMessage("Senha inválida");
                        } else if (message.equals("RETURN_HOME")) {
                            // On "RETURN_HOME" the dispatch is cleared and the main screen
                            // replaces the task; any other message value only hides the progress
                            // indicator.
                            ShowToastMessage("Acionamento já concluído");

                            // Limpar preferencias
                            ApagarInfoNotificacao();

                            Intent mainIntent = new Intent(context, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);
                            finish();
                        }
                    } catch (Exception e) {
                        // Invalid JSON or a missing "message" key is handled like a failed
                        // request.
                        e.printStackTrace();
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                }
            } else if ("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH".equals(action)) {
                String acao = intent.getStringExtra("acao");
                // Push actions: "mensagem" shows the text at once without storing it, "liberacao"
                // and "cancelamento" open the notice dialog, and "acionamento" opens a new alarm
                // screen.
                if (acao.equals("mensagem")) {
                    String messageCentral = intent.getStringExtra("message");
                    String dadosContaPush = intent.getStringExtra("dadosContaPush");

                    mensagemPush = (dadosContaPush == null || dadosContaPush.equals("")) ? messageCentral : dadosContaPush.concat(messageCentral);

                    // Exibe modal com a mensagem da central
                    modalSimple();
                } else if (acao.equals("liberacao")) {
                    ModalLiberacaoCancelamento(0);
                } else if (acao.equals("cancelamento")) {
                    ModalLiberacaoCancelamento(1);
                } else if (acao.equals("acionamento")) {
                    // A new dispatch opens only when no release or cancellation notice is pending,
                    // so the notice is seen first.
                    if (!VerificaConfirmacaoLiberacaoPendente() && !VerificaConfirmacaoCancelamentoPendente()) {
                        Intent alarmeIntent = new Intent(context, AlarmeActivity.class);
                        startActivity(alarmeIntent);
                    }
                }
            }
        }
    }
}
