/*
 * Runs an add-camera wizard in a centered floating panel: the first view build shows a
 * WifiEnableFragment, and later steps are swapped in through addFragment under their own tags. The
 * public tag field names the step now shown and is cleared by onCreateView. Back presses that the
 * key listener passes on reach dispatchBackPress, which asks that step's fragment for its previous
 * step; with an empty tag the back key closes the dialog as usual.
 */
package com.dalvarix.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvarix.android.addcamera.AddCameraFragment;
import com.dalvarix.android.addcamera.CameraScanFragment;
import com.dalvarix.android.addcamera.LoginCameraFragment;
import com.dalvarix.android.addcamera.SnapShotsFragment;
import com.dalvarix.android.addcamera.WifiEnableFragment;
import com.dalvarix.android.addcamera.WifiSettingsFragment;
import com.prosegur.android.R;

public class TaggedFragmentDialog extends DismissOnOutsideTouchDialog{
	
	Context con = getActivity();
	private LinearLayout containerLayout;
	private boolean wizardShown = false;
	/**
	 * Outside code must set this to the current step's tag for back routing to work; an empty
	 * string turns routing off.
	 */
	public String tag;
	
	/**
	 * Each known tag is looked up among the child fragments and, if present, cast to its step
	 * class and sent its back action, e.g. "LoginCameraScan" gets openSnifferFragment. Any other
	 * tag, such as "InitWizardFragment", does nothing, yet the key is still consumed.
	 */
	private void dispatchBackPress(){
		if(tag.equals("CameraSnifferFragment")){
			if(getChildFragmentManager().findFragmentByTag("CameraSnifferFragment")!=null){
		        ((CameraScanFragment)getChildFragmentManager().findFragmentByTag("CameraSnifferFragment")).openInitWizard();
			}
		}else if(tag.equals("LoginCameraScan")){
			if(getChildFragmentManager().findFragmentByTag("LoginCameraScan")!=null){
		        ((LoginCameraFragment)getChildFragmentManager().findFragmentByTag("LoginCameraScan")).openSnifferFragment();
			}
		}else if(tag.equals("CameraSnapShotsFragment")){
			if( getChildFragmentManager().findFragmentByTag("CameraSnapShotsFragment")!=null){
		        ((SnapShotsFragment)getChildFragmentManager().findFragmentByTag("CameraSnapShotsFragment")).openLoginScreen();
			}
		}else if(tag.equals("SettingAddCameraFragment")){
			if(getChildFragmentManager().findFragmentByTag("SettingAddCameraFragment")!=null){
		        ((AddCameraFragment)getChildFragmentManager().findFragmentByTag("SettingAddCameraFragment")).onDismissed();
			}
		}else if(tag.equals("WifiSettingsFragment")){
			if(getChildFragmentManager().findFragmentByTag("WifiSettingsFragment")!=null){
		        ((WifiSettingsFragment)getChildFragmentManager().findFragmentByTag("WifiSettingsFragment")).openCameraAddedFragment();
			}
		}
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View shareView = inflater.inflate(R.layout.container_dialog_fragment, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		Rect rect = new Rect();
		Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect); //Here we get the available display
		containerLayout = (LinearLayout) shareView.findViewById(R.id.container);
		int width = (int) (rect.width() * 0.65f)-100;
		int height = (int) (rect.height() * 0.97f)-100;
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        containerLayout.setLayoutParams(containerParams);
        
        // Adds the first step only once per instance; on a later view build the child fragment
        // manager still holds the current step.
        if(!wizardShown){
        	wizardShown = true;
	        WifiEnableFragment fragment= new WifiEnableFragment();
	        addFragment(fragment, "InitWizardFragment");
        }
        // Cleared on every view build, so after a rebuild the back key closes the dialog until the
        // tag is set again.
        tag = "";
        attachOutsideTouchListener(shareView.findViewById(R.id.container_dialog_layout), containerLayout);
        
		return shareView;
	}
    
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(0, android.R.style.Theme);

	}
	/**
	 * The tag parameter only labels the child fragment and leaves the tag field as it was, so
	 * callers set that field themselves.
	 */
	public void addFragment(android.support.v4.app.Fragment fragment, String tag){
		getChildFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
	}
	@Override
	public void onResume() {
		super.onResume();
		// while a tagged step is shown, the back key goes to that step instead of closing the dialog
		getDialog().setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				
				if(!tag.equals("")){
					// Both the down and up events of the back key are consumed, but only the down
					// event dispatches, giving one step back per press.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if(event.getAction()==KeyEvent.ACTION_DOWN){
                        	dispatchBackPress();
                        }
                        return true;
					}else{
						return false;
					}
				}else{
					return false;
				}
			}
		});
	}

}
