package app.michael.com.protrainer10;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers shared by the screens: alerts, JSON check, required fields and network state.
 */
public class util {

    //mostra um alerta com titulo, mensagem e botao Ok; chamado de outra thread, mostra na thread principal
    public void alertaMensagem(final String msg, final String titulo, final Context contexto) {
        // Dialogs must be built on the main thread. From any other thread the call reposts itself
        // there, and that second pass takes the direct path below.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    alertaMensagem(msg, titulo, contexto);
                }
            });
            // Without this return the dialog would also be built on the calling thread.
            return;
        }
        new AlertDialog.Builder(contexto)
                .setTitle(titulo)
                .setMessage(msg)
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * True for a JSON object or array; false for null or any other text, so a plain-text reply
     * can be shown to the user as it is.
     */
    public static boolean isJSONValid(String texto) {
        if (texto == null) {
            return false;
        }
        try {
            // An object is tried first, then an array. Any text that parses as neither gives
            // false.
            new JSONObject(texto);
        } catch (JSONException e) {
            try {
                new JSONArray(texto);
            } catch (JSONException e2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns "" when every field has text. Otherwise shows the alert naming the empty fields
     * (nomes[i] is the name of campos.get(i)) and returns its message.
     */
    public String verificaCampos(List<EditText> campos, String[] nomes, Context contexto) {
        List<String> vazios = new ArrayList<>();
        for (int i = 0; i < campos.size(); i++) {
            // After trim, a field holding only spaces counts as empty.
            if (campos.get(i).getText().toString().trim().length() == 0) {
                // nomes needs at least as many entries as campos, or this throws
                // ArrayIndexOutOfBoundsException.
                vazios.add(nomes[i]);
            }
        }
        if (vazios.isEmpty()) {
            return "";
        }
        String msg;
        if (vazios.size() == 1) {
            msg = "O campo " + vazios.get(0) + " está em branco";
        } else {
            msg = "Os campos " + TextUtils.join(", ", vazios) + " estão em branco";
        }
        alertaMensagem(msg, "Atenção", contexto);
        return msg;
    }

    //verifica se ha uma rede conectada
    public boolean redeEstaDisponivel(Context contexto) {
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as no network.
        return info != null && info.isConnected();
    }
}
