/*
 * Shows an array of strings as RecyclerView rows, one view_adm row per entry, and passes each row
 * tap with its position to the listener set through setmRecyclerViewOnClickListenerHack. atualiza
 * swaps in a new array and redraws every row, and the row count follows the current array's
 * length.
 */
package app.michael.com.protrainer10.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.michael.com.protrainer10.Interfaces.RecyclerViewOnClickListenerHack;
import app.michael.com.protrainer10.R;

public class AdmAdapter extends RecyclerView.Adapter<AdmAdapter.MyViewHolder>
{
        /**
         * Index i of this array fills row i; it must be non-null whenever rows are counted,
         * because getItemCount reads its length directly.
         */
        private String[] lista;
        private String titulo;
        private Context mContexto;
        private LayoutInflater mLayoutInflater;
        private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;
        private SharedPreferences settings;

        public AdmAdapter(Context context, String[] list)
        {
            mContexto = context;
            lista = list;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The preferences are read again at every bind, so a change to sessionTutorial shows
            // at the next bind without rebuilding the adapter.
            settings = PreferenceManager.getDefaultSharedPreferences(context);

        }

        public void atualiza(String[] list)
        {

            lista = list;
            // The adapter does not know which entries differ, so every visible row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
            // only so the row XML's layout params apply.
            View v = mLayoutInflater.inflate(R.layout.view_adm, parent, false);
            MyViewHolder mVH = new MyViewHolder(v);

            return mVH;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position)
        {

            // With "sessionTutorial" at 0, no row gets its title set, so each row shows the
            // layout's own text or whatever a recycled holder last held. Unset counts as 1, the
            // value MainActivity sets.
            int tutorial = settings.getInt("sessionTutorial", 1);
            if (tutorial != 0) { holder.txtTitulo.setText(lista[position]);}


        }

        @Override
        public int getItemCount() {
            return lista.length;
        }

        /**
         * Holders read this field when a tap happens, so the listener can be set or replaced after
         * rows already exist.
         */
        public void setmRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r)
        {
            mRecyclerViewOnClickListenerHack = r;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public TextView txtTitulo;

            public MyViewHolder(View itemView) {
                super(itemView);
                txtTitulo = itemView.findViewById(R.id.txtTituloAdm);

                // The holder is its own listener; the position is looked up at tap time, so a
                // recycled holder reports the row it shows now.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (mRecyclerViewOnClickListenerHack != null)
                {
                    mRecyclerViewOnClickListenerHack.onClickListener(v, getPosition());
                }

            }
        }
}
