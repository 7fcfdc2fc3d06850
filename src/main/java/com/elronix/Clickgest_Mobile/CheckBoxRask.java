/*
 * Shows one screen field (Camp) as a CheckBox inside a RelativeLayout, with an optional label.
 * When the field's ctrl is 1, each check change records the field as the current tab position in
 * the owning Pantalla and sends data through control_pass_dades. Otherwise a change only records
 * the tab position. hide_view and show_view switch the box, the label and the container padding
 * together.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

public class CheckBoxRask extends RelativeLayout {

    TextView_etiq etiq;
    CheckBox obj;

    Camp mparent;

    @SuppressWarnings("deprecation")
    public CheckBoxRask(Context context, Camp parent) {

        super(context);
        mparent = parent;
        obj = new CheckBox(context);
        etiq = new TextView_etiq(context);
        // Container, box and label ids are the field code plus 100000, 200000 and 300000, so code
        // 12 gives 100012, 200012 and 300012.
        setId(mparent.codi + 100000);
        obj.setId(mparent.codi + 200000);
        etiq.setId(mparent.codi + 300000);
        etiq.setText(new String(mparent.etiq));

        // Only ctrl 1 makes a check change send data right away; any other value just records the
        // tab position.
        if (mparent.ctrl == 1) {
            obj.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    mparent.mparent.camptab = mparent.codi;
                    clickAction();
                }
            });
        } else {
            obj.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    mparent.mparent.camptab = mparent.codi;
                }
            });
        }

        // Any posetq other than 'N' puts the label at the top left with the box below it; with 'N'
        // the label is built but never added, so only the box appears.
        if (mparent.posetq != 'N') {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            addView(etiq, param);
            param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // BELOW needs the label's id, which is why it was set before layout.
            param.addRule(RelativeLayout.BELOW, etiq.getId());
            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addView(obj, param);
        } else {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            addView(obj, param);
        }
    }

    public void clickAction() {

        // Goes through the field's Pantalla to its owner, passing the field code so the data
        // exchange can tell which field changed.
        mparent.mparent.mparent.control_pass_dades(mparent.codi);
    }

    public void hide_view() {

        this.setPadding(0, 0, 0, 0);
        // The label is hidden too, so a hidden field shows neither box nor text.
        obj.setVisibility(View.GONE);
        etiq.setVisibility(View.GONE);
    }

    public void show_view() {

        this.setPadding(2, 2, 2, 2);
        obj.setVisibility(View.VISIBLE);
        etiq.setVisibility(View.VISIBLE);
    }
}
