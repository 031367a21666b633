/*
 * Second tutorial step: a professor name typed by the user is sent as JSON in a POST to
 * /api/Professor/post under the session URL, and an "ok" reply moves the flow to
 * Tutorial3Activity. clickSeguinte checks the field, shows the loading dialog and starts
 * atualizaProfessor. Its doInBackground makes the request off the main thread and returns the
 * body, or null for a non-200 status or an I/O or JSON error. onPostExecute then calls
 * finalizaView on the main thread, which reads the reply, moves on or shows an error, and closes
 * the dialog.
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

    public class Tutorial2Activity extends AppCompatActivity
    {

        private EditText txtProfessor;
        private SharedPreferences settings;
        private String id_empresa;
        private String id_usuario;
        private String nome_usuario;
        private String url;

        private util util;

        /**
         * Shown by clickSeguinte before the request and dismissed by finalizaView once the reply
         * is handled.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_tutorial2);

            progressDialog = new ProgressDialog(this);

            progressDialog.setMessage("Carregando");

            util = new util();

            txtProfessor = (EditText)findViewById(R.id.txtProfessor);

            settings = PreferenceManager.getDefaultSharedPreferences(this);

            // With no stored URL the request address is just "/api/Professor/post". new URL
            // rejects that with MalformedURLException, which is an IOException, so the task
            // returns null and msgErro runs.
            url = settings.getString("sessionUrl","");
            // The default "0" makes the later Integer.parseInt yield 0 when no company id is
            // stored.
            id_empresa = settings.getString("sessionId_empresa","0");
            id_usuario = settings.getString("sessionId_usuario","0");
            nome_usuario = settings.getString("sessionNomeUsuario","");
        }

        public void clickSeguinte(View view)
        {
            String nomeProfessor = txtProfessor.getText().toString();

            // Only a completely empty field is rejected; a name made only of spaces is sent as
            // typed.
            if (nomeProfessor.equals(""))
            {
                util.alertaMensagem("O campo nome do professor está em branco","Erro",this);
            }
            else
            {
                progressDialog.show();

                // Sends id_professor 0. id_empresa goes as a number and id_usuario as the stored
                // text, so stored ids "3" and "5" appear in the body as 3 and "5".
                atualizaProfessor atualiza = new atualizaProfessor(url + "/api/Professor/post",0,Integer.parseInt(id_empresa),nomeProfessor,id_usuario);
                atualiza.execute();
            }
        }

        /**
         * Expects a JSON array whose first element is the status. ["ok"] moves on and any other
         * first element opens the error dialog; an empty array or a non-array body throws
         * JSONException and calls msgErro.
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
                // The dismiss is done here because this return skips the one at the end.
                return;
            }

            try
            {
                jsonArray = new JSONArray(response);
                statusPost = jsonArray.getString(0);

                if (statusPost.equals("ok"))
                {
                    Intent intent = new Intent(getBaseContext(), Tutorial3Activity.class);
                    Tutorial2Activity.this.startActivity(intent);
                }
                else
                {
                    // The Ok button only closes the dialog, leaving the typed name in place so the
                    // user can tap again.
                    new AlertDialog.Builder(Tutorial2Activity.this)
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

            progressDialog.dismiss();
        }

        public void msgErro()
        {
            util.alertaMensagem("Ocorreu um erro tente novamente","Atenção", this);
        }

        /**
         * A non-static inner class, so onPostExecute can call finalizaView on the activity that
         * started it.
         */
        class atualizaProfessor extends AsyncTask<Void,String,String>
        {
            private String API_URL;
            private Integer id_professor,id_empresa;
            private String id_usuario,nomeProfessor;

            public atualizaProfessor(String apiUrl, Integer idProfessor, Integer idEmpresa, String nome, String idUsuario)
            {
                API_URL = apiUrl;
                id_professor=idProfessor;
                id_empresa=idEmpresa;
                id_usuario=idUsuario;
                nomeProfessor = nome;
            }

            @Override
            protected String doInBackground(Void ... params)
            {
                try
                {
                    URL object = new URL(API_URL.toString());
                    HttpURLConnection con = (HttpURLConnection) object.openConnection();
                    // Output must be enabled before getOutputStream is called to send the JSON
                    // body.
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestMethod("POST");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id_professor",id_professor);
                    jsonObject.put("id_empresa",id_empresa);
                    jsonObject.put("id_usuario",id_usuario);
                    jsonObject.put("nome",nomeProfessor);
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(jsonObject.toString());
                    wr.flush();
                    try
                    {
                        StringBuilder sb = new StringBuilder();
                        // getResponseCode sends the request if it has not been sent yet and waits
                        // for the status line.
                        int HttpResult =con.getResponseCode();

                        // Only 200 counts as success; any other status, 201 included, returns null
                        // and finalizaView shows msgErro.
                        if (HttpResult == HttpURLConnection.HTTP_OK)
                        {
                            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                            String line = null;
                            while ((line = br.readLine()) != null)
                            {
                                // Lines are joined without separators, which keeps a JSON reply
                                // parseable.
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
                        // Runs after either return, so the connection is released whether or not
                        // the body was read.
                        con.disconnect();
                    }
                }
                catch (IOException e)
                {
                    return null;
                }
                catch (JSONException e)
                {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String response)
            {
                finalizaView(response);
            }
        }
    }
