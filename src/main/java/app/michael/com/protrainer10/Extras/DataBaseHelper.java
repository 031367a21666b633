package app.michael.com.protrainer10.Extras;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper for the local database "ProTrainer". It holds only the FOTOS_TB table.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    //classe de criação do banco de dados local

    private Context mContexto;
    //Ao alterar a versão sera excluida tudo no database e recrirar em onCreate

    private static final int DATABASE_VERSION = 2;

    /**
     * The table has two columns: ID_FOTO as the integer primary key and FOTO as text. Any column
     * change here only reaches existing installs if DATABASE_VERSION is raised.
     */
    private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE FOTOS_TB ( " +
                    "ID_FOTO INTEGER PRIMARY KEY, " +
                    " FOTO TEXT);";

    DataBaseHelper(Context context) {
        //Atribui os valores para database
        super(context, "ProTrainer", null, DATABASE_VERSION);
        //Atribui o valor do contexto a uma variavel vinculada a classe
        this.mContexto = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        //ao criar o DB ele cria o DICTIONARY_TABLE_CREATE
        db.execSQL(DICTIONARY_TABLE_CREATE);
    }

    /**
     * Every version change drops FOTOS_TB and rebuilds it empty, so all stored photos are lost. No
     * data is carried over between versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Exclui a tabela atual (se houver)
        db.execSQL("DROP TABLE IF EXISTS FOTOS_TB");
        //chama onCreate para recriar a tabela deletada
        onCreate(db);
    }

}
