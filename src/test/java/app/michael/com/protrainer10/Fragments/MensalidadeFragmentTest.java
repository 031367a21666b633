/*
 * Tests the monthly-fees grid on MainActivity's tab 0. The grid has 13 rows per year from 2014: a
 * year header followed by its twelve months. A closed month shows "Mês Fechado" and offers to open
 * it. An open month shows its counts, opens its payment list, and a long press offers to cancel
 * it. Months, students and payments are prepared on the server through ComServidor's helpers.
 * `abreGrade` fills the shared `controle` and `grade` fields that `celula` and the waits read, and
 * after each test `paraTimer` pauses the activity that was built.
 */
package app.michael.com.protrainer10.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import app.michael.com.protrainer10.Activities.AlunosStatusActivity;
import app.michael.com.protrainer10.Adapters.MesesAdapter;
import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;

/** The monthly fees tab: the month grid, opening and cancelling a month. */
public class MensalidadeFragmentTest extends ComServidor {

    /**
     * Null in a test that never called abreGrade, which is why paraTimer checks it.
     */
    private ActivityController<MainActivity> controle;
    private RecyclerView grade;

    @After
    public void paraTimer() {
        if (controle != null) {
            controle.pause();
        }
    }

    @Test
    public void gradeMostraAsContagensERedesenhaQuandoMuda() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        aluno("Ana", 5);
        aluno("Bruno", 10);
        abreMes(3, 2018);

        abreGrade();
        // Março de 2018: header of 2018 at 52, then Janeiro 53, Fevereiro 54, Março 55.
        aguardaTexto(55, R.id.txtAlunos, "2 Alunos:");
        View marco = celula(55);
        assertEquals("Março", texto(marco, R.id.txtTituloMes));
        // March 2018 has passed and nobody has paid, so both students count as overdue.
        assertEquals("2 Vencidos", texto(marco, R.id.txtVencidos));
        assertEquals("0 Pendentes", texto(marco, R.id.txtPendentes));
        assertEquals("0 Pagos", texto(marco, R.id.txtPagos));
        assertEquals("0 Ausentes", texto(marco, R.id.txtAusentes));
        // The green circle marks an open month and is hidden on the closed February.
        assertEquals(View.VISIBLE, marco.findViewById(R.id.ivCirculoVerde).getVisibility());
        assertEquals("Mês Fechado", texto(celula(54), R.id.txtAlunos));
        assertEquals(View.GONE, celula(54).findViewById(R.id.ivCirculoVerde).getVisibility());

        // A payment made elsewhere raises id_atuPag: the next poll redraws the grid.
        chama("/api/pagamento/post", new JSONArray().put(new JSONObject().put("id_pagamento", 1).put("id_empresa", 1)
                .put("id_usuario", "1").put("pago", 1).put("ausente", 0)));
        // Marking payment 1 paid moves one student, so 2 overdue become 1 overdue and 1 paid.
        aguardaTexto(55, R.id.txtPagos, "1 Pagos");
        assertEquals("1 Vencidos", texto(celula(55), R.id.txtVencidos));
    }

    @Test
    public void abrirMesFechadoCriaUmPagamentoPorAlunoAtivo() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        aluno("Ana", 5);
        aluno("Bruno", 10);
        aluno("Carla", 15);
        // modo=0 deactivates student 3, Carla, so opening a month must skip her.
        chama("/api/Aluno/alunoUpdate?id_empresa=1&id_aluno=3&modo=0&id_usuario=1", null);

        abreGrade();
        // The tab opens at the current year's header, 13 rows per year from 2014.
        Calendar hoje = Calendar.getInstance();
        // Worked example: in 2025 the header sits at (2025-2014)×13 = 143.
        int cabecalho = (hoje.get(Calendar.YEAR) - 2014) * 13;
        RecyclerView.ViewHolder ano = grade.findViewHolderForAdapterPosition(cabecalho);
        assertEquals("" + hoje.get(Calendar.YEAR), texto(ano.itemView, R.id.section_text));
        // Calendar.MONTH counts from 0, and the +1 steps past the header. March gives MONTH 2, so
        // its cell is the header position + 3.
        int posicao = cabecalho + hoje.get(Calendar.MONTH) + 1;
        String mes = texto(celula(posicao), R.id.txtTituloMes);
        // No month of the current year was opened here, so the current month starts closed.
        assertEquals("Mês Fechado", texto(celula(posicao), R.id.txtAlunos));
        celula(posicao).performClick();
        AlertDialog pergunta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Abrir o mês de " + mes + " de " + hoje.get(Calendar.YEAR) + "?", mensagem(pergunta));
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Opening is asynchronous; aguardaProxima waits for the payment list activity to be
        // started.
        Intent lista = aguardaProxima(controle.get());
        assertEquals(AlunosStatusActivity.class.getName(), lista.getComponent().getClassName());
        assertEquals(mes, lista.getStringExtra("mes"));
        assertEquals("" + hoje.get(Calendar.YEAR), lista.getStringExtra("ano"));
        JSONArray pagamentos = new JSONArray(chama("/api/pagamento/get?id_empresa=1&id_mesAberto="
                + lista.getStringExtra("id_mesAberto") + "&id_usuario=1", null));
        // One payment per active student: Ana and Bruno, without the deactivated Carla.
        assertEquals(2, pagamentos.length());
        assertEquals("Ana", pagamentos.getJSONObject(0).getString("nome"));
        assertEquals("Bruno", pagamentos.getJSONObject(1).getString("nome"));
        // The grid redraws the opened month with its two students.
        aguardaTexto(posicao, R.id.txtAlunos, "2 Alunos:");
    }

    @Test
    public void cancelarMesAbertoApagaOMesEOsPagamentos() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        aluno("Ana", 5);
        // The returned id is the opened month's id, used below to query its payments.
        int id = abreMes(3, 2018);

        abreGrade();
        aguardaTexto(55, R.id.txtAlunos, "1 Alunos:");
        celula(55).performLongClick();
        AlertDialog pergunta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tem certeza que deseja cancelar o mês de Março de 2018? Os pagamentos informados neste mês serão apagados.",
                mensagem(pergunta));
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        aguardaTexto(55, R.id.txtAlunos, "Mês Fechado");
        assertEquals(View.GONE, celula(55).findViewById(R.id.ivCirculoVermelho).getVisibility());
        // Cancelling deletes the month on the server as well as its payments.
        assertEquals("[]", chama("/api/mesDetalhado/get?id_empresa=1&id_usuario=1", null));
        assertEquals("[]", chama("/api/pagamento/get?id_empresa=1&id_mesAberto=" + id + "&id_usuario=1", null));
        // Cancelling only redraws the grid and starts no activity.
        assertNull(shadowOf(controle.get()).getNextStartedActivity());
    }

    @Test
    public void cabecalhoPorAnoNasPosicoes0_13_26_39_52() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        aluno("Ana", 5);
        // January 2014 is position 1, right after the first header.
        abreMes(1, 2014);
        // December 2018 is position 4×13+12 = 64.
        int dezembro = abreMes(12, 2018);

        abreGrade();
        // The years run from 2014 through 2018 or the current year, if later.
        int anos = Math.max(Calendar.getInstance().get(Calendar.YEAR), 2018) - 2013;
        assertEquals(anos * 13, grade.getAdapter().getItemCount());
        GridLayoutManager glm = (GridLayoutManager) grade.getLayoutManager();
        for (int i = 0; i < anos; i++) {
            assertEquals("" + (2014 + i), texto(celula(i * 13), R.id.section_text));
            // A header takes 3 spans and a month takes 1.
            assertEquals(3, glm.getSpanSizeLookup().getSpanSize(i * 13));
            assertEquals(1, glm.getSpanSizeLookup().getSpanSize(i * 13 + 1));
            assertEquals("Janeiro", texto(celula(i * 13 + 1), R.id.txtTituloMes));
            assertEquals("Dezembro", texto(celula(i * 13 + 12), R.id.txtTituloMes));
        }
        // The open months sit in the first and last cells, their neighbours stay closed.
        assertEquals("1 Alunos:", texto(celula(1), R.id.txtAlunos));
        assertEquals("Mês Fechado", texto(celula(2), R.id.txtAlunos));
        // Position 63 is November 2018, next to the open December.
        assertEquals("Mês Fechado", texto(celula(63), R.id.txtAlunos));
        assertEquals("1 Alunos:", texto(celula(64), R.id.txtAlunos));

        // A closed cell asks for its own month; an open one opens its payments.
        celula(25).performClick();
        AlertDialog pergunta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Abrir o mês de Dezembro de 2015?", mensagem(pergunta));
        pergunta.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        celula(64).performClick();
        // An open month starts its list directly, without a dialog.
        Intent lista = shadowOf(controle.get()).getNextStartedActivity();
        assertEquals("" + dezembro, lista.getStringExtra("id_mesAberto"));
        assertEquals("Dezembro", lista.getStringExtra("mes"));
        assertEquals("2018", lista.getStringExtra("ano"));
    }

    @Test
    public void semDetalhesToqueEToqueLongoNumMesNaoFazemNada() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        // The server is stopped before the grid loads, so no month details ever arrive.
        api.stop();

        abreGrade();
        celula(55).performClick();
        celula(55).performLongClick();
        // Only the loading dialog was shown, and it is closed; no confirmation appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(controle.get()).getNextStartedActivity());
    }

    @Test
    public void mesIncluidoEntraEmCadaAno() {
        // Twelve months in two years: a thirteenth month adds one row at the end of each year.
        MesesAdapter meses = new MesesAdapter(RuntimeEnvironment.getApplication(), new ArrayList<String>(Arrays.asList(
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12")), new String[]{"2017", "2018"}, null);
        // Records each inserted position, so that the notifications are checked as well as the
        // count.
        final List<Integer> inseridas = new ArrayList<Integer>();
        meses.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int inicio, int quantas) {
                for (int i = 0; i < quantas; i++) {
                    inseridas.add(inicio + i);
                }
            }
        });
        // Adds one month at index 12 of the month list.
        meses.addListItem("13", 12);
        assertEquals(26, meses.getItemCount());
        // One insertion per year is notified, at positions 12 and 25, thirteen apart.
        assertEquals(Arrays.asList(12, 25), inseridas);
    }

    /** Opens MainActivity on tab 0 and waits until "Carregando..." is gone: the grid has its months. */
    private void abreGrade() throws Exception {
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        grade = (RecyclerView) controle.get().findViewById(R.id.rv_gridMes);
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                // Every shown dialog is checked, not just the latest, since the loading dialog may
                // not be the last one.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private void aguardaTexto(final int posicao, final int id, final String esperado) throws Exception {
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                View celula = celula(posicao);
                // A null cell means the redraw has not been laid out yet, so the wait tries again.
                return celula != null && esperado.equals(texto(celula, id));
            }
        });
    }

    /** The cell at that grid position, scrolled into view; null while a redraw has not been laid out yet. */
    private View celula(int posicao) {
        grade.scrollToPosition(posicao);
        // Moves the clock on 20 ms, so that the scroll and any delayed layout have run before the
        // holder is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView.ViewHolder vh = grade.findViewHolderForAdapterPosition(posicao);
        return vh == null ? null : vh.itemView;
    }

    private static String texto(View celula, int id) {
        return ((TextView) celula.findViewById(id)).getText().toString();
    }

    private static String mensagem(Dialog dialogo) {
        // AlertDialog shows its message in the view android.R.id.message.
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }
}
