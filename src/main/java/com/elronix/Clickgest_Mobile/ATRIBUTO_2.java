package com.elronix.Clickgest_Mobile;

/**
 * Most values are character codes ('0' is 48, 'A' is 65). FVERDFLBLANC and FVERDFLBLANC2 are plain
 * numbers 150 and 151, above every code used here.
 */
interface ATRIBUTO_2
{
	 final int NORMAL		= '0';
	 final int FVERDLNEGRE	= '2';	// Fuente Verde sobre letras negras
	 final int FBLANCLNEGRE	= '3';	// Fuente Blanco
	 final int FDEGRAGRIS	= '4';	// Degradado de Gris
	 final int FBLAULBLANC	= '5';	// Azul oscuro con letras blanca
	 final int FFONSLLILA	= '6';	// Font azul oscuro con letras Lila
	 final int FMORATLNEGRE	= '7';	// Fuente Morat sobre letras Negras
	 final int FGRIS2LNEGRE	= '8';	// Fuente Gris fuerte sobre letras Negras
	 final int FVERDFLBLANC = 150;	// Fuente Verde fuerte con letras blancas
	 final int FVERDFLBLANC2= 151;	// Fuente Verde fuerte con letras blancas
	 final int COLORFONS	= '9';	// o Fons de color
	 final int FGROCLNEG	= 'B';	// ] Camps Grans amb
	 final int FGROCLVER	= 'E';	// ] Diferents
	 final int FROSALNEG	= 'C';	// ] Colors
	 final int FROSALVER	= 'F';	// ]
	 final int FVERDCLNEG	= 'A';	// ]
	 final int FVERDCLVER	= 'D';	// ]
	 final int FLILALNEG	= 'G';	// ]
	 final int FLILALVER	= 'I';	// ]
	 final int FBLANCLVER	= 'H';	// ]
}
