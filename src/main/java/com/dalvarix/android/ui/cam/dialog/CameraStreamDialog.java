/*
 * Shows a camera's tab fragment in a resizable dialog and switches the dialog between its default
 * size and the full visible display frame whenever the fragment asks, through the portrait
 * callback. The constructor builds the fragment, keeps it as the presenter and registers the
 * dialog as its listener. onCreate repeats that wiring when a no-argument instance is restored.
 * The fullScreen flag records which size is applied, and each switch is followed by a stream
 * refresh on the presenter.
 */
package com.dalvarix.android.ui.cam.dialog;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dalvarix.android.dialog.ResizableDialog;
import com.dalvarix.android.camera.controls.CameraTabsFragment;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.prosegur.android.R;

public class CameraStreamDialog extends ResizableDialog implements CameraTabsFragment.PortraitListener {
    /**
     * The same object as getContent(), cast to its concrete type so the dialog can call
     * clearBackHandler and refreshStream on it.
     */
    private CameraTabsFragment presenter;
    /**
     * True while the full-screen size is applied; starts false and flips on each
     * onPortraitRequested call.
     */
    private boolean fullScreen;

    public CameraStreamDialog() {
    }

    public CameraStreamDialog(Camera camera, AlarmZone _alarmZone) {
        super(CameraTabsFragment.newInstance(camera, _alarmZone), false, false);
        this.fullScreen = false;
        this.presenter = (CameraTabsFragment) getContent();
        this.presenter.setPortraitListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that the system recreates finds its restored fragment only now.
        if (this.presenter == null) {
            this.presenter = (CameraTabsFragment) getContent();
            this.presenter.setPortraitListener(this);
        }
    }

    private void exitFullScreen() {
        Log.i("CameraStreamDialog", "goFullScreen: Exiting fullscreen");
        applyDefaultSize();
    }

    private void enterFullScreen() {
        Log.i("CameraStreamDialog", "goFullScreen: Entering fullscreen");
        // The visible display frame leaves out areas covered by system windows, so full screen
        // fills only the part of the display the app can show.
        Rect rect = new Rect();
        getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int w = rect.width();
        int h = rect.height();
        setSize(w, h);
    }

    @Override
    public void attachOutsideTouchListener(View openNode, final View outsideView) {
        // A tap released outside the given view closes the dialog; any other touch goes to the presenter.
        openNode.findViewById(R.id.container_dialog_layout).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Action 1 is MotionEvent.ACTION_UP, so presses, moves, a null outsideView and
                // releases inside it all go to clearBackHandler.
                if (event.getAction() != 1 || outsideView == null || ResourceUtils.isPointInView(outsideView, (int) event.getX(), (int) event.getY())) {
                    CameraStreamDialog.this.presenter.clearBackHandler();
                } else {
                    CameraStreamDialog.this.dismiss();
                }
                // Returning true consumes every touch on the container, including the ones that
                // dismiss.
                return true;
            }
        });
    }

    @Override
    public void onPortraitRequested() {
        Log.i("CameraStreamDialog", "goFullScreen: Entering fullscreen");
        // Both branches resize first and then call refreshStream.
        if (this.fullScreen) {
            this.fullScreen = false;
            exitFullScreen();
            this.presenter.refreshStream();
            return;
        }
        this.fullScreen = true;
        enterFullScreen();
        this.presenter.refreshStream();
    }
}
