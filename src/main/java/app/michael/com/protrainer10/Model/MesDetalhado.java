/*
 * Plain holder for one month's summary figures: the month and year, an open-month id, a count of
 * students overall and one each for overdue, pending, paid and absent, and the ids id_atuPag and
 * id_atuMes. Every field has a getter and a setter with no validation, so callers fill the object
 * field by field.
 */
package app.michael.com.protrainer10.Model;

public class MesDetalhado {

    /**
     * All fields are primitive ints, so any field whose setter is never called reads as 0.
     */
    private int id_mesAberto;
    private int mes;
    private int ano;
    /**
     * The class does not tie this total to the four status counts below; each is set separately.
     */
    private int qtd_alunos;
    private int qtd_vencidos;
    private int qtd_pendentes;
    private int qtd_pagos;
    private int qtd_ausentes;
    private int id_atuPag;
    private int id_atuMes;


    public int getId_mesAberto() {
        return id_mesAberto;
    }
    public int getMes() {
        return mes;
    }
    public int getAno() {
        return ano;
    }
    public int getQtd_alunos() {
        return qtd_alunos;
    }
    public int getQtd_vencidos() {
        return qtd_vencidos;
    }
    public int getQtd_pendentes() {
        return qtd_pendentes;
    }
    public int getQtd_pagos() {
        return qtd_pagos;
    }
    public int getQtd_ausentes() {
        return qtd_ausentes;
    }
    public int getId_atuPag() {return id_atuPag;}
    public int getId_atuMes() {return id_atuMes;}


    public void setId_mesAberto(int _id_mesAberto) {
        id_mesAberto = _id_mesAberto;
    }
    public void setMes(int _mes) {
        mes = _mes;
    }
    public void setAno(int _ano) {
        ano = _ano;
    }
    public void setQtd_alunos(int _qtd_alunos) {qtd_alunos = _qtd_alunos;
    }
    public void setQtd_vencidos(int _qtd_vencidos) {
        qtd_vencidos = _qtd_vencidos;
    }
    public void setQtd_pendentes(int _qtd_pendentes) {
        qtd_pendentes = _qtd_pendentes;
    }
    public void setQtd_pagos(int _qtd_pagos) {
        qtd_pagos = _qtd_pagos;
    }
    public void setQtd_ausentes(int _qtd_ausentes) {
        qtd_ausentes = _qtd_ausentes;
    }
    public void setId_atuPag(int _id_atuPag) {id_atuPag = _id_atuPag;}
    public void setId_atuMes(int _id_atuMes) {
        id_atuMes = _id_atuMes;
    }
}
