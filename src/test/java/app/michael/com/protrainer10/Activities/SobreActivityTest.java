/*
 * Checks that the About screen shows the app's name and version under its toolbar title, and that
 * the toolbar's home item closes it.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.michael.com.protrainer10.ComServidorAdm;
import app.michael.com.protrainer10.R;

/** About: the app's name and version. */
public class SobreActivityTest extends ComServidorAdm {

    @Test
    public void mostraNomeEVersaoEVolta() {
        SobreActivity sobre = Robolectric.buildActivity(SobreActivity.class).setup().get();
        assertEquals("Sobre", ((Toolbar) sobre.findViewById(R.id.tb_main)).getTitle().toString());
        assertEquals("ProTrainer", texto(sobre, R.id.txtNomeApp));
        assertEquals("Versão 1.0", texto(sobre, R.id.txtVersao));
        // Clicking android.R.id.home, the toolbar's up button, must finish the screen.
        shadowOf(sobre).clickMenuItem(android.R.id.home);
        assertTrue(sobre.isFinishing());
    }
}
