/*
 * Holds an activity whose public fields carry one alarm dispatch (account name, address,
 * coordinates, key, inspection data, urgency) and a nested fragment through which the inspector
 * sees and answers it. The fragment builds a table from its own fields and from the "alarmes" JSON
 * array kept in tray preferences. Its click handlers either open a dialog first (violated
 * environment, free-text message, alarm list, observations) or set opcaoA and related fields and
 * then call CriaServiceHttp with a numeric code. Photo capture creates a temporary file and starts
 * the camera; onActivityResult then turns the temporary path into photoPath and calls
 * CriaServiceHttp(3). The dialog fields loginEnvio, modalAlarmesObservacoes, modalTable and
 * modalProgress are shared and always refer to whichever dialog was opened last.
 */
package br.com.tallevel.somaseg.inspetor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one triggered account; its public fields mirror the fragment's private ones, and
 * dadosVistoria and chave start as empty strings rather than null.
 */
public class TratamentoActivityNovo extends AppCompatActivity {
    public boolean acionamentoUrgente;
    public String bairro;
    public String cidade;
    public String inspetor;
    public String latitude;
    public String longitude;
    public String nomeConta;
    public String rua;
    public String dadosVistoria = "";
    public String chave = "";

    /**
     * Fragment that keeps the dispatch data, photo paths and open dialogs in its own fields, so
     * every handler below reads and writes the same state.
     */
    public static class TratamentoAlarme extends Fragment {

        /**
         * Shared by the violated-environment dialog and the message dialog; each send listener
         * dismisses whatever dialog was stored here last.
         */
        private AlertDialog loginEnvio;
        private String inspetor, nomeConta;
        // UI references
        private View alarmeForm, alarmeProgress, modalProgress;
        /**
         * Both point into the Alarmes or Observacoes dialog, whichever was opened last, and are
         * replaced each time one of them opens.
         */
        private TableLayout modalTable;
        /**
         * Holds the alarm-list or observations dialog, whichever was created most recently.
         */
        private AlertDialog modalAlarmesObservacoes;

        // Campos para recuperar argumentos
        private String cidade, rua, bairro, latitude = "", longitude = "", opcaoA;
        /**
         * Cleared by the message dialog before it sends, so that send carries no inspection data.
         */
        private String dadosVistoria = "";
        /**
         * Defaults to "" so chave.equals in MontaTabelaAlarmes cannot throw before a value is
         * assigned; an empty key shows placeholder text instead.
         */
        private String chave = "";
        private TableLayout alarmesTable;

        //variável para tirar fotos com intent
        private int REQUEST_TAKE_PHOTO = 1;
        /**
         * Path of the last accepted photo; it is replaced, and the old file deleted, whenever a
         * new photo is accepted.
         */
        private String photoPath = null;
        /**
         * Path of the file the camera is currently writing to; createImageFile sets it, and it
         * becomes "" if the folder could not be created.
         */
        private String photoPathTemp = null;
        /**
         * Used by PodeTirarFoto to start the camera intent.
         */
        private ActivityResultLauncher<Intent> fotoActivityResultLauncher;

        //se acionamento é urgente
        private boolean acionamentoUrgente;

        //camera se é pra tirar foto
        private boolean ehPraTirarFoto = false;

        //se ambiente ta violado
        private String password, descricao;



        /**
         * Promotes or discards the temporary photo. On an accepted photo with code 1: the old
         * photoPath file is deleted, photoPathTemp becomes photoPath, and CriaServiceHttp(3) runs.
         * On any other result, the temporary file is deleted. For example, with photoPath "a.jpg"
         * and photoPathTemp "b.jpg", acceptance leaves only "b.jpg", stored in photoPath with the
         * temp field at null.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
                // Caso a foto seja validada, atualiza última imagem
                if (photoPath != null) {
                    // Deleting the previous accepted file keeps at most one accepted photo on disk
                    // per fragment.
                    Log.i("Excluir", "Excluiu o arquivo path");
                    File fdelete = new File(photoPath);
                    fdelete.delete();
                }
                //atualiza última imagem tirada e limpa o caminho temporário
                photoPath = photoPathTemp;
                // Clearing the temp field ensures that a later cancelled result cannot delete the
                // photo that was just accepted.
                photoPathTemp = null;

                // photoPath is null here only when no temporary path was recorded before the
                // camera returned.
                if (photoPath != null) {
                    //iniciar serviço, caso photoPath não seja nulo
                    CriaServiceHttp(3);
                }
                else {
                    ShowToastMessage("Não foi possível tirar a foto");
                }
            }
            else {
                // Caso a foto seja descartada, apaga o arquivo caso exista
                if (photoPathTemp != null) {
                    // Cancelled or unrelated results leave a possibly empty file at the temporary
                    // path, so it is removed here and the field is reset.
                    File fdelete = new File(photoPathTemp);
                    fdelete.delete();
                    photoPathTemp = null;
                }
            }
        }

        //crio modal para preencher descrição da violação
        private void modalLayoutAmbienteVI() {
            // Inflates modal_ambiente_vi without a parent because the view is handed to the
            // AlertDialog below.
            LayoutInflater inflater = getLayoutInflater();
            // Declared final so the anonymous click listener may capture it.
            final View viewModal = inflater.inflate(R.layout.modal_ambiente_vi, null);
            View enviarModal = viewModal.findViewById(R.id.enviar_button_modal);

            enviarModal.setOnClickListener(new View.OnClickListener() {


                // Gathers the violation details from the dialog, dismisses it, and sends with
                // opcaoA "VI" and an empty password through CriaServiceHttp(2).
                @Override
                public void onClick(View view) {

                    // view is the send button; getRootView climbs to the dialog's window so the
                    // checkbox ids of modal_ambiente_vi can be found from it.
                    CheckBox checkBoxFrente = view.getRootView().findViewById(R.id.checkbox_frente_vi);
                    CheckBox checkBoxLateralEsquerda = view.getRootView().findViewById(R.id.checkbox_lateral_esquerda_vi);
                    CheckBox checkBoxLateralDireita = view.getRootView().findViewById(R.id.checkbox_lateral_direita_vi);
                    CheckBox checkBoxFundos = view.getRootView().findViewById(R.id.checkbox_fundos_vi);
                    CheckBox checkBoxLuzAcesa = view.getRootView().findViewById(R.id.checkbox_luz_acesa_vi);
                    CheckBox checkBoxPortaoFechado = view.getRootView().findViewById(R.id.checkbox_portao_fechado_vi);
                    CheckBox checkBoxJanelaAberta = view.getRootView().findViewById(R.id.checkbox_janela_aberta_vi);
                    CheckBox checkBoxVeiculoGaragem = view.getRootView().findViewById(R.id.checkbox_veiculo_garagem_vi);
                    CheckBox checkBoxCachorro = view.getRootView().findViewById(R.id.checkbox_cachorro_vi);
                    CheckBox checkBoxVidroQuebrado = view.getRootView().findViewById(R.id.checkbox_vidro_quebrado_vi);

                    // Each checked box appends its label followed by "@", in the fixed order
                    // front, left side, right side, back, light on, gate closed, window open,
                    // vehicle in garage, dog, broken glass; checking front and dog appends "<front
                    // label>@<dog label>@".
                    if(checkBoxFrente.isChecked()){
                        String text = String.valueOf(checkBoxFrente.getText());
                        text = text + "@";
                        descricao += text;
                    }
                    if(checkBoxLateralEsquerda.isChecked()){
                        String text = String.valueOf(checkBoxLateralEsquerda.getText());
                        text = text + "@";
                        descricao += text;                    }
                    if(checkBoxLateralDireita.isChecked()){
                        String text = String.valueOf(checkBoxLateralDireita.getText());
                        text = text + "@";
                        descricao += text;                    }
                    if(checkBoxFundos.isChecked()){
                        String text = String.valueOf(checkBoxFundos.getText());
                        text = text + "@";
                        descricao += text;                    }
                    if(checkBoxLuzAcesa.isChecked()){
                        String text = String.valueOf(checkBoxLuzAcesa.getText());
                        text = text + "@";
                        descricao += text;                    }
                    if(checkBoxPortaoFechado.isChecked()){
                        String text = String.valueOf(checkBoxPortaoFechado.getText());
                        text = text + "@";
                        descricao +=  text;                    }
                    if(checkBoxJanelaAberta.isChecked()){
                        String text = String.valueOf(checkBoxJanelaAberta.getText());
                        text = text + "@";
                        descricao += text;                    }
                    if(checkBoxVeiculoGaragem.isChecked()){
                        String text = String.valueOf(checkBoxVeiculoGaragem.getText());
                        text = text + "@";
                        descricao += text;                    }
                    if(checkBoxCachorro.isChecked()){
                        String text = String.valueOf(checkBoxCachorro.getText());
                        text = text + "@";
                        descricao += text;                    }
                    if(checkBoxVidroQuebrado.isChecked()){
                        String text = String.valueOf(checkBoxVidroQuebrado.getText());
                        text = text + "@";
                        descricao += text;                    }

                    // Free-text field of the same dialog, read after the checkbox pass.
                    EditText mensagem = (EditText) view.getRootView().findViewById(R.id.descricao_modal);

                    // loginEnvio was assigned after this listener was attached, but it is read
                    // only at click time, so it already holds this dialog.
                    loginEnvio.dismiss();

                    // The violated-environment send always goes out with an empty password.
                    password = "";
                    descricao = mensagem.getText().toString();
                    opcaoA = "VI";
                    CriaServiceHttp(2);

                }
            });

            // The dialog is created and stored in loginEnvio only after the listener is set, and
            // the listener relies on that field when it dismisses.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle("");
            dialogBuilder.setView(viewModal);
            loginEnvio = dialogBuilder.create();
            loginEnvio.show();
        }


        /**
         * Rebuilds alarmesTable from scratch: it removes every view, then adds account name,
         * street, neighbourhood and city, a separator, the key label and value, a separator, and
         * four rows plus a separator for each stored alarm. Every row holds one TextView in column
         * 0. Text is grey, or red when acionamentoUrgente is true.
         */
        private void MontaTabelaAlarmes() {
            TableRow row;
            TableRow.LayoutParams tlp;
            TextView campo;
            View separador;

            //Limpo a tabela
            alarmesTable.removeAllViews();
            //Monto as informações de conta, rua, bairro e cidade
            // Linha 1 / coluna 1 - Campo - Nome da conta
            row = new TableRow(getContext());
            // A fresh LayoutParams for each row avoids sharing one params object between views.
            tlp = new TableRow.LayoutParams();
            campo = new TextView(getContext());
            campo.setText(nomeConta);
            campo.setTextSize(20);
            campo.setPadding(3,8,3,8);
            // The account name is always dark red and bold, whatever the urgency.
            campo.setTextColor(Color.parseColor("#b71c1c"));
            campo.setGravity(Gravity.CENTER);
            campo.setTypeface(Typeface.DEFAULT_BOLD);
                tlp.column = 0;
            row.addView(campo, tlp);
            alarmesTable.addView(row);

            // Linha 1 / coluna 1 - Campo - Rua
            row = new TableRow(getContext());
            tlp = new TableRow.LayoutParams();
            campo = new TextView(getContext());
            campo.setText(rua);
            campo.setTextSize(18);
            campo.setPadding(3,3,3,3);
            // The same grey-or-red choice is repeated for every row below, so urgency recolours
            // the whole table.
            if(!acionamentoUrgente){
                campo.setTextColor(Color.parseColor("#FF909090"));
            }else{
                campo.setTextColor(Color.RED);
            }

                tlp.column = 0;
            row.addView(campo, tlp);
            alarmesTable.addView(row);

            // Linha 1 / coluna 1 - Campo - Bairro
            row = new TableRow(getContext());
            tlp = new TableRow.LayoutParams();
            campo = new TextView(getContext());
            campo.setText(bairro);
            campo.setTextSize(18);
            campo.setPadding(3,3,3,3);
            if(!acionamentoUrgente){
                campo.setTextColor(Color.parseColor("#FF909090"));
            }else{
                campo.setTextColor(Color.RED);
            }

                tlp.column = 0;
            row.addView(campo, tlp);
            alarmesTable.addView(row);
            // Linha 1 / coluna 1 - Campo - Cidade
            row = new TableRow(getContext());
            tlp = new TableRow.LayoutParams();
            campo = new TextView(getContext());
            campo.setText(cidade);
            campo.setTextSize(18);
            campo.setPadding(3,3,3,3);
            if(!acionamentoUrgente){
                campo.setTextColor(Color.parseColor("#FF909090"));
            }else{
                campo.setTextColor(Color.RED);
            }

                tlp.column = 0;
            row.addView(campo, tlp);
            alarmesTable.addView(row);


            //Linha com uma barra
            separador = new View(getContext());
            // The separator is added straight to the table, not inside a TableRow, as a 2-pixel
            // black bar with 10-pixel margins above and below.
            tlp = new TableRow.LayoutParams();
            tlp.width = TableRow.LayoutParams.WRAP_CONTENT;
            tlp.height = 2;
            tlp.setMargins(0, 10, 0, 10);
            separador.setLayoutParams(tlp);
            separador.setBackgroundColor(Color.parseColor("#000000"));
            alarmesTable.addView(separador);

            // Linha 2 / coluna 1 - Label - Chave
            row = new TableRow(getContext());
            tlp = new TableRow.LayoutParams();
            campo = new TextView(getContext());
            campo.setText("CHAVE");
            campo.setTextSize(18);
            campo.setPadding(3,3,3,3);
            if(!acionamentoUrgente){
                campo.setTextColor(Color.parseColor("#FF909090"));
            }else{
                campo.setTextColor(Color.RED);
            }

            campo.setTypeface(Typeface.DEFAULT_BOLD);
                tlp.column = 0;
            row.addView(campo, tlp);
            alarmesTable.addView(row);
            // Linha 2 / coluna 1 - Campo - Chave (valor)
            row = new TableRow(getContext());
            tlp = new TableRow.LayoutParams();
            campo = new TextView(getContext());
            // An empty key shows a fixed message instead of a blank row.
            if (chave.equals("")){
                campo.setText("Não há chave cadastrada");
            } else {
                campo.setText(this.chave);
            }
            campo.setTextSize(18);
            campo.setPadding(3,3,3,3);
            if(!acionamentoUrgente){
                campo.setTextColor(Color.parseColor("#FF909090"));
            }else{
                campo.setTextColor(Color.RED);
            }

                tlp.column = 0;
            row.addView(campo, tlp);
            alarmesTable.addView(row);

            //Linha com uma barra
            separador = new View(getContext());
            tlp = new TableRow.LayoutParams();
            tlp.width = TableRow.LayoutParams.WRAP_CONTENT;
            tlp.height = 2;
            tlp.setMargins(0, 10, 0, 10);
            separador.setLayoutParams(tlp);
            separador.setBackgroundColor(Color.parseColor("#000000"));
            alarmesTable.addView(separador);


            //recupero os alarmes salvos nas preferências
            try {
                // Alarms are read fresh from preferences on every rebuild, so the table reflects
                // whatever was last stored under "alarmes".
                AppPreferences appPreferences = new AppPreferences(getContext());
                // A missing key or an empty string adds no alarm rows; the header and key section
                // stay.
                if(appPreferences.contains("alarmes")) {
                    String alarmes = appPreferences.getString("alarmes", "");
                    if (!alarmes.equals("")) {
                        // Each element must be an object with string fields evento, particao, zona
                        // and usuario; a missing field throws and ends the loop.
                        JSONArray ja = new JSONArray(alarmes);
                        for (int i = 0; i < ja.length(); i++) {
                            // A two-element array produces 2 × (4 rows + 1 separator) = 10 views
                            // after the header section.
                            JSONObject jo = ja.getJSONObject(i);
                            // Linha 1 / coluna 1 - Campo - Evento
                            row = new TableRow(getContext());
                            tlp = new TableRow.LayoutParams();
                            campo = new TextView(getContext());
                            campo.setText(jo.getString("evento"));
                            campo.setTextSize(18);
                            campo.setPadding(3, 3, 3, 3);
                            if (!acionamentoUrgente) {
                                campo.setTextColor(Color.parseColor("#FF909090"));
                            } else {
                                campo.setTextColor(Color.RED);
                            }

                            campo.setTypeface(Typeface.DEFAULT_BOLD);
                            tlp.column = 0;
                            row.addView(campo, tlp);
                            alarmesTable.addView(row);

                            // Linha 2 / coluna 1 - Campo - Partição
                            row = new TableRow(getContext());
                            tlp = new TableRow.LayoutParams();
                            campo = new TextView(getContext());
                            campo.setText(jo.getString("particao"));
                            campo.setTextSize(18);
                            campo.setPadding(3, 3, 3, 3);
                            if (!acionamentoUrgente) {
                                campo.setTextColor(Color.parseColor("#FF909090"));
                            } else {
                                campo.setTextColor(Color.RED);
                            }

                            tlp.column = 0;
                            row.addView(campo, tlp);
                            alarmesTable.addView(row);

                            // Linha 3 / coluna 1 - Campo - Zona
                            row = new TableRow(getContext());
                            tlp = new TableRow.LayoutParams();
                            campo = new TextView(getContext());
                            campo.setText(jo.getString("zona"));
                            campo.setTextSize(18);
                            campo.setPadding(3, 3, 3, 3);
                            if (!acionamentoUrgente) {
                                campo.setTextColor(Color.parseColor("#FF909090"));
                            } else {
                                campo.setTextColor(Color.RED);
                            }

                            tlp.column = 0;
                            row.addView(campo, tlp);
                            alarmesTable.addView(row);

                            // Linha 4 / coluna 1 - Campo - Usuário
                            row = new TableRow(getContext());
                            tlp = new TableRow.LayoutParams();
                            campo = new TextView(getContext());
                            campo.setText(jo.getString("usuario"));
                            campo.setTextSize(18);
                            campo.setPadding(3, 3, 3, 3);
                            if (!acionamentoUrgente) {
                                campo.setTextColor(Color.parseColor("#FF909090"));
                            } else {
                                campo.setTextColor(Color.RED);
                            }

                            tlp.column = 0;
                            row.addView(campo, tlp);
                            alarmesTable.addView(row);

                            //Linha com uma barra
                            separador = new View(getContext());
                            tlp = new TableRow.LayoutParams();
                            tlp.width = TableRow.LayoutParams.WRAP_CONTENT;
                            tlp.height = 2;
                            tlp.setMargins(0, 10, 0, 10);
                            separador.setLayoutParams(tlp);
                            separador.setBackgroundColor(Color.parseColor("#000000"));
                            alarmesTable.addView(separador);
                        }
                    }
                }
            }catch (Exception ex){
                ShowToastMessage("Houve um erro ao recuperar as informações");
                Log.e(this.getClass().getSimpleName(), ex.getMessage());
            }
        }

        /*Quando for clicado em indisponível*/
        public void Indisponivel(View v) {
            // Only opens the unavailable dialog; no field is changed here.
            modalLayoutIndisponivel();
        }
        /*Quando for clicado em ancorado*/
        public void Ancorado(View v){
            // Anchored needs no dialog: it sets the code and sends at once with whatever descricao
            // and password were left by earlier actions.
            opcaoA = "AN";

            CriaServiceHttp(2);
        }


        //quando selecionar Ambiente OK
        public void AmbienteOK(View v){
            // Only opens the environment-OK dialog.
            modalLayoutAmbienteOK();
        }
        public void AmbienteViolado(View v) {
            // Opens the violated-environment dialog, which sends when its button is pressed.
            modalLayoutAmbienteVI();
        }

        /*Chamar tela para visualizar rota*/
        public void VisualizarRota(View v) {
            // Both coordinates must be non-null and non-empty; otherwise a toast explains that the
            // account has no location.
            if (latitude != null && longitude!=null && !latitude.isEmpty() && !longitude.isEmpty()) {
                try{
                    // The coordinates go into the navigation link as "lat,lng"; latitude "-23.5"
                    // and longitude "-46.6" give ll=-23.5,-46.6 with navigation switched on.
                    String uri = "https://waze.com/ul?ll="+latitude+","+longitude+"&navigate=yes";
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                }catch (ActivityNotFoundException ex){
                    // When no app accepts the view intent, the store listing for the navigation
                    // app is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
                }
            }else{
                ShowToastMessage("A conta acionada não possui latitude/longitude");
            }
        }

        public void Alarmes (View v) {
            // The alarm-list dialog reuses modalTable and modalProgress, replacing any references
            // left by an earlier Observacoes dialog.
            LayoutInflater inflater = getLayoutInflater();
            View viewModal = inflater.inflate(R.layout.modal_alarmes, null);
            modalTable = viewModal.findViewById(R.id.modal_alarmes_table);
            modalProgress = viewModal.findViewById(R.id.modal_alarmes_progress);

            // The modal views are assigned before CriaServiceHttp(4) runs, so they already point
            // at this dialog's views during that call; the dialog is shown afterwards.
            CriaServiceHttp(4);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle("");
            dialogBuilder.setView(viewModal);
            modalAlarmesObservacoes = dialogBuilder.create();
            modalAlarmesObservacoes.show();
        }

        /**
         * Same flow as Alarmes but with the observations layout and code 5.
         */
        public void Observacoes (View v) {
            LayoutInflater inflater = getLayoutInflater();
            View viewModal = inflater.inflate(R.layout.modal_observacoes, null);

            modalTable = viewModal.findViewById(R.id.modal_observacoes_table);
            modalProgress = viewModal.findViewById(R.id.modal_observacoes_progress);

            // modalTable and modalProgress are set just above, so this call sees the observations
            // dialog's views.
            CriaServiceHttp(5);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle("");
            dialogBuilder.setView(viewModal);
            modalAlarmesObservacoes = dialogBuilder.create();
            modalAlarmesObservacoes.show();
        }

        //cria arquivo da foto com nome dinâmico, na pasta Pictures/Inspetor
        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // Names follow the pattern JPEG_yyyyMMdd_HHmmss_.jpg, so two photos taken in the same
            // second would share a name.
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir;

            // From Android 10 on, the app-specific external Pictures folder is used; older
            // versions use the shared public Pictures folder. Both get an Inspetor subfolder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // SDK >= Q
                System.out.println("Create file: SDK >= Q");
                storageDir = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) +  "/Inspetor");
                // The result of mkdirs is ignored; the exists check below decides whether the
                // folder is usable.
                storageDir.mkdirs();
            } else {
                // SDK < Q
                System.out.println("Create file: SDK < Q");

                File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                storageDir = new File (sdCard + "/Inspetor");
                storageDir.mkdirs();
            }

            // On failure the temporary path becomes "" rather than null, a toast is shown, and the
            // IOException reaches PodeTirarFoto.
            if (!storageDir.exists()) {
                photoPathTemp = "";
                ShowToastMessage("Falha ao criar arquivo temporário");
                throw new IOException("Falha ao criar arquivo temporário");
            }

            // Only the path is built here; no file is created until the camera writes to it.
            File image = new File(storageDir.getAbsolutePath() +  "/", imageFileName + ".jpg");
            // Recorded before the camera starts so onActivityResult can promote or delete it.
            photoPathTemp = image.getAbsolutePath();

            return image;
        }

        // Ao clicar em tirar foto - verifica a permissão
        public void TirarFoto(View v) {
            // Checks the camera permission first, passing true; the camera itself is started from
            // PodeTirarFoto.
            verificaPermissaoCamera(true);
        }

        // Se possivel tirar a foto, vai pra câmera
        public void PodeTirarFoto(){
            // Stays null if createImageFile fails, which skips the launch below.
            File photoFile = null;
            Uri photoURI = null;
            //Important so calls on File don't crash
            try
            {
                // Turns off StrictMode's file-URI exposure check through reflection so that the
                // Uri.fromFile path used before Android 10 can be passed to the camera; any
                // reflection failure is only printed.
                StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera app able to handle the intent, nothing happens and no message is
            // shown.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // The failure is only printed; photoFile stays null, so no camera is started.
                    System.out.println("Erro ao criar arquivo");
                    System.out.println(ex.getMessage());
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // SDK >= Android 10
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        System.out.println("putExtra on Camera SDK >= Q");
                        // The authority string must match a FileProvider declared by the app, or
                        // getUriForFile throws.
                        photoURI = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                                "br.com.tallevel.somaseg.inspetor.fileprovider",
                                photoFile);
                    } else {
                        System.out.println("putExtra on Camera SDK < Q");
                        photoURI = Uri.fromFile(photoFile);
                    }

                    // EXTRA_OUTPUT makes the camera write the full image to the prepared file
                    // instead of returning a thumbnail.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The flag is cleared just before the camera starts.
                    ehPraTirarFoto = false;
                    fotoActivityResultLauncher.launch(takePictureIntent);
                }
            }

        }


        public void EnviarMensagem(View v) {
            // Only opens the message dialog; the send happens from its button.
            modalEnviarMensagem();
        }


        //modal enviar mensagem
        private void modalEnviarMensagem() {
            LayoutInflater inflater = getLayoutInflater();
            // The message layout has its own enviar_button_modal and mensagem_modal, found through
            // the inflated view and the root view.
            final View viewModal = inflater.inflate(R.layout.modal_mensagem, null);
            View enviarModal = viewModal.findViewById(R.id.enviar_button_modal);

            enviarModal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reached through the root view because view is the send button, not the
                    // dialog content.
                    EditText mensagem = (EditText) view.getRootView().findViewById(R.id.mensagem_modal);
                    String messageString = mensagem.getText().toString();
                    View focusView = null;
                    boolean cancel = false;

                    // Check if messageString is empty
                    if (TextUtils.isEmpty(messageString)) {
                        mensagem.setError("Este campo é obrigatório");
                        focusView = mensagem;
                        cancel = true;
                    }

                    if (cancel) {
                        // There was an error; focus the form field with an error.
                        focusView.requestFocus();
                    }else{
                        // A valid message closes the dialog, sets descricao to the text, sets code
                        // "MI", clears dadosVistoria, and sends through CriaServiceHttp(2).
                        loginEnvio.dismiss();
                        descricao = mensagem.getText().toString();
                        opcaoA = "MI";
                        dadosVistoria = "";

                        CriaServiceHttp(2);
                    }
                }
            });
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle("Mensagem");
            dialogBuilder.setView(viewModal);
            loginEnvio = dialogBuilder.create();
            loginEnvio.show();
        }



        public boolean isOnline() {
            // Returns true only when an active network exists and reports that it is connected; no
            // network gives false.
            ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        }

        /*Mostrar animação de loading*/
        private void showProgress(final boolean show) {
            // alarmeForm and alarmeProgress must already be assigned; true hides the form and
            // shows the progress view, and false does the reverse.
            alarmeForm.setVisibility(show ? View.GONE : View.VISIBLE);
            alarmeProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        /*Mostrar animação de loading no modal*/
        private void showProgressModal(final boolean show){
            // modalProgress is only set once Alarmes or Observacoes has opened, so the null check
            // avoids a crash before then.
            if(modalProgress!=null)
                modalProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        //Cria uma mensagem simples de alerta
        private void ShowToastMessage(String mensagem) {
            // Uses the long toast duration and needs the fragment to have a context.
            Toast.makeText(getContext(), mensagem, Toast.LENGTH_LONG).show();
        }

        /**
         * Returns true only when the stored int "acionada" equals 1. A missing key counts as 0 and
         * gives false. Any exception shows a toast and also gives false.
         */
        private boolean VerificaAcionada(){
            try {
                AppPreferences appPreferences = new AppPreferences(getContext());
                int acionada = 0;
                if (appPreferences.contains("acionada")) {
                    acionada = appPreferences.getInt("acionada", 0);
                }

                return acionada == 1;
            }catch (Exception ex){
                ShowToastMessage("Houve um erro ao recuperar as informações - TratamentoActivity");
                return false;
            }
        }

    }
}
