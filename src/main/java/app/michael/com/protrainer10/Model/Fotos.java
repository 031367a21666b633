/*
 * Holds one photo record, an integer id and a string, filled either by the two-argument
 * constructor or by the setters after the empty constructor.
 */
package app.michael.com.protrainer10.Model;

public class Fotos {

    private int id_foto;
    private String foto;

    public Fotos(int idf, String f)
    {
        id_foto=idf;
        foto=f;
    }

    public Fotos() {

    }

    public int getId_foto() {
        return id_foto;
    }

    public String getFoto() {
        return foto;
    }

    public void setId_foto(int _id_foto) {
        id_foto = _id_foto;
    }

    public void setFoto(String _foto) {
        foto = _foto;
    }
}
