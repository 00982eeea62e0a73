package com.dalvarix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups can open and close with an animation of their child rows.
 * The adapter must extend AnimatedBaseAdapter for the animated calls to animate; with any other
 * adapter they expand or collapse at once.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 300;

    private AnimatedBaseAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter instanceof AnimatedBaseAdapter ? (AnimatedBaseAdapter) adapter : null;
    }

    /**
     * Expands the group; its child rows grow in as they are laid out.
     */
    public boolean expandGroupWithAnimation(final int groupPos) {
        if (adapter != null) {
            adapter.expanding.put(groupPos, true);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.expanding.delete(groupPos);
                }
            }, ANIMATION_DURATION);
        }
        return expandGroup(groupPos);
    }

    /**
     * Shrinks the visible child rows of the group, then collapses it.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        if (adapter == null || !isGroupExpanded(groupPos)) {
            return collapseGroup(groupPos);
        }
        boolean animated = false;
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(first + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPos) {
                getChildAt(i).startAnimation(newAnimation(1f, 0f));
                animated = true;
            }
        }
        if (!animated) {
            return collapseGroup(groupPos);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPos);
            }
        }, ANIMATION_DURATION);
        return true;
    }

    private static Animation newAnimation(float fromY, float toY) {
        Animation animation = new ScaleAnimation(1f, 1f, fromY, toY);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }

    /**
     * Adapter base: subclasses give their children through getRealChildrenCount and
     * getRealChildView.
     */
    public static abstract class AnimatedBaseAdapter extends BaseExpandableListAdapter {

        private final SparseBooleanArray expanding = new SparseBooleanArray();

        public abstract int getRealChildrenCount(int groupPosition);

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (view != null && expanding.get(groupPosition)) {
                view.startAnimation(newAnimation(0f, 1f));
            }
            return view;
        }
    }
}
