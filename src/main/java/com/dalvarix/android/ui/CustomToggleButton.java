package com.dalvarix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off switch of the settings screens, declared in their layouts. Its state is read and set
 * through the CompoundButton methods (isChecked, setChecked, setOnCheckedChangeListener).
 */
public class CustomToggleButton extends Switch {

    public CustomToggleButton(Context context) {
        super(context);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
