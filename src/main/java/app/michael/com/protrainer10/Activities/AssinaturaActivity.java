/*
 * Lets the user draw a signature on a DrawingView placed inside a pad layout and sends it back to
 * the caller as PNG bytes. Bytes passed in under "assinaturaImagem" are drawn, scaled to the view,
 * once the view has been laid out; with none, a guide line is drawn instead. Saving returns result
 * code 1 with new PNG bytes. The up arrow returns -99 with the bytes as they came in. Both results
 * use the extra "assinaturaImagemRetorno".
 */
package app.michael.com.protrainer10.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.michael.com.protrainer10.Extras.DrawingView;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.ByteArrayOutputStream;

public class AssinaturaActivity  extends AppCompatActivity{

    private Toolbar mToolbar;
    private CadastroAlunoActivity activity_aluno;
    private Bundle params;
    private Intent intent;
    private DrawingView mDrawingView;
    private LinearLayout mDrawingPad;
    private ImageView imgAssinatura;
    private float wid,hei;
    private byte[] assinaturaImagemData;
    private util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assinatura);
        util = new util();
        mToolbar = (Toolbar) findViewById(R.id.tb_main_aluno);
        mToolbar.setTitle("Cadastrar Aluno");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        intent = getIntent();
        params = intent.getExtras();
        // The extras must be present; the byte array may be null, meaning nothing was drawn
        // before.
        assinaturaImagemData = params.getByteArray("assinaturaImagem");

        mDrawingPad = (LinearLayout) findViewById(R.id.view_drawing_pad);
        mDrawingView = new DrawingView(this);
        mDrawingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDrawingPad.addView(mDrawingView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent local;
        if(item.getItemId()==android.R.id.home){
            local = new Intent();
            local.putExtra("assinaturaImagemRetorno",assinaturaImagemData);
            // Sends back the bytes as they came in, so leaving this way keeps the earlier
            // signature for the caller.
            setResult(-99,local);
            finish();
        }
        return true;
    }

    public void clickGravarAssinatura(View view){
        //Codigo de retorno 1
        Intent localReturn = new Intent();
        Bitmap bitmap_tmp = mDrawingView.getmBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap_tmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        assinaturaImagemData = stream.toByteArray();
        localReturn.putExtra("assinaturaImagemRetorno",assinaturaImagemData);
        setResult(1,localReturn);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizes are read here because views measure zero before layout. Only the first focus
        // after layout draws the stored bytes or the guide line; later focus changes keep the
        // strokes drawn since.
        if(wid>0){return;}
        wid = mDrawingPad.getWidth();
        hei = mDrawingPad.getHeight();
        if(assinaturaImagemData!=null){
            Bitmap bmpAssinatura = BitmapFactory.decodeByteArray(assinaturaImagemData, 0, assinaturaImagemData.length);
            int wd = mDrawingView.getWidth();
            int ht = mDrawingView.getHeight();
            // Stretches to the exact view size, so the aspect ratio can change; a 400×200 image in
            // an 800×300 view becomes 800×300.
            Bitmap b = Bitmap.createScaledBitmap(bmpAssinatura,wd,ht,false);
            mDrawingView.setmBitmap(b);
        }else{
            mDrawingView.desenhaLinha(wid,hei);
        }
    }

    public void clickApagar(View view){
        // Uses the pad size saved on first focus; before that, both values are still 0.
        mDrawingView.apagaAssinatura(wid,hei);
    }
}
