/*
 * Numeric field holding at most numdig digits, of which conten gives the decimal count. An
 * InputFilter rejects any edit that would leave characters other than digits, '.', ',' or '-'. A
 * TextWatcher then rebuilds the text: it counts and strips minus signs, keeps only the first
 * separator, trims extra decimal and integer digits, and restores one sign. It then writes the
 * activity's chosen separator.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;

public class EditTextRask_Decimal extends EditTextRask {

	public EditTextRask_Decimal(Context context, Camp parent) {
		super(context, parent);		
		
		// The phone keypad offers digits, separators and '-' together.
		obj.setInputType(InputType.TYPE_CLASS_PHONE);

		InputFilter[] FilterArray= new InputFilter[1];
		
		FilterArray[0]= new InputFilter() {
			
	        @Override
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	            // Deletions (end == start) always pass; an insertion that would leave a disallowed
	            // character is dropped by returning "".
	            if(end > start) {
	                // adding something to the existing string
	                // check if the full string(existing + adding ) matches the pattern, then it is valid

	                String destTxt = dest.toString();
	                String resultingTxt = destTxt.substring(0, dstart) +
	                        source.subSequence(start, end) +
	                        destTxt.substring(dend);
	 
	                if (!resultingTxt.matches ("[0-9.,-]*")) { 
	                    return "";
	                }
	            }
	 
	            // returning null will treat source as valid input, and accepts it
	            return null;
	        }
		};
		
		obj.setFilters(FilterArray);
		
		obj.addTextChangedListener(new TextWatcher() 
		{			
			public void afterTextChanged(final Editable s) 
			{
				String text=s.toString();
				String[] aux;
				int num_neg;
				
				// conten is a digit character, so numdig 7 with conten '2' gives 2 decimals and 5
				// integer digits.
				int decimals=Integer.parseInt(""+mparent.conten);
				int integers=mparent.numdig-decimals;
				
				num_neg=0;
				// With signo '0' minus signs are not counted, so the replaceAll below removes them
				// and the value stays positive.
				if (mparent.signo!='0')
				{
					for (int i=0;i<text.length();i++)
					{
						if (text.charAt(i)=='-')
							num_neg++;
					}
				}
				
				text=text.replaceAll("-","");
				
				
				// A leading separator gets a zero in front, so ".5" becomes "0,5".
				if (text.matches("[.,][0-9]*"))
				{
					text="0,"+text.substring(1);
				}
				
				// Keeps only the first separator: "1,2.3" becomes "1,23".
				if (text.matches("[0-9]*[.,][0-9]*[.,][0-9,.-]*"))
				{
					text=text.replaceFirst("[,.]", "c");
					text=text.replaceAll("[.,]", "");
					text=text.replaceFirst("c",",");		
				}
				
				// With 2 decimals "1,234" is cut to "1,23"; with 5 integers "1234567" becomes
				// "12345" and "123456,7" becomes "12345,7".
				if (text.matches("[0-9]*[.,][0-9]{"+decimals+"}[0-9]+"))
				{
					aux = text.split("[.,]");
					text=aux[0]+","+aux[1].substring(0,decimals);
				}
				if (text.matches("[0-9]{"+integers+"}[0-9]+"))
				{
					text=text.substring(0,integers);
				}			
				if (text.matches("[0-9]{"+integers+"}[0-9]+[.,][0-9]*"))
				{
					aux = text.split("[.,]", -1);
					text=aux[0].substring(0,integers)+","+aux[1];
				}
					
				// An odd count keeps the value negative, so typing a second '-' makes it positive
				// again.
				if (num_neg%2==1)
				{
					text="-"+text;
				}
				
				if (mparent.mparent.mparent.decimal_separator)
				{
					text=text.replaceAll(",",".");
				}
				else
				{
					text=text.replaceAll("[.]",",");
				}

				// Replacing only on a change stops the watcher from calling itself without end.
				if (!s.toString().equals(text))
					s.replace(0, s.length(), text);
			}
			
			public void beforeTextChanged(CharSequence s, int start,int count, int after) 
			{
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
		});
	}
}
