/*
 * Hosts any given fragment in a centered floating panel that closes on an outside touch, in one of
 * two sizes, and can ask CamerasService to reload live cameras when it closes. The constructor
 * stores the fragment and two flags, keeping the flags in the arguments; onCreate reads them back
 * and finds the restored child fragment when the instance was recreated. onCreateView then sizes
 * the panel, registers this dialog as listener when the content is a settings or landing fragment,
 * and puts the content in the container.
 */
package com.dalvarix.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.settings.CameraDownSettingsFragment;
import com.dalvarix.android.settings.LandingFragment;
import com.dalvarix.android.utilities.CamerasService;
import com.prosegur.android.R;

public class ResizableDialog extends DismissOnOutsideTouchDialog
        implements CameraDownSettingsFragment.DownListener, LandingFragment.LandingListener{

    /**
     * Null after recreation until onCreate looks it up among the child fragments.
     */
    private android.support.v4.app.Fragment content;
    /**
     * When true, onDismiss starts CamerasService; stored under "refresh_service".
     */
    private boolean notifyCamerasService = false;
    private boolean compact = false;
    private Context con = getActivity();
    private LinearLayout containerLayout;
    private DismissCallback dismissListener;

    public ResizableDialog(){
    }

    /**
     * The two flags are kept in the arguments too, so that a dialog the system recreates reads them
     * back; its fragment is found among the restored child fragments.
     */
    public ResizableDialog(android.support.v4.app.Fragment fragment, boolean refreshServiceOnDismiss, boolean isCompact){
        this.content = fragment;
        this.notifyCamerasService = refreshServiceOnDismiss;
        this.compact = isCompact;
        Bundle bundle = new Bundle();
        bundle.putBoolean("refresh_service", refreshServiceOnDismiss);
        bundle.putBoolean("compact", isCompact);
        setArguments(bundle);
    }

    /**
     * Needs containerLayout, so it works only once onCreateView has found it. Compact means 38% of
     * the visible width minus 100 px with wrap-content height, e.g. 1280 px gives (int)486.4 - 100
     * = 386; otherwise 65% by 97%, each minus 100 px.
     */
    public void applyDefaultSize(){
        Rect rect = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int width=0, height=0;
        if(compact){
            width = (int) (rect.width() * 0.38f)-100;
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
        } else {
            width = (int) (rect.width() * 0.65f)-100;
            height = (int) (rect.height() * 0.97f)-100;
        }
        setSize(width, height);
    }

    protected android.support.v4.app.Fragment getContent(){ return content; }

    /**
     * Called by the content fragment through the listener set in onCreateView once its settings
     * are saved: the dismiss callback runs first, then the dialog closes.
     */
    @Override
    public void onSettingsSaved() {
        if(dismissListener!=null)
            dismissListener.onDismissed();
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View shareView = inflater.inflate(R.layout.container_dialog_fragment, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        containerLayout = (LinearLayout) shareView.findViewById(R.id.container);
        applyDefaultSize();
        if(content instanceof CameraDownSettingsFragment){
            ((CameraDownSettingsFragment)content).setListener(this);
        } else if(content instanceof LandingFragment){
            ((LandingFragment)content).setListener(this);
        }
        showContent(content);
        attachOutsideTouchListener(shareView.findViewById(R.id.container_dialog_layout), containerLayout);

        return shareView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(0, android.R.style.Theme);
        // Only a recreated instance lacks content; the keys must match the ones the constructor
        // writes.
        if(content == null){
            notifyCamerasService = getArguments().getBoolean("refresh_service");
            compact = getArguments().getBoolean("compact");
            content = getChildFragmentManager().findFragmentById(R.id.container);
        }
    }

    public void setDismissListener(DismissCallback dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Replaces the panel's layout params with a centered box of the given size and paints it light
     * blue; containerLayout must already be set.
     */
    public void setSize(int width, int height) {
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                width, height);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        containerLayout.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
        containerLayout.setLayoutParams(containerParams);
    }
    protected void showContent(android.support.v4.app.Fragment fragment){
        getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The host activity must be a FragmentTabsActivity; a null activity, as after detaching,
        // skips the service start. The service is started before the base class finishes the
        // dismissal.
        if(notifyCamerasService){
            FragmentTabsActivity activity = (FragmentTabsActivity) getActivity();
            if(activity!=null)
                activity.startService(new Intent(activity, CamerasService.class)
                        .putExtra("mode", com.dalvarix.android.model.list.CameraListType.LIVE_CAMERAS.getLabel()));
        }
        super.onDismiss(dialog);
    }

    public interface DismissCallback{
        void onDismissed();
    }

}
