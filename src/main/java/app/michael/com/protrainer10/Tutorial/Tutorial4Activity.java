/*
 * Collects a new student's name, fee, height, weight, payment day, training weekdays and medical
 * certificate on one screen, keeps the student's class list in step with the server, and posts the
 * whole record as JSON. The base URL and ids read from shared preferences in onCreate are built
 * into every request. Three AsyncTask inner classes do the network work off the main thread and
 * hand their replies back on it: selectAulas loads classes into aulasArray and up to four
 * on-screen rows, deletaAula removes one class and then reloads, and gravaAluno posts the student
 * and passes the reply to finalizaView. The weekday buttons toggle one boolean per day and a
 * shared day counter through botaoColor, and clickSeguinte reads both when the form is sent.
 * Adding a class opens a picker screen with request code 5, and an insert reported back triggers a
 * reload.
 */
package app.michael.com.protrainer10.Tutorial;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.michael.com.protrainer10.Activities.AulasSelectActivity;
import app.michael.com.protrainer10.Activities.InicioActivity;
import app.michael.com.protrainer10.Extras.Mask;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.MainActivity;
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

public class Tutorial4Activity extends AppCompatActivity implements PostInterface {

    /**
     * Used only to launch the class picker in clickAdicionarAula; onReturnPost and finalizaView
     * build their own local intents.
     */
    private Intent intent;
    /**
     * One dialog shared by every request on this screen. Delete, reload and save show it, and
     * atualizaCamposAula, finalizaView and the deletaAula handler close it.
     */
    private ProgressDialog progressDialog;

    /**
     * Read once in onCreate from the default preferences and concatenated into every request URL;
     * the two ids are also sent in the save body.
     */
    private String url;
    private String id_empresa;
    private String id_usuario;

    private EditText txtNome;
    /**
     * Offers the days 1 to 28; clickSeguinte sends the selected position plus one, not the item
     * text.
     */
    private Spinner spnDiaVencimento;
    private EditText txtAltura;
    private EditText txtValor;
    private EditText txtPeso;
    private CheckBox chkAtestado;
    /**
     * Shows qtdDias. clickSeguinte sends this text and gravaAluno parses it back with
     * Integer.parseInt, so it must always hold a plain number.
     */
    private TextView TVqtdDias;
    /**
     * Number of selected weekdays. The click handlers decrement it when a day is deselected, and
     * botaoColor increments it when a day is selected.
     */
    private int qtdDias;
    /**
     * Starts at 0 and is not changed anywhere in this class; it goes into the class-list URLs and
     * into the save body as "id_aluno".
     */
    private Integer id_aluno;
    /**
     * Starts at 0 and is replaced from the "sessionIdAlunoProvisorio" preference in atualizaAulas;
     * it is sent in the class-list URLs and in the save body.
     */
    private Integer id_alunoTemp;

    private Button dom;
    private Button seg;
    private Button ter;
    private Button qua;
    private Button qui;
    private Button sex;
    private Button sab;

    /**
     * One flag per weekday, paired with the Button of the same abbreviation; clickSeguinte turns
     * each into "1" or "0".
     */
    private boolean isDom = false;
    private boolean isSeg = false;
    private boolean isTer = false;
    private boolean isQua = false;
    private boolean isQui = false;
    private boolean isSex = false;
    private boolean isSab = false;

    /**
     * botaoColor builds new animators on every call and stores them here, so these fields hold
     * only the most recent pair for each direction.
     */
    private android.animation.ValueAnimator CASelected;
    private android.animation.ValueAnimator CASelectedText;
    private android.animation.ValueAnimator CADeselected;
    private android.animation.ValueAnimator CADeselectedText;

    /**
     * Rows for up to four classes, filled in order by atualizaCamposAula.
     */
    private RelativeLayout linha1;
    private RelativeLayout linha2;
    private RelativeLayout linha3;
    private RelativeLayout linha4;

    /**
     * Placeholder row, visible only while no class row is filled.
     */
    private RelativeLayout noLinha;

    /**
     * Each separator is shown together with the row after it: separador1 with row 2, separador2
     * with row 3, separador3 with row 4.
     */
    private View separador1;
    private View separador2;
    private View separador3;

    private TextView subTituloLinha1;
    private TextView subTituloLinha2;
    private TextView subTituloLinha3;
    private TextView subTituloLinha4;

    private TextView tituloLinha1;
    private TextView tituloLinha2;
    private TextView tituloLinha3;
    private TextView tituloLinha4;

    private TextView tvVenceEm;
    private EditText txtVencimentoAtestado;
    private TextView tvVencido;

    private RelativeLayout rl_btnAtestado;
    /**
     * Set to 0 in onCreate and not changed anywhere else in this class, so the save body always
     * carries "0" as "vencido".
     */
    private int atestadoVencido;

    /**
     * Holds the strings "1" to "28"; index i holds i + 1, which matches the position-plus-one
     * value clickSeguinte sends.
     */
    private List<String> listDiaVcto;
    /**
     * Starts as an empty array so the limit check in clickAdicionarAula and the index lookups for
     * deletion work before the first load finishes.
     */
    private JSONArray aulasArray = new JSONArray();

    private SharedPreferences settings;
    /**
     * The field has the same name as its class, so every util call in this file goes through this
     * instance.
     */
    private util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial4);

        util = new util();

        // When a key is missing, getString returns the second argument, so the screen still builds
        // its URLs before any session has been stored.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "http://www.fitness-app.example"); // getting String
        id_empresa = settings.getString("sessionId_empresa", "1"); // getting String
        id_usuario = settings.getString("sessionId_usuario", "1"); // getting String


        // Keeps the soft keyboard closed when the screen opens, even though the name field can
        // take focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");

        //EditTexts e Spinner
        txtNome = (EditText)findViewById(R.id.txtNome);
        spnDiaVencimento = (Spinner)findViewById(R.id.spnDiaVencimento);
        txtAltura = (EditText)findViewById(R.id.txtAltura);
        txtValor = (EditText)findViewById(R.id.txtValor);
        txtPeso = (EditText)findViewById(R.id.txtPeso);
        chkAtestado = (CheckBox)findViewById(R.id.chkAtestado);
        // The counter must be 0 before the botaoColor calls below; they all pass false, so it
        // stays 0 and TVqtdDias shows "0".
        qtdDias = 0;
        TVqtdDias = (TextView)findViewById(R.id.qtd_dias);

        //Buttons
        dom = (Button)findViewById(R.id.btnDom);
        seg = (Button)findViewById(R.id.btnSeg);
        ter = (Button)findViewById(R.id.btnTer);
        qua = (Button)findViewById(R.id.btnQua);
        qui = (Button)findViewById(R.id.btnQui);
        sex = (Button)findViewById(R.id.btnSex);
        sab = (Button)findViewById(R.id.btnSab);

        // With every flag false, each botaoColor call runs the deselect fade, so all seven buttons
        // start in the deselected colors.
        isDom = false;
        isSeg = false;
        isTer = false;
        isQua = false;
        isQui = false;
        isSex = false;
        isSab = false;
        botaoColor(dom,isDom);
        botaoColor(seg,isSeg);
        botaoColor(ter,isTer);
        botaoColor(qua,isQua);
        botaoColor(qui,isQui);
        botaoColor(sex,isSex);
        botaoColor(sab,isSab);

        //Linhas Aulas
        noLinha = (RelativeLayout)findViewById(R.id.view_no_linha);

        linha1 = (RelativeLayout)findViewById(R.id.view_linha1);
        linha2 = (RelativeLayout)findViewById(R.id.view_linha2);
        linha3 = (RelativeLayout)findViewById(R.id.view_linha3);
        linha4 = (RelativeLayout)findViewById(R.id.view_linha4);

        // Separadores
        separador1 = (View)findViewById(R.id.separador1);
        separador2 = (View)findViewById(R.id.separador2);
        separador3 = (View)findViewById(R.id.separador3);

        // Titulos
        tituloLinha1 = (TextView)findViewById(R.id.tituloLinha1);
        tituloLinha2 = (TextView)findViewById(R.id.tituloLinha2);
        tituloLinha3 = (TextView)findViewById(R.id.tituloLinha3);
        tituloLinha4 = (TextView)findViewById(R.id.tituloLinha4);

        // Sub Titulos
        subTituloLinha1 = (TextView)findViewById(R.id.subTituloLinha1);
        subTituloLinha2 = (TextView)findViewById(R.id.subTituloLinha2);
        subTituloLinha3 = (TextView)findViewById(R.id.subTituloLinha3);
        subTituloLinha4 = (TextView)findViewById(R.id.subTituloLinha4);

        // Vencimento Atestado
        tvVenceEm = (TextView)findViewById(R.id.tvVenceEm);
        txtVencimentoAtestado = (EditText)findViewById(R.id.txtVencimentoAtestado);
        tvVencido = (TextView)findViewById(R.id.tvVencido);
        rl_btnAtestado = (RelativeLayout)findViewById(R.id.rl_btnAtestado);
        atestadoVencido = 0;
        // The date field stays disabled until the certificate box is checked; the listener below
        // switches it.
        txtVencimentoAtestado.setEnabled(false);

        // Combo Dia Vencimento
        listDiaVcto = new ArrayList<String>();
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

        // The adapter shows the strings as they are; only the selected position is read back
        // later.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listDiaVcto);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDiaVencimento.setAdapter(dataAdapter);
        // Selects "1" as the starting payment day.
        spnDiaVencimento.setSelection(0, true);

        // Both ids are 0 before the first load, so the first request asks for the classes of
        // temporary student 0.
        id_alunoTemp = 0;
        id_aluno = 0;


        // First load of the class list; atualizaCamposAula fills the rows when the reply arrives
        // on the main thread.
        new selectAulas(url+"/api/AlunoAula/get?id_empresa="+id_empresa+"&id_aluno="+id_aluno+"&id_alunoTemp="+id_alunoTemp+"&id_usuario="+id_usuario).execute();

        // Unchecking only disables the field and keeps its text; gravaAluno blanks the date itself
        // when the certificate flag is 0.
        chkAtestado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    txtVencimentoAtestado.setEnabled(true);
                }else{
                    txtVencimentoAtestado.setEnabled(false);
                }
            }

        });

        // Attached last, after every EditText it touches has been looked up.
        editTextMasks();

    }

    /**
     * Rereads the temporary student id from preferences before building the URL, so this reload
     * and any later save use the current value. A stored value that is not an integer makes
     * parseInt throw, and the catch in onActivityResult turns that into the error message.
     */
    public void atualizaAulas(){
        id_alunoTemp = Integer.parseInt(settings.getString("sessionIdAlunoProvisorio", "0"));
        new selectAulas(url+"/api/AlunoAula/get?id_empresa="+id_empresa+"&id_aluno="+id_aluno+"&id_alunoTemp="+id_alunoTemp+"&id_usuario="+id_usuario).execute();
    }

    /**
     * PostInterface callback. A JSON array whose first element is "ok" sets "sessionGuiaCompleto"
     * to 1 and opens MainActivity with CLEAR_TOP. Any other first element shows an alert, and a
     * reply that is not a JSON array, or is an empty array, goes to msgErro.
     */
    @Override
    public void onReturnPost(String response, int codigoRequest) {
        try {

            JSONArray jsonArray = new JSONArray(response);

            // Example: ["ok"] takes the success path, and ["erro"] shows the dialog.
            if(jsonArray.getString(0).equals("ok")){

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("sessionGuiaCompleto",1);
                editor.apply();

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }else{
                // The button's listener is empty, so tapping it only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("Erro")
                        .setMessage("Ocorreu um erro, por favor tente novamente")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }


        } catch (JSONException e) {
            msgErro();
        }
    }

    @Override
    public void onReturnGet(String response, int codigoRequest) {

    }

    /**
     * Handles the reply from gravaAluno. An "ok" in the first element marks the guide as complete
     * and opens InicioActivity. The dialog is closed in every case; a reply that is null or not
     * JSON shows the error message.
     */
    public void finalizaView(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response == null ? "" : response);

            // An empty array "[]" makes getString(0) throw JSONException, so it is reported the
            // same way as a reply that cannot be parsed.
            if(jsonArray.getString(0).equals("ok")){
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("sessionGuiaCompleto",1);
                editor.apply();

                Intent intent = new Intent(getApplicationContext(), InicioActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("Erro")
                        .setMessage("Ocorreu um erro, por favor tente novamente")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }


        } catch (JSONException e) {
            msgErro();
        }

        progressDialog.dismiss();
    }

    /**
     * Every failure path on this screen ends in this one message, titled "Atenção".
     */
    public void msgErro(){
        util.alertaMensagem("Ocorreu um erro tente novamente","Atenção",Tutorial4Activity.this);
    }

    public void editTextMasks(){
        // The date pattern has 10 positions, which is the length clickSeguinte requires of a
        // certificate date that is not empty.
        TextWatcher maskAtestado = Mask.insert("##/##/####", txtVencimentoAtestado);
        txtVencimentoAtestado.addTextChangedListener(maskAtestado);

        TextWatcher maskAltura = Mask.insert("#,##",txtAltura);
        txtAltura.addTextChangedListener(maskAltura);

        // Reformats the fee as the user types: non-digits are dropped and a comma is placed before
        // the last two digits.
        txtValor.addTextChangedListener(new TextWatcher() {
            private String textoAntigo = "";
            private String caracteres = "";
            // Starts true, so the first change after the watcher is attached only flips the flag
            // to false without reformatting; every later user edit is reformatted.
            private boolean isUpdating = true;
            private String caracteresFinais = "";
            private String textoFinal = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!isUpdating)
                    textoAntigo = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                caracteres = s.toString();
                int contCaracteres = caracteres.length();
                caracteresFinais = "";
                textoFinal = "";
                if (!isUpdating) {
                    // Keeps only the characters that match the digit pattern, which removes any
                    // earlier comma before it is placed again.
                    for (int i=0; i<contCaracteres; i++) {
                        String c = caracteres.substring(i, i+1);

                        String regexStr = "^[0-9]*$";
                        if(c.trim().matches(regexStr)){
                            caracteresFinais = caracteresFinais + c;
                        }

                    }

                    // Example: typed "1,234" gives the digits "1234", so cont is 4 and the text
                    // becomes "12,34". "12345" becomes "123,45", and "12" stays "12" because it is
                    // shorter than 3.
                    if(caracteresFinais.length() >= 3){
                        int cont = caracteresFinais.length();
                        textoFinal = caracteresFinais.substring(0, cont-2)+","+caracteresFinais.substring(cont-2);
                    }else{
                        textoFinal = caracteresFinais;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below runs this watcher again inside itself. The flag is already true at
                // that point, so the nested pass builds nothing, resets the flag to false and
                // keeps the loop from repeating.
                if(isUpdating){
                    isUpdating = false;
                }else{
                    isUpdating = true;
                    txtValor.setText(textoFinal);
                    // Moves the cursor to the end, because setText would otherwise leave it at the
                    // start.
                    txtValor.setSelection(txtValor.length());
                }
            }
        });
    }

    /**
     * Toggles Sunday. Deselecting decrements the counter here, and selecting leaves the increment
     * to botaoColor, so each tap changes the count by exactly one. Example: from 0, one tap gives
     * 1 and a second tap gives 0.
     */
    public void clickDom(View view) {

        if(isDom){
            isDom = false;
            qtdDias--;
            TVqtdDias.setText(""+qtdDias);
        }else{
            isDom = true;
        }
        // O botão foi clicado
        botaoColor(dom,isDom);
    }

    /**
     * Same toggle and counting as clickDom, for Monday.
     */
    public void clickSeg(View view) {

        if(isSeg){
            isSeg = false;
            qtdDias--;
            TVqtdDias.setText(""+qtdDias);
        }else{
            isSeg = true;
        }
        // O botão foi clicado
        botaoColor(seg,isSeg);
    }

    /**
     * Same toggle and counting as clickDom, for Tuesday.
     */
    public void clickTer(View view) {

        if(isTer){
            isTer = false;
            qtdDias--;
            TVqtdDias.setText(""+qtdDias);
        }else{
            isTer = true;
        }
        // O botão foi clicado
        botaoColor(ter,isTer);
    }

    /**
     * Same toggle and counting as clickDom, for Wednesday.
     */
    public void clickQua(View view) {

        if(isQua){
            isQua = false;
            qtdDias--;
            TVqtdDias.setText(""+qtdDias);
        }else{
            isQua = true;
        }
        // O botão foi clicado
        botaoColor(qua,isQua);
    }

    /**
     * Same toggle and counting as clickDom, for Thursday.
     */
    public void clickQui(View view) {

        if(isQui){
            isQui = false;
            qtdDias--;
            TVqtdDias.setText(""+qtdDias);
        }else{
            isQui = true;
        }
        // O botão foi clicado
        botaoColor(qui,isQui);
    }

    /**
     * Same toggle and counting as clickDom, for Friday.
     */
    public void clickSex(View view) {

        if(isSex){
            isSex = false;
            qtdDias--;
            TVqtdDias.setText(""+qtdDias);
        }else{
            isSex = true;
        }
        // O botão foi clicado
        botaoColor(sex,isSex);
    }

    /**
     * Same toggle and counting as clickDom, for Saturday.
     */
    public void clickSab(View view) {

        if(isSab){
            isSab = false;
            qtdDias--;
            TVqtdDias.setText(""+qtdDias);
        }else{
            isSab = true;
        }
        // O botão foi clicado
        botaoColor(sab,isSab);
    }

    /**
     * Fades a weekday button's background and text between the selected and deselected colors in
     * 100 ms, then updates the counter. chk is the new state of the button. Every call also
     * refreshes TVqtdDias, so onCreate relies on it to show the starting "0".
     */
    public void botaoColor(final Button btn, boolean chk){
        if(chk){

            // ArgbEvaluator blends each color channel separately, and every animation frame sets
            // the blended value as the background.
            CASelected = android.animation.ValueAnimator.ofObject(new android.animation.ArgbEvaluator(),
                    getResources().getColor(R.color.colorButtonWeekDeselected), getResources().getColor(R.color.colorButtonWeek));
            CASelected.setDuration(100);
            CASelected.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(android.animation.ValueAnimator animator) {
                    btn.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });

            CASelectedText = android.animation.ValueAnimator.ofObject(new android.animation.ArgbEvaluator(),
                    getResources().getColor(R.color.colorButtonWeekTextDeselected), getResources().getColor(R.color.colorButtonWeekText));
            CASelectedText.setDuration(100);
            CASelectedText.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(android.animation.ValueAnimator animator) {
                    btn.setTextColor((Integer) animator.getAnimatedValue());
                }
            });

            // Both animators start together, so the background and the text change in step.
            CASelected.start();
            CASelectedText.start();

        }else{

            // The reverse pair, from the selected colors back to the deselected ones.
            CADeselected = android.animation.ValueAnimator.ofObject(new android.animation.ArgbEvaluator(),
                    getResources().getColor(R.color.colorButtonWeek), getResources().getColor(R.color.colorButtonWeekDeselected));
            CADeselected.setDuration(100);
            CADeselected.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(android.animation.ValueAnimator animator) {
                    btn.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });

            CADeselectedText = android.animation.ValueAnimator.ofObject(new android.animation.ArgbEvaluator(),
                    getResources().getColor(R.color.colorButtonWeekText), getResources().getColor(R.color.colorButtonWeekTextDeselected));
            CADeselectedText.setDuration(100);
            CADeselectedText.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(android.animation.ValueAnimator animator) {
                    btn.setTextColor((Integer) animator.getAnimatedValue());
                }
            });

            CADeselected.start();
            CADeselectedText.start();
        }
        // Only a selection adds to the counter; deselection has already been subtracted in the
        // click handler.
        if(chk) {
            qtdDias++;
        }
        TVqtdDias.setText(""+qtdDias);
    }

    /**
     * The limit check relies on aulasArray, which is filled by the selectAulas started in
     * onCreate and counts as empty until a load succeeds. The request code 5 must match the one
     * checked in onActivityResult.
     */
    public void clickAdicionarAula(View view) {
        // With 4 classes loaded, length 4 is at least 4 and the limit message appears; with 3, the
        // picker opens.
        if(aulasArray.length()>=4){
            util.alertaMensagem("Não é possível adicionar mais aulas, limite de 4 aulas por aluno","Atenção",Tutorial4Activity.this);
        }else{
            intent = new Intent(view.getContext(), AulasSelectActivity.class);
            startActivityForResult(intent,5);
        }
    }

    /**
     * Rebuilds the class rows from the server reply, then closes the progress dialog whether the
     * reply parsed or not.
     */
    private void atualizaCamposAula(String response){

        // Every row is hidden and cleared first, so a shorter list leaves no stale rows. Example:
        // going from 3 classes to 2 hides row 3 and separador2.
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

            // aulasArray is replaced only after a successful parse. The delete and add handlers
            // index into it, so row N on screen is always entry N of the last list that parsed.
            // A failed request (null) fails the parse and shows the error message.
            aulasArray = new JSONArray(response == null ? "" : response);

            // Example: a 2-entry array hides noLinha and shows rows 1 and 2 plus separador1.
            for (int i=0;i<aulasArray.length();i++){

                // Each element is read as a string and parsed again, so an element may be a JSON
                // object or a string that holds one. A missing "aula" or "professor" key throws
                // and stops the loop, and the rows already filled stay shown.
                JSONObject jsonObject = new JSONObject(aulasArray.getString(i));

                String aula = jsonObject.getString("aula");
                String professor = jsonObject.getString("professor");

                switch (i){
                    case 0:
                        tituloLinha1.setText(aula);
                        subTituloLinha1.setText("(com "+professor+")");
                        noLinha.setVisibility(View.GONE);
                        linha1.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        tituloLinha2.setText(aula);
                        subTituloLinha2.setText("(com "+professor+")");
                        separador1.setVisibility(View.VISIBLE);
                        noLinha.setVisibility(View.GONE);
                        linha2.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tituloLinha3.setText(aula);
                        subTituloLinha3.setText("(com "+professor+")");
                        separador2.setVisibility(View.VISIBLE);
                        noLinha.setVisibility(View.GONE);
                        linha3.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        tituloLinha4.setText(aula);
                        subTituloLinha4.setText("(com "+professor+")");
                        separador3.setVisibility(View.VISIBLE);
                        noLinha.setVisibility(View.GONE);
                        linha4.setVisibility(View.VISIBLE);
                        break;
                    // Entries after the fourth have no row and are skipped, but they still count
                    // in aulasArray.length().
                    default:
                        break;
                }

            }

        } catch (JSONException e) {
            msgErro();
        }

        progressDialog.dismiss();
    }

    /**
     * Deletes the class at a given index of aulasArray, using that entry's "id_AlunoAulaProfessor"
     * in the delete URL. An index past the end makes getString throw JSONException, which shows
     * the error message. When the delete succeeds, deletaAula reloads the list.
     */
    public void deletaAlunoInPosition(int position){
        progressDialog.show();
        try{
            JSONObject alunoAulaProfessor = new JSONObject(aulasArray.getString(position));

            // get returns the raw value, and string concatenation turns it into text whether the
            // server sent a number or a string.
            new deletaAula(url+"/api/AlunoAula/aulaDelete?id_empresa="+id_empresa+"&id_aluno_aula_professor="+alunoAulaProfessor.get("id_AlunoAulaProfessor")+"&id_usuario="+id_usuario, this).execute();
        } catch (JSONException e){
            msgErro();
        }
    }

    /**
     * Row 1 maps to index 0, and each following handler maps row N to index N - 1.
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
     * Handles the return from the class picker. The result code is not checked; only the "inseriu"
     * extra decides whether the list is reloaded.
     */
    @Override
    protected void onActivityResult(int codigoTela, int resultado, Intent intent) {
        super.onActivityResult(codigoTela, resultado, intent);
        // The called screen can finish without returning an intent, and then there is nothing to
        // read.
        if( intent == null ) { // Eu quero ter a certeza de que eu recebi algum parâmetro de fora
            return;
        }else{

            // 5 is the request code used by clickAdicionarAula.
            if(codigoTela==5){
                try{

                    Bundle params = intent.getExtras();

                    if ( params != null ){
                        // If the "inseriu" key is missing, getString returns null and equals
                        // throws; the catch below turns that into the error message.
                        if(params.getString("inseriu").equals("1")) {
                            atualizaAulas();
                        }
                    }
                } catch (Exception e){
                    msgErro();
                }

            }

        }
    }

    /**
     * Validates the form and starts the save. The progress dialog is shown first and closed right
     * here on failure, or later by finalizaView after the request.
     */
    public void clickSeguinte(View view) {
        progressDialog.show();

        //verificar se todos os campos obrigatórios estão preenchidos
        String[] nomes = new String[]{"Nome","Valor"};
        List<EditText> texts = new ArrayList<>();
        texts.add(txtNome);
        texts.add(txtValor);

        // A returned empty message counts as "name and fee are filled".
        String msg = util.verificaCampos(texts,nomes,Tutorial4Activity.this);

        // The date check runs only after the required fields pass. An empty date is allowed, 1 to
        // 9 characters is rejected, and 10 characters, the full "##/##/####" pattern, is accepted.
        if(msg.equals("") && txtVencimentoAtestado.getText().length()>0 && txtVencimentoAtestado.getText().length()<10 ){
            // Data Invalida
            msg = "Data de vencimento do atestado incorreta, digite uma data válida";
            util.alertaMensagem(msg,"Atenção",this);
        }

        if(msg.equals("")) {
            String sAlunoImagem = "";
            String sAssinaturaImagem = "";

            // Each weekday flag becomes "1" or "0" for the request body.
            String sDom;
            if(isDom){
                sDom = "1";
            }else{
                sDom = "0";
            }

            String sSeg;
            if(isSeg){
                sSeg = "1";
            }else{
                sSeg = "0";
            }

            String sTer;
            if(isTer){
                sTer = "1";
            }else{
                sTer = "0";
            }

            String sQua;
            if(isQua){
                sQua = "1";
            }else{
                sQua = "0";
            }

            String sQui;
            if(isQui){
                sQui = "1";
            }else{
                sQui = "0";
            }

            String sSex;
            if(isSex){
                sSex = "1";
            }else{
                sSex = "0";
            }

            String sSab;
            if(isSab){
                sSab = "1";
            }else{
                sSab = "0";
            }

            // Arguments are positional and must match the gravaAluno constructor order. The blanks
            // and "0"s fill fields this screen does not collect. The day count is the counter
            // text, and the payment day is the spinner position plus one, so position 4 sends "5".
            // The record is posted to "/api/aluno/post".
            new gravaAluno(txtNome.getText().toString(),
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    TVqtdDias.getText().toString(),
                    (chkAtestado.isChecked()? "1" : "0"),
                    ""+(spnDiaVencimento.getSelectedItemPosition()+1),
                    txtAltura.getText().toString(),
                    txtValor.getText().toString(),
                    txtPeso.getText().toString(),
                    "",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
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
                    ""+atestadoVencido,
                    id_usuario,
                    url+"/api/aluno/post").execute();

        }else{
            progressDialog.dismiss();
        }
    }

    /**
     * Runs a GET on the given URL in the background and hands the body, or null on any failure, to
     * atualizaCamposAula on the main thread.
     */
    class selectAulas extends AsyncTask<Void, String, String> {

        private Exception exception;
        private String API_URL;

        public selectAulas(String apiUrl) {
            this.API_URL = apiUrl;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... urls) {
            HttpURLConnection urlConnection = null;
            URL url = null;

            try {

                url = new URL(API_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    // HttpURLConnection throws IOException from getInputStream for error status
                    // codes, so those replies also end in the catch below and return null.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line gets a trailing newline; the JSON parser treats it as
                        // whitespace.
                        stringBuilder.append(line + "\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    // Runs whether the read succeeded or threw, so the connection is released in
                    // both cases.
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                // Returning null makes atualizaCamposAula fail its parse and show the error
                // message.
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }

        }

        @Override
        protected void onPostExecute(String response) {
            atualizaCamposAula(response);
        }
    }

    /**
     * Sends the delete as a GET with the same read-and-return-null-on-failure pattern as
     * selectAulas; its reply is handled in onPostExecute below.
     */
    class deletaAula extends AsyncTask<Void, String, String> {

        private Exception exception;
        private String API_URL;
        private Context mContext;

        public deletaAula(String apiUrl, Context context) {
            this.API_URL = apiUrl;
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... urls) {
            HttpURLConnection urlConnection = null;
            URL url = null;

            try {

                url = new URL(API_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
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

        /**
         * The dialog is closed and then shown again for the reload, which closes it in
         * atualizaCamposAula. A reply other than "ok", a failed request (null) or a reply that is
         * not JSON shows the error message and leaves the list as it was.
         */
        @Override
        protected void onPostExecute(String response) {
            progressDialog.dismiss();
            try {
                JSONArray jsonArray = new JSONArray(response == null ? "" : response);

                if(jsonArray.getString(0).equals("ok")){
                    progressDialog.show();
                    // The reload URL is built again from the current fields, so it includes any
                    // temporary student id that atualizaAulas has stored since.
                    new selectAulas(url+"/api/AlunoAula/get?id_empresa="+id_empresa+"&id_aluno="+id_aluno+"&id_alunoTemp="+id_alunoTemp+"&id_usuario="+id_usuario).execute();
                }else{
                    msgErro();
                }

            } catch (JSONException e) {
                msgErro();
            }
        }
    }

    /**
     * Holds a snapshot of the form, taken on the main thread when the task is constructed, then
     * builds a JSON object from it and POSTs it. The reply body is returned only for HTTP 200 and
     * is passed to finalizaView.
     */
    class gravaAluno extends AsyncTask<Void, String, String> {

        private String sNome;
        private String sRG;
        private String sProfissao;
        private String sEndereco;
        private String sCep;
        private String sCidade;
        private String sUF;
        private String sTelefone;
        private String sCelular;
        private String sDataNascimento;
        private String sConvenio;
        private String sMedico;
        private String sNomeAvisar;
        private String sTelefoneAvisar;
        /**
         * The day count, the certificate flag, the payment day and the seven question flags are
         * kept as ints, so they are sent as JSON numbers; the weekday flags stay strings.
         */
        private int sDiasPorSemana;
        private int sAtestado;
        private int sDiaVencimento;
        private String sAltura;
        private String sValor;
        private String sPeso;
        private String sProblemaCardiaco;
        private int sQ1;
        private int sQ2;
        private int sQ3;
        private int sQ4;
        private int sQ5;
        private int sQ6;
        private int sQ7;
        private String sassinaturaImagem;
        private String salunoImagem;
        private Integer sId_alunoTemp;
        private String sDom;
        private String sSeg;
        private String sTer;
        private String sQua;
        private String sQui;
        private String sSex;
        private String sSab;
        private String sDataAtestado;
        private String sAtestadoVencido;
        /**
         * Shadows the activity field of the same name; the body uses this copy, which
         * clickSeguinte fills from that same field.
         */
        private String id_usuario;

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
                          String _txtProblemaCardiaco,
                          String _chkQ1,
                          String _chkQ2,
                          String _chkQ3,
                          String _chkQ4,
                          String _chkQ5,
                          String _chkQ6,
                          String _chkQ7,
                          String _assinaturaImagem,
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
                          String id_u,
                          String apiUrl){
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
            // These parseInt calls run in the constructor on the main thread, so every caller must
            // pass numeric strings. clickSeguinte passes the counter text, "0"/"1", a day from 1
            // to 28 and "0"s.
            sDiasPorSemana = Integer.parseInt(_txtDiasPorSemana);
            sAtestado = Integer.parseInt(_chkAtestado);
            sDiaVencimento = Integer.parseInt(_txtDiaVencimento);
            sAltura = _txtAltura;
            sValor = _txtValor;
            sPeso = _txtPeso;
            sProblemaCardiaco = _txtProblemaCardiaco;
            sQ1 = Integer.parseInt(_chkQ1);
            sQ2 = Integer.parseInt(_chkQ2);
            sQ3 = Integer.parseInt(_chkQ3);
            sQ4 = Integer.parseInt(_chkQ4);
            sQ5 = Integer.parseInt(_chkQ5);
            sQ6 = Integer.parseInt(_chkQ6);
            sQ7 = Integer.parseInt(_chkQ7);
            sassinaturaImagem = _assinaturaImagem;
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
            id_usuario = id_u;

            // When the certificate box is unchecked, any date still typed in the disabled field is
            // dropped.
            if(sAtestado==0){
                sDataAtestado = "";
            }
            API_URL = apiUrl;
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                // This local variable shadows the activity's url field inside this method.
                String url = API_URL;

                URL object = new URL(url);

                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                // setDoOutput lets the request carry a body, which getOutputStream below needs.
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");

                JSONObject jsonObject = new JSONObject();

                // id_aluno and id_empresa are read from the activity when the body is built, not
                // captured in the constructor.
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
                // The creation date is always sent empty from this screen.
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


                // Writing and flushing sends the JSON body before getResponseCode waits for the
                // reply.
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(jsonObject.toString());
                wr.flush();
                //display what returns the POST request
                StringBuilder sb = new StringBuilder();
                try {
                    // Only status 200 returns the body; any other status returns null, which
                    // finalizaView reports as an error.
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
                    }
                    return null;
                } finally {
                    con.disconnect();
                }
            }  catch (JSONException t) {
                return null;
            } catch (IOException t){
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread, so finalizaView can update the UI and close the dialog.
            finalizaView(response);
        }
    }
}
