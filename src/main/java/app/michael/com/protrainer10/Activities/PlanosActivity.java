/*
 * Fetches the company's plans from /api/planos/get and shows them as pages of a ViewPager with a
 * PageControl indicator. onCreate shows the progress dialog and starts a GetWebApi task. The
 * task's text reply reaches atualizaGrid on the UI thread, which parses it into arrayPlanos,
 * builds the pager and closes the dialog on both success and failure. getJsonArray hands the
 * parsed array to callers and returns null until a reply has been parsed.
 */
package app.michael.com.protrainer10.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import app.michael.com.protrainer10.Adapters.SamplePagerAdapter;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import com.androidpagecontrol.PageControl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class PlanosActivity extends AppCompatActivity {

    private SharedPreferences settings;
    private String url;
    private ProgressDialog progressDialog;
    private util util;
    private String id_usuario;
    private String id_empresa;
    private SamplePagerAdapter adapter;
    private JSONArray arrayPlanos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planos);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");
        progressDialog.show();

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "n/a");

        // These ids default to "1", not the "0" used by the payment and teacher screens.
        id_empresa = settings.getString("sessionId_empresa", "1");
        id_usuario = settings.getString("sessionId_usuario", "1");

        // The request starts before util is assigned a few lines below. This still works because
        // onPostExecute is posted to the main thread and cannot run until onCreate has returned.
        new GetWebApi(url + "/api/planos/get?id_empresa="+id_empresa+"&id_usuario=" + id_usuario, this).execute();

        util = new util();

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "");
    }

    public JSONArray getJsonArray() {
        return arrayPlanos;
    }

    public void atualizaGrid(String response) {
        try {
            // A failed download arrives as null. Turning it into a JSONException lets the same
            // catch show the error alert for both a network failure and a body that cannot be
            // parsed.
            if (response == null) {
                throw new JSONException("Sem resposta");
            }

            arrayPlanos = new JSONArray(response);

            adapter = new SamplePagerAdapter(this, arrayPlanos);
            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setAdapter(adapter);
            PageControl pageControl = (PageControl) findViewById(R.id.page_control);
            pageControl.setViewPager(viewPager);
            pageControl.setPosition(0);
            // Keeps the soft keyboard hidden when the pages appear.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        } catch (JSONException e) {
            util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);
        }

        // This sits outside the try, so the dialog closes whether the grid was built or the alert
        // was shown.
        progressDialog.dismiss();
    }

    public void clickVoltar(View view) {
        finish();
    }

    /**
     * Opens the company registration screen on top of this one, leaving the plans open underneath.
     */
    public void clickCadastro(View view) {
        Intent intent = new Intent(getBaseContext(), CadastroEmpresaActivity.class);
        startActivity(intent);
    }

    class GetWebApi extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Context mContext;
        private Exception exception;

        public GetWebApi(String API_URL, Context mContext) {
            this.API_URL = API_URL;
            this.mContext = mContext;
        }

        protected void onPreExecute() {
        }

        /**
         * Reads the whole body with a plain GET, adding a newline after each line; JSONArray
         * parsing skips these as whitespace. Any exception is logged and turned into null, so
         * atualizaGrid sees a single failure value.
         */
        protected String doInBackground(Void... urls) {
            try {
                URL url = new URL(API_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                String strJson = null;

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }

                    bufferedReader.close();
                    strJson = stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }

                return strJson;
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);

                return null;
            }
        }

        protected void onPostExecute(String response) {
            atualizaGrid(response);
        }
    }
}
