/*
 * Creates a company account or edits an existing one, depending on whether an "id_empresa" extra
 * other than "0" arrives. In edit mode the form locks the email, hides the password fields and
 * fetches the company with Get, and onReturnGet fills name, email and phone. clickCadastrar
 * validates the form and sends a JSON object with Post to "/api/empresa/Post". onReturnPost reads
 * a reply array whose first element is a status word. On "ok" a new account is logged in by
 * fazLogin, which copies the reply into the default SharedPreferences and opens the tutorial,
 * while an edit stores the new company name and finishes.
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
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.michael.com.protrainer10.Extras.Get;
import app.michael.com.protrainer10.Extras.Mask;
import app.michael.com.protrainer10.Extras.Post;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.Tutorial.Tutorial1Activity;
import app.michael.com.protrainer10.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CadastroEmpresaActivity extends AppCompatActivity implements PostInterface {

    private Toolbar mToolbar;
    private Button btnCriarConta, btnGravar, btnAlterarSenha;
    private EditText txtNome, txtEmail, txtSenha, txtConfirmarSenha, txtTelefone;
    private ProgressDialog progressDialog;
    /**
     * id_empresa is "0" while creating and the company id while editing; every mode check below
     * compares against that string, and url is the server base that API paths are appended to.
     */
    private String id_empresa, id_usuario, url;
    /**
     * Holds the parsed GET reply; only its first element is read.
     */
    private JSONArray arrayEmpresa;
    private SharedPreferences settings;
    private util utils;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_empresa);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // impede abertura automatica teclado

        utils = new util();

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored session URL the request addresses start directly with the API path.
        url = settings.getString("sessionUrl", "");
        // Defaults to "0" when no user is in the session, as when the first account is being
        // created; it is sent with both the GET query and the POST body.
        id_usuario = settings.getString("sessionId_usuario", "0");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando");
        // The dialog can't be closed by tapping outside, so it stays up until a reply handler or a
        // validation branch dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);

        Intent intent = getIntent();
        Bundle params = intent.getExtras();
        // Without extras the activity starts in create mode; with extras the value is replaced by
        // the "id_empresa" entry.
        id_empresa = "0";

        if (params != null){
            id_empresa = params.getString("id_empresa");
        }

        btnCriarConta = (Button) findViewById(R.id.btnCriarConta);
        btnGravar = (Button) findViewById(R.id.btnGravar);
        btnAlterarSenha = (Button) findViewById(R.id.btnAlterarSenha);
        txtNome = (EditText) findViewById(R.id.txtNome);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtTelefone = (EditText) findViewById(R.id.txtTelefone);
        txtSenha = (EditText) findViewById(R.id.txtSenha);
        txtConfirmarSenha = (EditText) findViewById(R.id.txtConfirmarSenha);

        // Edit mode: the email can't change and the password fields are hidden, because a password
        // change goes through clickAlterarSenha instead; the dialog shown here is dismissed at the
        // end of onReturnGet.
        if (!id_empresa.equals("0")){
            txtEmail.setEnabled(false);
            txtSenha.setVisibility(View.GONE);
            txtConfirmarSenha.setVisibility(View.GONE);
            btnCriarConta.setVisibility(View.GONE);
            progressDialog.show();
            // Example: id_empresa "5" and id_usuario "12" give url +
            // "/api/empresa/get?id_empresa=5&id_usuario=12"; request code 0 is passed along with
            // this activity as the callback.
            new Get(url + "/api/empresa/get?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario,this,0,this).execute();
        }else{
            // Create mode keeps only the create button, since there is nothing stored yet to save
            // or re-password.
            btnGravar.setVisibility(View.GONE);
            btnAlterarSenha.setVisibility(View.GONE);
        }

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle( id_empresa.equals("0") ? "Criar Conta" : "Alterar Dados");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editTextMasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow returns result code 1 with "atualiza" = "0" so the caller can tell nothing
        // was saved; true is returned for every item, handled or not.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                intent.putExtra("atualiza" , "0");
                setResult(1, intent);
                finish();
        }
        return true;
    }

    /**
     * Validates the form, then posts it, or shows an alert and closes the progress dialog; on a
     * successful post the dialog stays up until onReturnPost.
     */
    public void clickCadastrar(View view){
        progressDialog.show();
        String textoNome = txtNome.getText().toString();
        String textoEmail = txtEmail.getText().toString();
        String textoTelefone = txtTelefone.getText().toString();
        String textoSenha = txtSenha.getText().toString();
        String textoConfirmarSenha = txtConfirmarSenha.getText().toString();
        util classeUtil = new util();
        // Labels in the same order as the fields in texts, so each label names the field at the
        // same index.
        String[] nomes = {"Nome","Email","Senha"};
        List<EditText> texts = new ArrayList<>();
        texts.add(txtNome);
        texts.add(txtEmail);
        texts.add(txtSenha);
        String msg = "";

        // Required fields are only checked when creating; an empty message means they passed, and
        // any other message skips straight to the dismiss at the end.
        if (id_empresa.equals("0")) {
            msg = classeUtil.verificaCampos(texts, nomes,this);
        }

        if (msg.equals("")) {

            // Starts true so edit mode, where the email field is locked, skips the format check.
            boolean emailCheck = true;

            if (id_empresa.equals("0")) {
                msg = classeUtil.verificaCampos(texts, nomes, this);

                int arroba = txtEmail.getText().toString().indexOf('@');
                int ponto = -1;

                if (arroba > -1) {
                    ponto = txtEmail.getText().toString().substring(arroba).indexOf('.');
                }

                emailCheck = ponto == -1 || arroba == -1 ? false : true;
            }

            if (emailCheck) {
                // In edit mode both password fields are hidden, so they normally hold the same
                // empty text and this check passes.
                if (textoSenha.equals(textoConfirmarSenha)) {
                    try {
                        // The same payload serves create and edit; the server tells them apart by
                        // id_empresa, "0" meaning a new company.
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("id_empresa", id_empresa);
                        jsonObject.put("id_usuario", id_usuario);
                        jsonObject.put("nome", textoNome);
                        jsonObject.put("email", textoEmail);
                        jsonObject.put("telefone", textoTelefone);
                        jsonObject.put("senha", textoSenha);

                        // The progress dialog is left open; onReturnPost closes it or leaves the
                        // screen.
                        new Post(url + "/api/empresa/Post", jsonObject, this, 0, this).execute();

                    } catch (JSONException e) {
                    }

                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Atenção")
                            .setMessage("O campo \"Confirmar Senha\" está diferente do campo Senha, digite a senha novamente!")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    // No request was sent, so the dialog is closed here.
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
            // Only the dialog is closed here; this method itself shows no message for missing
            // fields.
            progressDialog.dismiss();
        }
    }

    /**
     * Opens the password screen without passing any id or waiting for a result.
     */
    public void clickAlterarSenha(View view){
        Intent intent = new Intent(getBaseContext(), AlterarSenhaActivity.class);
        startActivity(intent);
    }

    @Override
    public void onReturnPost(String response, int codigoRequest) {
        try {

            if(utils.isJSONValid(response)) {
                JSONArray atualizaArray = new JSONArray(response);
                String resposta = atualizaArray.getString(0);

                if (resposta.equals("ok")) {
                    // A successful create logs the new account in, while a successful edit only
                    // returns to the caller.
                    if (id_empresa.equals("0")) {
                        fazLogin(atualizaArray);
                    } else {
                        // The session company name follows the edited name, and the result is code
                        // 1 with no "atualiza" extra.
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putString("sessionNomeEmpresa", txtNome.getText().toString());
                        edit.apply();

                        Intent intent = new Intent();
                        setResult(1, intent);
                        finish();
                    }

                } else if (resposta.equals("erro")) {
                    msgEmailCadastrado();
                    progressDialog.dismiss();
                } else {
                    utils.alertaMensagem(resposta, "Atenção", this);
                    progressDialog.dismiss();
                }
            }else{
                // Text that is not JSON is shown as it is.
                utils.alertaMensagem(response, "Atenção", this);
                progressDialog.dismiss();
            }

        } catch (JSONException e) {
            msgErro();
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the create reply by position: 1 user id, 2 company id, 3 user, 4 password, 5 admin, 6
     * professor id, 7 student id, 8 user type, 9 digit, 10 company name, 11 user name.
     */
    public void fazLogin(JSONArray atualizaArray){ // faz login automaticamente

        try {

            // Numeric positions go through parseInt, so "7" works but "7a" or an empty string
            // throws NumberFormatException, which the catch at the end turns into the generic
            // error.
            int _id_usuario = Integer.parseInt(atualizaArray.getString(1));
            int _id_empresa = Integer.parseInt(atualizaArray.getString(2));
            String _usuario = atualizaArray.getString(3);
            String _senha = atualizaArray.getString(4);
            int _admin = Integer.parseInt(atualizaArray.getString(5));
            int _id_professor = Integer.parseInt(atualizaArray.getString(6));
            int _id_aluno = Integer.parseInt(atualizaArray.getString(7));
            int _tipo = Integer.parseInt(atualizaArray.getString(8));
            int _digito = Integer.parseInt(atualizaArray.getString(9));
            String _nome_empresa = atualizaArray.getString(10);
            String _nome_usuario = atualizaArray.getString(11);

            SharedPreferences.Editor edit = settings.edit();

            // Numbers are stored back as text (""+7 gives "7"), matching the getString reads of
            // these keys, such as sessionId_usuario in onCreate.
            edit.putString("sessionId_empresa", ""+_id_empresa);
            edit.putString("sessionId_usuario", ""+_id_usuario);
            edit.putString("sessionId_professor", ""+_id_professor);
            edit.putString("sessionId_aluno", ""+_id_aluno);
            edit.putString("sessionDigito", ""+_digito);
            edit.putString("sessionTipoUsuario", ""+_tipo);
            edit.putString("sessionAdmin", ""+_admin);
            edit.putString("sessionNomeEmpresa", ""+_nome_empresa);
            edit.putString("sessionNomeUsuario", ""+_nome_usuario);
            // The login name saved is the email typed in the form, not a value from the reply.
            edit.putString("sessionUsuario", txtEmail.getText().toString());
            // Both flags are set to 1 so the stored session counts as logged in from now on.
            edit.putInt("sessionLoginAutomatico",1);
            edit.putInt("sessionSegundaVez",1);
            edit.apply();

            // Resets guide and tutorial progress to 0 so the tutorial started below begins from
            // the start.
            SharedPreferences.Editor editGuia = settings.edit();
            editGuia.putInt("sessionGuiaCompleto",0);
            editGuia.putInt("sessionTutorial",0);
            editGuia.apply();

            progressDialog.dismiss();
            Intent intent = new Intent(getBaseContext(), Tutorial1Activity.class);
            // CLEAR_TOP closes any activities above an existing Tutorial1Activity in the back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } catch (JSONException e) {
            msgErro();
        } catch (Exception e) {
            msgErro();
        }
    }

    @Override
    public void onReturnGet(String response, int codigoRequest) {

        try {

            if(utils.isJSONValid(response)){
                arrayEmpresa = new JSONArray(response);

                if (arrayEmpresa.length()>0) {
                    JSONObject jsonObject = new JSONObject(arrayEmpresa.getString(0));

                    txtNome.setText(jsonObject.getString("nome"));
                    txtEmail.setText(jsonObject.getString("email"));
                    txtTelefone.setText(jsonObject.getString("telefone"));
                }
            }else{
                utils.alertaMensagem(response, "Atenção", this);
            }

        } catch (JSONException e) {
            msgErro();
        }

        // Runs after the try and catch, so the dialog opened in onCreate is closed on every path.
        progressDialog.dismiss();
    }

    public void msgErro(){
        utils.alertaMensagem("Ocorreu um erro tente novamente","Atenção",this);
    }

    public void msgEmailCadastrado(){
        utils.alertaMensagem("Email já cadastrado. Escolha outro endereço de email ou Redefina sua senha.","Atenção",this);
    }

    public void editTextMasks(){
        // The pattern has eleven # slots between a fixed pair of parentheses and a hyphen.
        TextWatcher maskTEL = Mask.insert("(##)#####-####", txtTelefone);
        txtTelefone.addTextChangedListener(maskTEL);
    }
}
