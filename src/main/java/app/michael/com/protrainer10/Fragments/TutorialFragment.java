/*
 * Lists video tutorials fetched from a web API in a RecyclerView and opens a tapped tutorial's url
 * with a view intent. Each onResume shows the progress dialog and calls apiSelectTableTutorial.
 * That method starts a Get with request code 0 and passes this fragment as the PostInterface
 * callback. onReturnGet then checks the response, stores it in arrayTutorial and hands it to
 * TutorialAdapter. Pull to refresh repeats the same request. Clicks index arrayTutorial by adapter
 * position, so it must hold the array the adapter was last given.
 */
package app.michael.com.protrainer10.Fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.michael.com.protrainer10.Adapters.TutorialAdapter;
import app.michael.com.protrainer10.Extras.Get;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.Interfaces.RecyclerViewOnClickListenerHack;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialFragment extends Fragment implements RecyclerViewOnClickListenerHack, PostInterface {

    private RecyclerView mRecyclerView;
    private TutorialAdapter tutorialAdapter;
    private util util;
    private String url;
    private String id_empresa;
    private String id_usuario;
    private ProgressDialog progressDialog;
    /**
     * Holds the array last given to the adapter; it is null until the first valid response
     * arrives.
     */
    private JSONArray arrayTutorial;
    private SharedPreferences settings;
    private SwipeRefreshLayout swipeRefreshLayout;
    AlertDialog myQuittingDialogBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        util = new util();

        progressDialog = new ProgressDialog(getActivity());
        // The dialog is created here but not shown; onResume shows it before each load.
        progressDialog.setMessage("Carregando...");

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        //Definição do Recycler View
        mRecyclerView                   =  (RecyclerView) view.findViewById(R.id.rv_listTutorial);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm         =   new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        // The adapter starts with null data until onReturnGet supplies the array.
        tutorialAdapter = new TutorialAdapter(getActivity(),null);
        // Row clicks are routed to this fragment's onClickListener.
        tutorialAdapter.setmRecyclerViewOnClickListenerHack(this);
        mRecyclerView.setAdapter(tutorialAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh()
            {

                swipeRefreshLayout.setRefreshing(true);

                if(!progressDialog.isShowing())
                {
                    progressDialog.show();
                }

                apiSelectTableTutorial();

                // The spinner is cleared right away; onReturnGet clears it again when the response
                // arrives.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return view;
    }

    public void apiSelectTableTutorial()
    {
        //Get Que retornara para classe PostInterface o resposta do Server
        new Get( url + "/api/Tutorial/selectTutorial?id_empresa=" + id_empresa + "&id_usuario=" + id_usuario, this, 0, getContext()).execute();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    public JSONArray getJsonArray()
    {
        return arrayTutorial;
    }

    /**
     * Parses the response into arrayTutorial and closes the progress indicators, but does not pass
     * the array to the adapter; only onReturnGet does that.
     */
    public void atualizaGrid(String response)
    {
        try
        {
            arrayTutorial = new JSONArray(response);

        } catch (JSONException e)
        {
            msgErro();
        }

        progressDialog.dismiss();

        swipeRefreshLayout.setRefreshing(false);

    }

    @Override
    public void onClickListener(View view, int position)
    {
        try
        {
            // Reads the element at the tapped position, whose url field holds the video address.
            JSONObject objectTreino = new JSONObject(arrayTutorial.getString( position));

            String url_video = objectTreino.get("url").toString();

            // Hands the url to whichever app handles ACTION_VIEW for it, such as a browser or a
            // video app.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_video)));


        } catch (JSONException e)
        {
            msgErro();
        }
    }

    @Override
    public void onLongClickListener(View view, int position)
    {

    }


    public void showAlerta() {

        myQuittingDialogBox.show();
    }

    @Override
    public void onTouchClickListener(View v, MotionEvent event)
    {

    }

    @Override
    public void onReturnPost(String response, int codigoRequest)
    {

    }

    @Override
    public void onReturnGet(String response, int codigoRequest)
    {
        if( codigoRequest == 0 )
        {
            // A response that util does not accept as JSON is shown as-is in an alert instead of
            // being parsed.
            if (util.isJSONValid(response))
            {
                try
                {

                    arrayTutorial = new JSONArray(response);

                    tutorialAdapter.atualiza( arrayTutorial );

                } catch (JSONException e)
                {
                    msgErro();

                } catch (Exception e)
                {
                    msgErro();

                }

                progressDialog.dismiss();

                swipeRefreshLayout.setRefreshing(false);
            }

            else
            {

                progressDialog.dismiss();
                util.alertaMensagem(response, "Atenção", getContext());


            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, including the return from the video app, so the list reloads each
        // time the fragment comes back.
        progressDialog.show();

        apiSelectTableTutorial();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void msgErro()
    {
        // Shows one generic message for parse failures and click errors alike.
        util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", getActivity());
    }

}
