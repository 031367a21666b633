/*
 * Tests a student's questionnaire and signature. CadastroAlunoActivity's save yields the Intent
 * for QuestionarioActivity, which opens AssinaturaActivity for a finger-drawn signature. Each
 * activity is built apart, so results travel back by hand through receiveResult. The saved answers
 * and PNG are then checked on the server, in the extras of a second questionnaire intent and in
 * the student list. The second test draws over an earlier white signature with native graphics and
 * checks that the stroke survives a loss of focus.
 */
package app.michael.com.protrainer10.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import app.michael.com.protrainer10.ComAlunos;
import app.michael.com.protrainer10.Fragments.AlunosFragment;
import app.michael.com.protrainer10.R;

/** The health questionnaire and the signature, opened by the student form after a save. */
public class QuestionarioActivityTest extends ComAlunos {

    private static boolean marcada(QuestionarioActivity q, int id) {
        return ((CheckBox) q.findViewById(id)).isChecked();
    }

    @Test
    public void respostasEAssinaturaGravadasVoltamEAListaMostraAssinado() throws Exception {
        logada();
        int id = aluno("Duda", "Atestado", 1, "dataAtestado", "31/12/2099");
        CadastroAlunoActivity form = formulario(id);
        Intent paraQuestionario = grava(form);
        QuestionarioActivity q = Robolectric.buildActivity(QuestionarioActivity.class, paraQuestionario).setup().get();

        // Q1 (heart) asks which problem
        assertFalse(visivel(q, R.id.txtProblemaCardiaco));
        q.findViewById(R.id.chkQ1).performClick();
        assertTrue(visivel(q, R.id.txtProblemaCardiaco));
        escreve(q, R.id.txtProblemaCardiaco, "Arritmia");
        // Q1 and Q4 are the only boxes checked, which gives the 1|0|0|1 pattern expected on the
        // server.
        q.findViewById(R.id.chkQ4).performClick();

        // The signature, drawn with a finger
        clica(q, "Assinar");
        Intent paraAssinatura = shadowOf(q).getNextStartedActivity();
        AssinaturaActivity assinatura = Robolectric.buildActivity(AssinaturaActivity.class, paraAssinatura).setup().get();
        View bloco = ((LinearLayout) assinatura.findViewById(R.id.view_drawing_pad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        int[] acoes = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < acoes.length; i++) {
            // Four events 20 ms apart trace x 20, 60, 100, 140, with y alternating 60, 90, 60, 90,
            // since i % 2 * 30 is 0 or 30.
            bloco.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, acoes[i], 20 + i * 40, 60 + i % 2 * 30, 0));
        }
        clica(assinatura, "Gravar");
        // The signature's result code and intent are handed to the questionnaire as
        // onActivityResult would receive them.
        shadowOf(q).receiveResult(paraAssinatura, shadowOf(assinatura).getResultCode(), shadowOf(assinatura).getResultIntent());
        assertTrue(((ImageView) q.findViewById(R.id.imgAssinatura)).getDrawable() != null);

        clica(q, "Gravar");
        // q must be finishing once esperaTarefas returns.
        esperaTarefas();
        assertTrue(q.isFinishing());
        shadowOf(form).receiveResult(paraQuestionario, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());
        assertTrue(form.isFinishing());
        JSONObject duda = doServidor(id);
        // Fields are joined with |: the problem text, then questions 1 to 4, with only 1 and 4
        // set.
        assertEquals("Arritmia|1|0|0|1", campos(duda, "problemaCardiaco", "questao1", "questao2", "questao3", "questao4"));
        byte[] png = Base64.decode(duda.getString("assinaturaImagem"), Base64.DEFAULT);
        Bitmap gravada = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The stored signature decodes to a 560x256 bitmap.
        assertEquals("560x256", gravada.getWidth() + "x" + gravada.getHeight());

        // Opened again, the form hands the answers and the signature back to the questionnaire
        Intent deNovo = grava(formulario(id));
        assertTrue(deNovo.getBooleanExtra("quest1", false) && deNovo.getBooleanExtra("quest4", false));
        // The default is true, so a missing quest2 extra would fail here as well as a true one.
        assertFalse(deNovo.getBooleanExtra("quest2", true));
        // The signature must come back as the exact bytes stored on the server.
        assertArrayEquals(png, deNovo.getByteArrayExtra("assinaturaImagem"));
        QuestionarioActivity q2 = Robolectric.buildActivity(QuestionarioActivity.class, deNovo).setup().get();
        assertTrue(marcada(q2, R.id.chkQ1) && marcada(q2, R.id.chkQ4) && !marcada(q2, R.id.chkQ7));
        assertEquals("Arritmia", texto(q2, R.id.txtProblemaCardiaco));
        assertTrue(visivel(q2, R.id.txtProblemaCardiaco));
        assertTrue(((ImageView) q2.findViewById(R.id.imgAssinatura)).getDrawable() != null);

        AlunosFragment f = abreAlunos();
        esperaLinhas(f, 1);
        // With answers and signature saved, the student row reports the record as complete.
        assertEquals("Duda / Cadastro completo", texto(f, 0));
    }

    /**
     * NATIVE graphics mode gives bitmaps real pixels, which the final getPixel check needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tracosFicamQuandoOFocoVolta() throws Exception {
        ByteArrayOutputStream antiga = new ByteArrayOutputStream();
        // A white 560x256 PNG is passed as the earlier signature, so any dark pixel afterwards
        // comes from the new stroke.
        Bitmap branca = Bitmap.createBitmap(560, 256, Bitmap.Config.ARGB_8888);
        branca.eraseColor(Color.WHITE);
        branca.compress(Bitmap.CompressFormat.PNG, 100, antiga);
        Intent abre = new Intent(RuntimeEnvironment.getApplication(), AssinaturaActivity.class).putExtra("assinaturaImagem", antiga.toByteArray());
        ActivityController<AssinaturaActivity> c = Robolectric.buildActivity(AssinaturaActivity.class, abre).setup().windowFocusChanged(true);
        View bloco = ((LinearLayout) c.get().findViewById(R.id.view_drawing_pad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        int[] acoes = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < acoes.length; i++) {
            // Three events draw from x 20 through 80 to 140 along y 100.
            bloco.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, acoes[i], 20 + i * 60, 100, 0));
        }
        // A dialog takes the focus and gives it back
        c.windowFocusChanged(false).windowFocusChanged(true);
        clica(c.get(), "Gravar");
        byte[] png = shadowOf(c.get()).getResultIntent().getByteArrayExtra("assinaturaImagemRetorno");
        // (80, 100) is the stroke's middle point; white has red 255, so a red value under 128
        // shows the line was kept after focus returned.
        assertTrue(Color.red(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(80, 100)) < 128);
    }
}
