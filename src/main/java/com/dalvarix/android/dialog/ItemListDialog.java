/*
 * Shows a RecordFragment for a camera's recording intervals in a centered floating panel that
 * closes on an outside touch. One of the setData overloads must be called before the dialog's view
 * is built, because onCreateView passes those fields straight to RecordFragment.newInstance, and
 * the optional delay picks which factory is used. When the dialog goes away, the listener given to
 * setListener is told the selection has ended.
 */
package com.dalvarix.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvarix.android.RecordFragment;
import com.dalvarix.android.IntervalsFragment.IntervalListener;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseElement;
import com.prosegur.android.R;

import java.util.ArrayList;

public class ItemListDialog extends DismissOnOutsideTouchDialog{
	
	Context con = getActivity();
	private LinearLayout containerLayout;
	private Camera sourceAdapter;
	private ArrayList<RecordingInterval> items;
	private RecordingInterval selected;
	private ResponseElement settings;
	private IntervalListener listener;
	/**
	 * Keeps the record fragment from being added again when the view is rebuilt for the same
	 * instance, since the child fragment manager still holds the first one.
	 */
	private boolean initialized = false;
	
	//by default we won't delay the content display.
	private Long delay = 0L;

	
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
        
        if(!initialized){
        	initialized = true;
        	// A delay of 0, the default, uses the four-argument factory; any other value, e.g.
        	// 1500, is passed on through the five-argument one.
        	showContent(delay != 0L ? RecordFragment.newInstance(sourceAdapter, items, selected, settings, delay) :
        		RecordFragment.newInstance(sourceAdapter, items, selected, settings));
        }
        
        attachOutsideTouchListener(shareView.findViewById(R.id.container_dialog_layout), containerLayout);
        
		return shareView;
	}
    
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(0, android.R.style.Theme);

	}
	
	public void setData(Camera sourceAdapter, ArrayList<RecordingInterval> items, RecordingInterval selected, ResponseElement settings){
		con = getActivity();
		this.sourceAdapter = sourceAdapter;
		this.items = items;
		this.selected = selected;
		this.settings = settings;
		
	}
	
	/**
	 * Same as the four-argument overload, plus the delay that decides which RecordFragment factory
	 * onCreateView uses.
	 */
	public void setData(Camera sourceAdapter, ArrayList<RecordingInterval> items, RecordingInterval selected, ResponseElement settings, Long delay){
		con = getActivity();
		this.sourceAdapter = sourceAdapter;
		this.items = items;
		this.selected = selected;
		this.settings = settings;
		this.delay = delay;
		
	}
	public void setListener(IntervalListener listener){
		this.listener = listener;
	}
	
	public void showContent(android.support.v4.app.Fragment fragment){
		getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}
	
	/**
	 * Runs after any dismissal, whether by outside touch, back key or code, so the listener hears
	 * of every way the dialog closes.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		super.onDismiss(dialog);
		if(listener != null)
			listener.onSelectionEnd();
	}

}
