package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.Tutorial.Tutorial1Activity;

/** Forgot password: a new password by e-mail, from the login screen. */
public class RecuperarSenhaActivityTest extends ComServidor {

    @Test
    public void novaSenhaChegaPorEmailEServeParaEntrar() throws Exception {
        chama("/api/empresa/Post", new JSONObject().put("id_empresa", "0").put("id_usuario", "0").put("nome", "Academia Forte")
                .put("email", "dono@forte.example").put("telefone", "").put("senha", "esquecida"));
        Robolectric.buildActivity(InicioActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        InicioActivityTest.clica(login.getWindow().getDecorView(), "Esqueci minha senha");
        Intent tela = shadowOf(login).getNextStartedActivity();
        // The reset screen is built from the intent that the login screen started, so it gets
        // whatever extras the login screen put there.
        final RecuperarSenhaActivity recuperar = Robolectric.buildActivity(RecuperarSenhaActivity.class, tela).setup().get();
        ((EditText) recuperar.findViewById(R.id.txtEmail)).setText("dono@forte.example");
        InicioActivityTest.clica(recuperar.getWindow().getDecorView(), "Enviar");

        // The reset request answers asynchronously, so the test runs the main looper until the
        // confirmation dialog exists rather than asserting at once.
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        android.app.AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Senha enviada", shadowOf(alerta).getTitle().toString());
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the handler posted by the button click run; only then can the
        // screen be seen finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recuperar.isFinishing());

        assertEquals(1, api.outbox.size());
        JSONObject email = api.outbox.get(0);
        assertEquals("dono@forte.example", email.getString("to"));
        // The new password is taken as the last whitespace-separated word of the mail body, so the
        // body must end with it.
        String[] palavras = email.getString("text").trim().split("\\s+");
        String novaSenha = palavras[palavras.length - 1];
        assertNotEquals("esquecida", novaSenha);

        // A fresh login screen proves the mailed password works; reaching Tutorial1Activity is the
        // sign of a successful login.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmailLogin)).setText("dono@forte.example");
        ((EditText) login.findViewById(R.id.txtSenhaLogin)).setText(novaSenha);
        login.clickLogin(null);
        assertEquals(Tutorial1Activity.class.getName(), aguardaProxima(login).getComponent().getClassName());
    }

    @Test
    public void emailMalFormadoOuDesconhecidoEhAvisado() throws Exception {
        Robolectric.buildActivity(InicioActivity.class).setup();
        RecuperarSenhaActivity recuperar = Robolectric.buildActivity(RecuperarSenhaActivity.class).setup().get();
        EditText email = (EditText) recuperar.findViewById(R.id.txtEmail);

        email.setText("ninguem@lugar");
        recuperar.clickEnviar(null);
        // No wait is needed here: the address has no dot after the @, so it is rejected before any
        // request is made.
        assertEquals("Digite um email válido", LoginActivityTest.ultimaMensagem());

        email.setText("ninguem@lugar.example");
        recuperar.clickEnviar(null);
        // This address is well formed, so it reaches the server, and the message appears only
        // after the reply.
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return "Este email não está cadastrado".equals(LoginActivityTest.ultimaMensagem());
            }
        });
        // An empty outbox and an unfinished screen show that the unknown address changed nothing.
        assertEquals(0, api.outbox.size());
        assertFalse(recuperar.isFinishing());
    }
}
