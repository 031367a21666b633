/*
 * Signs a user in with email and password posted to the web API, with a Facebook account whose
 * Graph profile is forwarded to the API, or with a Facebook login response passed in through the
 * launching intent. All three paths end in loginRetorno. It parses the server's JSON array, stores
 * the session values in the default SharedPreferences, clears the local photo table and starts
 * buscaFotos. buscaFotos saves the students' photos to the database and then opens either the main
 * screen or the tutorial, depending on primeira_vez. One ProgressDialog is shared by all steps: it
 * is shown when a request starts and dismissed where that result is handled.
 */
package app.michael.com.protrainer10.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import app.michael.com.protrainer10.Extras.Post;
import app.michael.com.protrainer10.Extras.funcoesDB;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.Model.Fotos;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.Tutorial.Tutorial1Activity;
import app.michael.com.protrainer10.util;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements PostInterface {
    private EditText txtEmail;
    private EditText txtSenha;
    private String url;
    private SharedPreferences settings;
    private ProgressDialog progressDialog;
    private util utilitario;
    /**
     * Filled by loginRetorno from fixed positions of the login response array; primeira_vez is
     * read later by buscaFotos.onPostExecute to choose the next screen.
     */
    private int id_empresa, id_usuario, id_professor, id_aluno, digito, admin, tipo, primeira_vez;
    private String nome_empresa, nome_usuario, dataCadastro, usuario;
    private CallbackManager callbackManager;
    private LoginButton loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Keeps the soft keyboard closed when the screen opens, even though the email field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //Cria classe utilitaria
        utilitario = new util();
        //COnstroi as sharedPreferences
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        //Recupera a url
        url = settings.getString("sessionUrl", "");
        //Captura os campos de login
        txtEmail = (EditText) findViewById(R.id.txtEmailLogin);
        txtSenha = (EditText) findViewById(R.id.txtSenhaLogin);
        //Seta o usuario
        txtEmail.setText(settings.getString("sessionUsuario", ""));

        //Constroi o Dialog de progresso
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");
        //Resgata intent da chamada
        Intent intent = getIntent();
        Bundle params = intent.getExtras();
        // A non-empty "response_facebook" extra is treated as a login response already received
        // and is handled at once. With no extras or an empty value, the normal form is shown.
        if (params != null) {
            String response_facebook = params.getString("response_facebook", "");
            if (!response_facebook.isEmpty()) {
                progressDialog.show();
                loginRetorno(response_facebook);
            }

        }

        loginButton = (LoginButton) findViewById(R.id.login_button_ac);
        // These are the permissions asked of the user; the profile fields actually fetched are set
        // on the Graph request below.
        loginButton.setReadPermissions(Arrays.asList(
                "public_profile", "email", "user_birthday", "user_friends"));

        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        // On success the profile is fetched with an asynchronous Graph "me" request. Cancel and
        // error leave the screen unchanged, with no message.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.v("LoginActivity", response.toString());
                                // A null object means the Graph call returned no profile, so only
                                // the generic error is shown.
                                if (object == null) {
                                    msgErro();
                                    return;
                                }
                                try {
                                    // If the user did not grant email, getString throws
                                    // JSONException and the catch below shows the generic error.
                                    String email = object.getString("email");
                                    String nome = object.getString("name");
                                    // The Graph id arrives as a string and is parsed to long
                                    // before being sent to the API.
                                    long id = Long.parseLong(object.getString("id"));
                                    loginFacebook(email,nome,id);
                                }
                                catch (JSONException e)
                                {
                                    msgErro();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Only id, name and email are read in onCompleted; gender and birthday are
                // requested but unused here.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the login result to the callback manager; without this, the LoginButton
        // callback registered in onCreate would never fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds the JSON body from the Facebook id, email and name, sending the name also as
     * nome_empresa. It posts the body through Post with request code 0, and the reply arrives in
     * onReturnPost, which hands it to loginRetorno.
     */
    public void loginFacebook(String email, String nome, long id)
    {
        //Constroi json
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("email", email);
            jsonObject.put("nome", nome);
            jsonObject.put("nome_empresa", nome);
            progressDialog.show();
            Post task_add = new Post(url + "/api/Usuario/loginFacebook", jsonObject, this, 0, this);
            task_add.execute();
        }
        catch (JSONException e)
        {

        }
    }

    //Funçao para chamar login
    public void clickLogin(View view) {
        progressDialog.show();
        //Resgata email e senha para fazer autenticacao
        String email = txtEmail.getText().toString();
        String senha = txtSenha.getText().toString();
        //Salva usuário nas sharedPreferences
        SharedPreferences.Editor edit = settings.edit();
        // The typed email is saved before it is validated, so the field is prefilled on the next
        // visit even if this login fails.
        edit.putString("sessionUsuario",txtEmail.getText().toString());
        edit.apply();
        //Verifica se email é válido
        int arroba=txtEmail.getText().toString().indexOf('@'); //Acha posicao do @
        int ponto = -1;
        if (arroba > -1) {
            ponto=email.toString().substring(arroba).indexOf('.'); //procura por ponto depois do @
        }
        boolean emailCheck = (ponto != -1 && arroba != -1); //ve se existe ponto e arroba para definir se email é valido

        //Verifica se validou e faz login
        if(emailCheck==true)
        { //Faz login na WebApi
            // Posts the credentials directly; the task's onPostExecute sends the reply to
            // loginRetorno just as the Facebook path does.
            loginWebApi task = new loginWebApi(url + "/api/Usuario/login",this, email,senha);
            task.execute();
        }else{
            utilitario.alertaMensagem("Digite um email válido","Atenção",this);
            progressDialog.dismiss();
        }
    }

    @Override
    public void onReturnPost(String response, int codigoRequest) {
        // The request code is ignored, so every Post reply on this screen is handled as a login
        // response.
        loginRetorno(response);
    }

    @Override
    public void onReturnGet(String response, int codigoRequest) {

    }

    //Funçao que trata o retorno do login
    public void loginRetorno(String response) {
        JSONArray atualizaArray = null;
        try {

            // The expected reply is a JSON array whose element 0 is a status: "ok", "erro" or
            // anything else. Text that is not JSON is shown to the user as the alert message
            // itself.
            if(util.isJSONValid(response)==true) {
                atualizaArray = new JSONArray(response);
                //pega primeiro elemento que indica se deu erro ou nao
                String resposta = atualizaArray.getString(0);
                //Verifica se retornou um erro ou ok etc
                if (resposta.equals("ok")) {
                    //Captura dados
                    id_usuario = Integer.parseInt(atualizaArray.getString(1));
                    id_empresa = Integer.parseInt(atualizaArray.getString(2));
                    dataCadastro = atualizaArray.getString(3);
                    usuario = atualizaArray.getString(4);
                    admin = Integer.parseInt(atualizaArray.getString(5));
                    id_professor = Integer.parseInt(atualizaArray.getString(6));
                    id_aluno = Integer.parseInt(atualizaArray.getString(7));
                    tipo = Integer.parseInt(atualizaArray.getString(8));
                    digito = Integer.parseInt(atualizaArray.getString(9));
                    nome_empresa = atualizaArray.getString(10);
                    nome_usuario = atualizaArray.getString(11);
                    primeira_vez = atualizaArray.getInt(12);
                    //Guarda na shared
                    SharedPreferences.Editor edit = settings.edit();
                    // Ids are stored as strings by concatenating with "", so readers such as
                    // MeuPlanoActivity must use getString, not getInt.
                    edit.putString("sessionId_empresa", "" + id_empresa);
                    edit.putString("sessionId_usuario", "" + id_usuario);
                    edit.putString("sessionId_professor", "" + id_professor);
                    edit.putString("sessionId_aluno", "" + id_aluno);
                    edit.putString("sessionDigito", "" + digito);
                    edit.putString("sessionTipoUsuario", "" + tipo);
                    edit.putString("sessionAdmin", "" + admin);
                    edit.putString("sessionNomeEmpresa", "" + nome_empresa);
                    edit.putString("sessionNomeUsuario", "" + nome_usuario);
                    edit.putString("sessionUsuario", usuario);
                    edit.putInt("sessionLoginAutomatico", 1);
                    edit.putInt("sessionSegundaVez", 1);
                    edit.apply();
                    //Encerra progress dialog
                    progressDialog.dismiss();
                    //Exibe o dialog para carregar as fotos
                    progressDialog.setMessage("Carregando fotos dos alunos, por favor aguarde...");
                    progressDialog.show();
                    funcoesDB db = new funcoesDB(LoginActivity.this);
                    // Stored photos are deleted before the download with ultimoID=0, so the full
                    // set for this user replaces whatever an earlier session left.
                    db.deletaFotos();
                    //Executa busca fotos
                    buscaFotos buscaFotos = new buscaFotos(url + "/api/Foto/getNovo?id_empresa=" + id_empresa + "&ultimoID=0&id_usuario=" + id_usuario, LoginActivity.this);
                    buscaFotos.execute();
                } else if (resposta.equals("erro")) {
                    progressDialog.dismiss();
                    // The "erro" status means the credentials were rejected. The Ok button only
                    // closes the alert, leaving the form for another try.
                    new AlertDialog.Builder(LoginActivity.this).setTitle("Atenção").setMessage("Usuário ou senha inválidos").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();

                } else {
                    // Any status other than "ok" or "erro" gets the generic error message.
                    progressDialog.dismiss();
                    msgErro();
                }
            }else
            {
                utilitario.alertaMensagem(response,"Atenção",this);
                progressDialog.dismiss();
            }

        } catch (JSONException e1) {
            // Raised when the array is malformed or shorter than the 13 positions read above.
            msgErro();
            progressDialog.dismiss();
        }
    }
    //Metodo para voltar
    public void clickVoltar(View view)
    {
        finish();
    }

    //Metodo para recuperar senha
    public void clickEsqueciSenha(View view)
    {
        // Opens the password recovery screen on top of this one, without finishing it.
        Intent intent = new Intent(getBaseContext(), RecuperarSenhaActivity.class);
        startActivity(intent);
    }

    //Faz login Webapi
    class loginWebApi extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Exception exception;
        private String senha, email;

        private Context mContext;

        public loginWebApi(String apiUrl, Context context, String email, String senha) {
            this.API_URL = apiUrl;
            this.mContext = context;
            this.email = email;
            this.senha = senha;
        }


        @Override
        protected void onPreExecute() {

        }
        /**
         * Sends a POST with the JSON body {"usuario", "senha"} and returns the reply body as one
         * string. It returns null on a non-200 status, an I/O failure or a JSON build failure.
         */
        @Override
        protected String doInBackground(Void... urls) {
            try {
                //Define url a ser chamada
                String url = API_URL; //Define a URL
                URL endpoint = new URL(url);
                HttpURLConnection con = (HttpURLConnection)endpoint.openConnection();
                // Define que envia e recebe dados e define JSON
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                //Define que Post e constroi json com dados para web service
                con.setRequestMethod("POST");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("usuario", email);
                jsonObject.put("senha", senha);
                try {
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(jsonObject.toString());
                    wr.flush();
                    wr.close();
                    //Le mensagem de retorno caso nao tenha dado erro
                    StringBuilder sb = new StringBuilder();
                    // On a non-200 status the body is not read; null is returned and passed on to
                    // loginRetorno.
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        msgErroConexao();
                        return null;
                    }
                    // The reply is decoded as UTF-8 and its lines are joined with no separator,
                    // which keeps JSON content intact.
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    //Pega o retorno do web service
                    return sb.toString();
                } finally {
                    // Runs on every path out of the inner try, so the connection is released after
                    // both the null and the normal return.
                    con.disconnect();
                }
            }catch(IOException e)
            {
                msgErro();
                return null;
            }catch (JSONException e)
            {
                return null;
            }

        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the UI thread after the request, and passes every outcome, including null,
            // to loginRetorno.
            loginRetorno(response);

        }
    }
    //Busca as fotos dos alunos
    class buscaFotos extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Exception exception;

        private Context mContext;

        public buscaFotos(String apiUrl,Context context) {
            this.API_URL = apiUrl;
            this.mContext = context;
        }


        @Override
        protected void onPreExecute() {

        }
        /**
         * Sends a plain GET to the photo URL and returns the body with each line followed by '\n'.
         * Any exception is logged and null is returned.
         */
        @Override
        protected String doInBackground(Void... urls) {
            //Chama webapi com a url
            try {
                URL url = new URL(API_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line).append('\n');
                    }
                    //Fecha conexao
                    r.close();
                    return total.toString();
                }
                finally {
                    urlConnection.disconnect();
                }

            }
            catch (Exception e) {

                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // A null result is replaced by text that is not JSON, so the JSONArray constructor
            // throws, the photo loop is skipped and navigation below still happens.
            if(response == null) {
                response = "THERE WAS AN ERROR";
            }
            try {
                JSONArray fotosArray = new JSONArray(response);
                funcoesDB db = new funcoesDB(mContext);
                for (int i = 0; i < fotosArray.length(); i++) {
                    // Each array element is read as a string and parsed again into an object with
                    // "id_foto" and "foto".
                    JSONObject objectFoto = new JSONObject(fotosArray.getString(i));
                    Fotos fotos = new Fotos(Integer.parseInt(objectFoto.getString("id_foto")), objectFoto.getString("foto"));
                    // A failed insert is skipped for that photo only, so the remaining photos are
                    // still stored.
                    try {
                        db.insertFoto(fotos);
                    } catch (Exception e) {

                    }
                }
            }catch(JSONException e)
            {

            }
            //Encerra dialog
                    progressDialog.dismiss();
                    // A primeira_vez of 0 from the login reply opens MainActivity; any other value
                    // opens Tutorial1Activity. This screen is not finished here.
                    if (primeira_vez==0) {
                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(getBaseContext(), Tutorial1Activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }


        }
    }
    /**
     * Generic error alert, shared by the Facebook, web API and parsing failure paths.
     */
    public void msgErro() {
        utilitario.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);

    }
    public void msgErroConexao() {
        utilitario.alertaMensagem("Erro de conexão, verifique sua internet e tente novamente", "Atenção", this);

    }
}
