/*
 * Shows the administration menu as a vertical RecyclerView whose entries open the management,
 * report, contact and about screens, or log the user out. onCreateView reads session values from
 * the default SharedPreferences and builds the label list with the company name first. It then
 * wraps an AdmAdapter in a SimpleSectionedRecyclerViewAdapter given section headers, with this
 * fragment as the click listener. onClickListener then dispatches on the clicked position. When
 * the company screen, started with request code 1, returns with data, onActivityResult rereads the
 * company name and rebuilds both adapters so the first entry shows it.
 */
package app.michael.com.protrainer10.Fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.michael.com.protrainer10.Activities.AulasActivity;
import app.michael.com.protrainer10.Activities.CadastroEmpresaActivity;
import app.michael.com.protrainer10.Activities.FaleConoscoActivity;
import app.michael.com.protrainer10.Activities.InicioActivity;
import app.michael.com.protrainer10.Activities.ProfessoresActivity;
import app.michael.com.protrainer10.Activities.RelAlunosActivity;
import app.michael.com.protrainer10.Activities.RelFaturamentoActivity;
import app.michael.com.protrainer10.Activities.RelPagamentosActivity;
import app.michael.com.protrainer10.Activities.SobreActivity;
import app.michael.com.protrainer10.Activities.UsuariosActivity;
import app.michael.com.protrainer10.Adapters.AdmAdapter;
import app.michael.com.protrainer10.Extras.SimpleSectionedRecyclerViewAdapter;
import app.michael.com.protrainer10.Interfaces.RecyclerViewOnClickListenerHack;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 */
public class AdministracaoFragment extends Fragment implements RecyclerViewOnClickListenerHack {

        /**
         * Default SharedPreferences, set in onCreateView and reused by the logout case and
         * onActivityResult, so onCreateView must run before either of them.
         */
        private SharedPreferences settings;
        private String url;
        /**
         * Company id taken from sessionId_empresa, or "0" when unset; it is passed to the company
         * screen as the id_empresa extra.
         */
        private String id_empresa;

        private RecyclerView mRecyclerView;
        /**
         * Menu labels. Index 0 holds the company name, so the array is rebuilt whenever that name
         * may have changed.
         */
        private String lista[];

        /**
         * Header entries given as a list index and a title. The position numbers handled in
         * onClickListener depend on where these sit.
         */
        private List<SimpleSectionedRecyclerViewAdapter.Section> sections;



        private AdmAdapter admAdapter;
        private JSONArray arrayAlunos;
        private JSONArray atualizaArray;
        private SwipeRefreshLayout swipeRefreshLayout;
        private Intent intent;
        private Bundle params;
        private util util;
        private String nomeEmpresa;
        private SearchView searchView;

        private Handler handler;
        private Runnable runnable;

        /**
         * Shown and dismissed inside the logout case of onClickListener.
         */
        private ProgressDialog progressDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

                // Inflate the layout for this fragment
                View view =  inflater.inflate(R.layout.fragments_administracao, container, false);

                // Created for each new view; the fragment keeps this instance in a field.
                util = new util();

                //cria um progresss dialog
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Carregando...");

                //atualiza o valor do settings
                settings = PreferenceManager.getDefaultSharedPreferences(view.getContext());

                // Each getString falls back to its default when the session has no value: company
                // id "0" and a placeholder name for the first menu entry.
                url = settings.getString("sessionUrl", "n/a");
                id_empresa = settings.getString("sessionId_empresa", "0");
                nomeEmpresa = settings.getString("sessionNomeEmpresa", "(Nome da Acessoria)");

                mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_listaAdm);
                // Fixed size tells the RecyclerView that changes to its content do not change its
                // own size, so it can skip a full relayout on updates.
                mRecyclerView.setHasFixedSize(true);

                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                llm.setOrientation(LinearLayoutManager.VERTICAL);

                mRecyclerView.setLayoutManager(llm);

                // This order fixes the list indexes that the section headers and the switch in
                // onClickListener rely on. Changing it means updating both, as well as the
                // matching copy in onActivityResult.
                lista = new String[]{nomeEmpresa,
                        "Professores",
                        "Aulas",
                        "Usuários",
                        "Faturamento",
                        "Alunos (Dados Treino)",
                        "Alunos (Dados Pessoais)",
                        "Pagamentos",
                        "Sair",
                        "Fale Conosco",
                        "Sobre"
                };

                admAdapter = new AdmAdapter(getActivity(), lista);
                // The adapter passes item clicks back to this fragment's onClickListener.
                admAdapter.setmRecyclerViewOnClickListenerHack(this);

                sections =
                        new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();

                //Sections
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(1,"Tabelas"));
                // Headers sit before list indexes 1, 4, 8 and 9. The two with empty titles come
                // before Sair and Fale Conosco.
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(4,"Relatórios"));
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(8,""));
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(9,""));


                //Add your adapter to the sectionAdapter
                SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
                SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new
                        SimpleSectionedRecyclerViewAdapter(getActivity(),R.layout.section_adm,R.id.section_text_adm,admAdapter);
                // toArray fills dummy itself because dummy already has the list's size.
                mSectionedAdapter.setSections(sections.toArray(dummy));

                //só exibe a lista se o tutorial estiver marcado na sessão
                int tutorial = settings.getInt("sessionTutorial", 1);
                // With sessionTutorial at 0, no adapter is set and the list stays blank. Unset
                // counts as 1, the value MainActivity sets.
                // onActivityResult sets the adapter without this check.
                if (tutorial != 0){
                        mRecyclerView.setAdapter(mSectionedAdapter);
                }

                return view;
        }

        //metodos de deslize, clique simples, clique longo etc devem ser do OnClickListener

        @Override
        public void onClickListener(View view, int position) {
                // The case numbers count the header rows. List item k sits at k plus the number of
                // headers placed at or before index k, so Faturamento at index 4 becomes 4+2=6 and
                // Sair at index 8 becomes 8+3=11. Positions 1, 5, 10 and 12 are headers and have
                // no case, so they do nothing.
                Bundle params = new Bundle();

                        switch (position){
                                case 0: //Empresa
                                        // Started for a result with request code 1, which
                                        // onActivityResult matches to refresh the company name.
                                        Intent intent = new Intent(view.getContext(), CadastroEmpresaActivity.class);
                                        params.putString("id_empresa", id_empresa);
                                        intent.putExtras(params);
                                        //1 -> tela que veio
                                        startActivityForResult(intent, 1);

                                        break;

                                case 2://professores
                                        // Professores, Aulas and Usuários open their screens with
                                        // no extras.
                                        Intent intent2 = new Intent(view.getContext(), ProfessoresActivity.class);
                                        startActivity(intent2);
                                        break;


                                case 3://Aulas
                                        Intent intent3 = new Intent(view.getContext(), AulasActivity.class);
                                        startActivity(intent3);
                                        break;


                                case 4://Usuários
                                        Intent intent4 = new Intent(view.getContext(), UsuariosActivity.class);
                                        startActivity(intent4);
                                        break;


                                case 6://Faturamento
                                        // The report screens here open with no extras except the
                                        // student reports below.
                                        Intent intent6 = new Intent(view.getContext(), RelFaturamentoActivity.class);
                                        startActivity(intent6);
                                        break;


                                case 7://Alunos (Dados Treino)
                                        Intent intent7 = new Intent(view.getContext(), RelAlunosActivity.class);
                                        // RelAlunosActivity serves both student reports, and the
                                        // pagina extra selects which one it shows.
                                        params.putString("pagina","Alunos");
                                        intent7.putExtras(params);
                                        startActivity(intent7);
                                        break;

                                case 8://Alunos (Dados Pessoais)
                                        Intent intent8 = new Intent(view.getContext(), RelAlunosActivity.class);
                                        params.putString("pagina","Alunos_Dados_Pessoais");
                                        intent8.putExtras(params);
                                        startActivity(intent8);
                                        break;

                                case 9://Pagamentos
                                        Intent intent9 = new Intent(view.getContext(), RelPagamentosActivity.class);
                                        startActivity(intent9);
                                        break;

                                case 11: //Logout
                                        // Logout turns off automatic login in the session, signs
                                        // out of Facebook through LoginManager, then opens
                                        // InicioActivity.
                                        progressDialog.show();
                                        SharedPreferences.Editor edit = settings.edit();
                                        edit.putInt("sessionLoginAutomatico", 0);
                                        // apply updates the in-memory preferences at once and
                                        // writes to disk in the background, so later reads in this
                                        // process already see 0.
                                        edit.apply();
                                        LoginManager.getInstance().logOut();

                                        Intent intent12 = new Intent(view.getContext(), InicioActivity.class);
                                        // With FLAG_ACTIVITY_CLEAR_TOP, if an InicioActivity is
                                        // already in the task, the activities above it are closed
                                        // instead of the new one stacking on top.
                                        intent12.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent12);

                                        progressDialog.dismiss();

                                        break;

                                case 13://Fale conosco
                                        Intent intent13 = new Intent(view.getContext(), FaleConoscoActivity.class);
                                        startActivity(intent13);
                                        break;

                                case 14: //Sobre
                                        Intent intent14 = new Intent(view.getContext(), SobreActivity.class);
                                        startActivity(intent14);
                                        break;
                        }

        }


        /**
         * Long presses and touch events are ignored; both callbacks are part of
         * RecyclerViewOnClickListenerHack.
         */
        @Override
        public void onLongClickListener(View view, int position) {
        }

        @Override
        public void onTouchClickListener(View v, MotionEvent event) {
        }


        @Override
        public void onActivityResult(int codigoTela, int resultado, Intent intent){

                super.onActivityResult(codigoTela, resultado, intent);
                // Only returns that carry an Intent are handled. The result code is not checked,
                // so any return with data refreshes the list.
                if(intent != null ){
                        //como podemos entrar atraves de varias acitivitys, temos que verificar atraves do código qual tela
                        switch (codigoTela){
                                // Request code 1 is the company screen. sessionNomeEmpresa is read
                                // again so a name saved there in the meantime becomes the first
                                // entry.
                                case 1:
                                        nomeEmpresa = settings.getString("sessionNomeEmpresa", "(Nome da Acessoria)");

                                        // Same labels and order as in onCreateView. The two copies
                                        // must match, or click positions open the wrong screens.
                                        lista = new String[]{nomeEmpresa,
                                                "Professores",
                                                "Aulas",
                                                "Usuários",
                                                "Faturamento",
                                                "Alunos (Dados Treino)",
                                                "Alunos (Dados Pessoais)",
                                                "Pagamentos",
                                                "Sair",
                                                "Fale Conosco",
                                                "Sobre"
                                        };

                                        // A new AdmAdapter is needed because the label array is
                                        // passed in when it is built. The listener must be set
                                        // again on the new instance.
                                        admAdapter = new AdmAdapter(getActivity(), lista);
                                        admAdapter.setmRecyclerViewOnClickListenerHack(this);

                                        sections =
                                                new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();

                                        //Sections
                                        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(1,"Tabelas"));
                                        // The same header positions as in onCreateView, so the
                                        // position numbers in onClickListener still apply.
                                        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(4,"Relatórios"));
                                        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(8,""));
                                        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(9,""));

                                        //Add your adapter to the sectionAdapter
                                        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
                                        SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new
                                                SimpleSectionedRecyclerViewAdapter(getActivity(),R.layout.section_adm,R.id.section_text_adm,admAdapter);
                                        mSectionedAdapter.setSections(sections.toArray(dummy));

                                        // Replacing the adapter redraws the whole list with the
                                        // new name.
                                        mRecyclerView.setAdapter(mSectionedAdapter);

                                        break;
                        }
                }




        }


}
