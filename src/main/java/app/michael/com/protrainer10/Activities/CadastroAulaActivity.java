/*
 * Edits one class record. onCreate takes id_aula and the name from the intent extras; id "0", or
 * no extras at all, means a new class. clickGravar posts them, with the session company and user,
 * to /api/aula/post. If the server's JSON array starts with "ok", onReturnPost finishes with
 * result code 1 and atualiza "1"; otherwise the screen stays open with an error dialog. Up also
 * finishes with result code 1 but with atualiza "0", so the caller can tell whether anything was
 * saved.
 */
package app.michael.com.protrainer10.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
 * Creates (id_aula "0") or renames a class. Returns atualiza "1" after a save, "0" on Up.
 */
public class CadastroAulaActivity extends AppCompatActivity implements PostInterface {

    private Toolbar mToolbar;
    private EditText txtAula;
    private ProgressDialog progressDialog;
    private SharedPreferences settings;
    /**
     * id_aula "0" marks a new class; the other three come from the session preferences, with "" or
     * "0" when absent.
     */
    private String url, id_empresa, id_usuario, id_aula;
    private util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_aula);

        util = new util();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");

        txtAula = (EditText) findViewById(R.id.txtAula);

        // The list sends an empty bundle when its rows have not loaded yet: that opens a new
        // class.
        id_aula = "0";
        Bundle params = getIntent().getExtras();

        if (params != null) {
            // A bundle without this key still yields "0", so the screen opens as a new class in
            // that case too.
            id_aula = params.getString("id_aula", "0");
            txtAula.setText(params.getString("aula", ""));
        }

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        // The title follows the same rule the saved id does: "0" means creating.
        mToolbar.setTitle(id_aula.equals("0") ? "Nova Aula" : "Alterar Aula");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                intent.putExtra("atualiza", "0");
                setResult(1, intent);
                finish();
        }
        return true;
    }

    /**
     * Only an exactly empty string is rejected, so a name made of spaces is sent. id_aula and
     * id_empresa go out as JSON numbers parsed from their strings, while id_usuario stays a
     * string.
     */
    public void clickGravar(View view) {
        String nomeAula = txtAula.getText().toString();

        if (nomeAula.equals("")) {
            util.alertaMensagem("O campo aula está em branco", "Erro", this);
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id_aula", Integer.parseInt(id_aula));
                jsonObject.put("id_empresa", Integer.parseInt(id_empresa));
                jsonObject.put("id_usuario", id_usuario);
                jsonObject.put("aula", nomeAula);

                progressDialog.show();
                // Request code 0 ties this post to the case handled in onReturnPost.
                new Post(url + "/api/aula/post", jsonObject, this, 0, this).execute();
            } catch (JSONException e) {
                msgErro();
            }
        }
    }

    @Override
    public void onReturnPost(String response, int codigoRequest) {
        switch (codigoRequest) {
            case 0:
                progressDialog.dismiss();

                if (util.isJSONValid(response)) {
                    try {
                        JSONArray arrayRetorno = new JSONArray(response);

                        // For example, a reply of ["ok"] returns atualiza "1", while ["erro"]
                        // leaves the user on the form to retry.
                        if (arrayRetorno.getString(0).equals("ok")) {
                            Intent intent = new Intent();
                            intent.putExtra("atualiza", "1");
                            setResult(1, intent);
                            finish();
                        } else {
                            // The empty click listener only closes the dialog, which keeps the
                            // typed name for another attempt.
                            new AlertDialog.Builder(this)
                                    .setTitle("Erro")
                                    .setMessage("Ocorreu um erro, por favor tente novamente")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    } catch (JSONException e) {
                        msgErro();
                    }
                } else {
                    // Replies that are not JSON, such as a server message, are shown to the user
                    // as they are.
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
