package app.michael.com.protrainer10.Extras;

import android.content.Context;
import android.os.AsyncTask;

import app.michael.com.protrainer10.Interfaces.PostInterface;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET in the background. The body (or a message from erro when the request fails) goes to
 * onReturnGet(body, codigoRequest) on the main thread. Nothing here needs the caller's Looper, so
 * it can be created and executed from a Timer thread.
 */
public class Get extends AsyncTask<Void, Void, String> {

    private String url;
    private PostInterface retorno;
    private int codigoRequest;

    // O contexto nao e guardado: a tarefa nao deve prender a tela
    public Get(String url, PostInterface retorno, int codigoRequest, Context contexto) {
        this.url = url;
        this.retorno = retorno;
        this.codigoRequest = codigoRequest;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Starts as null so finally only disconnects a connection that was opened.
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("Accept", "application/json");
            return leResposta(con);
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad or empty session URL also ends
            // here. Callers can tell these messages from a body only by their content.
            return erro.erro_conexao;
        } catch (Exception e) {
            return erro.erro_geral;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String resposta) {
        // Runs on the main thread. The code is passed back unchanged so one listener can tell its
        // requests apart.
        retorno.onReturnGet(resposta, codigoRequest);
    }

    /**
     * Reads the body as UTF-8 on a 2xx answer; any other status gives the matching erro message.
     */
    static String leResposta(HttpURLConnection con) throws IOException {
        int status = con.getResponseCode();
        // Checked before the range test, which would otherwise turn 404 into erro_geral.
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            return erro.erro_404;
        }
        // The body of a non-2xx reply is never read; only the erro message is returned.
        if (status < 200 || status > 299) {
            return erro.erro_geral;
        }
        StringBuilder sb = new StringBuilder();
        // Always decoded as UTF-8, whatever charset the server declares.
        Reader leitor = new InputStreamReader(con.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int lidos;
            while ((lidos = leitor.read(buffer)) != -1) {
                sb.append(buffer, 0, lidos);
            }
        } finally {
            leitor.close();
        }
        return sb.toString();
    }
}
