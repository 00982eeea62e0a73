package com.dalvarix.android.utilities.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with the bundled bold font, fonts/Roboto-Bold.ttf from the assets.
 */
public class BoldFontTextView extends TextView {

    public BoldFontTextView(Context context) {
        super(context);
        init(context);
    }

    public BoldFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BoldFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setTypeface(Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Roboto-Bold.ttf"));
    }
}
