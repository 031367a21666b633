/*
 * Lists payment records from a JSON array and opens PagamentoActivity for the tapped row. onCreate
 * shows a loading dialog and sets up the toolbar and a vertical RecyclerView whose adapter reports
 * clicks back to this activity. It then parses the array into arrayPagamentos, passes it to the
 * adapter and closes the dialog. onCreateOptionsMenu adds a search view tied to this activity's
 * searchable configuration. A click indexes arrayPagamentos by row position, so the adapter's rows
 * must follow the array's order, and copies eight fields of that element into the detail screen's
 * extras.
 */
package app.michael.com.protrainer10.Search;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import app.michael.com.protrainer10.Activities.AlunosStatusActivity;
import app.michael.com.protrainer10.Activities.PagamentoActivity;
import app.michael.com.protrainer10.Adapters.PagamentosAdapter;
import app.michael.com.protrainer10.Interfaces.RecyclerViewOnClickListenerHack;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen over a payment list that is not fetched here but read from the "response" extra of
 * the intent that opens it.
 */
public class SearchActivityPagamentos extends AppCompatActivity implements RecyclerViewOnClickListenerHack {

    private SharedPreferences settings;

    private String id_empresa;
    private ProgressDialog progressDialog;
    /**
     * Filled in onCreate and read by position in onClickListener; it is the same array that is
     * handed to the adapter.
     */
    private JSONArray arrayPagamentos;

    private Toolbar mToolbar;

    private RecyclerView mRecyclerView;
    private PagamentosAdapter pagamentosAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout supplies the tb_main toolbar and the rv_listStatusAlunos list that are
        // looked up below.
        setContentView(R.layout.activity_alunos_status);

        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando");
        // The dialog is dismissed at the end of onCreate on both the success path and the
        // parse-error path.
        progressDialog.show();

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SearchActivityPagamentos.this);
        String url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa","0");

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        // Enables the Up arrow, whose android.R.id.home item is handled in onOptionsItemSelected
        // by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_listStatusAlunos);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        // The adapter starts with null as its second argument and receives the parsed array
        // through atualiza below.
        pagamentosAdapter = new PagamentosAdapter(this, null);
        // Registers this activity as the listener, so the adapter's row clicks reach
        // onClickListener.
        pagamentosAdapter.setmRecyclerViewOnClickListenerHack(this);
        mRecyclerView.setAdapter(pagamentosAdapter);

        getCallingActivity();
        AlunosStatusActivity parent =  (AlunosStatusActivity) getParent();
        Intent parentIntent = getParentActivityIntent();
        // The payment list is taken from this screen's own "response" extra. An absent or
        // malformed "response" leaves arrayPagamentos null and shows the error; the adapter is
        // then updated with null.
        String response = bundle == null ? "" : bundle.getString("response","");
        try
        {
            arrayPagamentos = new JSONArray(response);
        }
        catch (JSONException e)
        {
            new util().alertaMensagem("Ocorreu um erro tente novamente","Atenção",this);
        }
        pagamentosAdapter.atualiza(arrayPagamentos);
        progressDialog.dismiss();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.action_searchable_activity);

        SearchView searchView;
        // From API 11 the action view is read directly, and below that through MenuItemCompat;
        // both results are cast to the support SearchView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            searchView = (SearchView) searchItem.getActionView();
        }else{
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }

        // Binds the search view to the searchable configuration declared for this activity's
        // component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getResources().getString(R.string.search_hint));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        // True is returned for every item, so no selection falls through to the superclass
        // handler.
        return true;
    }

    @Override
    public void onClickListener(View view, int position) {
        Intent intent = new Intent(view.getContext(), PagamentoActivity.class);
        Bundle params = new Bundle();

        try
        {
            // getString returns the element's JSON text, which is parsed again as an object; a
            // position outside the array makes getString throw JSONException, which is handled
            // below.
            JSONObject objectPagamento = new JSONObject(arrayPagamentos.getString(position));

            // get throws JSONException for a missing key. toString turns numbers and strings alike
            // into text, so "id_foto": 12 and "id_foto": "12" both yield 12 after parseInt.
            String dataPagamento = objectPagamento.get("dataPagamento").toString();
            String dataVencimento = objectPagamento.get("dataVencimento").toString();
            // id_foto, id_pagamento, pago and ausente must hold integer text; any other text
            // throws NumberFormatException, caught with the JSONException below.
            Integer id_foto = Integer.parseInt(objectPagamento.get("id_foto").toString());
            String nome = objectPagamento.get("nome").toString();
            String valor = objectPagamento.get("valor").toString();
            Integer id_pagamento = Integer.parseInt(objectPagamento.get("id_pagamento").toString());
            Integer pago = Integer.parseInt(objectPagamento.get("pago").toString());
            Integer ausente = Integer.parseInt(objectPagamento.get("ausente").toString());

            // The extras reuse the JSON field names as keys.
            params.putString("dataPagamento", dataPagamento);
            params.putString("dataVencimento", dataVencimento);
            params.putInt("id_foto", id_foto);
            params.putString("nome", nome);
            params.putString("valor", valor);
            params.putInt("id_pagamento", id_pagamento);
            params.putInt("pago", pago);
            params.putInt("ausente", ausente);

        }
        catch (JSONException | NumberFormatException e)
        {
            new util().alertaMensagem("Ocorreu um erro tente novamente","Atenção",this);
            return;
        }

        // If a field is missing or not a number, the error is shown and the detail screen is not
        // opened.
        intent.putExtras(params);
        startActivity(intent);
    }

    /**
     * Long presses and raw touches need no handling on this screen, so both callbacks are empty.
     */
    @Override
    public void onLongClickListener(View view, int position) {

    }

    @Override
    public void onTouchClickListener(View v, MotionEvent event) {
    }
}
