/*
 * Checks the video tutorials tab of MainActivity against the three tutorials the ApiServer stub
 * serves. After a company login, it switches the ViewPager to that tab and waits for the list to
 * hold three rows. It then checks each row's title, description and thumbnail. Finally it clicks
 * the second row and expects MainActivity to start a VIEW intent for that tutorial's URL.
 */
package app.michael.com.protrainer10.Fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import app.michael.com.protrainer10.ComServidor;
import app.michael.com.protrainer10.MainActivity;
import app.michael.com.protrainer10.R;

/** The video tutorials tab of MainActivity. */
public class TutorialFragmentTest extends ComServidor {

    @Test
    public void listaOsVideosEAbreOEscolhido() throws Exception {
        empresaLogada("Academia Forte", "dono@forte.example", "segredo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.vp_tabs)).setCurrentItem(3, false);
        final RecyclerView lista = (RecyclerView) main.findViewById(R.id.rv_listTutorial);
        aguarda(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getChildCount() == 3;
            }
        });

        // Title and description for each row, in the order the server lists the tutorials.
        String[][] videos = {
                {"Primeiros passos", "Cadastre professores, aulas e o primeiro aluno"},
                {"Cadastro de alunos", "Dados, foto, aulas, questionário e assinatura"},
                {"Mensalidades", "Abrir o mês e registrar pagamentos e ausências"}};
        for (int i = 0; i < videos.length; i++) {
            View linha = lista.getChildAt(i);
            assertEquals(videos[i][0], ((TextView) linha.findViewById(R.id.txtTitulo)).getText().toString());
            assertEquals(videos[i][1], ((TextView) linha.findViewById(R.id.txtDescricao)).getText().toString());
            ImageView miniatura = (ImageView) linha.findViewById(R.id.imgVideo);
            // Robolectric records the resource id a drawable was built from, so this checks which
            // image the thumbnail shows, not only that one is set.
            assertEquals(R.drawable.imagem_video, shadowOf(miniatura.getDrawable()).getCreatedFromResId());
        }

        // Row 1 is "Cadastro de alunos", so the started intent must carry that tutorial's URL.
        lista.getChildAt(1).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://videos.example/tutorial/alunos", video.getDataString());
    }
}
