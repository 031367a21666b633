/*
 * Lets the user pick a gallery photo and pan or zoom it in a TouchImageView, then crops the
 * visible area to a centred square, scales it to 250 px wide and JPEG-compresses it until it is at
 * most 9000 bytes. The gallery opens from onCreate, and request code 2 comes back through
 * onActivityResult, which loads the picked file into the view. clickGravar stores the Base64 text
 * in default SharedPreferences under "sessionImagemAluno". clickCancelar and clickGravar both
 * return result code 3, with "gravou" set to 0 or 1 so the caller knows whether a new image was
 * written.
 */
package app.michael.com.protrainer10.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import app.michael.com.protrainer10.Extras.TouchImageView;
import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.io.ByteArrayOutputStream;

public class EditImagemActivity extends AppCompatActivity {

    //region ATRIBUTOS
    private TouchImageView imgFotoEdit;
    /**
     * Used only for the generic error alert in msgErro.
     */
    private util util;
    private Toolbar mToolbar;
    //endregion

    //region ONCREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_imagem);
        util = new util();

        imgFotoEdit = (TouchImageView) findViewById(R.id.imgFotoEdit);

        imgFotoEdit.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove() {
                imgFotoEdit.getScrollPosition();
                imgFotoEdit.getZoomedRect();
                imgFotoEdit.getCurrentZoom();
                imgFotoEdit.isZoomed();
            }
        });

        //MONTA ACTIONBAR
        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Ajustar Imagem");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);

        //Carrega settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.getString("sessionImagemAluno", "");
        // The picker opens right away, so the screen's first content is whatever onActivityResult
        // loads.
        abreGaleria();
    }
    //endregion

    //region ATIVA GALERIA
    public void abreGaleria(){
        // This request code must match case 2 in onActivityResult, or the picked image is never
        // loaded.
        int RESULT_LOAD_IMG = 2;
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
    }
    //endregion

    //region RETORNO
    @Override
    protected void onActivityResult(int codigoTela, int resultado, Intent intent) {
        super.onActivityResult(codigoTela, resultado, intent);
        try {
            switch (codigoTela) {
                case 2: //GALERIA
                    //IMPORTA IMAGEM DA GALERIA
                    if((resultado == RESULT_OK) && (null != intent)){
                        Uri selectedImage = intent.getData();
                        // The DATA column gives a file path, which BitmapFactory.decodeFile below
                        // needs instead of the content Uri.
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        // Cria o cursor
                        Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        // Seleciona o indice da coluna
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // Retorna o caminho da imagem em String
                        String imgDecodableString = cursor.getString(columnIndex);
                        cursor.close();
                        // Define a imagem no ImageView
                        imgFotoEdit.setImageBitmap(BitmapFactory.decodeFile(imgDecodableString));
                    }
                    else{
                        // No setResult call happens on this path, so the caller gets the default
                        // RESULT_CANCELED rather than result code 3.
                        finish();
                        Toast.makeText(EditImagemActivity.this, "Nenhuma imagem foi selecionada",Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
        catch (Exception e) {
            // Any exception during the lookup or the decode lands here, and the view keeps its
            // previous image.
            msgErro();
        }
    }
    //endregion

    //region ERRO
    public void msgErro(){
        util.alertaMensagem("Ocorreu um erro tente novamente", "Atenção", this);
    }
    //endregion

    //region CANCELAR
    public void clickCancelar(View view) {
        // Result code 3 with gravou 0 tells the caller that nothing was stored; the preferences
        // are left untouched.
        Intent intent = new Intent();
        intent.putExtra("gravou", 0);
        setResult(3, intent);
        finish();
    }
    //endregion

    //region GRAVAR
    public void clickGravar(View view) {
        Intent intent = new Intent();

        Bitmap original = ((BitmapDrawable)imgFotoEdit.getDrawable()).getBitmap();

        //Crop
        RectF rect = imgFotoEdit.getZoomedRect();

        // The zoomed rect is multiplied by the bitmap size, so it is treated as fractions of the
        // image: left 0.25 on an 800 px wide image gives l = 200.
        int l = (int)( rect.left * (float)original.getWidth());
        int t = (int)( rect.top * (float)original.getHeight());
        int r = (int)( rect.right * (float)original.getWidth());
        int b = (int)( rect.bottom * (float)original.getHeight());

        //Quadrado
        r -= l;
        b -= t;
        if (r > b){
            l += (r-b)/2;
            r = b;
        }
        else{
            t += (b-r)/2;
            b = r;
        }

        // Copies just the square region, so the result is r by b pixels starting at (l,t).
        Bitmap imagem = Bitmap.createBitmap(original, l, t, r, b);

        //Scaling
        int minimumWidthDesired = 250;
        float originalWidth = imagem.getWidth();
        float originalHeight = imagem.getHeight();
        float bounding = minimumWidthDesired;

        // Width is fixed at 250 and height follows the aspect ratio; a square crop of 400x400
        // gives 250x250.
        int xNewSize = Math.round(bounding);
        int yNewSize = Math.round(bounding * (originalHeight / originalWidth));

        // With filter false the scaling uses no bilinear filtering.
        imagem = Bitmap.createScaledBitmap(imagem, xNewSize, yNewSize, false);

        //Monta Imagem
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int qualidade = 100;
        imagem.compress(Bitmap.CompressFormat.JPEG, qualidade, stream);

        //Reduz a qualidade até chegar em 9kb(ou menos)
        int tamanho = stream.size();
        // Each pass lowers quality by one and recompresses into a fresh stream, so the size is
        // that of a single encoding; if quality 100 gives 14000 bytes, 99, 98 and so on are tried
        // until 9000 or fewer.
        while(tamanho > 9000) {
            qualidade -= 1;
            stream = new ByteArrayOutputStream();
            imagem.compress(Bitmap.CompressFormat.JPEG, qualidade, stream);
            tamanho = stream.size();
        }

        byte[] imagemData = stream.toByteArray();

        intent.putExtra("gravou", 1);
        // The result goes on this same intent before finish, so gravou 1 reaches the caller.
        setResult(3, intent);

        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the stored
        // preference value.
        String imagemDataString = Base64.encodeToString( imagemData, Base64.NO_WRAP);

        //Grava sessao
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("sessionImagemAluno", imagemDataString);
        // apply writes to disk in the background; this is the key that onCreate also reads.
        edit.apply();

        finish();
    }
    //endregion

    //region TROCAR IMAGENS
    public void clickImagens(View view) {
        // Picking again goes through the same onActivityResult path and replaces the image being
        // edited.
        abreGaleria();
    }
    //endregion

}
