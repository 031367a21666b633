/*
 * Reads and writes the FOTOS_TB table through DataBaseHelper, and each method opens its own
 * database connection and closes it before returning. selectFotos fetches the rows for a set of
 * ids, using one bound placeholder per id. pegaUltimoId fetches the row with the highest id,
 * insertFoto adds a row and deletaFotos empties the table.
 */
package app.michael.com.protrainer10.Extras;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import app.michael.com.protrainer10.Model.Fotos;

public class funcoesDB {

    private Context mContexto;
    public funcoesDB(Context contexto){
        mContexto = contexto;
    }

    /**
     * The result length is the number of matching rows, not id_fotos.length. Ids missing from the
     * table are skipped, and the order follows the cursor rather than the input. An empty id_fotos
     * makes separaID_fotos throw.
     */
    public Fotos[] selectFotos(String[] id_fotos) throws Exception{
        DataBaseHelper helper = new DataBaseHelper(mContexto);
        SQLiteDatabase db = helper.getReadableDatabase();
        //select onde id_foto esteja dentro dos id fotos passados (um marcador ? por id, separados por ,)
        String[] marcadores = new String[id_fotos.length];
        Arrays.fill(marcadores, "?");
        String consulta = "SELECT ID_FOTO, FOTO FROM FOTOS_TB WHERE ID_FOTO IN ("+separaID_fotos(marcadores)+")";

        Cursor c = db.rawQuery(consulta, id_fotos);
        c.moveToFirst();

        Fotos[] fotos = new Fotos[c.getCount()];

        for (int i = 0; i < fotos.length; i++) {
            fotos[i] = new Fotos();
            fotos[i].setId_foto(c.getInt(c.getColumnIndex("ID_FOTO")));
            fotos[i].setFoto(c.getString(c.getColumnIndex("FOTO")));
            c.moveToNext();
        }
        db.close();
        if (c != null) {
            c.close();
        }

        return fotos;
    }

    /**
     * When the table has no rows, moveToFirst returns false and the returned Fotos keeps id 0.
     */
    public Fotos pegaUltimoId() throws Exception{
        Fotos fotos = new Fotos();
        DataBaseHelper helper = new DataBaseHelper(mContexto);
        SQLiteDatabase db = helper.getReadableDatabase();
        //select da foto com o maior id (ultima inserida)
        String consulta = "SELECT ID_FOTO, FOTO FROM FOTOS_TB ORDER BY ID_FOTO DESC LIMIT 1";

        Cursor c = db.rawQuery(consulta, null);
        fotos.setId_foto(0);
        fotos.setFoto("");
        if (c.moveToFirst()) {
            fotos.setId_foto(c.getInt(c.getColumnIndex("ID_FOTO")));
            fotos.setFoto(c.getString(c.getColumnIndex("FOTO")));
        }
        db.close();

        if (c != null) {
            c.close();
        }

        return fotos;
    }


    public boolean deletaFotos(){
        DataBaseHelper helper = new DataBaseHelper(mContexto);
        SQLiteDatabase db = helper.getWritableDatabase();
        // With an empty where clause the delete covers every row. The result is true only if at
        // least one row was removed, so an already empty table gives false.
        boolean apagou = (db.delete("FOTOS_TB", "", null)>0) ? true: false;
        db.close();
        return apagou;
    }


    public long insertFoto( Fotos dados ) throws Exception{

        DataBaseHelper helper = new DataBaseHelper(mContexto);
        SQLiteDatabase sqlLite= helper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("ID_FOTO", dados.getId_foto());
        content.put("FOTO", dados.getFoto());
        // Returns the new row id, or -1 if the insert fails, for example when ID_FOTO repeats an
        // existing primary key.
        long id = sqlLite.insert("FOTOS_TB", null, content);
        sqlLite.close();
        return id;
    }

    public String separaID_fotos( String[] id_fotos){
        String retorno = "";
        for (int i = 0; i<id_fotos.length;i++){
            retorno += id_fotos[i]+",";
        }
        // Joins the elements by adding a comma after each one and cutting off the last:
        // {"?","?","?"} builds "?,?,?," and returns "?,?,?". With an empty array, substring(0, -1)
        // throws.
        return retorno.substring(0,retorno.length()-1);
    }



}
