/*
 * Offers the company's classes as a picker: a tap stores the chosen class id in the default shared
 * preferences under "sessionIdAulaSelecionada" and opens ProfessoresSelectActivity. Loading
 * follows the same path as the editable list: onCreate reads the server address and ids, shows a
 * progress dialog and starts GetWebApi, and atualizaGrid fills the list and arrayAulas together.
 * When the next screen returns with any intent for request 1, this screen passes result code 5 and
 * "inseriu" = "1" to its own caller and closes.
 */
package app.michael.com.protrainer10.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AulasSelectActivity extends AppCompatActivity{

    private ListView lv;
    private String url;
    private String id_usuario;
    private String id_empresa;

    private Toolbar mToolbar;

    private util util;
    private SharedPreferences settings;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;
    private JSONArray arrayAulas;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the class list layout, so the toolbar, list and refresh ids are the same ones.
        setContentView(R.layout.activity_aulas);

        //inicializa constantes
        util = new util();

        //Ler Settings
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Selecione uma Aula");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");
        progressDialog.show();

        // Started before the list exists; the result arrives later on the UI thread, after
        // onCreate has set lv.
        new GetWebApi(url + "/api/Aula/get?id_empresa=" + id_empresa + "&id_aula=0&id_usuario=" + id_usuario).execute();

        // A single blank row stands in until the first response arrives.
        final String[] atividades = {""};
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, atividades);

        this.lv = (ListView) findViewById(R.id.listViewAula);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(chamaAtividades());

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner stops as soon as the task starts; the progress dialog shows
                        // the actual load.
                        swipeRefreshLayout.setRefreshing(true);
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        new GetWebApi(url + "/api/Aula/get?id_empresa=" + id_empresa + "&id_aula=0&id_usuario=" + id_usuario).execute();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    /**
     * Only the Up arrow is acted on, closing the picker; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    public AdapterView.OnItemClickListener chamaAtividades() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // Built up front but started only after the id has been stored.
                Intent intent = new Intent(getBaseContext(), ProfessoresSelectActivity.class);
                try {
                    if (arrayAulas != null) {
                        JSONObject objectAula = new JSONObject(arrayAulas.getString(position));
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the next screen can read the id.
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putString("sessionIdAulaSelecionada", objectAula.getString("id_aula"));
                        edit.apply();
                        // Started only once a row was read, so the next screen never sees an
                        // earlier selection; the placeholder row does nothing.
                        startActivityForResult(intent, 1);
                    }

                } catch (JSONException e) {
                    // Shown when the row text or its "id_aula" field cannot be read.
                    util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", AulasSelectActivity.this);
                }

            }
        };

    }

    /**
     * Fills the list from each element's "aula" field in order, so a tapped position indexes
     * arrayAulas directly.
     */
    public void atualizaGrid(String response) {
        try {
            JSONArray arrayResposta = new JSONArray(response);

            // Parsing failures, including the empty string sent on request failure and a row
            // without a class name, skip the refresh, keeping arrayAulas in step with the list,
            // but still dismiss the dialog.
            if (arrayResposta != null) {
                List<String> aulas = new ArrayList<String>();
                for (int i = 0; i < arrayResposta.length(); i++) {
                    JSONObject object = new JSONObject(arrayResposta.getString(i));
                    aulas.add(i, object.getString("aula"));
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, aulas);

                lv.setAdapter(adapter);
                arrayAulas = arrayResposta;
            }
        } catch (JSONException e) {
        }
        progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            if (requestCode == 1) {
                // The child's intent and its extras are discarded; only the fixed result below
                // reaches the caller. If the child returns no intent, the picker stays open.
                intent = new Intent();
                intent.putExtra("inseriu", "1");
                setResult(5, intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A request still running then finds its progress dialog already closed.
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Fetches the response body on a background thread; any exception, including an unusable base
     * address, yields null.
     */
    class GetWebApi extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Exception exception;

        public GetWebApi(String url) {
            this.API_URL = url;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... urls) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {

                URL url = new URL(API_URL);

                // Open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                // Read the input stream into a String
                try {
                    InputStream inputStream = urlConnection.getInputStream();

                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        // Each line gets back the "\n" that readLine removed.
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    return stringBuilder.toString();
                } finally {
                    // Disconnects whether reading succeeds or throws.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request yields null, which the JSON parser cannot take
            if (result == null) {
                result = "";
            }

            atualizaGrid(result);
        }
    }

}
