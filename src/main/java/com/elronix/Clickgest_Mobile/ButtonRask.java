/*
 * Shows one screen field (Camp) as a Button inside a RelativeLayout, with the field's label as the
 * button text. A click records the field's code as the current tab position in the owning
 * Pantalla. It then asks the object above that Pantalla to pass data for this field through
 * control_pass_dades. hide_view and show_view switch the button and the container padding
 * together.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class ButtonRask extends RelativeLayout {

    Button obj;
    Camp mparent;

    public ButtonRask(Context context, Camp parent) {

        super(context);
        mparent = parent;
        obj = new Button(context);
        // Ids come from the field code: the button gets code plus 200000 and the container code
        // plus 100000. For code 7 that gives 200007 and 100007, the same offsets CheckBoxRask
        // uses.
        obj.setId(mparent.codi + 200000);
        setId(mparent.codi + 100000);
        obj.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sizetextMedium));
        obj.setText(new String(mparent.etiq));
        float density = getResources().getDisplayMetrics().density;
        obj.setPadding((int) (15 * density), (int) (15 * density), (int) (15 * density), (int) (15 * density));
        obj.setOnTouchListener(new Button.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false leaves the touch unconsumed, so the button's own handling still
                // runs and the click listener still fires.
                obj.setPressed(true);
                return false;
            }
        });
        obj.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tab position is recorded before clickAction so the screen already knows which
                // field sent the data.
                mparent.mparent.camptab = mparent.codi;
                clickAction();
            }
        });
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(obj, param);
    }

    @SuppressWarnings("deprecation")
    public void clickAction() {

        obj.requestFocus();
        mparent.mparent.mparent.control_pass_dades(mparent.codi);
    }

    public void hide_view() {

        // Padding drops to zero so a hidden field leaves no visible gap.
        this.setPadding(0, 0, 0, 0);
        obj.setVisibility(View.GONE);
    }

    public void show_view() {

        this.setPadding(2, 2, 2, 2);
        obj.setVisibility(View.VISIBLE);
    }
}
