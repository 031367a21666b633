/*
 * Tests the student photo flow from gallery to students list. Tapping the form's photo opens
 * EditImagemActivity, which sends an ACTION_PICK request that the test answers itself. Galeria is
 * registered under the "media" authority, so reading the picked content URI yields the path of a
 * temporary PNG. The 250×250 crop goes back to the form and is uploaded with the student. It is
 * then read back from the server's photo feed and from the students list.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.michael.com.protrainer10.ComAlunos;
import app.michael.com.protrainer10.Fragments.AlunosFragment;
import app.michael.com.protrainer10.R;

/** The student's photo: gallery pick, square crop in EditImagemActivity, saved with the student, shown in the list. */
public class EditImagemActivityTest extends ComAlunos {

    /**
     * Keeps the Intent that opened the editor, so the editor's result can be handed to the form
     * against that same request.
     */
    private Intent paraEditor;

    /** Opens the editor from the form's photo and answers its gallery request. */
    private EditImagemActivity escolheNaGaleria(CadastroAlunoActivity form, int resultado, Uri imagem) {
        form.findViewById(R.id.imgFoto).performClick();
        paraEditor = shadowOf(form).getNextStartedActivity();
        EditImagemActivity editor = Robolectric.buildActivity(EditImagemActivity.class, paraEditor).setup().get();
        Intent galeria = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        // The picked image travels as the result Intent's data. RESULT_CANCELED with a null URI
        // stands for no choice.
        shadowOf(editor).receiveResult(galeria, resultado, new Intent().setData(imagem));
        return editor;
    }

    @Test
    public void fotoDaGaleriaRecortadaQuadradaVaiComOAlunoEApareceNaLista() throws Exception {
        logada();
        CadastroAlunoActivity form = formulario(0);
        // 300x100: red, green and blue thirds; the visible square is the green middle
        int[] cores = new int[300 * 100];
        // i % 300 is the pixel's column: 0–99 red, 100–199 green, 200–299 blue. For example, i =
        // 450 gives column 150, which is green.
        for (int i = 0; i < cores.length; i++) cores[i] = i % 300 < 100 ? Color.RED : i % 300 < 200 ? Color.GREEN : Color.BLUE;
        File arquivo = File.createTempFile("galeria", ".png");
        FileOutputStream png = new FileOutputStream(arquivo);
        Bitmap.createBitmap(cores, 300, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        Robolectric.buildContentProvider(Galeria.class).create("media").get().caminho = arquivo.getPath();
        Uri imagem = Uri.parse("content://media/external/images/media/7");

        EditImagemActivity editor = escolheNaGaleria(form, Activity.RESULT_OK, imagem);
        // Before saving, the editor shows the whole 300-pixel-wide image.
        assertEquals(300, bitmap(editor.findViewById(R.id.imgFotoEdit)).getWidth());
        clica(editor, "Gravar");
        assertTrue(editor.isFinishing());
        shadowOf(form).receiveResult(paraEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Bitmap recorte = bitmap(form.findViewById(R.id.imgFoto));
        // The saved crop is 250×250. Its centre is strongly green with little red or blue, so it
        // came from the middle third. The thresholds leave room for colour blending during
        // scaling.
        assertEquals(250, recorte.getWidth());
        assertEquals(250, recorte.getHeight());
        int meio = recorte.getPixel(125, 125);
        assertTrue(Color.green(meio) > 200 && Color.red(meio) < 60 && Color.blue(meio) < 60);

        escreve(form, R.id.txtNome, "Bia");
        escreve(form, R.id.txtValor, "80,00");
        grava(form);
        // With ultimoID=0 the feed returns every photo. Exactly one is expected, and it decodes
        // from Base64 back to a 250-wide bitmap.
        JSONArray fotos = new JSONArray(chama("/api/Foto/getNovo?" + sessao() + "&ultimoID=0", null));
        assertEquals(1, fotos.length());
        byte[] enviada = Base64.decode(fotos.getJSONObject(0).getString("foto"), Base64.DEFAULT);
        assertEquals(250, BitmapFactory.decodeByteArray(enviada, 0, enviada.length).getWidth());

        AlunosFragment f = abreAlunos();
        esperaLinhas(f, 1);
        // The students list shows the same 250-wide photo in the first row.
        assertEquals(250, bitmap(linha(f, 0).findViewById(R.id.imgFoto)).getWidth());
    }

    @Test
    public void semImagemEscolhidaOuIlegivel() throws Exception {
        logada();
        CadastroAlunoActivity form = formulario(0);
        EditImagemActivity editor = escolheNaGaleria(form, Activity.RESULT_CANCELED, null);
        assertTrue(editor.isFinishing());
        // Cancelling the gallery closes the editor and shows a toast instead of an alert.
        assertEquals("Nenhuma imagem foi selecionada", ShadowToast.getTextOfLatestToast());

        editor = escolheNaGaleria(form, Activity.RESULT_OK, Uri.parse("content://media/external/images/media/8"));
        // A picked image that cannot be read keeps the editor open and shows the generic error
        // alert.
        assertFalse(editor.isFinishing());
        assertEquals("Ocorreu um erro tente novamente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The gallery's MediaStore: answers each image's DATA column with a file's path. */
    public static class Galeria extends ContentProvider {
        String caminho;

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] colunas, String selecao, String[] args, String ordem) {
            // The single row holds one value, so the caller must ask for exactly one column.
            // MatrixCursor requires each row to match the column count.
            MatrixCursor cursor = new MatrixCursor(colunas);
            cursor.addRow(new Object[]{caminho});
            return cursor;
        }

        /**
         * Only query is used by the flow. The other operations do nothing.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues valores) { return null; }
        public int delete(Uri uri, String selecao, String[] args) { return 0; }
        public int update(Uri uri, ContentValues valores, String selecao, String[] args) { return 0; }
    }
}
