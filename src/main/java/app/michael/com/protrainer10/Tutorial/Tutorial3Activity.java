/*
 * Third tutorial step, built like the previous one: the text of txtAula is posted as JSON to
 * /API/aula/post under the session URL, and an "ok" reply opens Tutorial4Activity. clickSeguinte
 * validates the field and starts atualizaAula. Its doInBackground returns the reply body, or null
 * for a non-200 status or an I/O or JSON error. onPostExecute passes that result to finalizaView
 * on the main thread, which navigates or shows an error and closes the loading dialog.
 */
package app.michael.com.protrainer10.Tutorial;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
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

public class Tutorial3Activity extends AppCompatActivity {

    private EditText txtAula;
    private SharedPreferences settings;
    private String id_empresa;
    private String id_usuario;
    private String url;

    private util util;

    /**
     * Shown in clickSeguinte and dismissed in finalizaView, both on the main thread.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial3);

        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Carregando");

        util = new util();

        txtAula = (EditText)findViewById(R.id.txtAula);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        url = settings.getString("sessionUrl","");
        id_empresa = settings.getString("sessionId_empresa","0");
        // id_usuario stays text and is sent as a JSON string, while id_empresa is parsed to an int
        // in clickSeguinte.
        id_usuario = settings.getString("sessionId_usuario","0");
    }

    public void clickSeguinte(View view)
    {
        String nomeAula = txtAula.getText().toString();

        // Only the exact empty string is rejected; whitespace-only text is posted.
        if (nomeAula.equals(""))
        {
            util.alertaMensagem("O campo aula está em branco","Erro",this);
        }
        else
        {
            progressDialog.show();

            // id_aula 0 is sent with the request. With no stored URL the address is only the path,
            // which new URL rejects, so finalizaView gets null.
            atualizaAula atualiza = new atualizaAula(url + "/API/aula/post",0,Integer.parseInt(id_empresa),nomeAula,id_usuario);
            atualiza.execute();
        }
    }

    /**
     * Reads element 0 of the reply array as the status: "ok" opens the next step and anything else
     * shows the error dialog. An empty array or non-array text shows msgErro.
     */
    public void finalizaView(String response)
    {

        JSONArray jsonArray;
        String statusPost = "";

        // A failed request yields no response
        if (response == null)
        {
            msgErro();
            progressDialog.dismiss();
            // The early return skips the dismiss at the end, so it is done here.
            return;
        }

        try
        {
            jsonArray = new JSONArray(response);
            statusPost = jsonArray.getString(0);

            if (statusPost.equals("ok"))
            {
                Intent intent = new Intent(getBaseContext(), Tutorial4Activity.class);
                // Tutorial3Activity stays on the back stack under the next step.
                Tutorial3Activity.this.startActivity(intent);
            }
            else
            {
                new AlertDialog.Builder(Tutorial3Activity.this)
                        .setTitle("Erro")
                        .setMessage("Ocorreu um erro, por favor tente novamente")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })
                        .show();
            }
        }
        catch (JSONException e)
        {
            msgErro();
        }

        // Reached after the ok branch, after the error dialog and after the caught JSONException
        // alike.
        progressDialog.dismiss();
    }

    public void msgErro()
    {
        util.alertaMensagem("Ocorreu um erro tente novamente","Atenção", this);
    }

    /**
     * Inner rather than static, so onPostExecute can call this activity's finalizaView.
     */
    class atualizaAula extends AsyncTask<Void,String,String>
    {
        private String API_URL;
        private Integer id_aula,id_empresa;
        private String id_usuario, aula;

        public atualizaAula(String apiUrl, Integer idAula, Integer idEmpresa, String nomeAula, String idUsuario)
        {
            API_URL = apiUrl;
            id_aula=idAula;
            id_empresa=idEmpresa;
            aula = nomeAula;
            id_usuario=idUsuario;
        }

        @Override
        protected String doInBackground(Void ... params)
        {
            try
            {
                URL object = new URL(API_URL.toString());
                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id_aula",id_aula);
                jsonObject.put("id_empresa",id_empresa);
                jsonObject.put("id_usuario",id_usuario);
                jsonObject.put("aula",aula);
                // The write sits inside this try, so a failure while sending the body still
                // reaches the disconnect in finally.
                try
                {
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(jsonObject.toString());
                    wr.flush();
                    // Closing the writer finishes the request body before the status is read.
                    wr.close();
                    StringBuilder sb = new StringBuilder();
                    int HttpResult =con.getResponseCode();

                    // Any status other than 200, such as 201 or 404, returns null.
                    if (HttpResult == HttpURLConnection.HTTP_OK)
                    {
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                        String line = null;
                        // Lines are appended without newlines, which still leaves valid JSON.
                        while ((line = br.readLine()) != null)
                        {
                            sb.append(line);
                        }

                        br.close();

                        return sb.toString();
                    }
                    else
                    {
                        return null;
                    }
                }
                finally
                {
                    con.disconnect();
                }
            }
            catch (IOException e)
            {
                // IOException covers a bad URL and failures while connecting, writing and reading.
                return null;
            }
            catch (JSONException e)
            {
                // Thrown only by the put calls that build the body.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response)
        {
            // Runs on the main thread, where finalizaView may touch the dialog and start
            // activities.
            finalizaView(response);
        }
    }
}
