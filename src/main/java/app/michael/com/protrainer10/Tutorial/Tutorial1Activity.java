/*
 * First tutorial step: shows the name stored under the sessionNomeUsuario preference, then moves
 * to Tutorial2Activity when clickSeguinte is called with the tapped view.
 */
package app.michael.com.protrainer10.Tutorial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

public class Tutorial1Activity extends AppCompatActivity {

private TextView lblBemVindo1;
    private SharedPreferences settings;
    private util util;

    private String id_empresa;
    private String url;
    private String nome_usuario;;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial1);

        util = new util();

        // Reads the app-wide default preferences, the same store the other tutorial steps read
        // their session values from.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl","");
        id_empresa = settings.getString("sessionId_empresa","0");
        nome_usuario = settings.getString("sessionNomeUsuario","");

        lblBemVindo1 = (TextView) findViewById(R.id.lblBemVindo1);
        // A missing preference leaves the label empty, since the default is an empty string.
        lblBemVindo1.setText(nome_usuario);
    }

    public void clickSeguinte(View view)
    {
        Intent intent = new Intent(getBaseContext(), Tutorial2Activity.class);
        // This activity is not finished, so Back from the next step returns here.
        startActivity(intent);
    }
}
