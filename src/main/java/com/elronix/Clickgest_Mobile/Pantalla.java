package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * One screen: its camps parsed from a Tipdat buffer, the grid layouts if any, and the camp that
 * receives the tab.
 */
public class Pantalla {

	Main mparent;								//!<Referència a la classe principal
	String codpant;								//!<Codi de la subpantalla
	ArrayList<Camp> camp_list=new ArrayList<Camp>();	//!<Llista de camps
	boolean hasgrid;							//!<Indicador de si conté graella
	TableLayout gridLayout;						//!<Layout de la graella (si existeix)
	TableLayout headergridLayout;				//!<Layout de la capcelera de graella (si existeix)
	int camptab;							//!<Camp receptor del tabulador

	//!Creador
	Pantalla(Main mainact) {
		mparent=mainact;
		hasgrid=false;
	}

	//!Monta la pantalla amb dades guardades en el Tipdat
	void dattopant(Tipdat tipdat) {
		int i;					//Index del dat
		int cod=1;				//Codi dels camps
		boolean at1_forcat;		//Forçat
		int j;					//index auxiliar
		String content=new String("");		//Contingut del camp
		camp_list=new ArrayList<Camp>();									//Borra la llista de camps
		// Camps start at byte 50 and run until a 0 or -1 byte (255 as signed byte) or the buffer
		// end; each is attr1, attr2, then content up to the next delimiter.
		for(i=50;i<tipdat.buf_dat.length && tipdat.buf_dat[i]!=-1 && tipdat.buf_dat[i]!=0;i++) {		//Recorre els camps del dat
			at1_forcat=false;											//Inicialitza el forçat
			int at1=tipdat.buf_dat[i];	//Agafa el caràcter del primer atribut
			// Attribute values above 111 carry the forced flag as +64, e.g. 113 becomes 49 with
			// forced set.
			if(at1>111) {				//Si té forçat
				at1_forcat=true;		//Activa el forçat
				at1=at1-64;				//Treu 64 de la lletra de l'atribut1
			}
			// Only 49 and 50 are kept; any other attribute1 becomes 48.
			if(at1==ATRIBUTO_1.DESHABIL || at1==ATRIBUTO_1.NOVISIBLE) {	//Test de visualització normal
			}
			else {						//Si no
				at1=ATRIBUTO_1.NORMAL;					//Canvia per la nova posició
			}
			i++; 						//Següent caràcter
			int at2=tipdat.buf_dat[i];	//Agafa el caràcter del segon atribut
			i++;						//Següent caràcter
			// The delimiter is not skipped here, so the outer loop's i++ steps past it.
			for(j=i;i<tipdat.buf_dat.length && tipdat.buf_dat[i]!=-1 && tipdat.buf_dat[i]!=0;i++){}	//Busca el fi dels camps de atribut
			try {
				content=new String(tipdat.buf_dat,j,i-j,"ISO-8859-1");			//Construeix el contingut en ISO
			}catch (UnsupportedEncodingException e) {e.printStackTrace();}
			// Codes are assigned 1, 2, 3... in buffer order; createview depends on codi-1 being
			// the list index.
			camp_list.add(new Camp(at1,at2,content,this,cod,at1_forcat));		//Afegeix el camp a la llista amb els capmps de tipus i contingut
			cod++;															//Següent camp
		}
		codpant=new String(tipdat.codpant);									//Agafa el codi de pantalla
		try {
			// ctrltb holds the tab target as ASCII digits; a non-numeric value falls back to 0.
			camptab=Integer.parseInt(new String(mparent.comunicador.tipdat.ctrltb,"ISO-8859-1"));
		} catch (NumberFormatException e) {
			camptab=0;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	//Agafa el camp receptor de tabulador
		// The grid layouts are cleared and rebuilt only when createview meets an 'S' camp.
		gridLayout=null;
		headergridLayout=null;
	}

	//!Passa el contingut de la pantalla al Tipdat
	void panttodat(Tipdat tipdat) {
		int i=0;									//Index del dat
		int cod=1;									//Codi dels camps
		byte[] contg=null;							//Conversio del camp
		// camptab is written as three ASCII digits, e.g. 57 becomes "057"; values above 999 lose
		// their higher digits.
		tipdat.ctrltb[0]=(byte)((camptab/100)%10+48);
		tipdat.ctrltb[1]=(byte)((camptab/10)%10+48);
		tipdat.ctrltb[2]=(byte)(camptab%10+48);		//Camp receptor del TAB
		ListIterator<Camp> listit=camp_list.listIterator();			//Llista del camps
		tipdat.init_dat();											//Inicialitza el dat
		// The bound is checked only per camp, so a camp that does not fit in dat overruns it.
		while(listit.hasNext() && i<tipdat.dat.length) {							//Recorre els camps
			Camp camp=listit.next();								//Referència al camp actual
			// Forced camps get +64 back, reversing the decoding in dattopant.
			if(camp.atribut1_forcat)									//Si el camp té posat el forçat
				tipdat.dat[i]=(byte)(camp.atribut1+64);					//Afegeix el forçat a l'atribut1
			else														//Si no
				tipdat.dat[i]=(byte)camp.atribut1;						//Afegeix l'atribut1
			i++;														//Seguent atribut
			tipdat.dat[i]=(byte)camp.atribut2;							//Afegeix el segon atribut
			i++;														//Seguent atribut
			try {contg=camp.contingut.getBytes("ISO-8859-1");}catch (UnsupportedEncodingException e) {e.printStackTrace();}	//Agafa el contingut en Iso
			for(int j=0;j<contg.length;j=j+1){							//Recorre el contingut
				tipdat.dat[i]=contg[j];									//Afegeix el contingut al dat
				i++;													//Seguent caràcter
			}
			// Each camp ends with 255, read back as -1 by the parsers.
			tipdat.dat[i]=(byte)255;									//Delimitador final de camp
			i++;														//Seguent caràcter
			// Codes are renumbered to match list position after the write.
			camp.codi=cod;												//Actualitza el codi de camp
			cod++;														//Següent codi
		}
		// Zero fill marks the end of camps for the parsers.
		for(;i<tipdat.dat.length;i++) {									//Omple amb 0 el resta del buffer
			tipdat.dat[i]=0;
		}
		tipdat.act_bufdat();											//Actualitza el buffer
	}
	
	//!Refresca els dagots amb el contingut del dagot rebut del servidor
	void reload_dattopant(Tipdat tipdat) {
		int i;								//Index del dat
		int itcamp=0;						//Iterador dels camps
		int j;								//index auxiliar
		String content=new String("");		//Contingut del camp
		Camp camp;							//Camp auxiliar
		// Updates existing camps in place by position, adding new ones only when the buffer has
		// more camps; surplus camps in the list are kept.
		for(i=50;i<tipdat.buf_dat.length && tipdat.buf_dat[i]!=-1 && tipdat.buf_dat[i]!=0;) {		//Recorre els camps del dat
			if(itcamp<camp_list.size())
				camp=camp_list.get(itcamp);
			else {												//Afegeix i agafa el camp
				camp=new Camp(ATRIBUTO_1.NORMAL,ATRIBUTO_2.NORMAL,"",this,itcamp+1,false);
				camp_list.add(camp);
			}
			camp.atribut1=tipdat.buf_dat[i];		//Agafa el caràcter del primer atribut
			if(camp.atribut1>111) {					//Si té forçat
				camp.atribut1=camp.atribut1-64;		//Treu 64 de la lletra de l'atribut1
				camp.atribut1_forcat=true;			//Activa el forçat
			}
			else camp.atribut1_forcat=false;		//Treu el forçat
			if(camp.atribut1==ATRIBUTO_1.DESHABIL || camp.atribut1==ATRIBUTO_1.NOVISIBLE) {	//Test de visualització normal
			}
			else {						//Si no
				camp.atribut1=ATRIBUTO_1.NORMAL;		//Canvia per la nova posició
			}
			i++; 						//Següent caràcter
			camp.atribut2=tipdat.buf_dat[i];	//Agafa el caràcter del segon atribut
			i++;						//Següent caràcter
			for(j=i;i<tipdat.buf_dat.length && tipdat.buf_dat[i]!=-1 && tipdat.buf_dat[i]!=0;i++){}	//Busca el fi dels camps de atribut
			try {
				content=new String(tipdat.buf_dat,j,i-j,"ISO-8859-1");		//Construeix el contingut en ISO
			}catch (UnsupportedEncodingException e) {e.printStackTrace();}
			// Unlike dattopant, i is advanced here explicitly since this loop has no increment
			// clause.
			i++;						//Següent caràcter
			camp.contingut=new String(content);	//Afegeix el contingut al camp
			itcamp++;					//Següent camp		
		}
		try {
			camptab=Integer.parseInt(new String(mparent.comunicador.tipdat.ctrltb,"ISO-8859-1"));
		} catch (NumberFormatException e) {
			camptab=0;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	//Agafa el camp receptor de tabulador
	}

	//!Crea la vista del camp actual
	void createview(int pcodi,Context context) {
		// pcodi is 1-based; it must be between 1 and the camp count.
		Camp camp=(camp_list.get(pcodi-1));
		if(!camp.graph)
			camp.objview=null;
		else {
			switch(camp.tipo) {
			case 'B':
				camp.objview=new ButtonRask(context,camp);
				break;
			case 'C':
				switch(camp.conten) {
				case 'X':
					camp.objview=new EditTextRask_Alfanumeric(context,camp);
					break;
				case '0':
					camp.objview=new EditTextRask_Integer(context,camp);
					break;
				case 'C':
					camp.objview=new EditTextRask_Password(context,camp);
					break;
				case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':	
					camp.objview=new EditTextRask_Decimal(context,camp);
					break;
				case 'F':
					camp.objview=new EditTextRask_Date(context,camp);
					break;
				case 'E':
					camp.objview=new EditTextRask_Mail(context,camp);
					break;
				case 'T':
					camp.objview=new EditTextRask_Telefon(context,camp);
					break;
				}
				break;
			case 'H':
				camp.objview=new ImageButtonRask(context,camp);
				break;
			case 'I':
				camp.objview=new TableRowRask(context,camp);
				// gridLayout must already exist, so an 'S' camp has to come before any 'I' rows.
				gridLayout.addView(camp.objview);
			    camp.objview.setOnClickListener(new View.OnClickListener() {
			    	@Override public void onClick(View v) {
			    		((TableRowRask) v).clickAction();
			    	}
			    });
				break;
			case 'K':
				camp.objview=new CheckBoxRask(context,camp);
				break;
			case 'M':
				camp.objview=new MenuRowRask(context,camp);
				break;
			case 'N':
				camp.objview=new PestanyaRask(context,camp);
				break;
			case 'P':
				camp.objview=null;
				break;
			case 'S':
				this.gridLayout=new TableLayout(context);
				this.headergridLayout=new TableLayout(context);
				TableRowRask rowh=new TableRowRask(context,camp);
				hasgrid=true;
				rowh.setBackgroundResource(R.drawable.drawtableheaderrask);
				headergridLayout.addView(rowh);
				camp.objview=rowh;
				break;
			case 'T':
				// Camps 4, 2, 3, 19 and 20 of type 'T' get fixed plain TextViews instead of
				// TextViewRask.
				if(camp.codi==4) {
					TextView tv=new TextView(context);
					tv.setGravity(Gravity.RIGHT);
					tv.setTextColor(Color.WHITE);
					tv.setBackgroundColor(Color.rgb(0,153,206));
					camp.objview=tv;
				}
				else if(camp.codi==2 || camp.codi==3 || camp.codi==19 || camp.codi==20) {
					TextView tv=new TextView(context);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mparent.getResources().getDimension(R.dimen.sizetextMedium));
					camp.objview=tv;
				}
				else {
					camp.objview=new TextViewRask(context,camp);
				}
				break;
			case 'U':
				camp.objview=null;
				break;
			case 'X':
				camp.objview=new EditTextRask_Long(context,camp);
				break;
			}
			// Attribute1 50 means created but hidden.
			if(camp.objview!=null && camp.atribut1==ATRIBUTO_1.NOVISIBLE)
				camp.objview.setVisibility(View.GONE);
		}
	}

}
