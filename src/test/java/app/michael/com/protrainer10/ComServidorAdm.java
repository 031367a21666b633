/*
 * Shared steps for Robolectric tests of the administration screens, built on ComServidor's
 * `aguarda` polling. Each step drives the UI on the main looper and idles it, so posted work has
 * finished before the next check. The wait helpers poll until a condition holds: a shown alert
 * with a given message, the latest dialog closed, an activity finishing, or a ListView's adapter
 * items. `excluiLinha` goes from a long press through a popup to a confirmation. `grava` needs the
 * list activity to have started the form first, because it takes that started intent.
 */
package app.michael.com.protrainer10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Steps the administration tab's tests share: the admin list, forms, alerts and the lists with long-press delete. */
public abstract class ComServidorAdm extends ComServidor {

    /**
     * Runs every task already queued on the main looper, so page switches, layouts and click
     * results have happened before the caller inspects views.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Switches MainActivity to the administration tab and returns its list. */
    protected static RecyclerView listaAdm(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.vp_tabs)).setCurrentItem(2, false);
        // The pager creates the page's fragment in posted work, so without this idle the tag
        // lookup below would find nothing.
        idle();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this fetches page 2's fragment and then its list.
        return (RecyclerView) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_tabs + ":2").getView().findViewById(R.id.rv_listaAdm);
    }

    /** The row at a position of the admin list, scrolled into view. */
    protected static RecyclerView.ViewHolder linha(RecyclerView lista, int posicao) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so the row is
        // scrolled into view and the layout is run first.
        lista.scrollToPosition(posicao);
        idle();
        return lista.findViewHolderForAdapterPosition(posicao);
    }

    protected static String texto(RecyclerView.ViewHolder linha) {
        TextView t = (TextView) linha.itemView.findViewById(R.id.txtTituloAdm);
        // Section header rows use another layout, so when the title view is missing the header
        // text is read instead.
        if (t == null) {
            t = (TextView) linha.itemView.findViewById(R.id.section_text_adm);
        }
        return t.getText().toString();
    }

    protected static void escreve(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    protected static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the shown button with this text. */
    protected static void clica(Activity a, String texto) {
        ArrayList<View> achados = new ArrayList<View>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case. A
        // button counts only if it is shown, and the first one found gets the click.
        a.getWindow().getDecorView().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        for (View v : achados) {
            if (v instanceof Button && v.isShown()) {
                v.performClick();
                return;
            }
        }
        // Reached only when no shown button carries the text.
        fail("sem botao " + texto);
    }

    /** The message of the latest alert. */
    protected static String mensagem() {
        // Fails with an exception when no alert has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for a shown alert with this message. */
    protected void aguardaAlerta(final String msg) throws Exception {
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Only the latest alert is checked, so an older alert with the same message does
                // not satisfy the wait.
                return d != null && d.isShowing() && msg.equals(shadowOf(d).getMessage().toString());
            }
        });
    }

    /** Waits until the latest dialog, the screen's "Carregando...", is closed. */
    protected void aguardaCarregado() throws Exception {
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                // Expects some dialog to have been shown already; with none, getLatestDialog gives
                // null and the check throws.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    protected void aguardaFim(final Activity a) throws Exception {
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                // Becomes true once the activity has called finish().
                return a.isFinishing();
            }
        });
    }

    protected static List<String> nomes(ListView lv) {
        List<String> nomes = new ArrayList<String>();
        // Reads the adapter's items rather than the views, so rows that are scrolled off screen
        // still count.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            nomes.add(lv.getAdapter().getItem(i).toString());
        }
        return nomes;
    }

    protected void aguardaLista(final ListView lv, String... esperados) throws Exception {
        // List.equals compares order and count, so the wait ends only when the rows match exactly
        // and in this order.
        final List<String> lista = Arrays.asList(esperados);
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return nomes(lv).equals(lista);
            }
        });
    }

    /** Long press on a row, its popup's only item, then "Sim" or "Não" in the confirmation. */
    protected static void excluiLinha(ListView lv, int posicao, boolean confirma) {
        // getChildAt indexes the visible children, which equal adapter positions only while the
        // list is unscrolled; idling first makes sure they exist.
        idle();
        // Calls the listener directly with the position as both position and id, instead of
        // simulating a touch.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(posicao), posicao, posicao);
        // The popup opened by the long press is the latest one the application saw, and its
        // content is taken to be a ListView.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Lays out the popup's rows so that child 0 exists before it is clicked.
        idle();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        android.support.v7.app.AlertDialog confirmacao = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Positive is the confirming button and negative the refusing one, chosen by `confirma`.
        confirmacao.getButton(confirma ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the delete and any redraw it posts run before the caller checks the list.
        idle();
    }

    /** Builds the form the list opened, checks and replaces the name, saves and hands the result back to the list. */
    protected Activity grava(Activity lista, Class<? extends Activity> tela, int campo, String nomeAntes, String nome) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // started activity.
        Intent pedido = shadowOf(lista).getNextStartedActivity();
        // Built with the list's own intent, so the form receives the same extras the list passed.
        Activity form = Robolectric.buildActivity(tela, pedido).setup().get();
        assertEquals(nomeAntes, texto(form, campo));
        escreve(form, campo, nome);
        clica(form, "Gravar");
        // Saving is asynchronous; the result is read only after the form has finished.
        aguardaFim(form);
        // The form reports "atualiza" = "1" to tell the list to reload.
        assertEquals("1", shadowOf(form).getResultIntent().getStringExtra("atualiza"));
        // Hands the result to the list's onActivityResult, matched to the request that started the
        // form.
        shadowOf(lista).receiveResult(pedido, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return form;
    }
}
