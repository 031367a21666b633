/*
 * Shows a company's users in a list loaded from a web API, and lets the user open, add or delete
 * them. onCreate reads the session URL and ids from the default shared preferences, then runs
 * GetWebApi. GetWebApi passes the JSON array text to atualizaGrid, which rebuilds the adapter and
 * keeps the array so list positions map to user objects. Taps and the add action open
 * CadastroUsuarioActivity with request code 1, and its result can trigger a reload. A long press
 * leads through a popup and a confirm dialog to deleteUsuario, whose task reloads the list on an
 * "ok" reply.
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
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsuariosActivity extends AppCompatActivity implements View.OnTouchListener {
    private SharedPreferences settings;
    private String url;
    private String id_empresa;
    /**
     * Holds the last array that was fully shown, or null before the first successful load; its
     * indices match the rows of the current adapter because both are replaced together in
     * atualizaGrid.
     */
    private JSONArray arrayUsuarios;
    private ListView lv;
    /**
     * One dialog shared by the load, refresh and delete requests; atualizaGrid and deletaUsuario
     * dismiss it when their responses arrive.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private util util;
    private String id_usuario;
    private AlertDialog myQuittingDialogBox;
    private int id_usuarioUpdate;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuarios);
        util = new util();

        //Load settings
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored session URL the request URL has no protocol, so the task's URL
        // constructor throws, doInBackground returns null and the list keeps its placeholder row.
        url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");


        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Usuários");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Para indicar o carregamento se necessario
        progressDialog = new ProgressDialog(UsuariosActivity.this);
        progressDialog.setMessage("Carregando...");
        // Shown before the first request; atualizaGrid dismisses it whether or not the response
        // parses.
        progressDialog.show();

        //Executa o método para carregar os dados
        GetWebApi get = new GetWebApi(url + "/api/Usuario/selectUsuarios?id_empresa=" + id_empresa + "&id_usuarioEmpresa=" + id_usuario);
        get.execute();

        //Lista de usuários, vazia até os dados chegarem
        final String[] atividades = {""};
        // A single empty row stands in until data arrives; arrayUsuarios is still null then, so
        // tapping it opens the form with no extras and a long press returns false.
        final ArrayAdapter ad = new ArrayAdapter(this, android.R.layout.simple_list_item_1, atividades);
        lv = (ListView) findViewById(R.id.listViewUsuarios);
        lv.setAdapter(ad);
        lv.setOnItemClickListener(chamaAtividades());
        lv.setOnItemLongClickListener(longClick());
        // Records every touch position on the list so the long-press popup can be placed at the
        // finger.
        lv.setOnTouchListener(this);

        //Swipe to Refresh Layout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                GetWebApi get = new GetWebApi(url + "/api/Usuario/selectUsuarios?id_empresa=" + id_empresa + "&id_usuarioEmpresa=" + id_usuario);
                get.execute();
                // The spinner is cleared straight after starting the task, which runs on its own;
                // progressDialog is what shows the wait.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_adicionar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_add) {
            //Chamar a activity de adicionar usuário
            Intent intent = new Intent(getBaseContext(), CadastroUsuarioActivity.class);
            Bundle params = new Bundle();
            params.putString("usuario", "");
            params.putString("nome", "");
            // Empty strings and id "0" go where a tapped row passes the values stored for that
            // user.
            params.putString("id_usuario", "0");
            intent.putExtras(params);
            // Request code 1 is the only code onActivityResult reloads on.
            startActivityForResult(intent, 1);
        }

        return true;
    }

    /**
     * Returns a selection listener whose callbacks do nothing.
     */
    public AdapterView.OnItemSelectedListener lll() {
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // vazio
            }

        };
        return listener;
    }

    public AdapterView.OnItemClickListener chamaAtividades() {
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                //Chamar a activity de usuário
                Intent intent = new Intent(getBaseContext(), CadastroUsuarioActivity.class);
                Bundle params = new Bundle();
                try {
                    if (arrayUsuarios != null) {
                        // The tapped position indexes arrayUsuarios directly, which works because
                        // that array and the adapter are always set together. If a key is missing,
                        // the keys read before it stay in the bundle and the form still opens.
                        JSONObject objectUsuario = new JSONObject(arrayUsuarios.getString(position));
                        params.putString("usuario", objectUsuario.getString("usuario"));
                        params.putString("nome", objectUsuario.getString("nome"));
                        params.putString("id_usuario", objectUsuario.getString("id_usuario"));
                    }
                } catch (JSONException ex) {

                }
                intent.putExtras(params);
                startActivityForResult(intent, 1);
            }
        };
        return listener;
    }

    public AdapterView.OnItemLongClickListener longClick() {
        AdapterView.OnItemLongClickListener listenerLong = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                //conversao de dp para px
                float scale = getResources().getDisplayMetrics().density;

                String nome = "";
                // Sem dados carregados a linha vazia nao tem usuario para excluir
                if (arrayUsuarios == null) {
                    return false;
                }
                try {
                    JSONObject objectUsuario = new JSONObject(arrayUsuarios.getString(position));
                    // The id is stored in a field because the confirm dialog and deleteUsuario run
                    // later. Each long press overwrites it, so only the most recently pressed user
                    // is deleted; a row that can't be read opens no popup.
                    id_usuarioUpdate = Integer.parseInt(objectUsuario.get("id_usuario").toString());
                    nome = objectUsuario.get("nome").toString();
                } catch (JSONException ex) {
                    return false;
                }

                String[] atividades = {"Excluir usuário"};
                ArrayAdapter<String> listAdapterPopUp = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, atividades);
                final ListPopupWindow listPopupWindow = new ListPopupWindow(view.getContext());

                //alert
                myQuittingDialogBox =
                        new AlertDialog.Builder(view.getContext())
                                .setTitle("Excluir Usuário")
                                .setMessage("Tem certeza que deseja excluir o usuário " + nome + "?")
                                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        deleteUsuario();
                                    }
                                })
                                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                listPopupWindow.setAdapter(listAdapterPopUp);
                listPopupWindow.setAnchorView(view);
                // Converts 150dp to pixels with rounding: 150 * 2.0 + 0.5 = 300.5, cast down to
                // 300.
                int width = (int) (150 * scale + 0.5f);
                listPopupWindow.setWidth(width);
                float widthPopup = listPopupWindow.getWidth();
                float heightPopup = listPopupWindow.getHeight();

                float widthTela = lv.getWidth();
                float heightTela = lv.getHeight();

                float widthView = view.getWidth();
                float heightView = view.getHeight();

                int[] loc_int = new int[2];
                lv.getLocationInWindow(loc_int);
                // Window y of the list's top; the next lines turn it into the pressed row's top
                // relative to the list, e.g. list at 200 and row at 500 give 300.
                int difference_y = loc_int[1];
                view.getLocationInWindow(loc_int);
                difference_y = loc_int[1] - difference_y;

                // touchY is relative to the list, and the popup is offset from the anchor row's
                // bottom, so subtracting the row's top and height moves it to the finger. Example:
                // touchY 340, row top 300, row height 120 gives 340 - 300 - 120 = -80, i.e. 80 px
                // above the row's bottom, which is the touch point.
                int oFFSETV = Math.round(touchY) - difference_y;
                oFFSETV = oFFSETV - Math.round(heightView);
                int oFFSETH = Math.round(touchX);

                // Flips the popup to the left of the finger when it would pass the list's right
                // edge: list 1080, touch 900, popup 300 gives 1200 > 1080, so the offset becomes
                // 600 and the popup ends at the touch point.
                if (oFFSETH + widthPopup > widthTela) {
                    oFFSETH = (int) (oFFSETH - widthPopup);
                }

                //posiciona o popup
                listPopupWindow.setHorizontalOffset(oFFSETH);
                listPopupWindow.setVerticalOffset(oFFSETV);

                //click no iten do popup
                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The popup has only one entry, "Excluir usuário", at position 0.
                        if (position == 0) {
                            showAlerta();
                            listPopupWindow.dismiss();
                        }
                    }
                });

                // Modal so that a touch outside the popup closes it.
                listPopupWindow.setModal(true);
                listPopupWindow.show();

                return true;
            }
        };
        return listenerLong;
    }

    /**
     * Shows the confirm dialog built by the most recent long press, so it depends on longClick
     * having run first.
     */
    public void showAlerta() {
        myQuittingDialogBox.show();
    }

    public void deleteUsuario() {
        progressDialog.show();
        // Combines the id saved by the long press with the session's company and user ids.
        deletaUsuario deleta = new deletaUsuario(url + "/api/usuario/usuarioDelete?id_empresa=" + id_empresa + "&id_usuario=" + id_usuarioUpdate + "&id_usuarioEmpresa=" + id_usuario,UsuariosActivity.this);
        deleta.execute();
    }

    /**
     * Sends the delete request off the main thread and expects a JSON array whose first element is
     * "ok"; mContext is the activity, used to show the error dialogs.
     */
    class deletaUsuario extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Exception exception;
        private Context mContext;

        public deletaUsuario(String url, Context context){
            this.API_URL = url;
            this.mContext = context;
        }

        protected void onPreExecute() {

        }

        /**
         * Reads the whole body line by line, adding a newline after each. Any exception, such as a
         * malformed URL, a network failure, or an error status that makes getInputStream throw, is
         * logged and returns null.
         */
        protected String doInBackground(Void... urls) {
            HttpURLConnection urlConnection = null;
            String result = null;
            URL url = null;
            try {
                url = new URL(API_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    result = sb.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
            return result;
        }

        protected void onPostExecute(String response) {
            try {
                if (response == null) {
                    response = "THERE WAS AN ERROR";
                }

                // A null response becomes a non-JSON string, so the parse throws and the error
                // alert is shown as for a JSON array whose first element is not "ok".
                JSONArray arrayResposta = new JSONArray(response);
                String resposta = arrayResposta.getString(0);
                //se excluiu vai carregar os dados na lista denovo
                if (resposta.equals("ok")) {
                    GetWebApi get = new GetWebApi(url + "/api/Usuario/selectUsuarios?id_empresa=" + id_empresa + "&id_usuarioEmpresa=" + id_usuario);
                    get.execute();
                } else {
                    // Reached when the reply is a JSON array but its first element is not "ok".
                    new android.app.AlertDialog.Builder(mContext)
                            .setTitle("Erro")
                            .setMessage("Ocorreu um erro, por favor tente novamente")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            } catch (JSONException ex) {
                util.alertaMensagem("Ocorreu um erro, por favor tente novamente", "Erro", mContext);
            }
            // Runs on every path, since the JSON catch does not return early.
            progressDialog.dismiss();
        }
    }

    //função para atualizar a lista
    public void atualizaGrid(String response) {
        try {
            // If the response is not a JSON array, as with the error string, the catch leaves the
            // current list and arrayUsuarios as they were.
            JSONArray novoArray = new JSONArray(response);
            if (novoArray != null) {

                List<String> usuarios = new ArrayList<String>();
                for (int i = 0; i < novoArray.length(); i++) {
                    JSONObject objectUsuario = new JSONObject(novoArray.getString(i));
                    // Each element is parsed again from its string form. A missing "nome" aborts
                    // the whole rebuild and keeps the previous adapter with the previous array.
                    usuarios.add(i, (objectUsuario.getString("nome").toString()));
                }

                // The adapter and the stored array are swapped only after every element has
                // parsed, so row positions and arrayUsuarios never go out of step.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, usuarios);
                lv.setAdapter(adapter);
                arrayUsuarios = novoArray;
            }
        } catch (JSONException ex) {

        }
        // The dialog is closed on success and on failure alike.
        progressDialog.dismiss();
    }

    /**
     * Fetches the user list off the main thread and hands the raw text to atualizaGrid on the main
     * thread.
     */
    class GetWebApi extends AsyncTask<Void, String, String> {
        private String API_URL;
        private Exception exception;

        public GetWebApi(String url) {
            this.API_URL = url;
        }

        protected void onPreExecute() {

        }

        /**
         * Same read loop as deletaUsuario: returns the full body, or null after logging any
         * exception.
         */
        protected String doInBackground(Void... urls) {
            HttpURLConnection urlConnection = null;
            String result = null;
            URL url = null;
            try {
                url = new URL(API_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    result = sb.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
            return result;
        }

        protected void onPostExecute(String response) {
            if (response == null) {
                // A null result becomes non-JSON text, so atualizaGrid fails to parse it and keeps
                // the current list.
                response = "THERE WAS AN ERROR";
            }
            atualizaGrid(response);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Recarrega a lista quando o cadastro pede atualização
        if (data != null && requestCode == 1) {
            Bundle params = data.getExtras();
            if (params != null) {
                String status = params.getString("atualiza");
                // Only "atualiza" equal to "1" triggers a reload; any other value leaves the list
                // unchanged.
                if (status.equals("1")) {
                    GetWebApi get = new GetWebApi(url + "/api/Usuario/selectUsuarios?id_empresa=" + id_empresa + "&id_usuarioEmpresa=" + id_usuario);
                    get.execute();
                }
            }
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Coordinates are relative to the list, since this listener is attached only to lv.
        touchX = event.getX();
        touchY = event.getY();
        // Returning false leaves the touch to the list, so clicks, long presses and scrolling
        // still work.
        return false;
    }

    /**
     * Overwritten on every touch; the long-press handler reads the values from the touch that
     * started the press.
     */
    private float touchX;
    private float touchY;
}
