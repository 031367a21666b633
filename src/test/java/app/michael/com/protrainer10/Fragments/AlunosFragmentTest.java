/*
 * Tests MainActivity's students tab through ComAlunos's helpers: students are created on the
 * server, then the list is read row by row. The tests cover the status text and photo of each row,
 * the automatic and swipe reloads, search that ignores case and accents, the long-press actions
 * and the enlarged photo. Row text has the form "name / status", and the status is worked out from
 * which of the atestado and assinatura fields a student has, and whether the student is active.
 */
package app.michael.com.protrainer10.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;

import app.michael.com.protrainer10.ComAlunos;
import app.michael.com.protrainer10.R;

/** The students' tab of MainActivity: list, search, long press and photo, against the stand-in. */
public class AlunosFragmentTest extends ComAlunos {

    @Test
    public void listaMostraSituacaoEFotoEAtualizaSozinhaENoSwipe() throws Exception {
        logada();
        // Ana has both the atestado and the signature, so her row reads "Cadastro completo". Bia
        // has only a photo, so both are missing. Davi has only the signature, so he lacks the
        // atestado.
        aluno("Ana", "Atestado", 1, "assinaturaImagem", jpeg(8, 4));
        aluno("Bia", "alunoImagem", jpeg(40, 40));
        int caio = aluno("Caio", "Atestado", 1);
        aluno("Davi", "assinaturaImagem", jpeg(8, 4));
        // modo=0 deactivates Caio. "Inativo" then replaces the status his missing signature would
        // otherwise give.
        chama("/api/Aluno/alunoUpdate?" + sessao() + "&id_aluno=" + caio + "&modo=0", null);

        AlunosFragment f = abreAlunos();
        esperaLinhas(f, 4);
        assertEquals("Ana / Cadastro completo", texto(f, 0));
        assertEquals("Bia / Pendente: Falta atestado | Falta assinatura", texto(f, 1));
        assertEquals("Caio / Inativo", texto(f, 2));
        assertEquals("Davi / Pendente: Falta atestado", texto(f, 3));
        // Bia's 40×40 photo is shown at its own width.
        assertEquals(40, bitmap(linha(f, 1).findViewById(R.id.imgFoto)).getWidth());
        // Ana has no alunoImagem, so her row falls back to the no_foto_100x100 drawable.
        assertEquals(R.drawable.no_foto_100x100, shadowOf(((ImageView) linha(f, 0).findViewById(R.id.imgFoto)).getDrawable()).getCreatedFromResId());

        // A change made elsewhere shows up by itself (the poll of /api/atualizaAluno/get)
        aluno("Eva", "alunoImagem", jpeg(30, 30));
        esperaLinhas(f, 5);
        assertEquals("Eva / Pendente: Falta atestado | Falta assinatura", texto(f, 4));
        assertEquals(30, bitmap(linha(f, 4).findViewById(R.id.imgFoto)).getWidth());

        // Without the poll, a swipe down reloads the list: the callback SwipeRefreshLayout makes
        // once its spinner has settled
        f.stopTimerRefresh();
        aluno("Fabio");
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly instead of simulating a swipe.
        Field ouvinte = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ouvinte.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(f.getView().findViewById(R.id.swipe_refresh_layout))).onRefresh();
        esperaLinhas(f, 6);
        assertEquals("Fabio / Pendente: Falta atestado | Falta assinatura", texto(f, 5));
    }

    @Test
    public void procuraPeloNomeSemMaiusculasNemAcentos() throws Exception {
        logada();
        aluno("José Silva");
        aluno("JOSEFA Lima");
        int maria = aluno("Maria");
        AlunosFragment f = abreAlunos();
        esperaLinhas(f, 3);
        SearchView busca = (SearchView) ((Toolbar) main.get().findViewById(R.id.tb_main)).getMenu()
                .findItem(R.id.search_aluno).getActionView();

        // With submit false, only the text-change filter runs.
        busca.setQuery("jose", false);
        // "jose" matches both "José Silva" and "JOSEFA Lima" once case and accents are ignored;
        // "Maria" drops out.
        assertEquals(2, lista(f).getAdapter().getItemCount());
        assertEquals("José Silva / Pendente: Falta atestado | Falta assinatura", texto(f, 0));
        assertEquals("JOSEFA Lima / Pendente: Falta atestado | Falta assinatura", texto(f, 1));

        // "MARÍA" matches "Maria" the same way, leaving one row.
        busca.setQuery("MARÍA", false);
        assertEquals(1, lista(f).getAdapter().getItemCount());
        // The filtered row opens its own student
        linha(f, 0).performClick();
        // The filtered row 0 must open Maria's id, not the id of whichever student was at position
        // 0 before filtering.
        assertEquals(maria, shadowOf(main.get()).getNextStartedActivity().getIntExtra("id_aluno", -1));

        // An empty query brings back all three students.
        busca.setQuery("", false);
        assertEquals(3, lista(f).getAdapter().getItemCount());
    }

    /** Picks an entry of the popup that a long press opened. */
    private void escolhe(String item) {
        // The popup is the window most recently added to the window manager, so the last view is
        // taken.
        List<View> janelas = ((ShadowWindowManagerImpl) Shadow.extract(main.get().getWindowManager())).getViews();
        // The popup's ListView sits somewhere inside its window, so it is searched for
        // depth-first.
        ListView menu = achaLista(janelas.get(janelas.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(menu.getAdapter().getItem(i))) {
                // The item is picked by adapter position, with no view and with the position as
                // its id.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("sem " + item);
    }

    private ListView achaLista(View v) {
        if (v instanceof ListView) return (ListView) v;
        // The loop runs only for ViewGroups, so a plain view with no ListView falls through to
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView lv = achaLista(((ViewGroup) v).getChildAt(i));
            if (lv != null) return lv;
        }
        return null;
    }

    @Test
    public void toqueLongoInativaAtivaEExcluiComConfirmacao() throws Exception {
        logada();
        aluno("Ana");
        aluno("Bia");
        AlunosFragment f = abreAlunos();
        esperaLinhas(f, 2);

        linha(f, 0).performLongClick();
        // The change goes through the server, so esperaTexto polls until the row has been redrawn.
        escolhe("Inativar aluno");
        esperaTexto(f, 0, "Ana / Inativo");
        linha(f, 0).performLongClick();
        escolhe("Ativar aluno");
        esperaTexto(f, 0, "Ana / Pendente: Falta atestado | Falta assinatura");

        linha(f, 1).performLongClick();
        escolhe("Excluir aluno");
        AlertDialog pergunta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tem certeza que deseja deletar o aluno Bia?", ((TextView) pergunta.findViewById(android.R.id.message)).getText().toString());
        // Declining keeps Bia, so row 1 is still Bia for the second long press.
        pergunta.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        linha(f, 1).performLongClick();
        escolhe("Excluir aluno");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, only Ana's row remains.
        esperaLinhas(f, 1);
        assertEquals("Ana / Pendente: Falta atestado | Falta assinatura", texto(f, 0));
        JSONArray noServidor = alunosDoServidor();
        assertEquals(1, noServidor.length());
        // The server keeps Ana active again after the inactivate and activate round trip.
        assertEquals(1, noServidor.getJSONObject(0).getInt("ativo"));
    }

    @Test
    public void toqueNaFotoMostraAmpliada() throws Exception {
        logada();
        aluno("Ana");
        aluno("Bia", "alunoImagem", jpeg(40, 40));
        AlunosFragment f = abreAlunos();
        esperaLinhas(f, 2);

        // Without a photo there is nothing to enlarge
        Dialog antes = ShadowDialog.getLatestDialog();
        linha(f, 0).findViewById(R.id.imgFoto).performClick();
        // The same object means that tapping a row without a photo opened no dialog.
        assertTrue(ShadowDialog.getLatestDialog() == antes);

        linha(f, 1).findViewById(R.id.imgFoto).performClick();
        Dialog ampliada = ShadowDialog.getLatestDialog();
        assertTrue(ampliada instanceof AlertDialog && ampliada.isShowing());
        // The enlarged view shows Bia's photo at its full 40 pixel width.
        assertEquals(40, bitmap(ampliada.findViewById(R.id.imgFoto)).getWidth());
    }
}
