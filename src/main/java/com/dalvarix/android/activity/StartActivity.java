/*
 * Splash screen that decides whether the user goes to the login screen or to the camera tabs.
 * onCreate measures some layout sizes once and stores them in preferences. onStart runs initData
 * on a background thread and then picks a path on the main thread: the demo account or no session
 * goes to login, stored credentials trigger a login call, and an existing session goes straight to
 * the account info fetch. Each path ends in scheduleNavigation, and the callbacks set
 * loginRequired, which navigateNext reads two seconds later to pick the target before finishing
 * this activity.
 */
package com.dalvarix.android.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;

import com.dalvarix.android.C2DMReceiver;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.account.SessionInfo;
import com.dalvarix.android.model.account.UserAccount;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.OrientationHelper;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.http.Response;
import com.prosegur.android.R;

public class StartActivity extends FragmentActivity {

	/**
	 * Read only by navigateNext; callbacks may set it right after scheduling, which still takes
	 * effect because the runnable runs two seconds later.
	 */
	private boolean loginRequired;

	private CameraManager cameraManager;

	/**
	 * Static so the measured height outlives this activity; it is passed to the tabs screen as an
	 * extra and stays zero until the first layout is measured.
	 */
	public static int pullRefreshHeight;

	private Handler handler=new Handler();

	private Runnable navigateRunnable=new Runnable() {
		@Override
		public void run() {
			navigateNext();
		}
	};

	private void scheduleNavigation()
	{
		// Removing first keeps at most one pending navigation, so several callbacks that each
		// schedule still start the next activity and finish this one only once.
		handler.removeCallbacks(navigateRunnable);
		handler.postDelayed(navigateRunnable, 2000);
	}

	private void fetchAccountInfo()
	{

		// Runs once a session exists. On success it saves the account, starts a second lookup,
		// restores the push registration and schedules navigation; loginRequired comes from
		// isLoggedIn rather than being assumed false.
		ServerCallTask getAccountInfo = new ServerCallTask(this, "api/account/", "getAccountInfo", cameraManager.getUserParams(), null).setResponseListener(new ServerCallTask.ResponseListener() {
			@Override
			public void onResponse(Response response, ResponseStatus status) {
				cameraManager.saveAccountInfo(new UserAccount(status.asElement()));


				// Navigation is scheduled right after execute without waiting for this reply, so
				// its answer only sets the busy flag if it comes back in time.
				ServerCallTask checkForLocalServerTask = new ServerCallTask(StartActivity.this, "api/account/", "getLocalServerInfoIPhone", cameraManager.getUserParams(), null, 5000).setResponseListener(new ServerCallTask.ResponseListener() {
					@Override
					public void onResponse(Response response, ResponseStatus status)
					{
						try
						{
							// Any exception while walking the reply is logged and ignored, and the
							// busy flag then stays as it was.
							if (status.asElement().findChild("LocalServerInfo").findChild("Servers") != null) {
								//found out that user has LSU - server is available
								cameraManager.setBusy(true);
							}
						}
						catch (Exception e)
						{
							Log.w("StartActivity", "onComplete: Could not check if user has LSU or not", e);
						}
					}
				});


				checkForLocalServerTask.setErrorHandler(new ServerCallTask.ErrorHandler() {
					@Override
					public boolean handle(ResponseStatus status) {
						LogUtils.error("Failed to fill server data - Method.GET_LOCAL_SERVER_INFO");
						return true;
					}
				});

				checkForLocalServerTask.execute();

				C2DMReceiver.restoreRegistration(StartActivity.this);


				loginRequired = !cameraManager.isLoggedIn();
				scheduleNavigation();
			}
		});

		getAccountInfo.setErrorHandler(
				new ServerCallTask.ErrorHandler() {

					@Override
					public boolean handle(ResponseStatus status) {
						// Blanks the stored email and password under these preference keys, then
						// sends the user to the login screen.
						cameraManager.getEditor().putString("currentEmail", "").putString("currentPassword", "").commit();

						scheduleNavigation();
						loginRequired = true;

						return true;
					}
				});

		getAccountInfo.execute();

	}

	private void navigateNext()
	{
		if (loginRequired)
		{
			Intent intent=new Intent(this, LoginActivity.class);
			// Together with finish below, these flags keep the splash off the back stack and skip
			// the transition animation.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
		else
		{

			// Opens the tabs on the live camera list.
			cameraManager.dataMode = CameraListType.LIVE_CAMERAS;


			Intent intent=new Intent(this, FragmentTabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("HEIGHT_PULL_REFRESH", pullRefreshHeight);
			intent.putExtra("CHECK_INACCESSIBLE_CAMERAS", true);
			startActivity(intent);

		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// Reset on each creation, so only the callbacks in onStart can turn it on.
		loginRequired = false;
		
		OrientationHelper.applyOrientation(this);

		cameraManager = (CameraManager)getApplication();

		EasyTracker.getInstance(this);
		
		if (cameraManager != null)
		{
			// An empty stored value means the sizes were never measured; any other value is parsed
			// as the height.
			if (cameraManager.getPreferences().getString(CameraManager.sizeRefreshBarKey, "").equals(""))
			{
				// Sizes not stored yet: measure them after the first layout
				pullRefreshHeight = 0;

				final ImageView topBarInvisibleView = (ImageView)findViewById(com.prosegur.android.R.id.top_bar_invisible_view);
				// Views have zero size before layout, so the sizes are read in the first global
				// layout callback.
				topBarInvisibleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {

						pullRefreshHeight = findViewById(com.prosegur.android.R.id.top_bar_invisible_view).getHeight();
						cameraManager.getEditor().putString(CameraManager.sizeRefreshBarKey, String.valueOf(pullRefreshHeight)).commit();

						// Hidden after measuring so it takes no space; its width read below still
						// returns the size from the last layout pass.
						findViewById(com.prosegur.android.R.id.top_bar_invisible_view).setVisibility(View.GONE);

						ViewTreeObserver viewTreeObserver = topBarInvisibleView.getViewTreeObserver();

						// removeOnGlobalLayoutListener exists from API 16, while older versions
						// only have the older name. Removing the listener keeps the measurement to
						// a single pass.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							viewTreeObserver.removeOnGlobalLayoutListener(this);
						} else {
							viewTreeObserver.removeGlobalOnLayoutListener(this);
						}

						int totalSizeRefreshBarTotal = findViewById(com.prosegur.android.R.id.top_bar_invisible_view).getWidth();
						int totalSizeRefreshBarLeftColumn = findViewById(com.prosegur.android.R.id.width_left_column).getWidth();
						int totalSizeRefreshBarLateralMenu = findViewById(com.prosegur.android.R.id.width_lateral_menu_column).getWidth();
						int totalSizeRefreshBarHeightBar = findViewById(com.prosegur.android.R.id.height_top_bar_search).getHeight();
						int totalSizeRefreshBarHeightBarSearch = findViewById(com.prosegur.android.R.id.height_margin_search_box).getHeight();
						cameraManager.getEditor().putInt(CameraManager.sizeRefreshBarTotalKey, totalSizeRefreshBarTotal).commit();
						cameraManager.getEditor().putInt(CameraManager.sizeRefreshBarLeftColumnKey, totalSizeRefreshBarLeftColumn).commit();
						cameraManager.getEditor().putInt(CameraManager.sizeRefreshBarLateralMenuKey, totalSizeRefreshBarLateralMenu).commit();
						cameraManager.getEditor().putInt(CameraManager.sizeRefreshBarHeightBarKey, totalSizeRefreshBarHeightBar).commit();
						cameraManager.getEditor().putInt(CameraManager.sizeRefreshBarHeightBarSearchKey, totalSizeRefreshBarHeightBarSearch).commit();
					}
				});

			}
			else
			{
				// Parses the text written by String.valueOf of the measured int; text that is not
				// an integer would throw NumberFormatException.
				pullRefreshHeight = Integer.parseInt(cameraManager.getPreferences().getString(CameraManager.sizeRefreshBarKey, ""));
			}
		}
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		if (cameraManager == null) 
		{
			cameraManager = (CameraManager)getApplication();
		}    	
    	cameraManager.timestamp = 0;
		
		// initData runs off the main thread. The Handler is created with the runnable object in
		// onStart, on the main thread, so the empty message and the branching below are handled on
		// the main thread.
		new Thread(new Runnable()
		{
			private Handler messageHandler=new Handler() {
				@Override
				public void dispatchMessage(Message msg) {

					super.dispatchMessage(msg);

					if (cameraManager != null)
					{
						// Matching the demo account's email skips any automatic login and sends
						// the user to login.
						if (cameraManager.hasCredentials() && getResources().getString(R.string.demo_account_nick_credential).equals(cameraManager.getCurrentEmail()))
						{

							C2DMReceiver.restoreRegistration(StartActivity.this);
							loginRequired = true;
							scheduleNavigation();
						}
						else
						{

							// A login call is made when the application reports being closed, or
							// when credentials exist without an active session.
							if (cameraManager.isApplicationClosed() || (!cameraManager.isLoggedIn() && cameraManager.hasCredentials()))
							{

								LogUtils.error("Looking for loading dialog - LOGIN");

								//si el usuario tiene las credenciales guardadas procedemos a logarlo
								ServerCallTask loginTask = new ServerCallTask(StartActivity.this, "api/user/", "login", cameraManager.getCredentials(), "");

								loginTask.setResponseListener(new ServerCallTask.ResponseListener() {
									@Override
									public void onResponse(Response response, ResponseStatus status) {

										// Saves the session, then chains into fetchAccountInfo,
										// which schedules navigation itself.
										cameraManager.saveUser(new SessionInfo(status.asElement()));

										cameraManager.reportLogin(cameraManager.getCredentials().get("email"));

										fetchAccountInfo();
									}
								});

								// Clicking the task's dialog sends the user to login.
								loginTask.setDialogClickListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										scheduleNavigation();
										loginRequired = true;

									}
								});

								loginTask.setErrorHandler(new ServerCallTask.ErrorHandler() {

									@Override
									public boolean handle(ResponseStatus status) {

										cameraManager.getEditor().putString("currentEmail", "").putString("currentPassword", "").commit();

										scheduleNavigation();
										loginRequired = true;

										return true;
									}
								});

								loginTask.execute();
							}
							else
							{


								// With an active session and credentials, login is skipped; with
								// no credentials, nothing can be logged in, so the user goes to
								// login.
								if (cameraManager.isLoggedIn() && cameraManager.hasCredentials())
								{
									cameraManager.reportLogin(cameraManager.getCredentials().get("email"));
									fetchAccountInfo();
								}
								else
								{
									C2DMReceiver.restoreRegistration(StartActivity.this);

									loginRequired = true;
									scheduleNavigation();
								}
							}
						}
					}
					else
					{

						// Reached only when the application object is null.
						C2DMReceiver.restoreRegistration(StartActivity.this);

						loginRequired = true;
						scheduleNavigation();
					}
				}
			};

			@Override
			public void run() {
				cameraManager.initData();
				messageHandler.sendEmptyMessage(0);
			}
		}).start();
		EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
            super.onStop();
            EasyTracker.getInstance(this).activityStop(this);
    }
}
