/*
 * Shows a web page from a string resource in a WebView with JavaScript enabled, and hides the
 * progress bar when a page finishes loading. Link taps are intercepted: a demo link switches the
 * app into demo camera mode and logs in with demo credentials from resources, and any other link
 * is handed to an external app. Touching the back area pops the fragment back stack.
 */
package com.dalvarix.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.list.CameraListType;
import com.prosegur.android.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class KnowUsFragment extends CameraFragment {
	
	public View rootView;
	private LinearLayout backLayout;
	private WebView webView;
	private Context context;
	private ProgressBar progressBar;
	
	public static Fragment newInstance() {
		return new KnowUsFragment();
	}
	
	/**
	 * The WebView exists only after onCreateView.
	 */
	public KnowUsFragment(){
		webView = null;
	}
	
	
	 @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		
		 rootView = inflater.inflate(R.layout.know_us_fragment2, null);
		
		context = rootView.getContext();
		webView = (WebView)rootView.findViewById(R.id.webViewSupport);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getResources().getString(R.string.know_us_url));
		webView.setWebViewClient(new KnowUsWebViewClient());
		progressBar =(ProgressBar) rootView.findViewById(R.id.progressBarKnowUs);
		backLayout = (LinearLayout) rootView.findViewById(R.id.back_loggin);	
		// Pops the back stack on a touch of the back area; returning false leaves the event
		// unconsumed.
		backLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getFragmentManager().popBackStack();
				return false;
			}
		});
		return rootView;
	 }
	 
	 

	/**
	 * Intercepts link navigation inside the page; returning true from shouldOverrideUrlLoading
	 * keeps the WebView from loading the link itself, in both branches.
	 */
	private class KnowUsWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {

	    	// the demo link logs in with the demo account instead of opening a page
	    	if(url.contains("camera.overview.demo")){
	    		((CameraManager)getActivity().getApplication()).dataMode = CameraListType.DEMO_CAMERAS;
	    		// dataMode is set before login starts, and the progress bar is passed so login can
	    		// show its progress.
	    		new LoginFragment().login(getCameraManager(), getResources().getString(R.string.demo_account_nick_credential), getResources().getString(R.string.demo_account_pass_credential), getActivity(), null, progressBar );
	    	}
	    	else{
	    		// Any non-demo link is offered to other apps with ACTION_VIEW rather than opened
	    		// inside this page.
	    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    		try {
	    			view.getContext().startActivity(intent);
	    		} catch (ActivityNotFoundException e) {
	    			// no installed app handles this link; stay on the current page
	    		}
	    	}
	        return true;
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	// Hides the loading indicator as each page finishes.
	    	progressBar.setVisibility(View.GONE);
	    	super.onPageFinished(view, url);
	    }

	}
	
	 /**
	  * Sends a screen view to analytics each time the fragment starts.
	  */
	 @Override
	public void onStart() {
		super.onStart();
		EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
		tracker.set("&cd", "KnowUsFragment");
		tracker.send(MapBuilder.createAppView().build());
		
	}
}
