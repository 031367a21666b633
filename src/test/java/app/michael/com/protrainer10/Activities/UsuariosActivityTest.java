package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.michael.com.protrainer10.ComServidorAdm;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.Tutorial.Tutorial1Activity;

/** Users: the list, the user form and a user's password. */
public class UsuariosActivityTest extends ComServidorAdm {

    /** Fills the new-user form and presses "Criar usuário". */
    static void preenche(CadastroUsuarioActivity form, String nome, String email, String senha, String confirma) {
        // The fields are written before the button is pressed, since the form reads them when
        // "Criar usuário" is clicked.
        escreve(form, R.id.txtNome, nome);
        escreve(form, R.id.txtEmail, email);
        escreve(form, R.id.txtSenha, senha);
        escreve(form, R.id.txtConfirmarSenha, confirma);
        clica(form, "Criar usuário");
    }

    /** Hands a finished screen's result back to the one that opened it. */
    static void devolve(android.app.Activity origem, Intent pedido, android.app.Activity tela) {
        // Passes the finished screen's result code and intent to the opener's onActivityResult,
        // the way the system would on return.
        shadowOf(origem).receiveResult(pedido, shadowOf(tela).getResultCode(), shadowOf(tela).getResultIntent());
    }

    @Test
    public void incluiAlteraDefineSenhaEExcluiUsuario() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        UsuariosActivity usuarios = Robolectric.buildActivity(UsuariosActivity.class).setup().get();
        ListView lv = (ListView) usuarios.findViewById(R.id.listViewUsuarios);
        // At first the list holds only the company's own user, which is created by empresaLogada.
        aguardaLista(lv, "Academia Forte");

        shadowOf(usuarios).clickMenuItem(R.id.action_add);
        Intent pedido = shadowOf(usuarios).getNextStartedActivity();
        CadastroUsuarioActivity form = Robolectric.buildActivity(CadastroUsuarioActivity.class, pedido).setup().get();
        preenche(form, "Bruno", "bruno@forte.example", "abc123", "abc123");
        // The save is a server round trip, so the form must have finished before its result means
        // anything.
        aguardaFim(form);
        devolve(usuarios, pedido, form);
        aguardaLista(lv, "Academia Forte", "Bruno");

        // Row 1 is the user just added; a click opens the form in edit mode for that user.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        pedido = shadowOf(usuarios).getNextStartedActivity();
        form = Robolectric.buildActivity(CadastroUsuarioActivity.class, pedido).setup().get();
        assertEquals("bruno@forte.example", texto(form, R.id.txtEmail));
        // In edit mode the email can't be changed, only the name.
        assertFalse(form.findViewById(R.id.txtEmail).isEnabled());
        escreve(form, R.id.txtNome, "Bruno Lima");
        clica(form, "Gravar");
        aguardaFim(form);
        devolve(usuarios, pedido, form);
        aguardaLista(lv, "Academia Forte", "Bruno Lima");

        lv.performItemClick(lv.getChildAt(1), 1, 1);
        pedido = shadowOf(usuarios).getNextStartedActivity();
        form = Robolectric.buildActivity(CadastroUsuarioActivity.class, pedido).setup().get();
        clica(form, "Alterar senha");
        Intent pedidoSenha = shadowOf(form).getNextStartedActivity();
        // The owner is user 1, so the first user added is expected to get id 2.
        assertEquals(2, pedidoSenha.getIntExtra("id_usuario", 0));
        AlterarSenhaUsuarioActivity senha = Robolectric.buildActivity(AlterarSenhaUsuarioActivity.class, pedidoSenha).setup().get();
        escreve(senha, R.id.txtSenha, "nova456");
        escreve(senha, R.id.txtConfirmarSenha, "nova456");
        clica(senha, "Gravar");
        aguardaFim(senha);
        devolve(form, pedidoSenha, senha);
        // Once the password screen returns, the edit form closes itself and reports "atualiza" =
        // "1", so the list reloads.
        assertTrue(form.isFinishing());
        assertEquals("1", shadowOf(form).getResultIntent().getStringExtra("atualiza"));

        // Logging in as the new user with the new password shows that the change reached the
        // server.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escreve(login, R.id.txtEmailLogin, "bruno@forte.example");
        escreve(login, R.id.txtSenhaLogin, "nova456");
        login.clickLogin(null);
        assertEquals(Tutorial1Activity.class.getName(), aguardaProxima(login).getComponent().getClassName());

        // Deleting row 1 with confirmation removes the user, and the list goes back to the owner
        // alone.
        excluiLinha(lv, 1, true);
        aguardaLista(lv, "Academia Forte");
    }

    @Test
    public void semListaCarregadaALinhaVaziaNaoAbreExclusao() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        api.stop();
        UsuariosActivity usuarios = Robolectric.buildActivity(UsuariosActivity.class).setup().get();
        ListView lv = (ListView) usuarios.findViewById(R.id.listViewUsuarios);
        aguardaCarregado();

        // With nothing loaded, a long click on position 0 returns false and so opens no delete
        // prompt.
        assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0));
    }

    @Test
    public void emailTomadoSenhasDiferentesNomeVazioEAdminNaoSaem() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        UsuariosActivity usuarios = Robolectric.buildActivity(UsuariosActivity.class).setup().get();
        ListView lv = (ListView) usuarios.findViewById(R.id.listViewUsuarios);
        aguardaLista(lv, "Academia Forte");
        shadowOf(usuarios).clickMenuItem(R.id.action_add);
        CadastroUsuarioActivity form = Robolectric.buildActivity(CadastroUsuarioActivity.class,
                shadowOf(usuarios).getNextStartedActivity()).setup().get();

        // An empty name and mismatched passwords are caught on the form, so their messages need no
        // wait.
        preenche(form, "", "bruno@forte.example", "abc123", "abc123");
        assertEquals("O campo Nome está em branco", mensagem());
        preenche(form, "Bruno", "bruno@forte.example", "abc123", "abc124");
        assertEquals("O campo \"Confirmar Senha\" está diferente do campo Senha, digite a senha novamente!", mensagem());
        preenche(form, "Bruno", "dono@forte.example", "abc123", "abc123");
        // A taken email is only known after the server answers, so the test waits for the alert,
        // and the form stays open.
        aguardaAlerta("Email já cadastrado. Escolha outro endereço de email");
        assertFalse(form.isFinishing());

        // Deleting row 0, the company's own user, ends in an error alert.
        excluiLinha(lv, 0, true);
        aguardaAlerta("Ocorreu um erro, por favor tente novamente");
        // A direct query confirms that the owner is still stored after the refused delete.
        assertEquals("[{\"id_usuario\":1,\"nome\":\"Academia Forte\",\"usuario\":\"dono@forte.example\"}]",
                chama("/api/Usuario/selectUsuarios?id_empresa=1&id_usuarioEmpresa=1", null));
    }
}
