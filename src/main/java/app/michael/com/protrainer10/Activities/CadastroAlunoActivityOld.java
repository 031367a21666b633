/*
 * Edits or creates one student record through a web API. The form covers personal data, a
 * seven-question health questionnaire, a medical certificate date, training weekdays, a photo, a
 * signature and up to four linked classes. onCreate reads the base URL and session ids from
 * default shared preferences and binds the views. When the intent carries an id_aluno above 0 it
 * loads the record with GetWebApi, and in both modes it loads the linked classes with selectAulas.
 * Each AsyncTask fetches in the background, then hands the raw body to an activity method on the
 * UI thread (atualizaCampos, atualizaCamposAula, finalizaView); that method parses a JSON array
 * and treats a null body as an error. Child screens for the photo, the signature and the class
 * picker report back through onActivityResult with request codes 3, 1 and 5.
 */
package app.michael.com.protrainer10.Activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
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
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.michael.com.protrainer10.Extras.Mask;
import app.michael.com.protrainer10.Extras.funcoesDB;
import app.michael.com.protrainer10.Model.Fotos;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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

public class CadastroAlunoActivityOld extends AppCompatActivity {
    private Toolbar mToolbar;
    private SharedPreferences settings;
    /**
     * True for a new student; onCreate sets it to false when the intent carries an id_aluno above
     * 0.
     */
    private boolean insert;
    private String id_usuario;
    private String id_empresa;
    private EditText txtNome, txtRG, txtProfissao, txtEndereco, txtCep, txtCidade, txtUF, txtTelefone, txtCelular, txtDataNascimento,
     txtConvenio, txtMedico, txtNomeAvisar, txtTelefoneAvisar, txtAltura, txtValor, txtPeso, txtProblemaCardiaco,
            txtEmailAssinatura, txtSenhaAssinatura, txtVencimentoAtestado;
    private Button dom, seg, ter, qua, qui, sex, sab;
    /**
     * Selected state of each weekday button. botaoColor keeps qtdDias equal to the number of true
     * flags, and clickGravar sends each flag as "1" or "0".
     */
    private boolean isDom = false, isSeg =  false, isTer = false, isQua = false, isQui = false, isSex = false, isSab = false;
    private TextView TVqtdDias, dataCadastro, tvInativo, tvVenceEm, tvVencido;
    /**
     * Questionnaire boxes Q1 to Q7 and the certificate box; every one is saved as "1" when checked
     * and "0" otherwise.
     */
    private CheckBox chkQ1, chkQ2, chkQ3, chkQ4, chkQ5, chkQ6, chkQ7, chkAtestado;
    /**
     * chkAlterado holds the questionnaire box whose change opened the warning dialog, so the
     * dialog buttons know which box to act on.
     */
    private CheckBox chkMostrarAssinatura, chkAlterado;
    private RelativeLayout rl_btnAtestado, linha1, linha2, linha3, linha4, noLinha;
    private LinearLayout layoutAssinatura, layoutMostrarAssinatura, layoutLogin;
    private ImageView imgAssinatura, imgFoto;
    /**
     * id_aluno is 0 for a new student. id_alunoTemp is a provisional id sent with class requests
     * and with the save; onCreate sets it to 0 and atualizaAulas reloads it from the
     * sessionIdAlunoProvisorio preference.
     */
    private Integer id_alunoTemp, id_aluno;
    private Intent intent;
    private Bundle params;
    /**
     * Raw image bytes for the signature and the student photo. A null value means no image, and
     * clickGravar then sends an empty string for it.
     */
    private byte[] assinaturaImagemData, alunoImagemData;
    private ProgressDialog progressDialog;
    /**
     * Number of selected weekdays. botaoColor raises it when a day is selected and each weekday
     * click handler lowers it when a day is deselected. TVqtdDias shows this count and it is saved
     * as DiasPorSemana.
     */
    private int qtdDias;
    private Spinner spnDiaVencimento;
    private List<String> listDiaVcto;
    /**
     * 1 while the loaded certificate is flagged as expired and not yet renewed, otherwise 0; the
     * save sends it as "vencido".
     */
    private int atestadoVencido;
    private AlertDialog alertaQuestionario;

    /**
     * While mostraPerguntaQuestionario is true, changing any questionnaire box opens
     * alertaQuestionario. It becomes true when a signature is loaded or captured, and false when
     * the user agrees to erase the signature.
     */
    private boolean mostraPerguntaQuestionario, ativo;

    private Context mContext;

    private util util;

    /**
     * Base URL read from the sessionUrl preference; every API path in this class is appended to
     * it.
     */
    private String url;

    /**
     * aulasArray is the last class list parsed from the server. Its positions map to the four rows
     * on screen, and it drives both deletion by row and the four-class limit.
     */
    private JSONArray atualizaArray, aulasArray;

    private View separador1, separador2, separador3;

    private TextView tituloLinha1, tituloLinha2, tituloLinha3, tituloLinha4,
            subTituloLinha1, subTituloLinha2, subTituloLinha3, subTituloLinha4;

    private JSONObject alunoObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the form. In edit mode it starts the record load, and it always starts the class
        // load. The progress dialog shown below stays up until one of those loads finishes, or it
        // is closed at once for a new student.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cadastro_aluno);

        mostraPerguntaQuestionario = false;
        mContext = this;

        util = new util();

        // Desabilita teclado ao abrir aplicação
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Closed by atualizaCampos, by atualizaCamposAula, or in the else branch below when there
        // is no record to load.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");
        progressDialog.show();

        // Missing keys fall back to an empty base URL and to ids of "0", which are then placed as
        // they are into every request URL.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        mToolbar = (Toolbar) findViewById(R.id.tb_main_aluno);
        mToolbar.setTitle("Cadastrar Aluno");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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
        txtProblemaCardiaco = (EditText) findViewById(R.id.txtProblemaCardiaco);
        chkQ1 = (CheckBox) findViewById(R.id.chkQ1);
        chkQ2 = (CheckBox) findViewById(R.id.chkQ2);
        chkQ3 = (CheckBox) findViewById(R.id.chkQ3);
        chkQ4 = (CheckBox) findViewById(R.id.chkQ4);
        chkQ5 = (CheckBox) findViewById(R.id.chkQ5);
        chkQ6 = (CheckBox) findViewById(R.id.chkQ6);
        chkQ7 = (CheckBox) findViewById(R.id.chkQ7);
        chkAtestado = (CheckBox) findViewById(R.id.chkAtestado);
        dataCadastro = (TextView) findViewById(R.id.tvDataCadastro);

        chkMostrarAssinatura = (CheckBox) findViewById(R.id.chkMostrarAssinatura);
        layoutAssinatura = (LinearLayout) findViewById(R.id.layoutAssinatura);
        layoutMostrarAssinatura = (LinearLayout) findViewById(R.id.layoutMostrarAssinatura);
        layoutLogin = (LinearLayout) findViewById(R.id.layoutLogin);
        txtEmailAssinatura = (EditText) findViewById(R.id.txtEmailAssinatura);
        txtSenhaAssinatura = (EditText) findViewById(R.id.txtSenhaAssinatura);
        imgAssinatura = (ImageView) findViewById(R.id.imgAssinatura);
        imgFoto = (ImageView) findViewById(R.id.imgFoto);
        tvInativo = (TextView) findViewById(R.id.tvInativo);

        imgFoto.setImageResource(R.drawable.adicionar_foto);

        // qtdDias must be 0 before the botaoColor calls below. They only add for selected days, so
        // with every flag false they just write "0" to TVqtdDias.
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
        isSeg =  false;
        isTer = false;
        isQua = false;
        isQui = false;
        isSex = false;
        isSab = false;

        // Called with false here, so each button runs the fade toward the deselected colours and
        // the count stays 0.
        botaoColor(dom, isDom);
        botaoColor(seg, isSeg);
        botaoColor(ter, isTer);
        botaoColor(qua, isQua);
        botaoColor(qui, isQui);
        botaoColor(sex, isSex);
        botaoColor(sab, isSab);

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

        // The certificate date starts disabled; the chkAtestado listener and atualizaCampos enable
        // it only while the certificate box is checked.
        txtVencimentoAtestado.setEnabled(false);

        // Pre-fills the signature login with the current session user; the password is still typed
        // by hand.
        txtEmailAssinatura.setText(settings.getString("sessionUsuario", ""));

        // Due-day choices are 1 to 28. The spinner position is the day minus one, so day 10 sits
        // at position 9, and clickGravar adds 1 back when saving.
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

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listDiaVcto);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnDiaVencimento.setAdapter(dataAdapter);
        // Position 0 means the due day defaults to day 1 until a loaded record says otherwise.
        spnDiaVencimento.setSelection(0, true);

        intent = getIntent();
        params = intent.getExtras();
        // The caller must supply id_aluno. A value above 0 switches to edit mode and fetches that
        // record; 0 means a new student.
        id_aluno = params.getInt("id_aluno");
        insert = true;

        if (id_aluno > 0) {
            insert = false;

            new GetWebApi(url + "/api/aluno/get?id_empresa=" + id_empresa + "&id_aluno=" + id_aluno + "&id_usuario=" + id_usuario).execute();
        } else {
            progressDialog.dismiss();
        }

        // Resets the provisional id to "0" on each open, so atualizaAulas reads 0 unless something
        // writes a new value after this point.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sessionIdAlunoProvisorio", "0");
        editor.apply();

        id_alunoTemp = 0;
        // Classes are loaded in both modes; for a new student both id_aluno and id_alunoTemp are 0
        // in this first request.
        new selectAulas(url + "/api/AlunoAula/get?id_empresa=" + id_empresa + "&id_aluno=" + id_aluno + "&id_alunoTemp=" + id_alunoTemp + "&id_usuario=" + id_usuario).execute();

        // The warning dialog must exist before the questionnaire listeners are attached, because
        // those listeners show it.
        criaAlerta();

        // Each of the seven questionnaire boxes gets the same listener, which records the box,
        // asks about the signature when needed and handles the Q1 cardiac field.
        setCheckBox(chkQ1);
        setCheckBox(chkQ2);
        setCheckBox(chkQ3);
        setCheckBox(chkQ4);
        setCheckBox(chkQ5);
        setCheckBox(chkQ6);
        setCheckBox(chkQ7);

        // Checking the box shows the login form. The signature area itself appears only after
        // loginWebApi gets "ok". Unchecking hides both.
        chkMostrarAssinatura.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutLogin.setVisibility(View.VISIBLE);
                    layoutAssinatura.setVisibility(View.GONE);
                } else {
                    layoutLogin.setVisibility(View.GONE);
                    layoutAssinatura.setVisibility(View.GONE);
                }
            }
        });

        // The certificate date can be typed only while the certificate box is checked; gravaAluno
        // also blanks the date when the box is off.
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

        editTextMasks();
    }

    /**
     * Fills the form from the first element of the JSON array returned by /api/aluno/get. A
     * missing key makes getString throw JSONException, which ends in msgErro. An empty array
     * leaves the form untouched.
     */
    private void atualizaCampos(String response) {
        try {
            // A failed load gives a null response, shown as an error like a body that is not JSON.
            if (response == null) {
                throw new JSONException("Sem resposta");
            }
            Log.i("1", response);
            atualizaArray = new JSONArray(response);

            if (atualizaArray.length() > 0) {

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
                // This server value is shown only briefly. The botaoColor calls below overwrite
                // TVqtdDias with qtdDias, which counts the true day flags: with dom, qua and sex
                // set, it shows 3.
                TVqtdDias.setText(jsonObject.getString("diasPorSemana"));

                // diaVencimento must be 1 to 28 to match the spinner; a due day of 5 selects
                // position 4.
                int diaVcto = Integer.parseInt(jsonObject.getString("diaVencimento"));

                spnDiaVencimento.setSelection(diaVcto - 1, true);

                txtAltura.setText(jsonObject.getString("altura"));
                txtValor.setText(jsonObject.getString("valor"));
                txtPeso.setText(jsonObject.getString("peso"));
                txtProblemaCardiaco.setText(jsonObject.getString("problemaCardiaco"));

                // These setChecked calls run before this method sets mostraPerguntaQuestionario to
                // true, so filling the boxes does not open the questionnaire warning. A change to
                // Q1 still reaches its listener and toggles the cardiac field.
                chkQ1.setChecked(jsonObject.getString("questao1").equals("1"));
                chkQ2.setChecked(jsonObject.getString("questao2").equals("1"));
                chkQ3.setChecked(jsonObject.getString("questao3").equals("1"));
                chkQ4.setChecked(jsonObject.getString("questao4").equals("1"));
                chkQ5.setChecked(jsonObject.getString("questao5").equals("1"));
                chkQ6.setChecked(jsonObject.getString("questao6").equals("1"));
                chkQ7.setChecked(jsonObject.getString("questao7").equals("1"));
                chkAtestado.setChecked(jsonObject.getString("atestado").equals("1"));
                // Set directly as well, because setChecked fires the chkAtestado listener only
                // when the state actually changes.
                txtVencimentoAtestado.setEnabled(jsonObject.getString("atestado").equals("1"));

                ativo = jsonObject.getString("ativo").equals("1");
                dataCadastro.setText("Aluno desde " + jsonObject.getString("dataCadastro"));

                // Se estiver vencido bloquear vencimento atestado
                if (Integer.parseInt(jsonObject.getString("vencido")) == 1) {
                    // An expired certificate hides the date and its label, and shows the expired
                    // notice and the renew button. atestadoVencido stays 1 until
                    // clickRenovarAtestado resets it.
                    tvVenceEm.setVisibility(View.GONE);
                    txtVencimentoAtestado.setVisibility(View.GONE);
                    tvVencido.setVisibility(View.VISIBLE);
                    rl_btnAtestado.setVisibility(View.VISIBLE);
                    atestadoVencido = 1;
                }

                // The flags are set first; each botaoColor call then animates its button and adds
                // 1 to qtdDias for each selected day.
                isDom = jsonObject.getString("dom").equals("1");
                isSeg =  jsonObject.getString("seg").equals("1");
                isTer = jsonObject.getString("ter").equals("1");
                isQua = jsonObject.getString("qua").equals("1");
                isQui = jsonObject.getString("qui").equals("1");
                isSex = jsonObject.getString("sex").equals("1");
                isSab = jsonObject.getString("sab").equals("1");

                botaoColor(dom, isDom);
                botaoColor(seg, isSeg);
                botaoColor(ter, isTer);
                botaoColor(qua, isQua);
                botaoColor(qui, isQui);
                botaoColor(sex, isSex);
                botaoColor(sab, isSab);

                if (!ativo) {
                    tvInativo.setVisibility(View.VISIBLE);
                }

                try {
                    // The photo is looked up in the local database by the record's id_foto and
                    // decoded from Base64. Any failure in the inner block is swallowed, so
                    // alunoImagemData keeps its earlier value.
                    funcoesDB db = new funcoesDB(this);

                    try {
                        alunoImagemData = Base64.decode(db.selectFotos(new String[]{jsonObject.getString("id_foto")})[0].getFoto(), Base64.DEFAULT);
                        Bitmap bmpFoto = BitmapFactory.decodeByteArray(alunoImagemData, 0, alunoImagemData.length);
                        imgFoto.setImageBitmap(bmpFoto);
                    } catch (Exception e) {
                        // Se der erro não encontrou foto.
                    }
                } catch (IllegalArgumentException e) {
                    alunoImagemData = null;
                }

                try {
                    //Pegar a imagem da assinatura do aluno e carregar no elemento visual
                    assinaturaImagemData = Base64.decode(jsonObject.getString("assinaturaImagem"), Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    assinaturaImagemData = null;
                }

                // A loaded signature switches the screen to the "show signature" state and turns
                // on the warning before questionnaire edits. An empty one means no signature.
                if (assinaturaImagemData != null && assinaturaImagemData.length > 0) {
                    mostraPerguntaQuestionario = true;
                    layoutAssinatura.setVisibility(View.GONE);
                    layoutLogin.setVisibility(View.GONE);
                    layoutMostrarAssinatura.setVisibility(View.VISIBLE);
                    Bitmap bmpAssinatura = BitmapFactory.decodeByteArray(assinaturaImagemData, 0, assinaturaImagemData.length);
                    // getWidth() is the view's measured width at this moment. The height follows
                    // the fixed 560:256 ratio. The image was hidden until now, so before the next
                    // layout its width is still 0; the bitmap is then shown as it is.
                    int wd = imgAssinatura.getWidth();
                    int ht = (int) (wd / 2.1875f);
                    Bitmap b = wd > 0 ? Bitmap.createScaledBitmap(bmpAssinatura, wd, ht, false) : bmpAssinatura;
                    imgAssinatura.setImageBitmap(b);
                }

                // Redraws the photo from alunoImagemData, or falls back to the add-photo
                // placeholder when there is none.
                if (alunoImagemData != null) {
                    Bitmap bmpFoto = BitmapFactory.decodeByteArray(alunoImagemData, 0, alunoImagemData.length);
                    imgFoto.setImageBitmap(bmpFoto);
                } else {
                    imgFoto.setImageResource(R.drawable.adicionar_foto);
                }

                // The cardiac problem field is tied to question 1 and visible only while Q1 is
                // checked.
                if (chkQ1.isChecked()) {
                    txtProblemaCardiaco.setVisibility(View.VISIBLE);
                } else {
                    txtProblemaCardiaco.setVisibility(View.GONE);
                }

                // The dialog is dismissed only when the array held a record.
                progressDialog.dismiss();
            }
        } catch (JSONException e) {
            msgErro();
        }
    }

    /**
     * Builds the questionnaire warning once. "Sim" erases the signature and shows the signing
     * area, and "Não" puts the changed box back.
     */
    private void criaAlerta() {
        alertaQuestionario = new AlertDialog.Builder(this)
                .setTitle("ATENÇÃO")
                .setMessage("Você está prestes a editar o questionário, por razões de segurança a assinatura atual será apagada e será necessário que o aluno assine novamente. Deseja continuar?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Clearing the flag stops further questionnaire edits from asking again
                        // until a new signature is loaded or captured.
                        mostraPerguntaQuestionario = false;
                        assinaturaImagemData = null;
                        imgAssinatura.setImageDrawable(null);
                        layoutAssinatura.setVisibility(View.VISIBLE);
                        layoutLogin.setVisibility(View.GONE);
                        layoutMostrarAssinatura.setVisibility(View.GONE);

                        // Only Q1 controls a dependent field, so only its new state needs to be
                        // re-applied to the cardiac field.
                        if (chkAlterado == chkQ1) {
                            if (chkAlterado.isChecked()) {
                                txtProblemaCardiaco.setVisibility(View.VISIBLE);
                            } else {
                                txtProblemaCardiaco.setVisibility(View.GONE);
                            }
                        }
                    }
                })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Flips the changed box back to the state it had before the user touched
                        // it, so the signed answers stay as they were.
                        if (chkAlterado.isChecked()) {
                            chkAlterado.setChecked(false);
                        } else {
                            chkAlterado.setChecked(true);
                        }
                    }
                })
                .create();
    }

    /**
     * Attaches the shared questionnaire listener to one box; the box is captured as final so the
     * listener can compare it with chkQ1.
     */
    private void setCheckBox(final CheckBox chk) {
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Recorded before the dialog is shown, so whichever button is pressed acts on this
                // box.
                chkAlterado = chk;

                if (mostraPerguntaQuestionario) {
                    alertaQuestionario.show();
                }

                // The Q1 cardiac field updates at once, even while the warning dialog is still
                // open.
                if (chk == chkQ1) {
                    if (chk.isChecked()) {
                        txtProblemaCardiaco.setVisibility(View.VISIBLE);
                    } else {
                        txtProblemaCardiaco.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Posts the typed e-mail and password to /api/Usuario/login. The reply is handled in
     * loginWebApi.onPostExecute, which reveals the signature area on "ok".
     */
    public void clickVerAssinatura(View view) {
        progressDialog.show();

        new loginWebApi(url + "/api/Usuario/login", this, txtEmailAssinatura.getText().toString(), txtSenhaAssinatura.getText().toString()).execute();

        progressDialog.dismiss();
    }

    /**
     * The up arrow closes the screen without saving; every menu item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Handles the save reply, a JSON array of a status and a photo id. For example, ["ok","42"]
     * caches the photo under id 42 and closes the screen, ["ok","0"] just closes it, and any other
     * status shows an error dialog and keeps the form open.
     */
    public void finalizaView(String response) {
        try {
            if (response == null) {
                throw new JSONException("Sem resposta");
            }
            JSONArray atualizaArray = new JSONArray(response);

            String resposta = atualizaArray.getString(0);
            int id_foto = Integer.parseInt(atualizaArray.getString(1));

            if (resposta.equals("ok")) {
                if (id_foto > 0) { // Apenas será inserido localmente se inseriu no servidor antes e retornou o ID da foto
                    // Insere dados localmente
                    funcoesDB db = new funcoesDB(mContext);

                    // With no photo the encode throws and an empty string is cached under the
                    // returned id.
                    String sAlunoImagem = "";
                    try {
                        sAlunoImagem = Base64.encodeToString(alunoImagemData, Base64.NO_WRAP);
                    } catch (Exception e) {
                        // não encontrou foto -> string vazia.
                    }

                    Fotos fotos = new Fotos(id_foto, sAlunoImagem);

                    try {
                        // A failed local insert is ignored and the screen still closes.
                        db.insertFoto(fotos);
                    } catch (Exception e) { // Ignora erro ao inserir a foto
                    }
                }

                finish();
            } else {
                new android.app.AlertDialog.Builder(this)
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

        // Runs on every path, including errors, so the dialog opened by clickGravar is always
        // closed here.
        progressDialog.dismiss();
    }

    /**
     * Validates, serialises and posts the form. Nome and Valor are required through
     * util.verificaCampos, and an empty returned message means they passed. The progress dialog
     * stays open until finalizaView.
     */
    public void clickGravar(View view) {
        progressDialog.show();

        String[] nomes = new String[]{"Nome", "Valor"};
        List<EditText> texts = new ArrayList<>();

        texts.add(txtNome);
        texts.add(txtValor);

        String msg = util.verificaCampos(texts, nomes, this);

        // A date is 10 characters under the ##/##/#### mask, so a partly typed one such as
        // "12/03/20" (8 characters) is rejected while an empty one passes. Each check runs only
        // while msg is still empty, so at most one of the two date alerts shows.
        if (msg.equals("") && txtVencimentoAtestado.getText().length() > 0 && txtVencimentoAtestado.getText().length() < 10) {
            msg = "Data de vencimento do atestado incorreta, digite uma data válida";
            util.alertaMensagem(msg, "Atenção", this);
        }

        if (msg.equals("") && txtDataNascimento.getText().length() > 0 && txtDataNascimento.getText().length() < 10) {
            msg = "Data de nascimento incorreta, digite uma data válida";
            util.alertaMensagem(msg, "Atenção", this);
        }

        if (msg.equals("")) {
            // Cadastrar Aluno

            if (!chkQ1.isChecked()) {
                // A hidden cardiac answer is cleared so it is not saved when Q1 is unchecked.
                txtProblemaCardiaco.setText("");
            }

            String sAlunoImagem = "";
            try {
                // A null photo makes the encode throw, leaving the empty string.
                sAlunoImagem = Base64.encodeToString(alunoImagemData, Base64.NO_WRAP);
            } catch (Exception e) {
                // não encontrou foto -> string vazia.
            }

            String sAssinaturaImagem = "";

            // A null signature makes the decode throw and leaves the empty string. Otherwise the
            // image is rescaled to 560x256, and assinaturaImagemData is replaced by the PNG bytes,
            // so a second save starts from the rescaled copy.
            try {
                // Redimensiona a imagem da assinatura
                Bitmap bmpAssinatura = BitmapFactory.decodeByteArray(assinaturaImagemData, 0, assinaturaImagemData.length);
                int wd = 560;
                int ht = 256;
                Bitmap b = Bitmap.createScaledBitmap(bmpAssinatura, wd, ht, false);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, stream); // formato PNG mantem transparencia
                assinaturaImagemData = stream.toByteArray();

                sAssinaturaImagem = Base64.encodeToString(assinaturaImagemData, Base64.NO_WRAP);
            } catch (Exception e) {
                // assinatura -> string vazia.
            }

            // Weekday flags become "1" or "0" strings for the request body.
            String sDom, sSeg, sTer, sQua, sQui, sSex, sSab;

            if (isDom) {
                sDom = "1";
            } else {
                sDom = "0";
            }

            if (isSeg) {
                sSeg = "1";
            } else {
                sSeg = "0";
            }

            if (isTer) {
                sTer = "1";
            } else {
                sTer = "0";
            }

            if (isQua) {
                sQua = "1";
            } else {
                sQua = "0";
            }

            if (isQui) {
                sQui = "1";
            } else {
                sQui = "0";
            }

            if (isSex) {
                sSex = "1";
            } else {
                sSex = "0";
            }

            if (isSab) {
                sSab = "1";
            } else {
                sSab = "0";
            }

            // Each question and the certificate box go as "1" or "0", the due day as spinner
            // position plus one, and the day count as the TVqtdDias text. gravaAluno parses these
            // to int in its constructor, still on this thread.
            new gravaAluno(txtNome.getText().toString(),
                    txtRG.getText().toString(),
                    txtProfissao.getText().toString(),
                    txtEndereco.getText().toString(),
                    txtCep.getText().toString(),
                    txtCidade.getText().toString(),
                    txtUF.getText().toString(),
                    txtTelefone.getText().toString(),
                    txtCelular.getText().toString(),
                    txtDataNascimento.getText().toString(),
                    txtConvenio.getText().toString(),
                    txtMedico.getText().toString(),
                    txtNomeAvisar.getText().toString(),
                    txtTelefoneAvisar.getText().toString(),
                    TVqtdDias.getText().toString(),
                    (chkAtestado.isChecked() ? "1" : "0"),
                    (spnDiaVencimento.getSelectedItemPosition() + 1) + "",
                    txtAltura.getText().toString(),
                    txtValor.getText().toString(),
                    txtPeso.getText().toString(),
                    txtProblemaCardiaco.getText().toString(),
                    (chkQ1.isChecked() ? "1" : "0"),
                    (chkQ2.isChecked() ? "1" : "0"),
                    (chkQ3.isChecked() ? "1" : "0"),
                    (chkQ4.isChecked() ? "1" : "0"),
                    (chkQ5.isChecked() ? "1" : "0"),
                    (chkQ6.isChecked() ? "1" : "0"),
                    (chkQ7.isChecked() ? "1" : "0"),
                    sAssinaturaImagem,
                    sAlunoImagem,
                    id_alunoTemp,
                    sDom,
                    sSeg,
                    sTer,
                    sQua,
                    sQui,
                    sSex,
                    sSab,
                    txtVencimentoAtestado.getText().toString(),
                    atestadoVencido + "",
                    url + "/api/aluno/post",
                    id_usuario).execute();
        } else {
            // Validation failed; the alert was already shown, so only the dialog needs closing.
            progressDialog.dismiss();
        }
    }

    public void clickFoto(View view) {
        // Hands the current photo to EditImagemActivity through the sessionImagemAluno preference
        // rather than the intent, as Base64 text, or an empty string when there is no photo.
        Intent intent = new Intent(getBaseContext(), EditImagemActivity.class);

        String imagemDataString = "";
        if (alunoImagemData != null) {
            imagemDataString = Base64.encodeToString(alunoImagemData, Base64.NO_WRAP);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        editor = settings.edit();
        editor.putString("sessionImagemAluno", imagemDataString);
        editor.apply();

        // Request code 3 routes the result to the photo branch of onActivityResult.
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int codigoTela, int resultado, Intent intent) {
        super.onActivityResult(codigoTela, resultado, intent);

        if (intent != null) {

            if (codigoTela == 3) {
                try {
                    Bundle params = intent.getExtras();

                    if (params != null) {
                        // Only a reported save ("gravou" equal to 1) reads the edited image back;
                        // an empty preference leaves the current photo as is.
                        if (params.getInt("gravou") == 1) {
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

                            // The shared preference is emptied after use; clickFoto writes it
                            // again before each edit.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("sessionImagemAluno", "");
                            editor.apply();
                        }
                    }
                } catch (Exception e) {
                    msgErro();
                }
            }

            if (codigoTela == 1) {
                try {
                    Bundle params = intent.getExtras();

                    if (params != null) {
                        // The signature comes back as raw bytes in the result bundle; a null value
                        // leaves the screen unchanged.
                        assinaturaImagemData = params.getByteArray("assinaturaImagemRetorno");

                        if (assinaturaImagemData != null) {
                            mostraPerguntaQuestionario = true;
                            // Checking the box fires its listener, which shows the login and hides
                            // the signing area. The visibility lines below run afterwards and
                            // override that, leaving the signing area and the signature preview
                            // visible.
                            chkMostrarAssinatura.setChecked(true);
                            layoutAssinatura.setVisibility(View.VISIBLE);
                            layoutLogin.setVisibility(View.GONE);
                            layoutMostrarAssinatura.setVisibility(View.VISIBLE);
                            Bitmap bmpAssinatura = BitmapFactory.decodeByteArray(assinaturaImagemData, 0, assinaturaImagemData.length);
                            imgAssinatura.setImageBitmap(bmpAssinatura);
                        }
                    }
                } catch (Exception e) {
                    msgErro();
                }
            }

            if (codigoTela == 5) {
                try {
                    Bundle params = intent.getExtras();

                    if (params != null) {
                        // A missing "inseriu" key gives null, the equals call then throws, and the
                        // catch turns it into msgErro.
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
     * Re-reads the provisional id from preferences and reloads the class list with it. The value
     * is "0" unless something has written a new one since onCreate.
     */
    public void atualizaAulas() {
        id_alunoTemp = Integer.parseInt(settings.getString("sessionIdAlunoProvisorio", "0"));
        new selectAulas(url + "/api/AlunoAula/get?id_empresa=" + id_empresa + "&id_aluno=" + id_aluno + "&id_alunoTemp=" + id_alunoTemp + "&id_usuario=" + id_usuario).execute();
    }

    /**
     * Signature bytes as currently held; clickAssinar passes them to the signature pad.
     */
    public byte[] getAssinaturaImagemData() {
        return this.assinaturaImagemData;
    }

    public void setAssinaturaImagemData(byte[] _assinaturaImagemData) {
        this.assinaturaImagemData = _assinaturaImagemData;
    }

    public void clickAssinar(View view) {
        // Opens the signature pad with the current signature, if any. The new one comes back
        // through request code 1.
        Intent intent = new Intent(view.getContext(), AssinaturaActivity.class);
        Bundle params = new Bundle();
        params.putByteArray("assinaturaImagem", this.getAssinaturaImagemData());
        intent.putExtras(params);
        startActivityForResult(intent, 1);
    }

    /**
     * Generic error alert used by every failing load, parse and save path.
     */
    public void msgErro() {
        util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);
    }

    /**
     * Attaches input masks to the formatted fields. The two date masks yield 10 characters, the
     * length that clickGravar checks, and txtValor gets its own money formatter.
     */
    public void editTextMasks() {
        // Insere máscara ao campo de RG
        TextWatcher maskRG = Mask.insert("##.###.###-#", txtRG);
        txtRG.addTextChangedListener(maskRG);

        // Insere máscara ao campo de Cep
        TextWatcher maskCep = Mask.insert("#####-###", txtCep);
        txtCep.addTextChangedListener(maskCep);

        // Insere máscara ao campo de Telefone
        TextWatcher maskTEL = Mask.insert("(##)#####-####", txtTelefone);
        txtTelefone.addTextChangedListener(maskTEL);

        // Insere máscara ao campo de Celular
        TextWatcher maskCEL = Mask.insert("(##)#####-####", txtCelular);
        txtCelular.addTextChangedListener(maskCEL);

        // Insere máscara ao campo de Data de Nascimento
        TextWatcher maskNascimento = Mask.insert("##/##/####", txtDataNascimento);
        txtDataNascimento.addTextChangedListener(maskNascimento);

        // Insere máscara ao campo de Vencimento do Atestado
        TextWatcher maskAtestado = Mask.insert("##/##/####", txtVencimentoAtestado);
        txtVencimentoAtestado.addTextChangedListener(maskAtestado);

        // Insere máscara ao campo de Telefone Avisar
        TextWatcher maskTELAvisar = Mask.insert("(##)#####-####", txtTelefoneAvisar);
        txtTelefoneAvisar.addTextChangedListener(maskTELAvisar);

        // Insere máscara ao campo de Altura
        TextWatcher maskAltura = Mask.insert("#,##", txtAltura);
        txtAltura.addTextChangedListener(maskAltura);

        // Reformats the value field as digits with a comma before the last two. Writing the result
        // calls the watcher again, and isUpdating makes that nested pass do nothing but reset the
        // flag.
        txtValor.addTextChangedListener(new TextWatcher() {
            private String textoAntigo = "";
            private String caracteres = "";
            // Starts true, so the very first text change, including one made by atualizaCampos,
            // passes through unformatted and only flips the flag to false.
            private boolean isUpdating = true;
            private String caracteresFinais = "";
            private String textoFinal = "";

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

                // Keeps only digits, in order. For example, "12,345" becomes "12345" and then
                // "123,45"; fewer than three digits, such as "12", stay as typed without a comma.
                if (!isUpdating) {
                    for (int i = 0; i < contCaracteres; i++) {
                        String c = caracteres.substring(i, i + 1);

                        // Verifica se é um número, apenas se for armazenar variável
                        String regexStr = "^[0-9]*$";

                        if (c.trim().matches(regexStr)) {
                            caracteresFinais = caracteresFinais + c;
                        }
                    }
                    if (caracteresFinais.length() >= 3) {
                        int cont = caracteresFinais.length();

                        // The comma goes before the last two digits: "1000" gives "10,00".
                        textoFinal = caracteresFinais.substring(0, cont - 2) + ',' + caracteresFinais.substring(cont - 2);
                    } else {
                        textoFinal = caracteresFinais;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The nested call caused by setText below lands in this branch and ends the cycle;
                // the cursor is then moved to the end of the new text.
                if (isUpdating) {
                    isUpdating = false;
                } else {
                    isUpdating = true;
                    txtValor.setText(textoFinal);
                    txtValor.setSelection(txtValor.length());
                }
            }
        });
    }

    /**
     * Each weekday handler works the same way. Deselecting lowers qtdDias here and shows it.
     * Selecting only sets the flag, and botaoColor then adds the day to the count.
     */
    public void clickDom(View view) {
        if (isDom) {
            isDom = false;
            qtdDias--;
            TVqtdDias.setText(qtdDias + "");
        } else {
            isDom = true;
        }
        botaoColor(dom, isDom);
    }

    public void clickSeg(View view) {
        if (isSeg) {
            isSeg = false;
            qtdDias--;
            TVqtdDias.setText(qtdDias + "");
        } else {
            isSeg = true;
        }
        botaoColor(seg, isSeg);
    }

    public void clickTer(View view) {
        if (isTer) {
            isTer = false;
            qtdDias--;
            TVqtdDias.setText(qtdDias + "");
        } else {
            isTer = true;
        }
        botaoColor(ter, isTer);
    }

    public void clickQua(View view) {
        if (isQua) {
            isQua = false;
            qtdDias--;
            TVqtdDias.setText(qtdDias + "");
        } else {
            isQua = true;
        }
        botaoColor(qua, isQua);
    }

    public void clickQui(View view) {
        if (isQui) {
            isQui = false;
            qtdDias--;
            TVqtdDias.setText(qtdDias + "");
        } else {
            isQui = true;
        }
        botaoColor(qui, isQui);
    }

    public void clickSex(View view) {
        if (isSex) {
            isSex = false;
            qtdDias--;
            TVqtdDias.setText(qtdDias + "");
        } else {
            isSex = true;
        }
        botaoColor(sex, isSex);
    }

    public void clickSab(View view) {
        if (isSab) {
            isSab = false;
            qtdDias--;
            TVqtdDias.setText(qtdDias + "");
        } else {
            isSab = true;
        }
        botaoColor(sab, isSab);
    }

    /**
     * Each botaoColor call replaces these with fresh animators, so they hold only the animators
     * created most recently.
     */
    private ValueAnimator CASelected = null;
    private ValueAnimator CASelectedText = null;

    private ValueAnimator CADeselected = null;
    private ValueAnimator CADeselectedText = null;

    /**
     * Fades a weekday button's background and text colours over 100 ms, toward the selected
     * colours when chk is true and toward the deselected ones otherwise. It also adds 1 to qtdDias
     * when chk is true and always writes the count to TVqtdDias.
     */
    public void botaoColor(final Button btn, boolean chk) {
        if (chk) {
            CASelected = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.colorButtonWeekDeselected),
                    getResources().getColor(R.color.colorButtonWeek));
            CASelected.setDuration(100);
            CASelected.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    btn.setBackgroundColor((int) animator.getAnimatedValue());
                }
            });

            CASelectedText = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.colorButtonWeekTextDeselected),
                    getResources().getColor(R.color.colorButtonWeekText));
            CASelectedText.setDuration(100);
            CASelectedText.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    btn.setTextColor((int) animator.getAnimatedValue());
                }
            });
            CASelected.start();
            CASelectedText.start();
        } else {

            CADeselected = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.colorButtonWeek),
                    getResources().getColor(R.color.colorButtonWeekDeselected));
            CADeselected.setDuration(100);
            CADeselected.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    btn.setBackgroundColor((int) animator.getAnimatedValue());
                }
            });

            CADeselectedText = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.colorButtonWeekText),
                    getResources().getColor(R.color.colorButtonWeekTextDeselected));
            CADeselectedText.setDuration(100);
            CADeselectedText.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    btn.setTextColor((int) animator.getAnimatedValue());
                }
            });
            CADeselected.start();
            CADeselectedText.start();
        }

        // Only selection counts here. Deselection is subtracted by the click handlers before they
        // call this method, so a select followed by a deselect returns the count to where it was.
        if (chk) {
            qtdDias++;
        }

        TVqtdDias.setText(qtdDias + "");
    }

    public void clickAdicionarAula(View view) {
        // The limit matches the four rows available on screen. A list that has not loaded yet
        // (null) does not block adding.
        if (aulasArray == null || aulasArray.length() < 4) {
            intent = new Intent(view.getContext(), AulasSelectActivity.class);
            // Request code 5 returns here through onActivityResult, which reloads the list when a
            // class was inserted.
            startActivityForResult(intent, 5);
        } else {
            util.alertaMensagem("Não é possível adicionar mais aulas, limite de 4 aulas por aluno", "Atenção", this);
        }
    }

    /**
     * Redraws the class rows from the /api/AlunoAula/get reply. All rows are hidden and cleared
     * first, then up to four are filled in order. On a null body or bad JSON the rows stay
     * cleared, the error alert shows, and aulasArray keeps its previous value when the failure
     * comes before it is reassigned.
     */
    private void atualizaCamposAula(String response) {

        // Esconde e apaga todas as linhas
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
            if (response == null) {
                throw new JSONException("Sem resposta");
            }
            aulasArray = new JSONArray(response);

            for (int i = 0; i < aulasArray.length(); i++) {
                JSONObject jsonObject = new JSONObject(aulasArray.getString(i));

                String aula = jsonObject.getString("aula");
                String professor = jsonObject.getString("professor");

                // Row k+1 shows the class and its teacher, and separator k appears from the second
                // row on. With two classes, rows 1 and 2 and separator 1 are visible and the
                // empty-list notice is hidden. Entries past the fourth are ignored.
                switch (i) {
                    case 0:
                        tituloLinha1.setText(aula);
                        subTituloLinha1.setText("(com " + professor + ")");
                        noLinha.setVisibility(View.GONE);
                        linha1.setVisibility(View.VISIBLE);
                        break;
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
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            msgErro();
        }

        // Closes the dialog opened in onCreate, in deletaAula or in deletaAlunoInPosition.
        progressDialog.dismiss();
    }

    /**
     * Deletes the class shown at the given row. The position indexes aulasArray, and the entry's
     * id_AlunoAulaProfessor goes into the delete URL; a position past the end throws JSONException
     * and shows the error alert.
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
     * The four row delete buttons map to positions 0 to 3 of aulasArray.
     */
    public void clickExcluir_linha1(View view) {
        deletaAlunoInPosition(0);
    }

    public void clickExcluir_linha2(View view) {
        deletaAlunoInPosition(1);
    }

    public void clickExcluir_linha3(View view) {
        deletaAlunoInPosition(2);
    }

    public void clickExcluir_linha4(View view) {
        deletaAlunoInPosition(3);
    }

    /**
     * Renewing reverses the expired state set by atualizaCampos: the empty date field is shown
     * again, the notice and the button are hidden, and atestadoVencido is set back to 0 so the
     * save no longer reports the certificate as expired.
     */
    public void clickRenovarAtestado(View view) {
        tvVenceEm.setVisibility(View.VISIBLE);
        txtVencimentoAtestado.setVisibility(View.VISIBLE);
        txtVencimentoAtestado.setText("");
        tvVencido.setVisibility(View.GONE);
        rl_btnAtestado.setVisibility(View.GONE);
        atestadoVencido = 0;
    }

    /**
     * Sends the class delete as a plain GET and returns the body, with a newline after each line.
     * Any failure is logged and returns null.
     */
    class deletaAula extends AsyncTask<Void, String, String> {
        private Exception exception;
        private String API_URL;
        private Context mContext;

        public deletaAula(String apiUrl, Context context) {
            API_URL = apiUrl;
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            String response = null;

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
                    response = stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            }

            return response;
        }

        protected void onPostExecute(String response) {
            // The dialog is closed first and reopened only when a reload follows;
            // atualizaCamposAula closes it again after the new list is drawn.
            progressDialog.dismiss();
            try {
                if (response == null) {
                    throw new JSONException("Sem resposta");
                }
                JSONArray retornoArray = new JSONArray(response);

                String retorno = retornoArray.getString(0);

                // Only the first array element is checked; "ok" refreshes the class list with the
                // same ids, and anything else shows the error alert.
                if (retorno.equals("ok")) {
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
     * Fetches the class list with a GET and passes the body, or null on any failure, to
     * atualizaCamposAula on the UI thread.
     */
    class selectAulas extends AsyncTask<Void, String, String> {
        private Exception exception;
        private String API_URL;

        public selectAulas(String apiUrl) {
            API_URL = apiUrl;
        }

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            String response = null;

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
                    response = stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            }

            return response;
        }

        protected void onPostExecute(String response) {
            atualizaCamposAula(response);
        }
    }

    /**
     * Posts the e-mail and password as a JSON object and reads the body only on HTTP 200. The
     * reply array's first element chooses the outcome: "ok" reveals the signature area, "erro"
     * means bad credentials, and anything else shows the error alert.
     */
    class loginWebApi extends AsyncTask<Void, String, String> {
        private Exception exception;
        private String API_URL, email, senha;
        private Context mContext;

        public loginWebApi(String apiUrl, Context context, String emailUsuario, String senhaUsuario) {
            API_URL = apiUrl;
            mContext = context;

            email = emailUsuario;
            senha = senhaUsuario;
        }

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            String responseData = null;

            try {
                URL object = new URL(API_URL);

                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("usuario", email);
                jsonObject.put("senha", senha);

                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(jsonObject.toString());
                wr.flush();

                try {
                    StringBuilder sb = new StringBuilder();

                    // Any other status leaves responseData null, which onPostExecute turns into
                    // msgErro.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));

                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();

                        responseData = sb.toString();
                    }
                } finally {
                    con.disconnect();
                }
            } catch (IOException e) {
                msgErro();
            } catch (JSONException e) {
            }

            return responseData;
        }

        protected void onPostExecute(String response) {
            try {
                if (response == null) {
                    throw new JSONException("Sem resposta");
                }
                JSONArray retornoArray = new JSONArray(response);

                String retorno = retornoArray.getString(0);

                if (retorno.equals("ok")) {
                    // A successful login swaps the login form for the signing area.
                    layoutLogin.setVisibility(View.GONE);
                    layoutAssinatura.setVisibility(View.VISIBLE);

                    progressDialog.dismiss();
                } else if (retorno.equals("erro")) {
                    progressDialog.dismiss();
                    new android.app.AlertDialog.Builder(mContext)
                            .setTitle("Atenção")
                            .setMessage("Usuário ou senha inválidos")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(R.drawable.logo_50)
                            .show();
                } else {
                    progressDialog.dismiss();
                    msgErro();
                }
            } catch (JSONException e) {
                msgErro();

                progressDialog.dismiss();
            }
        }
    }

    /**
     * Posts the whole form to /api/aluno/post as one JSON object and passes the reply to
     * finalizaView. The constructor copies the values on the calling thread, so later edits to the
     * form do not change what is sent.
     */
    class gravaAluno extends AsyncTask<Void, String, String> {
        private String sNome, sRG, sProfissao, sEndereco, sCep, sCidade, sUF, sTelefone, sCelular,
                sDataNascimento, sConvenio, sMedico, sNomeAvisar, sTelefoneAvisar, sAltura, sValor,
                sPeso, sProblemaCardiaco, sassinaturaImagem, salunoImagem, sDom, sSeg, sTer, sQua,
                sQui, sSex, sSab, sDataAtestado, sAtestadoVencido, id_usuario;
        private int sDiasPorSemana, sAtestado, sDiaVencimento, sQ1, sQ2, sQ3, sQ4, sQ5, sQ6, sQ7;
        private Integer sId_alunoTemp;

        private String API_URL;

        public gravaAluno(String nome,
                          String rg,
                          String profissao,
                          String endereco,
                          String cep,
                          String cidade,
                          String uf,
                          String telefone,
                          String celular,
                          String dataNascimento,
                          String convenio,
                          String medico,
                          String nomeAvisar,
                          String telefoneAvisar,
                          String diasPorSemana,
                          String atestado,
                          String diaVencimento,
                          String altura,
                          String valor,
                          String peso,
                          String problemaCardiaco,
                          String questao1,
                          String questao2,
                          String questao3,
                          String questao4,
                          String questao5,
                          String questao6,
                          String questao7,
                          String assinaturaImagem,
                          String alunoImagem,
                          Integer idAlunoTemp,
                          String dom,
                          String seg,
                          String ter,
                          String qua,
                          String qui,
                          String sex,
                          String sab,
                          String dataAtestado,
                          String atestadoVencido,
                          String apiUrl,
                          String idUsuario) {
            sNome = nome;
            sRG = rg;
            sProfissao = profissao;
            sEndereco = endereco;
            sCep = cep;
            sCidade = cidade;
            sUF = uf;
            sTelefone = telefone;
            sCelular = celular;
            sDataNascimento = dataNascimento;
            sConvenio = convenio;
            sMedico = medico;
            sNomeAvisar = nomeAvisar;
            sTelefoneAvisar = telefoneAvisar;
            // These parseInt calls need numeric strings: the day count text and the "1"/"0" flags
            // built in clickGravar.
            sDiasPorSemana = Integer.parseInt(diasPorSemana);
            sAtestado = Integer.parseInt(atestado);
            sDiaVencimento = Integer.parseInt(diaVencimento);
            sAltura = altura;
            sValor = valor;
            sPeso = peso;
            sProblemaCardiaco = problemaCardiaco;
            sQ1 = Integer.parseInt(questao1);
            sQ2 = Integer.parseInt(questao2);
            sQ3 = Integer.parseInt(questao3);
            sQ4 = Integer.parseInt(questao4);
            sQ5 = Integer.parseInt(questao5);
            sQ6 = Integer.parseInt(questao6);
            sQ7 = Integer.parseInt(questao7);
            sassinaturaImagem = assinaturaImagem;
            salunoImagem = alunoImagem;
            sId_alunoTemp = idAlunoTemp;
            sDom = dom;
            sSeg = seg;
            sTer = ter;
            sQua = qua;
            sQui = qui;
            sSex = sex;
            sSab = sab;
            sDataAtestado = dataAtestado;
            sAtestadoVencido = atestadoVencido;
            this.id_usuario = idUsuario;

            // With the certificate box off, no date is sent, whatever the date field holds.
            if (sAtestado == 0) {
                sDataAtestado = "";
            }

            API_URL = apiUrl;
        }

        protected String doInBackground(Void... params) {
            String responseData = null;

            try {
                URL object = new URL(API_URL);

                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");

                JSONObject jsonObject = new JSONObject();

                // id_aluno and id_empresa are read from the activity when the task runs; id_aluno
                // is 0 for a new student.
                jsonObject.put("id_aluno", id_aluno);
                jsonObject.put("id_empresa", id_empresa);
                jsonObject.put("id_usuario", this.id_usuario);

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
                jsonObject.put("ProblemaCardiaco", sProblemaCardiaco);

                jsonObject.put("questao1", sQ1);
                jsonObject.put("questao2", sQ2);
                jsonObject.put("questao3", sQ3);
                jsonObject.put("questao4", sQ4);
                jsonObject.put("questao5", sQ5);
                jsonObject.put("questao6", sQ6);
                jsonObject.put("questao7", sQ7);

                jsonObject.put("assinaturaImagem", sassinaturaImagem);
                jsonObject.put("alunoImagem", salunoImagem);

                // Sent empty on every save.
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

                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(jsonObject.toString());
                wr.flush();

                try {
                    StringBuilder sb = new StringBuilder();

                    // The body is read only on HTTP 200; any other status or an IOException leaves
                    // responseData null, and finalizaView shows msgErro for it.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));

                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();

                        responseData = sb.toString();
                    }
                } finally {
                    con.disconnect();
                }
            } catch (IOException e) {
            } catch (JSONException e) {
            }

            return responseData;
        }

        /**
         * Runs on the UI thread, where finalizaView may close the screen.
         */
        protected void onPostExecute(String response) {
            finalizaView(response);
        }
    }

    /**
     * Fetches one student record with a GET and hands the body, or null on any failure, to
     * atualizaCampos.
     */
    class GetWebApi extends AsyncTask<Void, String, String> {
        private Exception exception;
        private String API_URL;

        public GetWebApi(String apiUrl) {
            API_URL = apiUrl;
        }

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            String response = null;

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
                    response = stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            }

            return response;
        }

        protected void onPostExecute(String response) {
            atualizaCampos(response);
        }
    }
}
