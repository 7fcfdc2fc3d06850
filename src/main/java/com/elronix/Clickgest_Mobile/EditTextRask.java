/*
 * Builds one labelled input field as a RelativeLayout holding an EditText and an optional
 * TextView_etiq label, sized and identified from the fields of its Camp. Each focus change records
 * this field's codi in mparent.mparent.camptab. A field that is not focusable in touch mode hides
 * the soft keyboard when it gains focus and hands focus to mparent.next_tab's view when it loses
 * it. When ctrl is 1, losing focus in touch mode calls clickAction, which reports codi to the
 * activity three levels up. Subclasses add filters, input types and buttons to obj after this
 * constructor has run.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class EditTextRask extends RelativeLayout
{
	EditText obj;
	TextView_etiq etiq;
	Camp mparent;
	/**
	 * Set to true by the touch listener and cleared on every focus change handled here.
	 */
	boolean touched;

	public EditTextRask(Context context,Camp parent) 
	{
		super(context);
		
		mparent=parent;
		
		touched=false;
		
		setPadding(5,5,5,5);
		
		obj= new EditText(context);

		etiq= new TextView_etiq(context);
		
		// Each child gets its own id offset plus codi, so codi 7 gives 100007, 200007 and 300007;
		// the BELOW rule for the label needs etiq's id.
		this.setId(100000+mparent.codi);
		obj.setId(200000+mparent.codi);
		etiq.setId(300000+mparent.codi);
		
		etiq.setText(new String(mparent.etiq));
		
		obj.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sizetextMedium));
		
		obj.setBackgroundResource(R.drawable.drawedittextrask);

		obj.setFocusableInTouchMode(true);
		
		// Sets the minimum width to about 0.7 of the text size per character, for numdig+3
		// characters capped at 30; with numdig 5 and a 20px size that is 8*20*0.7 = 112px.
		obj.setMinWidth((int)( Math.min(mparent.numdig+3, 30) 
				*getResources().getDimensionPixelSize(R.dimen.sizetextMedium) *0.7 ));

		obj.setLines(1);
		obj.setSingleLine();
		
		obj.setSelectAllOnFocus(true);
		
		// The only difference from the else branch is that, in touch mode, losing focus also calls
		// clickAction.
		if (mparent.ctrl==1)
		{
			obj.setOnTouchListener(new View.OnTouchListener()	{
			    public boolean onTouch(View v, MotionEvent event) 
				{
			    	touched=true;
					return false;
			     }
			});			
			
			obj.setOnFocusChangeListener(new OnFocusChangeListener() {					
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (obj.isFocusableInTouchMode())
					{
						if (!hasFocus)
						{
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
						// Not focusable in touch mode means the field acts only as a tab stop: no
						// keyboard is shown, and leaving it moves focus on to the next field in
						// the chain.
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
		}
		else
		{
			obj.setOnFocusChangeListener(new OnFocusChangeListener() {					
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (obj.isFocusableInTouchMode())
					{
						if (!hasFocus)
						{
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
		}
		
		// A posetq of 'N' (G_POSETQ.NO_VISIBLE) leaves the label out; otherwise the label sits at
		// the top left with the field below it.
		if (mparent.posetq!='N')
		{
			LayoutParams lp1= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(ALIGN_PARENT_LEFT);
			lp1.addRule(ALIGN_PARENT_TOP);
					
			addView( etiq,lp1);
			
			LayoutParams lp= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(BELOW,etiq.getId());
			lp.addRule(ALIGN_PARENT_LEFT);
					
			addView( obj,lp);
		}
		else
		{
			LayoutParams lp1= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(ALIGN_PARENT_LEFT);
			lp1.addRule(ALIGN_PARENT_TOP);
					
			addView( obj,lp1);
		}
	}
	
	public void clickAction()
	{
		mparent.mparent.mparent.control_pass_dades(mparent.codi);
	}
	
	/**
	 * Accepts any text; EditTextRask_Date overrides this with real checks.
	 */
	public boolean validate()
	{
		return true;
	}
	
	/**
	 * Posts to the activity's UI thread, so callers on other threads can use it; it clears and
	 * appends to the existing Editable, so any installed TextWatcher runs on the new text.
	 */
	public void changeText(final String text)
	{
		mparent.mparent.mparent.runOnUiThread(new Runnable() 
		{
		     public void run() 
		     {
		    	 obj.getText().clear();
		    	 obj.getText().append(text);
		     }
		});
	}	
}
