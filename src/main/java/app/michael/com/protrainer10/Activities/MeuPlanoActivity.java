/*
 * Shows the company's current subscription plan. Each time the screen resumes, it requests the
 * plan from the web API using the company and user ids stored at login. atualizaGrid then fills
 * the labels, picks the plan image and reveals the layout, which starts hidden. Buttons lead to
 * the plan change screen or to a payment page in the browser.
 */
package app.michael.com.protrainer10.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeuPlanoActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private ImageView imgPlano;
    private TextView txtTitulo, txtValorPlano, txtQtdAlunos,txtDataVencimento,txtExpira;
    private Button btnPagamento;
    private ProgressDialog progressDialog;
    private SharedPreferences settings;
    private String url;
    /**
     * Read as strings, matching how LoginActivity stores them; "0" is used when no login has been
     * saved.
     */
    private String id_empresa, id_usuario;
    private util util;
    private JSONArray arrayPlano;
    private LinearLayout llGeral;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meu_plano);
        //Inicializa componentes
        imgPlano = (ImageView) findViewById(R.id.imgPlano);
        txtTitulo = (TextView) findViewById(R.id.txtTitulo);
        txtValorPlano = (TextView) findViewById(R.id.txtValorPlano);
        txtQtdAlunos = (TextView) findViewById(R.id.txtQtdAlunos);
        txtDataVencimento = (TextView) findViewById(R.id.txtDataVencimento);
        txtExpira = (TextView) findViewById(R.id.txtExpira);
        btnPagamento = (Button) findViewById(R.id.btnPagamento);
        llGeral = (LinearLayout) findViewById(R.id.llGeral);
        // Kept hidden until the first reply is handled, so empty labels are never shown.
        llGeral.setVisibility(View.GONE);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");
        util =  new util();
        //Captura dados sharedPreferences
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "");
        id_empresa =  settings.getString("sessionId_empresa","0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        //Define a toolbar como Action Bar
        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Meu Plano");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so coming back from TrocarPlanoActivity reloads the possibly
        // changed plan.
        progressDialog.show();
        GetWebApi task_plano= new GetWebApi(url +  "/api/planos/getPlano?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario, this);
        task_plano.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    //retorna conteudo json da array retornada da requisicao web
    public JSONArray getJsonArray()
    {
        // Returns the array from the last parsed reply; it is null before the first reply arrives.
        return arrayPlano;
    }
    //Atualiza grid com dados do webservice
    public void atualizaGrid(String response)
    {

        JSONObject objectPlano;
        try {
             arrayPlano = new JSONArray(response);
            // The reply is an array whose first element holds the plan object as a string, so it
            // is parsed a second time.
            objectPlano = new JSONObject(arrayPlano.getString(0));
            String titulo = objectPlano.get("nome").toString();
            String valorPlano = "R$ "+objectPlano.get("valor").toString();
            String qtdAlunos = objectPlano.get("maxAlunos").toString()+" alunos";
            String dataVencimento=objectPlano.get("vencimento").toString();
            // The payment button is made visible again on each load, because an earlier free-plan
            // result may have hidden it.
            btnPagamento.setVisibility(View.VISIBLE);
           // Plan id "0" replaces the server's name, price and student limit with fixed free-trial
           // texts and hides payment.
           if(objectPlano.get("id_plano").toString().equals("0"))
           {
               titulo = "Plano Experimental";
               valorPlano = "1 mês grátis";
               qtdAlunos = "Sem limite de alunos";
               btnPagamento.setVisibility(View.GONE);
           }

            // A positive or zero value gives "Expira em N dias". A negative value is flipped to a
            // positive count, so -3 becomes "Vencido há 3 dias".
            int dias_expira = Integer.parseInt(objectPlano.get("dias_expira").toString());
            String expira   = "(Expira em "+dias_expira+" dias)";

            if(dias_expira <0)
            {
                expira   = "(Vencido há "+(dias_expira*-1)+" dias)";
            }

            txtTitulo.setText(titulo);
            txtValorPlano.setText(valorPlano);
            txtQtdAlunos.setText(qtdAlunos);
            txtDataVencimento.setText(dataVencimento);
            txtExpira.setText(expira);

            // Ids 0 to 5 each choose a plan image; any other id leaves the image from the layout
            // unchanged.
            switch (Integer.parseInt(objectPlano.get("id_plano").toString()))
            {
                case 0:
                    //Gratis
                    imgPlano.setImageResource(R.drawable.gratis);
                    break;
                case 1:
                      //Cut
                    imgPlano.setImageResource(R.drawable.cut);
                    break;
                case 2:
                    //Fit
                    imgPlano.setImageResource(R.drawable.fit);
                    break;
                case 3:
                    //Muscle
                    imgPlano.setImageResource(R.drawable.muscle);
                    break;
                case 4:
                    //Pump
                    imgPlano.setImageResource(R.drawable.pump);
                    break;
                case 5:
                    //Premium
                    imgPlano.setImageResource(R.drawable.premium);
                    break;

            }
        }catch (JSONException e)
        {
            util.alertaMensagem("Ocorreu um erro tente novamente","Atenção",this);
        }
        // The layout is shown and the dialog closed after both a successful parse and a parse
        // error.
        llGeral.setVisibility(View.VISIBLE);
                //Encerra dialog de carregamento
                progressDialog.dismiss();
    }

    class GetWebApi extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Exception exception;

        private Context mContext;

        public GetWebApi(String apiUrl, Context context) {
            this.API_URL = apiUrl;
            this.mContext = context;
        }


        @Override
        protected void onPreExecute() {

        }
        /**
         * Sends a plain GET to the plan URL and returns the body with each line followed by '\n'.
         * Any exception is logged and null is returned.
         */
        @Override
        protected String doInBackground(Void... urls) {
            //Chama webapi com a url
            try {
                URL url = new URL(API_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line).append('\n');
                    }
                    //Fecha conexao
                    r.close();
                    return total.toString();
                }
                finally {
                    urlConnection.disconnect();
                }

            }
            catch (Exception e) {

                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the UI thread and passes the reply, or null after a failure, to
            // atualizaGrid.
            atualizaGrid(response);

        }
    }

    //Funcao que faz upgrade ou downgrade
    public void clickUpgrade(View view)
    {
        // The dialog is shown only while startActivity is called and is dismissed right after.
        progressDialog.show();
        Intent intent = new Intent(getBaseContext(), TrocarPlanoActivity.class);
        Bundle params = new Bundle();
        params.putString("activity_origem","MeuPlanoActivity");
        intent.putExtras(params);
        startActivity(intent);
        progressDialog.dismiss();

    }
    //Funcao que abre url de pagamento
    public void clickPagamento(View view)
    {

            // Opens the payment page in an external browser; the company and user ids are placed
            // in the path.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://planos.example/pagamento/plano/"+id_empresa+"/"+ id_usuario));
            startActivity(browserIntent);

    }
}
