/*
 * Shows a grid of months across several years: each row pairs a month name from mesesExtenso with
 * a year slot, so the row count is the number of names times the number of years. Rows start as
 * "Mês Fechado" with the colored circles hidden, and they show per-month student counts once
 * atualiza supplies a MesDetalhado array indexed by row position. Row clicks and long clicks go to
 * the listener set by setmRecyclerViewOnClickListenerHack, along with the adapter position.
 */
package app.michael.com.protrainer10.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.michael.com.protrainer10.Interfaces.RecyclerViewOnClickListenerHack;
import app.michael.com.protrainer10.Model.MesDetalhado;
import app.michael.com.protrainer10.R;

import java.util.List;

import org.json.JSONArray;

public class MesesAdapter extends RecyclerView.Adapter<MesesAdapter.MyViewHolder>
{
        /**
         * Kept by reference, so addListItem also changes the list the caller passed in.
         */
        private List<String> mesesExtenso;
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private SharedPreferences settings;
        /**
         * Only its length is used, as the number of year slots.
         */
        private String[] anos;
        private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;
        /**
         * Indexed directly by adapter position; it is null until atualiza runs, and a null entry
         * means that row has no details.
         */
        private MesDetalhado[] mDetalhadoList;

        /**
         * arInfoMeses is not stored; month details arrive later through atualiza.
         */
        public MesesAdapter(Context context, List<String> list, String[] listaAnos, JSONArray arInfoMeses)
        {
            mContext        = context;
            mesesExtenso    = list;
            anos            = listaAnos;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            settings        = PreferenceManager.getDefaultSharedPreferences(context);

        }

        /**
         * The list is changed in place. The row count is names times years, so one added name adds
         * one row per year, and each of them is announced at its place in its year.
         */
        public void addListItem(String mes, int position)
        {

            mesesExtenso.add(position, mes);
            for (int x = 0 ; x < anos.length ; x++){
                notifyItemInserted(x * mesesExtenso.size() + position);
            }

        }

        public void atualiza(MesDetalhado[] listaMesDetalhado)
        {

            // Every row is rebound, so rows change from "Mês Fechado" to counts wherever the new
            // array has an entry.
            mDetalhadoList = listaMesDetalhado;
            notifyDataSetChanged();

        }

        public void setmRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r)
        {
            mRecyclerViewOnClickListenerHack = r;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {

            View v = mLayoutInflater.inflate(R.layout.fragment_view_mes, parent, false);
            MyViewHolder mVH = new MyViewHolder(v);

            return mVH;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position)
        {
            // The month name index is the position modulo 12; for example, position 14 gives index
            // 2, so the rows assume twelve names per year.
            int itemMes = position % 12, itemMeses = position % 12;
            int itemAno = (int) Math.ceil(position / 12);
                itemAno -= 1;

            // Unset counts as 1, the value MainActivity sets.
            int tutorial = settings.getInt("sessionTutorial", 1);
            // With sessionTutorial at 0 only rows with month index 0, 1 or 2 are filled, for
            // example positions 0–2 and 12–14.
            if (tutorial != 0 || itemMes == 0 || itemMeses == 1 || itemMeses == 2)
            {
                // Every field is reset before details are applied, so a recycled holder does not
                // keep counts from another month.
                holder.txtTituloMes.setText(mesesExtenso.get(itemMes).toString());
                holder.txtAlunos.setText("Mês Fechado");
                holder.txtVencidos.setText("");
                holder.txtPendentes.setText("");
                holder.txtPagos.setText("");
                holder.txtAusentes.setText("");

                holder.circuloVermelho.setVisibility(View.GONE);
                holder.circuloAmarelo.setVisibility(View.GONE);
                holder.circuloVerde.setVisibility(View.GONE);
                holder.circuloCinza.setVisibility(View.GONE);

                // Counts show only when an entry exists at this exact position; once set, the
                // array must have at least getItemCount entries, because the position indexes it
                // directly.
                if (mDetalhadoList != null && mDetalhadoList[position] != null)
                {
                    // Example: getQtd_alunos of 10 shows "10 Alunos:".
                    holder.txtAlunos.setText(mDetalhadoList[position].getQtd_alunos() + " Alunos:");
                    holder.txtVencidos.setText(mDetalhadoList[position].getQtd_vencidos() + " Vencidos");
                    holder.txtPendentes.setText(mDetalhadoList[position].getQtd_pendentes() + " Pendentes");
                    holder.txtPagos.setText(mDetalhadoList[position].getQtd_pagos() + " Pagos");
                    holder.txtAusentes.setText(mDetalhadoList[position].getQtd_ausentes() + " Ausentes");

                    holder.circuloVermelho.setVisibility(View.VISIBLE);
                    holder.circuloAmarelo.setVisibility(View.VISIBLE);
                    holder.circuloVerde.setVisibility(View.VISIBLE);
                    holder.circuloCinza.setVisibility(View.VISIBLE);
                }
            }


        }

        @Override
        public int getItemCount() {
            // Example: 12 names and 3 years give 36 rows.
            return mesesExtenso.size() * anos.length;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            public TextView txtTituloMes;
            public TextView txtAlunos;
            public TextView txtVencidos;
            public TextView txtPendentes;
            public TextView txtPagos;
            public TextView txtAusentes;
            public ImageView circuloVermelho;
            public ImageView circuloAmarelo;
            public ImageView circuloVerde;
            public ImageView circuloCinza;

            public MyViewHolder(View itemView)
            {
                super(itemView);
                txtTituloMes            = itemView.findViewById(R.id.txtTituloMes);
                txtAlunos               = itemView.findViewById(R.id.txtAlunos);
                txtVencidos             = itemView.findViewById(R.id.txtVencidos);
                txtPendentes            = itemView.findViewById(R.id.txtPendentes);
                txtPagos                = itemView.findViewById(R.id.txtPagos);
                txtAusentes             = itemView.findViewById(R.id.txtAusentes);
                circuloVermelho         = itemView.findViewById(R.id.ivCirculoVermelho);
                circuloAmarelo          = itemView.findViewById(R.id.ivCirculoAmarelo);
                circuloVerde            = itemView.findViewById(R.id.ivCirculoVerde);
                circuloCinza            = itemView.findViewById(R.id.ivCirculoCinza);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (mRecyclerViewOnClickListenerHack != null)
                {
                    mRecyclerViewOnClickListenerHack.onClickListener(v, getPosition());
                }

            }

            @Override
            public boolean onLongClick(View v)
            {

                if (mRecyclerViewOnClickListenerHack != null) {
                    mRecyclerViewOnClickListenerHack.onLongClickListener(v, getPosition());
                }
                // Returning true consumes the long press, so no click follows it.
                return true;

            }
        }
}
