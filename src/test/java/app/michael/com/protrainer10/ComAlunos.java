package app.michael.com.protrainer10;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import app.michael.com.protrainer10.Activities.CadastroAlunoActivity;
import app.michael.com.protrainer10.Activities.QuestionarioActivity;
import app.michael.com.protrainer10.Fragments.AlunosFragment;

/** What the students' tests share: a logged-in company, students set up on the stand-in, the students' tab. */
public abstract class ComAlunos extends ComServidor {

    /**
     * The array the company sign-up returned: index 1 is the user id and index 2 the company id.
     */
    protected JSONArray login;
    /**
     * Set by abreAlunos; fechaMain tears it down after each test when a test opened it.
     */
    protected ActivityController<MainActivity> main;

    @After
    public void fechaMain() {
        // onPause stops the fragments' polling timers
        if (main != null) main.pause().stop().destroy();
    }

    protected void logada() throws Exception {
        login = empresaLogada("Academia Forte", "dono@forte.example", "segredo");
    }

    protected String sessao() throws Exception {
        return "id_empresa=" + login.getString(2) + "&id_usuario=" + login.getString(1);
    }

    /** A body naming the company and user, plus the pairs (key, value). */
    protected JSONObject corpo(Object... pares) throws Exception {
        JSONObject corpo = new JSONObject().put("id_empresa", login.getString(2)).put("id_usuario", login.getString(1));
        // Pairs are read two at a time, so an odd count throws at pares[i + 1]. For example,
        // corpo("Nome", "Ana") gives the two ids plus Nome "Ana".
        for (int i = 0; i < pares.length; i += 2) corpo.put((String) pares[i], pares[i + 1]);
        return corpo;
    }

    /** A student saved straight through the stand-in, with the pairs as extra body keys. Returns its id. */
    protected int aluno(String nome, Object... pares) throws Exception {
        // Defaults for a minimal student; pairs with the same key replace them, because a later
        // put overwrites.
        JSONObject c = corpo("id_aluno", 0, "Nome", nome, "Valor", "100,00", "alunoImagem", "", "id_alunoTemp", 0);
        for (int i = 0; i < pares.length; i += 2) c.put((String) pares[i], pares[i + 1]);
        // The new student's id is read at index 2 of the array that the post returns.
        return new JSONArray(chama("/api/alunoNovo/post", c)).getInt(2);
    }

    /** The student as /api/alunoNovo/get answers it. */
    protected JSONObject doServidor(int id) throws Exception {
        // Only the first element of the answer array is returned.
        return new JSONArray(chama("/api/alunoNovo/get?" + sessao() + "&id_aluno=" + id, null)).getJSONObject(0);
    }

    /** The values of those keys, joined with "|". */
    protected static String campos(JSONObject o, String... chaves) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The separator goes before every value but the first. For example, {"a":1,"b":"x"} with
        // keys a, b gives "1|x". A missing key makes get throw.
        for (String c : chaves) sb.append(sb.length() > 0 ? "|" : "").append(o.get(c));
        return sb.toString();
    }

    protected JSONArray alunosDoServidor() throws Exception {
        return new JSONArray(chama("/api/Aluno/selectTableAluno?" + sessao(), null));
    }

    protected static String jpeg(int largura, int altura) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size, compressed at quality 90. NO_WRAP keeps the Base64 on
        // one line, as a JSON value.
        Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    protected static Bitmap bitmap(View imagem) {
        // Throws ClassCastException if the view is not an ImageView or its drawable isn't a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) imagem).getDrawable()).getBitmap();
    }

    /** Waits until the app's requests queued so far (AsyncTasks run one after another) have answered. */
    protected void esperaTarefas() throws Exception {
        // An array, so the anonymous task can set the flag that the waiting lambda reads.
        final boolean[] feito = {false};
        // An empty task started with execute() runs on the default serial executor after every
        // task queued before it. Its onPostExecute therefore marks that the earlier requests are
        // done.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }

            protected void onPostExecute(Void v) {
                feito[0] = true;
            }
        }.execute();
        aguarda(() -> feito[0]);
    }

    /** Clicks the visible button (or any view) whose text is exactly texto; n picks among equal ones. */
    protected void clica(Activity tela, String texto, int... n) {
        ArrayList<View> achados = new ArrayList<View>();
        // findViewsWithText matches case-insensitive substrings, so the exact-text filter below is
        // needed to avoid clicking, say, "Gravar tudo" for "Gravar".
        tela.getWindow().getDecorView().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        ArrayList<View> iguais = new ArrayList<View>();
        for (View v : achados) if (((TextView) v).getText().toString().equals(texto)) iguais.add(v);
        // n defaults to index 0; if no view has exactly that text, get throws
        // IndexOutOfBoundsException.
        iguais.get(n.length > 0 ? n[0] : 0).performClick();
    }

    /** MainActivity on its students' tab. */
    protected AlunosFragment abreAlunos() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) main.get().findViewById(R.id.vp_tabs)).setCurrentItem(1, false);
        // Switching tabs without animation, then idling the looper, lets the pager attach the
        // fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>", so
        // position 1 finds the students' fragment.
        return (AlunosFragment) main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_tabs + ":1");
    }

    protected RecyclerView lista(AlunosFragment f) {
        return (RecyclerView) f.getView().findViewById(R.id.rv_listAlunos);
    }

    protected void esperaLinhas(AlunosFragment f, int n) throws Exception {
        // Waits for this exact row count; a list that passes n and keeps growing would time out.
        aguarda(() -> lista(f).getAdapter().getItemCount() == n);
    }

    /** The row at pos, laid out. */
    protected View linha(AlunosFragment f, int pos) {
        RecyclerView rv = lista(f);
        // A RecyclerView creates view holders only once measured and laid out. The 480 by 4000
        // size gives room for many rows, but a row outside it yields a null holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** "name / status line" of the row at pos. */
    protected String texto(AlunosFragment f, int pos) {
        View v = linha(f, pos);
        // Both TextViews are read from the same row, joined as "name / status".
        return ((TextView) v.findViewById(R.id.txtNomeAlunoCadastro)).getText() + " / "
                + ((TextView) v.findViewById(R.id.txtSituacaoAluno)).getText();
    }

    protected void esperaTexto(AlunosFragment f, int pos, String esperado) throws Exception {
        aguarda(() -> esperado.equals(texto(f, pos)));
    }

    /** The student form, with its first requests answered. */
    protected CadastroAlunoActivity formulario(int idAluno) throws Exception {
        // The form opens for an existing student by id_aluno, without going through MainActivity.
        Intent abre = new Intent(RuntimeEnvironment.getApplication(), CadastroAlunoActivity.class).putExtra("id_aluno", idAluno);
        return formulario(abre);
    }

    /** A new student's form, opened from MainActivity's menu. */
    protected CadastroAlunoActivity novoAluno() throws Exception {
        abreAlunos();
        shadowOf(main.get()).clickMenuItem(R.id.action_novo_aluno);
        // The new-student form is built from the intent the menu item started, so it has whatever
        // extras MainActivity sets.
        return formulario(shadowOf(main.get()).getNextStartedActivity());
    }

    private CadastroAlunoActivity formulario(Intent abre) throws Exception {
        CadastroAlunoActivity form = Robolectric.buildActivity(CadastroAlunoActivity.class, abre).setup().get();
        // The form's loading requests are waited on, so callers see the loaded fields.
        esperaTarefas();
        return form;
    }

    protected static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    protected static void escreve(Activity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    protected static boolean visivel(Activity tela, int id) {
        return tela.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Gravar, then the questionnaire the form opens next. */
    protected Intent grava(Activity form) throws Exception {
        clica(form, "Gravar");
        // The save answers asynchronously; the next started activity is taken once it appears and
        // must be the questionnaire.
        Intent proxima = aguardaProxima(form);
        assertEquals(QuestionarioActivity.class.getName(), proxima.getComponent().getClassName());
        return proxima;
    }
}
