package app.michael.com.protrainer10;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.michael.com.protrainer10.Activities.CadastroAlunoActivity;
import app.michael.com.protrainer10.Activities.MeuPlanoActivity;
import app.michael.com.protrainer10.Adapters.TabsAdapter;

/**
 * Main screen after login: four icon tabs (monthly fees, students, administration, videos).
 */
public class MainActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private PagerTabStrip mPagerTabStrip;
    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragments and adapters only show their rows with sessionTutorial set, so it is set
        // before the pager builds the fragments.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        // apply() updates the in-memory values at once, so fragments reading them right away see 1
        // before the disk write ends.
        edit.putInt("sessionTutorial", 1);
        edit.apply();

        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("ProTrainer");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);

        mPagerTabStrip = (PagerTabStrip) findViewById(R.id.pts_tabs);
        mPagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.colorAccent));
        mPagerTabStrip.setDrawFullUnderline(false);

        // The tab titles are ImageSpans: an all-caps transformation would turn them into plain
        // text, so each title keeps only the single-line transformation, which keeps the spans.
        for (int i = 0; i < mPagerTabStrip.getChildCount(); i++) {
            View child = mPagerTabStrip.getChildAt(i);

            if (child instanceof TextView) {
                ((TextView) child).setAllCaps(false);
                ((TextView) child).setSingleLine();
            }
        }

        mViewPager = (ViewPager) findViewById(R.id.vp_tabs);
        mViewPager.setAdapter(new TabsAdapter(getSupportFragmentManager(), this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        // Returning true shows the menu. The fragments add their own items to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_meu_plano) {
            // MeuPlanoActivity opens TrocarPlanoActivity, which finishes back to it after a plan
            // change.
            Intent intent = new Intent(getBaseContext(), MeuPlanoActivity.class);
            startActivity(intent);
            return true;
        }
        // CadastroAlunoActivity with id_aluno 0 creates a student: nothing else opens it that way.
        if (item.getItemId() == R.id.action_novo_aluno) {
            Intent intent = new Intent(getBaseContext(), CadastroAlunoActivity.class);
            intent.putExtra("id_aluno", 0);
            startActivity(intent);
            return true;
        }

        // Other items (the students' search) belong to the fragments.
        return super.onOptionsItemSelected(item);
    }
}
