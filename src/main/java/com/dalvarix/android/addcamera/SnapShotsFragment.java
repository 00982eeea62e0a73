/*
 * Shows a discovered camera's brand, model, port and address, and tries to fetch one snapshot
 * straight from the camera with the username and password passed in. onCreate copies the
 * DeviceInfo and credentials from the arguments into fields. onCreateView builds a brand-specific
 * snapshot URL from them and hands it to SnapshotDownloadTask, which downloads off the main thread
 * and then shows the picture or hides the wait image. The confirm link passes the same device and
 * credentials on to AddCameraFragment, and on tablets the top button returns to
 * LoginCameraFragment inside the parent dialog.
 */
package com.dalvarix.android.addcamera;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.zenvalin.core.DeviceInfo;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class SnapShotsFragment extends CameraFragment {

	private FragmentTabsActivity activity;
	private DeviceInfo cameraDevice;
	private TextView nameView;
	private TextView modelView;
	private TextView portView;
	private TextView addressView;
	private TextView confirmButton;
	private View rootView;
	private ImageView snapshotImage;
	private ImageView waitImage;
	private ProgressBar progressBar;
	
	/**
	 * Brand names checked when the snapshot path is chosen; Panasonic and "Pana" are compared
	 * ignoring case, AXIS and HIKVISION exactly.
	 */
	public static String brandPanasonic ="PANASONIC";
	public static String panaPrefix ="Pana";
	public static String brandAxis ="AXIS";
	public static String brandHikvision ="HIKVISION";
	public static String brandGeneral ="General";
	
	private String brand = "";
	private String model = "";
	private String address = "";
	private String port = "";
	private String serialNumber = "";
	private String username = "";
	private String password = "";
	/**
	 * Only passed on, to AddCameraFragment on confirm and to LoginCameraFragment on the tablet
	 * back button.
	 */
	private boolean isDefaultPassword;

	public static SnapShotsFragment newInstance(DeviceInfo cameraDevice,
			String username, String password, boolean isDefaultPassword) {
		SnapShotsFragment f = new SnapShotsFragment();
		Bundle args = createArguments(cameraDevice, username, password,
				isDefaultPassword);
		f.setArguments(args);
		return f;
	}

	/**
	 * These keys are read back in onCreate and must stay in step with it.
	 */
	public static Bundle createArguments(DeviceInfo cameraDevice,
			String username, String password, boolean isDefaultPassword) {
		Bundle args = new Bundle();
		args.putParcelable("cameraDevice", cameraDevice);
		args.putString("username", username);
		args.putString("password", password);
		args.putBoolean("isDefaultPassword", isDefaultPassword);
		return args;

	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(
				R.layout.snapshots_camera_scan, container, false);
		
		if(!CameraManager.isTablet()){
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((FragmentTabsActivity) getActivity()).openDrawer();
				}
			});
		}else{
			// On tablets the same button gets a back icon and goes back to the camera login screen
			// instead of opening the drawer.
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setBackgroundResource(R.drawable.selector_top_bar_back);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    openLoginScreen();
				}
			});
			rootView.findViewById(R.id.logo_wizard).setVisibility(View.VISIBLE);
		}

		nameView = (TextView) rootView.findViewById(R.id.informationCam);
		modelView = (TextView) rootView.findViewById(R.id.informationCam1);
		portView = (TextView) rootView.findViewById(R.id.informationCam2);
		addressView = (TextView) rootView.findViewById(R.id.informationCam3);

		
		// Brands longer than two characters are shown with only the first letter capitalized, so
		// "PANASONIC" becomes "Panasonic"; a brand of one or two characters is shown as it is.
		String brandCapitalized = brand;
		if(brand.length()>2){
			brandCapitalized = brand.substring(0,1).toUpperCase() + brand.substring(1).toLowerCase();
		}

		nameView.setText(brandCapitalized);
		modelView.setText(model);
		portView.setText(port);
		addressView.setText(address);
		
		snapshotImage = (ImageView) rootView.findViewById(R.id.snapshot_capture);
		waitImage =(ImageView) rootView.findViewById(R.id.snapshot_wait);
		snapshotImage.setVisibility(View.GONE);
		waitImage.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.VISIBLE);

        // On tablets both images get one square size from a dimension, sit below tableLayout, are
        // centered, and have a top margin; a single params object is set on both.
        if(CameraManager.isTablet()) {
            RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.height = (int) getResources().getDimension(R.dimen.pnp_wizard_snapshot_size_tablet);
            params.width = (int) getResources().getDimension(R.dimen.pnp_wizard_snapshot_size_tablet);
            params.addRule(RelativeLayout.BELOW, R.id.tableLayout);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.setMargins(0, (int) getResources().getDimension(R.dimen.pnp_wizard_margin_dialog), 0, 0);
            snapshotImage.setLayoutParams(params);
            waitImage.setLayoutParams(params);
        }
		
		// The port is kept when there is one, and a trailing slash is added when missing, so every
		// path below appends as "<address>:<port>/cgi-bin/snapshot.cgi" and so on.
		String downloadUrl = port.equals("") ? address
				: (address.endsWith("/") ? address.substring(0, address.length() - 1) : address) + ":" + port;

		// For address "H/" and port "8080" the code above gives "H:8080", and this adds "/" to
		// make "H:8080/"; with an empty port, "H" becomes "H/".
		if(downloadUrl.endsWith("/") == false ){
			downloadUrl += "/";
		}

		// Snapshot path depends on the camera brand and model
		if(brand.equalsIgnoreCase(brandPanasonic) || brand.equalsIgnoreCase(panaPrefix)){
			
			// Only these Panasonic model families use the SnapshotJPEG path; other Panasonic
			// models use the generic CGI path.
			if(model.contains("BL-C") || model.contains("BB-HCM") || model.contains("BB-HCE") ){
				downloadUrl += "SnapshotJPEG?Resolution=200x200&Quality=Standard";
			}else{
				downloadUrl += "cgi-bin/snapshot.cgi";
			}
			
			
		}else if(brand.equals(brandAxis)){
			
			downloadUrl += "axis-cgi/jpg/image.cgi?date=0&clock=0&text=&overlayimage=0&channel=-1";
			
		}else if(brand.equals(brandHikvision)) {
			downloadUrl += "Streaming/channels/1/picture?snapShotImageType=JPEG";
			
		}else{
			// The General brand and any unknown brand fall back to the generic CGI snapshot path.
			downloadUrl += "cgi-bin/snapshot.cgi";
		}

		// The array order is url, username, password, which is the order downloadSnapshot reads
		// them.
		new SnapshotDownloadTask().execute(new String[]{downloadUrl, username, password});

		confirmButton = (TextView) rootView.findViewById(R.id.confirm_snapshot);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm step forwards the device, credentials and default-password flag
				// unchanged.
				AddCameraFragment fragment = AddCameraFragment.newInstance(cameraDevice, username, password, isDefaultPassword);
				if(CameraManager.isTablet()) {
					((TaggedFragmentDialog) getParentFragment()).addFragment(
                            fragment,
                            "SettingAddCameraFragment");
				}else{
					((FragmentTabsActivity) getActivity()).addFragment(fragment, true);
				}
			}
		});
		
		return rootView;
	}

    /**
     * Wired only to the tablet top button, where the parent fragment is the TaggedFragmentDialog.
     */
    public void openLoginScreen(){
        ((TaggedFragmentDialog) getParentFragment()).addFragment(
                LoginCameraFragment.newInstance(cameraDevice, isDefaultPassword),
                "LoginCameraScan" );
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.activity = (FragmentTabsActivity) getActivity();

		// The key must match createArguments; the camera's host and port become the address used
		// for the snapshot URL.
		cameraDevice = (DeviceInfo) getArguments().getParcelable("cameraDevice");

		brand = cameraDevice.brand;
		model = cameraDevice.model;
		address = cameraDevice.host;
		port = cameraDevice.port;
		serialNumber = cameraDevice.macAddress;
		username = getArguments().getString("username");
		password = getArguments().getString("password");
		isDefaultPassword = getArguments().getBoolean("isDefaultPassword");

		// On tablets the dialog tag is set to this screen's name.
		if (CameraManager.isTablet()) {
			((TaggedFragmentDialog)getParentFragment()).tag = "CameraSnapShotsFragment";
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd",  "CameraSnapShotsFragment");
		easyTracker.send(MapBuilder.createAppView().build());
	}

	// Downloads a single snapshot from the camera: params are url, username and password
	private class SnapshotDownloadTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Connect, write and read each time out after four seconds. Basic Authorization is added
		 * only when both username and password are non-empty. It returns null when the request
		 * throws an IOException or when BitmapFactory cannot decode the body.
		 */
		protected Bitmap downloadSnapshot(String... params) {
			Bitmap mIcon11 = null;

			OkHttpClient okHttpClient = new
					OkHttpClient.Builder()
					.connectTimeout(4000, TimeUnit.MILLISECONDS)
					.writeTimeout(4000, TimeUnit.MILLISECONDS)
					.readTimeout(4000, TimeUnit.MILLISECONDS)
					.build();

			Request.Builder builder = new Request.Builder()
					.addHeader("Accept", "text/plain")
					.addHeader("Content-type", "text/plain");

			builder.url(params[0]);

			if(!params[1].equals("") && !params[2].equals("")){
				String credential = Credentials.basic(params[1], params[2]);
				builder.addHeader("Authorization", credential);
			}

			try {
				okhttp3.Response response = okHttpClient.newCall(builder.build()).execute();

				if(response!=null){
					try{
						InputStream isImage = response.body().byteStream();
						mIcon11 = BitmapFactory.decodeStream(isImage);
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						// The body is closed in finally, so it is released even when decoding
						// throws.
						response.body().close();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			return mIcon11;
		}

		/**
		 * On a null result or an exception the spinner and wait image are both hidden while
		 * snapshotImage stays GONE, so the area is left empty.
		 */
		protected void showSnapshot(Bitmap result){

			try{
				if(result!=null){

					snapshotImage.setImageBitmap(result);
					snapshotImage.setVisibility(View.VISIBLE);
					waitImage.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					
				}else{
					progressBar.setVisibility(View.GONE);
					waitImage.setVisibility(View.GONE);
				}
			}catch(Exception e){
				progressBar.setVisibility(View.GONE);
				waitImage.setVisibility(View.GONE);
			}
		}

		/**
		 * AsyncTask runs this on a worker thread, so the blocking okhttp call stays off the UI
		 * thread.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {

			return downloadSnapshot(params);

		}

		/**
		 * AsyncTask runs this on the UI thread, where the image and progress views can be changed.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			showSnapshot(result);
		}
	}
}
