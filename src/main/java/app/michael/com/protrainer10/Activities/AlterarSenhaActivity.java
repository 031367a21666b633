/*
 * Lets a user set a new password. clickGravar checks that both fields are filled and equal, then
 * posts the company id, the user ids and the new password as JSON to /api/usuario/alterarSenha on
 * the server URL kept in the default shared preferences. onReturnPost reads the reply under
 * request code 0. On success it calls senhaAlterada, which AlterarSenhaUsuarioActivity overrides.
 * That subclass also replaces id_usuario after this onCreate, so the protected fields and that
 * hook are shared with it.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of the logged-in user (opened from the company form).
 */
public class AlterarSenhaActivity extends AppCompatActivity implements PostInterface {

    private Toolbar mToolbar;
    private EditText txtSenha, txtConfirmarSenha;
    private ProgressDialog progressDialog;
    private SharedPreferences settings;
    /**
     * Session values are read once in onCreate; url is the server base that each endpoint path is
     * appended to, and missing ids fall back to "0".
     */
    private String url, id_empresa;
    /**
     * Protected so AlterarSenhaUsuarioActivity can retarget id_usuario while id_usuarioEmpresa
     * keeps the session user; the request then carries both the edited user and the one making the
     * edit.
     */
    protected String id_usuario, id_usuarioEmpresa;
    private util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alterar_senha);

        util = new util();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");
        // Copied before any subclass runs its own onCreate code: with session user "7" and extra
        // id_usuario 12, the subclass ends with id_usuario "12" and id_usuarioEmpresa "7".
        id_usuarioEmpresa = id_usuario;

        // A single dialog is reused: it is shown just before the post and dismissed first thing in
        // onReturnPost.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");

        txtSenha = (EditText) findViewById(R.id.txtSenha);
        txtConfirmarSenha = (EditText) findViewById(R.id.txtConfirmarSenha);

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Alterar Senha");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar; this shows the Up arrow handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Click handler for the save button. The order matters: first the blank check, then the
     * equality check, then the request, so no post is sent for an incomplete or mismatched entry.
     */
    public void clickGravar(View view) {
        // Labels are matched by position to the fields in texts and are used in the empty-field
        // message.
        String[] nomes = {"Nova Senha", "Confirmar Senha"};
        List<EditText> texts = new ArrayList<>();
        texts.add(txtSenha);
        texts.add(txtConfirmarSenha);

        // verificaCampos shows its own alert when a field is empty.
        if (!util.verificaCampos(texts, nomes, this).equals("")) {
            return;
        }

        // Compares the raw text, so spaces count: "abc " and "abc" are rejected as different.
        if (!txtSenha.getText().toString().equals(txtConfirmarSenha.getText().toString())) {
            util.alertaMensagem("O campo \"Confirmar Senha\" está diferente do campo Senha, digite a senha novamente!", "Atenção", this);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id_empresa", id_empresa);
            jsonObject.put("id_usuario", id_usuario);
            jsonObject.put("id_usuarioEmpresa", id_usuarioEmpresa);
            jsonObject.put("senha", txtSenha.getText().toString());

            progressDialog.show();
            // Request code 0 identifies this call when the reply reaches onReturnPost.
            new Post(url + "/api/usuario/alterarSenha", jsonObject, this, 0, this).execute();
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
                        if (new JSONArray(response).getString(0).equals("ok")) {
                            senhaAlterada();
                        } else {
                            msgErro();
                        }
                    } catch (JSONException e) {
                        msgErro();
                    }
                } else {
                    util.alertaMensagem(response, "Atenção", this);
                }
                break;
        }
    }

    /**
     * Success hook. Here it shows a dialog that cannot be cancelled, and its Ok button closes the
     * screen. The subclass replaces it to return a result instead.
     */
    protected void senhaAlterada() {
        new AlertDialog.Builder(this)
                .setTitle("Alterar Senha")
                .setMessage("Senha alterada com sucesso")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onReturnGet(String response, int codigoRequest) {

    }

    /**
     * Generic alert shared by the JSON build failure and the reply parse failures.
     */
    public void msgErro() {
        util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);
    }
}
