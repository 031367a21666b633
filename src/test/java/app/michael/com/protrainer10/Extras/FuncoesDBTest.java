/*
 * Checks funcoesDB's photo cache under Robolectric: an empty table reports id 0, a repeated id is
 * refused, and a lookup by several ids returns only the stored ones.
 */
package app.michael.com.protrainer10.Extras;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.michael.com.protrainer10.Model.Fotos;

/** The local photo cache: FOTOS_TB through funcoesDB. */
@RunWith(RobolectricTestRunner.class)
public class FuncoesDBTest {

    @Test
    public void cacheGuardaFotosPorIdSemRepetir() throws Exception {
        funcoesDB db = new funcoesDB(RuntimeEnvironment.getApplication());
        // With no rows, pegaUltimoId still returns a Fotos, with id 0.
        assertEquals(0, db.pegaUltimoId().getId_foto());

        db.insertFoto(new Fotos(3, "tres"));
        db.insertFoto(new Fotos(7, "sete"));
        // Id 3 is already stored, so this insert returns -1 and leaves "tres" in place.
        assertEquals(-1, db.insertFoto(new Fotos(3, "outra")));
        // 7 is the highest id stored.
        assertEquals(7, db.pegaUltimoId().getId_foto());

        // Id 5 was never stored, so the lookup yields one row: id 3 with its first text.
        Fotos[] fotos = db.selectFotos(new String[]{"3", "5"});
        assertEquals(1, fotos.length);
        assertEquals(3, fotos[0].getId_foto());
        assertEquals("tres", fotos[0].getFoto());
    }
}
