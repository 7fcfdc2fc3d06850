/*
 * Makes an EditTextRask accept whole numbers only, through the numeric input type and a filter
 * pair, with the length capped at the camp's numdig.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;

public class EditTextRask_Integer extends EditTextRask {

	public EditTextRask_Integer(Context context, Camp parent) {
		super(context, parent);

		// Digits only, at most numdig of them.
		obj.setInputType(InputType.TYPE_CLASS_NUMBER);

		// DigitsKeyListener also acts as an input filter, so non-digits are dropped from set or
		// pasted text too, not only from the keyboard.
		InputFilter[] FilterArray= {DigitsKeyListener.getInstance(), new InputFilter.LengthFilter(mparent.numdig)};

		obj.setFilters(FilterArray);
	}

}
