/*
 * Follows the admin path from MainActivity's list into the company form in edit mode and on to the
 * password screen. The password change is checked by logging in with the new password, and the
 * renamed company by MainActivity's list and the stored record. A second test checks that an empty
 * or mismatched confirmation leaves the old password working.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import app.michael.com.protrainer10.ComServidorAdm;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.Tutorial.Tutorial1Activity;

/** The company's data (edit mode) and the logged-in user's password, from the admin list. */
public class CadastroEmpresaActivityTest extends ComServidorAdm {

    @Test
    public void alteraNomeDaEmpresaESenhaEEntraComANova() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView lista = listaAdm(main);
        // The first admin row opens the company form; its intent is kept so the form's result can
        // be returned to MainActivity later.
        linha(lista, 0).itemView.performClick();
        Intent pedido = shadowOf(main).getNextStartedActivity();

        final CadastroEmpresaActivity empresa = Robolectric.buildActivity(CadastroEmpresaActivity.class, pedido).setup().get();
        // Waits until the company data loaded from the server fills the name field.
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return texto(empresa, R.id.txtNome).equals("Academia Forte");
            }
        });
        assertEquals("dono@forte.example", texto(empresa, R.id.txtEmail));
        // In edit mode the email cannot be changed.
        assertFalse(empresa.findViewById(R.id.txtEmail).isEnabled());
        assertEquals("(11)99999-0000", texto(empresa, R.id.txtTelefone));

        clica(empresa, "Alterar senha");
        AlterarSenhaActivity senha = Robolectric.buildActivity(AlterarSenhaActivity.class,
                shadowOf(empresa).getNextStartedActivity()).setup().get();
        escreve(senha, R.id.txtSenha, "novaSenha");
        escreve(senha, R.id.txtConfirmarSenha, "novaSenha");
        clica(senha, "Gravar");
        aguardaAlerta("Senha alterada com sucesso");
        // Pressing OK on the success alert is what finishes the password screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(senha.isFinishing());

        escreve(empresa, R.id.txtNome, "Academia Mais Forte");
        clica(empresa, "Gravar");
        aguardaFim(empresa);
        // Returning the form's result to MainActivity makes its list show the new company name.
        shadowOf(main).receiveResult(pedido, shadowOf(empresa).getResultCode(), shadowOf(empresa).getResultIntent());
        assertEquals("Academia Mais Forte", texto(linha(lista, 0)));
        assertTrue(chama("/api/empresa/get?id_empresa=1&id_usuario=1", null).contains("Academia Mais Forte"));

        // The old password is now refused with ["erro"].
        assertEquals("[\"erro\"]", chama("/api/Usuario/login", new JSONObject().put("usuario", "dono@forte.example").put("senha", "segredo")));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escreve(login, R.id.txtEmailLogin, "dono@forte.example");
        escreve(login, R.id.txtSenhaLogin, "novaSenha");
        login.clickLogin(null);
        // Logging in with the new password goes on to the first tutorial screen.
        assertEquals(Tutorial1Activity.class.getName(), aguardaProxima(login).getComponent().getClassName());
    }

    @Test
    public void senhaVaziaOuDiferenteNaoMuda() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        AlterarSenhaActivity senha = Robolectric.buildActivity(AlterarSenhaActivity.class).setup().get();

        escreve(senha, R.id.txtSenha, "novaSenha");
        clica(senha, "Gravar");
        // An empty confirmation is reported as a blank field before the two passwords are
        // compared.
        assertEquals("O campo Confirmar Senha está em branco", mensagem());

        escreve(senha, R.id.txtConfirmarSenha, "outraSenha");
        clica(senha, "Gravar");
        assertEquals("O campo \"Confirmar Senha\" está diferente do campo Senha, digite a senha novamente!", mensagem());

        assertFalse(senha.isFinishing());
        // Neither attempt changed anything: the original password still logs in.
        assertTrue(chama("/api/Usuario/login", new JSONObject().put("usuario", "dono@forte.example").put("senha", "segredo")).startsWith("[\"ok\""));
    }
}
