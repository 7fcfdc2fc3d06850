/*
 * Character codes for label position and font or button size; several names share one value.
 */
package com.elronix.Clickgest_Mobile;

interface G_POSETQ 
{
	public static final char LEFT     = 'I';
	public static final char UP       = 'E';
	/**
	 * EditTextRask checks posetq against this 'N' to leave the label out.
	 */
	public static final char NO_VISIBLE    = 'N';
	public static final char FONT_LITTLE   = 'P';
	public static final char BUTTON_LITTLE = 'P';
	public static final char FONT_BIG      = 'G';
	public static final char BUTTON_BIG    = 'G';
	public static final char FONT_MEDIUM = 'M';
	public static final char BUTTON_MEDIUM = 'M';
}
