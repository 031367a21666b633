/*
 * Tests one student's payment on the month list: a row tap opens PagamentoActivity, Pago or
 * Ausente goes to the server, and the list and MainActivity's month grid then show the new status.
 * Each screen is built on its own, so the helpers carry the Intent by hand and pause the list
 * while the payment screen is in front. After the payment screen finishes they resume the list.
 * The controle field holds the last controller built, so the @After method can pause it. A second
 * test removes the payment on the server and expects the screen to stay open with an error.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;

/** One payment: paid or absent, seen back in the month's list and in the grid. */
public class PagamentoActivityTest extends ComServidor {

    /**
     * The last controller a test built, set by abreLista and when MainActivity is built; paraTimer
     * pauses it after the test, pass or fail.
     */
    private ActivityController<?> controle;

    @After
    public void paraTimer() {
        if (controle != null) {
            controle.pause();
        }
    }

    @Test
    public void pagarEMarcarAusenteAparecemNaListaENaGrade() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        aluno("Ana", 5);
        aluno("Bruno", 10);
        // The returned month id is what abreLista puts in the list's intent.
        int id = abreMes(3, 2018);
        ActivityController<AlunosStatusActivity> lista = abreLista(id);
        RecyclerView linhas = (RecyclerView) lista.get().findViewById(R.id.rv_listStatusAlunos);

        // Row 0 is Ana and row 1 Bruno, as the name checks below confirm.
        PagamentoActivity pagamento = abrePagamento(lista, linhas, 0);
        assertEquals("Ana", texto(pagamento, R.id.txtNomePgto));
        assertEquals("Valor: R$150,00", texto(pagamento, R.id.txtValorPgto));
        assertEquals("Vencimento: 05/03/2018", texto(pagamento, R.id.txtDataVencimento));
        botao(pagamento, "Pago").performClick();
        aguardaVoltar(pagamento, lista);
        // The paid status carries today's date, so the expected text is built from now in the
        // screen's dd/MM/yyyy form.
        aguardaStatus(linhas, 0, "Pagamento efetuado em " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));

        pagamento = abrePagamento(lista, linhas, 1);
        assertEquals("Bruno", texto(pagamento, R.id.txtNomePgto));
        botao(pagamento, "Ausente").performClick();
        aguardaVoltar(pagamento, lista);
        aguardaStatus(linhas, 1, "Ausente neste mês");
        lista.pause();

        // The grid counts them too: Março de 2018 is cell 55.
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView grade = (RecyclerView) controle.get().findViewById(R.id.rv_gridMes);
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                // The grid scrolls on every check because the cell may not be laid out yet; the 20
                // ms idle lets the main looper run the layout before the holder is looked up.
                grade.scrollToPosition(55);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                RecyclerView.ViewHolder vh = grade.findViewHolderForAdapterPosition(55);
                // No holder means the cell is not bound yet; returning false lets aguarda check
                // again.
                if (vh == null) {
                    return false;
                }
                View celula = vh.itemView;
                // One paid, one absent and none overdue: exactly the two choices made above.
                return "1 Pagos".equals(((TextView) celula.findViewById(R.id.txtPagos)).getText().toString())
                        && "1 Ausentes".equals(((TextView) celula.findViewById(R.id.txtAusentes)).getText().toString())
                        && "0 Vencidos".equals(((TextView) celula.findViewById(R.id.txtVencidos)).getText().toString());
            }
        });
    }

    @Test
    public void pagamentoQueSumiuMostraErroEFicaAberto() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        aluno("Ana", 5);
        int id = abreMes(3, 2018);
        ActivityController<AlunosStatusActivity> lista = abreLista(id);
        PagamentoActivity pagamento = abrePagamento(lista, (RecyclerView) lista.get().findViewById(R.id.rv_listStatusAlunos), 0);

        // The month is cancelled on another device meanwhile: the server no longer knows the payment.
        chama("/api/mesesAbertos/cancelaMes", new JSONObject().put("id_mesAberto", id).put("id_empresa", 1)
                .put("id_usuario", "1").put("mes", 0).put("ano", 0));
        botao(pagamento, "Pago").performClick();
        // ProgressDialog extends AlertDialog, so it is excluded here: the check waits for the
        // error alert, not the loading dialog the tap shows.
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof android.app.AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing();
            }
        });
        assertEquals("Ocorreu um erro tente novamente",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the error the payment screen does not finish, so the user can try again.
        assertFalse(pagamento.isFinishing());
        // The loading dialog of the tap is gone.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
        }
    }

    private ActivityController<AlunosStatusActivity> abreLista(int idMes) throws Exception {
        // The id goes as a string extra, together with the month name and year; the controller is
        // also kept in controle for the @After pause.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlunosStatusActivity.class)
                .putExtra("id_mesAberto", "" + idMes).putExtra("mes", "Março").putExtra("ano", "2018");
        ActivityController<AlunosStatusActivity> lista = Robolectric.buildActivity(AlunosStatusActivity.class, intent).setup();
        controle = lista;
        return lista;
    }

    /** Taps the row once the list has it, and opens the payment screen it asks for (the list pauses behind it). */
    private PagamentoActivity abrePagamento(ActivityController<AlunosStatusActivity> lista, final RecyclerView linhas,
                                            final int posicao) throws Exception {
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                // The list fills from the server; a tap before the row exists would find no
                // holder.
                return linhas.getAdapter().getItemCount() > posicao;
            }
        });
        // Idling lets RecyclerView lay out the new items; otherwise
        // findViewHolderForAdapterPosition can return null and the click throws.
        shadowOf(Looper.getMainLooper()).idle();
        linhas.findViewHolderForAdapterPosition(posicao).itemView.performClick();
        Intent intent = shadowOf(lista.get()).getNextStartedActivity();
        // The list pauses as if the payment screen covered it; aguardaVoltar resumes it.
        lista.pause();
        return Robolectric.buildActivity(PagamentoActivity.class, intent).setup().get();
    }

    /** Waits for the payment screen to close on the server's "ok", then brings the list back. */
    private void aguardaVoltar(final PagamentoActivity pagamento, ActivityController<AlunosStatusActivity> lista) throws Exception {
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return pagamento.isFinishing();
            }
        });
        // The status lines are checked only after this resume.
        lista.resume();
    }

    private void aguardaStatus(final RecyclerView linhas, final int posicao, final String esperado) throws Exception {
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView.ViewHolder linha = linhas.findViewHolderForAdapterPosition(posicao);
                return linha != null && esperado.equals(((TextView) linha.itemView.findViewById(R.id.txtStatusAluno)).getText().toString());
            }
        });
    }

    private static Button botao(Activity tela, String texto) {
        ArrayList<View> achados = new ArrayList<View>();
        // findViewsWithText matches views whose text contains the label, ignoring case, so the
        // first Button among the matches is returned; with none, null makes the caller's
        // performClick throw.
        tela.getWindow().getDecorView().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        for (View v : achados) {
            if (v instanceof Button) {
                return (Button) v;
            }
        }
        return null;
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }
}
