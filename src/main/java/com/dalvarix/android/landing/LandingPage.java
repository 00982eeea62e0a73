/*
 * Lists the pages the app can open on. parse returns the page with the exact given name, or the
 * dashboard for an unknown or null name.
 */
package com.dalvarix.android.landing;

public enum LandingPage {
	
	LANDING_PAGE_DASHBOARD, LANDING_PAGE_LIVE,
	LANDING_PAGE_FOOTAGE;
	
	public static LandingPage parse(String name) {
		LandingPage page;
		try {
			page = LandingPage.valueOf(name);
		} catch(Exception e) {
			page = LANDING_PAGE_DASHBOARD;
		}
		return page;
	}

}
