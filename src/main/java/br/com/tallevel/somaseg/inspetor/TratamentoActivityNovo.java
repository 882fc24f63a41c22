/*
 * Runs the screen where an inspector handles pending alarm calls, keeping the current alarm's
 * context (company, unit, account, address, coordinates, key, version flag and urgency) in public
 * fields of the activity. The nested fragments read that context by casting getActivity() to this
 * class, so the fields must be filled before a fragment's onCreate runs. AlarmesPendentesTab
 * copies the context, registers one local receiver for three actions, asks for data when the
 * version flag is 2, and shows the results in a list whose rows each carry a move button.
 * ObservacaoTab's receiver handles two HTTP result actions: a listing result rebuilds the list
 * that backs its adapter, and a switch result handles a set of server status words. On success, or
 * on several failures, that receiver forwards the outcome to PushReceiver as a broadcast tagged
 * with an "acao" extra.
 */
package br.com.tallevel.somaseg.inspetor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public fields below act as a shared store that the nested fragments read directly rather
 * than receiving it through arguments.
 */
public class TratamentoActivityNovo extends AppCompatActivity {

    /**
     * Account id the pending-alarm list highlights in blue; the fragment takes its own copy in
     * onCreate.
     */
    public int idContaPendente;

    public String empresa;
    public String unidade;
    public String inspetor;

    public String providencia;
    public String nomeConta;
    public String rua;
    public String bairro;
    public String cidade;
    public String latitude;
    public String longitude;
    /**
     * Starts as an empty string, so a fragment copying it before the activity sets a value gets ""
     * rather than null.
     */
    public String chave = "";
    /**
     * Defaults to 1; the fragments only request data when the value they read through
     * getVersaoInspetor() is 2.
     */
    public int versaoInspetor = 1;
    public boolean acionamentoUrgente;

    /**
     * Fragment listing pending alarms, filled from HTTP results and refreshed whenever it starts
     * or becomes visible.
     */
    public static class AlarmesPendentesTab extends Fragment{

        private String empresa;
        private String unidade;
        private String inspetor;

        private String providencia;
        private String nomeConta;
        private String rua;
        private String bairro;
        private String cidade;
        private String latitude;
        private String longitude;
        private String chave = "";
        private int ancorado;
        private String acionamento;
        private String motivoIndisponibilidade = "";
        /**
         * Local copy of the activity's value; the adapter sets it to -1 after the first matching
         * row is drawn, so the highlight is applied once.
         */
        private int idContaPendente;
        private int versaoInspetor;
        private String dadosVistoria = "";

        private boolean acionamentoUrgente;

        protected View loadingAlarmes;
        protected TextView mensagemSemAlarmes;
        /**
         * Backing list shared with mAdapter; it is created in onCreateView, so it is null before
         * the view exists.
         */
        private ArrayList<AlarmesPendentes> itensLista;
        private ArrayAdapter<AlarmesPendentes> mAdapter;
        protected ListView listAlarmes;

        private ProgressDialog progressDialog;

        /**
         * Null means no registration is active; onCreate registers it and onDestroy unregisters it
         * and sets it back to null.
         */
        public HttpReceiver mHttpReceiver;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The values are copied once; later changes to the activity's fields are not seen,
            // except versaoInspetor, which onStart and setMenuVisibility read again. getActivity()
            // must be a TratamentoActivityNovo, otherwise the cast throws ClassCastException.
            empresa = ((TratamentoActivityNovo)getActivity()).empresa;
            unidade = ((TratamentoActivityNovo)getActivity()).unidade;
            inspetor = ((TratamentoActivityNovo)getActivity()).inspetor;
            providencia = ((TratamentoActivityNovo)getActivity()).providencia;
            nomeConta = ((TratamentoActivityNovo)getActivity()).nomeConta;
            rua = ((TratamentoActivityNovo)getActivity()).rua;
            bairro = ((TratamentoActivityNovo)getActivity()).bairro;
            cidade = ((TratamentoActivityNovo)getActivity()).cidade;
            latitude = ((TratamentoActivityNovo)getActivity()).latitude;
            longitude = ((TratamentoActivityNovo)getActivity()).longitude;
            chave = ((TratamentoActivityNovo)getActivity()).chave;
            idContaPendente = ((TratamentoActivityNovo)getActivity()).idContaPendente;
            versaoInspetor = ((TratamentoActivityNovo)getActivity()).versaoInspetor;
            acionamentoUrgente = ((TratamentoActivityNovo)getActivity()).acionamentoUrgente;

            // The null check keeps a second onCreate on the same instance from registering the
            // receiver again. One receiver instance serves all three filters and has to tell them
            // apart by the intent's action.
            if (mHttpReceiver == null) {
                // Create the receiver for push and HTTP results
                mHttpReceiver = new HttpReceiver();
                // Register the BroadcastReceiver
                IntentFilter filter = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                // LocalBroadcastManager only delivers intents sent through the same manager inside
                // this process.
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver, filter);

                IntentFilter filter2 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_ACIONAMENTOS_PENDENTES");
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver, filter2);

                IntentFilter filter3 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_TROCAR_ACIONAMENTO");
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver, filter3);
            }
        }

        @Override public void onDestroy() {
            super.onDestroy();

            if (mHttpReceiver != null) {
                // Unregister the receiver
                try {
                    // A single unregisterReceiver call removes the receiver from all three filters
                    // registered in onCreate.
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mHttpReceiver);
                    mHttpReceiver = null;
                } catch (IllegalStateException e) {
                    Log.e(this.getClass().getSimpleName(), "Não foi possível unregistrar httpreceiver");
                }
            }

        }

        /**
         * Refreshes the list when the tab is shown; the mAdapter check means nothing happens
         * before onCreateView has built the adapter.
         */
        @Override
        public void setMenuVisibility(final boolean visible) {
            super.setMenuVisibility(visible);
            if (visible) {
                if (getActivity() != null) {

                    if (mAdapter != null) {
                        // The version is read again on each display, so a change made on the
                        // activity takes effect the next time the tab becomes visible.
                        versaoInspetor = ((TratamentoActivityNovo) getActivity()).getVersaoInspetor();
                        if (versaoInspetor == 2) {
                            // carrega dados
                            showProgress(true);
                            // This is the same request onStart makes, so a start followed by
                            // becoming visible sends it twice.
                            CriaServiceHttp(1, 0);
                        }
                    }
                }
            }
        }

        @Override
        public void onResume() {
            // Sends a stop-sound broadcast every time the fragment resumes.
            super.onResume();
            StopSound();
        }

        @Override
        public void onStart() {
            super.onStart();

            // The cast assumes the fragment is attached to a TratamentoActivityNovo.
            versaoInspetor = ((TratamentoActivityNovo) getActivity()).getVersaoInspetor();
            if (versaoInspetor == 2) {
                // carrega dados
                showProgress(true);
                CriaServiceHttp(1, 0);
            }
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // A new itensLista is created each time the view is built, so items from an earlier
            // view are not carried over.
            View rootView = inflater.inflate(R.layout.card_view_row, container, false);
            loadingAlarmes = rootView.findViewById(R.id.alarme_progress);
            mensagemSemAlarmes = (TextView) rootView.findViewById(R.id.mensagem_sem_alarmes);
            listAlarmes = (ListView) rootView.findViewById(R.id.listview_card_view);
            itensLista = new ArrayList<>();

            mAdapter = new ArrayAdapter<AlarmesPendentes>(getActivity(), R.layout.card_view_row_alarmes_pendentes_observacao, itensLista) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // A fresh row is always inflated instead of reusing convertView, so the blue
                    // and red colors set below never carry over from another row.
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.card_view_row_alarmes_pendentes_observacao, parent, false);
                    final AlarmesPendentes item = itensLista.get(position);

                    TextView nomeConta = convertView.findViewById(R.id.nome_conta);
                    TextView nomeEvento = convertView.findViewById(R.id.nome_evento);
                    TextView endereco = convertView.findViewById(R.id.endereco);
                    TextView distancia = convertView.findViewById(R.id.distancia);
                    Button deslocarBtn = convertView.findViewById(R.id.btnDeslocar);

                    nomeConta.setText(item.nomeConta);
                    nomeEvento.setText(item.nomeEvento);
                    endereco.setText(item.endereco);
                    distancia.setText(item.distancia);

                    // Example: if idContaPendente is 42, the first getView call for the row with
                    // idConta 42 paints the name blue and sets the field to -1. Any later redraw
                    // of that row, after scrolling for instance, shows the default color.
                    if (idContaPendente == item.idConta) {
                        nomeConta.setTextColor(Color.BLUE);
                        idContaPendente = -1;
                    }

                    // Urgent rows turn the event, address and distance red; the account name keeps
                    // its own color.
                    if (item.acionamentoUrgente) {
                        nomeEvento.setTextColor(Color.RED);
                        endereco.setTextColor(Color.RED);
                        distancia.setTextColor(Color.RED);
                    }

                    // Copied into a final local so each row's click listener passes that row's
                    // account id.
                    final int idConta = item.idConta;

                    deslocarBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showModalDeslocamento(idConta);
                        }
                    });

                    // Return the completed view to render on screen
                    return convertView;
                }
            };
            listAlarmes.setAdapter(mAdapter);
            return rootView;
        }

        /**
         * Sends a local broadcast with the stop-sound action; LocalBroadcastManager delivers it to
         * receivers registered for that action in this process.
         */
        private void StopSound() {

            Intent i = new Intent(getContext(), SoundReceiver.class);
            i.setAction("br.com.tallevel.somaseg.inspetor.action.ACTION_STOP_SOUND");

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
        }

    }

    /**
     * Fragment whose receiver turns HTTP result broadcasts into list updates, toasts and forwards
     * to PushReceiver.
     */
    public static class ObservacaoTab extends Fragment{

        private String empresa;
        private String unidade;
        private String nomeConta;

        private boolean acionamentoUrgente;

        private ArrayList<AlarmesPendentes> itensLista;
        private ArrayAdapter<AlarmesPendentes> mAdapter;

        private ProgressDialog progressDialog;

        /**
         * Copies the known keys from the server JSON into intent extras, using "" when a key is
         * missing, and returns the same intent. If anything throws, the error is logged and the
         * intent is returned with the extras added up to that point.
         */
        private Intent InsereInfoIntent(Intent intent, JSONObject dados) {

            try {
                // Copia as informações recebidas no JSON para o intent
                if (dados.has("providencia")) {
                    intent.putExtra("providencia", dados.getString("providencia"));
                } else {
                    intent.putExtra("providencia", "");
                }

                if (dados.has("nomeConta")) {
                    intent.putExtra("nomeConta", dados.getString("nomeConta"));
                } else {
                    intent.putExtra("nomeConta", "");
                }

                if (dados.has("rua")) {
                    intent.putExtra("rua", dados.getString("rua"));
                } else {
                    intent.putExtra("rua", "");
                }

                if (dados.has("bairro")) {
                    intent.putExtra("bairro", dados.getString("bairro"));
                } else {
                    intent.putExtra("bairro", "");
                }

                if (dados.has("cidade")) {
                    intent.putExtra("cidade", dados.getString("cidade"));
                } else {
                    intent.putExtra("cidade", "");
                }

                if (dados.has("latitude")) {
                    intent.putExtra("latitude", dados.getString("latitude"));
                } else {
                    intent.putExtra("latitude", "");
                }

                if (dados.has("longitude")) {
                    intent.putExtra("longitude", dados.getString("longitude"));
                } else {
                    intent.putExtra("longitude", "");
                }

                if (dados.has("chave")) {
                    intent.putExtra("chave", dados.getString("chave"));
                } else {
                    intent.putExtra("chave", "");
                }

                // When present this extra is a boolean, but when missing it is an empty string, so
                // readers must handle both types.
                if (dados.has("informarEnderecoAcionamentoInspecao")) {
                    intent.putExtra("informarEnderecoAcionamentoInspecao", dados.getBoolean("informarEnderecoAcionamentoInspecao"));
                } else {
                    intent.putExtra("informarEnderecoAcionamentoInspecao", "");
                }

                if (dados.has("msgAcionamento")) {
                    intent.putExtra("msgAcionamento", dados.getString("msgAcionamento"));
                } else {
                    intent.putExtra("msgAcionamento", "");
                }

                if (dados.has("alarmes")) {
                    intent.putExtra("alarmes", dados.getString("alarmes"));
                } else {
                    intent.putExtra("alarmes", "");
                }

                if (dados.has("title")) {
                    intent.putExtra("title", dados.getString("title"));
                } else {
                    intent.putExtra("title", "");
                }

                if (dados.has("message")) {
                    intent.putExtra("message", dados.getString("message"));
                } else {
                    intent.putExtra("message", "");
                }

                // Integer.valueOf throws NumberFormatException for a null or non-numeric empresa
                // or unidade. That exception is caught below, which also skips the
                // acionamentoUrgente extra.
                intent.putExtra("empresa", Integer.valueOf(empresa));
                intent.putExtra("unidade", Integer.valueOf(unidade));

                if (dados.has("acionamentoUrgente")) {
                    intent.putExtra("acionamentoUrgente", dados.getBoolean("acionamentoUrgente"));
                }
                else intent.putExtra("acionamentoUrgente", false);

            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Houve um erro ao salvar as informações - TratamentoActivityNovo");
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
            return intent;
        }

        /**
         * One receiver for both result actions; it branches on the intent's action string.
         */
        private class HttpReceiver extends BroadcastReceiver {
            public HttpReceiver() {}

            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();

                if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_ACIONAMENTOS_OBSERVACAO".equals(action)) {

                    // The list is emptied before parsing, so any failure below leaves it empty.
                    // mAdapter wraps itensLista, so both calls clear the same list.
                    itensLista.clear();
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();

                    JSONObject jResponse;
                    String response = intent.getStringExtra("HttpResult");

                    // An empty result is treated as a failed request. A null result is not "", so
                    // it reaches new JSONObject, fails there and ends in the generic error toast.
                    if (!"".equals(response)) {
                        try {

                            Log.e(getClass().getSimpleName(), response);

                            String message;
                            jResponse = new JSONObject(response);
                            message = jResponse.getString("message");

                            // Testa para ver se houve algum erro no servidor
                            if (message.equals("ERRO")) {
                                ShowToastMessage("Providência inválida");
                                Intent intent1 = new Intent(context, MainActivity.class);
                                startActivity(intent1);
                                getActivity().finish();
                            } else if (message.equals("REDIRECT")) {

                                // "REDIRECT" stores the server data from the response, clears the
                                // stored data if saving fails, and asks the user to retry.
                                if (!Utils.salvarDadosServidor(context, jResponse)) {
                                    Utils.limparDadosServidor(context);
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            } else if (message.equals("MIGRANDO")) {

                                showProgress(false);
                                String motivo = jResponse.getString("motivo");
                                ShowToastMessage(motivo);
                                Log.e(this.getClass().getSimpleName(), motivo);

                            } else if (message.equals("OK")) {

                                JSONArray result;

                                // Without "qtdAcionamentos", nothing else happens and the list
                                // stays empty.
                                if (jResponse.has("qtdAcionamentos")) {
                                    int qtdAcionamentos = jResponse.getInt("qtdAcionamentos");

                                    // With a positive count but no "acionamentos" key, the
                                    // no-results message is hidden while the list stays empty.
                                    if (qtdAcionamentos > 0) {

                                        ShowNenhumResultado(false);

                                        if (jResponse.has("acionamentos")) {
                                            try {
                                                String dados = jResponse.getString("acionamentos");
                                                result = new JSONArray(dados);

                                                // Every field is required, so a missing or mistyped
                                                // key throws. Items already added stay in
                                                // itensLista, but this path does not notify the
                                                // adapter.
                                                for (int i = 0, tam = result.length(); i < tam; i++) {
                                                    JSONObject o = result.getJSONObject(i);

                                                    //nome_conta, nome_evento, endereco, distancia
                                                    AlarmesPendentes alarme = new AlarmesPendentes();
                                                    alarme.idConta = o.getInt("idConta");
                                                    alarme.nomeConta = o.getString("nomeConta");
                                                    alarme.nomeEvento = o.getString("nomeEvento");
                                                    alarme.endereco = o.getString("endereco");
                                                    alarme.distancia = o.getString("distancia");
                                                    alarme.idFilaInspecao = o.getInt("idFilaInspecao");
                                                    alarme.acionamentoUrgente = o.getBoolean("acionamentoUrgente");

                                                    itensLista.add(alarme);
                                                }

                                                // The adapter is notified once, after the whole
                                                // array is parsed, instead of once per item.
                                                mAdapter.notifyDataSetChanged();
                                                showProgress(false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ShowToastMessage("Erro ao obter informações de alarmes");
                                                Log.e(this.getClass().getSimpleName(), e.getMessage());
                                            }
                                        }
                                    } else {
                                        // Não há resultados a serem exibidos
                                        ShowNenhumResultado(true);
                                    }

                                }
                            } else {
                                mAdapter.notifyDataSetChanged();
                                showProgress(false);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            Log.e(getClass().getSimpleName(), e.getMessage());
                            showProgress(false);
                        }
                    } else {
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        showProgress(false);
                    }
                } else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_TROCAR_ACIONAMENTO_OBSERVACAO".equals(action)) {

                    showProgress(false);
                    JSONObject jResponse;
                    String response = intent.getStringExtra("HttpResult");
                    if (!"".equals(response)) {
                        try {

                            Log.e(getClass().getSimpleName(), response);

                            String message;
                            jResponse = new JSONObject(response);
                            message = jResponse.getString("message");

                            // Testa para ver se houve algum erro no servidor
                            if (message.equals("OK")) {

                                ShowToastMessage("Deslocamento realizado com sucesso");

                                // On success, the stored notification info is cleared and the
                                // dialog is closed. The "dados" object is then forwarded to
                                // PushReceiver with acao "acionamento".
                                ApagarInfoNotificacao();
                                if (progressDialog != null) {
                                    if (progressDialog.isShowing()){
                                        // A dialog that is showing is dismissed and hidden before
                                        // the broadcast goes out.
                                        progressDialog.dismiss();
                                        progressDialog.hide();
                                    }
                                }

                                JSONObject dados = jResponse.getJSONObject("dados");

                                Intent i = new Intent(getActivity(), PushReceiver.class);
                                i = InsereInfoIntent(i, dados);

                                i.setAction("pushy.me");
                                i.putExtra("acao", "acionamento");

                                // This uses Context.sendBroadcast rather than
                                // LocalBroadcastManager because the intent names PushReceiver as
                                // an explicit component.
                                getContext().sendBroadcast(i);

                            } else if (message.equals("FALHA_CANCELAR")) {

                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }

                                ShowToastMessage("Não foi possível finalizar o atendimento atual");
                                // Reloading lets the list show the server's current state after
                                // the failed change.
                                CriaServiceHttp(1, 0);

                                Intent i = new Intent(getActivity(), PushReceiver.class);

                                i.setAction("pushy.me");
                                i.putExtra("acao", "FALHA_CANCELAR");

                                getContext().sendBroadcast(i);

                            } else if (message.equals("FALHA_ACIONAR_DESLOCAR")) {

                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }

                                ShowToastMessage("Não foi possível pegar o acionamento escolhido");
                                ApagarInfoNotificacao();

                                Intent i = new Intent(getActivity(), PushReceiver.class);

                                i.setAction("pushy.me");
                                i.putExtra("acao", "FALHA_ACIONAR_DESLOCAR");

                                getContext().sendBroadcast(i);

                            } else if (message.equals("FALHA_DADOS_DESLOCAR")) {

                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }

                                ShowToastMessage("Não foi possível pegar o acionamento escolhido, o mesmo será redistribuído em instantes");
                                ApagarInfoNotificacao();

                                Intent i = new Intent(getActivity(), PushReceiver.class);

                                i.setAction("pushy.me");
                                i.putExtra("acao", "FALHA_ACIONAR_DESLOCAR");

                                getContext().sendBroadcast(i);

                            } else if (message.equals("VAZIO")) {

                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }

                                ShowToastMessage("Atendimento já iniciado por outro operador");
                                CriaServiceHttp(1, 0);

                            } else if (message.equals("REDIRECT")) {

                                if (!Utils.salvarDadosServidor(context, jResponse)) {
                                    Utils.limparDadosServidor(context);
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            } else if (message.equals("MIGRANDO")) {

                                showProgress(false);
                                String motivo = jResponse.getString("motivo");
                                ShowToastMessage(motivo);
                                Log.e(this.getClass().getSimpleName(), motivo);

                            } else {

                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }

                                ShowToastMessage("Falha ao solicitar deslocamento");
                                CriaServiceHttp(1, 0);
                            }
                        } catch (Exception e) {

                            e.printStackTrace();

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog.hide();
                            }

                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            Log.e(getClass().getSimpleName(), e.getMessage());

                        }
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog.hide();
                        }

                        ShowToastMessage("Não foi possível se conectar para completar o deslocamento");
                        ApagarInfoNotificacao();

                        Intent i = new Intent(getActivity(), PushReceiver.class);

                        i.setAction("pushy.me");
                        i.putExtra("acao", "TIMEOUT_DESLOCAR");

                        getContext().sendBroadcast(i);
                    }
                }

            }
        }

    }

}
