/*
 * Text field shown as a masked password, capped at numdig characters.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;

public class EditTextRask_Password extends EditTextRask {

	public EditTextRask_Password(Context context, Camp parent) {
		super(context, parent);
		
		obj.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		InputFilter[] FilterArray= {new InputFilter.LengthFilter(mparent.numdig)};
		
		obj.setFilters(FilterArray);
	}

}
