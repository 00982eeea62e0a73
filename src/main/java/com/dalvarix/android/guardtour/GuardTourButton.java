/*
 * Shows and toggles a camera's guard tour through a portrait and a landscape image button, either
 * of which may be null. refreshState asks the server "isGuardTourEnabled" for cameras whose 360
 * support is "yes", stores the answer in state, sets play or pause icons and then attaches click
 * listeners or hides the buttons. A click while the tour is off goes through
 * ThreeSixtyConfigurer.load360VideoMode, whose answer comes back to onResult. A click while the
 * tour is on calls toggleGuardTour directly, which sends "enableGuardTour" with the opposite value
 * and flips state and icons on success. The parcel carries settings, the flags, state and the
 * texts, and applyState redraws the buttons from that state.
 */
package com.dalvarix.android.guardtour;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.HashMap;

public class GuardTourButton implements Parcelable, ThreeSixtyConfigurer.ResultCallback {

	/**
	 * Set to true only when a 200 response carries IsGuardTourEnabled; applyState uses it to
	 * choose between attaching listeners and hiding the buttons.
	 */
	private boolean available;
	/** Set when updateButtons(false) hid the buttons, so a later available refresh shows them again. */
	private boolean hidden;
	/**
	 * Holds "yes" or "no" once known, and null before that. Listeners that read it are attached
	 * only after refreshState or applyState has set it.
	 */
	private String state;
	private Context context;
	private Camera settings;
	private CameraManager cameraManager;
	private boolean enabled;
	/**
	 * Gets this object as its callback only for one Wi-Fi check; onResult clears it again.
	 */
	private ThreeSixtyConfigurer presenter;
	public ImageButton buttonLandscape, buttonPortrait;
	private String titleText = "", subtitleText = "";
	String textTop, textBottom;
	
	
    /**
     * Reads the fields in exactly the order writeToParcel writes them. Context, manager, presenter
     * and the two buttons are not in the parcel and stay null here.
     */
    protected GuardTourButton(Parcel in) {
        settings = in.readParcelable(Camera.class.getClassLoader());
        available = in.readByte() != 0x00;
        state = in.readString();
        enabled = in.readByte() != 0x00;
        textTop = in.readString();
        textBottom = in.readString();
        titleText = in.readString();
        subtitleText = in.readString();
    }
    
    public GuardTourButton(CameraManager cm, Context c, ImageButton buttonPortrait, ImageButton buttonLandscape, Camera settings, boolean enabled) {
    	context = c;
    	this.buttonPortrait = buttonPortrait;
    	this.buttonLandscape = buttonLandscape;
    	this.settings = settings;
    	cameraManager = cm;
    	this.enabled = enabled;
		presenter = new ThreeSixtyConfigurer(context,cm, settings,enabled);
    }
    
	/**
	 * Enabling attaches click listeners only; visibility and the enabled flag are set elsewhere,
	 * and refreshState enables both buttons first. Buttons hidden here are shown again once enabled.
	 */
	private void updateButtons(boolean enable) {
		// Visibility is restored only if this class hid the buttons itself, so visibility set
		// elsewhere is left alone.
		if(enable && hidden) {
			if(buttonPortrait != null) buttonPortrait.setVisibility(View.VISIBLE);
			if(buttonLandscape != null) buttonLandscape.setVisibility(View.VISIBLE);
		}
		hidden = !enable;
		if(buttonPortrait != null) {
			if(enable) {
				buttonPortrait.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// "no" means the tour is off, so turning it on first needs the 360 video
						// mode check; onResult then decides whether to toggle. Turning it off
						// skips that check.
						if(state.equals("no")){
							presenter.setCallback(GuardTourButton.this);
							presenter.load360VideoMode();
						}else{
							toggleGuardTour();
						}
					}
				});
			} else {
				// Disabling also removes the button from layout. Any earlier click listener stays
				// attached, but a disabled button gets no clicks.
				buttonPortrait.setEnabled(false);
				buttonPortrait.setVisibility(View.GONE);
			}
		}
		

    	if(buttonLandscape != null) {
    		if(enable) {
				buttonLandscape.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(state.equals("no")){
							presenter.setCallback(GuardTourButton.this);
							presenter.load360VideoMode();
						}else{
							toggleGuardTour();
						}
					}
				});
    		} else {
    			buttonLandscape.setEnabled(false);
    			buttonLandscape.setVisibility(View.GONE);
    		}
    	}
	}
	
	private void toggleGuardTour() {
    	try {
				// Copies the user params so that adding camera_id and enable does not change the
				// manager's own map.
				HashMap<String, String> urlParms = new HashMap<String, String>(cameraManager.getUserParams());
				urlParms.put("camera_id", settings.getId());
				// Sends the opposite of the current state, e.g. state "yes" sends enable=no.
				if(state.equals("yes")){
					urlParms.put("enable", "no");
				}else{
					urlParms.put("enable", "yes");
				}
				new ServerCallTask(context, "api/guardtour/", "enableGuardTour", urlParms, null)
				.setSuppressDialogs(true)
				.setResponseListener(new ServerCallTask.ResponseListener() {
					
					@Override
					public void onResponse(Response threeSixtyMode,
								ResponseStatus responseStatus)
					{
						// State and icons flip only when the code is 200 and the response has an
						// "Ok" child. Any other answer shows an error dialog and leaves state as
						// it was.
						if(threeSixtyMode.getCode() == 200){
							if(responseStatus.asElement().findChild("Ok") != null){
								if(state.equals("yes")){
									state= "no";
									if(buttonPortrait != null) {
										buttonPortrait.setImageResource(R.drawable.selector_guardtour_play);
									}
									if(buttonLandscape != null) {
										buttonLandscape.setImageResource(R.drawable.selector_guardtour_play_landscape);
									}
								}else{
									state= "yes";
									if(buttonPortrait != null) {
										buttonPortrait.setImageResource(R.drawable.selector_guradtour_pauser);
									}
									if(buttonLandscape != null) {
										buttonLandscape.setImageResource(R.drawable.selector_guardtour_pause_landscape);
									}
									
								}
								
							}else{
								LoadingDialog messageDialog = new LoadingDialog(
										context.getString(R.string.three_sixty_cameras_message_title),
										context.getString(R.string.three_sixty_cameras_message_error_get));
								messageDialog.show(context);
							}
						}else{
							LoadingDialog messageDialog = new LoadingDialog(
									context.getString(R.string.three_sixty_cameras_message_title),
									context.getString(R.string.three_sixty_cameras_message_error_get));
							messageDialog.show(context);
						}
					}
				})
				.setErrorHandler(new ServerCallTask.ErrorHandler() {
					
					@Override
					public boolean handle(ResponseStatus error) {
						LoadingDialog messageDialog = new LoadingDialog(
								context.getString(R.string.three_sixty_cameras_message_title),
								context.getString(R.string.three_sixty_cameras_message_error_get));
						messageDialog.show(context);
						return true;
					}
				}).execute();
			} catch (Exception e) {
				// Failures while building or starting the request use a different message string
				// from response failures, and they are logged.
				LoadingDialog messageDialog = new LoadingDialog(
						context.getString(R.string.three_sixty_cameras_message_title), 
						context.getString(R.string.three_sixty_cameras_message_error));
		        messageDialog.show(context);
				LogUtils.errorWithCause("Failed to update view 360", e);
			}
	}
	
	
	/**
	 * Re-enables both buttons before asking the server, so buttons that updateButtons(false)
	 * disabled can work again once listeners are attached.
	 */
	public void refreshState() {
		/* default state */
		if(buttonPortrait != null) buttonPortrait.setEnabled(true);
		if(buttonLandscape != null) buttonLandscape.setEnabled(true);
		
		// Only the exact value "yes" triggers a server call; any other value hides the buttons.
		if(settings.getSupports360().equals("yes")){
	    	try {
	    			HashMap<String, String> urlParms = new HashMap<String, String>(cameraManager.getUserParams());
	    			urlParms.put("camera_id", settings.getId());
					new ServerCallTask(context, "api/guardtour/", "isGuardTourEnabled", urlParms, null)
					.setSuppressDialogs(true)
					.setResponseListener(new ServerCallTask.ResponseListener() {
						
						@Override
						public void onResponse(Response threeSixtyMode,
									ResponseStatus responseStatus)
						{
							if(threeSixtyMode.getCode() == 200){
								
								if(responseStatus.asElement().findChild("IsGuardTourEnabled") != null){
									// Takes the server's raw value; the branch below keeps "yes"
									// and turns anything else into "no".
									state = responseStatus.asElement().getChildValue("IsGuardTourEnabled");
									if(state.equals("yes")){
										
										if(buttonPortrait != null) {
											buttonPortrait.setImageResource(R.drawable.selector_guradtour_pauser);
										}
										if(buttonLandscape != null) {
											buttonLandscape.setImageResource(R.drawable.selector_guardtour_pause_landscape);
										}
										
										state= "yes";
										
									}else{
										if(buttonPortrait != null) {
											buttonPortrait.setImageResource(R.drawable.selector_guardtour_play);
										}
										if(buttonLandscape != null) {
											buttonLandscape.setImageResource(R.drawable.selector_guardtour_play_landscape);
										}
										
										state= "no";
										
									}
									available = true;
									updateButtons(true);
								}else{
									// A missing IsGuardTourEnabled child, a non-200 code and the
									// error handler all lead to the same result: unavailable and
									// hidden.
									available = false;
									updateButtons(false);
								}
							}else{
								available = false;
								updateButtons(false);
							}
						}
					})
					.setErrorHandler(new ServerCallTask.ErrorHandler() {
						
						@Override
						public boolean handle(ResponseStatus error) {
							available = false;
							updateButtons(false);
							return true;
						}
					}).execute();
				} catch (Exception e) {
					updateButtons(false);
					LogUtils.errorWithCause("Failed to update view 360", e);
				}
			} else {
				updateButtons(false);
			}
	}

	@Override
	public void onResult(boolean isWiFi) {
		presenter.setCallback(null);
		if(isWiFi) {
			toggleGuardTour();
		}
	}
	
	/**
	 * Rebuilds icons and listeners from the stored state and availability. It does nothing while
	 * state is null, and it turns any value other than "yes" into "no".
	 */
	public void applyState() {
		if(state != null) {
			if(state.equals("yes")){
				if(buttonPortrait != null) {
					buttonPortrait.setImageResource(R.drawable.selector_guradtour_pauser);
				}
				if(buttonLandscape != null) {
					buttonLandscape.setImageResource(R.drawable.selector_guardtour_pause_landscape);
				}
				
				state= "yes";
			}
			else {
				if(buttonPortrait != null) {
					buttonPortrait.setImageResource(R.drawable.selector_guardtour_play);
				}
				if(buttonLandscape != null) {
					buttonLandscape.setImageResource(R.drawable.selector_guardtour_play_landscape);
				}
				
				state= "no";
			}
			if(available) {
				updateButtons(true);
			} else {
				updateButtons(false);
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(settings, flags);
		dest.writeByte((byte) (available ? 0x01 : 0x00));
		dest.writeString(state);
		dest.writeByte((byte) (enabled ? 0x01 : 0x00));
		dest.writeString(textTop);
		dest.writeString(textBottom);
		dest.writeString(titleText);
		dest.writeString(subtitleText);
	}
	
    public static final Creator<GuardTourButton> CREATOR = new Creator<GuardTourButton>() {

		@Override
		public GuardTourButton createFromParcel(Parcel source) {
			GuardTourButton button = new GuardTourButton(source);
			return button;
		}

		@Override
		public GuardTourButton[] newArray(int size) {
			return new GuardTourButton[size];
		}

	};
}
