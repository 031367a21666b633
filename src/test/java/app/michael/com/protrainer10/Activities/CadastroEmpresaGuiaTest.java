/*
 * Drives company sign-up and the four-step first-use guide through Robolectric activities, with
 * the server reached through ComServidor's chama and api. Each screen is built from the Intent the
 * previous one started. The tests therefore walk the app's own chain: start screen, sign-up,
 * tutorial steps 1 to 4, then back to the start screen, which forwards to MainActivity. The
 * helpers fill the sign-up form and run the lesson and teacher pickers by handing results back by
 * hand. They wait on visibility or on error-dialog counts because server results arrive after the
 * triggering call returns.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.Tutorial.Tutorial1Activity;
import app.michael.com.protrainer10.Tutorial.Tutorial2Activity;
import app.michael.com.protrainer10.Tutorial.Tutorial3Activity;
import app.michael.com.protrainer10.Tutorial.Tutorial4Activity;

/** Sign-up (CadastroEmpresaActivity in create mode) and the first-use guide it leads to. */
public class CadastroEmpresaGuiaTest extends ComServidor {

    @Test
    public void cadastroEGuiaAteOPrimeiroAluno() throws Exception {
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // Clicking "Criar conta" only records an Intent on the shadow. Building
        // CadastroEmpresaActivity from that Intent follows the real navigation instead of opening
        // the screen directly.
        InicioActivityTest.clica(inicio.getWindow().getDecorView(), "Criar conta");
        CadastroEmpresaActivity cadastro = Robolectric.buildActivity(CadastroEmpresaActivity.class,
                shadowOf(inicio).getNextStartedActivity()).setup().get();
        preenche(cadastro, "Academia Nova", "nova@academia.example", "abc123", "abc123");
        // Valid input with matching passwords creates the company on the server. Step 1 only
        // starts once that request completes, which is why aguardaProxima is used rather than
        // reading the shadow at once.
        cadastro.findViewById(R.id.btnCriarConta).performClick();

        Tutorial1Activity t1 = Robolectric.buildActivity(Tutorial1Activity.class, aguardaProxima(cadastro)).setup().get();
        // Step 1 greets with the company name just typed, showing that the sign-up data reached
        // the guide.
        assertEquals("Academia Nova", ((TextView) t1.findViewById(R.id.lblBemVindo1)).getText().toString());
        InicioActivityTest.clica(t1.getWindow().getDecorView(), "Seguinte");
        // Step 1 to step 2 needs no server round trip, so the started Intent is read at once.
        // Steps 2 and 3 save a teacher and a lesson first and must be waited for.
        Tutorial2Activity t2 = Robolectric.buildActivity(Tutorial2Activity.class, shadowOf(t1).getNextStartedActivity()).setup().get();
        ((EditText) t2.findViewById(R.id.txtProfessor)).setText("Carlos");
        InicioActivityTest.clica(t2.getWindow().getDecorView(), "Seguinte");
        Tutorial3Activity t3 = Robolectric.buildActivity(Tutorial3Activity.class, aguardaProxima(t2)).setup().get();
        ((EditText) t3.findViewById(R.id.txtAula)).setText("Spinning");
        InicioActivityTest.clica(t3.getWindow().getDecorView(), "Seguinte");
        final Tutorial4Activity t4 = Robolectric.buildActivity(Tutorial4Activity.class, aguardaProxima(t3)).setup().get();

        // Adding the same lesson twice gives two rows. The second row appears only after the
        // reload, so the test waits for view_linha2 before reading its texts.
        adicionaAula(t4);
        adicionaAula(t4);
        aguarda(visivel(t4, R.id.view_linha2, true));
        assertEquals("Spinning", ((TextView) t4.findViewById(R.id.tituloLinha2)).getText().toString());
        // The subtitle wraps the teacher typed in step 2 as "(com ...)".
        assertEquals("(com Carlos)", ((TextView) t4.findViewById(R.id.subTituloLinha2)).getText().toString());
        // Deleting from row 1 leaves one entry. The second row then hides while the first stays
        // visible.
        InicioActivityTest.clica(t4.findViewById(R.id.view_linha1), "Excluir");
        aguarda(visivel(t4, R.id.view_linha2, false));
        assertEquals(View.VISIBLE, t4.findViewById(R.id.view_linha1).getVisibility());

        ((EditText) t4.findViewById(R.id.txtNome)).setText("Ana");
        ((EditText) t4.findViewById(R.id.txtValor)).setText("150,00");
        // Discards the Intents left by the pickers in adicionaAula, so aguardaProxima sees only
        // what the final "Seguinte" starts.
        shadowOf(t4).clearNextStartedActivities();
        InicioActivityTest.clica(t4.getWindow().getDecorView(), "Seguinte");
        Intent fim = aguardaProxima(t4);
        assertEquals(InicioActivity.class.getName(), fim.getComponent().getClassName());
        inicio = Robolectric.buildActivity(InicioActivity.class, fim).setup().get();
        // The guide ends on InicioActivity. With a session now saved, it forwards straight to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());

        // Reads back the student saved by step 4. It expects exactly one lesson enrolment, the row
        // that survived the delete.
        JSONObject aluno = new JSONArray(chama("/api/Aluno/selectTableAluno?id_empresa=1&id_usuario=1", null)).getJSONObject(0);
        assertEquals("Ana", aluno.getString("nome"));
        assertEquals(1, new JSONArray(chama("/api/AlunoAula/get?id_empresa=1&id_aluno=" + aluno.getInt("id_aluno")
                + "&id_alunoTemp=0&id_usuario=1", null)).length());

        // The guide is done: the next login goes straight to MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmailLogin)).setText("nova@academia.example");
        ((EditText) login.findViewById(R.id.txtSenhaLogin)).setText("abc123");
        // clickLogin(null) calls the handler directly instead of clicking the button.
        login.clickLogin(null);
        assertEquals(MainActivity.class.getName(), aguardaProxima(login).getComponent().getClassName());
    }

    @Test
    public void cadastroRecusaCampoVazioEmailInvalidoSenhasDiferentesEEmailJaUsado() throws Exception {
        // Registers the same e-mail beforehand, so the last, otherwise valid attempt fails the
        // server's duplicate check.
        chama("/api/empresa/Post", new JSONObject().put("id_empresa", "0").put("id_usuario", "0").put("nome", "Outra")
                .put("email", "nova@academia.example").put("telefone", "").put("senha", "x"));
        Robolectric.buildActivity(InicioActivity.class).setup();
        CadastroEmpresaActivity cadastro = Robolectric.buildActivity(CadastroEmpresaActivity.class).setup().get();

        // The first three failures come from checks made on the device, so their alerts are
        // already shown when clickCadastrar returns. Only the duplicate e-mail needs aguarda.
        preenche(cadastro, "", "nova@academia.example", "abc123", "abc123");
        cadastro.clickCadastrar(null);
        assertEquals("O campo Nome está em branco", LoginActivityTest.ultimaMensagem());

        // An address with no dot after the @ is rejected.
        preenche(cadastro, "Academia Nova", "nova.academia@example", "abc123", "abc123");
        cadastro.clickCadastrar(null);
        assertEquals("Digite um email válido", LoginActivityTest.ultimaMensagem());

        preenche(cadastro, "Academia Nova", "nova@academia.example", "abc123", "abc124");
        cadastro.clickCadastrar(null);
        assertTrue(LoginActivityTest.ultimaMensagem().startsWith("O campo \"Confirmar Senha\" está diferente"));

        preenche(cadastro, "Academia Nova", "nova@academia.example", "abc123", "abc123");
        cadastro.clickCadastrar(null);
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return LoginActivityTest.ultimaMensagem().startsWith("Email já cadastrado");
            }
        });
        // A refused sign-up starts no screen and leaves the auto-login flag at 0.
        assertNull(shadowOf(cadastro).getNextStartedActivity());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(cadastro).getInt("sessionLoginAutomatico", 0));
    }

    @Test
    public void guiaSemServidorMostraOErroAoExcluirCarregarESalvar() throws Exception {
        // The teacher and lesson are posted directly, so step 4 can run without steps 2 and 3.
        empresaLogada("Academia Nova", "nova@academia.example", "abc123");
        chama("/api/Professor/post", new JSONObject().put("id_professor", 0).put("id_empresa", 1).put("id_usuario", 1).put("nome", "Carlos"));
        chama("/api/aula/post", new JSONObject().put("id_aula", 0).put("id_empresa", 1).put("id_usuario", 1).put("aula", "Spinning"));
        Tutorial4Activity t4 = Robolectric.buildActivity(Tutorial4Activity.class).setup().get();
        adicionaAula(t4);
        // The row must be loaded before the server stops, or the delete below would have nothing
        // to act on.
        aguarda(visivel(t4, R.id.view_linha1, true));

        // With the server down, the delete, the lesson load and the save each show the error.
        api.stop();
        InicioActivityTest.clica(t4.findViewById(R.id.view_linha1), "Excluir");
        // aguardaErros counts every error alert shown so far in the test, so the expected totals
        // rise 1, 2, 3 across the three failures.
        aguardaErros(1);
        // A new step 4 whose lessons failed to load still opens the lesson picker.
        Tutorial4Activity sem = Robolectric.buildActivity(Tutorial4Activity.class).setup().get();
        aguardaErros(2);
        shadowOf(sem).clearNextStartedActivities();
        InicioActivityTest.clica(sem.getWindow().getDecorView(), "Adicionar aula");
        // Even with the lesson list unloaded, "Adicionar aula" still opens AulasSelectActivity.
        assertEquals(AulasSelectActivity.class.getName(), shadowOf(sem).getNextStartedActivity().getComponent().getClassName());
        ((EditText) sem.findViewById(R.id.txtNome)).setText("Ana");
        ((EditText) sem.findViewById(R.id.txtValor)).setText("150,00");
        InicioActivityTest.clica(sem.getWindow().getDecorView(), "Seguinte");
        aguardaErros(3);
        // The failed save keeps the guide on step 4.
        assertNull(shadowOf(sem).getNextStartedActivity());
    }

    /** Waits until the error alert has been shown n times in all. */
    private void aguardaErros(final int n) throws Exception {
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                int erros = 0;
                // getShownDialogs keeps every dialog shown in the test, dismissed ones included.
                // Prefixing "" turns a null message into "null" instead of throwing.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof AlertDialog && ("" + shadowOf((AlertDialog) d).getMessage()).equals("Ocorreu um erro tente novamente")) {
                        erros++;
                    }
                }
                // Requires an exact count, so one extra error alert would also keep the wait from
                // succeeding.
                return erros == n;
            }
        });
    }

    /**
     * The phone is always the same fixed number, so only name, e-mail and the two passwords decide
     * which validation message appears.
     */
    private void preenche(CadastroEmpresaActivity cadastro, String nome, String email, String senha, String confirmar) {
        ((EditText) cadastro.findViewById(R.id.txtNome)).setText(nome);
        ((EditText) cadastro.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) cadastro.findViewById(R.id.txtTelefone)).setText("11988887777");
        ((EditText) cadastro.findViewById(R.id.txtSenha)).setText(senha);
        ((EditText) cadastro.findViewById(R.id.txtConfirmarSenha)).setText(confirmar);
    }

    /** "Adicionar aula" -> the first class -> the first teacher, each result handed back as Android would. */
    private void adicionaAula(Tutorial4Activity t4) throws Exception {
        InicioActivityTest.clica(t4.getWindow().getDecorView(), "Adicionar aula");
        // Step 4 opens the lesson picker for a result. The lesson picker in turn opens the teacher
        // picker for a result. The results must travel back in that nesting order.
        ShadowActivity.IntentForResult paraAula = shadowOf(t4).getNextStartedActivityForResult();
        AulasSelectActivity aulas = Robolectric.buildActivity(AulasSelectActivity.class, paraAula.intent).setup().get();
        clicaPrimeiraLinha(aulas, "Spinning");
        ShadowActivity.IntentForResult paraProfessor = shadowOf(aulas).getNextStartedActivityForResult();
        final ProfessoresSelectActivity professores = Robolectric.buildActivity(ProfessoresSelectActivity.class,
                paraProfessor.intent).setup().get();
        clicaPrimeiraLinha(professores, "Carlos");
        // The teacher picker finishes only after it has handled the click, so the test waits for
        // that before reading its result.
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return professores.isFinishing();
            }
        });
        // The teacher's result is handed to the lesson picker first. Only then does the lesson
        // picker finish and produce the result that step 4 receives.
        shadowOf(aulas).receiveResult(paraProfessor.intent, shadowOf(professores).getResultCode(),
                shadowOf(professores).getResultIntent());
        assertTrue(aulas.isFinishing());
        shadowOf(t4).receiveResult(paraAula.intent, shadowOf(aulas).getResultCode(), shadowOf(aulas).getResultIntent());
    }

    private void clicaPrimeiraLinha(Activity tela, final String texto) throws Exception {
        final ListView lista = (ListView) tela.findViewById(R.id.listViewAula);
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                // The lists load from the server, so this waits until the adapter's first item
                // equals texto. Since String.equals is used, the item must itself be a String with
                // that value.
                return texto.equals(lista.getAdapter().getItem(0));
            }
        });
        // performItemClick returns false if the list has no item-click listener, which fails the
        // assert.
        assertTrue(shadowOf(lista).performItemClick(0));
    }

    private Callable<Boolean> visivel(final Activity tela, final int id, final boolean sim) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True when the visibility matches sim. Both INVISIBLE and GONE count as hidden.
                return (tela.findViewById(id).getVisibility() == View.VISIBLE) == sim;
            }
        };
    }
}
