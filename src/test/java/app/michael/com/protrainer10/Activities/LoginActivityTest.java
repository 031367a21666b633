/*
 * Tests e-mail login in LoginActivity against the test server. Success stores the session
 * preferences and opens MainActivity with four tabs. A malformed address and wrong credentials
 * give different alerts. Login also rebuilds the local photo cache and sends a company with no
 * student to the guide. With the server stopped, the error alert appears and the progress dialog
 * is gone. Data is seeded through chama before the screens are built. ultimaMensagem reads the
 * latest alert's text for these and the sign-up tests.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.Extras.funcoesDB;
import app.michael.com.protrainer10.Fragments.AdministracaoFragment;
import app.michael.com.protrainer10.Fragments.AlunosFragment;
import app.michael.com.protrainer10.Fragments.MensalidadeFragment;
import app.michael.com.protrainer10.Fragments.TutorialFragment;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.Model.Fotos;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.Tutorial.Tutorial1Activity;

/** E-mail login against the stand-in. */
public class LoginActivityTest extends ComServidor {

    @Test
    public void loginGuardaSessaoEAbreAsQuatroAbas() throws Exception {
        // Zero ids ask the server to create a new company. As the first one it gets id 1, which
        // the session check below expects.
        JSONObject empresa = new JSONObject().put("id_empresa", "0").put("id_usuario", "0").put("nome", "Academia Forte")
                .put("email", "dono@forte.example").put("telefone", "(11)98888-7777").put("senha", "segredo");
        chama("/api/empresa/Post", empresa);
        // A seeded student makes this a returning company, so login goes to MainActivity rather
        // than the guide.
        chama("/api/alunoNovo/post", new JSONObject().put("id_aluno", 0).put("id_empresa", 1).put("id_usuario", 1)
                .put("Nome", "Ana").put("alunoImagem", "").put("id_alunoTemp", 0));

        Robolectric.buildActivity(InicioActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmailLogin)).setText("dono@forte.example");
        ((EditText) login.findViewById(R.id.txtSenhaLogin)).setText("segredo");
        login.clickLogin(null);

        Intent proxima = aguardaProxima(login);
        assertEquals(MainActivity.class.getName(), proxima.getComponent().getClassName());
        SharedPreferences sessao = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("1", sessao.getString("sessionId_empresa", ""));
        assertEquals("Academia Forte", sessao.getString("sessionNomeEmpresa", ""));
        assertEquals(1, sessao.getInt("sessionLoginAutomatico", 0));

        // MainActivity is built from the Intent the login started, as the app would launch it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, proxima).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp_tabs);
        Class<?>[] abas = {MensalidadeFragment.class, AlunosFragment.class, AdministracaoFragment.class, TutorialFragment.class};
        assertEquals(abas.length, pager.getAdapter().getCount());
        for (int i = 0; i < abas.length; i++) {
            // FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<position>".
            // Selecting a page and idling the main looper lets the adapter attach that fragment
            // before the lookup.
            pager.setCurrentItem(i, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNotNull(abas[i].getSimpleName(), main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_tabs + ":" + i));
        }
    }

    @Test
    public void emailMalFormadoECredenciaisErradasSaoAvisosDiferentes() throws Exception {
        chama("/api/empresa/Post", new JSONObject().put("id_empresa", "0").put("id_usuario", "0").put("nome", "Academia Forte")
                .put("email", "dono@forte.example").put("telefone", "").put("senha", "segredo"));
        Robolectric.buildActivity(InicioActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // "dono@forte" has no dot in its domain, so it is rejected on the device with no server
        // call and no wait.
        entra(login, "dono@forte", "segredo");
        assertEquals("Digite um email válido", ultimaMensagem());

        entra(login, "dono@forte.example", "errada");
        // Wrong credentials need a server round trip, so the test waits until the latest alert
        // carries that text.
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return "Usuário ou senha inválidos".equals(ultimaMensagem());
            }
        });
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login starts nothing and leaves auto-login off.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(login).getInt("sessionLoginAutomatico", 0));
    }

    @Test
    public void loginRefazCacheDeFotosEPrimeiraVezAbreOGuia() throws Exception {
        chama("/api/empresa/Post", new JSONObject().put("id_empresa", "0").put("id_usuario", "0").put("nome", "Academia Forte")
                .put("email", "dono@forte.example").put("telefone", "").put("senha", "segredo"));
        funcoesDB cache = new funcoesDB(RuntimeEnvironment.getApplication());
        // A photo with id 99 sits in the local cache before login, so the test can tell whether
        // login clears it.
        cache.insertFoto(new Fotos(99, "de outra conta"));
        Robolectric.buildActivity(InicioActivity.class).setup();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        entra(login, "dono@forte.example", "segredo");
        assertEquals(Tutorial1Activity.class.getName(), aguardaProxima(login).getComponent().getClassName());
        // Right after the first login the cache's latest id is 0, showing the row with id 99 was
        // removed and nothing was loaded.
        assertEquals(0, cache.pegaUltimoId().getId_foto());

        // Index 1 of the array this post returns is the id of the student's photo, compared with
        // the cache below.
        JSONArray salvo = new JSONArray(chama("/api/alunoNovo/post", new JSONObject().put("id_aluno", 0).put("id_empresa", 1)
                .put("id_usuario", 1).put("Nome", "Ana").put("alunoImagem", "Rk9UTyBEQSBBTkE=").put("id_alunoTemp", 0)));
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        entra(login, "dono@forte.example", "segredo");
        assertEquals(MainActivity.class.getName(), aguardaProxima(login).getComponent().getClassName());
        // The second login reloads the cache from the server, so its latest entry is the photo
        // just posted, with the same id and data.
        assertEquals(salvo.getInt(1), cache.pegaUltimoId().getId_foto());
        assertEquals("Rk9UTyBEQSBBTkE=", cache.pegaUltimoId().getFoto());
    }

    @Test
    public void semServidorAvisaOErroEFechaOCarregando() throws Exception {
        Robolectric.buildActivity(InicioActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The server stops only after both screens are built, so just the login request itself
        // fails.
        api.stop();

        // The failed request raises the app's alert from its background thread.
        entra(login, "dono@forte.example", "segredo");
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof android.app.AlertDialog && d.isShowing()
                            && "Ocorreu um erro tente novamente".equals("" + shadowOf((android.app.AlertDialog) d).getMessage())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // No progress dialog may still be showing once the error alert is up.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    /**
     * Goes through the "Entrar" button, which also covers its wiring, instead of calling
     * clickLogin.
     */
    private void entra(LoginActivity login, String email, String senha) {
        ((EditText) login.findViewById(R.id.txtEmailLogin)).setText(email);
        ((EditText) login.findViewById(R.id.txtSenhaLogin)).setText(senha);
        InicioActivityTest.clica(login.getWindow().getDecorView(), "Entrar");
    }

    public static String ultimaMensagem() {
        android.app.AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown. Otherwise it returns the newest alert's text,
        // which may still belong to an earlier step until the new alert appears.
        return alerta == null ? null : shadowOf(alerta).getMessage().toString();
    }
}
