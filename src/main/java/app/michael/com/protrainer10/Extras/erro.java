/*
 * Holds shared Portuguese user-facing error messages as public static strings: connection failure,
 * generic error and page not found.
 */
package app.michael.com.protrainer10.Extras;

public class erro {

    public static String erro_conexao = "Erro de conexao, verifique sua internet e tente novamente";

    public static String erro_geral = "Ocorreu um erro, tente novamente";

    public static String erro_404 = "Ocorreu um erro, página não encontrada";

}
