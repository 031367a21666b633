package app.michael.com.protrainer10.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Changes the password of the user in the int extra id_usuario (opened from the user form).
 * Returns atualiza "1" after saving, "0" on Up.
 */
public class AlterarSenhaUsuarioActivity extends AlterarSenhaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate has copied the session user into id_usuarioEmpresa. That
        // value is untouched, so only the target user changes. A missing extra gives "0".
        id_usuario = "" + getIntent().getIntExtra("id_usuario", 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            retorna("0");
        }
        return true;
    }

    @Override
    protected void senhaAlterada() {
        retorna("1");
    }

    private void retorna(String atualiza) {
        Intent intent = new Intent();
        intent.putExtra("atualiza", atualiza);
        // Result code 1 is sent in both cases. Callers tell the outcomes apart by atualiza.
        setResult(1, intent);
        finish();
    }
}
