/*
 * Holds one message in two forms: as named header fields plus a data block, and as the flat byte
 * buffer buf_dat. act_bufdat copies the fields into the buffer and act_param copies them back.
 * After one side changes, the matching call must run before the other side is read. init0 clears
 * everything, while init_dat clears only the data and repacks.
 */
package com.elronix.Clickgest_Mobile;

public class Tipdat {
		
		/**
		 * Codes are chars while accio and pfp are bytes; each code is an ASCII letter or digit, so
		 * it fits in a byte unchanged.
		 */
		interface T_ACCIO {
			char ERROR_INICIAL = 'z' ;
			char CARGA_FORZADA = '1';
			char CARGA_TODAS   = '2';
			char REBRE_FITXER  = '3';   
			char CARGA_DOC     = '4';
			char ABRE_APLI     = '5';
			char ENVIA_DOC     = '6';
			char BORRA_DOC     = '7';
			char INCORPORA_DOC = '8';
			char COPIA_DOC     = '9';
			char ENVIA_MAIL    = 'A';
		}	
		
		interface T_PFP {
			char PROCES_TEXTOS      = 'a';
			char FULL_CALCUL        = 'b';
			char IMPRESION_DIRECTA_TEXTO = 'd';
			char LECTURA_ESCRITURA_ABRIR = 'W';
			char LECTURA_ESCRITURA  = 'w';
			char SOLO_LECTURA_ABRIR = 'R';
			char SOLO_LECTURA       = 'r';
			char GUARDA_FICHERO     = 'f';
			char GUARDA_FICHERO_ABRIR = 'g';
			char IMPRESION_DIRECTA  = 'c';
			char GENERAR_REPORT     = 'i';
			char TEST_REPORT		= 'I';
		}
		/**
		 * buf_dat layout: fixe through dbg at 0-5, filler 6-20, idioma 21-22, codpant 23-32, ver
		 * 33-35, chks 36-43, ctrli 44-46, ctrltb 47-49, dat 50-8210; act_bufdat never writes bytes
		 * 8211-8299.
		 */
		public byte fixe;
		public byte salvp,tipmens,accio,pfp,dbg;
		public byte filler[]=new byte[15],idioma[]=new byte[2],codpant[]=new byte[10];
		public byte ver[]=new byte[3],chks[]=new byte[8],ctrli[]=new byte[3],ctrltb[]=new byte[3];
		public byte dat[]=new byte[8161];
		public byte buf_dat[]=new byte[8300];
		Tipdat() {
			init0();
		}
		/**
		 * Returns the index of the first zero byte, or 8300 if there is none, so a zero fixe gives
		 * 0 and any zero header byte cuts the count short.
		 */
		public int length() {
			int i=0;
			while (i<8300 && buf_dat[i]!=0) i++;
			return i;
		}
		// packs the header fields and the data into buf_dat
		public void act_bufdat() {
			int i;
			buf_dat[0]=fixe;buf_dat[1]=salvp;buf_dat[2]=tipmens;buf_dat[3]=accio;buf_dat[4]=pfp;buf_dat[5]=dbg;
			for (i=0;i<15;i++) buf_dat[6+i]=filler[i];
			for (i=0;i<2;i++)  buf_dat[21+i]=idioma[i];
			for (i=0;i<10;i++) buf_dat[23+i]=codpant[i];
			for (i=0;i<3;i++)  buf_dat[33+i]=ver[i];
			for (i=0;i<8;i++)  buf_dat[36+i]=chks[i];
			for (i=0;i<3;i++)  {buf_dat[44+i]=ctrli[i];buf_dat[47+i]=ctrltb[i];}
			for (i=0;i<8161;i++)  buf_dat[50+i]=dat[i];
		}
		// unpacks buf_dat into the header fields and the data
		public void act_param() {
			int i;
			fixe=buf_dat[0];salvp=buf_dat[1];tipmens=buf_dat[2]; accio=buf_dat[3];pfp=buf_dat[4];dbg=buf_dat[5];
			for (i=0;i<15;i++) filler[i]=buf_dat[6+i];
			for (i=0;i<2;i++)  idioma[i]=buf_dat[21+i];
			for (i=0;i<10;i++) codpant[i]=buf_dat[23+i];
			for (i=0;i<3;i++)  ver[i]=buf_dat[33+i];
			for (i=0;i<8;i++)  chks[i]=buf_dat[36+i];
			for (i=0;i<3;i++) {ctrli[i]=buf_dat[44+i];ctrltb[i]=buf_dat[47+i];}
			for (i=0;i<8161;i++) dat[i]=buf_dat[50+i];
		}
		/**
		 * Zeroes the buffer and then unpacks it, leaving every header field and all of dat at
		 * zero.
		 */
		public void init0() {
			int i;
			for (i=0;i<8300;i++) buf_dat[i]=0;
			act_param();
		}
		/**
		 * Zeroes dat and repacks, so buf_dat also picks up the current header fields.
		 */
		public void init_dat() {
			int i;
			for (i=0;i<8161;i++) dat[i]=0;
			act_bufdat();
		}
}
