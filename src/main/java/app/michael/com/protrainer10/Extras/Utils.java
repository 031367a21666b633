package app.michael.com.protrainer10.Extras;

import java.text.Normalizer;

public class Utils {

    //remove os acentos, ex: "José" -> "Jose"
    public static String removerAcentos(String texto) {
        // NFD splits each accented letter into its base letter plus combining marks, which the
        // regex then deletes.
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
