/*
 * Sends a JSONObject as a UTF-8 JSON POST body on a background thread and hands the reply, with
 * the caller's codigoRequest, to onReturnPost on the main thread. Status handling and body reading
 * are shared with Get through Get.leResposta. A 404, any other non-2xx status, a connection
 * failure and any other exception each become an erro message instead of a body.
 */
package app.michael.com.protrainer10.Extras;

import android.content.Context;
import android.os.AsyncTask;

import app.michael.com.protrainer10.Interfaces.PostInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * HTTP POST of a JSON body in the background. The reply body (or a message from erro when the
 * request fails) goes to onReturnPost(body, codigoRequest) on the main thread.
 */
public class Post extends AsyncTask<Void, Void, String> {

    private String url;
    private JSONObject corpo;
    private PostInterface retorno;
    private int codigoRequest;

    /**
     * As in Get, the context is not stored.
     */
    public Post(String url, JSONObject corpo, PostInterface retorno, int codigoRequest, Context contexto) {
        this.url = url;
        this.corpo = corpo;
        this.retorno = retorno;
        this.codigoRequest = codigoRequest;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection con = null;
        try {
            byte[] dados = corpo.toString().getBytes("UTF-8");
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // The output stream is closed before the status is read, which completes the body the
            // server is waiting for.
            OutputStream saida = con.getOutputStream();
            try {
                saida.write(dados);
            } finally {
                saida.close();
            }
            return Get.leResposta(con);
        } catch (IOException e) {
            return erro.erro_conexao;
        } catch (Exception e) {
            return erro.erro_geral;
        } finally {
            // Disconnect runs on every path, including the error returns.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String resposta) {
        retorno.onReturnPost(resposta, codigoRequest);
    }
}
