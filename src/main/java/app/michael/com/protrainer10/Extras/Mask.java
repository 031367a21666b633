package app.michael.com.protrainer10.Extras;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input mask for an EditText: each '#' in the mask takes the next digit typed, the other
 * characters are written between the digits, e.g. "(##)#####-####" or "##/##/####".
 */
public class Mask {

    public static TextWatcher insert(final String mask, final EditText campo) {
        return new TextWatcher() {
            private boolean atualizando;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText triggers afterTextChanged again. The flag stops that inner call from
                // formatting a second time.
                if (atualizando) {
                    return;
                }
                String formatado = aplica(mask, s.toString());
                // Rewriting only when the text differs prevents a setText loop on text that is
                // already formatted.
                if (!formatado.equals(s.toString())) {
                    atualizando = true;
                    campo.setText(formatado);
                    // The cursor always goes to the end, even after an edit in the middle.
                    campo.setSelection(formatado.length());
                    atualizando = false;
                }
            }
        };
    }

    //monta o texto: so os digitos, encaixados na mascara
    static String aplica(String mask, String texto) {
        // Literals are rebuilt on every call. Output stops at the last digit, so "1203" with
        // "##/##/####" gives "12/03", a trailing separator is dropped, and digits beyond the mask
        // are discarded.
        String digitos = texto.replaceAll("[^0-9]", "");
        StringBuilder sb = new StringBuilder();
        int d = 0;
        for (int i = 0; i < mask.length() && d < digitos.length(); i++) {
            char c = mask.charAt(i);
            if (c == '#') {
                sb.append(digitos.charAt(d++));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
