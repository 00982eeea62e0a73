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
	
	Context con = k();
	private LinearLayout containerLayout;
	private boolean wizardShown = false;
	public String tag;
	
	/**
	 * Each tag selects the fragment registered under the same name and calls its own step. An
	 * unknown tag, or a tag whose fragment is absent, does nothing. Each cast requires the
	 * fragment under that tag to be exactly that class.
	 */
	private void dispatchBackPress(){
		if(tag.equals("CameraSnifferFragment")){
			if(n().a("CameraSnifferFragment")!=null){
		        ((CameraScanFragment)n().a("CameraSnifferFragment")).openInitWizard();
			}
		}else if(tag.equals("LoginCameraScan")){
			if(n().a("LoginCameraScan")!=null){
		        ((LoginCameraFragment)n().a("LoginCameraScan")).openSnifferFragment();
			}
		}else if(tag.equals("CameraSnapShotsFragment")){
			if( n().a("CameraSnapShotsFragment")!=null){
		        ((SnapShotsFragment)n().a("CameraSnapShotsFragment")).openLoginScreen();
			}
		}else if(tag.equals("SettingAddCameraFragment")){
			if(n().a("SettingAddCameraFragment")!=null){
		        ((AddCameraFragment)n().a("SettingAddCameraFragment")).onDismissed();
			}
		}else if(tag.equals("WifiSettingsFragment")){
			if(n().a("WifiSettingsFragment")!=null){
		        ((WifiSettingsFragment)n().a("WifiSettingsFragment")).openCameraAddedFragment();
			}
		}
	}
	
    @Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View shareView = inflater.inflate(R.layout.container_dialog_fragment, container, false);
		b().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		b().getWindow().setBackgroundDrawable(new ColorDrawable(R.color.transparent));
		Rect rect = new Rect();
		Window window = k().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect); //Here we get the available display
		containerLayout = (LinearLayout) shareView.findViewById(R.id.container);
		int width = (int) (rect.width() * 0.65f)-100;
		int height = (int) (rect.height() * 0.97f)-100;
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        containerLayout.setLayoutParams(containerParams);
        
        // The first wizard step is added only once per instance, under "InitWizardFragment".
        // dispatchBackPress has no branch for that tag.
        if(!wizardShown){
        	wizardShown = true;
	        WifiEnableFragment fragment= new WifiEnableFragment();
	        addFragment(fragment, "InitWizardFragment");
        }
        // This is reset on every view build. Back handling stays off until the public tag is set
        // to one of the names in dispatchBackPress. It is null before the first build, and onKey
        // dereferences it.
        tag = "";
        attachOutsideTouchListener(shareView.findViewById(R.id.container_dialog_layout), containerLayout);
        
		return shareView;
	}
    
	
	
	@Override
	public void a(Bundle savedInstanceState) {

		super.a(savedInstanceState);
		a(0, android.R.style.Theme);

	}
	public void addFragment(android.support.v4.a.j fragment, String tag){
		n().a().b(R.id.container, fragment, tag).b();
	}
	@Override
	public void u() {
		super.u();
		// while a tagged step is shown, the back key goes to that step instead of closing the dialog
		b().setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				
				// With an empty tag, keys fall through to default handling. Back is consumed on
				// both down and up, so default handling never sees the release. It acts only on
				// down, so one press causes one dispatch.
				if(!tag.equals("")){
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
