/*
 * Contact form that posts a subject and message as JSON to the API and reacts to the server's
 * verdict. onCreate loads the base URL, ids, name and user email from default SharedPreferences.
 * clickEnviar shows the progress dialog and starts an AsyncTask that performs the POST off the
 * main thread. onPostExecute then hands the raw reply, or null, to finalizaView, which finishes on
 * "1", shows the server's message on "0" and otherwise shows the generic error. The dialog is
 * dismissed in finalizaView on every outcome.
 */
package app.michael.com.protrainer10.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaleConoscoActivity extends AppCompatActivity {

    //region ATRIBUTOS
    private Toolbar mToolbar;
    /**
     * These session values are read once in onCreate and sent with every message.
     */
    private String id_empresa;
    private String id_usuario;
    private String nome;
    private String url;
    private String email;
    private EditText txtAssunto;
    private EditText txtMensagem;
    private ProgressDialog progressDialog;

    private util util;
    //endregion

    //region ONCREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fale_conosco);

        util = new util();

        //Carrega settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // With the default "n/a" the URL is malformed, so the URL constructor throws an
        // IOException, the task returns null and the generic error is shown.
        url = settings.getString("sessionUrl", "n/a");
        // Parsed to an int in clickEnviar; the default "0" becomes 0.
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");
        nome = settings.getString("sessionNomeEmpresa", "0");
        email = settings.getString("sessionUsuario", "0");

        progressDialog = new ProgressDialog(FaleConoscoActivity.this);
        progressDialog.setMessage("Carregando");

        //Carrega Intent
        Intent intent = getIntent();
        intent.getExtras();

        txtAssunto = (EditText)findViewById(R.id.txtAssunto);
        txtMensagem = (EditText)findViewById(R.id.txtMensagem);

        //MONTA ACTIONBAR
        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Fale Conosco");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    //endregion

    //region LIDA COM O QUANDO VOLTA DE OUTRA ACTIVITY
    @Override
    protected void onResume() {
        super.onResume();
    }
    //endregion

    //region SELECIONA DO ACTION BAR
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Se escolher um elemento do action bar, executa uma ação
        if (item.getItemId() == android.R.id.home) {
            //Passa parametro controle
            Intent intent = new Intent();
            // Result code 1 with atualiza "0" tells the caller that nothing needs reloading; true
            // is returned for every item.
            intent.putExtra("atualiza", "0");
            setResult(1, intent);
            finish();
        }
        return true;
    }
    //endregion

    //region ENVIA EMAIL
    public void clickEnviar(View view) {
        // Shown before the task starts; only finalizaView dismisses it.
        progressDialog.show();

        String assunto = txtAssunto.getText().toString();
        String msg = txtMensagem.getText().toString();

        // Subject and text are captured at click time, so edits made while the request runs are
        // not sent.
        new enviarEmail(url+"/api/FaleConosco/enviaEmail", Integer.parseInt(id_empresa), id_usuario , assunto, msg, nome, email).execute();
    }
    //endregion

    //region RETORNO ENVIA EMAIL
    public void finalizaView(String response){
        // Sem resposta do servidor
        if (response == null) {
            msgErro();
            progressDialog.dismiss();
            return;
        }
        try {
            // The reply is expected as a JSON array, for example ["1"] or ["0","server message"].
            JSONArray atualizaArray = new JSONArray(response);
            String resposta = atualizaArray.getString(0);
            // On success the screen closes without setResult, so the caller gets RESULT_CANCELED.
            if (resposta.equals("1")){
                finish();
            }
            else if (resposta.equals("0")){
                // The server's text at index 1 is shown and the form stays open with its contents,
                // so the user can retry.
                new AlertDialog.Builder(this)
                        .setTitle("Atenção")
                        .setMessage(atualizaArray.getString(1).toString())
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

            }
            else {
                msgErro();
            }
        }catch(JSONException e)  {
            // Also reached when the body is not an array or element 1 is missing.
            msgErro();
        }
        progressDialog.dismiss();
    }
    //endregion

    //region ERRO
    public void msgErro(){
        util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);
    }
    //endregion

    //region CLASSE HTTP POST
    class enviarEmail extends AsyncTask<Void, String, String> {

        private String API_URL;
        private Integer id_empresa;
        private String id_usuario;
        private String assunto;
        private String mensagem;
        private String nome;
        private String email;

        public enviarEmail(String api, Integer id_e, String id_u, String ass, String msg, String n, String em) {
            API_URL = api;

            id_empresa = id_e;
            id_usuario = id_u;
            assunto = ass;
            mensagem = msg;
            nome = n;
            email = em;
        }

        /**
         * Returns the response body only for HTTP 200; every other outcome yields null.
         */
        protected String doInBackground(Void... voids) {
            //Input & Output
            OutputStreamWriter wr;
            StringBuilder sb = null;
            String response = null;

            try {
                // Criando a URL
                URL endereco = new URL(API_URL);

                //Cria objeto HTTPUrlConnection setando parametros
                HttpURLConnection con = (HttpURLConnection) endereco.openConnection();

                con.setDoOutput(true);
                con.setDoInput(true);
                // Both headers declare JSON, matching the object body written below.
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");

                JSONObject jsonObject = new JSONObject();

                // id_empresa is sent as a number and the other fields as strings.
                jsonObject.put("id_empresa", id_empresa);
                jsonObject.put("id_usuario", id_usuario);
                jsonObject.put("assunto", assunto);
                jsonObject.put("msg", mensagem);
                jsonObject.put("nome", nome);
                jsonObject.put("email", email);

                try {
                    //Envia o JSON
                    wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(jsonObject.toString());
                    wr.flush();
                    wr.close();

                    // Pega retorno se sucesso
                    sb = new StringBuilder();
                    // A status other than 200 leaves response null, which finalizaView reports as
                    // an error.
                    int HttpResult = con.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                        String line = null;
                        // readLine drops the line breaks, so a multi-line body is joined into one
                        // line, which is still valid JSON.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        response = sb.toString();
                    }
                }

                finally{
                    // Runs even when writing or reading throws, so the connection is always
                    // released.
                    con.disconnect();
                }
            } catch (IOException e) {
            } catch (JSONException e) {
            }
            return response;
        }

        protected void onPostExecute(String response) {
            // Runs on the UI thread, so finalizaView can touch the dialogs.
            finalizaView(response);
        }
    }//Fim Http POST
    //endregion

}
