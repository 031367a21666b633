/*
 * Drives four tabs, one for each entry of the icon array, whose length is the tab count. getItem
 * builds a new fragment for the given position. getPageTitle returns a one-character text whose
 * only content is that position's icon, sized from pixel heights worked out once in the
 * constructor from the screen density.
 */
package app.michael.com.protrainer10.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import app.michael.com.protrainer10.Fragments.AdministracaoFragment;
import app.michael.com.protrainer10.Fragments.AlunosFragment;
import app.michael.com.protrainer10.Fragments.MensalidadeFragment;
import app.michael.com.protrainer10.Fragments.TutorialFragment;
import app.michael.com.protrainer10.R;

public class TabsAdapter extends FragmentPagerAdapter {

    private Context mContexto;
    private int[] imagens = new int[] { R.drawable.mensalidade, R.drawable.alunos, R.drawable.perfil, R.drawable.video };
    private int heightIcon90;
    private int heightIcon80;
    private int heightIcon70;
    double scale;

    public TabsAdapter(FragmentManager fm, Context c) {
        super(fm);
        mContexto = c;

        scale = c.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 2.0, 30 * 2 + 0.5 = 60.5, which
        // truncates to 60 px.
        heightIcon90 = (int) (30 * scale + 0.5f);
        heightIcon80 = (int) (27 * scale + 0.5f);
        heightIcon70 = (int) (24 * scale + 0.5f);

    }

    @Override
    public Fragment getItem(int pos) {
        Fragment frag = null;
        if (pos==0){
            frag = new MensalidadeFragment();
        } else if (pos==1){
            frag = new AlunosFragment();
        } else if (pos==2){
            frag = new AdministracaoFragment();
        } else if (pos==3){
            frag = new TutorialFragment();
        } else {
            frag = new Fragment();
        }
        return frag;
    }

    @Override
    public int getCount() {
        return imagens.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Drawable image;
        // From API 21, the drawable is resolved against the context's theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            image = mContexto.getResources().getDrawable(imagens[position], mContexto.getTheme());
        } else {
            image = mContexto.getResources().getDrawable(imagens[position]);
        }

        if (position==0){
            image.setBounds(0, 0, heightIcon90, heightIcon90);
        } else if (position==1){
            image.setBounds(0, 0, heightIcon80, heightIcon80);
        } else if (position==2){
            // These two icons start 2 dp lower. At density 2.0, the top is 4 px and the bottom 48
            // px, so this icon is drawn 44 px tall.
            image.setBounds(0, (int) (2 * scale + 0.5f), heightIcon70, heightIcon70);
        } else if (position==3){
            image.setBounds(0, (int) (2 * scale + 0.5f), heightIcon90, heightIcon90);
        }

        // The single space is the character the ImageSpan replaces, so the tab title shows the
        // icon and no text.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

}
