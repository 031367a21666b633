/*
 * Shows a grid of months with one section per year from 2014 on, and keeps it in step with the
 * server. A tap opens a month, and a long tap cancels an opened one. onResume starts a timer that
 * asks the atualizaMeses endpoint for two change counters every three seconds. When either counter
 * passes the value saved in SharedPreferences, apiGet loads the month details into mDetalhadoList
 * and the adapters. Requests are told apart by a code passed to Get and Post and echoed back: for
 * GET, 0 is the counter poll and 1 the details; for POST, 0 opens a month and 1 cancels one.
 */
package app.michael.com.protrainer10.Fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.michael.com.protrainer10.Activities.AlunosStatusActivity;
import app.michael.com.protrainer10.Adapters.MesesAdapter;
import app.michael.com.protrainer10.Extras.Get;
import app.michael.com.protrainer10.Extras.Post;
import app.michael.com.protrainer10.Extras.SectionedGridRecyclerViewAdapter;
import app.michael.com.protrainer10.Interfaces.PostInterface;
import app.michael.com.protrainer10.Interfaces.RecyclerViewOnClickListenerHack;
import app.michael.com.protrainer10.Model.MesDetalhado;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RecyclerViewOnClickListenerHack to receive taps from mesesAdapter, and PostInterface
 * to receive the replies of the Get and Post requests made below.
 */
public class MensalidadeFragment extends Fragment implements RecyclerViewOnClickListenerHack, PostInterface {

    private RecyclerView mRecyclerView;
    private ProgressDialog progressDialog;
    private AlertDialog myQuittingDialogBox;
    private SharedPreferences settings;

    private util utilHelper;
    private String url;
    private String id_empresa;
    private String id_usuario;
    /**
     * Month number from 1 to 12 and year picked in onClickListener. apiAbreMes sends them, and
     * onReturnPost reads them again to start the next screen, so they must stay set until the open
     * request returns.
     */
    private Integer mesAbre;
    private Integer anoAbre;
    private JSONArray arrayMeses;
    private JSONArray atualizaArray;
    private String anos[];
    private Timer timer;
    private Handler handler;
    private Runnable runnable;
    private JSONArray detalheMes;
    private List<String> mesesExtenso;
    /**
     * id_mesAberto of the month long-tapped in onLongClickListener, sent later by apiCancelaMes.
     */
    private int mesClicadoCancela;
    private MesesAdapter mesesAdapter;
    /**
     * Adapter position of the current year's header, computed in onCreateView and reused after
     * each reload.
     */
    private Integer posicaoScroll;
    /**
     * Month details indexed as (ano - 2014) * 12 + (mes - 1). A null slot is a month that has not
     * been opened, and the whole array stays null until the first details reply.
     */
    private MesDetalhado[] mDetalhadoList;
    /**
     * Year sections, one per entry of anos, kept so the sectioned adapter can be rebuilt after
     * each details load.
     */
    private List<SectionedGridRecyclerViewAdapter.Section> sections;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("1","onCreate");
        View view = inflater.inflate(R.layout.fragment_mensalidade, container, false);
        utilHelper = new util();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Carregando...");


        int ano = Calendar.getInstance().get(Calendar.YEAR);
        int anosAtras =  ano - 2014;

        // Each year takes 13 adapter positions, a header plus 12 months, so anosAtras * 13 is the
        // current year's header. In 2024 anosAtras is 10, and the grid scrolls to position 130.
        posicaoScroll = (anosAtras * 12) + anosAtras ;

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        url = settings.getString("sessionUrl", "");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");

        // Setting both counters to -1 makes the first poll after this view is created reload the
        // details, because any server counter of 0 or more is greater.
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("sessionId_atuPag", "-1");
        edit.putString("sessionId_atuMes", "-1");
        edit.apply();

        // The order here sets the section order, and apiGet's results are indexed from 2014 in
        // steps of 12 to match it. The years run through 2018 or the current year, if later.
        anos = new String[Math.max(ano, 2018) - 2013];
        for (int x = 0 ; x < anos.length ; x++){
            anos[x] = String.valueOf(2014 + x);
        }
        mRecyclerView  = (RecyclerView) view.findViewById(R.id.rv_gridMes);
        mRecyclerView.setHasFixedSize(true);

        GridLayoutManager glm = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(glm);


        mesesExtenso = new ArrayList<>();
        String[] meses = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};
        for (int i = 0 ; i < meses.length; i++){
            mesesExtenso.add(meses[i]);
        }

        // detalheMes is still null here; month data reaches the adapter later through atualiza.
        mesesAdapter = new MesesAdapter(getActivity(), mesesExtenso, anos, detalheMes);
        mesesAdapter.setmRecyclerViewOnClickListenerHack(this);

        sections =
                new ArrayList<SectionedGridRecyclerViewAdapter.Section>();

        for (int x = 0 ; x < anos.length ; x++){
            // Section x begins at month index x * 12 of mesesAdapter, and the sectioned adapter
            // puts its header just before it. This gives the 13-position layout that posicaoScroll
            // and the click handlers rely on.
            sections.add(new SectionedGridRecyclerViewAdapter.Section(x*12,anos[x]));
        }

        //Add your adapter to the sectionAdapter
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        SectionedGridRecyclerViewAdapter mSectionedAdapter = new
                SectionedGridRecyclerViewAdapter(getActivity(),R.layout.section_mes,R.id.section_text,mRecyclerView,mesesAdapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));

        mRecyclerView.setAdapter(mSectionedAdapter);
        mRecyclerView.scrollToPosition(posicaoScroll);

        return view;
    }


    //checa o log de ações
    public void apiAtualizaView(){
        // Called by TarefaTimerRefresh; code 0 sends the reply to the counter check in
        // onReturnGet.
        new Get(url + "/api/atualizaMeses/get?id_empresa="+id_empresa , this, 0, getContext()).execute();
    }

    //puxa informações detalhadas sobre cada mês
    public  void apiGet(){
        // Code 1; the reply rebuilds mDetalhadoList in onReturnGet.
        new Get(url + "/api/mesDetalhado/get?id_empresa=" + id_empresa + "&id_usuario="+id_usuario, this, 1, getContext()).execute();
    }

    /**
     * Posts with code 1. The month is named by mesClicadoCancela alone, so mes and ano go as 0. A
     * non-numeric id_empresa makes parseInt throw, and the generic catch turns that into msgErro.
     */
    public void apiCancelaMes() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id_mesAberto", mesClicadoCancela);
            jsonObject.put("id_empresa", Integer.parseInt(id_empresa));
            jsonObject.put("id_usuario", id_usuario);
            jsonObject.put("mes", 0);
            jsonObject.put("ano", 0);
            new Post(url + "/api/mesesAbertos/cancelaMes", jsonObject, this, 1, getContext()).execute();
        } catch (JSONException e) {
            msgErro();
        } catch (Exception e){
            msgErro();
        }
    }

    public void apiAbreMes(){
        /*Função que abre um novo mês
        * Monta um objeto Json para passar post na api
        * */
        try {
            JSONObject jsonObject = new JSONObject();
            // id_mesAberto is 0 because the month does not exist yet; the reply carrying the new
            // id comes back to onReturnPost under code 0.
            jsonObject.put("id_mesAberto" , 0);
            jsonObject.put("id_empresa" , Integer.parseInt(id_empresa));
            jsonObject.put("id_usuario" , id_usuario);
            jsonObject.put("mes" , mesAbre);
            jsonObject.put("ano" , anoAbre);
            new Post(url+"/api/mesesAbertos/post", jsonObject, this, 0, getContext()).execute();
        } catch (JSONException e) {
            msgErro();
        } catch (Exception e){
            msgErro();
        }
    }

    /**
     * position counts the year headers as well as the months, as the mapping below assumes.
     */
    public void onClickListener(View view, int position) {
        Intent intent = new Intent(view.getContext(), AlunosStatusActivity.class);
        Bundle params = new Bundle();
        // position / 13 is integer division, so anoPosition is already the section index before
        // Math.ceil. Subtracting one header for each section up to and including this one gives i,
        // the index into mDetalhadoList. For position 28, anoPosition is 2, i is 25 and
        // mesPosition is 1: February of 2016.
        int anoPosition = (int) Math.ceil(position/13);
        int i = position - (anoPosition+1 );
        int mesPosition = i % 12;

        // Until the details have loaded it is not known which months are open, so the tap does
        // nothing.
        if(mDetalhadoList == null){
            return;
        }
        // A month that is already open starts its student status screen directly; an empty slot
        // first asks whether to open it.
        if(mDetalhadoList[i] != null){
            params.putString("id_mesAberto", String.valueOf(mDetalhadoList[i].getId_mesAberto()));
            params.putString("mes", mesesExtenso.get(mDetalhadoList[i].getMes()-1).toString());
            params.putString("ano", String.valueOf(mDetalhadoList[i].getAno()));
            intent.putExtras(params);
            startActivity(intent);
        } else {
            // Kept in fields because onReturnPost needs them to name the month once the open
            // request succeeds.
            mesAbre = mesPosition +1;
            anoAbre = Integer.parseInt(anos[anoPosition]);
            params.putString("id_mesAberto", "0");
            params.putString("mes", mesesExtenso.get(mesPosition).toString());
            params.putString("ano", anos[anoPosition].toString());
            AlertDialog myQuittingDialogBox =new AlertDialog.Builder(getActivity())
                    .setTitle("Abrir mês")
                    .setMessage("Abrir o mês de " + mesesExtenso.get(mesPosition).toString() + " de " + anoAbre + "?")
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            progressDialog.show();
                            apiAbreMes();
                        }
                    })
                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which){
                            dialog.dismiss();
                        }
                    })
                    .create();
            myQuittingDialogBox.show();
        }
    }

    /**
     * Uses the same position-to-index mapping as onClickListener. Only months that are already
     * open can be cancelled, so nothing happens until the details have loaded.
     */
    public void onLongClickListener(View view, int position) {
        int anoPosition = (int) Math.ceil(position/13);
        int i = position - (anoPosition+1 );
        int mesPosition = i % 12;

        if(mDetalhadoList != null && mDetalhadoList[i] != null){
            // Stored in a field because apiCancelaMes runs later, from the dialog's positive
            // button.
            mesClicadoCancela = mDetalhadoList[i].getId_mesAberto();
            String mes = mesesExtenso.get(mDetalhadoList[i].getMes()-1).toString();
            String ano = String.valueOf(mDetalhadoList[i].getAno());
            AlertDialog myQuittingDialogBox =new AlertDialog.Builder(getActivity())
                    .setTitle("Cancelar Mês")
                    .setMessage("Tem certeza que deseja cancelar o mês de " + mes + " de " + ano + "? Os pagamentos informados neste mês serão apagados.")
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            progressDialog.show();
                            apiCancelaMes();
                        }
                    })
                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which){
                            dialog.dismiss();
                        }
                    })
                    .create();
            myQuittingDialogBox.show();
        }
    }

    @Override
    public void onTouchClickListener(View v, MotionEvent event) {

    }

    public void startTimerRefresh(){
        timer = new Timer();
        // Runs on the Timer's own thread, first with no delay and then every 3000 ms, until
        // stopTimerRefresh cancels it.
        timer.schedule(new TarefaTimerRefresh(), 0, 3000);
    }

    // Tarefa periódica que checa se houve atualizações
    class TarefaTimerRefresh extends TimerTask {
        public void run() {
            // Skips the poll while utilHelper reports no network; the next try comes three seconds
            // later.
            if (utilHelper.redeEstaDisponivel(getContext())){
                apiAtualizaView();
            }
        }
    }

    public void stopTimerRefresh(){
        // Stop TimerCounter
        try{
            // The empty catch also covers a timer that was never created, so this can be called at
            // any time.
            timer.cancel();
        } catch(Exception e){}
    }

    @Override
    public void onReturnPost(String result, int codigoRequest) {
        if(codigoRequest == 0){
            try{
                if (utilHelper.isJSONValid(result)){
                    arrayMeses = new JSONArray(result);
                    if (arrayMeses.length() > 0){
                        // The first array element is taken as the new month's id. A value above 0
                        // means the month was opened, and its screen is started; anything else
                        // shows the raw reply as a message. A reply of [57], for example, opens
                        // month 57.
                        Integer id_mesAberto =  Integer.parseInt(arrayMeses.get(0).toString());
                        if (id_mesAberto > 0) {
                            Intent intent = new Intent(getActivity(), AlunosStatusActivity.class);
                            Bundle params = new Bundle();
                            params.putString("id_mesAberto", String.valueOf(id_mesAberto));
                            params.putString("mes", mesesExtenso.get(mesAbre-1));
                            params.putString("ano", String.valueOf(anoAbre));
                            intent.putExtras(params);
                            startActivity(intent);
                        } else {
                            utilHelper.alertaMensagem(result, "Atenção", getContext());
                        }

                    }
                } else {
                    utilHelper.alertaMensagem(result, "Atenção", getContext());
                }
            }catch (JSONException e) {
                msgErro();
            } catch (Exception e){
                msgErro();
            }
            // Dismissed on every path of this branch, errors included, since onClickListener
            // showed it before calling apiAbreMes.
            progressDialog.dismiss();
        }

        if(codigoRequest == 1){
            try{
                if (utilHelper.isJSONValid(result)){
                    arrayMeses = new JSONArray(result);
                    if (arrayMeses.length() > 0){
                        Integer retorno =  Integer.parseInt(arrayMeses.get(0).toString());
                        // 99 is the value treated as a successful cancel; any other first element
                        // is shown to the user as the raw reply. The grid itself is redrawn only
                        // when a later poll sees a higher counter.
                        if (retorno != 99){
                            utilHelper.alertaMensagem(result, "Atenção", getContext());
                        }
                    }
                } else {
                    utilHelper.alertaMensagem(result, "Atenção", getContext());
                }
            }catch (JSONException e) {
                msgErro();
            } catch (Exception e){
                msgErro();
            }
            progressDialog.dismiss();
        }
    }

    @Override
    public void onReturnGet(String result, int codigoRequest) {
        if(codigoRequest == 0){
            // Dismissing first lets the progress shown by onResume close on the first poll. It is
            // shown again below only when a reload starts.
            progressDialog.dismiss();
            // Errors from this poll are dropped without an alert, so a failed poll is simply
            // followed by the next one three seconds later.
            try{
                if (utilHelper.isJSONValid(result)){
                    Log.i("1", result);
                    // The reply is a single JSON object, wrapped in brackets so it can be read as
                    // element 0 of an array.
                    atualizaArray = new JSONArray("[" + result +"]");
                    Integer id_atuPag = 0;
                    Integer id_atuMes = 0;
                    Integer id_mesAtu2 = 0;
                    Integer id_pagAtu2 = 0;
                    SharedPreferences.Editor edit = settings.edit();
                    JSONObject jsonObject = new JSONObject(atualizaArray.getString(0));
                    Integer id_mesAtu =  Integer.parseInt(settings.getString("sessionId_atuMes","-1"));
                    Integer id_pagAtu =  Integer.parseInt(settings.getString("sessionId_atuPag","-1"));
                    id_mesAtu2 =  Integer.parseInt(jsonObject.getString("id_atuMes").toString());
                    id_pagAtu2 =  Integer.parseInt(jsonObject.getString("id_atuPag").toString());
                    // Nothing changes unless at least one server counter is greater than the
                    // stored one. With -1 and -1 stored by onCreateView and a reply of id_atuMes 5
                    // and id_atuPag 12, the counters are saved and apiGet runs.
                    if(id_mesAtu2 <= id_mesAtu && id_pagAtu2 <= id_pagAtu){
                        progressDialog.dismiss();
                    } else {
                        edit.putString("sessionId_atuPag", jsonObject.getString("id_atuPag").toString());
                        edit.putString("sessionId_atuMes", jsonObject.getString("id_atuMes").toString());
                        edit.apply();
                        if (!progressDialog.isShowing()){
                            progressDialog.show();
                        }
                        apiGet();
                    }
                }
            } catch (JSONException e) {
            } catch (Exception e){
            }

        } else if (codigoRequest == 1){
            // The editor is applied after the try, so counters put before a failure are still
            // saved.
            SharedPreferences.Editor edit = settings.edit();
            try{
                if (utilHelper.isJSONValid(result)){
                    detalheMes = new JSONArray(result);
                    // One slot per month of each year in anos. Months the server does not return
                    // stay null, which means not opened.
                    mDetalhadoList = new MesDetalhado[anos.length * 12];
                    for(int i = 0; i < detalheMes.length(); i++){
                        JSONObject mesDetalhe = new JSONObject(detalheMes.getString(i));
                        // mes, ano and the other fields read with a cast must arrive as JSON
                        // integers; a string there throws ClassCastException, which the generic
                        // catch handles. qtd_alunos is read through toString and parseInt, so it
                        // also accepts a numeric string.
                        int mes = (int) mesDetalhe.get("mes");
                        mes -= 1;
                        int sectionPosition = (int) mesDetalhe.get("ano");
                        sectionPosition -= 2014;
                        // For mes 3 of 2016 the slot is 2 + 2 * 12 = 26. A year before 2014 or
                        // after the last entry of anos gives an index out of range, and the
                        // generic catch then shows msgErro before the adapters are refreshed.
                        int position = mes + (sectionPosition*12);
                        MesDetalhado md = new MesDetalhado();
                        md.setId_mesAberto((Integer)mesDetalhe.get("id_mesAberto"));
                        md.setMes((Integer) mesDetalhe.get("mes"));
                        md.setAno(Integer.parseInt(mesDetalhe.get("ano").toString()));
                        md.setQtd_alunos(Integer.parseInt(mesDetalhe.get("qtd_alunos").toString()));
                        md.setQtd_vencidos((Integer) mesDetalhe.get("qtd_vencidos"));
                        md.setQtd_pendentes((Integer)mesDetalhe.get("qtd_pendentes"));
                        md.setQtd_pagos((Integer)mesDetalhe.get("qtd_pagos"));
                        md.setQtd_ausentes((Integer)mesDetalhe.get("qtd_ausentes"));
                        md.setId_atuPag((Integer)mesDetalhe.get("id_atuPag"));
                        md.setId_atuMes((Integer)mesDetalhe.get("id_atuMes"));
                        // Each entry overwrites the stored counters, so the values kept are those
                        // of the last entry. An empty reply leaves the ones saved by the poll.
                        edit.putString("sessionId_atuPag", mesDetalhe.get("id_atuPag").toString());
                        edit.putString("sessionId_atuMes", mesDetalhe.get("id_atuMes").toString());
                        mDetalhadoList[position] = md;
                    }
                    GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                    mesesAdapter.atualiza(mDetalhadoList);
                    //Add your adapter to the sectionAdapter
                    SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
                    // A new sectioned adapter over the same sections makes the grid redraw with
                    // the updated months, and the scroll returns to the current year.
                    SectionedGridRecyclerViewAdapter mSectionedAdapter = new
                            SectionedGridRecyclerViewAdapter(getActivity(),R.layout.section_mes,R.id.section_text,mRecyclerView,mesesAdapter);
                    mSectionedAdapter.setSections(sections.toArray(dummy));
                    mRecyclerView.setAdapter(mSectionedAdapter);
                    mRecyclerView.scrollToPosition(posicaoScroll);
                }
            } catch (JSONException e) {
                msgErro();
            } catch (Exception e){
                msgErro();
            }
            progressDialog.dismiss();
            edit.apply();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here keeps the timer from polling while the fragment is paused; onResume
        // creates a new Timer each time.
        stopTimerRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress stays up until the first poll's reply, which the timer requests right away.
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

    public void msgErro(){
        // Shared by the error paths of the requests and their replies. It takes getActivity as the
        // context, while the other alerts use getContext.
        utilHelper.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", getActivity());
    }

}
