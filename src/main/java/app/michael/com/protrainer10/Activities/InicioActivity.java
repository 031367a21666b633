/*
 * Start screen that sets the API base URL, sends the user on based on saved session flags and
 * offers Facebook login. onCreate writes "sessionUrl" before anything else reads it, then opens
 * the tutorial, MainActivity or LoginActivity, or stays on this screen with its buttons. A
 * Facebook login fetches id, name and email through a Graph "me" request, and loginFacebook posts
 * them through Post. onReturnPost passes the raw reply to LoginActivity. onActivityResult must
 * forward to callbackManager for the Facebook callback to run.
 */
package app.michael.com.protrainer10.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import app.michael.com.protrainer10.Extras.Post;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.MainActivity;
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

import org.json.JSONException;
import org.json.JSONObject;

public class InicioActivity extends AppCompatActivity implements PostInterface {

    //region ATTRIBUTES
    private util util;
    private String url;
    private ProgressDialog progressDialog;
    private SharedPreferences settings;

    //Facebook
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        util = new util();
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_inicio);

        progressDialog = new ProgressDialog(InicioActivity.this);
        progressDialog.setMessage("Carregando...");

        // The guide flag defaults to 1, so the tutorial opens only when the flag is explicitly 0;
        // the other two flags default to 0, which means off.
        int loginAutomatico = settings.getInt("sessionLoginAutomatico", 0);
        int segundaVez = settings.getInt("sessionSegundaVez", 0);
        int guiaCompleto = settings.getInt("sessionGuiaCompleto", 1);

        //Define URL da API
        SharedPreferences.Editor edit = settings.edit();
        // Written on every start, so this screen and others that read sessionUrl, such as the
        // contact form, get this base URL.
        edit.putString("sessionUrl", "http://api-server.example");
        edit.apply();

        // apply updates the in-memory preferences at once, so this read already returns the value
        // just written.
        url = settings.getString("sessionUrl", "");

        //Facebook
        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions("id");
        loginButton.setReadPermissions("name");
        loginButton.setReadPermissions("email");
        loginButton.setText("Login com Facebook");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The callback runs when the Graph request completes; object is null when it
                // fails.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.v("LoginActivity",response.toString());
                                if (object == null) {
                                    util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", InicioActivity.this);
                                    return;
                                }
                                try {
                                    String email = object.getString("email");
                                    String nome = object.getString("name");
                                    // The Graph id arrives as a string and is sent to the API as a
                                    // long.
                                    long id = Long.parseLong(object.getString("id"));
                                    loginFacebook(email, nome, id);
                                }
                                catch (JSONException e) {
                                    util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", InicioActivity.this);
                                }

                            }
                        });
                Bundle parameters = new Bundle();
                // Gender and birthday are requested, but only id, name and email are read in
                // onCompleted.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });

        // Checks run in order: an unfinished guide wins over automatic login, and a returning user
        // without automatic login goes straight to LoginActivity.
        if (guiaCompleto == 0) {
            Intent intent = new Intent(getBaseContext(), Tutorial1Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else if (loginAutomatico == 1){
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            if (segundaVez == 1){
                loginActivity();
            }
        }
    }

    public void loginFacebook(String email,String nome, long id){
        try {
            JSONObject params = new JSONObject();
            params.put("id", id);
            params.put("email", email);
            params.put("nome", nome);
            // The Facebook name fills both nome and nome_empresa.
            params.put("nome_empresa", nome);

                // Dismissed in onResume, once this screen is resumed again after LoginActivity
                // opens.
                progressDialog.show();
                // Request code 0 is the code that onReturnPost lists for the Facebook login.
                new Post(url + "/api/Usuario/loginFacebook", params, this, 0,  this).execute();

        } catch (JSONException ex) {}
    }

    public void alertachama(String email, String name){
        util.alertaMensagem(email + " - " + name, "Atencao", this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the LoginButton never learns the login result and onSuccess never
        // runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void loginActivity(){
        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
        startActivity(intent);
    }

    //region CLIQUE LOGIN
    public void clickLogin(View view) {
        loginActivity();
    }
    //endregion

    //region CLIQUE CADASTRAR
    public void clickCadastro(View view) {
        Intent intent = new Intent(getBaseContext(), CadastroEmpresaActivity.class);
        startActivity(intent);
    }
    //endregion

    //region CLIQUE PLANOS
    public void clickPlanos(View view) {
        // The dialog covers the launch and is dismissed in onResume when the user returns.
        progressDialog.show();
        Intent intent = new Intent( getBaseContext(), PlanosActivity.class);
        Bundle params = new Bundle();
        params.putString("activity_origem", "InicioActivity");
        intent.putExtras(params);
        startActivity(intent);
    }
    //endregion

    //region HIDE MENU E TELA VISIVEL
    @Override
    protected void onResume() {
        super.onResume();
        progressDialog.dismiss();
    }
    //endregion

    public void loginRetorno(String response) {
        // The response is passed on unparsed, even when it is null, under "response_facebook".
        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
        Bundle params = new Bundle();
        params.putString("response_facebook", response);
        intent.putExtras(params);
        startActivity(intent);
    }

    @Override
    public void onReturnPost(String response, int codigoRequest) {
        /*
        # codigoRequest #
        0 - Login Facebook
        */
        loginRetorno(response);
    }

    @Override
    public void onReturnGet(String response, int codigoRequest) {

    }
}
