/*
 * Tests how the launcher InicioActivity routes. With no saved session it shows its three buttons
 * and the Facebook button and starts nothing. With sessionLoginAutomatico set it forwards to
 * MainActivity, unless the guide is unfinished, in which case it opens Tutorial1Activity. The
 * static clica helper, also used by the other tests, clicks the single Button whose text matches
 * exactly.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.Tutorial.Tutorial1Activity;

/** The start: InicioActivity, the launcher. */
public class InicioActivityTest extends ComServidor {

    @Test
    public void semSessaoMostraOsBotoes() {
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();

        for (String texto : new String[]{"Entrar", "Criar conta", "Conheça os planos"}) {
            ArrayList<View> achados = new ArrayList<View>();
            // findViewsWithText matches by case-insensitive substring. Requiring exactly one hit
            // also rules out other views that contain the same words.
            inicio.getWindow().getDecorView().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(texto, 1, achados.size());
            assertTrue(achados.get(0).isShown());
        }
        // login_button is the Facebook button also used by LoginFacebookTest.
        assertTrue(inicio.findViewById(R.id.login_button).isShown());
        assertNull(shadowOf(inicio).getNextStartedActivity());
    }

    @Test
    public void loginAutomaticoSalvoVaiParaMainActivity() {
        // commit writes synchronously, so the flag is stored before InicioActivity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("sessionLoginAutomatico", 1).commit();

        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(),
                shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void botoesAbremLoginCadastroEPlanos() {
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        String[] textos = {"Entrar", "Criar conta", "Conheça os planos"};
        Class<?>[] telas = {LoginActivity.class, CadastroEmpresaActivity.class, PlanosActivity.class};

        for (int i = 0; i < textos.length; i++) {
            clica(inicio.getWindow().getDecorView(), textos[i]);
            // getNextStartedActivity removes the Intent it returns, so each loop pass sees only
            // the screen its own click started.
            Intent proxima = shadowOf(inicio).getNextStartedActivity();
            assertEquals(textos[i], telas[i].getName(), proxima.getComponent().getClassName());
            if (telas[i] == PlanosActivity.class) {
                // Only the plans screen is checked for activity_origem, which names the start
                // screen as the caller.
                assertEquals("InicioActivity", proxima.getStringExtra("activity_origem"));
            }
        }
    }

    @Test
    public void guiaInacabadoVaiParaTutorial1MesmoComLoginAutomatico() {
        // A guide flag of 0 wins over auto-login, sending the user to step 1 instead of
        // MainActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("sessionLoginAutomatico", 1).putInt("sessionGuiaCompleto", 0).commit();

        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();

        assertEquals(Tutorial1Activity.class.getName(),
                shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clicks the one button under raiz whose text is exactly texto. */
    public static void clica(View raiz, String texto) {
        ArrayList<View> achados = new ArrayList<View>();
        raiz.findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        View botao = null;
        // Substring hits are narrowed to Buttons whose full text equals texto. A second match
        // fails assertNull, reporting texto as the message.
        for (View v : achados) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(texto)) {
                assertNull(texto, botao);
                botao = v;
            }
        }
        // Fails when no button matched, or when performClick returns false because the button has
        // no click listener.
        assertTrue(texto, botao != null && botao.performClick());
    }
}
