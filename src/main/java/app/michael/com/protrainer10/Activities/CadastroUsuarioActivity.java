/*
 * Creates or edits a user of the session's company, with the caller passing "id_usuario", "nome"
 * and "usuario" as extras. An id above 0 means edit: the email is locked and the password fields
 * are hidden, while 0 means create. clickCadastrar validates the form and runs the inner AsyncTask
 * cadastrarUsuario, which posts JSON to "/api/usuario/usuarioPost" off the main thread. The task
 * yields the body text, or null for a non-200 status or an I/O failure, and onPostExecute hands it
 * to finalizaView. finalizaView reads the status word and, on "ok", finishes with "atualiza" =
 * "1". The outer field nomeUsuario is written by the task constructor and read by finalizaView.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CadastroUsuarioActivity extends AppCompatActivity
{

    private Toolbar mToolbar;
    private Button btnCriarUsuario, btnGravar, btnAlterarSenha;
    private EditText txtNome, txtEmail, txtSenha, txtConfirmarSenha;
    private ProgressDialog progressDialog;
    /**
     * id_usuarioEmpresa is the logged-in user's id from the session, while id_usuario is the user
     * being edited; nomeUsuario is filled in by the task constructor.
     */
    private String id_empresa, id_usuarioEmpresa, url, nomeUsuario;
    private int id_usuario;
    private JSONArray arrayUsuario;
    private SharedPreferences settings;
    private util utils;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_usuario);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // impede abertura automatica teclado

        utils = new util();

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing session URL becomes "n/a", which gives a request address without a protocol.
        url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuarioEmpresa = settings.getString("sessionId_usuario", "0");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando");

        Intent intent = getIntent();
        Bundle params = intent.getExtras();

        btnCriarUsuario = (Button) findViewById(R.id.btnCriarUsuario);
        btnGravar = (Button) findViewById(R.id.btnGravar);
        btnAlterarSenha = (Button) findViewById(R.id.btnAlterarSenha);
        txtNome = (EditText) findViewById(R.id.txtNome);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtSenha = (EditText) findViewById(R.id.txtSenha);
        txtConfirmarSenha = (EditText) findViewById(R.id.txtConfirmarSenha);

        // The activity requires extras with a numeric "id_usuario"; without a bundle or with
        // non-numeric text, onCreate throws here.
        id_usuario = Integer.parseInt(params.getString("id_usuario"));
        txtNome.setText(params.getString("nome"));
        txtEmail.setText(params.getString("usuario"));

        // Positive ids edit an existing user, and 0 creates one.
        if (id_usuario > 0){
            txtEmail.setEnabled(false);
            txtSenha.setVisibility(View.GONE);
            txtConfirmarSenha.setVisibility(View.GONE);
            btnCriarUsuario.setVisibility(View.GONE);
        }else{
            btnGravar.setVisibility(View.GONE);
            btnAlterarSenha.setVisibility(View.GONE);
        }

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Cadastro Usuário");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow reports "atualiza" = "0" with result code 1, and every menu item returns
        // true.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                intent.putExtra("atualiza" , "0");
                setResult(1, intent);
                finish();
        }
        return true;
    }

    public void clickCadastrar(View view){
        progressDialog.show();
        String textoNome = txtNome.getText().toString();
        String textoEmail = txtEmail.getText().toString();
        String textoSenha = txtSenha.getText().toString();
        String textoConfirmarSenha = txtConfirmarSenha.getText().toString();
        util classeUtil = new util();
        String[] nomes = {"Nome","Email","Senha"};
        List<EditText> texts = new ArrayList<>();
        texts.add(txtNome);
        texts.add(txtEmail);
        texts.add(txtSenha);
        String msg = "";

        // Field and email checks only apply when creating; a non-empty message closes the dialog
        // without sending.
        if (id_usuario == 0) {
            msg = classeUtil.verificaCampos(texts, nomes,this);
        }

        if (msg.equals("")) {

            boolean emailCheck = true;

            if (id_usuario == 0) {
                int arroba = txtEmail.getText().toString().indexOf('@');
                int ponto = -1;

                if (arroba > -1) {
                    ponto = txtEmail.getText().toString().substring(arroba).indexOf('.');
                }

                emailCheck = ponto == -1 || arroba == -1 ? false : true;
            }

            if (emailCheck) {
                if (textoSenha.equals(textoConfirmarSenha)) {

                    // The company id comes from the session string ("0" if absent) and must be
                    // numeric for parseInt; the reply reaches finalizaView through onPostExecute.
                    new cadastrarUsuario(url + "/api/usuario/usuarioPost",
                            textoNome,
                            textoEmail,
                            textoSenha,
                            Integer.parseInt(id_empresa),
                            id_usuario).execute();

                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Atenção")
                            .setMessage("O campo \"Confirmar Senha\" está diferente do campo Senha, digite a senha novamente!")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    progressDialog.dismiss();
                }

            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Atenção")
                        .setMessage("Digite um email válido")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                progressDialog.dismiss();
            }

        } else {
            progressDialog.dismiss();
        }
    }

    public void clickAlterarSenha(View view){
        // Passes id_usuario as an int under "id_usuario" and uses request code 1, which
        // onActivityResult checks.
        Intent intent = new Intent(getBaseContext(), AlterarSenhaUsuarioActivity.class);
        Bundle params = new Bundle();
        params.putInt("id_usuario", id_usuario);
        intent.putExtras(params);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int codigoTela, int resultado, Intent intent) {

        super.onActivityResult(codigoTela, resultado, intent);
        if (intent != null) {
            if (codigoTela == 1) {
                Bundle params = intent.getExtras();
                if (params != null) {
                    if (params.getString("atualiza").equals("1")){
                        Intent intent2 = new Intent();
                        intent2.putExtra("atualiza" , "1");
                        setResult(1, intent2);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Receives the task result on the main thread; null stands for no usable reply.
     */
    public void finalizaView(String response){
        // requisicao falhou (sem resposta do servidor)
        if (response == null) {
            msgErro();
            progressDialog.dismiss();
            return;
        }

        try {

            JSONArray atualizaArray = new JSONArray(response);
            String resposta = atualizaArray.getString(0);

            if(resposta.equals("ok")) {
                // The session name is only replaced when the saved user is the logged-in one, e.g.
                // session id "12" and id_usuario 12.
                if (Integer.parseInt(id_usuarioEmpresa) == id_usuario) {
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putString("sessionNomeUsuario", nomeUsuario);
                    edit.apply();
                }
                // "atualiza" = "1" tells the caller that data changed.
                Intent intent = new Intent();
                intent.putExtra("atualiza" , "1");
                setResult(1, intent);
                finish();

            }else if(resposta.equals("erro")){
                utils.alertaMensagem("Email já cadastrado. Escolha outro endereço de email","Atenção", this);
                progressDialog.dismiss();
            } else{
                // Any other status word gets the generic message, with no server text shown.
                msgErro();
                progressDialog.dismiss();
            }

        } catch (JSONException e) {
            msgErro();
            progressDialog.dismiss();
        }
    }

    public void msgErro(){
        utils.alertaMensagem("Ocorreu um erro tente novamente","Atenção",this);
    }

    /**
     * Sends one POST and returns the response body as a String; it takes no input parameters.
     */
    class cadastrarUsuario extends AsyncTask<Void, String, String>
    {
        /**
         * id_usuario and id_empresa shadow the activity fields with the same names, so inside the
         * task they mean the values passed to the constructor.
         */
        private String API_URL, nome, email, senha;
        private Integer id_usuario, id_empresa;

        public cadastrarUsuario(String url, String nome, String email, String senha, Integer idEmpresa, Integer idUsuario)
        {
            this.API_URL = url;
            this.nome = nome;
            // Copies the name into the activity field so finalizaView can store it in the session
            // after the reply.
            nomeUsuario = this.nome;
            this.email = email;
            this.id_usuario = idUsuario;
            this.senha = senha;
            this.id_empresa = idEmpresa;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {

                URL url = new URL(API_URL);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setRequestProperty("Content-Type", "application/json");
                httpUrlConnection.setRequestProperty("Accept", "application/json");
                // The connection is a JSON POST that both sends and reads a body.
                httpUrlConnection.setRequestMethod("POST");

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("id_usuario", id_usuario);
                // This is the activity's session user id, sent as text, while id_usuario and
                // id_empresa are sent as numbers.
                jsonObject.put("id_usuarioEmpresa", id_usuarioEmpresa);
                jsonObject.put("id_empresa", id_empresa);
                jsonObject.put("nome", nome);
                jsonObject.put("usuario", email);
                jsonObject.put("senha", senha);

                try {
                    OutputStreamWriter wr = new OutputStreamWriter(httpUrlConnection.getOutputStream());

                    wr.write(jsonObject.toString());
                    wr.flush();
                    wr.close();

                    StringBuilder sb = new StringBuilder();

                    // Only HTTP 200 reads the body; any other status leaves result null, which
                    // finalizaView reports as an error.
                    int HttpResult = httpUrlConnection.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(httpUrlConnection.getInputStream(), "utf-8"));

                        String line = null;

                        // readLine drops line breaks, so a multi-line body is joined into one
                        // string, which is harmless for JSON.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }

                        br.close();
                        result = sb.toString();

                    }

                } finally {

                    // The connection is disconnected even when sending or reading fails. The
                    // IOException still reaches the catch below.
                    httpUrlConnection.disconnect();
                }

            } catch (IOException e) {
                // Includes a malformed address: with the "n/a" default URL, new URL throws
                // MalformedURLException, an IOException, and the task returns null.
                result = null;
            } catch (JSONException e) {
                // put can throw JSONException, which also ends the task with null.
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            finalizaView(result);
        }

    }
}
