/*
 * Fills two text views from the package manager: the application label and this package's
 * versionName. The toolbar's Up arrow closes the screen.
 */
package app.michael.com.protrainer10.Activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import app.michael.com.protrainer10.R;

/**
 * Shows the app's name and version.
 */
public class SobreActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private TextView txtNomeApp, txtVersao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sobre);

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Sobre");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtNomeApp = (TextView) findViewById(R.id.txtNomeApp);
        txtVersao = (TextView) findViewById(R.id.txtVersao);

        // The label comes from the application info as resolved by the package manager.
        txtNomeApp.setText(getApplicationInfo().loadLabel(getPackageManager()));

        try {
            String versao = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            txtVersao.setText("Versão " + versao);
        } catch (PackageManager.NameNotFoundException e) {
            txtVersao.setText("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
