/*
 * Runs a form for registering a new student or editing an existing one against a web API, and
 * holds all of the form's state in activity fields that the background tasks update when they
 * finish. When the intent carries a positive id_aluno, GetWebApi loads the student and
 * atualizaCampos fills the form; selectAulas always lists the linked lessons into four fixed rows.
 * clickGravar validates the fields and hands them to gravaAluno, which POSTs them as JSON;
 * finalizaView then caches the photo and opens QuestionarioActivity with the returned id. Photo
 * editing, lesson selection and the questionnaire come back through onActivityResult under request
 * codes 3, 5 and 2. One ProgressDialog is shared by every request and is dismissed by whichever
 * callback finishes.
 */
package app.michael.com.protrainer10.Activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.michael.com.protrainer10.Extras.Mask;
import app.michael.com.protrainer10.Extras.funcoesDB;
import app.michael.com.protrainer10.Model.Fotos;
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

public class CadastroAlunoActivity extends AppCompatActivity {

    /**
     * Activity context kept for finalizaView, which builds the local photo database helper from
     * it.
     */
    private Context mContext;

    /**
     * Form fields that atualizaCampos fills from the loaded record and that clickGravar reads back
     * when saving.
     */
    private EditText txtNome, txtRG, txtProfissao, txtEndereco, txtCep, txtCidade, txtUF, txtTelefone, txtCelular,
            txtMedico, txtNomeAvisar, txtTelefoneAvisar, txtDataNascimento, txtConvenio, txtAltura, txtValor, txtPeso;

    private ImageView imgFoto, imgAssinatura;

    /**
     * id_aluno comes from the intent, where zero or less means a new student, and is replaced by
     * the id the server returns after a save. id_alunoTemp is the provisional id sent with every
     * lesson query; it starts at 0 and is re-read from preferences by atualizaAulas.
     */
    private Integer id_aluno, id_alunoTemp;

    /**
     * Weekday toggle buttons; each one's colour is driven by the matching is* flag through
     * botaoColor.
     */
    private Button seg, qua, sex, dom, ter, qui, sab;

    /**
     * The is* flags mark the selected training days. quest1..quest7 are loaded as "1"/other and
     * only forwarded to the questionnaire. ativo false shows the inactive label.
     */
    private boolean isSeg, isQua, isSex, isDom, isTer, isQui, isSab, quest1, quest2, quest3, quest4, quest5, quest6, quest7,
            ativo;

    /**
     * Photo bytes that clickGravar sends and clickFoto hands to the editor. atualizaCampos nulls
     * it after displaying the cached photo, so a save sends an empty image string unless a new
     * photo came back from the editor.
     */
    private byte[] alunoImagemData;

    /**
     * Signature bytes decoded from the loaded record, or null if decoding fails; they are only
     * passed on to the questionnaire.
     */
    private byte[] assinaturaImagemData;

    /**
     * url is the API base taken from preferences, and every endpoint is appended to it. id_empresa
     * and id_usuario default to "0" when absent. problemaCardiaco is carried from the load to the
     * questionnaire.
     */
    private String url, id_empresa, problemaCardiaco, id_usuario;

    /**
     * One dialog is shared by every request, so any callback that dismisses it hides it for all
     * requests still pending.
     */
    private ProgressDialog progressDialog;

    /**
     * atualizaArray holds the last load response. aulasArray holds the lesson list whose element
     * order matches the four rows and the delete buttons.
     */
    private JSONArray atualizaArray, aulasArray;

    /**
     * The four animators are reassigned on every botaoColor call; an earlier animation keeps
     * running on its own button.
     */
    private ValueAnimator CASelected;
    private ValueAnimator CASelectedText;
    private ValueAnimator CADeselected;
    private ValueAnimator CADeselectedText;

    private SharedPreferences settings;

    /**
     * TVqtdDias shows qtdDias. Its text is what gets saved as DiasPorSemana, so it must hold an
     * integer.
     */
    private TextView TVqtdDias;
    private int qtdDias;

    private CheckBox chkAtestado;

    /**
     * Spinner positions 0..27 stand for due days 1..28, so a day is always position + 1.
     */
    private Spinner spnDiaVencimento;
    private List<String> listDiaVcto;

    private RelativeLayout noLinha, linha1, linha2, linha3, linha4;

    private TextView tituloLinha1, tituloLinha2, tituloLinha3, tituloLinha4, subTituloLinha1, subTituloLinha2, subTituloLinha3,
            subTituloLinha4;

    private View separador1, separador2, separador3;

    private Intent intent;

    private Bundle params;

    private Toolbar mToolbar;

    private TextView dataCadastro, tvInativo;

    private boolean insert;

    private TextView tvVenceEm, tvVencido;

    private EditText txtVencimentoAtestado;

    /**
     * 1 while the loaded record reports an expired certificate and it has not been renewed on this
     * screen; sent as "vencido".
     */
    private int atestadoVencido;

    private RelativeLayout rl_btnAtestado;

    private util util;


    /**
     * Reads the session from preferences, binds the views and resets every flag. It then starts
     * the student load only for a positive id and the lesson load in every case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_aluno);

        mContext = this;

        util = new util();

        // Esconde o teclado ao abrir a tela
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The dialog goes up before any request. atualizaCampos, the else branch below and
        // atualizaCamposAula each dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");
        progressDialog.show();

        // Preferencias do Usuário
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty base url makes every request URL invalid; the tasks then return null and the
        // callbacks show msgErro.
        url = settings.getString("sessionUrl", "");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        // Toolbar
        mToolbar = (Toolbar) findViewById(R.id.tb_main_aluno);
        mToolbar.setTitle("Cadastrar Aluno");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //componentes da view
        txtNome = (EditText) findViewById(R.id.txtNome);
        txtRG = (EditText) findViewById(R.id.txtRG);
        txtProfissao = (EditText) findViewById(R.id.txtProfissao);
        txtEndereco = (EditText) findViewById(R.id.txtEndereco);
        txtCep = (EditText) findViewById(R.id.txtCep);
        txtCidade = (EditText) findViewById(R.id.txtCidade);
        txtUF = (EditText) findViewById(R.id.txtUF);
        txtTelefone = (EditText) findViewById(R.id.txtTelefone);
        txtCelular = (EditText) findViewById(R.id.txtCelular);
        txtDataNascimento = (EditText) findViewById(R.id.txtDataNascimento);
        txtConvenio = (EditText) findViewById(R.id.txtConvenio);
        txtMedico = (EditText) findViewById(R.id.txtMedico);
        txtNomeAvisar = (EditText) findViewById(R.id.txtNomeAvisar);
        txtTelefoneAvisar = (EditText) findViewById(R.id.txtTelefoneAvisar);
        spnDiaVencimento = (Spinner) findViewById(R.id.spnDiaVencimento);
        txtAltura = (EditText) findViewById(R.id.txtAltura);
        txtValor = (EditText) findViewById(R.id.txtValor);
        txtPeso = (EditText) findViewById(R.id.txtPeso);
        chkAtestado = (CheckBox) findViewById(R.id.chkAtestado);
        dataCadastro = (TextView) findViewById(R.id.tvDataCadastro);
        imgAssinatura = (ImageView) findViewById(R.id.imgAssinatura);
        imgFoto = (ImageView) findViewById(R.id.imgFoto);
        tvInativo = (TextView) findViewById(R.id.tvInativo);
        imgFoto.setImageResource(R.drawable.adicionar_foto);

        // Botões do Dias da Semana
        qtdDias = 0;
        TVqtdDias = (TextView) findViewById(R.id.qtd_dias);

        dom = (Button) findViewById(R.id.btnDom);
        seg = (Button) findViewById(R.id.btnSeg);
        ter = (Button) findViewById(R.id.btnTer);
        qua = (Button) findViewById(R.id.btnQua);
        qui = (Button) findViewById(R.id.btnQui);
        sex = (Button) findViewById(R.id.btnSex);
        sab = (Button) findViewById(R.id.btnSab);

        isDom = false;
        isSeg = false;
        isTer = false;
        isQua = false;
        isQui = false;
        isSex = false;
        isSab = false;

        // Each call animates its button for 100 ms into the deselected colours and rewrites
        // TVqtdDias with the current count.
        botaoColor(dom, isDom);
        botaoColor(seg, isSeg);
        botaoColor(ter, isTer);
        botaoColor(qua, isQua);
        botaoColor(qui, isQui);
        botaoColor(sex, isSex);
        botaoColor(sab, isSab);

        // Linhas do Adicionar Aulas
        noLinha = (RelativeLayout) findViewById(R.id.view_no_linha);
        linha1 = (RelativeLayout) findViewById(R.id.view_linha1);
        linha2 = (RelativeLayout) findViewById(R.id.view_linha2);
        linha3 = (RelativeLayout) findViewById(R.id.view_linha3);
        linha4 = (RelativeLayout) findViewById(R.id.view_linha4);

        separador1 = (View) findViewById(R.id.separador1);
        separador2 = (View) findViewById(R.id.separador2);
        separador3 = (View) findViewById(R.id.separador3);

        tituloLinha1 = (TextView) findViewById(R.id.tituloLinha1);
        tituloLinha2 = (TextView) findViewById(R.id.tituloLinha2);
        tituloLinha3 = (TextView) findViewById(R.id.tituloLinha3);
        tituloLinha4 = (TextView) findViewById(R.id.tituloLinha4);

        subTituloLinha1 = (TextView) findViewById(R.id.subTituloLinha1);
        subTituloLinha2 = (TextView) findViewById(R.id.subTituloLinha2);
        subTituloLinha3 = (TextView) findViewById(R.id.subTituloLinha3);
        subTituloLinha4 = (TextView) findViewById(R.id.subTituloLinha4);

        tvVenceEm = (TextView) findViewById(R.id.tvVenceEm);
        txtVencimentoAtestado = (EditText) findViewById(R.id.txtVencimentoAtestado);
        tvVencido = (TextView) findViewById(R.id.tvVencido);
        rl_btnAtestado = (RelativeLayout) findViewById(R.id.rl_btnAtestado);

        atestadoVencido = 0;

        txtVencimentoAtestado.setEnabled(false);

        // Spinner dia do vencimento
        listDiaVcto = new ArrayList<>();
        listDiaVcto.add("1");
        listDiaVcto.add("2");
        listDiaVcto.add("3");
        listDiaVcto.add("4");
        listDiaVcto.add("5");
        listDiaVcto.add("6");
        listDiaVcto.add("7");
        listDiaVcto.add("8");
        listDiaVcto.add("9");
        listDiaVcto.add("10");
        listDiaVcto.add("11");
        listDiaVcto.add("12");
        listDiaVcto.add("13");
        listDiaVcto.add("14");
        listDiaVcto.add("15");
        listDiaVcto.add("16");
        listDiaVcto.add("17");
        listDiaVcto.add("18");
        listDiaVcto.add("19");
        listDiaVcto.add("20");
        listDiaVcto.add("21");
        listDiaVcto.add("22");
        listDiaVcto.add("23");
        listDiaVcto.add("24");
        listDiaVcto.add("25");
        listDiaVcto.add("26");
        listDiaVcto.add("27");
        listDiaVcto.add("28");

        // The adapter order matches listDiaVcto, which keeps position + 1 equal to the day shown.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listDiaVcto);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDiaVencimento.setAdapter(dataAdapter);
        // Position 0 means due day 1, the default for a new student.
        spnDiaVencimento.setSelection(0, true);


        intent = getIntent();
        // The caller must supply extras. getInt gives 0 when the key is absent, and 0 is handled
        // as a new student.
        params = intent.getExtras();

        id_aluno = params.getInt("id_aluno");

        problemaCardiaco = "";

        quest1 = false;
        quest2 = false;
        quest3 = false;
        quest4 = false;
        quest5 = false;
        quest6 = false;
        quest7 = false;

        insert = true;

        // Only a positive id loads an existing record. Otherwise the dialog is dismissed at once,
        // though the lesson query below shows nothing until it returns.
        if (id_aluno > 0) {

            insert = false;

            // Instância a webAPI para pegar os dados do aluno
            new GetWebApi(url + "/api/alunoNovo/get?id_empresa=" + id_empresa + "&id_aluno=" + id_aluno + "&id_usuario=" + id_usuario).execute();
        } else {
            progressDialog.dismiss();
        }

        // Resets the provisional-id key that atualizaAulas reads, so this screen starts from "0"
        // instead of a value left in preferences.
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("sessionIdAlunoProvisorio", "0");
        edit.apply();

        id_alunoTemp = 0;

        // Instância a webAPI para pegar as aulas do aluno
        new selectAulas(url + "/api/AlunoAula/get?id_empresa=" + id_empresa + "&id_aluno=" + id_aluno + "&id_alunoTemp=" + id_alunoTemp + "&id_usuario=" + id_usuario).execute();

        // Keeps the certificate date editable only while the box is checked. gravaAluno also
        // blanks the date when the box is unchecked.
        chkAtestado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    txtVencimentoAtestado.setEnabled(true);
                } else {
                    txtVencimentoAtestado.setEnabled(false);
                }
            }
        });

        // Métodos que servem para adicionar máscaras nos campos de textos
        editTextMasks();

    }

    // Verifica o id do MenuItem pressionado
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Plain GET for the student record. The body is read line by line with a newline re-added. Any
     * failure, including the exception HttpURLConnection throws on an error status, returns null.
     * onPostExecute runs on the UI thread.
     */
    class GetWebApi extends AsyncTask<Void, String, String> {
        private Exception exception;
        private String API_URL;

        public GetWebApi(String apiUrl) {
            API_URL = apiUrl;
        }

        protected void onPreExecute() {

        }

        protected String doInBackground(Void... urls) {
            try {
                URL url = new URL(API_URL);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            atualizaCampos(response);
        }

    }

    /**
     * Fills the form from the first element of the JSON array. A missing key makes getString throw
     * JSONException, which ends in msgErro with the fields filled so far kept. An empty array
     * leaves the form unchanged.
     */
    private void atualizaCampos(String response) {

        try {
            // The response is null when the request failed; it goes to the same error message as
            // a body that is not JSON.
            if (response == null) {
                throw new JSONException("Sem resposta");
            }
            Log.i("1", response);

            atualizaArray = new JSONArray(response);

            if (atualizaArray.length() > 0) {

                // The element is read back as a string and re-parsed into an object.
                JSONObject jsonObject = new JSONObject(atualizaArray.getString(0));

                txtNome.setText(jsonObject.getString("nome"));
                txtRG.setText(jsonObject.getString("rg"));
                txtProfissao.setText(jsonObject.getString("profissao"));
                txtEndereco.setText(jsonObject.getString("endereco"));
                txtCep.setText(jsonObject.getString("cep"));
                txtCidade.setText(jsonObject.getString("cidade"));
                txtUF.setText(jsonObject.getString("uf"));
                txtTelefone.setText(jsonObject.getString("telefone"));
                txtCelular.setText(jsonObject.getString("celular"));
                txtDataNascimento.setText(jsonObject.getString("dataNascimento"));
                txtVencimentoAtestado.setText(jsonObject.getString("dataAtestado"));
                txtConvenio.setText(jsonObject.getString("convenio"));
                txtMedico.setText(jsonObject.getString("medico"));
                txtNomeAvisar.setText(jsonObject.getString("avisarNome"));
                txtTelefoneAvisar.setText(jsonObject.getString("avisarTelefone"));
                TVqtdDias.setText(jsonObject.getString("diasPorSemana"));

                // Example: diaVencimento "10" selects position 9, the tenth entry.
                int diaVcto = Integer.parseInt(jsonObject.getString("diaVencimento"));

                spnDiaVencimento.setSelection(diaVcto - 1, true);

                txtAltura.setText(jsonObject.getString("altura"));
                txtValor.setText(jsonObject.getString("valor"));
                txtPeso.setText(jsonObject.getString("peso"));

                // Quest
                problemaCardiaco = jsonObject.getString("problemaCardiaco");
                // Only the exact string "1" counts as true; "0", "true" or anything else is false.
                quest1 = jsonObject.getString("questao1").equals("1") ? true : false;
                quest2 = jsonObject.getString("questao2").equals("1") ? true : false;
                quest3 = jsonObject.getString("questao3").equals("1") ? true : false;
                quest4 = jsonObject.getString("questao4").equals("1") ? true : false;
                quest5 = jsonObject.getString("questao5").equals("1") ? true : false;
                quest6 = jsonObject.getString("questao6").equals("1") ? true : false;
                quest7 = jsonObject.getString("questao7").equals("1") ? true : false;

                // Checking the box also fires the listener set in onCreate, which enables the date
                // field. The next line does the same directly.
                chkAtestado.setChecked(jsonObject.getString("atestado").equals("1") ? true : false);

                txtVencimentoAtestado.setEnabled(jsonObject.getString("atestado").equals("1") ? true : false);

                ativo = jsonObject.getString("ativo").equals("1") ? true : false;

                dataCadastro.setText("Aluno desde " + jsonObject.getString("dataCadastro"));

                // Verifica se o atestado está vencido
                int vencido = Integer.parseInt(jsonObject.getString("vencido"));

                // An expired certificate swaps the date input for the expired label and the renew
                // button. The flag is then saved as "1" unless clickRenovarAtestado resets it.
                if (vencido == 1) {

                    tvVenceEm.setVisibility(View.GONE);
                    txtVencimentoAtestado.setVisibility(View.GONE);
                    tvVencido.setVisibility(View.VISIBLE);
                    rl_btnAtestado.setVisibility(View.VISIBLE);

                    atestadoVencido = 1;
                }

                isDom = jsonObject.getString("dom").equals("1") ? true : false;
                isSeg = jsonObject.getString("seg").equals("1") ? true : false;
                isTer = jsonObject.getString("ter").equals("1") ? true : false;
                isQua = jsonObject.getString("qua").equals("1") ? true : false;
                isQui = jsonObject.getString("qui").equals("1") ? true : false;
                isSex = jsonObject.getString("sex").equals("1") ? true : false;
                isSab = jsonObject.getString("sab").equals("1") ? true : false;

                // botaoColor adds one to qtdDias for each true flag, so the count shown ends up as
                // the number of selected days and overwrites the diasPorSemana text set above.
                // Example: seg, qua and sex set to "1" give qtdDias 3 and the label "3".
                botaoColor(dom, isDom);
                botaoColor(seg, isSeg);
                botaoColor(ter, isTer);
                botaoColor(qua, isQua);
                botaoColor(qui, isQui);
                botaoColor(sex, isSex);
                botaoColor(sab, isSab);


                if (ativo == false) {
                    tvInativo.setVisibility(View.VISIBLE);
                }

                //Verifica se o foto já foi baixada
                try {

                    // The photo is looked up in the local database by the record's id_foto, which
                    // is where finalizaView stores it after a save.
                    funcoesDB db = new funcoesDB(this);

                    try {
                        // Takes the first row returned for the id. No row, a bad string or a
                        // decode error falls to the catch, leaving the placeholder image from
                        // onCreate.
                        alunoImagemData = Base64.decode(db.selectFotos(new String[]{jsonObject.getString("id_foto")})[0].getFoto(), Base64.DEFAULT);


                        if (alunoImagemData != null) {
                            Bitmap bmpFoto = BitmapFactory.decodeByteArray(alunoImagemData, 0, alunoImagemData.length);
                            imgFoto.setImageBitmap(bmpFoto);
                            // Cleared once shown, so the shown photo is not re-sent on save; only
                            // a photo returned by the editor is.
                            alunoImagemData = null;
                        } else {
                            imgFoto.setImageResource(R.drawable.adicionar_foto);
                        }

                    } catch (Exception e) {
                        alunoImagemData = null;
                    }


                } catch (IllegalArgumentException e) {
                    alunoImagemData = null;
                }

                try {
                    // Invalid Base64 leaves the signature null. A missing key throws JSONException
                    // instead and reaches msgErro.
                    assinaturaImagemData = Base64.decode(jsonObject.getString("assinaturaImagem"), Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    assinaturaImagemData = null;
                }

                // The dialog is dismissed here only when the load succeeded and the array was not
                // empty.
                progressDialog.dismiss();

            }

        } catch (JSONException e) {
            msgErro();
        }

    }

    /**
     * Validates in order: required Nome and Valor, then the certificate date, then the birth date.
     * It stops at the first failure with one alert, and otherwise starts gravaAluno while the
     * dialog stays up until finalizaView.
     */
    public void clickGravar(View view) {

        progressDialog.show();

        String[] nomes = {"Nome", "Valor"};
        List<EditText> texts = new ArrayList<>();
        texts.add(txtNome);
        texts.add(txtValor);

        // An empty string from verificaCampos is taken as passing; any other text is the message
        // already meant for the user.
        String msg = util.verificaCampos(texts, nomes, this);

        if (msg.equals("")) {
            // The masked date is complete at 10 characters. An empty field is accepted, but a
            // field holding 1 to 9 characters, for example 8, is rejected.
            if ((txtVencimentoAtestado.getText().length() > 0) && (txtVencimentoAtestado.getText().length() < 10)) {
                msg = "Data de vencimento do atestado incorreta, digite uma data válida";
                util.alertaMensagem(msg, "Atenção", this);
            }
        }
        if (msg.equals("")) {
            if ((txtDataNascimento.getText().length() > 0) && (txtDataNascimento.getText().length() < 10)) {
                msg = "Data de nascimento incorreta, digite uma data válida";
                util.alertaMensagem(msg, "Atenção", this);
            }
        }


        if (msg.equals("")) {

            String sAlunoImagem = "";

            // Non-null only when a new photo came back from the editor, so otherwise the image is
            // sent as an empty string.
            if (alunoImagemData != null) {

                try {
                    sAlunoImagem = Base64.encodeToString(alunoImagemData, Base64.NO_WRAP);
                } catch (Exception e) {
                }
            }


            // Each day flag is sent as "1" or "0", the same encoding atualizaCampos reads back.
            String sDom, sSeg, sTer, sQua, sQui, sSex, sSab;

            if (isDom == true) {
                sDom = "1";
            } else {
                sDom = "0";
            }

            if (isSeg == true) {
                sSeg = "1";
            } else {
                sSeg = "0";
            }

            if (isTer == true) {
                sTer = "1";
            } else {
                sTer = "0";
            }

            if (isQua == true) {
                sQua = "1";
            } else {
                sQua = "0";
            }

            if (isQui == true) {
                sQui = "1";
            } else {
                sQui = "0";
            }

            if (isSex == true) {
                sSex = "1";
            } else {
                sSex = "0";
            }

            if (isSab == true) {
                sSab = "1";
            } else {
                sSab = "0";
            }

            // Arguments are positional and must follow the constructor's order. The due day is
            // sent as spinner position + 1, so position 4 is sent as "5".
            new gravaAluno(txtNome.getText().toString(), txtRG.getText().toString(), txtProfissao.getText().toString(),
                    txtEndereco.getText().toString(), txtCep.getText().toString(), txtCidade.getText().toString(),
                    txtUF.getText().toString(), txtTelefone.getText().toString(), txtCelular.getText().toString(),
                    txtDataNascimento.getText().toString(), txtConvenio.getText().toString(), txtMedico.getText().toString(),
                    txtNomeAvisar.getText().toString(), txtTelefoneAvisar.getText().toString(), TVqtdDias.getText().toString(),
                    chkAtestado.isChecked() ? "1" : "0", "" + (spnDiaVencimento.getSelectedItemPosition() + 1), txtAltura.getText().toString(),
                    txtValor.getText().toString(), txtPeso.getText().toString(), sAlunoImagem, id_alunoTemp, sDom, sSeg,
                    sTer, sQua, sQui, sSex, sSab, txtVencimentoAtestado.getText().toString(), "" + atestadoVencido, id_usuario, url + "/api/alunoNovo/post").execute();

        } else {
            // Validation failed and its alert is already showing, so only the dialog needs
            // closing.
            progressDialog.dismiss();
        }
    }

    /**
     * Copies the form values at click time and POSTs them as one JSON object. id_aluno and
     * id_empresa are read from the activity when the task runs. The reply text, or an error text,
     * goes to finalizaView.
     */
    class gravaAluno extends AsyncTask<Void, String, String> {

        private String
                sNome, sRG, sProfissao, sEndereco, sCep, sCidade, sUF, sTelefone, sCelular, sDataNascimento,
                sConvenio, sMedico, sNomeAvisar, sTelefoneAvisar, sAltura, sValor, sPeso, salunoImagem,
                sDom, sSeg, sTer, sQua, sQui, sSex, sSab, sDataAtestado, sAtestadoVencido, id_usuario;
        private int sDiasPorSemana, sAtestado, sDiaVencimento;
        private Integer sId_alunoTemp;

        private String API_URL;

        public gravaAluno(String _txtNome,
                          String _txtRG,
                          String _txtProfissao,
                          String _txtEndereco,
                          String _txtCep,
                          String _txtCidade,
                          String _txtUF,
                          String _txtTelefone,
                          String _txtCelular,
                          String _txtDataNascimento,
                          String _txtConvenio,
                          String _txtMedico,
                          String _txtNomeAvisar,
                          String _txtTelefoneAvisar,
                          String _txtDiasPorSemana,
                          String _chkAtestado,
                          String _txtDiaVencimento,
                          String _txtAltura,
                          String _txtValor,
                          String _txtPeso,
                          String _alunoImagem,
                          Integer _id_alunoTemp,
                          String _Dom,
                          String _Seg,
                          String _Ter,
                          String _Qua,
                          String _Qui,
                          String _Sex,
                          String _Sab,
                          String _dataAtestado,
                          String _atestadoVencido,
                          String idUsuario,
                          String apiUrl) {

            sNome = _txtNome;
            sRG = _txtRG;
            sProfissao = _txtProfissao;
            sEndereco = _txtEndereco;
            sCep = _txtCep;
            sCidade = _txtCidade;
            sUF = _txtUF;
            sTelefone = _txtTelefone;
            sCelular = _txtCelular;
            sDataNascimento = _txtDataNascimento;
            sConvenio = _txtConvenio;
            sMedico = _txtMedico;
            sNomeAvisar = _txtNomeAvisar;
            sTelefoneAvisar = _txtTelefoneAvisar;
            // These three must be integer strings. DiasPorSemana comes from TVqtdDias, which
            // botaoColor and the day clicks keep numeric.
            sDiasPorSemana = Integer.parseInt(_txtDiasPorSemana);
            sAtestado = Integer.parseInt(_chkAtestado);
            sDiaVencimento = Integer.parseInt(_txtDiaVencimento);
            sAltura = _txtAltura;
            sValor = _txtValor;
            sPeso = _txtPeso;
            salunoImagem = _alunoImagem;
            sId_alunoTemp = _id_alunoTemp;
            sDom = _Dom;
            sSeg = _Seg;
            sTer = _Ter;
            sQua = _Qua;
            sQui = _Qui;
            sSex = _Sex;
            sSab = _Sab;
            sDataAtestado = _dataAtestado;
            sAtestadoVencido = _atestadoVencido;
            id_usuario = idUsuario;

            // An unchecked certificate never sends a date, whatever the date field holds.
            if (sAtestado == 0) {
                sDataAtestado = "";
            }

            API_URL = apiUrl;
        }

        /**
         * Builds and sends the JSON body, then reads the reply only on HTTP 200. A non-200 status,
         * an IOException or a JSONException returns a plain message instead; that message is not a
         * JSON array, so finalizaView shows msgErro for it.
         */
        protected String doInBackground(Void... params) {

            String url = API_URL;

            try {
                URL object = new URL(url);

                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");

                JSONObject jsonObject = new JSONObject();

                // id_aluno is 0 or less for a new student and the server's id after an earlier
                // save on this screen, so a second save goes to the same record.
                jsonObject.put("id_aluno", id_aluno);
                jsonObject.put("id_empresa", id_empresa);
                jsonObject.put("id_usuario", id_usuario);
                jsonObject.put("Nome", sNome);
                jsonObject.put("RG", sRG);
                jsonObject.put("Profissao", sProfissao);
                jsonObject.put("Endereco", sEndereco);
                jsonObject.put("Cep", sCep);
                jsonObject.put("Cidade", sCidade);
                jsonObject.put("UF", sUF);
                jsonObject.put("Telefone", sTelefone);
                jsonObject.put("Celular", sCelular);
                jsonObject.put("DataNascimento", sDataNascimento);
                jsonObject.put("Convenio", sConvenio);
                jsonObject.put("Medico", sMedico);
                jsonObject.put("avisarNome", sNomeAvisar);
                jsonObject.put("avisarTelefone", sTelefoneAvisar);
                jsonObject.put("DiasPorSemana", sDiasPorSemana);
                jsonObject.put("Atestado", sAtestado);
                jsonObject.put("DiaVencimento", sDiaVencimento);
                jsonObject.put("Altura", sAltura);
                jsonObject.put("Valor", sValor);
                jsonObject.put("Peso", sPeso);
                jsonObject.put("alunoImagem", salunoImagem);
                // The registration date is always sent empty.
                jsonObject.put("dataCadastro", "");
                jsonObject.put("id_alunoTemp", sId_alunoTemp);
                jsonObject.put("Dom", sDom);
                jsonObject.put("Seg", sSeg);
                jsonObject.put("Ter", sTer);
                jsonObject.put("Qua", sQua);
                jsonObject.put("Qui", sQui);
                jsonObject.put("Sex", sSex);
                jsonObject.put("Sab", sSab);
                jsonObject.put("dataAtestado", sDataAtestado);
                jsonObject.put("vencido", sAtestadoVencido);

                try {
//Grava Conteudo
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(jsonObject.toString());
                    wr.flush();
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    int HttpResult = con.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(con.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                        return sb.toString();
                    } else {

                        return "Erro de conexão, tente novamente";
                    }
                } finally {
                    con.disconnect();
                }
            } catch (IOException e) {

                return e.getMessage();
            } catch (JSONException je) {

                return je.getMessage();
            }

        }

        /**
         * Runs on the UI thread, so finalizaView can update views and start activities.
         */
        protected void onPostExecute(String response) {
            finalizaView(response);
        }

    }

    /**
     * Parses the save reply. Any parse failure shows msgErro, and the dialog is dismissed on every
     * path at the end.
     */
    public void finalizaView(String response) {
        try {

            JSONArray atualizaArray = new JSONArray(response);

            // The expected reply is ["ok", id_foto, id_aluno]. The returned student id is kept for
            // the next save and goes to the questionnaire. When a photo id is positive, the current
            // photo is cached locally under that id so atualizaCampos can find it later.
            if (atualizaArray.getString(0).equals("ok")) {

                // Both ids must be numeric strings; a non-numeric value throws
                // NumberFormatException, which the JSONException catch does not handle.
                int id_foto = Integer.parseInt(atualizaArray.getString(1));
                int id_alunoRetorno = Integer.parseInt(atualizaArray.getString(2));

                // A returned id of 0 or less ends the save without opening the questionnaire; only
                // the dialog is closed.
                if (id_alunoRetorno > 0) {
                    id_aluno = id_alunoRetorno;

                    if (id_foto > 0) {
                        funcoesDB db = new funcoesDB(mContext);

                        String sAlunoImagem = "";
                        try {
                            // Encodes the photo chosen in this session; when encoding fails the
                            // catch leaves an empty string to be stored.
                            sAlunoImagem = Base64.encodeToString(alunoImagemData, Base64.NO_WRAP);
                        } catch (Exception e) {
                            // Se for null
                        }

                        Fotos fotos = new Fotos(id_foto, sAlunoImagem);

                        try {
                            // A failed local insert is ignored, and the next load then just shows
                            // the placeholder.
                            db.insertFoto(fotos);
                        } catch (Exception e) {
                        }
                    }

                    // Request code 2: onActivityResult closes this screen when the questionnaire
                    // reports "inseriu" as "1".
                    Intent intent = new Intent(getBaseContext(), QuestionarioActivity.class);
                    Bundle params = new Bundle();

                    params.putInt("id_aluno", id_alunoRetorno);
                    params.putString("problemaCardiaco", problemaCardiaco);
                    params.putBoolean("quest1", quest1);
                    params.putBoolean("quest2", quest2);
                    params.putBoolean("quest3", quest3);
                    params.putBoolean("quest4", quest4);
                    params.putBoolean("quest5", quest5);
                    params.putBoolean("quest6", quest6);
                    params.putBoolean("quest7", quest7);
                    params.putByteArray("assinaturaImagem", getAssinaturaImagemData());

                    intent.putExtras(params);

                    startActivityForResult(intent, 2);
                }
            } else {
                // Any first element other than "ok" gets this generic alert with a no-op button.
                new AlertDialog.Builder(this)
                        .setTitle("Erro")
                        .setMessage("Ocorreu um erro, por favor tente novamente")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        } catch (JSONException e) {
            msgErro();
        }

        progressDialog.dismiss();
    }

    /**
     * Hands the current photo to EditImagemActivity through the "sessionImagemAluno" preference as
     * Base64 text, empty when there is none, and waits under request code 3. After a load the
     * field is null, so the editor starts empty.
     */
    public void clickFoto(View view) {

        Intent intent = new Intent(getBaseContext(), EditImagemActivity.class);

        String imagemDataString = "";

        if (alunoImagemData != null) {

            imagemDataString = Base64.encodeToString(alunoImagemData, Base64.NO_WRAP);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor edit = settings.edit();
        edit.putString("sessionImagemAluno", imagemDataString);
        edit.apply();

        startActivityForResult(intent, 3);
    }

    /**
     * Dispatches on the request code alone; the result code is ignored, and a null intent does
     * nothing. Each branch shows msgErro on any exception. That includes a missing "inseriu" key,
     * because getString then returns null and equals fails.
     */
    @Override
    protected void onActivityResult(int codigoTela, int resultado, Intent intent) {
        super.onActivityResult(codigoTela, resultado, intent);

        if (intent != null) {

            if (codigoTela == 3) {
                try {

                    Bundle params = intent.getExtras();

                    // The editor signals a save with gravou 1 and returns the image through the
                    // same preference key clickFoto wrote.
                    if ((params != null) && (params.getInt("gravou") == 1)) {
                        String imagemAlunoString = settings.getString("sessionImagemAluno", "");
                        if (!imagemAlunoString.equals("")) {

                            alunoImagemData = Base64.decode(imagemAlunoString, Base64.DEFAULT);

                            if (alunoImagemData != null) {
                                Bitmap bmpImagem = BitmapFactory.decodeByteArray(alunoImagemData, 0, alunoImagemData.length);
                                imgFoto.setImageBitmap(bmpImagem);
                            } else {
                                imgFoto.setImageResource(R.drawable.adicionar_foto);
                            }
                        }


                        // Clears the key so a stale image is not reused by a later editor session.
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putString("sessionImagemAluno", "");
                        edit.apply();
                    }
                } catch (Exception e) {
                    msgErro();
                }

            }

            // The questionnaire's "inseriu" "1" means the whole registration is done, so this
            // screen closes.
            if (codigoTela == 2) {
                try {
                    Bundle params = intent.getExtras();
                    if (params != null) {
                        if (params.getString("inseriu").equals("1")) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    msgErro();
                }

            }

            // A lesson was added in AulasSelectActivity, so the rows are reloaded.
            if (codigoTela == 5) {
                try {

                    Bundle params = intent.getExtras();
                    if (params != null) {
                        if (params.getString("inseriu").equals("1")) {
                            atualizaAulas();
                        }
                    }
                } catch (Exception e) {
                    msgErro();
                }
            }

        }

    }

    /**
     * Re-reads the provisional id from the preference key reset in onCreate, then lists lessons by
     * both ids. The same dialog-dismissing callback handles the reply.
     */
    public void atualizaAulas() {
        id_alunoTemp = Integer.parseInt(settings.getString("sessionIdAlunoProvisorio", "0"));
        new selectAulas(url + "/api/AlunoAula/get?id_empresa=" + id_empresa + "&id_aluno=" + id_aluno + "&id_alunoTemp=" + id_alunoTemp + "&id_usuario=" + id_usuario).execute();
    }

    /**
     * Same GET-and-read logic as GetWebApi: null on any failure, with the result passed to
     * atualizaCamposAula on the UI thread.
     */
    class selectAulas extends AsyncTask<Void, String, String> {
        private Exception exception;
        private String API_URL;

        public selectAulas(String apiUrl) {
            API_URL = apiUrl;
        }

        protected void onPreExecute() {

        }

        protected String doInBackground(Void... urls) {
            try {
                URL url = new URL(API_URL);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            atualizaCamposAula(response);
        }
    }

    /**
     * Sends the delete request as a GET. On an "ok" reply it reopens the dialog and reloads the
     * lessons, so the rows and aulasArray match the server again.
     */
    class deletaAula extends AsyncTask<Void, String, String> {
        private Exception exception;
        private String API_URL;
        private Context mContext;

        public deletaAula(String apiUrl, Context context) {
            API_URL = apiUrl;
            mContext = context;
        }

        protected void onPreExecute() {

        }

        protected String doInBackground(Void... urls) {
            try {
                URL url = new URL(API_URL);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
        }

        protected void onPostExecute(String response) {

            // Closed first because both branches below end either in an alert or in a new query
            // that reopens it.
            progressDialog.dismiss();

            try {

                if (response == null) {
                    throw new JSONException("Sem resposta");
                }
                JSONArray atualizaArray = new JSONArray(response);

                if (atualizaArray.getString(0).equals("ok")) {

                    progressDialog.show();

                    new selectAulas(url + "/api/AlunoAula/get?id_empresa=" + id_empresa + "&id_aluno=" + id_aluno + "&id_alunoTemp=" + id_alunoTemp + "&id_usuario=" + id_usuario).execute();

                } else {
                    msgErro();
                }

            } catch (JSONException e) {
                msgErro();
            }
        }
    }

    /**
     * Redraws the four lesson rows from the reply. It first clears them all so rows removed on the
     * server disappear. Element i fills row i; entries after the fourth have no case in the switch
     * and are not shown.
     */
    private void atualizaCamposAula(String response) {

        // Starting with only the "no lessons" row visible means an empty array or an error leaves
        // that state showing.
        noLinha.setVisibility(View.VISIBLE);
        linha1.setVisibility(View.GONE);
        linha2.setVisibility(View.GONE);
        linha3.setVisibility(View.GONE);
        linha4.setVisibility(View.GONE);

        separador1.setVisibility(View.GONE);
        separador2.setVisibility(View.GONE);
        separador3.setVisibility(View.GONE);

        tituloLinha1.setText("");
        subTituloLinha1.setText("");
        tituloLinha2.setText("");
        subTituloLinha2.setText("");
        tituloLinha3.setText("");
        subTituloLinha3.setText("");
        tituloLinha4.setText("");
        subTituloLinha4.setText("");


        try {

            // A failed query gives a null response, shown as an error.
            if (response == null) {
                throw new JSONException("Sem resposta");
            }
            // aulasArray is replaced only when parsing succeeds; on an error it keeps the previous
            // list.
            aulasArray = new JSONArray(response);

            for (int i = 0; i < aulasArray.length(); i++) {

                JSONObject jsonObject = new JSONObject(aulasArray.getString(i));

                String aula = jsonObject.getString("aula");
                String professor = jsonObject.getString("professor");

                switch (i) {
                    case 0:
                        tituloLinha1.setText(aula);
                        subTituloLinha1.setText("(com " + professor + ")");
                        noLinha.setVisibility(View.GONE);
                        linha1.setVisibility(View.VISIBLE);
                        break;
                    // Each row after the first also shows the separator above it. Example: two
                    // lessons show linha1, separador1 and linha2, with noLinha hidden.
                    case 1:
                        tituloLinha2.setText(aula);
                        subTituloLinha2.setText("(com " + professor + ")");
                        separador1.setVisibility(View.VISIBLE);
                        noLinha.setVisibility(View.GONE);
                        linha2.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tituloLinha3.setText(aula);
                        subTituloLinha3.setText("(com " + professor + ")");
                        separador2.setVisibility(View.VISIBLE);
                        noLinha.setVisibility(View.GONE);
                        linha3.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        tituloLinha4.setText(aula);
                        subTituloLinha4.setText("(com " + professor + ")");
                        separador3.setVisibility(View.VISIBLE);
                        noLinha.setVisibility(View.GONE);
                        linha4.setVisibility(View.VISIBLE);
                        break;
                }

            }

        } catch (JSONException e) {
            msgErro();
        }

        // Dismissed on every path, including errors, because both the initial load and the
        // post-delete reload wait on this.
        progressDialog.dismiss();
    }

    /**
     * Read by finalizaView to pass the loaded signature to the questionnaire.
     */
    public byte[] getAssinaturaImagemData() {
        return assinaturaImagemData;
    }

    public void setAssinaturaImagemData(byte[] _assinaturaImagemData) {
        assinaturaImagemData = _assinaturaImagemData;
    }

    /**
     * One generic alert shared by every failed request or parse on this screen.
     */
    public void msgErro() {
        util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);
    }

    public void editTextMasks() {
        /**
         * Método, cria as diversas máscaras para formatar EditTexts.
         */

        // RG
        TextWatcher maskRG = Mask.insert("##.###.###-#", txtRG);
        txtRG.addTextChangedListener(maskRG);

        // CEP
        TextWatcher maskCep = Mask.insert("#####-###", txtCep);
        txtCep.addTextChangedListener(maskCep);

        // Telefone
        TextWatcher maskTEL = Mask.insert("(##)#####-####", txtTelefone);
        txtTelefone.addTextChangedListener(maskTEL);

        // Celular
        TextWatcher maskCEL = Mask.insert("(##)#####-####", txtCelular);
        txtCelular.addTextChangedListener(maskCEL);

        // Data de Nascimento
        TextWatcher maskNascimento = Mask.insert("##/##/####", txtDataNascimento);
        txtDataNascimento.addTextChangedListener(maskNascimento);

        // Atestado
        TextWatcher maskAtestado = Mask.insert("##/##/####", txtVencimentoAtestado);
        txtVencimentoAtestado.addTextChangedListener(maskAtestado);

        // Telefone Avisar
        TextWatcher maskTELAvisar = Mask.insert("(##)#####-####", txtTelefoneAvisar);
        txtTelefoneAvisar.addTextChangedListener(maskTELAvisar);

        // Altura
        TextWatcher maskAltura = Mask.insert("#,##", txtAltura);
        txtAltura.addTextChangedListener(maskAltura);

        // Valor
        TextWatcher maskValor = new TextWatcher() {

            private String textoAntigo = "", caracteres = "";
            // Starts true, so the first change the field receives, such as the value set by
            // atualizaCampos, is let through unformatted and only turns the watcher on.
            private boolean isUpdating = true;
            private String caracteresFinais = "", textoFinal = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if (!isUpdating) {
                    textoAntigo = s.toString();
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                caracteres = s.toString();
                int contCaracteres = caracteres.length();
                caracteresFinais = "";
                textoFinal = "";

                // Skipped while the watcher's own setText is in progress, so the reformatted text
                // is not processed again.
                if (!isUpdating) {

                    // Remove a máscara atual, se tiver.
                    for (int i = 0; i < contCaracteres; i++) {
                        String c = caracteres.substring(i, i + 1);
                        String regexStr = "^[0-9]*$";
                        if (c.trim().matches(regexStr)) {
                            caracteresFinais = caracteresFinais + c;
                        }
                    }

                    if (caracteresFinais.length() >= 3) {

                        int cont = caracteresFinais.length();
                        textoFinal = caracteresFinais.substring(0, cont - 2) + "," + caracteresFinais.substring(cont - 2);

                    } else {
                        textoFinal = caracteresFinais;
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The setText below re-enters this watcher; that nested afterTextChanged sees true
                // and flips the flag back to false, ready for the next user edit. The cursor is
                // then moved to the end.
                if (isUpdating) {
                    isUpdating = false;
                } else {
                    isUpdating = true;
                    txtValor.setText(textoFinal);
                    txtValor.setSelection(txtValor.length());
                }
            }
        };

        txtValor.addTextChangedListener(maskValor);
    }

    /**
     * Toggles Sunday. Deselecting lowers the count here; selecting leaves the count to botaoColor,
     * which adds one for a true flag. Example: with 2 days, selecting gives 3, and deselecting
     * goes back to 2.
     */
    public void clickDom(View view) {

        if (isDom == true) {
            isDom = false;
            qtdDias--;
            TVqtdDias.setText("" + qtdDias);
        } else {
            isDom = true;
        }

        botaoColor(dom, isDom);

    }

    /**
     * Monday toggle with the same count handling as clickDom.
     */
    public void clickSeg(View view) {

        if (isSeg == true) {
            isSeg = false;
            qtdDias--;
            TVqtdDias.setText("" + qtdDias);
        } else {
            isSeg = true;
        }

        botaoColor(seg, isSeg);

    }

    /**
     * Tuesday toggle; the count rises only inside botaoColor.
     */
    public void clickTer(View view) {

        if (isTer == true) {
            isTer = false;
            qtdDias--;
            TVqtdDias.setText("" + qtdDias);
        } else {
            isTer = true;
        }

        botaoColor(ter, isTer);

    }

    /**
     * Wednesday toggle; deselection decrements before the colour change.
     */
    public void clickQua(View view) {

        if (isQua == true) {
            isQua = false;
            qtdDias--;
            TVqtdDias.setText("" + qtdDias);
        } else {
            isQua = true;
        }

        botaoColor(qua, isQua);

    }

    /**
     * Thursday toggle, following the clickDom pattern.
     */
    public void clickQui(View view) {

        if (isQui == true) {
            isQui = false;
            qtdDias--;
            TVqtdDias.setText("" + qtdDias);
        } else {
            isQui = true;
        }

        botaoColor(qui, isQui);

    }

    /**
     * Friday toggle, following the clickDom pattern.
     */
    public void clickSex(View view) {

        if (isSex == true) {
            isSex = false;
            qtdDias--;
            TVqtdDias.setText("" + qtdDias);
        } else {
            isSex = true;
        }

        botaoColor(sex, isSex);

    }

    /**
     * Saturday toggle, following the clickDom pattern.
     */
    public void clickSab(View view) {

        if (isSab == true) {
            isSab = false;
            qtdDias--;
            TVqtdDias.setText("" + qtdDias);
        } else {
            isSab = true;
        }

        botaoColor(sab, isSab);

    }

    /**
     * Animates the button's background and text for 100 ms toward the selected or deselected
     * colours. It also adds one to qtdDias when chk is true and then always rewrites the label, so
     * callers must never add to the count themselves.
     */
    public void botaoColor(final Button btn, boolean chk) {

        if (chk == true) {
            CASelected = ValueAnimator.ofObject(new ArgbEvaluator(),
                    getResources().getColor(R.color.colorButtonWeekDeselected),
                    getResources().getColor(R.color.colorButtonWeek));

            CASelected.setDuration(100);

            CASelected.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // The listener captures btn, so each animation keeps painting its own button
                    // even after the fields point to newer animators.
                    btn.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });

            CASelectedText = ValueAnimator.ofObject(new ArgbEvaluator(),
                    getResources().getColor(R.color.colorButtonWeekTextDeselected),
                    getResources().getColor(R.color.colorButtonWeekText));

            CASelectedText.setDuration(100);

            CASelectedText.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    btn.setTextColor((Integer) animator.getAnimatedValue());
                }
            });

            CASelected.start();
            CASelectedText.start();

        } else {

            CADeselected = ValueAnimator.ofObject(new ArgbEvaluator(),
                    getResources().getColor(R.color.colorButtonWeek),
                    getResources().getColor(R.color.colorButtonWeekDeselected));

            CADeselected.setDuration(100);

            CADeselected.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    btn.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });

            CADeselectedText = ValueAnimator.ofObject(new ArgbEvaluator(),
                    getResources().getColor(R.color.colorButtonWeekText),
                    getResources().getColor(R.color.colorButtonWeekTextDeselected));

            CADeselectedText.setDuration(100);

            CADeselectedText.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    btn.setTextColor((Integer) animator.getAnimatedValue());
                }
            });

            CADeselected.start();
            CADeselectedText.start();
        }

        // Counting happens here so that loading flags and clicking a day share one increment path.
        if (chk == true) {
            qtdDias = qtdDias + 1;
        }

        TVqtdDias.setText("" + qtdDias);
    }

    public void clickAdicionarAula(View view) {

        // The screen has only four lesson rows, which is why more lessons are blocked. aulasArray
        // is set only after the first lesson query returns; until then it counts as empty.
        if (aulasArray != null && aulasArray.length() >= 4) {

            util.alertaMensagem("Não é possível adicionar mais aulas, limite de 4 aulas por aluno", "Atenção", this);

        } else {

            // Request code 5: a positive "inseriu" in the result triggers atualizaAulas. This
            // replaces the intent field that onCreate set.
            intent = new Intent(view.getContext(), AulasSelectActivity.class);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * position is the row index, 0 to 3, which matches the aulasArray order used by
     * atualizaCamposAula. The server key id_AlunoAulaProfessor identifies the link to delete. A
     * bad element shows msgErro.
     */
    public void deletaAlunoInPosition(int position) {
        progressDialog.show();
        try {
            JSONObject alunoAulaProfessor = new JSONObject(aulasArray.getString(position));

            new deletaAula(url + "/api/AlunoAula/aulaDelete?id_empresa=" + id_empresa + "&id_aluno_aula_professor=" + alunoAulaProfessor.get("id_AlunoAulaProfessor") + "&id_usuario=" + id_usuario, this).execute();
        } catch (JSONException e) {
            msgErro();
        }
    }

    /**
     * Row 1 maps to aulasArray index 0.
     */
    public void clickExcluir_linha1(View view) {
        deletaAlunoInPosition(0);

    }

    /**
     * Row 2 maps to aulasArray index 1.
     */
    public void clickExcluir_linha2(View view) {

        deletaAlunoInPosition(1);
    }

    /**
     * Row 3 maps to aulasArray index 2.
     */
    public void clickExcluir_linha3(View view) {

        deletaAlunoInPosition(2);
    }

    /**
     * Row 4 maps to aulasArray index 3.
     */
    public void clickExcluir_linha4(View view) {

        deletaAlunoInPosition(3);
    }

    /**
     * Undoes the expired-certificate view set by atualizaCampos and clears the old date. The save
     * then sends vencido "0", and the new date must be either complete (10 characters) or empty to
     * pass clickGravar. The field stays editable only while chkAtestado is checked.
     */
    public void clickRenovarAtestado(View view) {

        tvVenceEm.setVisibility(View.VISIBLE);
        txtVencimentoAtestado.setVisibility(View.VISIBLE);
        txtVencimentoAtestado.setText("");
        tvVencido.setVisibility(View.GONE);
        rl_btnAtestado.setVisibility(View.GONE);
        atestadoVencido = 0;
    }

}
