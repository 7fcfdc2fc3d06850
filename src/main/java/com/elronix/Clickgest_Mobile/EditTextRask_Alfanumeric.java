/*
 * Plain text field whose input is capped at numdig characters by a length filter.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.text.InputFilter;

public class EditTextRask_Alfanumeric extends EditTextRask {

	public EditTextRask_Alfanumeric(Context context, Camp parent) {
		super(context, parent);

		InputFilter[] FilterArray= {new InputFilter.LengthFilter(mparent.numdig)};
		
		obj.setFilters(FilterArray);
		
	}

}
