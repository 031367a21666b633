/*
 * Lists tutorial videos in a RecyclerView, one row per element of the JSON array, with zero rows
 * when the array is null. Each bind reads a stored tutorial setting and parses the element. It
 * then fills in the title, the description and a picture that is either a default drawable or a
 * bitmap decoded from base64 text. Each row's holder forwards click, long-click and touch events
 * to the listener given through the setter, if one is set. atualiza swaps the array and refreshes
 * every row.
 */
package app.michael.com.protrainer10.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.michael.com.protrainer10.Interfaces.RecyclerViewOnClickListenerHack;
import app.michael.com.protrainer10.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.MyViewHolder> {
    private JSONArray arrayVideos;
    private Context mContexto;
    /**
     * Optional; every holder event checks it for null before forwarding, so rows work with no
     * listener set.
     */
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;
    private LayoutInflater mLayoutInflater;
    /**
     * Per-bind scratch values, overwritten on each onBindViewHolder call and not tied to any one
     * row.
     */
    private JSONObject objectVideo;
    private String titulo, descricao;
    private String imagem64;
    private SharedPreferences settings;

    public TutorialAdapter (Context c, JSONArray videos){
        this.mContexto=c;
        this.arrayVideos = videos;
        this.mLayoutInflater = (LayoutInflater)
                c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = PreferenceManager.getDefaultSharedPreferences(c);
    }

    public void atualiza(JSONArray videos) {
        this.arrayVideos = videos;
        this.notifyDataSetChanged();
    }
    public JSONArray getJsonArray() {
        return this.arrayVideos;
    }

    @Override
    public TutorialAdapter.MyViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType){
        View v= mLayoutInflater.inflate(R.layout.view_tutorial, viewGroup, false);
        TutorialAdapter.MyViewHolder mVH = new MyViewHolder(v);
        return mVH;
    }

    @Override
    public void onBindViewHolder (TutorialAdapter.MyViewHolder myViewHolder, int position){
        // Read on every bind, so a change to the preference takes effect as rows are rebound.
        // Unset counts as 1, the value MainActivity sets.
        int tutorial = settings.getInt("sessionTutorial", 1);

        // Until the tutorial session is set, only the first two items are filled in
        if ((tutorial==0) && (position!=0) && (position!=1)) return;

        // Rows skipped by the check above return with the holder untouched, so a recycled holder
        // keeps the text and picture of whatever item it last showed.
        if (this.arrayVideos!=null){
            try {
                imagem64 = "";
                // All three keys are read before any view is touched, so a missing key or
                // unreadable element throws into the catch and leaves the row's text and picture
                // as they were.
                objectVideo= new JSONObject(this.arrayVideos.getString(position));
                titulo = objectVideo.get("titulo").toString();
                descricao = objectVideo.get("descricao").toString();
                imagem64 = objectVideo.get("foto").toString();

                myViewHolder.txtDescricao.setText(descricao);
                myViewHolder.txtTitulo.setText(titulo);
                // The default picture goes in first, so a row without a photo never keeps a bitmap
                // from an item this holder showed before.
                myViewHolder.imgVideo.setImageResource(R.drawable.imagem_video);

                if (!imagem64.isEmpty()) {
                    // decode the base64 video image sent in the JSON
                    byte[] imagemVideo = Base64.decode(imagem64, Base64.DEFAULT);
                    // decodeByteArray yields null for bytes that are not an image, and
                    // setImageBitmap(null) then clears the default picture.
                    Bitmap bmpFoto = BitmapFactory.decodeByteArray(imagemVideo, 0, imagemVideo.length);
                    myViewHolder.imgVideo.setImageBitmap(bmpFoto);
                }
            } catch (JSONException e) {

            }
        }

    }

    @Override
    public int getItemCount(){
        return (arrayVideos ==null) ? 0 : arrayVideos.length();
    }

    public class MyViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        public TextView txtTitulo;
        public TextView txtDescricao;
        public ImageView imgVideo;

        public MyViewHolder (View itemView){
            super(itemView);
            txtTitulo = (TextView) itemView.findViewById(R.id.txtTitulo);
            txtDescricao = (TextView) itemView.findViewById(R.id.txtDescricao);
            imgVideo = (ImageView) itemView.findViewById(R.id.imgVideo);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);
        }
        @Override
        public void onClick(View v) {
            if(mRecyclerViewOnClickListenerHack!= null){
                // getPosition gives this holder's current position, which is the index the
                // listener receives.
                mRecyclerViewOnClickListenerHack.onClickListener(v, getPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mRecyclerViewOnClickListenerHack!= null){
                mRecyclerViewOnClickListenerHack.onLongClickListener(v, getPosition());
            }
            // Returning true consumes the long press, so the ordinary click does not also fire
            // afterwards.
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(mRecyclerViewOnClickListenerHack!= null){
                mRecyclerViewOnClickListenerHack.onTouchClickListener(v, event);
            }
            // Returning false lets the touch go on to the view's own click and long-click
            // handling.
            return false;
        }
    }

    public void setmRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r){
        mRecyclerViewOnClickListenerHack=r;
    }

}
