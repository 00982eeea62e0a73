/*
 * Measures an expandable list with its width pinned exactly to the size the parent offers and its
 * height given as an AT_MOST limit of Integer.MAX_VALUE, so the superclass measures against an
 * effectively unbounded height.
 */
package com.dalvarix.android.ui;

import android.content.Context;

public class MeasuredExpandableListView extends AnimatedExpandableListView {
    public MeasuredExpandableListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);

        if (heightMeasureSpec == -1) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.EXACTLY);
        }
        if (heightMeasureSpec == -1) {
            heightMeasureSpec = -1073741825;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
