/*
 * Builds a list row made of a title and a check box, and exposes the check box's state through
 * Checkable so a list can check and uncheck the row as a whole.
 */
package com.dalvarix.android.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prosegur.android.R;

public class CheckeableItemListView extends LinearLayout implements Checkable {
    private CheckBox checkBox;
    private TextView nameView;

    public CheckeableItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the row layout and attaches it to this view, so the children are looked up on
        // the returned root.
        View v = LayoutInflater.from(context).inflate(R.layout.modes_view_item, this, true);
        this.nameView = (TextView) v.findViewById(R.id.name_mode);
        this.checkBox = (CheckBox) v.findViewById(R.id.mode_checkbox);
        getResources();
        // Looks up the platform check drawable by name; 0 means it was not found, and the check
        // box keeps its default.
        int checkDrawableId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
        if (checkDrawableId != 0) {
            this.checkBox.setButtonDrawable(checkDrawableId);
        }
        this.nameView.setTextAppearance(context, R.style.row_title_style);
        // The font is loaded from assets each time a row is constructed.
        this.nameView.setTypeface(Typeface.createFromAsset(context.getResources().getAssets(), "fonts/asap-regular-webfont.ttf"));
        // Titles stay on one line and do not wrap.
        this.nameView.setLines(1);
        this.nameView.setSingleLine(true);
    }

    public boolean isChecked() {
        return this.checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        this.checkBox.setChecked(checked);
    }

    public void setTitle(String name) {
        this.nameView.setText(name);
    }

    public void toggle() {
        this.checkBox.toggle();
    }
}
