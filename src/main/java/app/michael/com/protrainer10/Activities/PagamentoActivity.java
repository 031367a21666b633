/*
 * Shows one payment's details, passed in through the launching intent, and lets the user mark it
 * paid or absent on the server. onCreate reads the session URL, company id and user id from
 * default shared preferences, fills the text views from the extras and loads the student photo
 * from the local database. Each button shows the progress dialog and starts an atualizaPagamento
 * task that POSTs a JSON array to /api/pagamento/post. The task's result comes back on the UI
 * thread to finalizaView, which closes the screen on success or shows an error alert.
 */
package app.michael.com.protrainer10.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.michael.com.protrainer10.Extras.funcoesDB;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PagamentoActivity extends AppCompatActivity {

    private util util;
    private ProgressDialog progressDialog;
    private String id_empresa;
    private String url;
    private String id_usuario;
    private Toolbar mToolbar;
    private TextView txtNome;
    private TextView txtValor;
    private TextView txtDataPagamento;
    private TextView txtDataVencimento;
    /**
     * Read with getInt, so a missing extra becomes 0. It is sent unchanged as the payment key of
     * the request.
     */
    private Integer id_pagamento;
    /**
     * Zero means the student has no stored photo, so the bundled placeholder image is shown.
     */
    private int id_foto;
    private ImageView imgFotoAluno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagamento);

        util = new util();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando");

        Intent intent = getIntent();
        Bundle params = intent.getExtras();

        txtNome = (TextView) findViewById(R.id.txtNomePgto);
        txtValor = (TextView) findViewById(R.id.txtValorPgto);
        txtDataPagamento = (TextView) findViewById(R.id.txtDataPagamento);
        txtDataVencimento = (TextView) findViewById(R.id.txtDataVencimento);
        imgFotoAluno = (ImageView) findViewById(R.id.imgFotoAluno);
        txtNome.setText(params.getString("nome"));
        txtValor.setText("Valor: R$"+params.getString("valor"));
        // A pago value of 0 shows the word Ausente in place of a payment date. A missing pago
        // extra is read as 0, so it shows the same way.
        txtDataPagamento.setText("Pagamento: "+(params.getInt("pago") == 0 ? "Ausente" : params.getString("dataPagamento")));
        txtDataVencimento.setText("Vencimento: "+params.getString("dataVencimento"));
        id_pagamento = params.getInt("id_pagamento");

        id_foto = params.getInt("id_foto");
        if (id_foto == 0) {
            imgFotoAluno.setImageResource(R.drawable.no_foto_100x100);
        } else {
            funcoesDB funcoesDB = new funcoesDB(this);
            try {
                // The id is passed as a one-element string array, and only the first returned
                // record is used; its foto field holds Base64 text. Any exception here, such as no
                // matching record or data that cannot be decoded, is swallowed and leaves the
                // image view as the layout set it.
                byte[] alunoImagemData = Base64.decode(funcoesDB.selectFotos(new String[]{"" + id_foto})[0].getFoto(), Base64.DEFAULT);
                Bitmap bmpFoto = BitmapFactory.decodeByteArray(alunoImagemData, 0, alunoImagemData.length);
                imgFotoAluno.setImageBitmap(bmpFoto);
            } catch (Exception ex) {
            }
        }

        mToolbar = (Toolbar) findViewById(R.id.tb_main_pgto);
        mToolbar.setTitle("Efetuar pagamento");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    public void clickBotaoPagamento(View view) {
        progressDialog.show();

        // The pay button sends ausente 0 and pago 1. The stored company id is parsed here on the
        // UI thread, so a non-numeric value throws before any request starts.
        new atualizaPagamento(url + "/api/pagamento/post", id_pagamento, Integer.parseInt(id_empresa), 0, 1, id_usuario).execute();
    }

    public void clickBotaoAusente(View view) {
        progressDialog.show();

        // The absent button sends the same request with the flags swapped: ausente 1 and pago 0.
        new atualizaPagamento(url + "/api/pagamento/post", id_pagamento, Integer.parseInt(id_empresa), 1, 0, id_usuario).execute();
    }

    public void finalizaView(String response) {
        progressDialog.dismiss();
        // The server replies with a JSON string, so success means the body is exactly ok including
        // its double quotes. A null response comes from a non-200 status or an exception caught in
        // the task. It falls to the error alert, and the screen stays open for another try.
        if ("\"ok\"".equals(response)) {
            finish();
        } else {
            msgErro();
        }
    }

    public void msgErro() {
        util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);
    }

    /**
     * This task is inner and non-static, so onPostExecute can call finalizaView on the activity
     * that started it. It holds every value it sends, copied in through the constructor.
     */
    class atualizaPagamento extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Integer id_pagamento;
        private Integer id_empresa;
        private String id_usuario;
        private Integer ausente;
        private Integer pago;

        public atualizaPagamento(String url, Integer id_pagamento, Integer id_empresa, Integer ausente, Integer pago, String id_usuario) {
            API_URL = url;
            this.id_pagamento = id_pagamento;
            this.id_empresa = id_empresa;
            this.id_usuario = id_usuario;
            this.ausente = ausente;
            this.pago = pago;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL(API_URL);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");

                JSONObject jsonObject = new JSONObject();
                // Only these five keys carry values from the screen; the keys below are always
                // sent as fixed zeros or empty strings.
                jsonObject.put("id_pagamento", id_pagamento);
                jsonObject.put("id_empresa", id_empresa);
                jsonObject.put("id_usuario", this.id_usuario);

                jsonObject.put("id_aluno", 0);
                jsonObject.put("id_mesAberto", 0);
                jsonObject.put("ausente", ausente);
                jsonObject.put("pago", pago);
                jsonObject.put("valorPago", 0.0);
                jsonObject.put("dataVencimento", "");
                jsonObject.put("id_atuPag", 0);
                jsonObject.put("dataPagamento", "");

                try {
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    // The single object is wrapped in brackets, so the body is a one-element JSON
                    // array.
                    wr.write("[" + jsonObject.toString()  + "]");
                    wr.flush();
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    // Only a 200 status has its body read. Lines are joined without separators,
                    // which keeps a quoted ok reply intact.
                    int HttpResult = con.getResponseCode();

                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(con.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();

                        return sb.toString();
                    } else {
                        return null;
                    }
                } finally {
                    // Runs on the success and the non-200 paths and when sending fails, so the
                    // connection is released before returning.
                    con.disconnect();
                }
            } catch (IOException e) {
                // Network and JSON failures both end as null, which finalizaView treats as an
                // error.
                return null;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // This runs on the UI thread, so finalizaView may dismiss the dialog and show alerts.
            finalizaView(response);
        }
    }
}
