/*
 * Character codes for a field's first attribute, compared against Camp.atribut1.
 */
package com.elronix.Clickgest_Mobile;

interface ATRIBUTO_1 {
	final int NORMAL		= '0';
	final int DESHABIL		= '1';
	final int NOVISIBLE	 	= '2';
}
