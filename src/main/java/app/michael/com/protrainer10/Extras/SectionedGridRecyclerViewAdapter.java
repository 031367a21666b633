/*
 * Adds grid behaviour to SimpleSectionedRecyclerViewAdapter by installing a span-size lookup on
 * the RecyclerView's layout manager, which replaces any lookup set before.
 */
package app.michael.com.protrainer10.Extras;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * The sectioned adapter for a grid: a header takes the whole row. The RecyclerView must already
 * have its GridLayoutManager.
 */
public class SectionedGridRecyclerViewAdapter extends SimpleSectionedRecyclerViewAdapter {

    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                            RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        super(context, sectionResourceId, textResourceId, baseAdapter);

        // The cast throws ClassCastException if the layout manager is not a GridLayoutManager.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With a span count of 3, a header takes all 3 spans and every other row takes 1;
                // the count is read on each call.
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }
}
