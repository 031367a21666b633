/*
 * Callback contract for list rows: raw touches receive the MotionEvent, while clicks and long
 * clicks receive the row position.
 */
package app.michael.com.protrainer10.Interfaces;

import android.view.MotionEvent;
import android.view.View;

public interface RecyclerViewOnClickListenerHack {
    void onTouchClickListener(View v, MotionEvent event);
    void onClickListener(View view, int position);
    void onLongClickListener(View view, int position);
}
