/*
 * Character codes for element types, separate from G_CONTEN.
 */
package com.elronix.Clickgest_Mobile;

interface G_TIPO 
{
	/**
	 * 'C' here is not the same as G_CONTEN.ALFANUMERIC, which is 'X'.
	 */
	public static final char ALFANUMERIC = 'C';
	public static final char BUTTON      = 'B';
	public static final char BUTTON_TOOLS= 'H';
	public static final char LIST_HEADER = 'S';
	public static final char WINDOW      = 'P';
	public static final char TABS        = 'N';
	public static final char LIST_ROW    = 'I';
	public static final char LONG_TEXT   = 'X';
	public static final char TEXT        = 'T';
	public static final char CHECKBOX    = 'K';
	public static final char NOVISIBLE   = 'U';
    public static final char MENU        = 'M';
}
