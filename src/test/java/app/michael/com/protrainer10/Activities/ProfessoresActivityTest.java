/*
 * Tests the teacher screens against the server set up by ComServidorAdm. ProfessoresActivity lists
 * the teachers, and its menu and row taps open CadastroProfessorActivity to add or rename one.
 * Each change is checked in the list and, at the end, in the server's own select answer. The
 * failure cases stop the server or decline a step, and expect the list, or the empty row of a list
 * that never loaded, to stay as it was; ProfessoresFragment is also tested hosted alone.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.michael.com.protrainer10.ComServidorAdm;
import app.michael.com.protrainer10.Fragments.ProfessoresFragment;
import app.michael.com.protrainer10.R;

/** Teachers: the list and its form. */
public class ProfessoresActivityTest extends ComServidorAdm {

    @Test
    public void listaIncluiAlteraEExcluiProfessor() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        // With id_professor 0 the post creates Ana, and the select at the end shows her numbered
        // 1.
        chama("/api/Professor/post", new JSONObject().put("id_professor", 0).put("id_empresa", 1).put("id_usuario", "1").put("nome", "Ana"));
        ProfessoresActivity professores = Robolectric.buildActivity(ProfessoresActivity.class).setup().get();
        ListView lv = (ListView) professores.findViewById(R.id.listViewProfessores);
        aguardaLista(lv, "Ana");

        shadowOf(professores).clickMenuItem(R.id.action_add);
        grava(professores, CadastroProfessorActivity.class, R.id.txtProfessor, "", "Carlos");
        aguardaLista(lv, "Ana", "Carlos");

        // Row 0 opens the form on Ana, so this save renames her.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        grava(professores, CadastroProfessorActivity.class, R.id.txtProfessor, "Ana", "Ana Paula");
        aguardaLista(lv, "Ana Paula", "Carlos");

        excluiLinha(lv, 1, true);
        aguardaLista(lv, "Ana Paula");
        // Ana Paula keeps id 1, so the rename updated the record rather than adding one, and
        // Carlos is gone.
        assertEquals("[{\"id_professor\":1,\"nome\":\"Ana Paula\"}]", chama("/api/professor/select?id_empresa=1&id_usuario=1", null));
    }

    @Test
    public void nomeVazioNaoGravaENaoConfirmadoNaoExclui() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        chama("/api/Professor/post", new JSONObject().put("id_professor", 0).put("id_empresa", 1).put("id_usuario", "1").put("nome", "Ana"));

        CadastroProfessorActivity form = Robolectric.buildActivity(CadastroProfessorActivity.class).setup().get();
        // Saving with the name empty only shows the message and leaves the form open.
        clica(form, "Gravar");
        assertEquals("O campo nome do professor está em branco", mensagem());
        assertFalse(form.isFinishing());

        ProfessoresActivity professores = Robolectric.buildActivity(ProfessoresActivity.class).setup().get();
        ListView lv = (ListView) professores.findViewById(R.id.listViewProfessores);
        aguardaLista(lv, "Ana");
        // With false as its last argument, excluiLinha must leave Ana on the server, as the select
        // shows.
        excluiLinha(lv, 0, false);
        assertEquals("[{\"id_professor\":1,\"nome\":\"Ana\"}]", chama("/api/professor/select?id_empresa=1&id_usuario=1", null));
    }

    @Test
    public void semListaCarregadaALinhaVaziaNaoAbreExclusao() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        api.stop();
        ProfessoresActivity professores = Robolectric.buildActivity(ProfessoresActivity.class).setup().get();
        ListView lv = (ListView) professores.findViewById(R.id.listViewProfessores);
        // The list never loads, yet it still has a row 0, and the listener must not consume a long
        // press on it.
        aguardaCarregado();
        assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0));
    }

    @Test
    public void fragmentoSemServidorMantemAListaENaoExclui() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        chama("/api/Professor/post", new JSONObject().put("id_professor", 0).put("id_empresa", 1).put("id_usuario", "1").put("nome", "Ana"));
        ListView lv = fragmento();
        aguardaLista(lv, "Ana");

        // With the server gone, the delete fails: the error shows and the list stays.
        api.stop();
        // The server stops before the delete, so the request fails after the row was chosen.
        excluiLinha(lv, 0, true);
        aguardaAlerta("Ocorreu um erro, por favor tente novamente");
        assertEquals(Arrays.asList("Ana"), nomes(lv));

        // A list that never loaded keeps its empty row, and its long press offers no delete.
        ListView vazia = fragmento();
        aguardaCarregado();
        // A list that never loaded has a single row with an empty name.
        assertEquals(Arrays.asList(""), nomes(vazia));
        vazia.getOnItemLongClickListener().onItemLongClick(vazia, vazia.getChildAt(0), 0, 0);
        // getLatestPopupWindow returns the application's most recent popup, and it must not be
        // showing after the long press on the empty row.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** ProfessoresFragment in an activity of its own, and its list. */
    private static ListView fragmento() {
        // Each call builds a fresh AppCompatActivity to host the fragment, so it loads its own
        // list; commitNow attaches it at once, so getView is ready for the lookup.
        AppCompatActivity tela = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ProfessoresFragment professores = new ProfessoresFragment();
        tela.getSupportFragmentManager().beginTransaction().add(android.R.id.content, professores).commitNow();
        return (ListView) professores.getView().findViewById(R.id.listViewAula);
    }
}
