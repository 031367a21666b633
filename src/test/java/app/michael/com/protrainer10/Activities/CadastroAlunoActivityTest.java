/*
 * Exercises the student form, CadastroAlunoActivity, and its older counterpart,
 * CadastroAlunoActivityOld, against the server seeded through the ComAlunos helpers. One test
 * types into the masked fields and chains the class-picker and teacher-picker screens by passing
 * each screen's result back to the one that started it. Saves are then checked by reading the
 * stored student and its lessons back from the API. Other tests cover the four-lesson limit,
 * certificate renewal, required and malformed fields, and what each form does when the server is
 * stopped.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.michael.com.protrainer10.ComAlunos;
import app.michael.com.protrainer10.R;

/** The student form: create, edit, lessons, certificate, and the checks before a save. */
public class CadastroAlunoActivityTest extends ComAlunos {

    /**
     * Id 0 in each body creates a new record, so every call adds one teacher and one class with
     * the next ids.
     */
    private void professorEAula(String professor, String aula) throws Exception {
        chama("/api/Professor/post", corpo("id_professor", 0, "nome", professor));
        chama("/api/aula/post", corpo("id_aula", 0, "aula", aula));
    }

    /** Adds a lesson as the user does: the first class, then the first teacher, back to the form. */
    private void adicionaAula(CadastroAlunoActivity form) throws Exception {
        // Each step builds the started screen from the intent the previous one launched;
        // esperaTarefas lets the list load before the first row is picked.
        clica(form, "Adicionar aula");
        Intent paraAulas = shadowOf(form).getNextStartedActivity();
        AulasSelectActivity aulas = Robolectric.buildActivity(AulasSelectActivity.class, paraAulas).setup().get();
        esperaTarefas();
        ((ListView) aulas.findViewById(R.id.listViewAula)).performItemClick(null, 0, 0);
        Intent paraProfessores = shadowOf(aulas).getNextStartedActivity();
        ProfessoresSelectActivity professores = Robolectric.buildActivity(ProfessoresSelectActivity.class, paraProfessores).setup().get();
        esperaTarefas();
        ((ListView) professores.findViewById(R.id.listViewAula)).performItemClick(null, 0, 0);
        esperaTarefas();
        assertTrue(professores.isFinishing());
        // Hands the teacher screen's result to the class screen, which finishes and passes its own
        // result on to the form.
        shadowOf(aulas).receiveResult(paraProfessores, shadowOf(professores).getResultCode(), shadowOf(professores).getResultIntent());
        assertTrue(aulas.isFinishing());
        shadowOf(form).receiveResult(paraAulas, shadowOf(aulas).getResultCode(), shadowOf(aulas).getResultIntent());
        esperaTarefas();
    }

    @Test
    public void novoAlunoComMascarasDiasEAulaGravaEDepoisAtualizaOMesmo() throws Exception {
        logada();
        professorEAula("Carlos", "Musculação");
        CadastroAlunoActivity form = novoAluno();

        escreve(form, R.id.txtNome, "Ana Souza");
        escreve(form, R.id.txtTelefone, "11987654321");
        escreve(form, R.id.txtDataNascimento, "01021990");
        // Appending one digit at a time triggers the money mask on each change: 15000 becomes
        // "150,00", the last two digits being the cents.
        for (char c : "15000".toCharArray()) ((EditText) form.findViewById(R.id.txtValor)).append("" + c);
        assertEquals("(11)98765-4321", texto(form, R.id.txtTelefone));
        assertEquals("01/02/1990", texto(form, R.id.txtDataNascimento));
        assertEquals("150,00", texto(form, R.id.txtValor));
        clica(form, "Seg");
        clica(form, "Qua");
        clica(form, "Sex");
        // Friday is clicked twice and turns off again, so only Monday and Wednesday count, which
        // gives 2 and is saved as seg 1, qua 1, sex 0.
        clica(form, "Sex");
        assertEquals("2", texto(form, R.id.qtd_dias));
        ((Spinner) form.findViewById(R.id.spnDiaVencimento)).setSelection(9);
        assertFalse(form.findViewById(R.id.txtVencimentoAtestado).isEnabled());
        ((CheckBox) form.findViewById(R.id.chkAtestado)).setChecked(true);
        assertTrue(form.findViewById(R.id.txtVencimentoAtestado).isEnabled());
        escreve(form, R.id.txtVencimentoAtestado, "31122099");
        assertEquals("31/12/2099", texto(form, R.id.txtVencimentoAtestado));
        adicionaAula(form);
        assertEquals("Musculação", texto(form, R.id.tituloLinha1));
        assertEquals("(com Carlos)", texto(form, R.id.subTituloLinha1));

        Intent questionario = grava(form);
        int id = questionario.getIntExtra("id_aluno", 0);
        assertTrue(id > 0);
        // campos joins the named fields of the stored student with "|", in the order requested.
        assertEquals("Ana Souza|(11)98765-4321|01/02/1990|150,00|2|1|1|0|10|1|31/12/2099", campos(doServidor(id), "nome",
                "telefone", "dataNascimento", "valor", "diasPorSemana", "seg", "qua", "sex", "diaVencimento", "atestado", "dataAtestado"));
        JSONArray aulas = new JSONArray(chama("/api/AlunoAula/get?" + sessao() + "&id_aluno=" + id + "&id_alunoTemp=0", null));
        assertEquals("Musculação", aulas.getJSONObject(0).getString("aula"));

        // Back from the questionnaire without answering: the form stays, and a second save
        // updates the same student
        shadowOf(form).receiveResult(questionario, 2, new Intent().putExtra("inseriu", "0"));
        assertFalse(form.isFinishing());
        escreve(form, R.id.txtNome, "Ana Souza Lima");
        // The second save returns the same id and the server still holds one student, so it
        // updated rather than inserted.
        assertEquals(id, grava(form).getIntExtra("id_aluno", 0));
        assertEquals(1, alunosDoServidor().length());
        assertEquals("Ana Souza Lima", doServidor(id).getString("nome"));
    }

    @Test
    public void editaAlunoComAtestadoVencidoERenova() throws Exception {
        logada();
        // aluno takes name/value pairs; 01/01/2020 makes the certificate already expired when the
        // form opens.
        int id = aluno("Bruno", "Telefone", "(21)99999-8888", "DataNascimento", "05/06/1985", "DiasPorSemana", 3,
                "Seg", "1", "Qua", "1", "Sex", "1", "DiaVencimento", 15, "Valor", "120,00", "Atestado", 1,
                "dataAtestado", "01/01/2020");
        CadastroAlunoActivity form = formulario(id);

        assertEquals("Bruno", texto(form, R.id.txtNome));
        assertEquals("(21)99999-8888", texto(form, R.id.txtTelefone));
        assertEquals("120,00", texto(form, R.id.txtValor));
        assertEquals("3", texto(form, R.id.qtd_dias));
        assertEquals(14, ((Spinner) form.findViewById(R.id.spnDiaVencimento)).getSelectedItemPosition());
        assertTrue(((CheckBox) form.findViewById(R.id.chkAtestado)).isChecked());
        // The registration date is today because the student was created during the test.
        assertEquals("Aluno desde " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), texto(form, R.id.tvDataCadastro));
        // The certificate is past its date: only the renew button shows
        assertTrue(visivel(form, R.id.tvVencido) && visivel(form, R.id.rl_btnAtestado));
        assertFalse(visivel(form, R.id.txtVencimentoAtestado));

        clica(form, "Renovar atestado");
        assertTrue(visivel(form, R.id.txtVencimentoAtestado));
        assertFalse(visivel(form, R.id.tvVencido));
        // Renewing empties the date field instead of showing the old date.
        assertEquals("", texto(form, R.id.txtVencimentoAtestado));
        escreve(form, R.id.txtVencimentoAtestado, "10102030");
        assertEquals(id, grava(form).getIntExtra("id_aluno", 0));
        // After a future date is saved the stored vencido flag is 0, and the other fields are
        // kept.
        assertEquals("Bruno|10/10/2030|0|3|15", campos(doServidor(id), "nome", "dataAtestado", "vencido", "diasPorSemana", "diaVencimento"));
        assertEquals(1, alunosDoServidor().length());
    }

    @Test
    public void quatroAulasNoMaximoEExcluiUma() throws Exception {
        logada();
        int id = aluno("Caio");
        String[] nomes = {"Musculação", "Pilates", "Yoga", "Spinning"};
        for (int i = 0; i < nomes.length; i++) {
            professorEAula("Prof " + nomes[i], nomes[i]);
            // Classes and teachers are created in the same order, so class i+1 is paired with
            // teacher i+1.
            chama("/api/AlunoAula/post", corpo("id_aula", i + 1, "id_professor", i + 1, "id_aluno", id));
        }
        CadastroAlunoActivity form = formulario(id);
        assertEquals("Spinning", texto(form, R.id.tituloLinha4));

        // A fifth lesson is refused with an alert and no class-picker screen starts.
        clica(form, "Adicionar aula");
        assertEquals("Não é possível adicionar mais aulas, limite de 4 aulas por aluno",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(form).getNextStartedActivity());

        // Index 1 presses the second delete button, removing Pilates; the remaining rows shift up
        // into three lines.
        clica(form, "Excluir", 1);
        // Waits until the fourth row is hidden, which happens only after the server confirms the
        // delete.
        aguarda(() -> !visivel(form, R.id.view_linha4));
        assertEquals("Musculação Yoga Spinning", texto(form, R.id.tituloLinha1) + " " + texto(form, R.id.tituloLinha2)
                + " " + texto(form, R.id.tituloLinha3));
        assertEquals(3, new JSONArray(chama("/api/AlunoAula/get?" + sessao() + "&id_aluno=" + id + "&id_alunoTemp=0", null)).length());
        clica(form, "Adicionar aula");
        assertEquals(AulasSelectActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // Without the server the delete fails and the rows stay
        api.stop();
        // The delete fails with the server stopped, so the third row is still shown afterwards.
        clica(form, "Excluir", 0);
        esperaTarefas();
        assertTrue(visivel(form, R.id.view_linha3));
    }

    @Test
    public void semServidorOFormularioAvisaEAindaAbreAsAulas() throws Exception {
        logada();
        api.stop();
        // Id 7 is never seeded, and with the server stopped the load fails with the generic error
        // alert.
        CadastroAlunoActivity form = formulario(7);
        assertEquals("Ocorreu um erro tente novamente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clica(form, "Adicionar aula");
        assertEquals(AulasSelectActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the older form for a student id and lets its load finish before returning.
     */
    private CadastroAlunoActivityOld antigo(int id) throws Exception {
        Intent abre = new Intent(RuntimeEnvironment.getApplication(), CadastroAlunoActivityOld.class).putExtra("id_aluno", id);
        CadastroAlunoActivityOld form = Robolectric.buildActivity(CadastroAlunoActivityOld.class, abre).setup().get();
        esperaTarefas();
        return form;
    }

    @Test
    public void antigoAbreAlunoSemEComAssinatura() throws Exception {
        logada();
        CadastroAlunoActivityOld dora = antigo(aluno("Dora"));
        assertEquals("Dora", texto(dora, R.id.txtNome));
        // No signature: a changed answer asks nothing
        dora.findViewById(R.id.chkQ2).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 56 by 26 PNG, Base64-encoded without line breaks, becomes Eva's stored signature
        // image.
        Bitmap.createBitmap(56, 26, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        CadastroAlunoActivityOld eva = antigo(aluno("Eva", "assinaturaImagem", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        assertEquals("Eva", texto(eva, R.id.txtNome));
    }

    @Test
    public void antigoSemServidorAvisaAoAbrirGravarEVerAssinatura() throws Exception {
        logada();
        api.stop();
        CadastroAlunoActivityOld form = antigo(7);
        escreve(form, R.id.txtNome, "Dora");
        escreve(form, R.id.txtValor, "50,00");
        clica(form, "Gravar");
        esperaTarefas();
        // The click handler is called directly; the view passed to it is only a carrier.
        form.clickVerAssinatura(form.findViewById(R.id.txtNome));
        esperaTarefas();
        assertEquals("Ocorreu um erro tente novamente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(form.isFinishing());
    }

    @Test
    public void camposObrigatoriosEDatasIncompletasNaoGravam() throws Exception {
        logada();
        CadastroAlunoActivity form = formulario(0);
        // Each case gives name, value, birth date and certificate date, then the expected alert; a
        // date with fewer than eight digits is rejected, and blank fields are reported before
        // dates are checked.
        String[][] casos = {
                {"", "", "", "", "Os campos Nome, Valor estão em branco"},
                {"Ana", "", "", "", "O campo Valor está em branco"},
                {"Ana", "50,00", "1203", "", "Data de nascimento incorreta, digite uma data válida"},
                {"Ana", "50,00", "12031990", "3112", "Data de vencimento do atestado incorreta, digite uma data válida"}};
        // The same form is reused, and each case overwrites all four fields before saving.
        for (String[] caso : casos) {
            escreve(form, R.id.txtNome, caso[0]);
            escreve(form, R.id.txtValor, caso[1]);
            escreve(form, R.id.txtDataNascimento, caso[2]);
            escreve(form, R.id.txtVencimentoAtestado, caso[3]);
            clica(form, "Gravar");
            esperaTarefas();
            assertEquals(caso[4], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // No case opened the questionnaire or stored a student.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(0, alunosDoServidor().length());
    }

    @Test
    public void sairDaEscolhaDaAulaDuranteACargaFechaOAviso() throws Exception {
        logada();
        // The stand-in answers one request at a time, so holding it keeps the list loading.
        synchronized (api) {
            // Holding the lock on api means the class list cannot be answered, so the screen is
            // torn down while its loading dialog is still up.
            ActivityController<AulasSelectActivity> aulas = Robolectric.buildActivity(AulasSelectActivity.class).setup();
            aulas.pause().stop().destroy();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the lock is released, the held request finishes while the test waits.
        esperaTarefas();
    }
}
