/*
 * Single-line label text view, blue and using the same text-size dimension as TextViewRask.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

public class TextView_etiq extends TextView {

	public TextView_etiq(Context context) {
		super(context);
        setTextColor(Color.rgb(0, 153, 206));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sizetextetiq)); 
        setPadding(0, 0, 0, 3);
        setMaxLines(1);
	}
	
}
