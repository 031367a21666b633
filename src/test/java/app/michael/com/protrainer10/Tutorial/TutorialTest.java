/*
 * Opens the second, third and fourth steps of the first-use guide with their fields left empty. On
 * each it presses "Seguinte" and checks the message that names the empty fields. Afterwards, no
 * step may have started another activity, and the server must hold no teacher, class or student
 * for the company.
 */
package app.michael.com.protrainer10.Tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.michael.com.protrainer10.Activities.InicioActivityTest;
import app.michael.com.protrainer10.Activities.LoginActivityTest;
import app.michael.com.protrainer10.ComServidor;

/** The first-use guide's required fields: an empty one is told and nothing is sent. */
public class TutorialTest extends ComServidor {

    @Test
    public void passosDoGuiaNaoAvancamComCampoVazio() throws Exception {
        empresaLogada("Academia Nova", "nova@academia.example", "abc123");

        Tutorial2Activity t2 = Robolectric.buildActivity(Tutorial2Activity.class).setup().get();
        InicioActivityTest.clica(t2.getWindow().getDecorView(), "Seguinte");
        assertEquals("O campo nome do professor está em branco", LoginActivityTest.ultimaMensagem());

        Tutorial3Activity t3 = Robolectric.buildActivity(Tutorial3Activity.class).setup().get();
        InicioActivityTest.clica(t3.getWindow().getDecorView(), "Seguinte");
        assertEquals("O campo aula está em branco", LoginActivityTest.ultimaMensagem());

        Tutorial4Activity t4 = Robolectric.buildActivity(Tutorial4Activity.class).setup().get();
        InicioActivityTest.clica(t4.getWindow().getDecorView(), "Seguinte");
        assertEquals("Os campos Nome, Valor estão em branco", LoginActivityTest.ultimaMensagem());

        // Gives any work the clicks may have started time to finish, then runs what the main
        // looper has queued, so the absence checks below cannot pass just because they ran too
        // early.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(t2).getNextStartedActivity());
        assertNull(shadowOf(t3).getNextStartedActivity());
        assertNull(shadowOf(t4).getNextStartedActivity());
        assertEquals("[]", chama("/api/professor/select?id_empresa=1&id_usuario=1", null).trim());
        // id_aula=0 makes the server list every class of the company rather than look one up by
        // id.
        assertEquals("[]", chama("/api/Aula/get?id_empresa=1&id_aula=0&id_usuario=1", null).trim());
        assertEquals("[]", chama("/api/Aluno/selectTableAluno?id_empresa=1&id_usuario=1", null).trim());
    }
}
