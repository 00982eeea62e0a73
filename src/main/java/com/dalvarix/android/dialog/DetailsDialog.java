/*
 * Shows a camera's settings screen inside a centered floating panel that closes when a touch is
 * released outside it. newInstance stores the camera in the arguments, and onCreate rebuilds it
 * from there, so a recreated dialog has it too. onCreateView then sizes the panel and puts a
 * CameraSettingsFragmentTablet built from that camera into it.
 */
package com.dalvarix.android.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvarix.android.model.Camera;
import com.dalvarix.android.settings.CameraSettingsFragmentTablet;
import com.welrozo.android.framework.cache.TreeNode;
import com.prosegur.android.R;

public class DetailsDialog extends DismissOnOutsideTouchDialog{
	
	Context con = getActivity();
	private LinearLayout containerLayout;
	/**
	 * Built in onCreate from the "Camera" argument and read in onCreateView, so the dialog must be
	 * made through newInstance.
	 */
	private Camera details;
	
	public static DetailsDialog newInstance(Camera camera){
		DetailsDialog dialog = new DetailsDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("Camera", camera);
		dialog.setArguments(bundle);
		return dialog;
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
		// Width is 65% of the visible frame minus 100 px and height is 97% minus 100 px, truncated
		// before subtracting; a 1280 x 800 frame gives (int)832.0 - 100 = 732 by (int)776.0 - 100
		// = 676.
		int width = (int) (rect.width() * 0.65f)-100;
		int height = (int) (rect.height() * 0.97f)-100;
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        containerLayout.setLayoutParams(containerParams);
        
        // There is no guard, so each time the view is built a new settings fragment replaces the
        // one in the container; three of the arguments are empty strings.
        CameraSettingsFragmentTablet fragment = CameraSettingsFragmentTablet.newInstance("", details, details.getBrand(),
				details.getModel(), details.getLocalUrl(), details.getMacAddress(), "", details.getName(), "", details.getId(), true);
        showContent(fragment);
        
        attachOutsideTouchListener(shareView.findViewById(R.id.container_dialog_layout), containerLayout);
        
		return shareView;
	}
    
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(0, android.R.style.Theme);
		// The key "Camera" must match the one written by newInstance.
		details = new Camera((TreeNode)getArguments().getParcelable("Camera"));

	}
	
	public void showContent(android.support.v4.app.Fragment fragment){
		getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

}
