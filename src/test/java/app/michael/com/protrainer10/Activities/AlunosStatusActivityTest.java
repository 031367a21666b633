/*
 * Drives the screen that lists one month's payments through Robolectric and checks what each row
 * shows. Each test first seeds the server through the base class's HTTP helpers: a logged-in
 * company, students with a due day, opened months and payment marks. It then opens
 * AlunosStatusActivity with the month id as an extra and waits until the RecyclerView adapter
 * holds the expected number of rows. Names, status texts and status icons are read from the bound
 * row views. Two tests replace the AsyncTask executor with one that runs each task in line, so
 * advancing the main looper is enough for a request and its result to complete.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.Search.SearchActivityPagamentos;

/** A month's payments: the list, its status per student, its refresh and its search. */
public class AlunosStatusActivityTest extends ComServidor {

    /**
     * Controller of the most recently opened status screen; abreLista and
     * semServidorAvisaUmaVezEABuscaNaoQuebra replace it, and paraTimer pauses whichever one is
     * current when a test ends.
     */
    private ActivityController<AlunosStatusActivity> controle;
    /**
     * The list that linha, texto, icone and nomesNaTela read from, so it must be assigned before
     * any of them runs; the search test points it at the search screen's list instead.
     */
    private RecyclerView lista;

    @After
    public void paraTimer() {
        // Stays null in a test that never opens the status screen, such as the search-activity
        // test, hence the check before pausing.
        if (controle != null) {
            controle.pause();
        }
    }

    @Test
    public void listaDoMesEBuscaPorNomeDigitandoEEnviando() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        aluno("Ana Souza", 5);
        aluno("Bruno Ávila", 10);
        aluno("Mariana", 15);
        // abreMes returns the id of the opened month, which reaches the screen as the string extra
        // id_mesAberto.
        int id = abreMes(3, 2018);

        AlunosStatusActivity tela = abreLista(id, 3);
        // The subtitle is built from the mes and ano extras, which abreLista always sets to Março
        // and 2018.
        assertEquals("Março de 2018", ((Toolbar) tela.findViewById(R.id.tb_main)).getSubtitle().toString());
        assertEquals(nomes("Ana Souza", "Bruno Ávila", "Mariana"), nomesNaTela());

        // As typed: capitals and accents in the query do not matter.
        SearchView busca = (SearchView) tela.findViewById(R.id.searchViewPagamentos);
        // Submit false fires only the text-change path; "ÁVILA" can match "Bruno Ávila" only when
        // letter case is ignored.
        busca.setQuery("ÁVILA", false);
        assertEquals(nomes("Bruno Ávila"), nomesNaTela());
        busca.setQuery("ana", false);
        // "ana" sits inside "Mariana" as well as at the start of "Ana Souza", so the filter
        // matches anywhere in the name, while "Bruno Ávila" drops out.
        assertEquals(nomes("Ana Souza", "Mariana"), nomesNaTela());

        // On submit: the search intent comes back to this (single top) searchable activity.
        ActivityInfo info = tela.getPackageManager().getActivityInfo(tela.getComponentName(), PackageManager.GET_META_DATA);
        // The searchable metadata and the single top launch mode together let a submitted search
        // come back to the running instance instead of starting a new one.
        assertEquals(R.xml.searchable, info.metaData.getInt("android.app.searchable"));
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        assertEquals(AlunosStatusActivity.class.getName(), tela.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEARCH).setPackage(tela.getPackageName()), 0).get(0).activityInfo.name);
        // newIntent hands the search intent to the live activity, as a single top launch would;
        // the upper-case query again checks that case is ignored.
        controle.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "MARIANA"));
        assertEquals(nomes("Mariana"), nomesNaTela());

        // A tap opens the payment shown in that row.
        linha(0).performClick();
        Intent pagamento = shadowOf(tela).getNextStartedActivity();
        assertEquals(PagamentoActivity.class.getName(), pagamento.getComponent().getClassName());
        assertEquals("Mariana", pagamento.getStringExtra("nome"));
        // Mariana was the third student added before the month was opened, and her row carries
        // payment id 3.
        assertEquals(3, pagamento.getIntExtra("id_pagamento", 0));
    }

    @Test
    public void statusPendenteVencidoPagoAusente() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        aluno("Ana", 5);
        aluno("Bruno", 10);
        aluno("Carla", 15);
        int marco = abreMes(3, 2018);
        // Ana (payment 1) is marked paid and Bruno (payment 2) absent; Carla (payment 3) is left
        // unmarked.
        marca(1, 1, 0);
        marca(2, 0, 1);
        // January of next year always lies after today, so a due day of 5 there gives a pending
        // row with a positive day count.
        int ano = LocalDate.now().getYear() + 1;
        int janeiro = abreMes(1, ano);

        abreLista(marco, 3);
        assertEquals(R.drawable.pago50, icone(0));
        // The paid date is today because the mark was posted while the test ran.
        assertEquals("Pagamento efetuado em " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                texto(0, R.id.txtStatusAluno));
        assertEquals(R.drawable.ausente50, icone(1));
        assertEquals("Ausente neste mês", texto(1, R.id.txtStatusAluno));
        assertEquals(R.drawable.vencido50, icone(2));
        // Carla's due day, 15 March 2018, is in the past, so her row counts the days from that
        // date up to today.
        assertEquals("Vencido há " + ChronoUnit.DAYS.between(LocalDate.of(2018, 3, 15), LocalDate.now()) + " dias",
                texto(2, R.id.txtStatusAluno));

        // abreLista overwrites controle, so the March screen is paused here or paraTimer would
        // only ever reach the January one.
        controle.pause();
        abreLista(janeiro, 3);
        assertEquals(R.drawable.pendente50, icone(0));
        // Only row 0 is checked: Ana's due day 5 in next year's January, counted from today.
        assertEquals("Pendente. Vencimento em " + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(ano, 1, 5)) + " dias",
                texto(0, R.id.txtStatusAluno));
    }

    @Test
    public void recarregaQuandoOContadorSobeOuAoArrastar() throws Exception {
        // Requests answered in line: after a tick of the 1 s poll its outcome is on screen.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        });
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        aluno("Ana", 5);
        aluno("Bruno", 10);
        int id = abreMes(3, 2018);
        AlunosStatusActivity tela = abreLista(id, 2);

        // A new name changes no payment counter: the poll keeps the list as it is.
        chama("/api/alunoNovo/post", new JSONObject().put("id_aluno", 1).put("id_empresa", 1).put("id_usuario", 1)
                .put("Nome", "Ana Maria").put("alunoImagem", "").put("id_alunoTemp", 0));
        // One second of looper time lets the poll fire once; the name stays "Ana" because renaming
        // a student leaves the payment counter unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ana", texto(0, R.id.txtNomeAluno));

        // The swipe reloads all the same.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) tela.findViewById(R.id.swipe_refresh_layout);
        // Reads SwipeRefreshLayout's private listener field to call the refresh the activity
        // registered, just as a swipe gesture would.
        Field ouvinte = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ouvinte.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(swipe)).onRefresh();
        // Runs the reload posted on the main looper so the new name is bound before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana Maria", texto(0, R.id.txtNomeAluno));

        // A payment made elsewhere raises id_atuPag: the next poll reloads.
        marca(2, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.pago50, icone(1));
    }

    @Test
    public void buscaDePagamentosMostraAListaQueRecebe() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        aluno("Ana", 5);
        // The month's payments are fetched straight from the API, and that raw JSON is what the
        // search screen receives in its "response" extra.
        JSONArray pagamentos = new JSONArray(chama("/api/pagamento/get?id_empresa=1&id_mesAberto=" + abreMes(3, 2018)
                + "&id_usuario=1", null));
        // Only the first payment loses its photo id, and it is the row tapped below.
        pagamentos.getJSONObject(0).put("id_foto", JSONObject.NULL);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivityPagamentos.class)
                .putExtra("response", pagamentos.toString());
        SearchActivityPagamentos busca = Robolectric.buildActivity(SearchActivityPagamentos.class, intent).setup().get();
        lista = (RecyclerView) busca.findViewById(R.id.rv_listStatusAlunos);

        assertEquals(1, lista.getAdapter().getItemCount());
        // The screen works from the extra alone, so no dialog is left showing once it is set up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A payment with a null photo id is tapped without a crash.
        assertTrue(linha(0).performClick());
    }

    @Test
    public void semServidorAvisaUmaVezEABuscaNaoQuebra() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        });
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        int id = abreMes(3, 2018);
        // The server stops before the screen opens, so its first load and every poll fail.
        api.stop();
        // The intent is built here rather than through abreLista because that helper waits for
        // rows that never come.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlunosStatusActivity.class)
                .putExtra("id_mesAberto", "" + id).putExtra("mes", "Março").putExtra("ano", "2018");
        controle = Robolectric.buildActivity(AlunosStatusActivity.class, intent).setup();
        lista = (RecyclerView) controle.get().findViewById(R.id.rv_listStatusAlunos);

        // The poll keeps failing every second: one alert, not one per tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int alertas = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is a subclass of AlertDialog, so it is excluded to count only message
            // alerts.
            if (d instanceof android.app.AlertDialog && !(d instanceof ProgressDialog)) {
                alertas++;
            }
        }
        assertEquals(1, alertas);

        // A search with no list loaded finds nothing.
        ((SearchView) controle.get().findViewById(R.id.searchViewPagamentos)).setQuery("ana", false);
        // With nothing loaded, the filter has no rows to search and the adapter stays empty.
        assertEquals(0, lista.getAdapter().getItemCount());
    }

    /**
     * Posts a one-item JSON array for company 1 and user "1"; pago and ausente are 0 or 1 flags,
     * so (1, 1, 0) marks payment 1 paid and not absent.
     */
    private void marca(int idPagamento, int pago, int ausente) throws Exception {
        chama("/api/pagamento/post", new JSONArray().put(new JSONObject().put("id_pagamento", idPagamento).put("id_empresa", 1)
                .put("id_usuario", "1").put("pago", pago).put("ausente", ausente)));
    }

    /** Opens the month's payments as the grid does and waits for its rows. */
    private AlunosStatusActivity abreLista(int idMes, final int linhas) throws Exception {
        // Whatever month idMes names, the extras always say Março 2018, so only the id_mesAberto
        // extra changes between screens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlunosStatusActivity.class)
                .putExtra("id_mesAberto", "" + idMes).putExtra("mes", "Março").putExtra("ano", "2018");
        controle = Robolectric.buildActivity(AlunosStatusActivity.class, intent).setup();
        lista = (RecyclerView) controle.get().findViewById(R.id.rv_listStatusAlunos);
        // Waits until the adapter holds exactly linhas rows, so no test reads a list that is still
        // loading.
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter().getItemCount() == linhas;
            }
        });
        return controle.get();
    }

    private View linha(int posicao) {
        // Idles first so pending layout and binding finish; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out yet.
        shadowOf(Looper.getMainLooper()).idle();
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }

    private String texto(int posicao, int id) {
        return ((TextView) linha(posicao).findViewById(id)).getText().toString();
    }

    private int icone(int posicao) {
        // getCreatedFromResId gives the resource id the ImageView's drawable was loaded from,
        // which the tests compare with R.drawable constants.
        return shadowOf(((ImageView) linha(posicao).findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId();
    }

    private List<String> nomesNaTela() {
        List<String> nomes = new ArrayList<String>();
        // Each name is read through linha, so the looper is idled before every row is fetched.
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            nomes.add(texto(i, R.id.txtNomeAluno));
        }
        return nomes;
    }

    /**
     * Builds the expected names in order; List equality compares element by element, so row order
     * matters.
     */
    private static List<String> nomes(String... nomes) {
        List<String> lista = new ArrayList<String>();
        for (String n : nomes) {
            lista.add(n);
        }
        return lista;
    }
}
