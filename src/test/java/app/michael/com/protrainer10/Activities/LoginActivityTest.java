package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.Fragments.AdministracaoFragment;
import app.michael.com.protrainer10.Fragments.AlunosFragment;
import app.michael.com.protrainer10.Fragments.MensalidadeFragment;
import app.michael.com.protrainer10.Fragments.TutorialFragment;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;

/** E-mail login against the stand-in. */
public class LoginActivityTest extends ComServidor {

    @Test
    public void loginGuardaSessaoEAbreAsQuatroAbas() throws Exception {
        JSONObject empresa = new JSONObject().put("id_empresa", "0").put("id_usuario", "0").put("nome", "Academia Forte")
                .put("email", "dono@forte.example").put("telefone", "(11)98888-7777").put("senha", "segredo");
        chama("/api/empresa/Post", empresa);
        chama("/api/alunoNovo/post", new JSONObject().put("id_aluno", 0).put("id_empresa", 1).put("id_usuario", 1)
                .put("Nome", "Ana").put("alunoImagem", "").put("id_alunoTemp", 0));

        Robolectric.buildActivity(InicioActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmailLogin)).setText("dono@forte.example");
        ((EditText) login.findViewById(R.id.txtSenhaLogin)).setText("segredo");
        login.clickLogin(null);

        Intent proxima = aguardaProxima(login);
        assertEquals(MainActivity.class.getName(), proxima.getComponent().getClassName());
        SharedPreferences sessao = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("1", sessao.getString("sessionId_empresa", ""));
        assertEquals("Academia Forte", sessao.getString("sessionNomeEmpresa", ""));
        assertEquals(1, sessao.getInt("sessionLoginAutomatico", 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, proxima).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp_tabs);
        Class<?>[] abas = {MensalidadeFragment.class, AlunosFragment.class, AdministracaoFragment.class, TutorialFragment.class};
        assertEquals(abas.length, pager.getAdapter().getCount());
        for (int i = 0; i < abas.length; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNotNull(abas[i].getSimpleName(), main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_tabs + ":" + i));
        }
    }
}
