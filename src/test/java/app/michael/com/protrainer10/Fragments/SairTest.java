/*
 * Tests logout from the "Sair" row of the administration tab. A company logged in with a Facebook
 * test profile clicks Sair. The test expects InicioActivity to start, automatic login to be turned
 * off, the Facebook token to be cleared, and InicioActivity then to send the user to
 * LoginActivity. After the test, the Facebook session is logged out so the profile does not carry
 * over to later tests that use the LoginManager singleton.
 */
package app.michael.com.protrainer10.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;

import app.michael.com.protrainer10.Activities.InicioActivity;
import app.michael.com.protrainer10.Activities.LoginActivity;
import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;

/** Logout: the "Sair" row of the administration tab. */
public class SairTest extends ComServidor {

    @After
    public void saiDoFacebook() {
        LoginManager.getInstance().logOut();
    }

    @Test
    public void sairVoltaAoInicioSemLoginAutomatico() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        // Gives the Facebook login a current token, so the test can check that Sair clears it.
        LoginManager.getInstance().setPerfilDeTeste("4321", "Dono", "dono@forte.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.vp_tabs)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView lista = (RecyclerView) main.findViewById(R.id.rv_listaAdm);
        // With 15 rows this scrolls to position 12, just past Sair at 11, so its row is laid out.
        lista.scrollToPosition(lista.getAdapter().getItemCount() - 3);
        // Moves the clock 100 ms so that the scroll and the layout it posts have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ArrayList<View> achados = new ArrayList<View>();
        lista.findViewsWithText(achados, "Sair", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one laid-out view may contain "Sair", so the click below hits the right row.
        assertEquals(1, achados.size());
        ((View) achados.get(0).getParent()).performClick();

        Intent inicio = shadowOf(main).getNextStartedActivity();
        assertEquals(InicioActivity.class.getName(), inicio.getComponent().getClassName());
        // The default 1 makes a missing key fail, so only a stored 0 passes.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("sessionLoginAutomatico", 1));
        assertNull(LoginManager.getInstance().getTokenAtual());
        // A returning user lands on the login screen, not in MainActivity.
        InicioActivity proximo = Robolectric.buildActivity(InicioActivity.class, inicio).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(proximo).getNextStartedActivity().getComponent().getClassName());
    }
}
