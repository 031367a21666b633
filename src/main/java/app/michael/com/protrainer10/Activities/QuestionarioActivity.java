/*
 * Shows the seven checkbox answers, the heart problem note and the signature passed in the intent
 * extras, lets the user edit them, and posts them all for one student to
 * /api/alunoNovo/questionario. The signature is held as raw image bytes in assinaturaImagemData.
 * mostraAssinatura displays it, clickAssinar hands it to AssinaturaActivity, and onActivityResult
 * replaces it with that screen's result. It is re-encoded as a Base64 PNG only when saving. A
 * reply whose JSON array starts with "ok" finishes with result code 2; any other reply leaves the
 * form open.
 */
package app.michael.com.protrainer10.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import app.michael.com.protrainer10.Extras.Post;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The student's health questionnaire (PAR-Q) and signature, opened by CadastroAlunoActivity after
 * the student was saved. Returns inseriu "1" once the answers are stored, "0" on Up.
 */
public class QuestionarioActivity extends AppCompatActivity implements PostInterface {

    private Toolbar mToolbar;
    private CheckBox chkQ1, chkQ2, chkQ3, chkQ4, chkQ5, chkQ6, chkQ7;
    private EditText txtProblemaCardiaco;
    private ImageView imgAssinatura;
    private ProgressDialog progressDialog;
    private SharedPreferences settings;
    private String url, id_empresa, id_usuario;
    /**
     * Read with getInt, so a bundle without id_aluno gives 0.
     */
    private int id_aluno;
    /**
     * Image bytes that BitmapFactory can decode; null means there is no signature.
     */
    private byte[] assinaturaImagemData;
    private util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionario);

        util = new util();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Questionário");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        chkQ1 = (CheckBox) findViewById(R.id.chkQ1);
        chkQ2 = (CheckBox) findViewById(R.id.chkQ2);
        chkQ3 = (CheckBox) findViewById(R.id.chkQ3);
        chkQ4 = (CheckBox) findViewById(R.id.chkQ4);
        chkQ5 = (CheckBox) findViewById(R.id.chkQ5);
        chkQ6 = (CheckBox) findViewById(R.id.chkQ6);
        chkQ7 = (CheckBox) findViewById(R.id.chkQ7);
        txtProblemaCardiaco = (EditText) findViewById(R.id.txtProblemaCardiaco);
        imgAssinatura = (ImageView) findViewById(R.id.imgAssinatura);

        Bundle params = getIntent().getExtras();

        if (params != null) {
            // A missing boolean defaults to false, so an absent answer shows as unchecked.
            id_aluno = params.getInt("id_aluno");
            txtProblemaCardiaco.setText(params.getString("problemaCardiaco", ""));
            chkQ1.setChecked(params.getBoolean("quest1"));
            chkQ2.setChecked(params.getBoolean("quest2"));
            chkQ3.setChecked(params.getBoolean("quest3"));
            chkQ4.setChecked(params.getBoolean("quest4"));
            chkQ5.setChecked(params.getBoolean("quest5"));
            chkQ6.setChecked(params.getBoolean("quest6"));
            chkQ7.setChecked(params.getBoolean("quest7"));
            assinaturaImagemData = params.getByteArray("assinaturaImagem");
        }

        // An empty array means no signature; AssinaturaActivity expects null then.
        if (assinaturaImagemData != null && assinaturaImagemData.length == 0) {
            assinaturaImagemData = null;
        }

        // Runs after the empty-array rule, so an empty signature clears the image instead of being
        // decoded.
        mostraAssinatura();

        // The heart problem field is shown only while question 1 is checked.
        txtProblemaCardiaco.setVisibility(chkQ1.isChecked() ? View.VISIBLE : View.GONE);
        chkQ1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                txtProblemaCardiaco.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                intent.putExtra("inseriu", "0");
                // Result code 2 with inseriu "0" tells the caller nothing was stored; success uses
                // the same code with "1".
                setResult(2, intent);
                finish();
        }
        return true;
    }

    private void mostraAssinatura() {
        // decodeByteArray returns null for bytes it cannot read, which leaves the view empty.
        if (assinaturaImagemData != null) {
            Bitmap bmpAssinatura = BitmapFactory.decodeByteArray(assinaturaImagemData, 0, assinaturaImagemData.length);
            imgAssinatura.setImageBitmap(bmpAssinatura);
        } else {
            imgAssinatura.setImageDrawable(null);
        }
    }

    public void clickAssinar(View view) {
        // Passes the current signature, or null when there is none, so the signing screen can
        // start from it.
        Intent intent = new Intent(view.getContext(), AssinaturaActivity.class);
        Bundle params = new Bundle();
        params.putByteArray("assinaturaImagem", assinaturaImagemData);
        intent.putExtras(params);
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int codigoTela, int resultado, Intent intent) {
        super.onActivityResult(codigoTela, resultado, intent);

        // A result without a data intent is ignored, whatever its result code.
        if (intent != null && codigoTela == 1) {
            byte[] assinaturaRetorno = intent.getByteArrayExtra("assinaturaImagemRetorno");

            // A null or empty return keeps the previous signature, so leaving the signing screen
            // without a new one does not erase it.
            if (assinaturaRetorno != null && assinaturaRetorno.length > 0) {
                assinaturaImagemData = assinaturaRetorno;
                mostraAssinatura();
            }
        }
    }

    public void clickGravar(View view) {
        // Clears the heart field when question 1 is unchecked, so a note typed earlier is not sent
        // with a "no" answer.
        if (!chkQ1.isChecked()) {
            txtProblemaCardiaco.setText("");
        }

        String sAssinaturaImagem = "";

        // The signature is stored as a 560x256 PNG, as the student form did; none -> "".
        if (assinaturaImagemData != null) {
            try {
                Bitmap bmpAssinatura = BitmapFactory.decodeByteArray(assinaturaImagemData, 0, assinaturaImagemData.length);
                // Scales to a fixed 560x256 without filtering, whatever the input size; for
                // example, a 1120x512 capture is halved on each side.
                Bitmap b = Bitmap.createScaledBitmap(bmpAssinatura, 560, 256, false);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                sAssinaturaImagem = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) {
                // Any failure while decoding, scaling or compressing sends the answers without a
                // signature rather than stopping the save.
                sAssinaturaImagem = "";
            }
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id_aluno", id_aluno);
            jsonObject.put("id_empresa", id_empresa);
            jsonObject.put("id_usuario", id_usuario);
            jsonObject.put("ProblemaCardiaco", txtProblemaCardiaco.getText().toString());
            // Each answer is sent as the string "1" when checked and "0" when unchecked.
            jsonObject.put("questao1", chkQ1.isChecked() ? "1" : "0");
            jsonObject.put("questao2", chkQ2.isChecked() ? "1" : "0");
            jsonObject.put("questao3", chkQ3.isChecked() ? "1" : "0");
            jsonObject.put("questao4", chkQ4.isChecked() ? "1" : "0");
            jsonObject.put("questao5", chkQ5.isChecked() ? "1" : "0");
            jsonObject.put("questao6", chkQ6.isChecked() ? "1" : "0");
            jsonObject.put("questao7", chkQ7.isChecked() ? "1" : "0");
            jsonObject.put("assinaturaImagem", sAssinaturaImagem);

            progressDialog.show();
            // Request code 0 matches the single case in onReturnPost.
            new Post(url + "/api/alunoNovo/questionario", jsonObject, this, 0, this).execute();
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
                            Intent intent = new Intent();
                            intent.putExtra("inseriu", "1");
                            setResult(2, intent);
                            finish();
                        } else {
                            new AlertDialog.Builder(this)
                                    .setTitle("Erro")
                                    .setMessage("Ocorreu um erro, por favor tente novamente")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        // The empty listener just closes the dialog, so the
                                        // answers and signature stay for another save.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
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

    @Override
    public void onReturnGet(String response, int codigoRequest) {

    }

    /**
     * Generic alert used when the JSON cannot be built or the reply cannot be parsed.
     */
    public void msgErro() {
        util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);
    }
}
