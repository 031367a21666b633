/*
 * Maps positions between the wrapped list, which holds the headers, and the base adapter's list.
 * setSections turns each Section's base firstPosition into its sectionedPosition and keys
 * mSections by it. isSectionHeaderPosition looks a position up there, and
 * sectionedPositionToPosition subtracts the headers at or before it. View types, view creation and
 * binding branch on those two calls and send base rows to the base adapter with shifted types and
 * base positions. Any change the base adapter reports becomes a full refresh of this adapter.
 */
package app.michael.com.protrainer10.Extras;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a list adapter and inserts a header row (sectionLayout, title in sectionTextId) before
 * each Section's firstPosition of the base adapter. Base rows are bound with their base
 * position; their holders report the wrapped position (base position plus headers before it).
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header view type; base types are shifted up by one so they stay clear of it.
     */
    private static final int TIPO_SECAO = 0;

    private LayoutInflater mLayoutInflater;
    private int mSectionResourceId;
    private int mTextResourceId;
    private RecyclerView.Adapter mBaseAdapter;
    // chave: posição da seção já contando os cabeçalhos anteriores
    private SparseArray<Section> mSections = new SparseArray<Section>();

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;

        // Qualquer mudança na lista base redesenha tudo, pois as posições mudam com as seções
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public static class Section {
        /**
         * Position in the base adapter before which the header appears.
         */
        int firstPosition;
        /**
         * Position of the header in the wrapped list, filled in by setSections.
         */
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }

    public void setSections(Section[] sections) {
        mSections.clear();
        // Sorting a clone leaves the caller's array order alone, though the Section objects
        // themselves get their sectionedPosition written.
        Section[] ordenadas = sections.clone();
        Arrays.sort(ordenadas, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.firstPosition - b.firstPosition;
            }
        });
        int deslocamento = 0;
        for (Section section : ordenadas) {
            // Each header pushes every later one down by one: sections at base positions 0 and 3
            // land at 0 and 4, and two sections at 2 land at 2 and 3.
            section.sectionedPosition = section.firstPosition + deslocamento;
            // Keys arrive in increasing order, so append keeps the SparseArray sorted for the
            // keyAt scan in sectionedPositionToPosition.
            mSections.append(section.sectionedPosition, section);
            deslocamento++;
        }
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        int deslocamento = 0;
        // Counts the headers at or before the position. With headers at 0 and 4, wrapped position
        // 5 gives base position 3, and wrapped position 1 gives base position 0.
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.keyAt(i) > sectionedPosition) {
                break;
            }
            deslocamento--;
        }
        return sectionedPosition + deslocamento;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TIPO_SECAO) {
            View view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        }
        // Undoes the shift from getItemViewType before asking the base adapter.
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Headers are bound with their title; other rows are bound with the base position, so the
        // base adapter indexes its own data.
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(mSections.get(position).title);
        } else {
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return TIPO_SECAO;
        }
        // tipos da lista base deslocados em 1 para não colidir com o cabeçalho
        return mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // Each section adds exactly one row.
        return mBaseAdapter.getItemCount() + mSections.size();
    }
}
