/*
 * Shows the payments of one open month as a list, fetched from the server as a JSON array and
 * shown through a PagamentosAdapter, with a search box that filters the list by name. While the
 * activity is resumed, a Handler runnable polls a change-counter endpoint every second. When the
 * returned id_atuPag is above the one kept in shared preferences, it reloads the whole list.
 * arrayPagamentos keeps the last full list and arrayFiltrado the rows on screen; a tap reads from
 * arrayFiltrado to open PagamentoActivity with that payment. A swipe refresh also asks for photos
 * newer than the last stored one and saves them to the local database.
 */
package app.michael.com.protrainer10.Activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.michael.com.protrainer10.Adapters.PagamentosAdapter;
import app.michael.com.protrainer10.Extras.Utils;
import app.michael.com.protrainer10.Extras.funcoesDB;
import app.michael.com.protrainer10.Interfaces.RecyclerViewOnClickListenerHack;
import app.michael.com.protrainer10.Model.Fotos;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class AlunosStatusActivity extends AppCompatActivity implements RecyclerViewOnClickListenerHack{
    /**
     * Extras of the starting intent; they must be present and hold mes, ano and id_mesAberto,
     * which the title and every payment request read.
     */
    private Bundle params;
    private Toolbar mToolbar;
    private Intent intent;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown on resume and on refresh, and dismissed by atualizaGrid, by a poll that finds no
     * change, or by a poll error.
     */
    private ProgressDialog progressDialog;
    private PagamentosAdapter pagamentosAdapter;
    // Empty until the first payment list arrives, so a search before that finds nothing.
    private JSONArray arrayPagamentos = new JSONArray(),atualizaArray,arrayFiltrado;
    private SharedPreferences settings;
    private String url, id_empresa,id_usuario;
    private SearchView searchView;
    private Runnable runnable;
    /**
     * Posts the runnable on the thread that created it in onCreate, so the polls start from the
     * main thread.
     */
    private Handler handler;

    private util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alunos_status);
        util = new util();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");
        criarTimerRefresh();
        settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        // With no stored session the base is "n/a", so new URL throws, the request returns null
        // and the error path runs.
        url = settings.getString("sessionUrl", "n/a");
        id_empresa=settings.getString("sessionId_empresa","0");
        id_usuario=settings.getString("sessionId_usuario","0");
        SharedPreferences.Editor edit = settings.edit();
        // Resets the stored counter so the first poll's id_atuPag, if not negative, counts as a
        // change. Example: the server returns 5, 5 > -1, so "5" is saved and the list loads; the
        // next tick sees 5 > 5 fail and dismisses the dialog.
        edit.putString("sessionId_atuPag2","-1");
        edit.apply();
        intent = getIntent();
        params = intent.getExtras();
        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Pagamentos");
        mToolbar.setSubtitle(params.getString("mes")+" de "+params.getString("ano"));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRecyclerView = findViewById(R.id.rv_listStatusAlunos);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        // The adapter starts with no data; atualiza fills it when a response or a filter arrives.
        pagamentosAdapter = new PagamentosAdapter(this, null);
        pagamentosAdapter.setmRecyclerViewOnClickListenerHack(this);
        mRecyclerView.setAdapter(pagamentosAdapter);
        //Para o swipe Refresh
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                if(!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                // Both requests are asynchronous, so the swipe spinner is stopped at once and the
                // progress dialog shows the wait instead.
                chamaAPI();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        initSearchView();
    }

    /**
     * Starts the photo request and then the payment request; they finish in any order.
     */
    public void chamaAPI(){
        timerFotos();
        new GetWebApi(url + "/api/pagamento/get?id_empresa=" + id_empresa+"&id_mesAberto="+params.getString("id_mesAberto")+
                "&id_usuario="+id_usuario,this).execute();
    }

    /**
     * Acts only for the list view and adds two fixed items with ids 0 and 1 under a fixed title.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        if(v.getId()==R.id.rv_listStatusAlunos) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle("teste");
            String[] menuItems = {"Opcao1","Opcao2"};
            for (int i=0; i<menuItems.length; i++){
                menu.add(Menu.NONE,i,i,menuItems[i]);
            }
        }
    }

    private void initSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = findViewById(R.id.searchViewPagamentos);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        // Linking the searchable info makes a submitted query come back as an ACTION_SEARCH
        // intent, handled in onNewIntent.
        searchView.setSearchableInfo(searchableInfo);
        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }

            @Override
            public boolean onQueryTextChange(String query) {
                // Rebuilds the filter from the full list on each keystroke, so deleting characters
                // widens it again. Example: "ANA" matches "Mariana" because both sides are
                // lowercased; an empty query matches every row.
                JSONArray newArray = new JSONArray();
                String nomeAluno = "";
                try {
                    for(int i=0;i<arrayPagamentos.length();i++) {
                        JSONObject objectAluno = new JSONObject(arrayPagamentos.getString(i));
                        nomeAluno = objectAluno.getString("nome");
                        // Accents are stripped and both the name and the query are lowercased
                        // before matching.
                        nomeAluno = Utils.removerAcentos(nomeAluno);
                        if(nomeAluno.toLowerCase().contains(Utils.removerAcentos(query).toLowerCase())){
                            newArray.put(objectAluno);
                        }
                    }
                    arrayFiltrado = newArray;
                    // Saving the result in arrayFiltrado keeps click positions in line with the
                    // rows on screen.
                    pagamentosAdapter.atualiza(arrayFiltrado);
                }catch (JSONException e){
                    util.alertaMensagem("Ocorreu um erro tente novamente","Atenção",getBaseContext());
                }
                return true;
            }
        };

        searchView.setOnQueryTextListener(textChangeListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs only for a plain search, not a suggestion click. Here matching ignores case but
        // keeps accents.
        if (!"android.provider.Contacts.SEARCH_SUGGESTION_CLICKED".equals(intent.getAction()) && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String fields = "";
            try {
                for (int i = 0; i < arrayPagamentos.length(); i++) {
                    JSONObject jsonObject = new JSONObject(arrayPagamentos.getString(i));
                    String name = jsonObject.getString("nome").toString();
                    if (name.toLowerCase().contains(query.toLowerCase())) {
                        // Collects matching rows as JSON text with a trailing comma; two matches A
                        // and B become "A,B," and then "[A,B]".
                        fields=fields+arrayPagamentos.getString(i)+",";
                    }
                }
                if(fields!=""){
                    fields="["+fields.substring(0,(fields.length()-1))+"]";
                }
                // With no match, no brackets were added, parsing throws, and the empty catch
                // leaves the shown rows as they were.
                arrayFiltrado=new JSONArray(fields);
                pagamentosAdapter.atualiza(arrayFiltrado);
            }catch(JSONException e){}
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so any menu item counts as handled.
        if(item.getItemId()==android.R.id.home){ finish();}
        return true;
    }

    /**
     * Returns the full list, not the filtered one.
     */
    public JSONArray getJsonArray() {
        return this.arrayPagamentos;
    }

    /**
     * Replacing both arrays clears any filter even if the search box still holds text. A failed
     * request arrives as "THERE WAS AN ERROR", which is not a JSON array, so the alert shows. The
     * dialog is dismissed in both cases.
     */
    public void atualizaGrid(String aJson){
        try {
            arrayPagamentos=new JSONArray(aJson);
            arrayFiltrado = arrayPagamentos;
            pagamentosAdapter.atualiza(arrayPagamentos);
        }catch(JSONException e){
            util.alertaMensagem("Ocorreu um erro tente novamente","Atenção",this);
        }
        progressDialog.dismiss();
    }

    @Override
    public void onClickListener(View view, int position) {
        searchView.clearFocus();
        Intent intent = new Intent(view.getContext(),PagamentoActivity.class);
        Bundle params = new Bundle();
        try {
            // Position refers to the currently shown, possibly filtered, array. The id and flag
            // fields must hold integer text, or parseInt throws, and the error is shown.
            JSONObject jsonObject = new JSONObject(arrayFiltrado.getString(position));
            String dataPagamento = jsonObject.get("dataPagamento").toString();
            String dataVencimento = jsonObject.get("dataVencimento").toString();
            Integer id_foto = Integer.parseInt(jsonObject.get("id_foto").toString());
            String nome = jsonObject.get("nome").toString();
            String valor = jsonObject.get("valor").toString();
            Integer id_pagamento = Integer.parseInt(jsonObject.get("id_pagamento").toString());
            Integer pago = Integer.parseInt(jsonObject.get("pago").toString());
            Integer ausente = Integer.parseInt(jsonObject.get("ausente").toString());
            params.putString("dataPagamento",dataPagamento);
            params.putString("dataVencimento",dataVencimento);
            params.putInt("id_foto",id_foto);
            params.putString("nome",nome);
            params.putString("valor",valor);
            params.putInt("id_pagamento",id_pagamento);
            params.putInt("pago",pago);
            params.putInt("ausente",ausente);
        }catch (JSONException | NumberFormatException e){
            util.alertaMensagem("Ocorreu um erro tente novamente","Atenção",this);
        }
        // Also runs after a parse error, so PagamentoActivity starts with whatever fields were put
        // before the failure.
        intent.putExtras(params);
        startActivity(intent);
    }

    @Override
    public void onLongClickListener(View view, int position) {

    }

    public void tostado(){
        Toast.makeText(this, "Posição 3", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTouchClickListener(View v, MotionEvent mEvent) {

    }

    /**
     * Fetches the payment list with a GET and hands the body to atualizaGrid on the main thread.
     */
    class GetWebApi extends AsyncTask<Void, String, String> {

        private String API_URL;
        private Exception exception;
        private Context mContext;

        public GetWebApi(String apiUrl, Context context) {
            this.API_URL = apiUrl;
            mContext = context;
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... arg0) {
            HttpURLConnection urlConnection = null;
            String jsonResult = null;

            try {
                URL obj = new URL(API_URL);
                urlConnection = (HttpURLConnection) obj.openConnection();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line gets a newline back; JSON parsing ignores it.
                    sb.append(line).append("\n");
                }
                br.close();

                jsonResult = sb.toString();
                return jsonResult;
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("ERROR", errorMessage, e);
                // Any failure ends as null, which onPostExecute turns into text that fails parsing
                // so atualizaGrid shows the alert.
                return null;
            } finally {
                // Runs after the return value is set, so the connection closes on success and on
                // error.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        protected void onPostExecute(String jsonResult) {
            if(jsonResult==null){
                jsonResult = "THERE WAS AN ERROR";
            }
            atualizaGrid(jsonResult);
        }
    }

    /**
     * Only builds the runnable; nothing runs until startTimerRefresh.
     */
    public void criarTimerRefresh(){
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    chamaApiAtualiza();
                    // Reposting after the request starts means a poll goes out every second
                    // whether or not the previous one has finished, until stopTimerRefresh removes
                    // the callback.
                    handler.postDelayed(this, 1000);
                }
            };
    }

    public void chamaApiAtualiza(){
        new atualizaView(url + "/api/atualizaPag/get?id_empresa="+id_empresa,this).execute();
    }

    public void startTimerRefresh(){
        // The first tick runs at once on the calling thread rather than after a delay.
        runnable.run();
    }

    public void stopTimerRefresh(){
        // Removes only the pending repost; a request already started still finishes and updates
        // the screen.
        handler.removeCallbacks(runnable);
    }

    /**
     * Polls the change counter and starts GetWebApi when the counter has grown.
     */
    class atualizaView extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Exception exception;
        private Context mContext;

        public atualizaView(String apiUrl,Context context) {
            this.API_URL = apiUrl;
            this.mContext = context;
        }
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(Void... arg0) {
            java.net.HttpURLConnection urlConnection = null;
            String jsonResult = null;

            try {
                URL obj = new URL(API_URL);
                urlConnection = (HttpURLConnection) obj.openConnection();

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();

                jsonResult = sb.toString();
                return jsonResult;
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("ERROR", errorMessage, e);
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        protected void onPostExecute(String jsonResult) {
            if(jsonResult==null){
                jsonResult = "THERE WAS AN ERROR";
            }
            try {
                Log.i("1", jsonResult);
                // The body is expected to be one JSON object, so brackets make it a one-element
                // array: {"id_atuPag":"7"} becomes [{"id_atuPag":"7"}]. The error text makes this
                // parse or the next one throw.
                atualizaArray=new JSONArray("["+jsonResult+"]");
                Integer aux = 0;
                Integer auxLocal = 0;
                SharedPreferences.Editor edit = settings.edit();
                if(atualizaArray.length()>0) {
                    JSONObject jsonObject = new JSONObject(atualizaArray.getString(0));
                    //Pegando o número salvo...
                    auxLocal = Integer.parseInt(settings.getString("sessionId_atuPag2", "-1"));
                    aux = Integer.parseInt(jsonObject.getString("id_atuPag").toString());
                    // Example: stored 7 and received 9 save "9" and reload the list; received 7
                    // only dismisses the dialog, which is how the dialog shown on resume closes
                    // when nothing changed.
                    if (aux > auxLocal) {
                        edit.putString("sessionId_atuPag2", jsonObject.getString("id_atuPag").toString());
                        edit.apply();
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        //Passo algum tipo de parâmetro...
                        new GetWebApi(url + "/api/pagamento/get?id_empresa=" + id_empresa+"&id_mesAberto="+params.getString("id_mesAberto")+
                                "&id_usuario="+id_usuario, mContext).execute();
                    }else{progressDialog.dismiss();}
                }
            }catch(JSONException e){
                // Only a poll that the dialog waits on tells of the error, so a failing server
                // does not bring the alert back on every tick.
                if(progressDialog.isShowing()){
                    util.alertaMensagem("Ocorreu um erro tente novamente","Atenção",mContext);
                }
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Downloads new photos as an array of objects with id_foto and foto and stores each one in the
     * local database.
     */
    class buscaFotos extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Exception exception;
        private Context mContext;

        public buscaFotos(String apiUrl,Context context) {
            this.API_URL = apiUrl;
            this.mContext = context;
        }
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(Void... arg0) {
            java.net.HttpURLConnection urlConnection = null;
            String jsonResult = null;

            try {
                URL obj = new URL(API_URL);
                urlConnection = (HttpURLConnection) obj.openConnection();

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();

                jsonResult = sb.toString();
                return jsonResult;
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("ERROR", errorMessage, e);
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        protected void onPostExecute(String jsonResult) {
            if(jsonResult==null){jsonResult = "THERE WAS AN ERROR";}
            try {
                JSONObject jsonObject;
                JSONArray jsonArray=new JSONArray(jsonResult);
                for(int i=0;i<jsonArray.length();i++) {
                    jsonObject = new JSONObject(jsonArray.getString(i));
                    funcoesDB db = new funcoesDB(mContext);
                    Fotos f = new Fotos(
                            Integer.parseInt(jsonObject.getString("id_foto")),
                            jsonObject.getString("foto"));
                    // A failed insert skips only that row; a parse error ends the loop and nothing
                    // is reported.
                    try{db.insertFoto(f);}
                    catch (Exception ex){
                    }
                }
            }catch(JSONException e){
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the activity is not in front.
        stopTimerRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog stays until the first polls find no change, the list loads, or an error comes
        // in.
        progressDialog.show();
        startTimerRefresh();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Uses the highest stored photo id as the lower bound of the request; if that lookup throws,
     * the request is built from a Fotos with id 0.
     */
    public void timerFotos(){
        funcoesDB db = new funcoesDB(this);
        Fotos F = new Fotos(0, "");
        try {
            F = db.pegaUltimoId();
        }catch (Exception ex){
        }
        //Buscar novas fotos(ultimoId)
        new buscaFotos(url + "/api/Foto/getNovo?id_empresa="+id_empresa+"&ultimoID="+F.getId_foto()+"&id_usuario="+
                id_usuario,this).execute();
    }
}
