/*
 * Email field limited to numdig characters, with a button to its right that opens a mail composer
 * addressed to the typed text. The address must first match a loose pattern; otherwise nothing
 * happens.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.ImageButton;

public class EditTextRask_Mail extends EditTextRask
{
	ImageButton button;

	public EditTextRask_Mail(Context context, final Camp parent) 
	{
		super(context,parent);
		
		InputFilter[] FilterArray= {new InputFilter.LengthFilter(mparent.numdig)};
		
		obj.setFilters(FilterArray);
		
		button = new ImageButton(context);
		
		// The 400000 offset keeps the button's id apart from the base class's 100000–300000 ids
		// for the same codi.
		button.setId(400000+mparent.codi);
		button.setImageDrawable(getResources().getDrawable(android.R.drawable.sym_action_email));
				
		button.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View v) {  send_mail();	}
		});
				
		LayoutParams lp= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RIGHT_OF,obj.getId());
		lp.addRule(ALIGN_BOTTOM,obj.getId());
		
		addView( button,lp);
	}
		
	private void send_mail()
	{
		String mail;
		
		mail=obj.getText().toString(); 		

		if (mail.matches(".+[@]+.+[.].+"))
		{
			Uri uri = Uri.parse("mailto:"+mail);
			
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO,uri);
							
			mparent.mparent.mparent.startActivity(mailIntent);
		}
	}
}
