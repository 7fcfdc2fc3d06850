package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Image-button view for a camp: an ImageButton inside a RelativeLayout with a 2px border padding,
 * so hide_view can collapse the border as well as the button.
 */
public class ImageButtonRask extends RelativeLayout {

	Camp mparent;								//!<Referència al camp pare
	ImageButton obj;  							//!<Objecte visual del botó (ImageButton)

	//!Creador
	public ImageButtonRask(Context context,Camp parent) {
		super(context);
		mparent=parent;
		obj = new ImageButton(context);
		// Ids are offset per role (100000 container, 200000 button) plus the camp code, so each
		// camp gets distinct ids as long as codi stays below 100000.
		this.setId(100000+mparent.codi);
		obj.setId(200000+mparent.codi);
		this.setPadding(2, 2, 2, 2);

		//Calcula el padding i les mides
		float density= getResources().getDisplayMetrics().density;
		// 15dp padding on each side; at density 2.0 this is 30px per side.
		obj.setPadding((int)(15*density),(int)(15*density), (int)(15*density),(int)(15*density));
		// Minimum size is both paddings plus 21dp of content, e.g. density 2.0 gives 30*2+42 =
		// 102px.
		obj.setMinimumWidth((int)(15*density*2+21*density));
		obj.setMinimumHeight((int)(15*density*2+21*density));

		//Quan es pitja el botó es marca com a premut (mètode pre-click)
		obj.setOnTouchListener(new View.OnTouchListener() {
			// Returning false leaves the event to the normal click and long-click handling; this
			// only forces the pressed look early.
			@Override public boolean onTouch(View v, MotionEvent event) {
				obj.setPressed(true);
				return false;
		    }          
		});

		//Carrega la imatge de resources
		String aux=new String("bmp");
		// Resource name is "bmp" plus the last five decimal digits of posy2, zero-padded, e.g.
		// posy2 = 42 gives "bmp00042".
		aux=aux+((mparent.posy2/10000)%10)+((mparent.posy2/1000)%10)+((mparent.posy2/100)%10)+((mparent.posy2/10)%10)+(mparent.posy2%10);
		// getIdentifier returns 0 when no such drawable exists, and decoding it then gives no
		// bitmap.
		obj.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),context.getResources().getIdentifier("com.elronix.Clickgest_Mobile:drawable/"+aux, null, null))); 

		//Metode al clikcar l'objete
	    obj.setOnClickListener(new OnClickListener() {
	    	@Override public void onClick(View v) {
				// The tab target is set to this camp before the click action runs, so the value
				// sent reflects the clicked button.
				mparent.mparent.camptab=mparent.codi;
	    		clickAction();
	    	}
	    });

		//Metode per a mostrar missatge emergent
	    obj.setOnLongClickListener(new OnLongClickListener() {
			// Long press shows the camp label as a centred custom toast; returning true stops the
			// click from firing too.
			@Override public boolean onLongClick(View v) {
				LinearLayout llaux=new LinearLayout(v.getContext());
				llaux.setOrientation(LinearLayout.HORIZONTAL);
				TextView msg=new TextView(v.getContext());
				msg.setTextColor(Color.rgb(255,255,255));
				msg.setBackgroundResource(R.drawable.drawhelpmsg);
				msg.setText(new String(mparent.etiq));
				llaux.addView(msg);
				Toast toast = new Toast(v.getContext());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(llaux);
				toast.show();
				return true;
			}
		});

		//Propietats de layout
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		//Afegeix l'objete al layout
		this.addView(obj,lp);

	}

	//!Acció al fer click sobre l'objecte 
	public void clickAction() {
		// Focus is requested before passing control, so focus sits on this button when
		// control_pass_dades runs.
		obj.requestFocus();
		mparent.mparent.mparent.control_pass_dades(mparent.codi);
	}

	//!Amaga l'objecte
	public void hide_view() {
	    // Padding is dropped together with the button so a hidden camp takes no space at all.
	    this.setPadding(0,0,0,0);
		obj.setVisibility(View.GONE);
	}
	//!Mostra l'objecte
	public void show_view() {
	    this.setPadding(2,2,2,2);
		obj.setVisibility(View.VISIBLE);
	}

}
