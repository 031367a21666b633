/*
 * Tests PlanosActivity, reached from InicioActivity's plans button. Once the plans load, the pager
 * and its PageControl indicator each hold one entry per plan, the indicator marks the current page
 * with a wider dot, and the last page's button starts the company sign-up. A second test stops the
 * server and expects an error message and a pager without an adapter.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.androidpagecontrol.PageControl;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.R;

/** The plans showcase: one pager page per plan, a page indicator, and sign-up from a page. */
public class PlanosActivityTest extends ComServidor {

    @Test
    public void cincoPlanosNoPagerComIndicadorELevamAoCadastro() throws Exception {
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // The click handler is called directly, with null as its view argument.
        inicio.clickPlanos(null);
        final PlanosActivity planos = Robolectric.buildActivity(PlanosActivity.class,
                shadowOf(inicio).getNextStartedActivity()).setup().get();
        final ViewPager pager = (ViewPager) planos.findViewById(R.id.pager);
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });
        PageControl indicador = (PageControl) planos.findViewById(R.id.page_control);
        String[] nomes = {"Cut", "Fit", "Muscle", "Pump", "Premium"};
        // Five plans give five pages and five indicator dots.
        assertEquals(nomes.length, pager.getAdapter().getCount());
        assertEquals(nomes.length, indicador.getChildCount());

        for (int i = 0; i < nomes.length; i++) {
            pager.setCurrentItem(i);
            // setCurrentItem may animate, so the looper runs until idle before the pages are read.
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one page the pager holds must carry the plan's name.
            assertEquals(nomes[i], 1, paginasCom(pager, nomes[i]).size());
            for (int j = 0; j < nomes.length; j++) {
                if (j != i) {
                    // The current dot must be wider than every other: at i = 2, dot 2 is compared
                    // with dots 0, 1, 3 and 4.
                    assertTrue(nomes[i] + " ponto " + j, indicador.getChildAt(i).getLayoutParams().width
                            > indicador.getChildAt(j).getLayoutParams().width);
                }
            }
        }

        // The page shown is Premium; its button opens the sign-up.
        InicioActivityTest.clica(paginasCom(pager, "Premium").get(0), "Cadastrar");
        Intent proxima = shadowOf(planos).getNextStartedActivity();
        assertEquals(CadastroEmpresaActivity.class.getName(), proxima.getComponent().getClassName());
    }

    /**
     * Searches only the pages the pager currently holds as children, returning each one whose
     * views contain the text, matched case-insensitively as a substring.
     */
    private ArrayList<View> paginasCom(ViewPager pager, String texto) {
        ArrayList<View> paginas = new ArrayList<View>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ArrayList<View> achados = new ArrayList<View>();
            pager.getChildAt(i).findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
            if (!achados.isEmpty()) {
                paginas.add(pager.getChildAt(i));
            }
        }
        return paginas;
    }

    @Test
    public void semRespostaDoServidorAvisaOErro() throws Exception {
        Robolectric.buildActivity(InicioActivity.class).setup();
        // The server is stopped before PlanosActivity is built, so its plans request fails.
        api.stop();
        final PlanosActivity planos = Robolectric.buildActivity(PlanosActivity.class).setup().get();

        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return "Ocorreu um erro tente novamente".equals(LoginActivityTest.ultimaMensagem());
            }
        });
        // The failed load leaves the pager without an adapter.
        assertEquals(null, ((ViewPager) planos.findViewById(R.id.pager)).getAdapter());
    }
}
