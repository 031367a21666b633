/*
 * Checks that each report screen turns the chosen spinner values and a time-based access key into
 * the URL that the PDF screen's WebView loads. Each case picks spinner items by their text,
 * presses "Gerar PDF", and opens the started PDFActivity. The loaded URL must be the viewer URL
 * with the report path and the key appended.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.michael.com.protrainer10.ComServidorAdm;
import app.michael.com.protrainer10.R;

/** The reports: the chosen year / month / class and the access key make the URL the PDF screen loads. */
public class RelatoriosTest extends ComServidorAdm {

    /** The access key the report site expects, for user 1 of company 1 (digito 2), at the given time. */
    static String chave(Calendar c) {
        // The key is a fixed product times the sum of year, one-based month, day, hour and minute.
        // For example, a sum of 100 gives 199400, which becomes "30ae8" in hex.
        int k = ((1 * 2) + (1 * 2) + (1 * 1) + 1989) * (c.get(Calendar.YEAR) + c.get(Calendar.MONTH) + 1
                + c.get(Calendar.DAY_OF_MONTH) + c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE));
        return Integer.toHexString(k);
    }

    /**
     * Picks an item by its exact text; the spinner's selection is left unchanged when no item
     * matches.
     */
    static void escolhe(Activity a, int spinner, String item) {
        Spinner s = (Spinner) a.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).equals(item)) {
                s.setSelection(i);
            }
        }
    }

    /** Presses "Gerar PDF", opens the PDF screen it starts and checks the URL its WebView was given. */
    static void geraPdf(Activity relatorio, String url) {
        // The key is computed before and after the click, because a minute may roll over during
        // the click. The loaded URL may then carry either key, and both are accepted.
        String antes = chave(Calendar.getInstance());
        clica(relatorio, "Gerar PDF");
        String depois = chave(Calendar.getInstance());
        PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, shadowOf(relatorio).getNextStartedActivity()).setup().get();
        String carregada = shadowOf((WebView) pdf.findViewById(R.id.webViewPDF)).getLastLoadedUrl();
        // The expected URL wraps the report address in the Google Docs viewer, with the key as the
        // last path part.
        String base = "https://docs.google.com/viewer?url=http://reports.example/Relatorio/" + url;
        List<String> esperadas = Arrays.asList(base + antes, base + depois);
        assertTrue(carregada, esperadas.contains(carregada));
    }

    @Test
    public void anoMesEAulaEscolhidosViramAUrlDoPdf() throws Exception {
        // A logged-in company session is needed because the report path carries the company and
        // user ids, 1 and 1 here.
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        // The year pickers reach the current year.
        String ano = "" + Calendar.getInstance().get(Calendar.YEAR);

        RelFaturamentoActivity faturamento = Robolectric.buildActivity(RelFaturamentoActivity.class).setup().get();
        escolhe(faturamento, R.id.spinnerAno, ano);
        geraPdf(faturamento, "Faturamento/1/1/" + ano + "/");

        RelAlunosActivity treino = Robolectric.buildActivity(RelAlunosActivity.class,
                new Intent().putExtra("pagina", "Alunos")).setup().get();
        // On the students report, spinnerAno holds class names, and "CrossFit" is expected to
        // appear in the path as 3.
        escolhe(treino, R.id.spinnerAno, "CrossFit");
        geraPdf(treino, "Alunos/1/1/3/");

        RelAlunosActivity pessoais = Robolectric.buildActivity(RelAlunosActivity.class,
                new Intent().putExtra("pagina", "Alunos_Dados_Pessoais")).setup().get();
        // Choosing "Todas" is expected to put 0 in the path for the class.
        escolhe(pessoais, R.id.spinnerAno, "Todas");
        geraPdf(pessoais, "Alunos_Dados_Pessoais/1/1/0/");

        RelPagamentosActivity pagamentos = Robolectric.buildActivity(RelPagamentosActivity.class).setup().get();
        escolhe(pagamentos, R.id.spinnerAno, ano);
        escolhe(pagamentos, R.id.spinnerMes, "Maio");
        // Choosing "Maio" puts month 5 in the path, before the year.
        geraPdf(pagamentos, "Pagamentos/1/1/5/" + ano + "/");
    }
}
