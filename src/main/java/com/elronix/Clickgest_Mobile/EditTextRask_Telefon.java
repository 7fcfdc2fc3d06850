/*
 * Phone field limited to numdig characters, with a button to its right that dials the number.
 * Dialling starts an ACTION_CALL intent from the activity three levels up.
 */
package com.elronix.Clickgest_Mobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

public class EditTextRask_Telefon extends EditTextRask
{
	ImageButton button;

	public EditTextRask_Telefon(Context context,final Camp parent)
	{
		super(context, parent);
		
		InputFilter[] FilterArray= {new InputFilter.LengthFilter(mparent.numdig)};
		
		obj.setFilters(FilterArray);
		
		button = new ImageButton(context);

		button.setId(400000+mparent.codi);
		button.setImageDrawable(getResources().getDrawable(android.R.drawable.sym_action_call));
		
		button.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View v) { call(); }
		});
		
		LayoutParams lp= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_BOTTOM, obj.getId());
		lp.addRule(RIGHT_OF, obj.getId());
		
		addView( button,lp);
	}

	private void call()
	{
		try 
		{
			// Keeps only digits, so "93 555-12 34" dials "935551234"; text with no digits makes no
			// call.
			String telephon=obj.getText().toString().replaceAll("[^0-9]","");
			if (telephon.length()>0)
			{
			    Intent callIntent = new Intent(Intent.ACTION_CALL);
			    callIntent.setData(Uri.parse("tel:"+telephon));
			    mparent.mparent.mparent.startActivity(callIntent);
			}			    
		} 
		catch (ActivityNotFoundException activityException) 
		{
		    Log.e("Call failed", "");
		}
	}
}
