/*
 * Shows a title and message over a fixed layout and closes on any touch. The content is set in the
 * constructor, so the views exist and are filled before show is called.
 */
package com.dalvarix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.prosegur.android.R;

public class FeatureAnnouncementDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;

    public FeatureAnnouncementDialog(Context context) {
        super(context, R.style.AlertDialogCustom);
        // The no-title feature must be requested before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_feature_announcement);
        // When the isbranding resource is true, the logo is hidden.
        if (context.getResources().getBoolean(R.bool.isbranding)) {
            ImageView logo = (ImageView) findViewById(R.id.logo_lock_info_panel);
            logo.setVisibility(View.GONE);
        }

        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
    }

    public FeatureAnnouncementDialog(Context context,
                                     String title, String message) {
        this(context);

        titleView.setText(title);
        messageView.setText(message);
    }

    // Any touch closes the announcement
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false after dismissing means no view in the dialog receives the event.
        dismiss();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
