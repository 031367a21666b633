/*
 * Covers the class list and its form: adding, renaming and deleting classes through the screens,
 * and checking the server's stored rows afterwards. Two more tests cover an empty class name and a
 * server that is down, where a reply with a nameless item leaves the rows already shown.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.michael.com.protrainer10.ComServidorAdm;
import app.michael.com.protrainer10.R;

/** Classes: the list and its form. */
public class AulasActivityTest extends ComServidorAdm {

    @Test
    public void listaIncluiAlteraEExcluiAula() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        // An id_aula of 0 creates a class; the final query shows the created class stored with id
        // 1.
        chama("/api/aula/post", new JSONObject().put("id_aula", 0).put("id_empresa", 1).put("id_usuario", "1").put("aula", "Pilates"));
        AulasActivity aulas = Robolectric.buildActivity(AulasActivity.class).setup().get();
        ListView lv = (ListView) aulas.findViewById(R.id.listViewAula);
        aguardaLista(lv, "Pilates");

        shadowOf(aulas).clickMenuItem(R.id.action_add);
        // Each grava call fills the class form opened from the list with the new name; the "" and
        // "Pilates" arguments are the values it expects to find already there.
        grava(aulas, CadastroAulaActivity.class, R.id.txtAula, "", "CrossFit");
        aguardaLista(lv, "Pilates", "CrossFit");

        lv.performItemClick(lv.getChildAt(0), 0, 0);
        grava(aulas, CadastroAulaActivity.class, R.id.txtAula, "Pilates", "Yoga");
        aguardaLista(lv, "Yoga", "CrossFit");

        // Deletes the second row, CrossFit, and confirms the prompt.
        excluiLinha(lv, 1, true);
        aguardaLista(lv, "Yoga");
        assertEquals("[{\"id_aula\":1,\"aula\":\"Yoga\"}]", chama("/api/Aula/get?id_empresa=1&id_aula=0&id_usuario=1", null));
    }

    @Test
    public void nomeDaAulaVazioNaoGrava() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        CadastroAulaActivity form = Robolectric.buildActivity(CadastroAulaActivity.class).setup().get();
        clica(form, "Gravar");
        assertEquals("O campo aula está em branco", mensagem());
        assertFalse(form.isFinishing());
        assertEquals("[]", chama("/api/Aula/get?id_empresa=1&id_aula=0&id_usuario=1", null));
    }

    @Test
    public void linhaVaziaNaoAbreExclusaoERespostaSemNomeMantemAsLinhas() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        api.stop();
        AulasActivity aulas = Robolectric.buildActivity(AulasActivity.class).setup().get();
        ListView lv = (ListView) aulas.findViewById(R.id.listViewAula);
        aguardaCarregado();
        // With the server down the list stays empty, so a long click at position 0 returns false
        // and no delete prompt opens.
        assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0));

        aulas.atualizaGrid("[{\"id_aula\":1,\"aula\":\"Pilates\"}]");
        // Because the second reply holds an item without "aula", the rows from the first reply
        // stay on screen.
        aulas.atualizaGrid("[{\"id_aula\":2,\"aula\":\"Yoga\"},{\"id_aula\":3}]");
        assertEquals("[Pilates]", nomes(lv).toString());
        // A click with a null view still opens the form with that row's class name.
        lv.performItemClick(null, 0, 0);
        assertEquals("Pilates", shadowOf(aulas).getNextStartedActivity().getStringExtra("aula"));
    }
}
