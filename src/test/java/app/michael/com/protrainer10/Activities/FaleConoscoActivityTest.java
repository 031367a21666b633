/*
 * Sends a contact message from FaleConoscoActivity while a company is logged in, then checks the
 * e-mail captured in api.outbox. The subject must be as typed. The body must end with the message
 * after a blank line and contain the company name with its address.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.michael.com.protrainer10.ComServidorAdm;
import app.michael.com.protrainer10.R;

/** Contact: the message goes to the stand-in's outbox. */
public class FaleConoscoActivityTest extends ComServidorAdm {

    @Test
    public void assuntoEMensagemChegamAoServidor() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        FaleConoscoActivity contato = Robolectric.buildActivity(FaleConoscoActivity.class).setup().get();
        escreve(contato, R.id.txtAssunto, "Dúvida sobre planos");
        escreve(contato, R.id.txtMensagem, "Como mudo para o plano Fit?");
        clica(contato, "Enviar");
        // Waits until the screen finishes after sending, so the outbox holds the message before it
        // is inspected.
        aguardaFim(contato);

        assertEquals(1, api.outbox.size());
        JSONObject email = api.outbox.get(0);
        assertEquals("Dúvida sobre planos", email.getString("subject"));
        assertTrue(email.getString("text"), email.getString("text").endsWith("\n\nComo mudo para o plano Fit?"));
        assertTrue(email.getString("text").contains("Academia Forte <dono@forte.example>"));
    }
}
