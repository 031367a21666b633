/*
 * Lists students' monthly payment entries from a JSONArray of JSON objects, and each row shows a
 * photo, a name, a status icon and a line chosen from the pago, ausente, status and dias fields.
 * Photos are fetched from funcoesDB by id_foto and Base64-decoded, both when a row is bound and in
 * the enlarged dialog that clickFoto opens from the row's photo. Row taps go to the listener set
 * by setmRecyclerViewOnClickListenerHack. Parsed values live in adapter fields that every bind
 * overwrites, so they reflect only the entry processed last.
 */
package app.michael.com.protrainer10.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.michael.com.protrainer10.Extras.funcoesDB;
import app.michael.com.protrainer10.Interfaces.RecyclerViewOnClickListenerHack;
import app.michael.com.protrainer10.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagamentosAdapter extends RecyclerView.Adapter<PagamentosAdapter.MyViewHolder>
{
        /**
         * May be null, in which case getItemCount reports zero rows.
         */
        private JSONArray arrayPagamentos;
        private String dataPgto;
        private int pago;
        private int ausente;
        private String status;
        private Integer id_foto;
        private Integer dias;
        private String nome;
        /**
         * Scratch fields shared by onBindViewHolder and clickFoto, not per-row state.
         */
        private JSONObject objectPagamento;
        private Context mContexto;
        private LayoutInflater mLayoutInflater;
        private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;


        public PagamentosAdapter(Context context, JSONArray ja)
        {
            mContexto           = context;
            arrayPagamentos     = ja;
            mLayoutInflater     = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void atualiza(JSONArray jsonArray)
        {

            arrayPagamentos = jsonArray;
            notifyDataSetChanged();

        }

        /**
         * Returns the same instance the adapter reads, not a copy.
         */
        public JSONArray getJsonArray()
        {

            return arrayPagamentos;

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mLayoutInflater.inflate(R.layout.view_pagamentos_adapter, parent, false);
            MyViewHolder mVH = new MyViewHolder(v);

            return mVH;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position)
        {

                if (arrayPagamentos != null) {

                    try {
                        objectPagamento = new JSONObject(arrayPagamentos.getString(position));

                        // Cast directly to Integer, so these keys must hold JSON integers; any
                        // other type throws, and the generic catch below leaves the row's views
                        // unchanged.
                        ausente = (Integer) objectPagamento.get("ausente");
                        pago    = (Integer) objectPagamento.get("pago");
                        // An empty dias string counts as 0; any other value must parse as an
                        // integer.
                        dias    = objectPagamento.get("dias").toString().isEmpty() ? 0 : Integer.parseInt(objectPagamento.get("dias").toString());
                        status  = objectPagamento.get("status").toString();
                        dataPgto = objectPagamento.get("dataPagamento").toString();
                        id_foto = Integer.parseInt(objectPagamento.get("id_foto").toString());
                        nome = objectPagamento.get("nome").toString();

                        // The placeholder is set first, so a recycled holder does not keep another
                        // student's photo.
                        holder.imgFoto.setImageResource(R.drawable.no_foto_100x100);

                        //---- atribui a foto DO BANCO -----
                        if (id_foto > 0)
                        {
                            funcoesDB db = new funcoesDB(mContexto);
                            try
                            {
                                byte[] alunoImagemData = Base64.decode(db.selectFotos(new String[]{"" + id_foto})[0].getFoto(), Base64.DEFAULT);
                                Bitmap bmpAlunoFoto = BitmapFactory.decodeByteArray(alunoImagemData, 0, alunoImagemData.length);
                                holder.imgFoto.setImageBitmap(bmpAlunoFoto);
                            }catch (Exception e){}
                        }

                        //---- atribui a foto DO BANCO -----


                        holder.txtNomeAluno.setText(nome);

                        // Worked case: pago 0, ausente 0, status "pendente" and dias -5 show
                        // "Pendente. Vencimento em 5 dias"; any other status with dias 5 shows
                        // "Vencido há 5 dias".
                        if (pago == 0 && ausente == 0)
                        {
                            if ("pendente".equals(status))
                            {
                                holder.imgStatus.setImageResource(R.drawable.pendente50);
                                holder.txtStatusAluno.setText("Pendente. Vencimento em " + (dias*-1) + " dias");
                            }
                            else
                            {
                                holder.imgStatus.setImageResource(R.drawable.vencido50);
                                holder.txtStatusAluno.setText("Vencido há " + dias + " dias");
                            }
                        }
                        else
                        {
                            // pago 1 takes precedence over ausente; if neither flag is 1 and they
                            // are not both 0, neither icon nor text is set and the recycled
                            // holder's values remain.
                            if (pago == 1)
                            {
                                holder.imgStatus.setImageResource(R.drawable.pago50);
                                holder.txtStatusAluno.setText("Pagamento efetuado em " + dataPgto);
                            }
                            else if (ausente == 1)
                            {
                                holder.imgStatus.setImageResource(R.drawable.ausente50);
                                holder.txtStatusAluno.setText("Ausente neste mês");
                            }
                        }


                    } catch (JSONException e) {
                    } catch (Exception e) {

                        int i=0;
                        for (i+=1;;)
                        {
                            break;
                        }
                    }
                }



        }

        @Override
        public int getItemCount() {
            if (arrayPagamentos == null) { return 0; }
            else { return arrayPagamentos.length(); }
        }

        public void setmRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r)
        {
            mRecyclerViewOnClickListenerHack = r;
        }

        /**
         * Loads the photo of the entry at position into a view_image dialog; the dialog is shown
         * after both catches, so an entry with no photo, or one whose lookup fails, shows the
         * placeholder.
         */
        public void clickFoto(int position)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContexto);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });
            AlertDialog dialog = builder.create();
            LayoutInflater inflater = (LayoutInflater) mContexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.view_image, null);
            dialog.setView(dialogLayout);
            // Requested before show, because window features must be set before the dialog creates
            // its content.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            try
            {

                ImageView imgFoto   = dialogLayout.findViewById(R.id.imgFoto);
                objectPagamento         = new JSONObject(arrayPagamentos.getString(position));
                id_foto             = Integer.parseInt(objectPagamento.get("id_foto").toString());
                imgFoto.setImageResource(R.drawable.no_foto_100x100);

                if (id_foto > 0)
                {
                    funcoesDB db = new funcoesDB(mContexto);
                    try
                    {
                        // Uses the first record selectFotos returns for this id; any failure is
                        // swallowed and the placeholder stays.
                        byte[] alunoImagemData = Base64.decode(db.selectFotos(new String[]{"" + id_foto})[0].getFoto(), Base64.DEFAULT);
                        Bitmap bmpFoto = BitmapFactory.decodeByteArray(alunoImagemData, 0, alunoImagemData.length);

                        imgFoto.setImageBitmap(bmpFoto);
                    }
                    catch (Exception e){}

                }

            }
            catch (JSONException e)
            {

            }

            dialog.show();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public TextView txtNomeAluno;
            public TextView txtStatusAluno;
            public ImageView imgFoto;
            public ImageView imgStatus;


            public MyViewHolder(View itemView)
            {
                super(itemView);
                txtNomeAluno = itemView.findViewById(R.id.txtNomeAluno);
                txtStatusAluno = itemView.findViewById(R.id.txtStatusAluno);

                imgFoto = itemView.findViewById(R.id.imgFoto);
                imgStatus = itemView.findViewById(R.id.imgStatus);

                imgFoto = itemView.findViewById(R.id.imgFoto);
                // The position is read at tap time, so the dialog opens for the row the holder
                // shows now.
                imgFoto.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        int position = getPosition();
                        clickFoto(position);
                    }
                });

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                // With no listener set, row taps are ignored; the photo has its own listener set
                // above.
                if (mRecyclerViewOnClickListenerHack != null)
                {
                    mRecyclerViewOnClickListenerHack.onClickListener(v, getPosition());
                }

            }
        }
}
