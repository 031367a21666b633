/*
 * Tests Facebook login from InicioActivity's login_button and LoginActivity's login_button_ac,
 * with LoginManager given a test profile through setPerfilDeTeste. A profile with an e-mail either
 * logs into the company that has that e-mail or creates one named after the profile. It stores the
 * session and leaves the profile id in api.idFacebook. A profile with no e-mail shows the error
 * alert, and with no profile nothing starts. Logging out after each test keeps one test's Facebook
 * state out of the next.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.Tutorial.Tutorial1Activity;

/** Facebook login, from the start screen and from the login screen, through the Facebook stand-in. */
public class LoginFacebookTest extends ComServidor {

    @After
    public void saiDoFacebook() {
        LoginManager.getInstance().logOut();
    }

    @Test
    public void facebookNoInicioCriaAContaEGuardaASessao() throws Exception {
        // The arguments are the profile id, the name and the e-mail.
        LoginManager.getInstance().setPerfilDeTeste("10154321987654321", "Joana Lima", "joana@fb.example");
        // The e-mail field still holds the previous user's address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sessionUsuario", "anterior@forte.example").commit();
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();

        inicio.findViewById(R.id.login_button).performClick();
        // The start screen hands the Facebook result to LoginActivity. Building LoginActivity from
        // that Intent completes the login.
        Intent resposta = aguardaProxima(inicio);
        assertEquals(LoginActivity.class.getName(), resposta.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, resposta).setup().get();

        // A new company has no student yet: primeira_vez sends it to the guide.
        assertEquals(Tutorial1Activity.class.getName(), aguardaProxima(login).getComponent().getClassName());
        SharedPreferences sessao = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("1", sessao.getString("sessionId_empresa", ""));
        assertEquals("Joana Lima", sessao.getString("sessionNomeEmpresa", ""));
        // The saved user is replaced by the profile's e-mail, not kept from the earlier session.
        assertEquals("joana@fb.example", sessao.getString("sessionUsuario", ""));
        assertEquals(1, sessao.getInt("sessionLoginAutomatico", 0));
        assertEquals("10154321987654321", api.idFacebook);
    }

    @Test
    public void facebookNoLoginAchaAContaPeloEmail() throws Exception {
        chama("/api/empresa/Post", new JSONObject().put("id_empresa", "0").put("id_usuario", "0").put("nome", "Academia Forte")
                .put("email", "dono@forte.example").put("telefone", "").put("senha", "segredo"));
        chama("/api/alunoNovo/post", new JSONObject().put("id_aluno", 0).put("id_empresa", 1).put("id_usuario", 1)
                .put("Nome", "Ana").put("alunoImagem", "").put("id_alunoTemp", 0));
        // The e-mail differs from the stored one only in letter case, yet it still finds the
        // existing company.
        LoginManager.getInstance().setPerfilDeTeste("10209876543210987", "Dono", "DONO@forte.example");
        Robolectric.buildActivity(InicioActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.findViewById(R.id.login_button_ac).performClick();

        assertEquals(MainActivity.class.getName(), aguardaProxima(login).getComponent().getClassName());
        SharedPreferences sessao = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("1", sessao.getString("sessionId_empresa", ""));
        assertEquals("Academia Forte", sessao.getString("sessionNomeEmpresa", ""));
        // Company 2 does not exist, so the match above created no second company.
        assertEquals("[]", chama("/api/empresa/get?id_empresa=2&id_usuario=2", null).trim());
        assertEquals("10209876543210987", api.idFacebook);
    }

    @Test
    public void perfilSemEmailAvisaOErro() throws Exception {
        LoginManager.getInstance().setPerfilDeTeste("4321", "Joana Lima", null);
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        for (android.app.Activity tela : new android.app.Activity[] {inicio, login}) {
            // Clears the recorded dialogs, so the latest alert can only come from this screen's
            // click.
            ShadowDialog.reset();
            tela.findViewById(tela == inicio ? R.id.login_button : R.id.login_button_ac).performClick();
            // Runs the work posted to the main thread by the click before the alert is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Ocorreu um erro tente novamente", "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertNull(shadowOf(tela).getNextStartedActivity());
        }
        // With no e-mail, no Facebook id reaches the server.
        assertNull(api.idFacebook);
    }

    @Test
    public void semPerfilOBotaoNaoEntraNinguem() throws Exception {
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        inicio.findViewById(R.id.login_button).performClick();
        login.findViewById(R.id.login_button_ac).performClick();
        // Gives any background work time to finish, then runs what it posted to the main thread,
        // before asserting that nothing started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(inicio).getNextStartedActivity());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(login).getInt("sessionLoginAutomatico", 0));
    }
}
