/*
 * Lists a company's classes from a web API and lets the user open one in CadastroAulaActivity for
 * editing, add a new one there, or delete one through a long-press popup and a confirmation
 * dialog. onCreate reads the server address and the company and user ids from the default shared
 * preferences, then starts GetWebApi, whose result goes to atualizaGrid. atualizaGrid replaces the
 * list adapter and keeps the parsed array in arrayAulas, so a row position indexes the matching
 * record. onTouch records the last touch point, which the long-press handler uses to place its
 * popup next to the finger. A confirmed delete sends id_aulaUpdate through deletaAula, which
 * reloads the list when the server answers "ok".
 */
package app.michael.com.protrainer10.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AulasActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Row positions match the indices of arrayAulas once a response has been parsed.
     */
    private ListView lv;
    /**
     * Base server address; with the "n/a" default the URL cannot be built, and the request yields
     * null.
     */
    private String url;
    private String id_usuario;
    private String id_empresa;

    private Toolbar mToolbar;

    private util util;
    private SharedPreferences settings;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;
    private AlertDialog myQuittingDialogBox;
    /**
     * Id of the class last long-pressed, read by deleteAula once the user confirms.
     */
    private int id_aulaUpdate;
    /**
     * Last successfully parsed response; null until the first one, so click handlers must check
     * it.
     */
    private JSONArray arrayAulas;

    /**
     * Touch coordinates relative to the list, written by onTouch before each click or long press
     * is delivered.
     */
    private float touchX;
    private float touchY;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aulas);

        //inicializa constantes
        util = new util();

        //Ler Settings
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys fall back to "n/a" and "0", which still go into every request URL.
        url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Aulas");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");
        // atualizaGrid dismisses this once the request finishes, whether or not it succeeded.
        progressDialog.show();

        new GetWebApi(url + "/api/Aula/get?id_empresa=" + id_empresa + "&id_aula=0&id_usuario=" + id_usuario).execute();

        // A single blank row is shown until the first response replaces the adapter.
        final String[] atividades = {""};
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, atividades);

        this.lv = (ListView) findViewById(R.id.listViewAula);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(chamaAtividades());
        lv.setOnItemLongClickListener(longClick());
        // Needed so the long-press handler knows where the finger was; onTouch returns false, so
        // clicks still arrive.
        lv.setOnTouchListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is cleared right after the task starts, without waiting for
                        // it, so the progress dialog is the only loading cue.
                        swipeRefreshLayout.setRefreshing(true);
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        new GetWebApi(url + "/api/Aula/get?id_empresa=" + id_empresa + "&id_aula=0&id_usuario=" + id_usuario).execute();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_adicionar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_add) {

            // Empty name and id "0" open the editor for a new class; request code 1 lets
            // onActivityResult reload the list.
            Intent intent = new Intent(getBaseContext(), CadastroAulaActivity.class);
            Bundle params = new Bundle();
            params.putString("aula", "");
            params.putString("id_aula", "0");
            intent.putExtras(params);
            startActivityForResult(intent, 1);

        }

        return true;
    }

    public AdapterView.OnItemSelectedListener lll() {

        return new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    /**
     * Opens the editor for the tapped row. If arrayAulas is null or the row fails to parse, the
     * editor still starts, with only the keys stored before the failure.
     */
    public AdapterView.OnItemClickListener chamaAtividades() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                Intent intent = new Intent(getBaseContext(), CadastroAulaActivity.class);

                Bundle params = new Bundle();
                try {
                    if (arrayAulas != null) {
                        // getString returns the element as JSON text, which is then parsed back
                        // into an object.
                        JSONObject objectPagamento = new JSONObject(arrayAulas.getString(position));
                        params.putString("aula", objectPagamento.getString("aula"));
                        params.putString("id_aula", objectPagamento.getString("id_aula"));
                    }

                } catch (JSONException e) {
                }

                intent.putExtras(params);

                startActivityForResult(intent, 1);

            }
        };

    }

    public AdapterView.OnItemLongClickListener longClick() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // The blank placeholder row has no class behind it until a response is parsed.
                if (arrayAulas == null) {
                    return false;
                }
                // Converts 150 dp to pixels: at density 2.0, 150 * 2 + 0.5 = 300.5, cast to 300.
                final float scale = getResources().getDisplayMetrics().density;
                JSONObject objectPagamento = null;
                String nomeAula = "";
                try {
                    objectPagamento = new JSONObject(arrayAulas.getString(position));
                    // If parsing fails, id_aulaUpdate keeps the value from the previous long press
                    // and the name stays empty.
                    id_aulaUpdate = Integer.parseInt(objectPagamento.get("id_aula").toString());
                    nomeAula = objectPagamento.get("aula").toString();
                } catch (JSONException e) {

                }
                final String[] atividades = {"Excluir aula"};
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, atividades);

                final ListPopupWindow listPopupWindow = new ListPopupWindow(view.getContext());

                /* Create an AlertDialog.Builder and set the message, and click listeners
                * for the positive and negative buttons on the dialog.*/
                myQuittingDialogBox = new AlertDialog.Builder(view.getContext())
                        .setTitle("Deletar Aula")
                        .setMessage("Tem certeza que deseja deletar a aula de " + nomeAula + "?")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                deleteAula();
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                listPopupWindow.setAdapter(adapter);
                listPopupWindow.setAnchorView(view);
                listPopupWindow.setWidth((int) (150 * scale + 0.5f));

                float widthPopup = listPopupWindow.getWidth();
                float popupHeight = listPopupWindow.getHeight();

                float widthTela = lv.getWidth();
                float listHeight = lv.getHeight();

                float itemWidth = view.getWidth();
                float heightItem = view.getHeight();

                // The same array first holds the list's window position, then the item's.
                int[] point = new int[2];
                lv.getLocationInWindow(point);
                int distanciaTopo = point[1];

                int itemTop = 0;
                int topo = 0;
                int offSetV = 0;
                int offSetH = 0;
                int toqueView = 0;

                view.getLocationInWindow(point);
                // Vertical offset from the item's bottom, where the anchored popup would otherwise
                // start, to the touch. Item top 200, height 100, touch at y 250: topo 200,
                // toqueView 50, offSetV -50, so the popup opens at the finger.
                topo = point[1] - distanciaTopo; //considerar só a área visível da listView
                toqueView = Math.round(touchY) - topo;
                itemTop = toqueView - Math.round(heightItem);
                offSetV = itemTop;
                offSetH = Math.round(touchX);
                // Flips the popup left of the touch if it would run past the list edge: width
                // 1080, popup 300, touch x 900 gives 1200 > 1080, so the offset becomes 600.
                if (offSetH + widthPopup > widthTela) {
                    offSetH = (int) (offSetH - widthPopup);
                }

                listPopupWindow.setHorizontalOffset(offSetH);
                listPopupWindow.setVerticalOffset(offSetV);
                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only one entry exists, "Excluir aula", at position 0.
                        if (position == 0) {
                            showAlerta();
                            listPopupWindow.dismiss();
                        }
                        //TODO if para outros botoes se existirem
                    }
                });
                // A modal popup takes input focus while it is shown.
                listPopupWindow.setModal(true);
                listPopupWindow.show();

                // Returning true consumes the long press, so the normal item click does not also
                // open the editor.
                return true;
            }
        };
    }

    public void showAlerta() {
        myQuittingDialogBox.show();
    }

    /**
     * Deletes the class chosen by the last long press; the activity is passed as the context for
     * deletaAula's error dialogs.
     */
    public void deleteAula() {
        progressDialog.show();
        new deletaAula(url + "/api/Aula/aulaDelete?id_empresa=" + id_empresa + "&id_aula=" + id_aulaUpdate + "&id_usuario=" + id_usuario, this).execute();
    }

    /**
     * Builds the list from each element's "aula" field in array order, so adapter index i and
     * arrayAulas index i describe the same class.
     */
    public void atualizaGrid(String response) {
        try {
            // A failed request arrives here as a non-JSON placeholder, and a row without a class
            // name throws too; either leaves both the list and arrayAulas as they were.
            JSONArray arrayResposta = new JSONArray(response);

            if (arrayResposta != null) {
                List<String> aulas = new ArrayList<String>();
                for (int i = 0; i < arrayResposta.length(); i++) {
                    JSONObject object = new JSONObject(arrayResposta.getString(i));
                    aulas.add(i, object.getString("aula"));
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, aulas);

                // The adapter and arrayAulas are replaced only after every row has parsed, so they
                // never disagree.
                lv.setAdapter(adapter);
                arrayAulas = arrayResposta;
            }
        } catch (JSONException e) {
        }
        // Runs on success and on parse failure alike.
        progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The list reloads only when the editor returns an intent for request 1 with "atualiza"
        // set to "1".
        if (intent != null) {
            if (requestCode == 1) {
                Bundle params = intent.getExtras();
                if (params != null) {
                    if (params.getString("atualiza").equals("1")) {
                        new GetWebApi(url + "/api/Aula/get?id_empresa=" + id_empresa + "&id_aula=0&id_usuario=" + id_usuario).execute();
                    }
                }

            }
        }
    }

    /**
     * Performs an HTTP GET on a background thread and returns the body, or null on any exception;
     * onPostExecute runs on the UI thread and passes the result to atualizaGrid.
     */
    class GetWebApi extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Exception exception;

        public GetWebApi(String url) {
            this.API_URL = url;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... urls) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {

                URL url = new URL(API_URL);

                // Open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                // Read the input stream into a String
                try {
                    // HttpURLConnection throws here for error statuses, so those also end up as a
                    // null result.
                    InputStream inputStream = urlConnection.getInputStream();

                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line endings, so each line gets a "\n" back.
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    return stringBuilder.toString();
                } finally {
                    // Runs after the body is read and before the return value leaves the method.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                result = "THERE WAS AN ERROR";
            }
            Log.i("INFO", result);

            atualizaGrid(result);
        }
    }

    /**
     * Same GET as GetWebApi, but it checks the delete reply and shows error dialogs on the given
     * context.
     */
    class deletaAula extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Exception exception;
        private Context mContext;

        public deletaAula(String url, Context context) {
            this.API_URL = url;
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... urls) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {

                URL url = new URL(API_URL);

                // Open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                // Read the input stream into a String
                try {
                    InputStream inputStream = urlConnection.getInputStream();

                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    return stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                result = "THERE WAS AN ERROR";
            }
            Log.i("INFO", result);

            JSONArray json = null;
            try {
                json = new JSONArray(result);
                // The server reports success as a JSON array whose first element is "ok". Anything
                // else shows the error dialog, and so do unparseable text, including the failure
                // placeholder, and an empty array.
                if (json.getString(0).equals("ok")) {
                    // Reloads the list; this request does not reopen the progress dialog.
                    new GetWebApi(url + "/api/Aula/get?id_empresa=" + id_empresa + "&id_aula=0&id_usuario=" + id_usuario).execute();
                } else {
                    new android.app.AlertDialog
                            .Builder(mContext)
                            .setTitle("Erro")
                            .setMessage("Ocorreu um erro, por favor tente novamente")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            } catch (JSONException e) {
                // Unparseable text and an empty array both end up here, where the util helper
                // shows the message instead of the builder above.
                util.alertaMensagem("Ocorreu um erro, por favor tente novamente", "Erro", mContext);
            }

            // Closes the dialog that deleteAula opened, whatever the outcome.
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A request still running then finds its progress dialog already closed.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        boolean retorno = false;
        return retorno; //false does not consume event,
        //ITEMCLICK and ITEMSELECTED still called up
    }

}
