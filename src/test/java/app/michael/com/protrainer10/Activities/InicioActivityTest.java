package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;

/** The start: InicioActivity, the launcher. */
public class InicioActivityTest extends ComServidor {

    @Test
    public void semSessaoMostraOsBotoes() {
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();

        for (String texto : new String[]{"Entrar", "Criar conta", "Conheça os planos"}) {
            ArrayList<View> achados = new ArrayList<View>();
            inicio.getWindow().getDecorView().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(texto, 1, achados.size());
            assertTrue(achados.get(0).isShown());
        }
        assertTrue(inicio.findViewById(R.id.login_button).isShown());
        assertNull(shadowOf(inicio).getNextStartedActivity());
    }

    @Test
    public void loginAutomaticoSalvoVaiParaMainActivity() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("sessionLoginAutomatico", 1).commit();

        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(),
                shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
    }
}
