package com.dalvarix.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of page dots under a pager: one dot per page, the selected page's dot highlighted.
 */
public class CustomDotsIndicatorView extends LinearLayout {

    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_MARGIN_DP = 4;
    private static final int SELECTED_COLOR = Color.WHITE;
    private static final int UNSELECTED_COLOR = Color.GRAY;

    public CustomDotsIndicatorView(Context context) {
        super(context);
        init();
    }

    public CustomDotsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Rebuilds the row with count dots and highlights the one at selected.
     */
    public void initDots(int count, int selected) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (DOT_SIZE_DP * density);
        int margin = (int) (DOT_MARGIN_DP * density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackgroundDrawable(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            addView(dot, params);
        }
        selectDot(count, selected);
    }

    /**
     * Highlights the dot at selected; the row is rebuilt first when its size is not count.
     */
    public void selectDot(int count, int selected) {
        if (getChildCount() != count) {
            initDots(count, selected);
            return;
        }
        for (int i = 0; i < count; i++) {
            ((GradientDrawable) getChildAt(i).getBackground()).setColor(i == selected ? SELECTED_COLOR : UNSELECTED_COLOR);
        }
    }

    public void updateDots(int count, int selected) {
        selectDot(count, selected);
    }
}
