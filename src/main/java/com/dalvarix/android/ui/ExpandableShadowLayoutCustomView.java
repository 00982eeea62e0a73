package com.dalvarix.android.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Collapsible list of rows under a dashboard header. From the top: a shadow strip, the rows
 * added with addItem, then the footer, which is the children declared in the layout. It starts
 * collapsed, and opens with expand() or with its first row.
 */
public class ExpandableShadowLayoutCustomView extends LinearLayout {

    private static final int ANIMATION_DURATION = 300;
    private static final int SHADOW_HEIGHT_DP = 4;

    private View shadowView;
    private LinearLayout itemsLayout;
    private final List<View> footerViews = new ArrayList<View>();

    public ExpandableShadowLayoutCustomView(Context context) {
        super(context);
        init(context);
    }

    public ExpandableShadowLayoutCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        shadowView = new View(context);
        shadowView.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x40000000, 0x00000000}));
        addView(shadowView, new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (SHADOW_HEIGHT_DP * context.getResources().getDisplayMetrics().density)));
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        addView(itemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != shadowView && child != itemsLayout) {
                footerViews.add(child);
            }
        }
    }

    public void expand() {
        setVisibility(VISIBLE);
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }

    public void collapse() {
        setVisibility(GONE);
    }

    /**
     * Adds a row under the ones already there; a collapsed view opens to show it.
     */
    public void addItem(View item) {
        itemsLayout.addView(item);
        if (getVisibility() != VISIBLE) {
            expand();
        }
    }

    public void clearItems() {
        itemsLayout.removeAllViews();
    }

    /**
     * Drops the rows and shows the shadow again; whether the view is open is left as it is.
     */
    public void reset() {
        clearItems();
        showShadow();
    }

    public void showShadow() {
        shadowView.setVisibility(VISIBLE);
    }

    public void hideShadow() {
        shadowView.setVisibility(GONE);
    }

    public void showFooter() {
        for (View footer : footerViews) {
            footer.setVisibility(VISIBLE);
        }
    }

    public void hideFooter() {
        for (View footer : footerViews) {
            footer.setVisibility(GONE);
        }
    }
}
