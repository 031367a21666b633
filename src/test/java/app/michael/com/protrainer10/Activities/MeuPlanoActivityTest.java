/*
 * Tests the company plan screens against the ApiServer instance held in api: each test logs a
 * company in, opens My plan through MainActivity's menu and reads the shown text and images. Plan
 * changes go through Trocar plano, whose pager pages are found by the plan id they print. After a
 * choice, volta pauses and resumes My plan so it shows the new plan. Robolectric does not link
 * separately built activities, so every hop takes the started Intent by hand and builds the next
 * screen from it. The aguarda conditions let the server's answers arrive before anything is read.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;

/** The company's plan: My plan (MeuPlanoActivity), change plan (TrocarPlanoActivity) and pay. */
public class MeuPlanoActivityTest extends ComServidor {

    /**
     * Day/month/four-digit-year pattern, matching how My plan prints the due date.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @Test
    public void empresaNovaVeOPeriodoGratis() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        MeuPlanoActivity plano = abreMeuPlano().get();

        // A new company's free period ends one calendar month from today, so the expected day
        // count follows the month's length, e.g. (Expira em 30 dias) when that month is 30 days
        // long.
        LocalDate vencimento = LocalDate.now().plusMonths(1);
        assertEquals("Plano Experimental", texto(plano, R.id.txtTitulo));
        assertEquals("1 mês grátis", texto(plano, R.id.txtValorPlano));
        assertEquals("Sem limite de alunos", texto(plano, R.id.txtQtdAlunos));
        assertEquals(vencimento.format(DATA), texto(plano, R.id.txtDataVencimento));
        assertEquals("(Expira em " + ChronoUnit.DAYS.between(LocalDate.now(), vencimento) + " dias)", texto(plano, R.id.txtExpira));
        // The free plan hides the payment button; the next test expects it visible once a paid
        // plan is chosen.
        assertEquals(View.GONE, plano.findViewById(R.id.btnPagamento).getVisibility());
        // imagem compares resource ids, not pixels: the drawable must have been created from
        // R.drawable.gratis.
        assertEquals(R.drawable.gratis, imagem(plano, R.id.imgPlano));
    }

    @Test
    public void trocaDePlanoMostraONovoComOMesmoVencimento() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        ActivityController<MeuPlanoActivity> controle = abreMeuPlano();
        MeuPlanoActivity plano = controle.get();
        // The due date and countdown are captured before the switch, so they can be compared after
        // it.
        String vencimento = texto(plano, R.id.txtDataVencimento);
        String expira = texto(plano, R.id.txtExpira);

        TrocarPlanoActivity trocar = abreTrocarPlano(plano);
        // The pager must hold exactly the five paid plans, in the order of the table below.
        assertEquals(5, ((ViewPager) trocar.findViewById(R.id.pager)).getAdapter().getCount());
        // Each row is name, price text and student count, indexed by pager position; the images
        // array follows the same order.
        String[][] planos = {{"Cut", "49,90", "30"}, {"Fit", "79,90", "60"}, {"Muscle", "109,90", "100"},
                {"Pump", "149,90", "200"}, {"Premium", "199,90", "500"}};
        int[] imagens = {R.drawable.cut, R.drawable.fit, R.drawable.muscle, R.drawable.pump, R.drawable.premium};
        for (int i = 0; i < planos.length; i++) {
            View pagina = pagina(trocar, i);
            assertEquals(planos[i][0], texto(pagina, R.id.txtTitulo));
            assertEquals(planos[i][1], texto(pagina, R.id.txtValorPor));
            assertEquals(planos[i][2], texto(pagina, R.id.txtQtdAlunos));
            assertEquals(imagens[i], imagem(pagina, R.id.imgPlano));
            assertEquals("Escolher este plano", texto(pagina, R.id.btnOk));
        }
        // Position 2 is Muscle; My plan then shows its price with the R$ prefix and its count with
        // the alunos suffix.
        pagina(trocar, 2).findViewById(R.id.btnOk).performClick();
        volta(controle, trocar);

        assertEquals("Muscle", texto(plano, R.id.txtTitulo));
        assertEquals("R$ 109,90", texto(plano, R.id.txtValorPlano));
        assertEquals("100 alunos", texto(plano, R.id.txtQtdAlunos));
        // The due date and countdown are the ones from before the switch, so changing plan does
        // not restart the period.
        assertEquals(vencimento, texto(plano, R.id.txtDataVencimento));
        assertEquals(expira, texto(plano, R.id.txtExpira));
        assertEquals(View.VISIBLE, plano.findViewById(R.id.btnPagamento).getVisibility());
        assertEquals(R.drawable.muscle, imagem(plano, R.id.imgPlano));
    }

    @Test
    public void pagamentoAbreAPaginaDaEmpresaNoNavegador() throws Exception {
        // Elements 2 and 1 of the login answer end the payment address, in that order, so the
        // expected address depends on what empresaLogada returns.
        JSONArray login = empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        ActivityController<MeuPlanoActivity> controle = abreMeuPlano();
        TrocarPlanoActivity trocar = abreTrocarPlano(controle.get());
        // Page 1 (Fit) is chosen so a paid plan is active; on the free plan the payment button is
        // gone.
        pagina(trocar, 1).findViewById(R.id.btnOk).performClick();
        volta(controle, trocar);

        controle.get().findViewById(R.id.btnPagamento).performClick();
        // The tap starts a VIEW intent for a browser, read back from the shadow's queue of started
        // activities.
        Intent pagina = shadowOf(controle.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pagina.getAction());
        assertEquals("http://planos.example/pagamento/plano/" + login.getString(2) + "/" + login.getString(1),
                pagina.getDataString());
    }

    @Test
    public void planoVencidoMostraOsDiasDeAtraso() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        // The date is moved on the server before My plan first loads it.
        venceHa(3);
        ActivityController<MeuPlanoActivity> controle = abreMeuPlano();
        MeuPlanoActivity plano = controle.get();

        assertEquals("Plano Experimental", texto(plano, R.id.txtTitulo));
        assertEquals(LocalDate.now().minusDays(3).format(DATA), texto(plano, R.id.txtDataVencimento));
        // Three days past due: the countdown text switches to the overdue form, with a positive
        // day count.
        assertEquals("(Vencido há 3 dias)", texto(plano, R.id.txtExpira));
        assertEquals(View.GONE, plano.findViewById(R.id.btnPagamento).getVisibility());

        TrocarPlanoActivity trocar = abreTrocarPlano(plano);
        pagina(trocar, 3).findViewById(R.id.btnOk).performClick();
        volta(controle, trocar);

        assertEquals("Pump", texto(plano, R.id.txtTitulo));
        // Switching to Pump keeps the overdue text, while the payment button now appears.
        assertEquals("(Vencido há 3 dias)", texto(plano, R.id.txtExpira));
        assertEquals(View.VISIBLE, plano.findViewById(R.id.btnPagamento).getVisibility());
    }

    /** Opens My plan from MainActivity's menu and waits for the plan to show. */
    private ActivityController<MeuPlanoActivity> abreMeuPlano() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // My plan is reached only through MainActivity's menu; the started intent is checked to
        // target MeuPlanoActivity before it is reused.
        shadowOf(main).clickMenuItem(R.id.action_meu_plano);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MeuPlanoActivity.class.getName(), intent.getComponent().getClassName());
        final ActivityController<MeuPlanoActivity> controle = Robolectric.buildActivity(MeuPlanoActivity.class, intent).setup();
        // llGeral turning visible is taken as the sign that the plan has loaded; read earlier, the
        // text could still be the layout's own.
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return controle.get().findViewById(R.id.llGeral).getVisibility() == View.VISIBLE;
            }
        });
        return controle;
    }

    /** Taps "Trocar de plano" and waits for the plans to reach the pager. */
    private TrocarPlanoActivity abreTrocarPlano(MeuPlanoActivity plano) throws Exception {
        ArrayList<View> botoes = new ArrayList<View>();
        // The button is found by its label, not an id; get(0) throws if no view carries the text.
        plano.getWindow().getDecorView().findViewsWithText(botoes, "Trocar de plano", View.FIND_VIEWS_WITH_TEXT);
        botoes.get(0).performClick();
        Intent intent = shadowOf(plano).getNextStartedActivity();
        assertEquals(TrocarPlanoActivity.class.getName(), intent.getComponent().getClassName());
        final TrocarPlanoActivity trocar = Robolectric.buildActivity(TrocarPlanoActivity.class, intent).setup().get();
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                // A non-null adapter marks that the plans reached the pager; getCount and pagina
                // need it.
                return ((ViewPager) trocar.findViewById(R.id.pager)).getAdapter() != null;
            }
        });
        return trocar;
    }

    /** Swipes the pager to a position and returns that page. */
    private View pagina(TrocarPlanoActivity trocar, int posicao) {
        ViewPager pager = (ViewPager) trocar.findViewById(R.id.pager);
        // ViewPager keeps only the current page and its neighbours as children, so it is moved
        // there first, without animation, to make the page exist.
        pager.setCurrentItem(posicao, false);
        // Children are not in position order, so pages are matched by the plan id they print, one
        // more than the position: position 2 looks for txtIdPlano "3".
        String id = String.valueOf(posicao + 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (id.equals(texto(pager.getChildAt(i), R.id.txtIdPlano))) {
                return pager.getChildAt(i);
            }
        }
        // Reached when no child carries the id, e.g. for a position beyond the adapter's count.
        throw new AssertionError("sem a pagina " + posicao);
    }

    /** Waits for Trocar plano to close after a choice, and for My plan to reload on its return. */
    private void volta(final ActivityController<MeuPlanoActivity> controle, final Activity trocar) throws Exception {
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                // Choosing a plan finishes Trocar plano; only then is My plan brought back.
                return trocar.isFinishing();
            }
        });
        // The title is recorded before the return, so the reload can be detected by a change in
        // it.
        final String antes = texto(controle.get(), R.id.txtTitulo);
        // Pause then resume replays My plan being covered by Trocar plano and shown again; the
        // tests rely on that resume to bring in the new plan.
        controle.pause().resume();
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                // A choice with the same title as the one shown never satisfies this check, so
                // each test picks a different plan.
                return !antes.equals(texto(controle.get(), R.id.txtTitulo));
            }
        });
    }

    /** The stand-in offers no way to age a plan: its (only) company's due date is moved back here. */
    private void venceHa(int dias) throws Exception {
        // The private empresas list is opened by reflection on the instance in api, and its first
        // entry taken; with no company, get(0) throws.
        Field empresas = ApiServer.class.getDeclaredField("empresas");
        empresas.setAccessible(true);
        Object empresa = ((List<?>) empresas.get(api)).get(0);
        Field vencimento = empresa.getClass().getDeclaredField("vencimento");
        vencimento.setAccessible(true);
        // vencimento becomes today minus dias: with 3, the company is three days overdue.
        vencimento.set(empresa, LocalDate.now().minusDays(dias));
    }

    private static String texto(Activity activity, int id) {
        return texto(activity.getWindow().getDecorView(), id);
    }

    private static String texto(View raiz, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if no
        // view below raiz has the id.
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private static int imagem(Activity activity, int id) {
        return imagem(activity.getWindow().getDecorView(), id);
    }

    private static int imagem(View raiz, int id) {
        // Returns the resource id the drawable was created from, read through Robolectric's
        // drawable shadow, so tests compare R.drawable ids.
        return shadowOf(((ImageView) raiz.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
