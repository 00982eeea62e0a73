package com.dalvarix.android.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvarix.android.SelectModeFragment;
import com.dalvarix.android.model.AlarmZone;
import com.welrozo.android.framework.cache.TreeNode;
import com.prosegur.android.R;

/**
 * Shows a SelectModeFragment for one AlarmZone. After a save, it notifies closeListener and then
 * runs a() one second later.
 */
public class AutoCloseDialog extends DismissOnOutsideTouchDialog
        implements SelectModeFragment.ModeSavedListener{

    Context con = getActivity();
    private LinearLayout containerLayout;
    private CloseListener closeListener;
    private boolean initialized = false;
    private AlarmZone info;

    public AutoCloseDialog(){
    }

    /**
     * info must be non-null, because its name, id and mode are read when the view is first built.
     * It is kept in the arguments too, so a dialog that the system recreates builds the same view.
     */
    public AutoCloseDialog(AlarmZone info){
        this.info = info;
        Bundle bundle = new Bundle();
        bundle.putParcelable("AlarmZone", info);
        setArguments(bundle);
    }

    private void scheduleDismiss(){

        // new Handler() binds to the calling thread's Looper, so onSaved must run on a thread that
        // has one. The 1000 ms delay leaves the saved state visible briefly before a() runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may have left the app in that second, after its state was saved, or
                // turned the device, which destroyed this instance.
                if(isAdded())
                    dismissAllowingStateLoss();
            }
        }, 1000);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View shareView = inflater.inflate(R.layout.container_dialog_fragment, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        getDialog().setCanceledOnTouchOutside(true);
        Rect rect = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect); //Here we get the available display
        containerLayout = (LinearLayout) shareView.findViewById(R.id.container);
        // This is the compact size: 38% of the visible width minus 100 px, with height wrapping
        // the content. A 1280-wide frame gives 386 px.
        int width = (int) (rect.width() * 0.38f)-100;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        containerLayout.setLayoutParams(containerParams);

        // The fragment is created once per instance, and it gets this dialog as its listener.
        if(!initialized){
            initialized = true;

            SelectModeFragment fragment= SelectModeFragment.newInstance(info.getName(), info.getId(), info.getProfile());
            fragment.setModeListener(this);
            showContent(fragment);
        }
        attachOutsideTouchListener(shareView.findViewById(R.id.container_dialog_layout), containerLayout);

        return shareView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(0, android.R.style.Theme);
        // Only a recreated dialog lacks info. The key "AlarmZone" must match the constructor's.
        if(info == null)
            info = new AlarmZone((TreeNode)getArguments().getParcelable("AlarmZone"));
    }

    public void setListener(CloseListener listener){
        this.closeListener = listener;
    }

    public void showContent(android.support.v4.app.Fragment fragment){
        getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onSaved() {
        // closeListener is notified immediately, a full second before a() runs.
        if(closeListener!=null)
            closeListener.onDismissed();
        scheduleDismiss();
    }

    public interface CloseListener{
        void onDismissed();
    }

}
