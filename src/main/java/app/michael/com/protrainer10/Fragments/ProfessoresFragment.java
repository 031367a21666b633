/*
 * Shows the company's professors in a list loaded from a web API and lets the user open one for
 * editing, add a new one, or delete one through a long-press popup and a confirmation dialog. The
 * base URL and the company and user ids come from the default shared preferences, and every
 * request carries them. GetWebApi fetches the list off the main thread and hands the text to
 * atualizaGrid, which stores the JSON array in arrayProfessores and rebuilds the adapter; the
 * click handlers then index that array by row position. A delete runs through showAlerta,
 * deleteProfessor and deletaProfessor, and a successful delete starts a fresh list fetch. onTouch
 * records the last touch point so the long-press popup can be placed under the finger.
 */
package app.michael.com.protrainer10.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.michael.com.protrainer10.Activities.CadastroProfessorActivity;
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

public class ProfessoresFragment extends Fragment implements View.OnTouchListener {

    private ListView lv;
    private AlertDialog myQuittingDialogBox;

    private util util;
    private String url;
    private String id_empresa;
    private String id_usuario;
    /**
     * Id of the professor picked by the last long press. deleteProfessor reads it when the user
     * confirms, so the long press must set it before the dialog's Yes button runs.
     */
    private int id_professorUpdate;
    private ProgressDialog progressDialog;
    /**
     * Holds the last list returned by the server, in the same order as the list rows, so a row
     * position indexes straight into it. It is null until the first response parses.
     */
    private JSONArray arrayProfessores;
    private SharedPreferences settings;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Toolbar mToolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_aulas, container, false);

        util = new util();

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // If the session keys are missing, the defaults "n/a" and "0" are used, and requests are
        // still built from them.
        url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        mToolbar = (Toolbar) view.findViewById(R.id.tb_main);
        // The shared layout's own toolbar is hidden on this screen.
        mToolbar.setVisibility(View.GONE);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Carregando...");
        // The dialog stays up until atualizaGrid dismisses it, which happens whether the request
        // succeeded or failed.
        progressDialog.show();

        // The request runs asynchronously, so the adapter set up below shows a single empty row
        // until atualizaGrid replaces it.
        new GetWebApi(url + "/api/professor/select?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario).execute();

        String[] atividades = {""};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, atividades);
        lv = (ListView) view.findViewById(R.id.listViewAula);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(chamaAtividades());
        lv.setOnItemLongClickListener(longClick());
        // The fragment receives the list's touch events first, so onTouch stores the coordinates
        // before the long-click listener reads them.
        lv.setOnTouchListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                swipeRefreshLayout.setRefreshing(true);

                // The dialog is shown only when it is not already up, because an earlier load may
                // still be running.
                if(!progressDialog.isShowing())
                {
                    progressDialog.show();
                }

                new GetWebApi(url + "/api/professor/select?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario).execute();

                // The spinner is cleared as soon as the request starts, not when it finishes; the
                // progress dialog is what stays visible until atualizaGrid runs.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not invoked and the add action never appears.
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_adicionar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The add action sends the same extras a row click sends, an empty name and id "0", so the
        // registration screen always receives both keys. Request code 1 ties its result to
        // onActivityResult.
        if (item.getItemId() == R.id.action_add)
        {
            Intent intent = new Intent(getActivity(), CadastroProfessorActivity.class);
            Bundle params = new Bundle();

            params.putString("nome", "");
            params.putString("id_professor", "0");

            intent.putExtras(params);
            startActivityForResult(intent, 1);
        }
        // Returns true for every menu item, including ones this fragment does not handle.
        return true;
    }

    public AdapterView.OnItemSelectedListener lll()
    {
        return new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View spinnerView, int position, long id)
            {

            }
            public void onNothingSelected(AdapterView<?> arg0)
            {

            }
        };
    }

    /**
     * Builds the row-click listener, which opens the registration screen filled with the tapped
     * professor's name and id.
     */
    public AdapterView.OnItemClickListener chamaAtividades()
    {
        ListView.OnItemClickListener itemListener = new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id)
            {
                Intent intent;

                intent = new Intent(getActivity(), CadastroProfessorActivity.class);

                Bundle params = new Bundle();

                try {

                    // Before the first load, or when parsing fails, the screen opens with whatever
                    // extras were already put, possibly none.
                    if (arrayProfessores != null)
                    {
                        JSONObject objectProfessor = new JSONObject(arrayProfessores.getString(position));

                        params.putString("nome", objectProfessor.getString("nome"));
                        params.putString("id_professor", objectProfessor.getString("id_professor"));
                    }

                } catch (JSONException e)
                {
                }


                intent.putExtras(params);

                // Request code 1 lets onActivityResult reload the list after the user saves.
                startActivityForResult(intent, 1);
            }
        };
        return itemListener;
    }

    public AdapterView.OnItemLongClickListener longClick()
    {

        ListView.OnItemLongClickListener itemListener = new ListView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Before the list has loaded, the only row is the empty stand-in, with no
                // professor to delete.
                if (arrayProfessores == null)
                {
                    return true;
                }

                // Screen density is used below to turn the popup width from dp into pixels.
                final float scale = getResources().getDisplayMetrics().density;

                String nomeProfessor = "";

                try{

                    JSONObject objectPagamento = new JSONObject(arrayProfessores.getString(position));

                    // The id is stored in the field because the delete itself runs later, from the
                    // dialog's Yes button.
                    id_professorUpdate = Integer.parseInt(objectPagamento.get("id_professor").toString());
                    nomeProfessor = objectPagamento.get("nome").toString();

                }catch(JSONException e) {
                }

                String[] atividades = {"Excluir professor"};

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, atividades);

                final ListPopupWindow listPopupWindow = new ListPopupWindow(view.getContext());

                // The confirmation dialog is built now with this row's name but is shown only when
                // the popup's single entry is chosen.
                myQuittingDialogBox = new AlertDialog.Builder(view.getContext())

                        // set title and message
                        .setTitle("Deletar Professor")
                       .setMessage("Tem certeza que deseja deletar o professor " + nomeProfessor + "?")

                        .setPositiveButton("Sim", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                                deleteProfessor();

                            }   })

                        .setNegativeButton("Não", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create();

                listPopupWindow.setAdapter(adapter);
                listPopupWindow.setAnchorView(view);
                // 160 dp converted to pixels and rounded; at density 2.0 this is 160 * 2 + 0.5 =
                // 320.5, truncated to 320.
                listPopupWindow.setWidth((int) ((160 * scale) + 0.5f));

                float widthPopup = listPopupWindow.getWidth();
                float popupHeight = listPopupWindow.getHeight();
                float widthTela = lv.getWidth();
                float listHeight = lv.getHeight();
                float itemWidth = view.getWidth();
                float heightItem = view.getHeight();

                int[] point = new int[2];

                lv.getLocationInWindow(point);
                int distanciaTopo = point[1];

                view.getLocationInWindow(point);
                // topo is the row's top measured from the list's top: with the list at window y
                // 200 and the row at 500, topo is 300.
                int topo = point[1] - distanciaTopo;

                // touchY is relative to the list, because onTouch is set on lv, so subtracting
                // topo gives the touch height inside the row: 340 - 300 = 40.
                int toqueView = Math.round(touchY) - topo;

                // The popup anchors below the row, so subtracting the row height moves it back up
                // to the finger. With a row height of 120, 40 - 120 = -80, which puts the popup 80
                // px above the row's bottom, at the touch point.
                int verticalBase = toqueView - Math.round(heightItem);

                int offSetV = verticalBase;
                int offSetH = Math.round(touchX);

                // If the popup would run past the list's right edge, it opens to the left of the
                // finger instead. For example, touchX 900 plus width 320 gives 1220, which is more
                // than 1080, so the offset becomes 580.
                if (offSetH + widthPopup > widthTela)
                {
                    offSetH = (int) (offSetH - widthPopup);
                }

                listPopupWindow.setHorizontalOffset(offSetH);
                listPopupWindow.setVerticalOffset(offSetV);

                listPopupWindow.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {

                        // The popup has a single entry, so position 0 is the delete choice.
                        if(position == 0)
                        {
                            showAlerta();
                            listPopupWindow.dismiss();

                        }
                    }
                });

                // Modal, so a touch outside the popup dismisses it instead of reaching the list.
                listPopupWindow.setModal(true);
                listPopupWindow.show();


                return true;
            }
        };


        return itemListener;
    }


    public void showAlerta() {

        myQuittingDialogBox.show();
    }

    public void deleteProfessor()
    {
        progressDialog.show();
        // The activity is passed to the task so it can show its error dialogs.
        new deletaProfessor(url + "/api/Professor/professorDelete?id_empresa=" + id_empresa + "&id_professor=" + id_professorUpdate +"&id_usuario=" + id_usuario, getActivity()).execute();
    }

    /**
     * Replaces the list rows with one professor name per array element, in server order.
     */
    public void atualizaGrid(String response)
    {
        try
        {
            // When the request fails, the response is null and this throws. The grid is then left
            // unchanged, but the dialog is still dismissed below.
            arrayProfessores = new JSONArray(response);

            if (arrayProfessores != null)
            {

                List<String> professores = new ArrayList<>();
                for (int i = 0; i < arrayProfessores.length(); i++)
                {
                    // Each element is read as a string and parsed again as an object; only its
                    // nome becomes row text.
                    professores.add(i, new JSONObject(arrayProfessores.getString(i)).getString("nome"));
                }

                ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, professores);
                lv.setAdapter(adapter);
            }

        } catch(Exception e) {

        }

        progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int codigoTela, int resultado, Intent intent)
    {
        super.onActivityResult(codigoTela, resultado, intent);

        // Only results for request code 1 that come back with data are handled. The screen must
        // return "atualiza" equal to "1" for the list to reload.
        if ((intent != null) && (codigoTela == 1))
        {
            Bundle params = intent.getExtras();

            if ((params != null) && (params.getString("atualiza").equals("1")))
            {
                // This reload does not show the progress dialog, though atualizaGrid still
                // dismisses it.
                new GetWebApi(url + "/api/Professor/select?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario).execute();
            }
        }
    }

    private float touchX;
    private float touchY;

    //Tratamento para verificar as cordenadas de onde o usuario postiu o dedo
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The coordinates are relative to the list view and are kept for placing the long-press
        // popup.
        touchX = event.getX();
        touchY = event.getY();

        // Returning false leaves the event to the list, so clicks and long clicks still fire.
        return false;
    }

    /**
     * Performs a GET on API_URL off the main thread and returns the whole body, with a newline
     * after each line, or null if anything throws. onPostExecute then passes the result to
     * atualizaGrid on the main thread.
     */
    class GetWebApi extends AsyncTask<Void, String, String> {
        private Exception exception;
        private String API_URL;

        public GetWebApi(String apiUrl)
        {
            this.API_URL = apiUrl;
        }

        protected void onPreExecute() {

        }

        protected String doInBackground(Void... urls)
        {
            String response = null;
            try {
                URL url = new URL(API_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    response = stringBuilder.toString();
                }
                finally {
                    // The finally block disconnects even when reading the stream throws.
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                Log.e("ERROR", e.getMessage(), e);

            }
            return response;
        }

        protected void onPostExecute(String response)
        {
            atualizaGrid(response);
        }
    }

    /**
     * Sends the delete request the same way GetWebApi sends its GET, then uses the reply to choose
     * between reloading the list and showing an error.
     */
    class deletaProfessor extends AsyncTask<Void, String, String>
    {
        private Exception exception;
        private String API_URL;
        private Context mContext;

        public deletaProfessor(String apiUrl, Context context)
        {
            this.API_URL = apiUrl;
            this.mContext = context;
        }

        protected void onPreExecute()
        {

        }

        protected String doInBackground(Void... urls)
        {
            String response = null;

            try {
                URL url = new URL(API_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try
                {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null)
                    {
                        stringBuilder.append(line).append("\n");
                    }

                    bufferedReader.close();
                    response = stringBuilder.toString();

                } finally
                {
                    urlConnection.disconnect();
                }
            }
            catch(Exception e)
            {
                Log.e("ERROR", e.getMessage(), e);
            }
            return response;
        }

        protected void onPostExecute(String response)
        {
            JSONArray arrayRetorno;

            try {
                arrayRetorno = new JSONArray(response);

                // The server is expected to send a JSON array whose first element is "ok" for a
                // successful delete. Anything else, a failed request (null response) included, shows
                // the error dialog and keeps the list.
                if (arrayRetorno.getString(0).equals("ok")) {

                    // The reload is asynchronous; the progress dialog is dismissed below before it
                    // finishes.
                    new GetWebApi(url + "/api/Professor/select?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario).execute();
                }
                else
                {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);

                    builder.setTitle("Erro").setMessage("Ocorreu um erro, por favor tente novamente").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }

            } catch (Exception e) {
                // Parse failures end up here with the generic error message, and so does a null
                // response from a failed request.
                util.alertaMensagem("Ocorreu um erro, por favor tente novamente", "Erro", mContext);
            }

            // Runs after every branch, so the dialog opened by deleteProfessor is always closed.
            progressDialog.dismiss();
        }
    }
}
