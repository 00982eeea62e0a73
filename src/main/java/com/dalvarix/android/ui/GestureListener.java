package com.dalvarix.android.ui;

import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Goes back on a horizontal swipe by popping the back stack of the given fragment manager. With
 * rightSwipeOnly, only a left-to-right swipe goes back; otherwise a swipe either way does.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private final FragmentManager fragmentManager;
    private final boolean rightSwipeOnly;

    public GestureListener(FragmentManager fragmentManager, boolean rightSwipeOnly) {
        this.fragmentManager = fragmentManager;
        this.rightSwipeOnly = rightSwipeOnly;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null || Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH
                || Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
            return false;
        }
        float distance = e2.getX() - e1.getX();
        if (distance > SWIPE_MIN_DISTANCE || (!rightSwipeOnly && -distance > SWIPE_MIN_DISTANCE)) {
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
            return true;
        }
        return false;
    }
}
