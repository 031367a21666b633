/*
 * Lists the plans the server offers for the saved company and user, one per ViewPager page, and
 * posts the chosen plan back to switch to it. onCreate reads the session url and ids from default
 * SharedPreferences, and both requests reuse them. onCreate also shows the progress dialog and
 * starts a Get; its reply reaches onReturnGet, which builds the TrocarPlanoAdapter from the JSON
 * array. clickCadastro shows the dialog again and starts a Post, whose reply reaches onReturnPost.
 * Both replies use request code 0, each callback dismisses the dialog whatever the outcome, and
 * the activity closes only when the server answers "ok".
 */
package app.michael.com.protrainer10.Activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import app.michael.com.protrainer10.Adapters.TrocarPlanoAdapter;
import app.michael.com.protrainer10.Extras.Get;
import app.michael.com.protrainer10.Extras.Post;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages through the plans (opened from MeuPlanoActivity); the button on a page switches the
 * company to that plan.
 */
public class TrocarPlanoActivity extends AppCompatActivity implements PostInterface {

    private Toolbar mToolbar;
    private ViewPager viewPager;
    private TrocarPlanoAdapter adapter;
    private ProgressDialog progressDialog;
    private SharedPreferences settings;
    /**
     * The ids are kept as the stored strings, and both fall back to "0" when nothing was saved
     * under their keys.
     */
    private String url, id_empresa, id_usuario;
    private util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trocar_plano);

        util = new util();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Trocar Plano");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.pager);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");
        progressDialog.show();

        // The ids go straight into the query string; the body, or a message from erro on failure,
        // comes back through onReturnGet with code 0.
        new Get(url + "/api/planos/get?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario, this, 0, this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so no menu item falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * The btnOk of view_plano names this handler (PlanosActivity has one of the same name): the
     * plan is the one in the clicked page's txtIdPlano.
     */
    public void clickCadastro(View view) {
        View pagina = view;
        ViewParent parent = view.getParent();

        // Climbs from the clicked button until the next parent is the ViewPager itself, so pagina
        // ends as the page view holding the button however deeply the page nests it. If the pager
        // is never reached, the loop stops at the first parent that is not a View, and pagina is
        // the topmost view found.
        while (parent instanceof View && parent != viewPager) {
            pagina = (View) parent;
            parent = parent.getParent();
        }

        TextView txtIdPlano = (TextView) pagina.findViewById(R.id.txtIdPlano);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id_empresa", id_empresa);
            jsonObject.put("id_usuario", id_usuario);
            // The plan id is sent as a number; text that is not numeric makes parseInt throw,
            // which shows the generic error instead of posting.
            jsonObject.put("id_plano", Integer.parseInt(txtIdPlano.getText().toString()));

            // The dialog is shown again because onReturnGet dismissed it once the list loaded.
            progressDialog.show();
            new Post(url + "/api/planos/trocarPlano", jsonObject, this, 0, this).execute();
        } catch (JSONException e) {
            msgErro();
        } catch (NumberFormatException e) {
            msgErro();
        }
    }

    @Override
    public void onReturnGet(String response, int codigoRequest) {
        switch (codigoRequest) {
            case 0:
                // A reply that util.isJSONValid rejects is shown to the user as it is; this is how
                // the erro messages from Get reach the screen.
                if (util.isJSONValid(response)) {
                    try {
                        adapter = new TrocarPlanoAdapter(this, new JSONArray(response));
                        viewPager.setAdapter(adapter);
                    } catch (JSONException e) {
                        msgErro();
                    }
                } else {
                    util.alertaMensagem(response, "Atenção", this);
                }

                progressDialog.dismiss();
                break;
        }
    }

    @Override
    public void onReturnPost(String response, int codigoRequest) {
        switch (codigoRequest) {
            case 0:
                progressDialog.dismiss();

                if (util.isJSONValid(response)) {
                    try {
                        // Success means a JSON array whose first element is the string "ok". Any
                        // other first element, or an object or empty array that makes the parse or
                        // getString throw, shows the generic error and keeps the screen open.
                        if (new JSONArray(response).getString(0).equals("ok")) {
                            finish();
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
     * Generic alert shared by JSON and number parse failures and by replies that are not "ok".
     */
    public void msgErro() {
        util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);
    }
}
