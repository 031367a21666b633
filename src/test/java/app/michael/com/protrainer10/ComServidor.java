package app.michael.com.protrainer10;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

/**
 * Base of the job tests: a fresh API stand-in per test, reached through Java's proxy settings as
 * the app's fixed host, and waits that run the main looper while the app's requests finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ComServidor {

    protected ApiServer api;

    // Activities left resumed by a test are paused after it, so their fragments' timers stop polling.
    private final List<Activity> retomadas = new ArrayList<Activity>();
    /**
     * Tracks resumed activities so paraServidor can pause the ones a test leaves open.
     */
    private final Application.ActivityLifecycleCallbacks ciclo = new Application.ActivityLifecycleCallbacks() {
        public void onActivityResumed(Activity a) { retomadas.add(a); }
        public void onActivityPaused(Activity a) { retomadas.remove(a); }
        public void onActivityCreated(Activity a, Bundle b) { }
        public void onActivityStarted(Activity a) { }
        public void onActivityStopped(Activity a) { }
        public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        public void onActivityDestroyed(Activity a) { }
    };

    @Before
    public void iniciaServidor() throws Exception {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ciclo);
        api = ApiServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + api.port());
    }

    @After
    public void paraServidor() {
        // Iterates over a copy, since each pause calls onActivityPaused, which removes the
        // activity from retomadas.
        for (Activity a : new ArrayList<Activity>(retomadas)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        }
        // Stopped only after the pauses, so no polling timer still runs against it.
        api.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected void aguarda(Callable<Boolean> condicao) throws Exception {
        long fim = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs posted main-thread work, such as the app's request callbacks, before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.call()) {
                return;
            }
            // The timeout is tested after the condition, so a condition met at the last moment
            // still passes.
            if (System.currentTimeMillis() > fim) {
                fail("a condicao nao se cumpriu");
            }
            // Gives background request threads time to finish.
            Thread.sleep(20);
        }
    }

    /** Waits until the activity starts another one, and returns that intent. */
    protected Intent aguardaProxima(final Activity activity) throws Exception {
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent in place for the get below.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A call straight to the stand-in, for a test's set-up. */
    protected String chama(String caminho, Object corpo) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://api-server.example" + caminho).openConnection();
        if (corpo != null) {
            con.setDoOutput(true);
            // With a body the call is a JSON POST; without one it stays a GET.
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            OutputStream out = con.getOutputStream();
            out.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        // An HTTP error status makes this throw an IOException.
        InputStream in = con.getInputStream();
        // "\\A" reads the whole answer as one token; an empty answer throws a
        // NoSuchElementException.
        String resposta = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return resposta;
    }

    /** An active student of company 1, straight on the stand-in. */
    protected void aluno(String nome, int dia) throws Exception {
        chama("/api/alunoNovo/post", new JSONObject().put("id_aluno", 0).put("id_empresa", 1).put("id_usuario", 1)
                .put("Nome", nome).put("Valor", "150,00").put("DiaVencimento", dia).put("alunoImagem", "").put("id_alunoTemp", 0));
    }

    /** Opens a month of company 1 on the stand-in; returns its id_mesAberto. */
    protected int abreMes(int mes, int ano) throws Exception {
        // The new month's id is element 0 of the answer.
        return new JSONArray(chama("/api/mesesAbertos/post", new JSONObject().put("id_mesAberto", 0).put("id_empresa", 1)
                .put("id_usuario", "1").put("mes", mes).put("ano", ano))).getInt(0);
    }

    /** Signs a company up through the stand-in and stores its session as LoginActivity does. */
    protected JSONArray empresaLogada(String nome, String email, String senha) throws Exception {
        JSONObject empresa = new JSONObject().put("id_empresa", "0").put("id_usuario", "0").put("nome", nome)
                .put("email", email).put("telefone", "(11)99999-0000").put("senha", senha);
        // From the answer: index 1 is the user id, 2 the company id, 5 the admin flag and 9 the
        // digito.
        JSONArray login = new JSONArray(chama("/api/empresa/Post", empresa));
        // commit writes before returning, so screens built next find the session.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sessionUrl", "http://api-server.example")
                .putString("sessionId_usuario", login.getString(1))
                .putString("sessionId_empresa", login.getString(2))
                .putString("sessionDigito", login.getString(9))
                .putString("sessionAdmin", login.getString(5))
                .putString("sessionNomeEmpresa", nome)
                .putString("sessionUsuario", email)
                .putInt("sessionLoginAutomatico", 1)
                .putInt("sessionSegundaVez", 1)
                .commit();
        return login;
    }
}
