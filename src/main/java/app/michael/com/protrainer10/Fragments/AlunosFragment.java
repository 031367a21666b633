/*
 * Lists a gym's students from a JSON web API in a RecyclerView and lets the trainer filter them by
 * name, open one for editing, toggle their active state or delete them. Each request is built by a
 * Get with a numeric code, and onReturnGet branches on that code: 0 loads the list, 1 handles an
 * update, 2 handles the update poll and 3 stores new photos locally. While the fragment is
 * resumed, a Timer polls every 3 seconds, and the list and photos reload only when the server's
 * update counter exceeds the one saved in preferences. arrayAlunos holds the full list, while
 * arrayFiltrado holds what the adapter shows, so click positions index arrayFiltrado.
 */
package app.michael.com.protrainer10.Fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.michael.com.protrainer10.Activities.CadastroAlunoActivity;
import app.michael.com.protrainer10.Adapters.AlunosAdapter;
import app.michael.com.protrainer10.Extras.Get;
import app.michael.com.protrainer10.Extras.Utils;
import app.michael.com.protrainer10.Extras.funcoesDB;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.Interfaces.RecyclerViewOnClickListenerHack;
import app.michael.com.protrainer10.Model.Fotos;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlunosFragment extends Fragment implements RecyclerViewOnClickListenerHack, PostInterface {

    private AlunosAdapter alunosAdapter;

    private RecyclerView mRecyclerView;

    /**
     * Full student list from the last successful load; the search filter always starts from it.
     */
    private JSONArray arrayAlunos;
    /**
     * Subset currently shown by the adapter; it is the same object as arrayAlunos until a query is
     * typed.
     */
    private JSONArray arrayFiltrado;
    private util utilitarios;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView searchView;
    /**
     * Last update-poll response, wrapped as a one-element array.
     */
    private JSONArray atualizaArray;
    private Timer timer;

    private String url;
    private SharedPreferences settings;
    private String id_empresa;

    private String id_usuario;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preference defaults ("n/a", "0") are used when no session has been stored.
        View view = inflater.inflate(R.layout.fragment_alunos, container, false);
        utilitarios = new util();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Carregando...");

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa", "0");

        id_usuario = settings.getString("sessionId_usuario", "0");

        // Resetting the saved update counter to -1 makes the first poll that reports a
        // non-negative id trigger a full reload.
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("sessionId_atuAluno", "-1");
        edit.apply();


        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_listAlunos);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        // Starts with no data; the list is filled once the code-0 response arrives.
        alunosAdapter = new AlunosAdapter(getActivity(), null);
        alunosAdapter.setmRecyclerViewOnClickListenerHack(this);

        mRecyclerView.setAdapter(alunosAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh fetches new photos and the list; the spinner is cleared right after the
        // requests start, and the progress dialog is dismissed by the list response handler.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);

                if (!progressDialog.isShowing()){
                    progressDialog.show();
                }
                buscarFotos();
                apiSelectTableAlunos();
                swipeRefreshLayout.setRefreshing(false);

            }
        });

        return view;
    }

    public void apiSelectTableAlunos() {
        // Request code 0: the full student list for this company and user.
        Get api = new Get (url + "/api/Aluno/selectTableAluno?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario , this, 0, getContext());
        api.execute();
    }

    public void apiAtualizaView() {
        // Request code 2: the update poll, sent by TarefaTimerRefresh on the timer's thread.
        Get api = new Get (url + "/api/atualizaAluno/get?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario , this, 2, getContext());
        api.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
            searchView =
                    (SearchView) menu.findItem(R.id.search_aluno).getActionView();
            searchView.setQueryHint("Procurar");
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView itself; filtering
                    // already happens on each keystroke.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {

                    // Rebuilds the filtered list on every change, matching on names that are
                    // lowercased after Utils.removerAcentos. An empty query matches every entry
                    // that has a "nome". If the list has not loaded yet, arrayAlunos is null, and
                    // the exception shows the generic alert.
                    try{

                        JSONArray newArray = new JSONArray();

                            for (int i = 0; i < arrayAlunos.length(); i++) {

                                try {
                                    JSONObject objectAluno = new JSONObject(arrayAlunos.getString(i));

                                    String nomeAluno = objectAluno.getString("nome");
                                    if (Utils.removerAcentos(nomeAluno).toLowerCase().contains(Utils.removerAcentos(query).toLowerCase())){
                                        newArray.put(objectAluno);
                                    }

                                } catch (JSONException ex) {
                                    // Entries that fail to parse or lack "nome" are dropped from
                                    // the filtered result.
                                    continue;
                                }

                            }

                        arrayFiltrado = newArray;
                        alunosAdapter.atualiza(arrayFiltrado);

                    } catch (Exception e) {
                        utilitarios.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", getActivity());
                    }

                    return true;
                }

            });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns the unfiltered list, not the one on screen.
     */
    public JSONArray getJsonArray(){
        return arrayAlunos;
    }

    /**
     * Same handling as a code-0 response: it replaces the list, clears the filter and dismisses
     * the loading indicators even after a parse error.
     */
    public void atualizaGrid(String response) {
        try {
            arrayAlunos = new JSONArray(response);
            arrayFiltrado = arrayAlunos;
            alunosAdapter.atualiza(arrayAlunos);
        } catch (JSONException e) {
            msgErro();
        }
        progressDialog.dismiss();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onClickListener(View view, int position) {
        searchView.clearFocus();

        Intent intent = new Intent(view.getContext(), CadastroAlunoActivity.class);

        Bundle params = new Bundle();

        try {
            // Position comes from the adapter, which shows arrayFiltrado, so the id is read there.
            // If parsing fails, no id_aluno extra is added, but the activity still starts.
            params.putInt("id_aluno", Integer.parseInt(new JSONObject(arrayFiltrado.getString(position)).get("id_aluno").toString()));
        }catch (JSONException e) {}

        intent.putExtras(params);

        startActivity(intent);
    }

    /**
     * Records the pressed student in id_alunoUpdate, then opens a two-item popup at the last touch
     * point. The first item toggles the active state, and the second asks for confirmation before
     * deleting.
     */
    @Override
    public void onLongClickListener(final View view, int position) {
        // Screen density, used to convert the 150dp popup width to pixels.
        final float scale = getResources().getDisplayMetrics().density;
        String nomeAluno = "";
        String tituloInativo = "Inativar aluno";

        try{
            JSONObject objectPagamento = new JSONObject(arrayFiltrado.getString(position));
            // Stored in a field because InativoDeleteAluno runs later from the popup or dialog. If
            // parsing fails here, the previous long press's id is kept.
            id_alunoUpdate = Integer.parseInt(objectPagamento.get("id_aluno").toString());
            nomeAluno = objectPagamento.get("nome").toString();

            // An "ativo" value of 0 means inactive, so the first menu entry offers activation
            // instead.
            if (Integer.parseInt(objectPagamento.get("ativo").toString()) == 0){
                tituloInativo = "Ativar aluno";
            } else {
                tituloInativo = "Inativar aluno";
            }
        } catch (JSONException e){

        }
        String[] atividades = new String[]{tituloInativo, "Excluir aluno"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, atividades);
        final ListPopupWindow listPopupWindow = new ListPopupWindow(getContext());

         // Rebuilt on each long press so the message names the pressed student; confirming sends
         // modo 1.
         myQuittingDialogBox =new AlertDialog.Builder(getActivity())
                .setTitle("Deletar aluno")
                .setMessage("Tem certeza que deseja deletar o aluno " + nomeAluno +"?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        InativoDeleteAluno(1);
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
        // Rounds dp to px; for example, at density 2.0, 150 * 2 + 0.5 = 300.5 becomes 300.
        listPopupWindow.setWidth((int) (150 * scale + 0.5f));
        float widthPopup = listPopupWindow.getWidth();
        float heightPopup = listPopupWindow.getHeight();
        float widthTela = mRecyclerView.getWidth();
        float heightTela = mRecyclerView.getHeight();
        float widthItem = view.getWidth();
        float heightItem = view.getHeight();
        // Place the popup at the touch point, shifting it left if it would leave the list
        int offSetV = (Math.round(heightItem) - Math.round(touchY)) * -1;
        int offSetH = (Math.round(touchX));
        // For example, with a list 1080 wide, a popup 300 wide and a touch at x=900, 1200 > 1080,
        // so the offset becomes 600.
        if ((offSetH + widthPopup) > widthTela) {
            double nOffset = offSetH - widthPopup;
            offSetH = (int) nOffset;
        }
        listPopupWindow.setHorizontalOffset(offSetH);
        listPopupWindow.setVerticalOffset(offSetV);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Item 0 is the activate/inactivate entry and sends modo 0 straight away; item 1
                // only shows the delete confirmation.
                if (position == 0) {
                    InativoDeleteAluno(0);
                    listPopupWindow.dismiss();
                }

                if (position == 1) {
                    showAlerta();
                    listPopupWindow.dismiss();
                }
            }
        });
        // Modal so the popup takes focus and dismisses on an outside touch.
        listPopupWindow.setModal(true);
        listPopupWindow.show();
    }

    AlertDialog myQuittingDialogBox;

    public void showAlerta() {
        myQuittingDialogBox.show();
    }

    Integer id_alunoUpdate;

    /**
     * Request code 1 for the student in id_alunoUpdate. The popup's toggle passes modo 0, and the
     * delete confirmation passes 1.
     */
    public void InativoDeleteAluno (int modo) {
        progressDialog.show();
        Get api = new Get (url + "/api/Aluno/alunoUpdate?id_empresa=" + id_empresa + "&id_aluno=" + id_alunoUpdate + "&modo=" + modo +"&id_usuario=" + id_usuario , AlunosFragment.this, 1, getContext());
        api.execute();
    }

    private float touchX;
    private float touchY;

    @Override
    public void onTouchClickListener(View v, MotionEvent event) {
        // Coordinates are relative to the touched view; onLongClickListener uses the latest ones
        // to place its popup.
        touchX = event.getX();
        touchY = event.getY();
    }




    /**
     * No POST requests are issued from this fragment.
     */
    @Override
    public void onReturnPost(String response, int codigoRequest) {

    }


    @Override
    public void onReturnGet(String response, int codigoRequest) {
        if (codigoRequest == 0) {

            if (util.isJSONValid(response)) {

                try {
                    // A valid response replaces both arrays and clears any active filter in the
                    // adapter.
                    arrayAlunos = new JSONArray(response);
                    arrayFiltrado = arrayAlunos;
                    alunosAdapter.atualiza(arrayAlunos);
                } catch (JSONException e) {
                    msgErro();
                } catch (Exception e) {
                    msgErro();
                }
                progressDialog.dismiss();
                swipeRefreshLayout.setRefreshing(false);
            } else {
                // A non-JSON response is shown to the user as the message text.
                utilitarios.alertaMensagem(response, "Atenção", getContext());
            }
        } else if (codigoRequest == 1) {

            if (util.isJSONValid(response)) {

                try {
                    // This local variable shadows the atualizaArray field. A first element of "ok"
                    // means the update succeeded, so the list is reloaded to show it.
                    JSONArray atualizaArray = new JSONArray(response);
                    String resposta = atualizaArray.getString(0);
                    if (resposta.equals("ok")) {
                        apiSelectTableAlunos();
                    } else {
                        msgErro();
                    }
                } catch (JSONException e) {
                    msgErro();
                } catch (Exception e) {
                    msgErro();
                }
            } else {
                utilitarios.alertaMensagem(response, "Atenção", getContext());
            }

            // Dismissed here even when a reload was just started; that reload shows nothing until
            // its own response dismisses the dialog again.
            progressDialog.dismiss();
        } else if (codigoRequest == 2) {

            // Dismisses the dialog that onResume shows, because the first poll runs immediately.
            progressDialog.dismiss();
            if (util.isJSONValid(response)) {
                Log.i("1" , response);

                try {
                    // The endpoint returns a single object, so it is wrapped in brackets to parse
                    // as a one-element array.
                    atualizaArray = new JSONArray("[" + response + "]");
                    Integer id_diasemana = 0;
                    Integer id_diaSemanaSEG = 0;

                    SharedPreferences.Editor edit = settings.edit();

                    if (atualizaArray.length() > 0) {

                        JSONObject jsonObject = new JSONObject(atualizaArray.getString(0));

                        Integer sessionAluno = Integer.parseInt(settings.getString("sessionId_atuAluno", "-1"));

                        // Reload only when the server reports a newer student update
                        if (Integer.parseInt(jsonObject.getString("id_atuAluno").toString()) > sessionAluno) {
                            edit.putString("sessionId_atuAluno", jsonObject.getString("id_atuAluno").toString());
                            edit.apply();

                            progressDialog.show();
                            buscarFotos();
                            apiSelectTableAlunos();
                        }
                    }

                } catch (JSONException e) {

                }
            }


        } else if (codigoRequest == 3) {

            if (util.isJSONValid(response)) {


                try {
                    JSONArray fotosArray = new JSONArray(response);

                    // Each entry needs "id_foto" and "foto". A parse failure silently stops the
                    // loop, and photos already inserted stay in the database.
                    for (int i = 0; i < fotosArray.length(); i++) {
                        JSONObject objectFoto = new JSONObject(fotosArray.getString(i));

                        funcoesDB db = new funcoesDB(getContext());


                        Fotos fotos = new Fotos(Integer.parseInt(objectFoto.getString("id_foto")), objectFoto.getString("foto"));

                        db.insertFoto(fotos);


                    }

                } catch (JSONException f) {

                } catch (Exception g) {

                }

            }

        }
    }

    /**
     * Zero delay with a 3000 ms period, so the first poll runs at once. A new Timer is created on
     * each resume because a cancelled Timer cannot be rescheduled.
     */
    public void startTimerRefresh() {
        timer = new Timer();
        TarefaTimerRefresh tt = new TarefaTimerRefresh();
        timer.schedule(tt, 0, 3000);
    }

    /**
     * The catch also covers a timer that was never started.
     */
    public void stopTimerRefresh() {
        try {
            timer.cancel();
        } catch (Exception e) {

        }
    }

    /**
     * Asks the server only for photos after the highest id stored locally. If reading that id
     * throws, the fallback Fotos(0, "") is used instead, and its id goes into ultimoID.
     */
    public void buscarFotos() {

        funcoesDB db = new funcoesDB(getContext());

        Fotos foto = new Fotos(0, "");

        try {
            foto = db.pegaUltimoId();
        } catch (Exception e) {

        }

        Get buscaTreinos = new Get(url + "/api/Foto/getNovo?id_empresa=" + id_empresa + "&ultimoID=" + foto.getId_foto() + "&id_usuario=" + id_usuario, this, 3, getContext());
        buscaTreinos.execute();

    }


    /**
     * Runs on the Timer's own thread, not the UI thread.
     */
    class TarefaTimerRefresh extends TimerTask {

        @Override
        public void run() {
            apiAtualizaView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimerRefresh();
        Log.i("INFO", "Pause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog stays up until the immediate first poll responds. The search is cleared and
        // collapsed so the list is not left filtered from before.
        progressDialog.show();
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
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
     * Generic error alert shared by all failed parses and failed updates.
     */
    public void msgErro(){
        utilitarios.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", getActivity());
    }



}
