/*
 * Lists students from a JSONArray of JSON objects and shows each one's photo, name and a status
 * line built from the ativo, atestado and assinou flags. Photos are fetched from funcoesDB by
 * id_foto as Base64 text and decoded to bitmaps, both when a row is bound and in the enlarged
 * dialog that opens when the photo is tapped. Row taps, long presses and touches go to the
 * listener set by setmRecyclerViewOnClickListenerHack. The parsed values live in adapter fields
 * that each bind or photo tap overwrites, so they hold only the entry processed last.
 */
package app.michael.com.protrainer10.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class AlunosAdapter extends RecyclerView.Adapter<AlunosAdapter.MyViewHolder>
{
        private JSONArray arrayAlunos;
        private Context mContexto;
        private LayoutInflater mLayoutInflater;
        private SharedPreferences settings;
        private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;
        /**
         * These are scratch fields shared by onBindViewHolder and clickFoto, not per-row state;
         * each parse overwrites them.
         */
        private JSONObject objectAluno;
        private Integer id_foto;
        private Integer atestado;
        private Integer ativo;
        private String nome;
        private Integer id_aluno;
        private Integer assinou;
        private Integer id_atuAluno;
        private String textoPendente;
        /**
         * Default text color of txtSituacao, captured in each holder's constructor; active rows
         * set it back after a recycled row showed the red "Inativo".
         */
        int  colorOriginal;

        public AlunosAdapter(Context context, JSONArray jsonArray)
        {
            mContexto = context;
            arrayAlunos = jsonArray;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            settings = PreferenceManager.getDefaultSharedPreferences(context);
        }

        /**
         * Accepts null, which getItemCount turns into an empty list, and rebinds every row.
         */
        public void atualiza(JSONArray jsonArray)
        {

            arrayAlunos = jsonArray;
            notifyDataSetChanged();

        }

        /**
         * Returns the same array instance the adapter reads, so a caller's changes to it show at
         * the next bind.
         */
        public JSONArray getJsonArray()
        {

            return arrayAlunos;

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mLayoutInflater.inflate(R.layout.view_alunos, parent, false);
            MyViewHolder mVH = new MyViewHolder(v);
            return mVH;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position)
        {
            funcoesDB db;
            // Unset counts as 1, the value MainActivity sets.
            int tutorial = settings.getInt("sessionTutorial", 1);
            // With sessionTutorial at 0 only positions 0 and 1 are filled; other rows keep
            // whatever their layout or a recycled holder shows.
            if (tutorial != 0 || position == 0 || position == 1)
            {
                if (arrayAlunos != null ) {

                    try {
                        // Each entry is fetched as a string and parsed again; a missing key throws
                        // JSONException, which is caught below before any view of the row has been
                        // changed.
                        objectAluno = new JSONObject(arrayAlunos.getString(position));
                        assinou = Integer.parseInt(objectAluno.get("assinou").toString());
                        atestado = Integer.parseInt(objectAluno.get("atestado").toString());
                        ativo = Integer.parseInt(objectAluno.get("ativo").toString());
                        id_aluno = Integer.parseInt(objectAluno.get("id_aluno").toString());
                        id_atuAluno = Integer.parseInt(objectAluno.get("id_atuAluno").toString());
                        id_foto = Integer.parseInt(objectAluno.get("id_foto").toString());
                        nome = objectAluno.get("nome").toString();

                        // The placeholder is set first, so a recycled holder never keeps another
                        // student's photo when id_foto is 0 or the lookup fails.
                        holder.imgFoto.setImageResource(R.drawable.no_foto_100x100);
                        if (id_foto > 0)
                        {
                            db = new funcoesDB(mContexto);
                            try
                            {
                                // Uses the first record selectFotos returns for this id and
                                // Base64-decodes its photo text; any exception is swallowed and
                                // the placeholder stays.
                                byte[] alunoImagemData = Base64.decode(db.selectFotos(new String[]{"" + id_foto})[0].getFoto(), Base64.DEFAULT);
                                Bitmap bmpFoto = BitmapFactory.decodeByteArray(alunoImagemData, 0, alunoImagemData.length);

                                holder.imgFoto.setImageBitmap(bmpFoto);
                            }
                            catch (Exception e){}

                        }

                        //---- Atribui as informações dos ALUNOS ---//
                        holder.txtNomeAluno.setText(nome);

                        // An inactive student shows red "Inativo" whatever the atestado and
                        // assinou flags hold.
                        if (ativo == 0)
                        {
                            holder.txtSituacao.setText("Inativo");
                            holder.txtSituacao.setTextColor(Color.RED);
                            holder.txtSituacao.setTextSize(11);
                        }
                        else
                        {
                            holder.txtSituacao.setTextColor(colorOriginal);
                            holder.txtSituacao.setTextSize(11);
                            // Worked cases: atestado 0 and assinou 0 give "Pendente: Falta
                            // atestado | Falta assinatura"; atestado 1 and assinou 0 give
                            // "Pendente: Falta assinatura"; both 1 give "Cadastro completo";
                            // atestado 1 and assinou 1 is the only complete case.
                            textoPendente = "Pendente: ";
                            if (atestado == 1 && assinou == 1)
                            {
                                textoPendente = "Cadastro completo";
                            }
                            else if (atestado == 0)
                            {
                                textoPendente += "Falta atestado";
                                if (assinou == 0)
                                {
                                    textoPendente += " | Falta assinatura";
                                }
                            }
                            else
                            {
                                if (assinou == 0)
                                {
                                    textoPendente += "Falta assinatura";
                                }
                            }

                            holder.txtSituacao.setText(textoPendente);
                        }

                    } catch (JSONException e) {
                    }
                }
            }


        }

        @Override
        public int getItemCount() {
            // A null array yields zero rows instead of being read.
            if (arrayAlunos == null) { return 0; }
            else { return arrayAlunos.length(); }
        }

        public void setmRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r)
        {
            mRecyclerViewOnClickListenerHack = r;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
        {
            public TextView txtNomeAluno;
            public TextView txtSituacao;
            public ImageView imgFoto;

            public MyViewHolder(View itemView) {
                super(itemView);
                txtNomeAluno = itemView.findViewById(R.id.txtNomeAlunoCadastro);
                txtSituacao = itemView.findViewById(R.id.txtSituacaoAluno);
                // Read before anything recolors the view, so it is the layout's own color.
                colorOriginal = txtSituacao.getCurrentTextColor();
                imgFoto = itemView.findViewById(R.id.imgFoto);
                // Tapping the photo opens the enlarged view; the position is read at tap time so
                // recycling does not matter.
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
                itemView.setOnLongClickListener(this);
                itemView.setOnTouchListener(this);
            }

            /**
             * Parses the entry at position again and loads its photo into a view_image dialog; the
             * dialog is shown only when id_foto > 0 and the lookup and decode do not throw, so
             * tapping a student with no photo shows nothing.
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
                // Requested before show, because window features must be requested before the
                // dialog creates its content.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                try
                {

                    ImageView imgFoto   = dialogLayout.findViewById(R.id.imgFoto);
                    objectAluno         = new JSONObject(arrayAlunos.getString(position));
                    id_foto             = Integer.parseInt(objectAluno.get("id_foto").toString());
                    imgFoto.setImageResource(R.drawable.no_foto_100x100);

                    if (id_foto > 0)
                    {
                        funcoesDB db = new funcoesDB(mContexto);
                        try
                        {
                            byte[] alunoImagemData = Base64.decode(db.selectFotos(new String[]{"" + String.valueOf(id_foto)})[0].getFoto(), Base64.DEFAULT);
                            Bitmap bmpFoto = BitmapFactory.decodeByteArray(alunoImagemData, 0, alunoImagemData.length);

                            imgFoto.setImageBitmap(bmpFoto);
                            dialog.show();
                        }
                        catch (Exception e){}

                    }

                }
                catch (JSONException e)
                {

                }
            }

            @Override
            public void onClick(View v)
            {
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
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (mRecyclerViewOnClickListenerHack != null)
                {
                    mRecyclerViewOnClickListenerHack.onTouchClickListener(v, event);
                }
                // Returning false leaves the touch unconsumed, so click and long-click detection
                // still run after the listener sees the event.
                return false;
            }
        }
}
