/*
 * Checks the typed e-mail and posts it as "usuario" to /api/Usuario/recuperarSenha on the session
 * server URL. onReturnPost reads the first element of the JSON array reply. "ok" shows a
 * confirmation that closes the screen when dismissed, "erro" reports an unknown e-mail, and
 * anything else shows a generic error.
 */
package app.michael.com.protrainer10.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.michael.com.protrainer10.Extras.Post;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send a new password to the e-mail typed in.
 */
public class RecuperarSenhaActivity extends AppCompatActivity implements PostInterface {

    private Toolbar mToolbar;
    private EditText txtEmail;
    private ProgressDialog progressDialog;
    private SharedPreferences settings;
    /**
     * Only the server URL is read: the request identifies the account by e-mail, so no session ids
     * are needed.
     */
    private String url;
    private util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperar_senha);

        util = new util();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");

        txtEmail = (EditText) findViewById(R.id.txtEmail);

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Recuperar Senha");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; Up simply closes the screen with no result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    public void clickEnviar(View view) {
        String email = txtEmail.getText().toString();

        // Same rule as the login: an '@' followed later by a '.'.
        int arroba = email.indexOf('@');
        // Stays -1 when there is no '@', so the single test below rejects a missing '@' as well as
        // a missing dot.
        int ponto = -1;

        if (arroba > -1) {
            ponto = email.substring(arroba).indexOf('.');
        }

        if (ponto == -1 || arroba == -1) {
            util.alertaMensagem("Digite um email válido", "Atenção", this);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("usuario", email);

            progressDialog.show();
            // Request code 0 matches the case handled in onReturnPost.
            new Post(url + "/api/Usuario/recuperarSenha", jsonObject, this, 0, this).execute();
        } catch (JSONException e) {
            msgErro();
        }
    }

    @Override
    public void onReturnPost(String response, int codigoRequest) {
        switch (codigoRequest) {
            case 0:
                progressDialog.dismiss();

                if (util.isJSONValid(response)) {
                    try {
                        String resposta = new JSONArray(response).getString(0);

                        if (resposta.equals("ok")) {
                            // The dialog cannot be cancelled, so only its Ok button dismisses it,
                            // and that also closes the screen.
                            new AlertDialog.Builder(this)
                                    .setTitle("Senha enviada")
                                    .setMessage("Uma nova senha foi enviada para o email " + txtEmail.getText().toString())
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        } else if (resposta.equals("erro")) {
                            // An "erro" reply is reported as an e-mail with no account, and the
                            // user stays on the form to correct it.
                            util.alertaMensagem("Este email não está cadastrado", "Atenção", this);
                        } else {
                            msgErro();
                        }
                    } catch (JSONException e) {
                        msgErro();
                    }
                } else {
                    // Text that is not JSON is shown to the user as the message.
                    util.alertaMensagem(response, "Atenção", this);
                }
                break;
        }
    }

    @Override
    public void onReturnGet(String response, int codigoRequest) {

    }

    public void msgErro() {
        util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);
    }
}
