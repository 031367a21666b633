/*
 * Tests the administration tab. One test logs a company in, opens MainActivity on page 2, reads
 * each row of the admin list and checks which activity its click starts, and with what "pagina"
 * extra. The other binds one AdmAdapter row directly, without MainActivity or the server.
 */
package app.michael.com.protrainer10.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.michael.com.protrainer10.Activities.AulasActivity;
import app.michael.com.protrainer10.Activities.CadastroEmpresaActivity;
import app.michael.com.protrainer10.Activities.FaleConoscoActivity;
import app.michael.com.protrainer10.Activities.ProfessoresActivity;
import app.michael.com.protrainer10.Activities.RelAlunosActivity;
import app.michael.com.protrainer10.Activities.RelFaturamentoActivity;
import app.michael.com.protrainer10.Activities.RelPagamentosActivity;
import app.michael.com.protrainer10.Activities.SobreActivity;
import app.michael.com.protrainer10.Activities.UsuariosActivity;
import app.michael.com.protrainer10.Adapters.AdmAdapter;
import app.michael.com.protrainer10.ComServidorAdm;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;

/** The administration tab: MainActivity's third page. */
public class AdministracaoFragmentTest extends ComServidorAdm {

    @Test
    public void listaMostraEmpresaSecoesEAbreCadaTela() throws Exception {
        // The company name given here becomes the list's first row.
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView lista = listaAdm(main);

        String[] textos = {"Academia Forte", "Tabelas", "Professores", "Aulas", "Usuários", "Relatórios", "Faturamento",
                "Alunos (Dados Treino)", "Alunos (Dados Pessoais)", "Pagamentos", "", "Sair", "", "Fale Conosco", "Sobre"};
        // the screen each row opens, and the "pagina" extra of the student reports; null: a header (11, Sair, is not clicked here)
        Object[][] telas = {{CadastroEmpresaActivity.class}, null, {ProfessoresActivity.class}, {AulasActivity.class},
                {UsuariosActivity.class}, null, {RelFaturamentoActivity.class}, {RelAlunosActivity.class, "Alunos"},
                {RelAlunosActivity.class, "Alunos_Dados_Pessoais"}, {RelPagamentosActivity.class}, null, null, null,
                {FaleConoscoActivity.class}, {SobreActivity.class}};
        // The list must have exactly these 15 rows: the titles, the section headers and the empty
        // rows.
        assertEquals(textos.length, lista.getAdapter().getItemCount());
        for (int i = 0; i < textos.length; i++) {
            RecyclerView.ViewHolder linha = linha(lista, i);
            assertEquals("linha " + i, textos[i], texto(linha));
            // Clicking Sair would end the session, and the rows after it would be checked logged
            // out; SairTest covers that row.
            if (i == 11) {
                continue;
            }
            linha.itemView.performClick();
            // Gives null when the click started nothing, which is what a header row should do.
            Intent aberta = shadowOf(main).getNextStartedActivity();
            if (telas[i] == null) {
                assertNull("linha " + i, aberta);
            } else {
                // Only the started component's class name is compared, not the whole intent.
                assertEquals("linha " + i, ((Class<?>) telas[i][0]).getName(), aberta.getComponent().getClassName());
                if (telas[i].length > 1) {
                    // Both student reports open RelAlunosActivity, and only this extra tells them
                    // apart.
                    assertEquals(telas[i][1], aberta.getStringExtra("pagina"));
                }
            }
        }
    }

    @Test
    public void linhaTemSeuTituloSemATutorialMarcada() {
        // A fresh install has no sessionTutorial: each row still shows its own title.
        ContextThemeWrapper tela = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The row layout is inflated from this themed context rather than from the bare
        // application.
        AdmAdapter adapter = new AdmAdapter(tela, new String[]{"Academia Forte", "Professores"});
        // The FrameLayout is only the parent for inflation; view type 0.
        AdmAdapter.MyViewHolder linha = adapter.onCreateViewHolder(new FrameLayout(tela), 0);
        // Binding position 1 must show the second title, "Professores".
        adapter.onBindViewHolder(linha, 1);
        assertEquals("Professores", linha.txtTitulo.getText().toString());
    }
}
