/*
 * Hosts the login screen and its side screens in one fragment container. onCreate adds the login
 * fragment only on a fresh start, because after recreation the fragment manager restores whatever
 * was shown. The show methods then swap in the know-us, forgot-password or create-ticket fragment
 * with custom animations and push each swap on the back stack, so Back returns to the previous
 * screen. onStart and onStop report the activity's visible span to the analytics tracker.
 */
package com.dalvarix.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.CreateTicketFragment;
import com.dalvarix.android.ForgotPasswordFragment;
import com.dalvarix.android.KnowUsFragment;
import com.dalvarix.android.LoginFragment;
import com.dalvarix.android.utilities.OrientationHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.prosegur.android.R;

public class LoginActivity extends FragmentActivity {

	/**
	 * Built once in onCreate and reused by every showKnowUs call, while the other two screens get
	 * a new fragment on each call.
	 */
	protected Fragment knowUsFragment;

	CameraManager cameraManager;

	
	public void showKnowUs()
	{
		// The first pair of animations plays on the forward replace, and the second pair plays
		// when Back pops the entry; the back stack name lets the entry be popped by name.
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.alpha_out, R.anim.alpha_in, R.anim.slide_out_top)
		.replace(R.id.FragmentsContainer, knowUsFragment, "know_us_tag")
		.addToBackStack("know_us_tag")
		// Parameter can be used to differentiate between two pages (parents).
		.commit();	
	}
	
	public void showForgotPassword()
	{
		Fragment createTicketFragment = ForgotPasswordFragment.newInstance();
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.alpha_out, R.anim.alpha_in, R.anim.slide_out_right)
		.replace(R.id.FragmentsContainer, createTicketFragment, "forgot_pass_tag")
		.addToBackStack("forgot_pass_tag")
		// Parameter can be used to differentiate between two pages (parents).
		.commit();
	}
	
	public void showCreateTicket()
	{
		Fragment createTicketFragment = new CreateTicketFragment();
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.alpha_out, R.anim.alpha_in, R.anim.slide_out_top)
		.replace(R.id.FragmentsContainer, createTicketFragment, "create_ticket_tag")
		.addToBackStack("create_ticket_tag")
		// Parameter can be used to differentiate between two pages (parents).
		.commit();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		cameraManager = (CameraManager)getApplication();
		setContentView(R.layout.login_activity);

		knowUsFragment = KnowUsFragment.newInstance();
		
		OrientationHelper.applyOrientation(this);

		// Null only on a first launch; on recreation the container's fragments come back from
		// saved state, and adding here would stack a second login fragment.
		if (savedInstanceState == null)
		{
			LoginFragment f = new LoginFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.FragmentsContainer, f, "login_tag").commit();
		}
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
            super.onStop();
            EasyTracker.getInstance(this).activityStop(this);
    }
	
}
