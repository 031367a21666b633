/*
 * Shows a list of teachers loaded from a web API and, when one is tapped, registers a lesson for
 * that teacher through a second API call, then closes with result code 1. onCreate reads the
 * session URL and ids from the default SharedPreferences and starts GetWebApi, whose onPostExecute
 * hands the body to atualizaGrid to fill the ListView and keep arrayProfessores. A tap reads
 * arrayProfessores at the tapped position, stores the teacher id, works out the student id and
 * starts insereAulaProfessor, whose result reaches finalizaView. progressDialog is shared by both
 * flows: it is shown before a load and dismissed by each callback.
 */
package app.michael.com.protrainer10.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfessoresSelectActivity extends AppCompatActivity{
    private AlertDialog myQuittingDialogBox;
    private ProgressDialog progressDialog;
    private ListView lv;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences settings;
    private String url;
    private String id_empresa;
    private String id_usuario;
    private util util;
    /**
     * Holds the last fully parsed teacher array; its indexes match the list rows, and while it is
     * null a tap does nothing.
     */
    private JSONArray arrayProfessores;
    private Toolbar mToolbar;
    /**
     * Set on each tap and read later in finalizaView, so a second tap before the first reply comes
     * back replaces the id that gets saved.
     */
    private Integer id_aluno;

    private float touchY;
    private float touchX;
    private int id_professorUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aulas);
        util = new util();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // With the "n/a" default the request URL is malformed, GetWebApi catches the exception and
        // atualizaGrid receives null.
        url = settings.getString("sessionUrl", "n/a");
        // Both ids are kept as strings for the query; id_empresa is later passed to
        // Integer.parseInt, so it must hold digits.
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");
        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Selecione um Professor");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        //define o botão ACTION_BAR
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The dialog stays up until atualizaGrid dismisses it, including on a failed request.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");
        progressDialog.show();
        // Carrega a lista de professores
        new GetWebApi(url+"/api/professor/select?id_empresa="+id_empresa+"&id_usuario="+id_usuario).execute();

        // A single empty row is shown until the reply arrives; tapping it does nothing because
        // arrayProfessores is still null.
        String[] atividades =  new String[] {""};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, atividades);
        lv = (ListView) findViewById(R.id.listViewAula);
        lv.setAdapter(adapter);

        // ListView Item Click Listener
        lv.setOnItemClickListener(chamaAtividades());

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The request runs asynchronously, so the swipe spinner is cleared at once
                        // and progressDialog marks the load instead.
                        swipeRefreshLayout.setRefreshing(true);
                        // Recarrega a lista de professores
                        if(!progressDialog.isShowing()){
                            progressDialog.show();
                        }
                        new GetWebApi(url+"/api/professor/select?id_empresa="+id_empresa+"&id_usuario="+id_usuario).execute();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the home arrow closes the screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    public AdapterView.OnItemClickListener chamaAtividades(){
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                JSONObject objectProfessor;
                try {
                    if(arrayProfessores !=null){
                        // The element is turned into a string and parsed again, so each element
                        // must be a JSON object.
                        objectProfessor = new JSONObject(arrayProfessores.getString(position));

                        SharedPreferences.Editor editor = settings.edit();
                        // The teacher id is saved before the POST and stays saved even if the POST
                        // fails.
                        editor.putString("sessionIdProfessorSelecionado", objectProfessor.getString("id_professor"));
                        editor.apply();

                        // The "kk" pattern gives hours 1 to 24, with midnight as 24, so 00:15
                        // gives 24, which is mapped to 0 to keep the hour in 0 to 23.
                        SimpleDateFormat sdf = new SimpleDateFormat("kk");
                        Calendar c = Calendar.getInstance();
                        int dia = c.get(Calendar.DAY_OF_MONTH);
                        int mes = c.get(Calendar.MONTH) + 1; // + 1 porque, janeiro é representado com 0
                        int hora = Integer.parseInt(sdf.format(c.getTime()));
                        if(hora == 24){
                            hora = 0;
                        }
                        int minuto = c.get(Calendar.MINUTE);
                        int segundo = c.get(Calendar.SECOND);
                        // The "0" default is sent when no lesson id has been stored.
                        Integer id_aula = Integer.parseInt(settings.getString("sessionIdAulaSelecionada", "0"));
                        // A nonzero stored value is reused, so a provisional id saved by
                        // finalizaView is kept for later selections.
                        id_aluno = Integer.parseInt(settings.getString("sessionIdAlunoProvisorio", "0"));
                        if(id_aluno==0){
                            // When no provisional student is stored, a negative id is built from
                            // the current date and time so it cannot collide with a real positive
                            // student id; each second of the year gives its own id, e.g. day 15,
                            // month 3, 14:30:20 gives ((((3*31+15)*24+14)*60+30)*60+20)*-1
                            // = -9383420.
                            id_aluno = ((((mes*31+dia)*24+hora)*60+minuto)*60+segundo)*-1;//Número negativo---- aluno que não está na academia(temporário)
                        }
                        // id_empresa and the teacher's id_professor must be numeric strings, since
                        // only JSONException is caught around this call.
                        new insereAulaProfessor(url+"/api/AlunoAula/post", id_aula ,Integer.parseInt(id_empresa),Integer.parseInt(objectProfessor.getString("id_professor")),id_aluno,id_usuario).execute();

                   }
                } catch (JSONException e) {
                }
            }
        };
    }

    /**
     * Receives the raw body from GetWebApi. A null body means the request failed, and the dialog
     * is closed with the old list left in place. Each element must be an object with a "nome"
     * field, otherwise parsing stops and the grid keeps its previous adapter and arrayProfessores.
     */
    public void atualizaGrid(String result) {
        if (result == null) {
            progressDialog.dismiss();
            return;
        }
        JSONObject objResp;
        try {
            // A body that is not a JSON array throws here and skips straight to the dismiss.
            JSONArray arrayResposta = new JSONArray(result);

            if(arrayResposta !=null) {
                List<String> professores = new ArrayList<>();
                for (int i = 0; i < arrayResposta.length(); i++) {
                    objResp = new JSONObject(arrayResposta.getString(i));
                    String nome = objResp.getString("nome");
                    // i always equals the list size here, so this appends and row i matches
                    // element i of arrayResposta.
                    professores.add(i,nome);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, professores);
                lv.setAdapter(adapter);
                // Assigned only after every element has parsed, so the list and the array never
                // get out of step.
                arrayProfessores = arrayResposta;
            }
        } catch (JSONException e) {

        }
        progressDialog.dismiss();
    }

    /**
     * Handles the POST result, which is null on any non-200 status or I/O failure, and closes the
     * screen only when the first element is the string "ok".
     */
    public void finalizaView(String result) {
        if (result == null) {
            msgErro();
            progressDialog.dismiss();
            return;
        }

        JSONArray arrayResp;
        try {
            arrayResp = new JSONArray(result);
            // An empty array makes getString(0) throw, which ends in msgErro.
            if (arrayResp.getString(0).equals("ok")) {
                SharedPreferences.Editor editor = settings.edit();
                // Saving the id lets the tap handler reuse this negative id instead of building a
                // new one.
                editor.putString("sessionIdAlunoProvisorio", id_aluno+"");
                editor.apply();
                Intent it = new Intent();
                // The caller gets result code 1 only on success; on the other paths the activity
                // stays open so the user can pick again.
                setResult(1, it);
                finish();
            }else{
                // Any first element other than "ok" gets a dialog whose button only closes it.
                new android.app.AlertDialog.Builder(this)
                        .setTitle("Erro")
                        .setMessage("Ocorreu um erro, por favor tente novamente")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
            }


        } catch (JSONException e) {
            msgErro();
        }
        progressDialog.dismiss();
    }

    public void msgErro(){
        util.alertaMensagem("Ocorreu um erro tente novamente","Atenção",this);
    }

    @Override
    protected void onDestroy() {
        // A request still running then finds its progress dialog already closed.
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Performs a GET on the URL it was given, joins the body lines with newlines and passes the
     * text, or null on any exception, to atualizaGrid.
     */
    class GetWebApi extends AsyncTask<Void, String, String> {

        private String API_URL;
        private Exception exception;


        public GetWebApi(String URL) {
            API_URL = URL;
        }
        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            String response = null;
            try {
                URL url = new URL(API_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // Each line gets a trailing newline, which the JSON parser in atualizaGrid
                    // ignores as whitespace.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    response = stringBuilder.toString();
                } finally {
                    // The connection is released whether reading succeeds or throws.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);

            }
            return response;
        }

        protected void onPostExecute(String response) {
            atualizaGrid(response);
        }
    }

    /**
     * Sends one lesson registration as a JSON POST, using the values captured when the task was
     * built, and passes the reply text or null to finalizaView.
     */
    class insereAulaProfessor extends AsyncTask<Void, String, String> {

        private String API_URL;
        private String id_usuario;
        private Integer id_empresa;
        private Integer id_aula;
        private Integer id_professor;
        private Integer id_aluno;

        public insereAulaProfessor(String URL,Integer id_aula,Integer id_empresa,Integer id_professor,Integer id_aluno,String id_usuario) {
            API_URL = URL;
            this.id_aula=id_aula;
            this.id_empresa=id_empresa;
            this.id_usuario=id_usuario;
            this.id_professor=id_professor;
            this.id_aluno=id_aluno;
        }


        protected String doInBackground(Void... urls) {
            String response = null;
            try{
                URL url = new URL(API_URL);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // setDoOutput must be set before getOutputStream is called, or the body cannot be
                // written.
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");

                // The JSON keys must match the ones the server expects; id_usuario is sent as a
                // string and the other ids as numbers.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id_empresa", id_empresa);
                jsonObject.put("id_usuario", id_usuario);
                jsonObject.put("id_aula", id_aula);
                jsonObject.put("id_professor", id_professor);
                jsonObject.put("id_aluno", id_aluno);
                try {
                    // The writer is closed before getResponseCode, so the whole body is sent
                    // before the reply is read.
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(jsonObject.toString());
                    wr.flush();
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    int HttpResult = con.getResponseCode();
                    // Only HTTP 200 reads the body; any other status leaves response null, which
                    // finalizaView shows as an error.
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(
                                con.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            // Lines are joined without separators, which is enough for a single
                            // JSON array reply.
                            sb.append(line);
                        }
                        br.close();
                        response = sb.toString();
                    }
                } finally {
                    con.disconnect();
                }
            } catch(IOException ex){

            }  catch (JSONException e) {

            }

            return response;
        }

        protected void onPostExecute(String response) {
            finalizaView(response);
        }
    }


}
