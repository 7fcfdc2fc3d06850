/*
 * Multi-line text field whose input is capped at numdig characters.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.text.InputFilter;

public class EditTextRask_Long extends EditTextRask {

	public EditTextRask_Long(Context context, Camp parent) {
		super(context, parent);
		obj.setSingleLine(false);
		InputFilter[] FilterArray= {new InputFilter.LengthFilter(mparent.numdig)};
		obj.setFilters(FilterArray);
	}

}
