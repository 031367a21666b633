// Stand-in for com.androidpagecontrol.PageControl (a page indicator library), not the real library.
// A row of dots, one per page of the ViewPager's adapter; the current page's dot is larger and darker.
package com.androidpagecontrol;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class PageControl extends LinearLayout {
    private static final int COR_ATUAL = 0xFF333333;
    private static final int COR_OUTRA = 0xFFBBBBBB;

    public PageControl(Context context) {
        this(context, null);
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        removeAllViews();
        int paginas = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        for (int i = 0; i < paginas; i++) {
            addView(new View(getContext()));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPosition(position);
            }
        });
        setPosition(viewPager.getCurrentItem());
    }

    public void setPosition(int position) {
        float densidade = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            boolean atual = i == position;
            int tamanho = (int) ((atual ? 10 : 7) * densidade);
            int margem = (int) (4 * densidade);
            LayoutParams lp = new LayoutParams(tamanho, tamanho);
            lp.setMargins(margem, margem, margem, margem);
            GradientDrawable bolinha = new GradientDrawable();
            bolinha.setShape(GradientDrawable.OVAL);
            bolinha.setColor(atual ? COR_ATUAL : COR_OUTRA);
            View ponto = getChildAt(i);
            ponto.setLayoutParams(lp);
            ponto.setBackground(bolinha);
        }
    }
}
