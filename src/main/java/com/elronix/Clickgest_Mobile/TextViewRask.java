/*
 * Wraps a black, padded TextView in a RelativeLayout for the owning Camp. The container gets id
 * 100000+codi and the inner view 200000+codi, so the two views of one field have different ids.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TextViewRask extends RelativeLayout {

	Camp mparent; //!<  apuntador al objeto propietario
	TextView obj;
	
	public TextViewRask(Context context, Camp parent) {
		super(context);
		mparent=parent;
		obj = new TextView(context);
        setId(100000+mparent.codi);
        obj.setId(200000 +mparent.codi); 
        setPadding(5,5,5,5);
        obj.setTextColor(Color.rgb(0, 0, 0));
        obj.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sizetextetiq)); 
        addView(obj);
	}
}
