package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.michael.com.protrainer10.ComServidorAdm;
import app.michael.com.protrainer10.R;

/** Teachers: the list and its form. */
public class ProfessoresActivityTest extends ComServidorAdm {

    @Test
    public void listaIncluiAlteraEExcluiProfessor() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        chama("/api/Professor/post", new JSONObject().put("id_professor", 0).put("id_empresa", 1).put("id_usuario", "1").put("nome", "Ana"));
        ProfessoresActivity professores = Robolectric.buildActivity(ProfessoresActivity.class).setup().get();
        ListView lv = (ListView) professores.findViewById(R.id.listViewProfessores);
        aguardaLista(lv, "Ana");

        shadowOf(professores).clickMenuItem(R.id.action_add);
        grava(professores, CadastroProfessorActivity.class, R.id.txtProfessor, "", "Carlos");
        aguardaLista(lv, "Ana", "Carlos");

        lv.performItemClick(lv.getChildAt(0), 0, 0);
        grava(professores, CadastroProfessorActivity.class, R.id.txtProfessor, "Ana", "Ana Paula");
        aguardaLista(lv, "Ana Paula", "Carlos");

        excluiLinha(lv, 1, true);
        aguardaLista(lv, "Ana Paula");
        assertEquals("[{\"id_professor\":1,\"nome\":\"Ana Paula\"}]", chama("/api/professor/select?id_empresa=1&id_usuario=1", null));
    }

    @Test
    public void nomeVazioNaoGravaENaoConfirmadoNaoExclui() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        chama("/api/Professor/post", new JSONObject().put("id_professor", 0).put("id_empresa", 1).put("id_usuario", "1").put("nome", "Ana"));

        CadastroProfessorActivity form = Robolectric.buildActivity(CadastroProfessorActivity.class).setup().get();
        clica(form, "Gravar");
        assertEquals("O campo nome do professor está em branco", mensagem());
        assertFalse(form.isFinishing());

        ProfessoresActivity professores = Robolectric.buildActivity(ProfessoresActivity.class).setup().get();
        ListView lv = (ListView) professores.findViewById(R.id.listViewProfessores);
        aguardaLista(lv, "Ana");
        excluiLinha(lv, 0, false);
        assertEquals("[{\"id_professor\":1,\"nome\":\"Ana\"}]", chama("/api/professor/select?id_empresa=1&id_usuario=1", null));
    }

    @Test
    public void semListaCarregadaALinhaVaziaNaoAbreExclusao() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        api.stop();
        ProfessoresActivity professores = Robolectric.buildActivity(ProfessoresActivity.class).setup().get();
        ListView lv = (ListView) professores.findViewById(R.id.listViewProfessores);
        aguarda(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0));
    }
}
