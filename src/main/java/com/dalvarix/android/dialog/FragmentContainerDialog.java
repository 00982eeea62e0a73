/*
 * Shows a SettingsCamerasFragment2 in a centered floating panel that closes when a touch is
 * released outside it. It takes no arguments: onCreate only sets a full-screen theme, and
 * onCreateView hides the title, makes the window background transparent so the backdrop layout
 * shows, and sizes the panel from the visible frame.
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

import com.dalvarix.android.settings.SettingsCamerasFragment2;
import com.prosegur.android.R;

public class FragmentContainerDialog extends DismissOnOutsideTouchDialog{
	
	Context con = getActivity();
	private LinearLayout containerLayout;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View shareView = inflater.inflate(R.layout.container_dialog_fragment, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		Rect rect = new Rect();
		Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect); //Here we get the available display
		containerLayout = (LinearLayout) shareView.findViewById(R.id.container);
		// Same sizing as the other large dialogs: 65% of the visible width and 97% of its height,
		// each truncated and then reduced by 100 px.
		int width = (int) (rect.width() * 0.65f)-100;
		int height = (int) (rect.height() * 0.97f)-100;
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        containerLayout.setLayoutParams(containerParams);
        
        // Created anew on every view build and swapped in with replace, so any state held by the
        // previous instance is dropped.
        SettingsCamerasFragment2 fragment= new SettingsCamerasFragment2();
        replaceContent(fragment);
        
        attachOutsideTouchListener(shareView.findViewById(R.id.container_dialog_layout), containerLayout);
        
		return shareView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(0, android.R.style.Theme);

	}
	public void replaceContent(android.support.v4.app.Fragment fragment){
		getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}
	


}
