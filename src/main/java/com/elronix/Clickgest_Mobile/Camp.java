package com.elronix.Clickgest_Mobile;

import android.view.View;

/**
 * One screen field: its position, label, attributes, contents and the view built for it. Fields
 * are linked in tab order through next_tab and prev_tab.
 */
public class Camp {

    int ctrl;                   //Bit Control Camp
    int codi;                   //Codi
    int tab;                   //Orden TAB
    int posy1, posx1, posy2, posx2;         //Posicio camp i label
    char tipo;            	//Local/Global
    char conten;          	//Contingut: tipus de camp o decimals
    char edit;            	//Editable o Solo lectura
    /**
     * Label of up to 15 chars. new String(etiq) keeps the unused zero slots.
     */
    char[] etiq = new char[15];
    char posetq;          	//Posicio label
    char signo;			//Especifica si tindra signo o no
    int numdig;
    public int atribut1;		//Atribut 1 del Camp
    public int atribut2;		//Atribut 2 del Camp
    boolean atribut1_forcat;
    boolean graph;
    public String contingut;	//Contingut del Camp
    public View objview;		//View objecte associat

    //Camps anterior i seguent en l'ordre de tabulacio
    public Camp next_tab;
    public Camp prev_tab;

    int pest;
    boolean valid, grid, buttongrid, headergrid, headerbtool, btool;
    Pantalla mparent;

    Camp(int atr1, int atr2, String content, Pantalla pant, int cod, boolean at1_forcat)
    {
        for (int i = 0; i < 15; i++) etiq[i] = 0;
        // The char casts keep only the low 16 bits of each attribute.
        atribut1 = (char) atr1; atribut2 = (char) atr2; contingut = new String(content); atribut1_forcat = at1_forcat;
        codi = cod; graph = false; grid = false; buttongrid = false; headergrid = false; headerbtool = false; btool = false; valid = true;
        this.mparent = pant;
        next_tab = null; prev_tab = null;
    }

    Camp() {
        for (int i = 0; i < 15; i++) etiq[i] = 0;
        atribut1 = ATRIBUTO_1.NORMAL; atribut2 = ATRIBUTO_2.NORMAL; contingut = new String(""); atribut1_forcat = false; graph = false; grid = false; buttongrid = false; headergrid = false; headerbtool = false; btool = false; valid = true;
        this.mparent = null;
        next_tab = null; prev_tab = null;
    }

    public boolean isValid() {
        // objview must be set before this is called. The match is on the exact class, so a view of
        // any other class returns valid.
        if (objview.getClass() == EditTextRask.class || objview.getClass() == EditTextRask_Alfanumeric.class  || objview.getClass() == EditTextRask_Date.class || objview.getClass() == EditTextRask_Decimal.class || objview.getClass() == EditTextRask_Integer.class|| objview.getClass() == EditTextRask_Password.class) {
            return ((EditTextRask)objview).validate();
        }
        else return valid;
    }
}
