/*
 * Shows the support web page inside the app. It inflates a layout holding a WebView, enables
 * JavaScript, keeps every followed link in the same WebView and loads the URL from the support_url
 * string resource. On tablets it hides the hamburger button and marks the support item in the host
 * activity's menu. Each start also reports a screen view named SupportWebViewFragment to the
 * analytics tracker.
 */
package com.dalvarix.android.support;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.fragment.CameraFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

public class BrandedSupportFragment extends CameraFragment {
	
	public View rootView;
	
	private WebView webView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.support_webview_fragment, null);
		setupHamburgerButton(this.rootView);
		
		// The tablet path casts the host activity, so there this fragment must be attached to a
		// FragmentTabsActivity.
		if (CameraManager.isTablet()) {
			ImageView maxBtn = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			maxBtn.setVisibility(View.GONE);
			((FragmentTabsActivity) getActivity()).selectMenuItem(R.id.item_menu_support);
		}
		
		webView = (WebView) rootView.findViewById(R.id.webViewSupport);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL keeps navigation in this WebView instead of
			// handing it to another app.
			view.loadUrl(url);
			return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			   }
			});
		webView.loadUrl(getResources().getString(R.string.support_url));
		
		return this.rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		EasyTracker t = EasyTracker.getInstance((Context) getActivity());
		// &cd is the screen-name field that the following app-view hit reports.
		t.set("&cd", "SupportWebViewFragment");
		t.send(MapBuilder.createAppView().build());
	}
	

}
