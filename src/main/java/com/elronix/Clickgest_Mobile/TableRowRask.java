package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.widget.TableRow;

/**
 * Table row for a Camp. Its id is 100000 plus the field code.
 */
public class TableRowRask extends TableRow {

	Camp mparent; //!<  apuntador al objeto propietario
	
	public TableRowRask(Context context, Camp parent) {
		super(context);
		mparent=parent;
		setPadding(0,0,0,0); // posem les vores a 0 els camps de rask es pinten sense separacio
		setId(100000+mparent.codi);
	}
	
	/**
	 * Passes the field code up to the owner three levels above.
	 */
	public void clickAction() {
		mparent.mparent.mparent.control_pass_dades(mparent.codi);
	}
}
