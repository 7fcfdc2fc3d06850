package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Collapsible tab: a button header over a FlowLayout body that starts hidden and toggles on each
 * tap.
 */
public class PestanyaRask extends LinearLayout {

	Camp mparent;								//!<Referència al camp pare
	RelativeLayout pest;    					//!<Objecte visual de la pestanya (RelativeLayout)
	FlowLayout body;	   						//!<Objecte visual del dagot (FlowLayout)
	Button textv;								//!<Objecte botó (Button)

	//!Creador
	public PestanyaRask(Context context,Camp parent) {
		super(context);
		mparent=parent;
		pest= new RelativeLayout(context);
		textv = new Button(context);
		body = new FlowLayout(context);
		// Ids follow the 100000..400000 plus camp code scheme, one range per child view.
		this.setId(100000+mparent.codi);
		textv.setId(200000+mparent.codi);
		body.setId(300000+mparent.codi);
		pest.setId(400000+mparent.codi);
		this.setOrientation(LinearLayout.VERTICAL);
		//Dades del botó
		textv.setTextColor(Color.rgb(17, 17, 17));
		textv.setBackgroundResource(R.drawable.drawpestanyarask);
		textv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.sizetextMedium));
		textv.setText(new String(mparent.etiq));
		//Afegeix el botó al RelativeLayout de la pestanya
		pest.setBackgroundResource(R.drawable.drawpestanyalinerask);
		pest.addView(textv);
		pest.setPadding(20,5,5,0);
		//Propietats del dagot
		body.setBackgroundResource(R.drawable.drawpestanyaraskbody);
	    //Propietats de layout
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	    this.addView(pest,lp);
	    //Propietats de layout
	    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	    this.addView(body,lp1);
	    //Padding de la pestanya
	    this.setPadding(5,5,5,5);
	    //Pestanya Amagada
	    body.setVisibility(View.GONE);

	    //Metode de mostrar/amagar al picjar
	    textv.setOnClickListener(new OnClickListener() {
	    	@Override public void onClick(View v) {
	    		// Any state other than VISIBLE, including INVISIBLE, counts as hidden and opens
	    		// the body.
	    		switch(body.getVisibility()) {
	    		case View.VISIBLE:
	    			body.setVisibility(View.GONE);
	    			break;
	    		default:
	    			body.setVisibility(View.VISIBLE);
	    			break;
	    		}
	    	}
	    });
	}

}
