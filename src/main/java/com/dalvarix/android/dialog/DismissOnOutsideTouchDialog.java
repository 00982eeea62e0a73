/*
 * Base dialog fragment whose subclasses call attachOutsideTouchListener after inflating a
 * full-screen layout, so a touch released over the backdrop but outside the content panel
 * dismisses them.
 */
package com.dalvarix.android.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.welrozo.android.framework.cache.ResourceUtils;
import com.prosegur.android.R;

public class DismissOnOutsideTouchDialog extends android.support.v4.app.DialogFragment {

    public void attachOutsideTouchListener(View root, final View areaToIgnore){
        root.findViewById(R.id.container_dialog_layout)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // dismiss when the touch is released outside the given area
                        if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                            if(areaToIgnore!=null &&
                                    !ResourceUtils.isPointInView(areaToIgnore, (int)motionEvent.getX(), (int)motionEvent.getY()))
                                dismiss();
                        }
                        // Every touch that reaches the backdrop is consumed, so nothing underneath
                        // sees it; a null areaToIgnore means the dialog never closes this way.
                        return true;
                    }
                });
    }
}
