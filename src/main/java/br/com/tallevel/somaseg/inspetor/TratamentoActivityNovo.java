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

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.grandcentrix.tray.AppPreferences;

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
     * Unlike most fields above, these two start as empty strings; the fragment keeps its own
     * motivoIndisponibilidade and dadosVistoria.
     */
    public String motivoIndisponibilidade = "";
    public String dadosVistoria = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate, which recreates saved fragments, because each fragment
        // copies these fields in its own onCreate.
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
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
        acionamentoUrgente = appPreferences.getBoolean("acionamentoUrgente", false);
        versaoInspetor = appPreferences.getInt("versaoInspetor", 1);
        idContaPendente = getIntent().getIntExtra("idConta", -1);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tratamento_novo);

        // Only the page on screen is resumed, so TratamentoAlarme leaves for MainActivity when no
        // alarm is open only while its own page is shown.
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            private final String[] titulos = {"Atendimento", "Pendentes", "Observação"};

            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (position == 1) {
                    return new AlarmesPendentesTab();
                } else if (position == 2) {
                    return new ObservacaoTab();
                }
                return new TratamentoAlarme();
            }

            @Override
            public int getCount() {
                return titulos.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titulos[position];
            }
        });
        // All three pages stay alive: only TratamentoAlarme's receiver opens the alarm claimed from
        // a queue tab, whichever tab is shown first.
        pager.setOffscreenPageLimit(2);
        // PushController opens the pending (1) or the observation (2) tab; the other callers open
        // the alarm being treated (0).
        pager.setCurrentItem(getIntent().getIntExtra("tab", 0));
    }

    public int getVersaoInspetor() {
        return versaoInspetor;
    }

    /**
     * Fragment listing pending alarms, filled from HTTP results and refreshed whenever it starts
     * or becomes visible.
     */
    public static class AlarmesPendentesTab extends Fragment{

        protected String empresa;
        protected String unidade;
        private String inspetor;

        private String providencia;
        private String nomeConta;
        private String rua;
        private String bairro;
        private String cidade;
        private String latitude;
        private String longitude;
        private String chave = "";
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
        protected ArrayList<AlarmesPendentes> itensLista;
        protected ArrayAdapter<AlarmesPendentes> mAdapter;
        protected ListView listAlarmes;

        /**
         * Null means no registration is active; onCreate registers it and onDestroy unregisters it
         * and sets it back to null.
         */
        public BroadcastReceiver mHttpReceiver;

        /**
         * The queue this tab lists and the requests that list it and claim from it; the answers
         * come back under the same action names with RECEIVE_ in place of SEND_.
         */
        protected String fila = "pendentes";
        protected String acaoListar = Constants.ACTION_SEND_HTTP_GET_ACIONAMENTOS_PENDENTES;
        protected String acaoTrocar = Constants.ACTION_SEND_HTTP_TROCAR_ACIONAMENTO;

        protected BroadcastReceiver criaReceiver() {
            return new HttpReceiver();
        }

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
                mHttpReceiver = criaReceiver();
                // Register the BroadcastReceiver
                IntentFilter filter = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                // LocalBroadcastManager only delivers intents sent through the same manager inside
                // this process.
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver, filter);

                IntentFilter filter2 = new IntentFilter(acaoListar.replace(".SEND_HTTP_", ".RECEIVE_HTTP_"));
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver, filter2);

                IntentFilter filter3 = new IntentFilter(acaoTrocar.replace(".SEND_HTTP_", ".RECEIVE_HTTP_"));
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
            mensagemSemAlarmes = rootView.findViewById(R.id.mensagem_sem_alarmes);
            listAlarmes = rootView.findViewById(R.id.listview_card_view);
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

        /**
         * Cached copy of the "ancorada" preference. A value of 1 means an attendance is already in
         * progress and blocks choosing another alarm. It starts at 0 and is only overwritten when
         * the preference read succeeds.
         */
        private int ancorado = 0;
        /**
         * Blocking dialog opened by the dispatch request (option 2) and closed by the receiver
         * when the answer arrives. It stays null until the first dispatch request is sent.
         */
        protected ProgressDialog progressDialog;

        /**
         * Re-reads the "ancorada" flag on every call, so a reset by ApagarInfoNotificacao is seen
         * immediately. If the read throws, the toast is shown and ancorado keeps its previous
         * value, so the decision falls back to the last known state (0 on first use).
         */
        private void showModalDeslocamento(final int idConta) {
            try {
                AppPreferences settings = new AppPreferences(getContext());
                ancorado = settings.getInt("ancorada", 0);
            } catch (Exception e) {
                ShowToastMessage("Houve um erro ao recuperar as informações - TratamentoActivity");
            }
            if (ancorado == 1) {
                ShowToastMessage("Primeiro finalize o atendimento corrente.");
            } else {
                // Only the positive button starts a request. Cancelling just closes the dialog and
                // sends nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext());
                builder.setTitle("Alarme");
                builder.setMessage("Deseja tratar o alarme escolhido?");
                builder.setPositiveButton("Deslocar",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // idConta comes from the caller and is forwarded as the idConta
                                // extra of the dispatch request.
                                CriaServiceHttp(2, idConta);

                            }
                        });

                builder.setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

        /**
         * getActiveNetworkInfo returns null when there is no default network, which counts as
         * offline. A network that exists but is not connected also yields false.
         */
        public boolean isOnline() {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        }

        /**
         * Toggles between the list and the spinner. With show true, the list is hidden, the
         * spinner is shown and the empty-state text is hidden. With show false, the list returns
         * and the spinner goes, but the empty-state text is left as it was.
         */
        protected void showProgress(final boolean show) {
            listAlarmes.setVisibility(show ? View.GONE : View.VISIBLE);
            loadingAlarmes.setVisibility(show ? View.VISIBLE : View.GONE);
            if (mensagemSemAlarmes.getVisibility() == View.VISIBLE && show) {
                mensagemSemAlarmes.setVisibility(View.GONE);
            }
        }

        /**
         * Mirror of showProgress for the empty state. True hides the list, shows the message and
         * also hides the spinner. False shows the list and hides the message but leaves the
         * spinner's visibility unchanged.
         */
        public void ShowNenhumResultado(final boolean show) {
            listAlarmes.setVisibility(show ? View.GONE : View.VISIBLE);
            mensagemSemAlarmes.setVisibility(show ? View.VISIBLE : View.GONE);
            if (loadingAlarmes.getVisibility() == View.VISIBLE && show) {
                loadingAlarmes.setVisibility(View.GONE);
            }
        }

        protected void ShowToastMessage(String sMensagem) {
            Toast toast = Toast.makeText(getContext(), sMensagem,
                    Toast.LENGTH_LONG);
            toast.show();
        }

        /**
         * Starts HttpService with one of three requests chosen by iOpcao: 1 loads the pending
         * list, 2 asks to move to account idConta, and 3 sends the acionamento value. Only option
         * 2 reads idConta, so callers pass 0 for option 1, and any other iOpcao does nothing. Each
         * branch checks connectivity first and, when offline, only shows a toast, so no answer
         * broadcast follows.
         */
        protected void CriaServiceHttp(int iOpcao, int idConta) {

            if (iOpcao == 1) {
                if (isOnline()) {
                    Intent i = new Intent(getContext(), HttpService.class);
                    i.setAction(acaoListar);
                    i.putExtra("Url", "https://www.inspetor-servidor.example/acionamento/getAcionamentosPendentes");
                    i.putExtra("Host", "10.0.0.151");
                    i.putExtra("DbUsername",
                            "vS0vQB0Ia/AYFw+XT68BMA==");
                    i.putExtra("DbPassword",
                            "dEmEVUSkm5DZC135KTOM3w==");
                    i.putExtra("empresa", empresa);
                    i.putExtra("unidade", unidade);
                    i.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    i.putExtra("providencia", providencia);
                    // fila names the queue this tab lists and is sent only by the list request.
                    i.putExtra("fila", fila);
                    getContext().startService(i);
                } else {
                    ShowToastMessage("Sem internet disponível no momento");
                }
            } else if (iOpcao == 2) {
                if (isOnline()) {
                    // The user cannot cancel this dialog, so it stays up until code in
                    // HttpReceiver dismisses it.
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage("Solicitando deslocamento");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    Intent i = new Intent(getContext(), HttpService.class);
                    i.setAction(acaoTrocar);
                    i.putExtra("Url", "https://www.inspetor-servidor.example/acionamento/trocarAcionamentoNovo");
                    i.putExtra("Host", "10.0.0.151");
                    i.putExtra("DbUsername",
                            "vS0vQB0Ia/AYFw+XT68BMA==");
                    i.putExtra("DbPassword",
                            "dEmEVUSkm5DZC135KTOM3w==");
                    i.putExtra("empresa", empresa);
                    i.putExtra("unidade", unidade);
                    i.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    i.putExtra("providencia", providencia);
                    // Unlike the list request, this one carries the chosen account id.
                    i.putExtra("idConta", idConta);
                    getContext().startService(i);
                } else {
                    ShowToastMessage("Sem internet disponível no momento");
                }
            } else if (iOpcao == 3) {
                if (isOnline()) {
                    Intent i = new Intent(getContext(), HttpService.class);
                    i.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_ACIONAR_TROCA_ACIONAMENTO");
                    i.putExtra("Url", "https://www.inspetor-servidor.example/acionamento/acionarTrocaAcionamento");
                    i.putExtra("Host", "10.0.0.151");
                    i.putExtra("DbUsername",
                            "vS0vQB0Ia/AYFw+XT68BMA==");
                    i.putExtra("DbPassword",
                            "dEmEVUSkm5DZC135KTOM3w==");
                    i.putExtra("empresa", empresa);
                    i.putExtra("unidade", unidade);
                    i.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    i.putExtra("providencia", providencia);
                    // This request carries the acionamento field instead of an account id.
                    i.putExtra("acionamento", acionamento);
                    getContext().startService(i);
                } else {
                    ShowToastMessage("Sem internet disponível no momento");
                }
            }
        }

        /**
         * Resets every notification-related preference to 0, an empty string or false. Clearing
         * "ancorada" here is what lets showModalDeslocamento open the dispatch dialog again. A
         * failing write is only logged, and keys written before the failure keep their new values.
         */
        protected void ApagarInfoNotificacao() {
            try {
                AppPreferences settings = new AppPreferences(
                        getContext());

                settings.put("acionada", 0);
                settings.put("ancorada", 0);
                settings.put("aceitou", 0);
                settings.put("aguardandoConfirmacaoCancelamentoInspetor", 0);
                settings.put("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush", "");
                settings.put("aguardandoConfirmacaoLiberacaoInspetor", 0);
                settings.put("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush", "");
                settings.put("nomeConta", "");
                settings.put("rua", "");
                settings.put("bairro", "");
                settings.put("cidade", "");
                settings.put("latitude", "");
                settings.put("longitude", "");
                settings.put("providencia", "");
                settings.put("alarmes", "");
                settings.put("chave", "");
                settings.put("acionamentoUrgente", false);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações - PushReceiver");
                Log.e(getClass().getSimpleName(), e.getMessage());
            }
        }

        /**
         * Copies dispatch data from the server's "dados" object into extras for PushReceiver. Any
         * missing text key gets an empty string, so readers always find the key. If anything
         * throws, the same Intent is returned with whatever extras were set before the failure, so
         * callers never receive null.
         */
        private Intent InsereInfoIntent(Intent i, JSONObject dados) {
            try {
                if (dados.has("providencia")) {
                    i.putExtra("providencia", dados.getString("providencia"));
                } else {
                    i.putExtra("providencia", "");
                }

                if (dados.has("nomeConta")) {
                    i.putExtra("nomeConta", dados.getString("nomeConta"));
                } else {
                    i.putExtra("nomeConta", "");
                }

                if (dados.has("rua")) {
                    i.putExtra("rua", dados.getString("rua"));
                } else {
                    i.putExtra("rua", "");
                }

                if (dados.has("bairro")) {
                    i.putExtra("bairro", dados.getString("bairro"));
                } else {
                    i.putExtra("bairro", "");
                }

                if (dados.has("cidade")) {
                    i.putExtra("cidade", dados.getString("cidade"));
                } else {
                    i.putExtra("cidade", "");
                }

                if (dados.has("latitude")) {
                    i.putExtra("latitude", dados.getString("latitude"));
                } else {
                    i.putExtra("latitude", "");
                }

                if (dados.has("longitude")) {
                    i.putExtra("longitude", dados.getString("longitude"));
                } else {
                    i.putExtra("longitude", "");
                }

                if (dados.has("chave")) {
                    i.putExtra("chave", dados.getString("chave"));
                } else {
                    i.putExtra("chave", "");
                }

                // When present, this extra is a boolean. When missing, it is stored as an empty
                // String, so readers must handle either type for this key.
                if (dados.has("informarEnderecoAcionamentoInspecao")) {
                    i.putExtra("informarEnderecoAcionamentoInspecao", dados.getBoolean("informarEnderecoAcionamentoInspecao"));
                } else {
                    i.putExtra("informarEnderecoAcionamentoInspecao", "");
                }

                if (dados.has("msgAcionamento")) {
                    i.putExtra("msgAcionamento", dados.getString("msgAcionamento"));
                } else {
                    i.putExtra("msgAcionamento", "");
                }

                if (dados.has("alarmes")) {
                    i.putExtra("alarmes", dados.getString("alarmes"));
                } else {
                    i.putExtra("alarmes", "");
                }

                if (dados.has("title")) {
                    i.putExtra("title", dados.getString("title"));
                } else {
                    i.putExtra("title", "");
                }

                if (dados.has("message")) {
                    i.putExtra("message", dados.getString("message"));
                } else {
                    i.putExtra("message", "");
                }

                // empresa and unidade are sent as integers, so "12" becomes 12. Integer.valueOf
                // throws NumberFormatException for null or non-numeric text, which jumps to the
                // catch and skips the acionamentoUrgente extra.
                i.putExtra("empresa", Integer.valueOf(empresa));
                i.putExtra("unidade", Integer.valueOf(unidade));

                // Unlike the text keys, a missing urgency flag defaults to false.
                if (dados.has("acionamentoUrgente")) {
                    i.putExtra("acionamentoUrgente", dados.getBoolean("acionamentoUrgente"));
                } else {
                    i.putExtra("acionamentoUrgente", false);
                }

                return i;
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações - TratamentoActivityNovo");
                Log.e(getClass().getSimpleName(), e.getMessage());
                return i;
            }
        }

        /**
         * Dispatches on the broadcast action: one branch rebuilds the pending list, and the other
         * handles the answer to a dispatch request. Broadcasts with any other action are ignored.
         */
        private class HttpReceiver extends BroadcastReceiver {

            public HttpReceiver() {
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_ACIONAMENTOS_PENDENTES"
                        .equals(action)) {
                    // The list is emptied before the answer is parsed, so every failure path below
                    // leaves an empty list rather than stale rows.
                    itensLista.clear();
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    String result = intent.getStringExtra("HttpResult");
                    if (!"".equals(result)) {
                        try {
                            Log.e(this.getClass().getSimpleName(), result);
                            JSONObject obj = new JSONObject(result);
                            // Every answer must carry a message key. getString throws otherwise,
                            // and the catch below shows the retry toast.
                            String message = obj.getString("message");
                            // ERRO means the providencia was rejected. The screen is left by
                            // starting MainActivity and finishing the host activity.
                            if (message.equals("ERRO")) {
                                ShowToastMessage("Providência inválida");
                                Intent i = new Intent(context,
                                        MainActivity.class);
                                startActivity(i);
                                getActivity().finish();
                            } else if (message.equals("REDIRECT")) {
                                // REDIRECT carries new server data. If saving it fails, the stored
                                // server data is cleared, and in either case the user is asked to
                                // retry.
                                if (!Utils.salvarDadosServidor(context, obj)) {
                                    Utils.limparDadosServidor(context);
                                }
                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                                showProgress(false);
                            } else if (message.equals("MIGRANDO")) {
                                showProgress(false);
                                String motivo = obj.getString("motivo");
                                ShowToastMessage(motivo);
                                Log.e(getClass().getSimpleName(), motivo);
                            } else if (message.equals("OK")) {
                                // If qtdAcionamentos is absent nothing more happens, so the
                                // spinner and list keep their current visibility.
                                if (obj.has("qtdAcionamentos")) {
                                    int qtdAcionamentos = obj.getInt("qtdAcionamentos");
                                    // A positive count shows the list, but rows come only from the
                                    // acionamentos array, so a count of 3 with no array leaves the
                                    // visible list empty. A count of 0 or less switches to the
                                    // empty-state message.
                                    if (qtdAcionamentos > 0) {
                                        ShowNenhumResultado(false);

                                        if (obj.has("acionamentos")) {
                                            try {
                                                String res = obj.getString("acionamentos");
                                                JSONArray arrayF = new JSONArray(res);
                                                int tamanhoF = arrayF.length();
                                                // Each array element becomes one AlarmesPendentes,
                                                // and every key is required. An element missing, for
                                                // example, idFilaInspecao throws, which stops the
                                                // loop and keeps the rows added so far.
                                                for (int lF = 0; lF < tamanhoF; lF++) {
                                                    JSONObject c = arrayF.getJSONObject(lF);
                                                    AlarmesPendentes itemLista = new AlarmesPendentes();
                                                    itemLista.idConta = c.getInt("idConta");
                                                    itemLista.nomeConta = c
                                                            .getString("nomeConta");
                                                    itemLista.nomeEvento = c
                                                            .getString("nomeEvento");
                                                    itemLista.endereco = c
                                                            .getString("endereco");
                                                    itemLista.distancia = c
                                                            .getString("distancia");
                                                    itemLista.idFilaInspecao = c.getInt("idFilaInspecao");
                                                    itemLista.acionamentoUrgente = c.getBoolean("acionamentoUrgente");

                                                    itensLista.add(itemLista);
                                                }
                                                // The adapter is notified once, after the whole
                                                // array is read, and then the spinner is swapped for
                                                // the list.
                                                mAdapter.notifyDataSetChanged();
                                                showProgress(false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ShowToastMessage("Erro ao obter informações de alarmes");
                                                Log.e(getClass().getSimpleName(), e.getMessage());
                                                mAdapter.notifyDataSetChanged();
                                                showProgress(false);
                                            }
                                        }

                                    } else {
                                        ShowNenhumResultado(true);
                                    }
                                }

                            } else {
                                // Any other message refreshes with the now-empty list and hides
                                // the spinner.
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
                } else if ("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_TROCAR_ACIONAMENTO"
                        .equals(action)) {
                    // The list spinner is hidden first. The blocking dispatch dialog is handled
                    // separately for each message below.
                    showProgress(false);
                    String result = intent.getStringExtra("HttpResult");
                    if (!"".equals(result)) {
                        try {
                            Log.e(this.getClass().getSimpleName(), result);
                            JSONObject obj = new JSONObject(result);
                            String message = obj.getString("message");
                            // On OK, the old attendance state is cleared before the new dispatch
                            // data is forwarded, and the dialog is closed. If "dados" is missing,
                            // getJSONObject throws after the preferences were already cleared, and
                            // the outer catch reports the error.
                            if (message.equals("OK")) {
                                ShowToastMessage("Deslocamento realizado com sucesso");
                                ApagarInfoNotificacao();
                                if (progressDialog != null) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        progressDialog.hide();
                                    }
                                }

                                JSONObject dados = obj.getJSONObject("dados");
                                // The dispatch data goes to PushReceiver as a broadcast with acao
                                // "acionamento", using the same action string as the failure cases
                                // below.
                                Intent iEnviarPush = new Intent(getActivity(), PushReceiver.class);
                                Intent i = InsereInfoIntent(iEnviarPush, dados);
                                i.setAction("pushy.me");
                                i.putExtra("acao", "acionamento");
                                getContext().sendBroadcast(i);
                            } else if (message.equals("FALHA_CANCELAR")) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                ShowToastMessage("Não foi possível finalizar o atendimento atual");
                                CriaServiceHttp(1, 0);
                                Intent iEnviarPush = new Intent(getActivity(), PushReceiver.class);
                                iEnviarPush.setAction("pushy.me");
                                iEnviarPush.putExtra("acao", "FALHA_CANCELAR");
                                getContext().sendBroadcast(iEnviarPush);
                            } else if (message.equals("FALHA_ACIONAR_DESLOCAR")) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                ShowToastMessage("Não foi possível pegar o acionamento escolhido");
                                ApagarInfoNotificacao();
                                Intent iEnviarPush = new Intent(getActivity(), PushReceiver.class);
                                iEnviarPush.setAction("pushy.me");
                                iEnviarPush.putExtra("acao", "FALHA_ACIONAR_DESLOCAR");
                                getContext().sendBroadcast(iEnviarPush);
                            } else if (message.equals("FALHA_DADOS_DESLOCAR")) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                ShowToastMessage("Não foi possível pegar o acionamento escolhido, o mesmo será redistribuído em instantes");
                                ApagarInfoNotificacao();
                                Intent iEnviarPush = new Intent(getActivity(), PushReceiver.class);
                                iEnviarPush.setAction("pushy.me");
                                iEnviarPush.putExtra("acao", "FALHA_DADOS_DESLOCAR");
                                getContext().sendBroadcast(iEnviarPush);
                            } else if (message.equals("VAZIO")) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                ShowToastMessage("Atendimento já iniciado por outro operador");
                                CriaServiceHttp(1, 0);
                            } else if (message.equals("REDIRECT")) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                if (!Utils.salvarDadosServidor(context, obj)) {
                                    Utils.limparDadosServidor(context);
                                }
                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            } else if (message.equals("MIGRANDO")) {
                                showProgress(false);
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                String motivo = obj.getString("motivo");
                                ShowToastMessage(motivo);
                                Log.e(getClass().getSimpleName(), motivo);
                            } else {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                ShowToastMessage("Falha ao solicitar deslocamento");
                                CriaServiceHttp(1, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog.hide();
                            }
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog.hide();
                        }
                        ShowToastMessage("Não foi possível se conectar para completar o deslocamento");
                        ApagarInfoNotificacao();
                        Intent iEnviarPush = new Intent(getActivity(), PushReceiver.class);
                        iEnviarPush.setAction("pushy.me");
                        iEnviarPush.putExtra("acao", "TIMEOUT_DESLOCAR");
                        getContext().sendBroadcast(iEnviarPush);
                    }
                }

            }

        }
    }


    /**
     * Fragment whose receiver turns HTTP result broadcasts into list updates, toasts and forwards
     * to PushReceiver.
     */
    public static class ObservacaoTab extends AlarmesPendentesTab {

        /**
         * Lists and claims from the observation queue, through the pending tab's own members.
         */
        public ObservacaoTab() {
            fila = "observacao";
            acaoListar = Constants.ACTION_SEND_HTTP_GET_ACIONAMENTOS_OBSERVACAO;
            acaoTrocar = Constants.ACTION_SEND_HTTP_TROCAR_ACIONAMENTO_OBSERVACAO;
        }

        @Override
        protected BroadcastReceiver criaReceiver() {
            return new HttpReceiver();
        }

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
                                Intent mainIntent = new Intent(context, MainActivity.class);
                                startActivity(mainIntent);
                                getActivity().finish();
                            } else if (message.equals("REDIRECT")) {

                                // "REDIRECT" stores the server data from the response, clears the
                                // stored data if saving fails, and asks the user to retry.
                                if (!Utils.salvarDadosServidor(context, jResponse)) {
                                    Utils.limparDadosServidor(context);
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                                showProgress(false);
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
                                                // itensLista, and the catch below shows them.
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
                                                mAdapter.notifyDataSetChanged();
                                                showProgress(false);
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

                                if (progressDialog != null && progressDialog.isShowing()) {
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

                                if (progressDialog != null && progressDialog.isShowing()) {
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

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }

                                ShowToastMessage("Não foi possível pegar o acionamento escolhido, o mesmo será redistribuído em instantes");
                                ApagarInfoNotificacao();

                                Intent i = new Intent(getActivity(), PushReceiver.class);

                                i.setAction("pushy.me");
                                i.putExtra("acao", "FALHA_DADOS_DESLOCAR");

                                getContext().sendBroadcast(i);

                            } else if (message.equals("VAZIO")) {

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }

                                ShowToastMessage("Atendimento já iniciado por outro operador");
                                CriaServiceHttp(1, 0);

                            } else if (message.equals("REDIRECT")) {

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                if (!Utils.salvarDadosServidor(context, jResponse)) {
                                    Utils.limparDadosServidor(context);
                                }

                                ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            } else if (message.equals("MIGRANDO")) {

                                showProgress(false);
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                String motivo = jResponse.getString("motivo");
                                ShowToastMessage(motivo);
                                Log.e(this.getClass().getSimpleName(), motivo);

                            } else {

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }

                                ShowToastMessage("Falha ao solicitar deslocamento");
                                CriaServiceHttp(1, 0);
                            }
                        } catch (Exception e) {

                            e.printStackTrace();

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog.hide();
                            }

                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                            Log.e(getClass().getSimpleName(), e.getMessage());

                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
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

    public static class TratamentoAlarme extends Fragment {

        /**
         * A null value means no receiver is registered: onCreateView registers only when it is
         * null, and onDestroy sets it back to null after unregistering.
         */
        public HttpReceiver mHttpReceiver;
        private TableLayout alarmesTable, modalTable;
        private FusedLocationProviderClient mFusedLocationClient;
        private SettingsClient mSettingsClient;
        private LocationRequest mLocationRequest;
        private LocationSettingsRequest mLocationSettingsRequest;
        private LocationCallback mLocationCallback;
        private Location mLastLocation;
        private boolean mRequestingLocationUpdates = false;
        /**
         * Numeric position kept apart from the latitude and longitude strings below, which come
         * from the activity.
         */
        private double latitudeAtual = 0;
        private double longitudeAtual = 0;
        /**
         * Overwritten in onCreate with the activity's values, so these empty defaults only last
         * until then.
         */
        private String latitude = "", longitude = "";
        /**
         * Looked up in onCreateView, so they are null before the view exists.
         */
        private View alarmesButton, mensagemButton, observacoesButton, ancoradoButton, indisponivelButton, rotaButton, fotosButton, ambienteOKButton, ambienteVioladoButton, alarmeForm, alarmeProgress, modalProgress;
        private View.OnClickListener onCheckboxClicked;
        /**
         * mensagemPush holds the last combined message already reported, so VerificaMensagem
         * reports each distinct message once.
         */
        private String mensagemPush, status, opcaoA;
        /**
         * Read from the "ancorada" preference; only the value 1 switches the buttons to the
         * anchored layout.
         */
        private int ancorado;
        /**
         * Set by the checkbox listener to the text of the last checkbox clicked.
         */
        private String motivoIndisponibilidade = "";
        private String dadosVistoria = "";
        private String chave = "";
        private AlertDialog modalLiberacaoCancelamento, modalMensagensMonitor, mensagemEnvio, loginEnvio, modalMensagem, modalAlarmesObservacoes;
        private String empresa, unidade, inspetor, providencia, nomeConta, rua, bairro, cidade;
        private boolean acionamentoUrgente;
        private ProgressDialog pd;

        private int REQUEST_TAKE_PHOTO = 1;
        /**
         * photoPathTemp is the file the camera writes to; on a successful capture it becomes
         * photoPath and the previous photoPath file is deleted.
         */
        private String photoPath = null, photoPathTemp = null;
        /**
         * Both launchers are registered in onCreate because registerForActivityResult must run
         * before the fragment is started.
         */
        private ActivityResultLauncher<String[]> cameraPermissionRequest;
        private ActivityResultLauncher<Intent> fotoActivityResultLauncher;
        private String password;
        private String descricao;
        private boolean fotoPermissao = false;
        private ActivityResultLauncher<String[]> locationPermissionRequest;
        /**
         * verificaPermissaoCamera does nothing at all while this is false.
         */
        private boolean gpsPermissao = false;
        /**
         * Tells the permission result whether to go on to PodeTirarFoto or only record the grant.
         */
        private boolean ehPraTirarFoto = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Copies the activity's data first, then registers the result launchers, and only
            // after that calls inicializaGPS.
            super.onCreate(savedInstanceState);

            // The cast requires the host to be TratamentoActivityNovo; any other host throws
            // ClassCastException here.
            empresa = ((TratamentoActivityNovo) getActivity()).empresa;
            unidade = ((TratamentoActivityNovo) getActivity()).unidade;
            inspetor = ((TratamentoActivityNovo) getActivity()).inspetor;
            providencia = ((TratamentoActivityNovo) getActivity()).providencia;
            nomeConta = ((TratamentoActivityNovo) getActivity()).nomeConta;
            rua = ((TratamentoActivityNovo) getActivity()).rua;
            bairro = ((TratamentoActivityNovo) getActivity()).bairro;
            cidade = ((TratamentoActivityNovo) getActivity()).cidade;
            latitude = ((TratamentoActivityNovo) getActivity()).latitude;
            longitude = ((TratamentoActivityNovo) getActivity()).longitude;
            chave = ((TratamentoActivityNovo) getActivity()).chave;
            acionamentoUrgente = ((TratamentoActivityNovo) getActivity()).acionamentoUrgente;

            registraResultadoPermissaoGPS();

            // On Android 10 and later this sets fotoPermissao at once; ehPraTirarFoto is still
            // false here, so no photo is started.
            registraResultadoPermissaoCamera();
            registraResultadoActivityCamera();

            inicializaGPS();
        }

        @Override
        public void setMenuVisibility(boolean visible) {
            // Adds nothing to the base behaviour.
            super.setMenuVisibility(visible);

        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_tratamento_1, container, false);

            alarmeProgress = rootView.findViewById(R.id.alarme_progress);
            alarmeForm = rootView.findViewById(R.id.alarme_form);

            alarmesTable = rootView.findViewById(R.id.alarmes_table);
            alarmesButton = rootView.findViewById(R.id.alarmes_button);
            observacoesButton = rootView.findViewById(R.id.observacoes_button);
            mensagemButton = rootView.findViewById(R.id.mensagem_button);
            ancoradoButton = rootView.findViewById(R.id.ancorado_button);
            fotosButton = rootView.findViewById(R.id.fotos_button);
            ambienteOKButton = rootView.findViewById(R.id.ambienteok_button);
            ambienteVioladoButton = rootView.findViewById(R.id.ambienteviolado_button);
            rotaButton = rootView.findViewById(R.id.rota_button);
            indisponivelButton = rootView.findViewById(R.id.indisponivel_button);

            // Reset before the read so a failing preference read leaves the fragment in the
            // not-anchored state.
            ancorado = 0;
            try {
                AppPreferences appPreferences = new AppPreferences(getContext());
                ancorado = appPreferences.getInt("ancorada", 0);

            } catch (Exception e) {
                ShowToastMessage("Houve um erro ao recuperar as informações - TratamentoActivity");

            }

            // With ancorada = 1 the anchor button is disabled and the OK, violated and photo
            // buttons are enabled; any other value, 0 included, gives the reverse.
            if (ancorado == 1) {
                ancoradoButton.setClickable(false);
                ancoradoButton.setEnabled(false);

                ambienteOKButton.setClickable(true);
                ambienteOKButton.setEnabled(true);

                ambienteVioladoButton.setClickable(true);
                ambienteVioladoButton.setEnabled(true);

                fotosButton.setClickable(true);
                fotosButton.setEnabled(true);
            } else {
                ancoradoButton.setClickable(true);
                ancoradoButton.setEnabled(true);

                ambienteOKButton.setClickable(false);
                ambienteOKButton.setEnabled(false);

                ambienteVioladoButton.setClickable(false);
                ambienteVioladoButton.setEnabled(false);

                fotosButton.setClickable(false);
                fotosButton.setEnabled(false);
            }


            // Registers the receiver for push and HTTP results
            if (mHttpReceiver == null) {

                // One receiver serves all six actions. Because the field outlives the view, a view
                // rebuilt while the fragment lives does not register it a second time.
                mHttpReceiver = new HttpReceiver();

                IntentFilter filter0 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.ACTION_RECEIVE_PUSH");
                LocalBroadcastManager.getInstance(getContext())
                            .registerReceiver(mHttpReceiver, filter0);

                IntentFilter filter1 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_STATUS_ACIONAMENTO");
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mHttpReceiver, filter1);

                IntentFilter filter2 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_ACIONAMENTO");
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mHttpReceiver, filter2);

                IntentFilter filter3 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_SEND_FOTO");
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mHttpReceiver, filter3);

                IntentFilter filter4 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_EVENTO_PROVIDENCIA");
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mHttpReceiver, filter4);

                IntentFilter filter5 = new IntentFilter("br.com.tallevel.somaseg.inspetor.action.RECEIVE_HTTP_GET_MENSAGEM_MONITOR");
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(mHttpReceiver, filter5);
            }

            MontaTabelaAlarmes();

            // Buttons Listeners
            alarmesButton.setOnClickListener(new View.OnClickListener() {
                // Each button listener only forwards the clicked view to its handler method.
                @Override
                public void onClick(View view) {
                    Alarmes(view);
                }
            });
            observacoesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Observacoes(view);
                }
            });
            mensagemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnviarMensagem(view);
                }
            });

            ancoradoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ancorado(view);
                }
            });

            fotosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TirarFoto(view);
                }
            });

            ambienteOKButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AmbienteOK(view);
                }
            });

            ambienteVioladoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AmbienteViolado(view);
                }
            });

            rotaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VisualizarRota(view);
                }
            });

            indisponivelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Indisponivel(view);
                }
            });

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            if (VerificaConfirmacaoLiberacaoPendente()) {
                ModalLiberacaoCancelamento(0);
                return;
            }

            if (VerificaConfirmacaoCancelamentoPendente()) {
                ModalLiberacaoCancelamento(1);
                return;
            }

            if (!VerificaAcionada()) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
                return;
            }

            // Reads the flag before VerificaMensagem runs below, so a message first seen on this
            // resume sets "novaObservacao" and colors the button only on a later resume.
            if (VerificaObservacaoNova())
                observacoesButton.setBackgroundColor(0xFF97FF97);

            if (VerificaMensagem())
                ModalMensagem();

            // Reached only when none of the checks above returned early.
            startLocationUpdates();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            stopLocationUpdates();

            if (mHttpReceiver != null) {
                try {
                    // If unregistering throws IllegalStateException, the failure is only logged
                    // and mHttpReceiver keeps its value.
                    LocalBroadcastManager.getInstance(getContext())
                            .unregisterReceiver(mHttpReceiver);
                    mHttpReceiver = null;
                } catch (IllegalStateException e) {
                    Log.e(this.getClass().getSimpleName(), "Não foi possível unregistrar httpreceiver");
                }
            }

            // Dismisses a dialog still on screen so it does not outlive the fragment's window.
            if (modalMensagem != null && modalMensagem.isShowing())
                modalMensagem.dismiss();
        }

        /**
         * Prefixes the stored message with the account data and reports true only when the result
         * differs from the last one reported. For example, "messageCentral" = "A" with
         * "dadosContaPush" = "12" gives "12A": the first call returns true and stores it, and a
         * second call with the same values returns false. An empty message or any exception gives
         * false.
         */
        private boolean VerificaMensagem() {
            boolean resultado = false;
            try {
                AppPreferences appPreferences = new AppPreferences(getContext());
                if (appPreferences.contains("messageCentral")) {
                    String mensagem = appPreferences.getString("messageCentral", "");
                    String idConta = appPreferences.getString("dadosContaPush", "");

                    if (!mensagem.equals("")) {
                        if (idConta != null && !idConta.equals("")) {
                            mensagem = idConta.concat(mensagem);
                        }
                        if (!mensagem.equals(mensagemPush)) {
                            mensagemPush = mensagem;

                            // Marca que há Observação nova
                            appPreferences.put("novaObservacao", true);

                            resultado = true;
                        }
                    }
                }

            } catch (Exception e) {
                ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            }

            return resultado;
        }

        /**
         * Empties both the stored and the cached message, so VerificaMensagem returns false until
         * a new message arrives; a later message equal to the old one is then reported again.
         */
        private void LimpaMensagem() {
            try {
                AppPreferences appPreferences = new AppPreferences(getContext());
                if (appPreferences.contains("messageCentral")) {
                    String pushMessage = appPreferences.getString("messageCentral", "");
                    if (!pushMessage.equals("")) {
                        mensagemPush = "";
                        appPreferences.put("messageCentral", "");
                    }
                }
            } catch (Exception e) {
                ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            }
        }

        // Returns whether a new Event Observation is flagged in the preferences.
        private boolean VerificaObservacaoNova() {
            // Stays false if the preference read throws, so the button is left unmarked.
            boolean retorno = false;

            try {
                AppPreferences appPreferences = new AppPreferences(getContext());
                retorno = appPreferences.getBoolean("novaObservacao", false);

            } catch (Exception e) {}

            return retorno;
        }

        // Below Android 10 the storage permission is requested; from Android 10 on it is not needed.
        private void registraResultadoPermissaoCamera() {
            // Only on these versions is the launcher registered, so cameraPermissionRequest stays
            // null on newer ones; verificaPermissaoCamera launches it only under the same version
            // check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                cameraPermissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                        result -> {
                    // Only the storage entry decides the outcome; a missing entry counts as
                    // denied.
                    Boolean permitido = result.getOrDefault(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
                    if (permitido != null && permitido) {
                        fotoPermissao = true;
                        if (ehPraTirarFoto)
                            PodeTirarFoto();
                        return;
                    }

                    ShowToastMessage("É necessário habilitar a permissão de Armazenamento para utilizar o aplicativo");
                    fotoPermissao = false;

                    // A dialog already showing in modalMensagem is closed before the field is
                    // reused for the new one.
                    if (modalMensagem != null && modalMensagem.isShowing())
                        modalMensagem.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Armazenamento");
                    builder.setMessage("É necessário fornecer a permissão de armazenamento para o funcionamento do aplicativo");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            modalMensagem.dismiss();
                            // Opens the app settings screen so the permission can be granted
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Points the settings screen at this app's own package so the user
                            // lands on its permission page.
                            intent.setData(Uri.fromParts("package", "br.com.tallevel.somaseg.inspetor", null));
                            startActivity(intent);
                        }
                    });
                    modalMensagem = builder.create();
                    modalMensagem.show();
                });
                return;
            }

            // Reached only on Android 10 and later, where no storage permission request is made.
            fotoPermissao = true;
            if (ehPraTirarFoto)
                PodeTirarFoto();
        }

        private void registraResultadoActivityCamera() {
            // On success the previous photo file is deleted, the temporary path is promoted and
            // the upload starts with CriaServiceHttp(3). On cancel or failure only the temporary
            // file is removed, so photoPath keeps the last good photo.
            fotoActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        // For example, with photoPath = a and photoPathTemp = b, file a is
                        // deleted, photoPath becomes b and photoPathTemp becomes null.
                        if (photoPath != null) {
                            Log.i("Excluir", "Excluiu o arquivo path");
                            new File(photoPath).delete();
                        }
                        photoPath = photoPathTemp;
                        photoPathTemp = null;

                        if (photoPath != null) {
                            CriaServiceHttp(3);
                            return;
                        }
                        // Reached when the camera reported success but no temporary path had been
                        // set.
                        ShowToastMessage("Não foi possível tirar a foto");
                        return;
                    }

                    // Photo cancelled: discards the temporary file
                    if (photoPathTemp != null) {
                        new File(photoPathTemp).delete();
                        photoPathTemp = null;
                    }
                }
            });
        }

        /**
         * Records whether a capture should follow. Below Android 10 it asks for storage permission
         * on every call and the result callback goes on to PodeTirarFoto; on Android 10 and later
         * it calls PodeTirarFoto directly.
         */
        private void verificaPermissaoCamera(boolean ehPraTirarFoto) {
            this.ehPraTirarFoto = ehPraTirarFoto;
            if (gpsPermissao) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    cameraPermissionRequest.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    return;
                }
                if (this.ehPraTirarFoto)
                    PodeTirarFoto();
            }
        }

        /**
         * Listener for checkboxes
         */
        {
            // Set in an instance initializer, so the listener exists from construction, before
            // onCreate or any view.
            onCheckboxClicked = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast assumes the listener is attached only to CheckBox views.
                    boolean checked = ((CheckBox) view).isChecked();
                    View rootView = view.getRootView();
                    // Check which checkbox was clicked
                    switch (((CheckBox) view).getId()) {
                        case R.id.checkbox_acidentado:
                            if (checked) {
                                ((CheckBox) rootView.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_oficina)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                            }
                            break;
                        case R.id.checkbox_pneu_furado:
                            if (checked) {
                                ((CheckBox) rootView.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_oficina)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                            }
                            break;
                        case R.id.checkbox_oficina:
                            if (checked) {
                                ((CheckBox) rootView.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                            }
                            break;
                        case R.id.checkbox_intervalo:
                            if (checked) {
                                ((CheckBox) rootView.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_oficina)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_servico_externo)).setChecked(false);
                            }
                            break;
                        case R.id.checkbox_servico_externo:
                            if (checked) {
                                ((CheckBox) rootView.findViewById(R.id.checkbox_acidentado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_pneu_furado)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_oficina)).setChecked(false);
                                ((CheckBox) rootView.findViewById(R.id.checkbox_intervalo)).setChecked(false);
                            }
                            break;
                    }
                    // Runs for every click, including one that unchecks a box, so the reason stays
                    // the clicked box's text even when nothing is checked. setChecked(false) on
                    // the other boxes does not fire this click listener, so their text never
                    // replaces it.
                    motivoIndisponibilidade = ((CheckBox) view).getText().toString();
                }
            };
        }

        /**
         * Each object is created only while its field is null, so repeated calls reuse what
         * exists. The request must exist before the settings request, because the builder adds
         * mLocationRequest to it. The fragment must be attached, since getActivity() supplies the
         * context.
         */
        private void inicializaGPS() {
            if (mFusedLocationClient == null) {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            }
            if (mSettingsClient == null) {
                mSettingsClient = LocationServices.getSettingsClient(getActivity());
            }
            if (mLocationCallback == null) {
                createLocationCallback();
            }
            if (mLocationRequest == null) {
                createLocationRequest();
            }
            if (mLocationSettingsRequest == null) {
                buildLocationSettingsRequest();
            }
        }

        /**
         * Stores each delivered fix and restarts the permission/settings path when the provider
         * reports location as unavailable.
         */
        private void createLocationCallback() {
            mLocationCallback = new LocationCallback() {

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // getLastLocation gives the most recent fix in the delivered batch, which may
                    // hold several.
                    mLastLocation = locationResult.getLastLocation();
                    updateLastLocation();
                }

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    // Clearing the flag first is what lets startLocationUpdates pass its gate, so
                    // losing availability re-runs the settings check and the permission request.
                    if (!locationAvailability.isLocationAvailable()) {
                        mRequestingLocationUpdates = false;
                        startLocationUpdates();
                    }
                }
            };
        }

        /**
         * Asks for updates about every 30 s (30000 ms), accepts them as often as every 15 s, and
         * asks for high-accuracy priority, which the settings check later compares against the
         * device mode.
         */
        private void createLocationRequest() {
            this.mLocationRequest = LocationRequest.create();
            this.mLocationRequest.setInterval(30000L);
            this.mLocationRequest.setFastestInterval(15000L);
            this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        /**
         * Wraps the single location request so that checkLocationSettings can verify whether the
         * device configuration satisfies it.
         */
        private void buildLocationSettingsRequest() {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            mLocationSettingsRequest = builder.build();
        }

        /**
         * Does nothing while updates are already registered; otherwise it goes through
         * verificaPermissaoGPS rather than requesting updates directly, so updates only start
         * after the permission result.
         */
        private void startLocationUpdates() {
            if (!mRequestingLocationUpdates) {
                verificaPermissaoGPS();
            }
        }

        /**
         * A null location leaves the previous coordinates untouched rather than zeroing them.
         */
        private void updateLastLocation() {
            if (mLastLocation != null) {
                latitudeAtual = mLastLocation.getLatitude();
                longitudeAtual = mLastLocation.getLongitude();
            }
        }

        /**
         * Returns early when nothing was registered. The flag is cleared only when the removal
         * task completes, and the listener is tied to the activity so that Play services drops it
         * when the activity stops.
         */
        private void stopLocationUpdates() {
            if (!mRequestingLocationUpdates) {
                return;
            }

            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            mRequestingLocationUpdates = false;
                        }
                    });
        }

        /**
         * Registra para receber o resultado da requisição de permissões de GPS
         * */
        public void registraResultadoPermissaoGPS() {
            // The result map pairs each requested permission with its grant; getOrDefault yields
            // false for a permission not in this request. Branches are tried in order: fine, then
            // coarse, then background alone. Example on Android 10+: the user grants fine but not
            // background, so the explanation dialog appears and updates wait. When the user then
            // grants background in its own request, the map holds only that key, fine and coarse
            // read as false, and the third branch starts the updates.
            this.locationPermissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
                Boolean backgroundLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_BACKGROUND_LOCATION, false);
                if (fineLocationGranted != null && fineLocationGranted) {
                    // From Android 10 (Q), background location is granted separately, so updates
                    // start here only if it is already held.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            verificaPermissaoGPSBackground();
                        } else {
                            gpsPermissao = true;
                            mRequestingLocationUpdates = true;
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        }
                    } else {
                        gpsPermissao = true;
                        mRequestingLocationUpdates = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    }
                    // Once location is settled, the flow moves on to the camera check.
                    verificaPermissaoCamera(false);
                } else if (coarseLocationGranted != null && coarseLocationGranted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            verificaPermissaoGPSBackground();
                        } else {
                            gpsPermissao = true;
                            mRequestingLocationUpdates = true;
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        }
                    } else {
                        gpsPermissao = true;
                        mRequestingLocationUpdates = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,mLocationCallback,Looper.myLooper());
                    }
                    verificaPermissaoCamera(false);
                } else if (backgroundLocationGranted != null && backgroundLocationGranted) {
                    gpsPermissao = true;
                    mRequestingLocationUpdates = true;
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest,mLocationCallback,Looper.myLooper());
                    verificaPermissaoCamera(false);
                } else {
                    ShowToastMessage("É necessário habilitar a permissão de Localização para utilizar o aplicativo");
                    gpsPermissao = false;
                    latitudeAtual = 0;
                    longitudeAtual = 0;
                }
            });
        }

        /**
         * Verifica as configurações de localização do dispositivo e solicita as permissões de GPS
         * pelo launcher registrado em {@link #registraResultadoPermissaoGPS()}.
         * */
        public void verificaPermissaoGPS() {
            // The settings check is asynchronous, and the permission launch at the end of this
            // method runs at once without waiting for its outcome.
            mSettingsClient
                    .checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                            // Settings failures arrive as ApiException; only RESOLUTION_REQUIRED
                            // is acted on, and any other status code is just printed.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    // Builds a new dialog only when none exists or the previous
                                    // one was closed, so repeated failures do not open several
                                    // copies.
                                    if(modalMensagem == null || (modalMensagem != null && !modalMensagem.isShowing())) {
                                        AlertDialog.Builder accDialog = new AlertDialog.Builder(getActivity());
                                        accDialog.setTitle("Localização - Alta precisão");
                                        accDialog.setMessage("O dispositivo não está com a localização no modo Alta precisão.\nClique em Alterar para que a configuração seja marcada automaticamente.");
                                        accDialog.setPositiveButton("Alterar",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            ResolvableApiException rae = (ResolvableApiException) e;
                                                            // Opens the system dialog that switches the location
                                                            // mode; its result goes to the host activity under
                                                            // the Constants.CHECK_LOCATION_SETTINGS request
                                                            // code. Failures to start it are swallowed, so the
                                                            // dialog simply closes.
                                                            rae.startResolutionForResult(getActivity(), Constants.CHECK_LOCATION_SETTINGS);
                                                        } catch (IntentSender.SendIntentException | ClassCastException ignored) {
                                                        }
                                                    }
                                                });
                                        accDialog.setNegativeButton("Fechar",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        modalMensagem = accDialog.create();
                                        // Touching outside does not close it; only the buttons or
                                        // back do.
                                        modalMensagem.setCanceledOnTouchOutside(false);
                                        modalMensagem.show();
                                    }
                                    break;
                            }
                        }
                    });

            // Before Android 10 the background permission is asked for in the same request; from
            // 10 on it is asked for separately through verificaPermissaoGPSBackground once fine or
            // coarse is granted.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                locationPermissionRequest.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                });
            } else {
                locationPermissionRequest.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
            }
        }

        /**
         * Explains background location use and, on consent, reuses the same launcher with only the
         * background permission, so the answer comes back into the result callback registered in
         * registraResultadoPermissaoGPS.
         */
        public void verificaPermissaoGPSBackground() {
            AlertDialog.Builder accDialog = new AlertDialog.Builder(getActivity());
            accDialog.setTitle("Localização");
            accDialog.setMessage("Este aplicativo coleta dados de localização para ativar o monitoramento da posição do inspetor, mesmo quando o aplicativo está fechado ou não está em uso");
            accDialog.setPositiveButton("Fornecer Permissão",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationPermissionRequest.launch(new String[] {
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            });
                        }
                    });
            accDialog.setNegativeButton("Não, obrigado",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // Overwrites modalMensagem, so the settings failure handler sees this dialog as the
            // one showing.
            modalMensagem = accDialog.create();
            modalMensagem.setCanceledOnTouchOutside(false);
            modalMensagem.show();
        }

        /**
         * Sends the stop-sound action through LocalBroadcastManager, which delivers it only within
         * this app process.
         */
        private void StopSound(){
            Intent soundIntent = new Intent(getContext(), SoundReceiver.class);
            soundIntent.setAction("br.com.tallevel.somaseg.inspetor.action.ACTION_STOP_SOUND");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(soundIntent);
        }

        /**
         * Resets the stored alert state: numeric flags go to 0, text fields to empty strings and
         * acionamentoUrgente to false. An exception is only logged, so keys written before the
         * failure stay reset while later ones keep their old values.
         */
        private void ApagarInfoNotificacao() {
            try {
                AppPreferences appPreference = new AppPreferences(getContext());
                appPreference.put("acionada",0);
                appPreference.put("ancorada",0);
                appPreference.put("aceitou",0);
                appPreference.put("aguardandoConfirmacaoCancelamentoInspetor",0);
                appPreference.put("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush","");
                appPreference.put("aguardandoConfirmacaoLiberacaoInspetor",0);
                appPreference.put("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush","");
                appPreference.put("nomeConta", "");
                appPreference.put("rua", "");
                appPreference.put("bairro", "");
                appPreference.put("cidade", "");
                appPreference.put("latitude", "");
                appPreference.put("longitude", "");
                appPreference.put("providencia", "");
                appPreference.put("alarmes", "");
                appPreference.put("chave", "");
                appPreference.put("acionamentoUrgente", false);
            } catch (Exception e){
                Log.e(this.getClass().getSimpleName(), "Houve um erro ao salvar as informações - PushReceiver");
                Log.e(this.getClass().getSimpleName(),e.getMessage());
            }
        }
        
        /**
         * Marks observacoesButton, which must already be assigned, and shows mensagemPush. OK,
         * Fechar and cancel all stop the sound and clear the message, so every way of closing the
         * dialog does the same cleanup.
         */
        private void ModalMensagem(){
            observacoesButton.setBackgroundColor(0xff97ff97);
            AlertDialog.Builder accDialog = new AlertDialog.Builder(getContext());
            accDialog.setTitle("Central informa");
            accDialog.setMessage(mensagemPush);
            accDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            StopSound();
                            LimpaMensagem();
                        }
                    });
            accDialog.setNegativeButton("Fechar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            StopSound();
                            LimpaMensagem();
                        }
                    });
            accDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    StopSound();
                    LimpaMensagem();
                }
            });
            mensagemEnvio = accDialog.create();
            mensagemEnvio.setCanceledOnTouchOutside(false);
            mensagemEnvio.setCancelable(false); //Fica indestrutível até a pessoa apertar uma das opções
            mensagemEnvio.show();
        }

        private void modalLayoutIndisponivel() {
            // The unavailability form; every reason checkbox shares the onCheckboxClicked
            // listener, and the send button validates the form before anything is sent.
            View alertLayout = getLayoutInflater().inflate(R.layout.login_envio, null);

            alertLayout.findViewById(R.id.checkbox_intervalo).setOnClickListener(onCheckboxClicked);
            alertLayout.findViewById(R.id.checkbox_pneu_furado).setOnClickListener(onCheckboxClicked);
            alertLayout.findViewById(R.id.checkbox_oficina).setOnClickListener(onCheckboxClicked);
            alertLayout.findViewById(R.id.checkbox_acidentado).setOnClickListener(onCheckboxClicked);
            alertLayout.findViewById(R.id.checkbox_servico_externo).setOnClickListener(onCheckboxClicked);

            alertLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                boolean algum = false;
                // getRootView reaches the dialog's whole view tree from the clicked button, so the
                // checkboxes and the password field can be found without keeping alertLayout.
                CheckBox cbIntervalo = v.getRootView().findViewById(R.id.checkbox_intervalo);
                CheckBox cbPneu = v.getRootView().findViewById(R.id.checkbox_pneu_furado);
                CheckBox cbOficina = v.getRootView().findViewById(R.id.checkbox_oficina);
                CheckBox cbAcidentado = v.getRootView().findViewById(R.id.checkbox_acidentado);
                CheckBox cbServicoExterno = v.getRootView().findViewById(R.id.checkbox_servico_externo);
                // At least one reason must be checked; with none checked, a toast appears, the
                // handler returns and the dialog stays open. The check tests only that some reason
                // is ticked, and which one is not read here.
                if (cbIntervalo.isChecked() || cbPneu.isChecked() || cbOficina.isChecked() || cbAcidentado.isChecked() || cbServicoExterno.isChecked()) {
                    algum = true;
                }
                if(!algum){
                    ShowToastMessage("Deve ser selecionado um motivo de indisponibilidade");
                    return;
                }
                boolean cancel = false;
                View focusView = null;
                //Check that a password was entered.
                EditText senhaEditText = v.getRootView().findViewById(R.id.senha_modal);
                String senha = senhaEditText.getText().toString();
                // An empty password marks the field with an error and focuses it instead of
                // sending; the dialog stays open for correction.
                if (TextUtils.isEmpty(senha)) {
                    senhaEditText.setError("Este campo é obrigatório");
                    focusView = senhaEditText;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // On success the dialog closes, the status code "IN" is stored and
                    // CriaServiceHttp receives 1, which selects the unavailability send.
                    loginEnvio.dismiss();
                    password = senhaEditText.getText().toString();
                    status = "IN"; //Indisponível
                    CriaServiceHttp(1);
                }
                }
            });

            // Empty title; the inflated layout supplies the whole content, and loginEnvio is
            // replaced so the send handler above dismisses this dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("");
            alert.setView(alertLayout);

            loginEnvio = alert.create();
            loginEnvio.show();
        }

        /**
         * The environment-check form reads its ten condition checkboxes when send is pressed and
         * sets dadosVistoria to the label of each checked one, followed by '@'.
         */
        private void modalLayoutAmbienteOK() {
            View alertLayout = getLayoutInflater().inflate(R.layout.modal_ambiente_ok, null);

            alertLayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As in the unavailability form, the views are found from the button's root
                    // view, which is the dialog's content.
                    CheckBox cbFrente = v.getRootView().findViewById(R.id.checkbox_frente);
                    CheckBox cbLateralEsquerda = v.getRootView().findViewById(R.id.checkbox_lateral_esquerda);
                    CheckBox cbLateralDireita = v.getRootView().findViewById(R.id.checkbox_lateral_direita);
                    CheckBox cbFundos = v.getRootView().findViewById(R.id.checkbox_fundos);
                    CheckBox cbLuz = v.getRootView().findViewById(R.id.checkbox_luz_acesa);
                    CheckBox cbPortao = v.getRootView().findViewById(R.id.checkbox_portao_fechado);
                    CheckBox cbJanela = v.getRootView().findViewById(R.id.checkbox_janela_aberta);
                    CheckBox cbVeiculo = v.getRootView().findViewById(R.id.checkbox_veiculo_garagem);
                    CheckBox cbCachorro = v.getRootView().findViewById(R.id.checkbox_cachorro);
                    CheckBox cbVidro = v.getRootView().findViewById(R.id.checkbox_vidro_quebrado);

                    dadosVistoria = "";
                    if(cbFrente.isChecked()) dadosVistoria += cbFrente.getText()+"@";
                    if(cbLateralEsquerda.isChecked()) dadosVistoria += cbLateralEsquerda.getText()+"@";
                    if(cbLateralDireita.isChecked()) dadosVistoria += cbLateralDireita.getText()+"@";
                    if(cbFundos.isChecked()) dadosVistoria += cbFundos.getText()+"@";
                    if(cbLuz.isChecked()) dadosVistoria += cbLuz.getText()+"@";
                    if(cbPortao.isChecked()) dadosVistoria += cbPortao.getText()+"@";
                    if(cbJanela.isChecked()) dadosVistoria += cbJanela.getText()+"@";
                    if(cbVeiculo.isChecked()) dadosVistoria += cbVeiculo.getText()+"@";
                    if(cbCachorro.isChecked()) dadosVistoria += cbCachorro.getText()+"@";
                    if(cbVidro.isChecked()) dadosVistoria += cbVidro.getText()+"@";

                    boolean cancel = false;
                    View focusView = null;

                    //Check that a password was entered.
                    EditText senhaEditText = v.getRootView().findViewById(R.id.senha_modal);
                    EditText descricaoEditText = v.getRootView().findViewById(R.id.descricao_modal);
                    String senha = senhaEditText.getText().toString();
                    // The password is the only required field; the checkboxes and the description
                    // may all be left empty.
                    if (TextUtils.isEmpty(senha)) {
                        senhaEditText.setError("Este campo é obrigatório");
                        focusView = senhaEditText;
                        cancel = true;
                    }
                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        // After the dialog closes, descricao takes the description field's text,
                        // opcaoA is set to "OK" and CriaServiceHttp receives 2, which selects the
                        // environment-check send.
                        loginEnvio.dismiss();
                        password = senhaEditText.getText().toString();
                        descricao = descricaoEditText.getText().toString();
                        opcaoA = "OK";
                        CriaServiceHttp(2);
                    }
                }
            });

            // Same plain dialog wrapper as the unavailability form; loginEnvio now points here, so
            // this form's send handler dismisses it.
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("");
            alert.setView(alertLayout);

            loginEnvio = alert.create();
            loginEnvio.show();
        }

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
                    dadosVistoria = "";
                    if(checkBoxFrente.isChecked()) dadosVistoria += checkBoxFrente.getText()+"@";
                    if(checkBoxLateralEsquerda.isChecked()) dadosVistoria += checkBoxLateralEsquerda.getText()+"@";
                    if(checkBoxLateralDireita.isChecked()) dadosVistoria += checkBoxLateralDireita.getText()+"@";
                    if(checkBoxFundos.isChecked()) dadosVistoria += checkBoxFundos.getText()+"@";
                    if(checkBoxLuzAcesa.isChecked()) dadosVistoria += checkBoxLuzAcesa.getText()+"@";
                    if(checkBoxPortaoFechado.isChecked()) dadosVistoria += checkBoxPortaoFechado.getText()+"@";
                    if(checkBoxJanelaAberta.isChecked()) dadosVistoria += checkBoxJanelaAberta.getText()+"@";
                    if(checkBoxVeiculoGaragem.isChecked()) dadosVistoria += checkBoxVeiculoGaragem.getText()+"@";
                    if(checkBoxCachorro.isChecked()) dadosVistoria += checkBoxCachorro.getText()+"@";
                    if(checkBoxVidroQuebrado.isChecked()) dadosVistoria += checkBoxVidroQuebrado.getText()+"@";

                    // Free-text field of the same dialog, read after the checkbox pass.
                    EditText mensagem = view.getRootView().findViewById(R.id.descricao_modal);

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
                    EditText mensagem = view.getRootView().findViewById(R.id.mensagem_modal);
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

        /**
         * Returns true only when the stored flag is exactly 1. A missing key, 0 or any other
         * number gives false, and any exception also gives false after a toast.
         */
        private boolean VerificaConfirmacaoLiberacaoPendente() {

            try {
                // Verificando se ha liberacao pendente de confirmacao pelo Inspetor
                AppPreferences appPreferences = new AppPreferences(getContext());
                int liberou = 0;

                // Reading only when the key exists keeps the default of 0 for a device that never
                // received the flag.
                if(appPreferences.contains("aguardandoConfirmacaoLiberacaoInspetor"))
                    liberou = appPreferences.getInt("aguardandoConfirmacaoLiberacaoInspetor", 0);

                return liberou == 1;
            } catch (Exception ex) {
                ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");

                return false;
            }
        }

        /**
         * Same rule as the release check but on the cancellation key. For example, a stored 2
         * returns false, and only 1 means a cancellation awaits confirmation.
         */
        private boolean VerificaConfirmacaoCancelamentoPendente() {

            try {
                // Verificando se ha cancelamento pendente de confirmacao pelo Inspetor
                AppPreferences appPreferences = new AppPreferences(getContext());
                int cancelou = 0;

                if(appPreferences.contains("aguardandoConfirmacaoCancelamentoInspetor"))
                    cancelou = appPreferences.getInt("aguardandoConfirmacaoCancelamentoInspetor", 0);

                return cancelou == 1;
            } catch (Exception ex) {
                ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");

                return false;
            }
        }

        /**
         * Returns the extra account text stored with the pending flag: opc 0 reads the release
         * key, opc 1 the cancellation key. Any other opc, a missing key or an error gives "".
         */
        private String getDadosContaFromConfirmacao(int opc){
            String dadosConta = "";
            try{
                AppPreferences appPreferences = new AppPreferences(getContext());
                if(opc == 0) {
                    dadosConta = appPreferences.getString("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush", "");
                }else if(opc == 1){
                    dadosConta = appPreferences.getString("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush", "");
                }
            }catch (Exception ex){
                ShowToastMessage("Houve um erro ao recuperar os dados adicionais");
                return "";
            }
            return dadosConta;
        }

        /**
         * opc 0 means release (finalised) and any other value means cancellation. With opc 2 the
         * dialog says "VISTORIA CANCELADA" with no account text, because
         * getDadosContaFromConfirmacao only knows 0 and 1, and OK clears the cancellation keys.
         */
        public void ModalLiberacaoCancelamento(final int opc){

            // When a dialog already exists and is still showing, nothing happens, so repeated
            // triggers never stack dialogs. A dismissed one is replaced with a new dialog.
            if(modalLiberacaoCancelamento != null) {
                if (!modalLiberacaoCancelamento.isShowing()) {
                    // exibindo o modal . . .
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle("Central informa");

                    // The stored account text is prefixed directly with no separator. With "Conta
                    // X - " the message becomes "Conta X - VISTORIA FINALIZADA", so any spacing
                    // must already be in the stored text.
                    String dadosConta = getDadosContaFromConfirmacao(opc);

                    if(opc == 0){
                        if(dadosConta != null && !dadosConta.equals(""))
                            builder.setMessage(dadosConta.concat("VISTORIA FINALIZADA"));
                        else
                            builder.setMessage("VISTORIA FINALIZADA");
                    }
                    else{
                        if(dadosConta != null && !dadosConta.equals(""))
                            builder.setMessage(dadosConta.concat("VISTORIA CANCELADA"));
                        else
                            builder.setMessage("VISTORIA CANCELADA");
                    }
                    // OK is the only way out, because the dialog is made non-cancelable. The
                    // confirmation clears the persisted flag first, so the check methods return
                    // false on the next screen and the dialog is not raised again.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Confirmando liberacao ou cancelamento conforme a opcao
                            if(opc == 0) {
                                ConfirmarLiberacaoInspetor();
                            }
                            else{
                                ConfirmarCancelamentoInspetor();
                            }

                            StopSound();

                            Intent intent = new Intent(TratamentoActivityNovo.TratamentoAlarme.this.getContext(), MainActivity.class);

                                // NEW_TASK with CLEAR_TASK empties the current task so
                                // MainActivity becomes its root and Back cannot return to this
                                // alarm screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(intent);

                                // Finishes the host activity as well, in case it is still alive
                                // when the task is rebuilt.
                                getActivity().finish();

                        }
                    });

                    modalLiberacaoCancelamento = builder.create();

                    // Blocks both Back and outside taps, so the confirmation in the OK handler
                    // always runs before the user leaves.
                    modalLiberacaoCancelamento.setCancelable(false);
                    modalLiberacaoCancelamento.setCanceledOnTouchOutside(false);
                    modalLiberacaoCancelamento.show();
                }
            }
            else {
                // First call, when no dialog was ever created; it builds the same message and OK
                // behaviour but calls no setTitle.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String dadosConta = getDadosContaFromConfirmacao(opc);
                if(opc == 0){
                    if(dadosConta != null && !dadosConta.equals(""))
                        builder.setMessage(dadosConta.concat("VISTORIA FINALIZADA"));
                    else
                        builder.setMessage("VISTORIA FINALIZADA");
                }
                else{
                    if(dadosConta != null && !dadosConta.equals(""))
                        builder.setMessage(dadosConta.concat("VISTORIA CANCELADA"));
                    else
                        builder.setMessage("VISTORIA CANCELADA");
                }

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Confirmando liberacao ou cancelamento conforme a opcao
                        if(opc == 0) {
                            ConfirmarLiberacaoInspetor();
                        }
                        else{
                            ConfirmarCancelamentoInspetor();
                        }
                        StopSound();

                        Intent intent = new Intent(TratamentoActivityNovo.TratamentoAlarme.this.getContext(), MainActivity.class);

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);

                        getActivity().finish();

                    }
                });

                modalLiberacaoCancelamento = builder.create();

                modalLiberacaoCancelamento.setCancelable(false);
                modalLiberacaoCancelamento.setCanceledOnTouchOutside(false);

                modalLiberacaoCancelamento.show();
            }
        }

        /**
         * Resets the release flag to 0 and its account text to "", which makes
         * VerificaConfirmacaoLiberacaoPendente return false afterwards. Failures are only logged,
         * so the flag can remain set.
         */
        private void ConfirmarLiberacaoInspetor(){
            try {
                AppPreferences appPreferences = new AppPreferences(getContext());


                appPreferences.put("aguardandoConfirmacaoLiberacaoInspetor", 0);
                appPreferences.put("aguardandoConfirmacaoLiberacaoInspetorDadosContaPush", "");

            }catch(Exception ex){
                Log.e(this.getClass().getSimpleName(), "Houve um erro ao apagar variavel 'Liberou'");
                Log.e(this.getClass().getSimpleName(), ex.getMessage());
            }
        }
        /**
         * Counterpart for cancellation: it zeroes the cancellation flag and empties its account
         * text, and it logs errors the same way.
         */
        private void ConfirmarCancelamentoInspetor(){
            try {
                AppPreferences appPreferences = new AppPreferences(getContext());


                appPreferences.put("aguardandoConfirmacaoCancelamentoInspetor", 0);
                appPreferences.put("aguardandoConfirmacaoCancelamentoInspetorDadosContaPush", "");

            }catch(Exception ex){
                Log.e(this.getClass().getSimpleName(), "Houve um erro ao apagar variavel 'Liberou'");
                Log.e(this.getClass().getSimpleName(), ex.getMessage());
            }
        }


        /**
         * Dispatches on tipo: 1 status, 2 acionamento with location, 3 photo upload, 4
         * event/providencia query, 5 monitor message query. Any other value does nothing. Each
         * branch checks connectivity first and hands the work to HttpService through startService;
         * the reply arrives elsewhere, not as a return value.
         */
        private void CriaServiceHttp(int tipo){

            if(tipo == 1){ // Tipo Status Acionameno

                if(isOnline()) {

                    showProgress(true);

                    Intent intent = new Intent(getContext(), HttpService.class);
                    intent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_STATUS_ACIONAMENTO");
                    // Each request carries a fixed URL, host and credential extras, plus the
                    // identifiers held in the fragment's fields.
                    intent.putExtra("Url", "https://www.central.example/acionamento/status");
                    intent.putExtra("Host", "10.0.0.151");
                    intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                    intent.putExtra("empresa", empresa);
                    intent.putExtra("unidade", unidade);
                    // The current registration id is read at send time, so it reflects whatever
                    // Utils holds when the request is made.
                    intent.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    intent.putExtra("status", status);
                    intent.putExtra("inspetor", inspetor);
                    intent.putExtra("providencia", providencia);
                    intent.putExtra("password", password);
                    intent.putExtra("motivo_indisponibilidade", motivoIndisponibilidade);

                    // Cleared after being copied into the Intent; a later status request sends ""
                    // unless a new reason is set first.
                    motivoIndisponibilidade = "";

                    getContext().startService(intent);
                }else{
                    ShowToastMessage("Sem internet disponível no momento");
                }

            }else if(tipo == 2) { // Tipo Acionamento

                if(isOnline()) {
                    // Two checks are needed: the app flag first, then the real runtime permission
                    // just before the location API call. Either fine or coarse permission is
                    // enough to continue.
                    if (gpsPermissao) {

                        showProgress(true);

                        if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            showProgress(false);
                            ShowToastMessage("É necessário habilitar a permissão de Localização para utilizar o aplicativo");
                            return;
                        }

                        // Asks for a fresh high-accuracy fix with no cancellation token. A success
                        // can still deliver a null location; a failure ends the attempt as a null
                        // fix does.
                        mFusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                                .addOnSuccessListener(new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // Localizacao atual; pode vir nula
                                        if (location != null) {
                                            // Logic to handle location object

                                            latitudeAtual = location.getLatitude();
                                            longitudeAtual = location.getLongitude();

                                            // An exact (0,0) fix is treated as no fix, so the
                                            // request is abandoned with the progress turned off
                                            // and the user asked to retry.
                                            if(latitudeAtual == 0.0 && longitudeAtual == 0.0){
                                                showProgress(false);
                                                ShowToastMessage("Não foi possível obter os dados de Localização do dispositivo. Aguarde um momento e tente novamente");
                                            }
                                            else {

                                                Intent intent = new Intent(getContext(), HttpService.class);
                                                intent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_ACIONAMENTO");
                                                intent.putExtra("Url", "https://www.central.example/acionamento/inspetor");
                                                intent.putExtra("Host", "10.0.0.151");
                                                intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                                                intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                                                intent.putExtra("empresa", empresa);
                                                intent.putExtra("unidade", unidade);
                                                intent.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                                                intent.putExtra("opcao", opcaoA);
                                                intent.putExtra("inspetor", inspetor);
                                                intent.putExtra("providencia", providencia);
                                                intent.putExtra("password", password);
                                                intent.putExtra("latitude", latitudeAtual);
                                                intent.putExtra("longitude", longitudeAtual);
                                                intent.putExtra("descricao", descricao);
                                                intent.putExtra("dados_vistoria", dadosVistoria);

                                                // Reset once sent; the OK and violated dialogs
                                                // rebuild it from their checked boxes.
                                                dadosVistoria = "";

                                                getContext().startService(intent);
                                            }
                                        }
                                        else{
                                            // A null location ends the attempt the same way as a
                                            // (0,0) fix, turning the progress off.
                                            showProgress(false);
                                            ShowToastMessage("Não foi possível obter os dados de Localização do dispositivo. Aguarde um momento e tente novamente");
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        showProgress(false);
                                        ShowToastMessage("Não foi possível obter os dados de Localização do dispositivo. Aguarde um momento e tente novamente");
                                    }
                                });
                    } else {
                        showProgress(false);
                        ShowToastMessage("É necessário habilitar a permissão de Localização para utilizar o aplicativo");
                    }
                }else{
                    showProgress(false);
                    ShowToastMessage("Sem internet disponível no momento");
                }

            }
            else if(tipo == 3) { // Tipo Envio da Foto da Vistoria

                if(isOnline()) {

                    // Disabling the button while the upload is queued stops a second tap from
                    // sending the same photo twice. This branch calls no progress method.
                    fotosButton.setEnabled(false);
                    ((Button)fotosButton).setText("Enviando foto...");

                    Intent intent = new Intent(getContext(), HttpService.class);
                    intent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_SEND_FOTO");
                    intent.putExtra("Url", "https://www.central.example/acionamento/sendFoto");
                    intent.putExtra("Host", "10.0.0.151");
                    intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                    intent.putExtra("empresa", empresa);
                    intent.putExtra("providencia", providencia);
                    intent.putExtra("inspetor", inspetor);
                    intent.putExtra("unidade", unidade);
                    intent.putExtra("foto", photoPath);
                    intent.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));

                    getContext().startService(intent);
                }else{
                    ShowToastMessage("Sem internet disponível no momento");
                }

            }
            else if(tipo == 4) { // Tipo Obtencao do Status do Evento/Providencia

                if(isOnline()) {

                    // Types 4 and 5 use the modal progress variant instead of showProgress, while
                    // they wait for the query result.
                    showProgressModal(true);

                    Intent intent = new Intent(getContext(), HttpService.class);
                    intent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_GET_EVENTO_PROVIDENCIA");
                    intent.putExtra("Url", "https://www.central.example/acionamento/getEventoProvidencia");
                    intent.putExtra("Host", "10.0.0.151");
                    intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                    intent.putExtra("empresa", empresa);
                    intent.putExtra("unidade", unidade);
                    intent.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    intent.putExtra("providencia", providencia);

                    getContext().startService(intent);
                }else{
                    ShowToastMessage("Sem internet disponível no momento");
                }

            }
            else if(tipo == 5) { // Tipo Obtencao de Mensagem do Monitor

                // Same request shape as type 4, with only the action and URL differing: empresa,
                // unidade, registration id and providencia.
                if(isOnline()) {

                    showProgressModal(true);

                    Intent intent = new Intent(getContext(), HttpService.class);
                    intent.setAction("br.com.tallevel.somaseg.inspetor.action.SEND_HTTP_GET_MENSAGEM_MONITOR");
                    intent.putExtra("Url", "https://www.central.example/acionamento/getMensagemMonitor");
                    intent.putExtra("Host", "10.0.0.151");
                    intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                    intent.putExtra("empresa", empresa);
                    intent.putExtra("unidade", unidade);
                    intent.putExtra("registration_id", Utils.getRegistrationAtual(getContext()));
                    intent.putExtra("providencia", providencia);

                    getContext().startService(intent);
                }else{
                    ShowToastMessage("Sem internet disponível no momento");
                }

            }
        }

        /**
         * One receiver for all the screen's HTTP results and pushes. Each HTTP action carries the
         * server's JSON response as text in the "HttpResult" extra.
         */
        private class HttpReceiver extends BroadcastReceiver {

            public HttpReceiver() {
            }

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
                    if (!"".equals(result)) {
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
                    if (!"".equals(result)) {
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
                    if (!"".equals(result)) {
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
                    if (!"".equals(result)) {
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
                    if (!"".equals(result)) {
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
