// Stand-in for DragSortListView (com.mobeta.android.dslv, not served by the registries here): only the members this app calls.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging: a touch that goes down on one row and comes up
 * on another reports drop(from, to) to the DropListener.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = position;
                break;
            case MotionEvent.ACTION_UP:
                int from = dragFrom;
                dragFrom = INVALID_POSITION;
                if (dropListener != null && from != INVALID_POSITION && position != INVALID_POSITION
                        && from != position) {
                    dropListener.drop(from - getHeaderViewsCount(), position - getHeaderViewsCount());
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragFrom = INVALID_POSITION;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Moves the checked state of the row at from to to, shifting the rows in between by one, as
     * the data moved.
     */
    public void moveCheckState(int from, int to) {
        SparseBooleanArray checked = getCheckedItemPositions();
        if (checked == null) {
            return;
        }
        int low = Math.min(from, to);
        int high = Math.max(from, to);
        boolean[] states = new boolean[high - low + 1];
        for (int i = low; i <= high; i++) {
            states[i - low] = checked.get(i);
        }
        for (int i = low; i <= high; i++) {
            int source;
            if (from < to) {
                source = (i == to) ? from : i + 1;
            } else {
                source = (i == to) ? from : i - 1;
            }
            setItemChecked(i, states[source - low]);
        }
    }
}
