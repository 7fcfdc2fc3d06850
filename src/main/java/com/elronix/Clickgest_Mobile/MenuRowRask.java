package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal menu row (image then text) for a camp; the whole row acts as the click target.
 */
public class MenuRowRask extends LinearLayout {

	Camp mparent;								//!<Referència al camp pare
	TextView text;	   							//!<Objecte visual del text (TextView)
	ImageView image;    						//!<Objecte visual de la imatge (ImageView)

	//!Creador
	public MenuRowRask(Context context,Camp parent) {
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		mparent=parent;
		text= new TextView(context);
		image = new ImageView(context);
		// Same id scheme as the other widgets: 100000/200000/300000 plus the camp code for row,
		// text and image.
		this.setId(100000+mparent.codi);
		text.setId(200000+mparent.codi);
		image.setId(300000+mparent.codi);
		text.setGravity(Gravity.CENTER_VERTICAL);
		//Propietats de layout
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    lp.gravity = Gravity.CENTER_VERTICAL; 
		//Afegeix l'objetes al layout
	    this.addView(image, lp);
		this.addView(text, lp);

		// One line only, so long labels do not grow the row height.
		text.setMaxLines(1);
		text.setScrollContainer(true);

		//Quan es pitja la fila es marca com a premuda (mètode pre-click)
	    this.setOnTouchListener(new View.OnTouchListener() {
	    	// Returning false keeps normal click handling; this only shows the pressed state at
	    	// once.
	    	@Override public boolean onTouch(View v, MotionEvent event) {
	    		MenuRowRask.this.setPressed(true);
	    		return false;
	    	}          
	    });

	    //Metode al clikcar l'objete
	    this.setOnClickListener(new OnClickListener() {
	    	@Override public void onClick(View v) {
	    		((MenuRowRask) v).clickAction();
	    	}
	    });

	}

	//!Acció al fer click sobre l'objecte 
	public void clickAction() {
		// Unlike ImageButtonRask, this does not update camptab before passing control.
		mparent.mparent.mparent.control_pass_dades(mparent.codi);
	}

}
