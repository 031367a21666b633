/*
 * Lists the company's teachers and lets the user add, open or delete one. Requests go through Get
 * with this activity as the PostInterface, and the request code (0 for the list, 1 for a delete)
 * is what onReturnGet switches on. List rows are built in the same order as arrayProfessor, so a
 * row position indexes the matching JSON object. onTouch records the last touch point on the list,
 * which the long-click handler uses to place a small popup menu. Choosing the popup's entry shows
 * a confirmation dialog, and Sim calls deleteProfessor for the id that the long click stored.
 */
package app.michael.com.protrainer10.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.michael.com.protrainer10.Extras.Get;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfessoresActivity extends AppCompatActivity implements View.OnTouchListener, PostInterface {

    private Toolbar mToolbar;
    private ListView lv;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;
    private SharedPreferences settings;
    private String url;
    private String id_empresa;
    private util util;
    private String id_usuario;
    /**
     * Holds the server reply for the list, kept so row positions map back to ids and names. It
     * stays null until the first successful load.
     */
    private JSONArray arrayProfessor;
    private AlertDialog myQuittingDialogBox;
    /**
     * Set on each long click and read later by deleteProfessor, so the confirmation acts on the
     * row last long-pressed.
     */
    private int id_professorUpdate;
    /**
     * The last touch coordinates on the list view, relative to the list. onTouch updates them
     * before a long click fires.
     */
    private float touchX;
    private float touchY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professores);

        util = new util();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Professores");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Carregando...");
        progressDialog.show();

        chamaGetApi();

        // A single blank row stands in until the first reply replaces the adapter.
        String[] professores = {""};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, professores);
        lv = (ListView) findViewById(R.id.listViewProfessores);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(chamaAtividades());
        lv.setOnItemLongClickListener(longClick());
        lv.setOnTouchListener(this);

        // Swipe Refresh
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The pull spinner is switched off right after the request is started. The
                        // progress dialog, dismissed in onReturnGet, shows the wait instead.
                        swipeRefreshLayout.setRefreshing(true);

                        // show is skipped when the dialog is already up, as during the first load.
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }

                        chamaGetApi();

                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    public void chamaGetApi() {
        new Get(url + "/api/professor/select?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario, this, 0, this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_adicionar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_add) {
            Intent intent = new Intent(getBaseContext(), CadastroProfessorActivity.class);
            Bundle params = new Bundle();
            // An id_professor of "0" and an empty name open the form for a new teacher. Request
            // code 1 is the same one that row taps use, so onActivityResult handles both.
            params.putString("nome", "");
            params.putString("id_professor", "0");
            intent.putExtras(params);
            startActivityForResult(intent, 1);
        }

        return true;
    }

    public AdapterView.OnItemClickListener chamaAtividades() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                Intent intent = new Intent(getBaseContext(), CadastroProfessorActivity.class);

                Bundle params = new Bundle();

                try {
                    // Before the list loads, tapping the blank row opens the form with no extras
                    // at all.
                    if (arrayProfessor != null) {
                        // If a key is missing, the JSONException is swallowed. The form still
                        // opens with whatever extras were put before the failure.
                        JSONObject objectProfessor = new JSONObject(arrayProfessor.getString(position));

                        params.putString("nome", objectProfessor.getString("nome"));
                        params.putString("id_professor", objectProfessor.getString("id_professor"));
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
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The blank placeholder row has no professor behind it until the list has loaded.
                if (arrayProfessor == null) {
                    return false;
                }
                // Density converts the popup width below from dp to pixels: 150 dp at density 2.0
                // gives 300.5, which is cast to 300 px.
                float scale = getResources().getDisplayMetrics().density;
                String nomeProfessor = "";

                // Pega o ID do item atraves da linha clicada
                try {
                    JSONObject objectProfessor = new JSONObject(arrayProfessor.getString(position));
                    id_professorUpdate  = Integer.parseInt(objectProfessor.get("id_professor").toString());
                    nomeProfessor = objectProfessor.get("nome").toString();

                } catch (JSONException e) {

                }

                String[] atividades = {"Excluir professor"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, atividades);
                final ListPopupWindow listPopupWindow = new ListPopupWindow(view.getContext());

                // The dialog is rebuilt on each long click so its message carries this row's name.
                // It is only shown later, from the popup.
                myQuittingDialogBox =
                        new AlertDialog.Builder(view.getContext())
                                .setTitle("Deletar Aula")
                                .setMessage("Tem certeza que deseja deletar a professor "+nomeProfessor+"?")
                                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        deleteProfessor();
                                    }
                                })
                                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                listPopupWindow.setAdapter(adapter);
                listPopupWindow.setAnchorView(view);
                listPopupWindow.setWidth((int)(150 * scale + 0.5f));
                float widthPopup = listPopupWindow.getWidth();
                float heightPopup = listPopupWindow.getHeight();
                float widthTela = lv.getWidth();
                float heightTela = lv.getHeight();
                float widthItem = view.getWidth();
                float heightItem = view.getHeight();
                int[] point = new int[2];
                lv.getLocationInWindow(point);
                // Both locations are window coordinates, so subtracting the list's top gives the
                // row's top inside the list, the same frame as touchY.
                int distanciaTopo  = point[1];
                view.getLocationInWindow(point);
                int topo = point[1];
                topo = topo - distanciaTopo;
                int toqueView = Math.round(touchY) - topo;
                // The popup opens below its anchor row, so a negative offset of touch depth minus
                // row height lifts its top to the touch point. Example: a row 100 px high touched
                // 30 px down gives 30 - 100 = -70, raising the popup 70 px from the row's bottom.
                int verticalTop = toqueView - Math.round(heightItem);
                int offSetV = verticalTop;
                int offSetH = Math.round(touchX);

                // A popup that would run past the list's right edge opens to the left of the touch
                // instead. Example: with a 720 px list and a 300 px popup, a touch at x 500 gives
                // 800 > 720, so the offset becomes 200.
                if ((offSetH + widthPopup) > widthTela) {
                    offSetH = (int)(offSetH - widthPopup);
                }

                listPopupWindow.setHorizontalOffset(offSetH);
                listPopupWindow.setVerticalOffset(offSetV);
                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the only entry, Excluir professor.
                        if (position == 0) {
                            showAlerta();
                            listPopupWindow.dismiss();
                        }
                    }
                });
                listPopupWindow.setModal(true);
                listPopupWindow.show();

                return true;
            }
        };
    }

    public void showAlerta() {
        myQuittingDialogBox.show();
    }

    public void deleteProfessor() {
        progressDialog.show();

        // Code 1 routes the reply to the delete branch of onReturnGet, which reloads the list on
        // success.
        new Get(this.url + "/api/Professor/professorDelete?id_empresa="+id_empresa+"&id_professor="+id_professorUpdate+"&id_usuario="+id_usuario, this, 1, this).execute();
    }

    protected void onActivityResult(int codigoTela, int resultado, Intent intent) {
        super.onActivityResult(codigoTela, resultado, intent);

        // Without a returned intent the list is left as it is; with one, the list is fetched again
        // only when its atualiza extra is "1".
        if (intent != null) {
            switch(codigoTela) {
                case 1:
                    Bundle params = intent.getExtras();

                    if (params != null) {
                        if (params.getString("atualiza").equals("1")) {
                            chamaGetApi();
                        }
                    }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        // Returning false lets the list go on handling scrolls, taps and long clicks; this
        // listener only records the point.
        return false;
    }

    @Override
    public void onReturnPost(String response, int codigoRequest) {

    }

    @Override
    public void onReturnGet(String response, int codigoRequest) {
        if (codigoRequest == 0) {
            try {
                // A null or malformed response, or a row without a name, is caught below, leaving
                // the previous list and arrayProfessor as they were.
                JSONArray arrayResposta = new JSONArray(response);

                if (arrayResposta != null) {
                    List<String> professores = new ArrayList<>();

                    for (int i = 0; i < arrayResposta.length(); i++) {
                        JSONObject objectProfessor = new JSONObject(arrayResposta.getString(i));

                        // Inserting at index i appends, since the list grows by one on each pass,
                        // so row i stays matched to element i.
                        professores.add(i, objectProfessor.getString("nome"));
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, professores);
                    lv.setAdapter(adapter);
                    // Swapped in together with the new adapter, so row positions keep indexing
                    // this array.
                    arrayProfessor = arrayResposta;
                }
            } catch (JSONException e) {
            }

            progressDialog.dismiss();
        } else if (codigoRequest == 1) {
            try {
                JSONArray arrayRetorno = new JSONArray(response);

                // The delete succeeds only when the first element of the reply array is the string
                // "ok"; any other value, an empty array or a reply that is not an array shows the
                // error dialog.
                if (arrayRetorno.getString(0).equals("ok")) {
                    // The reload does not show the progress dialog again. The dismiss below closes
                    // it at once, and the new list replaces the rows when its reply arrives.
                    chamaGetApi();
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
                util.alertaMensagem("Ocorreu um erro, por favor tente novamente", "Erro", this);
            }

            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A request still running then finds its progress dialog already closed.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
