/*
 * Date field in day/month/year form that reformats the text as it is typed and checks the full
 * date in validate. A TextWatcher pads single digits and inserts slashes. When a day is over 31 or
 * a month over 12, it cuts the text back and selects the bad part so the next keystroke overwrites
 * it. A replacement focus listener keeps the base class's tab behaviour and calls clickAction only
 * when ctrl is 1. validate sets mparent.valid and recolours the text on the UI thread.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class EditTextRask_Date extends EditTextRask {

	public EditTextRask_Date(Context context, Camp parent) {
		super(context, parent);		
		
		obj.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		
		// Ten characters fit dd/mm/yyyy; the filter is installed at the end of the constructor and
		// replaces numdig's limit.
		InputFilter[] FilterArray= {new InputFilter.LengthFilter(10)};
		
		// Overrides the base width with a fixed ten-character width.
		obj.setMinWidth((int) (10 * getResources().getDimensionPixelSize(R.dimen.sizetextMedium) *0.7));
		
		obj.addTextChangedListener(new TextWatcher() 
		{			
			// Each s.clear/append runs this watcher again on the new text, which matches no
			// rewrite pattern, so it settles. text is reassigned after every rewrite so the later
			// checks see the result: "5/" becomes "05/", "123" becomes "12/3", and "451" is cut to
			// "45" with both digits selected.
			public void afterTextChanged(final Editable s) 
			{
				String text=s.toString();
				
				// An empty field clears any earlier red error colour and counts as valid.
				if (text.equals(""))
				{
			        obj.setTextColor(Color.rgb(51, 51, 51));
					mparent.valid=true;					
				}
				
				if (text.matches("[0-9][/]"))
				{
					s.clear();
					text= "0"+text;
					s.append(text);					
				}
				else if (text.matches("[0-9][0-9][0-9]"))
				{
					if (Integer.parseInt(text.substring(0, 2))>31)
					{
						s.clear();
						text= text.substring(0, 2);
						s.append(text);
						obj.setSelection(0, 2);
					}
					else
					{
						s.clear();
						text= text.substring(0, 2)+"/"+text.substring(2);
						s.append(text);
					}
				}
				else if (text.matches("[0-9][0-9][/]"))
				{
					if (Integer.parseInt(text.substring(0, 2))>31)
					{
						s.clear();
						text= text.substring(0, 2);
						s.append(text);
						obj.setSelection(0, 2);
					}
				}
				
				// Pads a one-digit month, so "12/5/" becomes "12/05/".
				if (text.matches("[0-9][0-9][/][0-9][/]"))
				{
					s.clear();
					text= text.substring(0, 3)+"0"+text.substring(3);
					s.append(text);					
				}
				
				// "12/053" becomes "12/05/3", while "12/133" is cut to "12/13" with the month
				// selected.
				if (text.matches("[0-9][0-9][/][0-9][0-9][0-9]"))
				{
					if (Integer.parseInt(text.substring(3, 5))>12)
					{
						s.clear();
						text= text.substring(0, 5);
						s.append(text);
						obj.setSelection(3, 5);
					}
					else
					{
						s.clear();
						text= text.substring(0, 5)+"/"+text.substring(5);
						s.append(text);
					}
				}
				else if (text.matches("[0-9][0-9][/][0-9][0-9][/]"))
				{
					if (Integer.parseInt(text.substring(3, 5))>12)
					{
						s.clear();
						text= text.substring(0, 5);
						s.append(text);
						obj.setSelection(3, 5);
					}
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start,int count, int after) 
			{
			}
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
			}
		});
		
		// Replaces the listener set by the base constructor, so the ctrl check is done here rather
		// than by choosing between two listeners.
		obj.setOnFocusChangeListener(new OnFocusChangeListener() {					
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (obj.isFocusableInTouchMode())
				{
					if (!hasFocus)
					{
						if (mparent.ctrl==1)
							clickAction();
						touched=false;
					}
					
					if (hasFocus)
					{
						touched=false;
						mparent.mparent.camptab=mparent.codi;
					}
				}
				else
				{
					if (hasFocus)
					{
						mparent.mparent.camptab=mparent.codi;				
						
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);	
					}						
					
					if (!hasFocus)
					{
						touched=false;
						if (mparent.next_tab!=null)
							if (mparent.next_tab.objview!=null)
								mparent.next_tab.objview.requestFocusFromTouch();
					}
				}
			}
		});
		
		obj.setFilters(FilterArray);
	}
	
	@Override
	public boolean validate()
	{
		//Comprova que el text sigui una data dia/mes/any vàlida
		
		String text=obj.getText().toString();
		boolean ValidDate;
		
		// Allows one or two digits for day and month and two to four for the year, so "1/2/99"
		// passes the pattern and "1/2/9" does not.
		if (text.matches("[0-9][0-9]?[/][0-9][0-9]?[/][0-9][0-9][0-9]?[0-9]?"))
        {
			String[] date_text=text.split("[/]");
			int day = Integer.parseInt(date_text[0]);
			int month = Integer.parseInt(date_text[1]);
			int year = Integer.parseInt(date_text[2]);
			
			if ((month<=12) && (1<=month))
			{
				if ((month==1) || (month==3) || (month==5) || (month==7) || (month==8) || (month==10) || (month==12) )
				{
					if ((day>31) || (1>day))
						ValidDate=false; 
					else
						ValidDate=true;
				}
				else if ((month==4) || (month==6) || (month==9) || (month==11))
				{
					if ((day>30) || (1>day))
						ValidDate=false; 
					else
						ValidDate=true;
				}
				else //febrer
				{
					//any de traspàs
					if (((year%4==0) && (year%100!=0)) || (year%400==0))
					{
						if ((day>29) || (1>day))
							ValidDate=false; 
						else
							ValidDate=true;
					}
					else //no bixest
					{
						if ((day>28) || (1>day))
							ValidDate=false; 
						else
							ValidDate=true;
					}
					
				}
			}
			else
			{
				ValidDate=false;
			}
        }
        else if (text.equals(""))
        {
        	ValidDate=true;
        }
        else 
        {
        	ValidDate=false;
        }
		
		// On failure the whole text is selected and turned red for correction; colour and
		// selection changes are posted to the UI thread because validate may run elsewhere.
		if (!ValidDate)
		{
			final String textaux=new String(text);
			mparent.mparent.mparent.runOnUiThread(new Runnable() {
				public void run() {
					obj.setSelection(0, textaux.length());
					obj.setTextColor(Color.RED);
				}
			});
			mparent.valid=false;
		}
		else
		{			
			// Valid dates are shown dark grey for NORMAL fields and a lighter grey otherwise.
			if (mparent.atribut1==ATRIBUTO_1.NORMAL)
			{
				mparent.mparent.mparent.runOnUiThread(new Runnable() {
					public void run() {
						obj.setTextColor(Color.rgb(51, 51, 51));
					}
				});
			}
			else
			{
				mparent.mparent.mparent.runOnUiThread(new Runnable() {
					public void run() {
						obj.setTextColor(Color.rgb(77, 77, 77));
					}
				});
			}
			mparent.valid=true;
		}		
		return mparent.valid;
	}
}
