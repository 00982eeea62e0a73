/*
 * Wraps one camera element of the account tree and turns its child values into typed properties;
 * an absent yes/no flag reads as false and most text values get an empty or fixed default.
 * buildStreamParams and getSnapshotUrl combine these values with the CameraManager session to
 * resolve server addresses. setStatusIcon tries the in-memory live and recording flags first, then
 * the cached CameraConfigs status. Only when neither decides does it ask the server through
 * loadStorageIcon and loadRecordingIcon, whose callbacks set the icon later. The recording, live,
 * private and disarmed flags are plain fields set by callers.
 */
package com.dalvarix.android.model;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.account.SessionInfo;
import com.dalvarix.android.utilities.ServerCallTask;
import com.dalvarix.android.utilities.ServerCallTask.ErrorHandler;
import com.dalvarix.android.utilities.ServerCallTask.ResponseListener;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.prosegur.android.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class Camera extends ListItem implements Parcelable
{
	/**
	 * Cameras come back through the Parcel constructor, which restores only the tree and leaves
	 * presets null.
	 */
	public static final Parcelable.Creator<Camera> CREATOR = new Parcelable.Creator<Camera>()
	{
		@Override
		public Camera createFromParcel(final Parcel in)
		{
			return new Camera(in);
		}

		@Override
		public Camera[] newArray(final int size)
		{
			return new Camera[size];
		}
	};

	/**
	 * Set only through setRecording and setLive. writeToParcel does not carry these flags, so a
	 * camera rebuilt from a Parcel starts with both false.
	 */
	private boolean recording;
	private boolean live;
	private boolean privateMode;
	private boolean disarmed;
	/**
	 * The Presets child captured from the source node. It is null for a camera built from a
	 * Parcel, and getPresets then returns an empty list.
	 */
	private final TreeNode presets;

	public Camera(final Parcel in)
	{
		super(in);
		presets = null;
	}

	public Camera(final TreeNode item)
	{
		super(item);
		presets = item.findChild("Presets");
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getRecordAudio()
	{
		// Defaults to "no" when the child is absent, which makes setRecordingIcon pick the
		// no-sound icon for a camera with a microphone.
		return (this.getChildValue("RecordAudio") != null) ? this.getChildValue("RecordAudio") : "no";
	} 

	public String getRecMjpegQuality()
	{
		return (this.getChildValue("RecMjpegQuality") != null) ? this.getChildValue("RecMjpegQuality") : "";
	}

	public String getRecVideoMode()
	{
		// An absent mode reads as "jpeg", the same default isJpegMode uses.
		return (this.getChildValue("RecVideoMode") != null) ? this.getChildValue("RecVideoMode") : "jpeg";
	}  

	public String getLiveResolution()
	{
		return (this.getChildValue("LiveResolution") != null) ? this.getChildValue("LiveResolution") : ""; 
	}

	public String getRecordingFps()
	{
		return (this.getChildValue("RecordingFps") != null) ? this.getChildValue("RecordingFps") : "";
	} 

	public String getEdgeRecordingSupported()
	{
		return (this.getChildValue("EdgeRecordingSupported") != null) ? this.getChildValue("EdgeRecordingSupported") : "";
	} 
	
	public String getSupportsWirelessMode() {
		return (this.getChildValue("SupportsWirelessMode") != null) ? this.getChildValue("SupportsWirelessMode") : "";
	}
	
	public String getRecordingServerIp() {
		// Each recording-server getter returns "" only when the RecordingServer child is absent;
		// getRecordingUrls uses the IP getter to decide whether to build its list.
		return (this.findChild("RecordingServer") != null) ? this.findChild("RecordingServer").getChildValue("GlobalIp") : "";
	}
	
	public String getRecordingHttpPort() {
		return (this.findChild("RecordingServer") != null) ? this.findChild("RecordingServer").getChildValue("HttpPort") : "";
	}
	
	public String getRecordingHttpsPort() {
		return (this.findChild("RecordingServer") != null) ? this.findChild("RecordingServer").getChildValue("HttpsPort") : "";
	}
	
	public String getRecordingMotionPort() {
		return (this.findChild("RecordingServer") != null) ? this.findChild("RecordingServer").getChildValue("MotionPort") : "";
	}
	
	public String getRecordingRtspPort() {
		return (this.findChild("RecordingServer") != null) ? this.findChild("RecordingServer").getChildValue("RtspPort") : "";
	} 

	/**
	 * Reads Brand and tests for the substring CloudCamera, so any brand containing it matches.
	 */
	public boolean isCloudCamera()
	{
		return getBrand().contains("CloudCamera");
	}

	public boolean hasMicrophone()
	{
		// Compared case-sensitively, unlike the other yes/no flags, so only "yes" counts.
		return (this.findChild("HasMicrophone") != null) ? this.getChildValue("HasMicrophone").equals("yes") : false;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isAvailable()
	{
		// An absent flag defaults to "no" and the comparison ignores case, so "YES" and "Yes" both
		// give true. The other yes/no getters below follow the same pattern.
		return getChildValueOrDefault("IsAvailable", "no").equalsIgnoreCase("yes");
	}

	/**
	 * Configured once the server knows the camera's password (the status overview's
	 * IsPasswordKnown); a camera with no status yet counts as configured.
	 */
	public boolean isConfigured()
	{
		CameraConfigs configs = ((CameraManager) CameraManager.getAppContext()).getLoginState();
		CameraConfigs.CameraConfig config = configs == null ? null : configs.getCamera(getId());
		// Only an explicit "no", in any case, makes this false; a null IsPasswordKnown in an
		// existing entry still counts as configured.
		return config == null || !"no".equalsIgnoreCase(config.getIsPasswordKnown());
	}

	public boolean supportsPanTilt()
	{
		return getChildValueOrDefault("SupportsPanTilt", "no").equalsIgnoreCase("yes");
	}

	public boolean supportsZoom()
	{
		return getChildValueOrDefault("SupportsZoom", "no").equalsIgnoreCase("yes");
	}

	public boolean isLocalOnly()
	{
		// Fixed at false for every Camera; no tree value is read.
		return false;
	}

	public boolean isLive()
	{
		return live;
	}

	public boolean isRotateImage()
	{
		return getChildValueOrDefault("RotateImage", "no").equalsIgnoreCase("yes");
	}

	public boolean hasLight()
	{
		return getChildValueOrDefault("HasLight", "no").equalsIgnoreCase("yes");
	}

	public boolean supportsColorNightView()
	{
		return getChildValueOrDefault("SupportsColorNightView", "no").equalsIgnoreCase("yes");
	}




	public boolean hasPirOnCamera()
	{
		return getChildValueOrDefault("HasPIROnCamera", "no")
				.equalsIgnoreCase("yes");
	}

	public boolean hasAudioOnCamera()
	{
		return getChildValueOrDefault("HasAudioOnCamera", "no")
				.equalsIgnoreCase("yes");
	}

	public boolean hasIo()
	{
		return getChildValueOrDefault("HasIO", "no").equalsIgnoreCase("yes");
	}

	public int getPresetCount()
	{
		int preset = 0;
		try
		{
			// A missing value gives 0. A non-numeric one such as "two" makes parseInt throw, and
			// the empty catch leaves the count at 0.
			preset = (this.getChildValue("NrOfPresets") != null) ? Integer.parseInt(this.getChildValue("NrOfPresets")) : 0;

		}
		catch (NumberFormatException e)
		{
		}
		return preset;
	}

	public String getUsername()
	{
		return getChildValue("Username");
	}

	public String getPassword()
	{
		return getChildValue("Password");
	}

	public String getGlobalUrl()
	{
		return getChildValue("GlobalURL");
	}

	public String getLocalUrl()
	{
		return getChildValue("LocalURL");
	}

	public String getMacAddress()
	{
		return getChildValue("MacAddress");
	}

	public String getModel()
	{
		return getChildValueOrDefault("Model", "");
	}



	public String getBrand()
	{
		return getChildValue("Brand");
	}



	public String getFirmware()
	{
		return getChildValue("Firmware");
	}

	public boolean isClvrEnabled()
	{
		return getChildValueOrDefault("IsClvrEnabled", "no").equalsIgnoreCase("yes");
	}

	public boolean supportsEvents()
	{
		return getChildValueOrDefault("SupportsEvents", "no").equalsIgnoreCase("yes");
	}

	/**
	 * "yes" for a camera added by plug and play; null when the element is absent.
	 */
	public String getPnpFlag()
	{
		return getChildValue("PnpFlag");
	}

	public boolean isPasswordHidden()
	{
		return getChildValueOrDefault("IsPasswordHidden", "no").equalsIgnoreCase("yes");
	}

	/**
	 * The camera's API type, matched to a CameraType constant by name.
	 */
	public String getApiType()
	{
		return getChildValueOrDefault("ApiType", "");
	}

	public boolean hasImageSettings()
	{
		return getChildValueOrDefault("SupportsImageSettings", "no").equalsIgnoreCase("yes");
	}

	public String getSupports360() {
		// Supports360 and IsAutoConnect come back as raw text, with "" when absent, and are not
		// converted to booleans.
		return getChildValue("Supports360") == null? "" : getChildValue("Supports360");
	}

	public String getAutoConnect() {
		return getChildValue("IsAutoConnect") == null? "" : getChildValue("IsAutoConnect");
	}
	// ***********************************************************************************************
	// *** Methods
	// ***********************************************************************************************

	public CameraStreamInfo buildStreamParams(CameraManager manager, boolean includeUserAndPassword)
	{
		// The routing keys carry only the camera id. The server list is null when the camera has
		// no recording server IP.
		final HashMap<String, String> routingKeys = new HashMap<String, String>();
		routingKeys.put("camera_id", this.getId());
		ArrayList<String> recordingServerParams = getRecordingUrls();
		final CameraStreamInfo streamInfo = new CameraStreamInfo();
		String address = ServerCallTask.resolveServerUrl(manager, null, routingKeys, "streaming", recordingServerParams);
		streamInfo.setAddress(address);
		// Motion is on only when RecVideoMode is exactly "h264" and the device runs API level 16
		// or later.
		streamInfo.setMotion((this.isH264() && this.isJellyBeanOrLater()));
		String id = getId();
		// The stream path is the bare camera id.
		streamInfo.setPath(id);
		// The session's user id and session id become the stream user and password, so a session
		// must exist here; getSnapshotUrl, by contrast, checks for one.
		streamInfo.setUser(manager.getSessionInfo().getUserId());
		streamInfo.setPassword(manager.getSessionInfo().getSessionId());
		streamInfo.setSecure(manager.isBandwidthAllowed());
		return streamInfo;
	}

	public String getSnapshotUrl(final CameraManager manager, ThumbnailSize size)
	{
		// Starts at 200x150, which also covers a null size; SMALL_SIZE gives 120x90 and HIGH_SIZE
		// gives 360x270.
		String params = "200x150";
		if(ThumbnailSize.SMALL_SIZE == size) params = "120x90";
		else if(ThumbnailSize.MEDIUM_SIZE == size) params = "200x150";
		else if(ThumbnailSize.HIGH_SIZE == size) params = "360x270";
		
		final HashMap<String, String> routingKeys = new HashMap<String, String>();
		routingKeys.put("camera_id", this.getId());
		ArrayList<String> recordingServerParams = getRecordingUrls();
		String ip = ServerCallTask.resolveServerUrl(manager, null, routingKeys, "getSnapshot", recordingServerParams);
		// The path is appended to the resolved address with no separator added. For camera 7 at
		// SMALL_SIZE the query becomes camera_id=7&resolution=120x90.
		String s = ip + "api/snapshots/getSnapshot?camera_id=" + getId() + "&resolution=" + params;

		SessionInfo sessionInfo = manager.getSessionInfo();
		// Session parameters are added only when a session exists, so without one the URL carries
		// just the camera id and resolution.
		if(sessionInfo != null) {
			s = s + "&session_id=" + sessionInfo.getSessionId() + "&user_id=" + sessionInfo.getUserId();
		}
		
		// the session id is masked before logging
		LogUtils.error("" + s.replaceAll("session_id=[^&]*", "session_id=***"));
		
		return s;
	}
	
	/**
	 * Picks one of three icons: the sound icon when the camera has a microphone and RecordAudio is
	 * "yes", the no-sound icon when it has a microphone otherwise, and the plain recording icon
	 * when it has none. lightTheme only switches to the white variant.
	 */
	public void setRecordingIcon(Context context, ImageView iconView, boolean lightTheme) {
		if (this.hasMicrophone()) {
			if (this.getRecordAudio().equals("yes")) {
				if (!lightTheme) {
					iconView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_rec_sound));
				} else {
					iconView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_rec_sound_white));
				}
				// The tag always holds the dark-theme drawable id, so code reading the tag sees
				// the same state whichever theme drew the icon.
				iconView.setTag(R.drawable.cam_rec_sound);
			} else {
				if (!lightTheme) {
					iconView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_rec_nosound));
				} else {
					iconView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_rec_nosound_white));
				}
				iconView.setTag(R.drawable.cam_rec_nosound);
			}
		} else {
			if (!lightTheme) {
				iconView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_rec));
			} else {
				iconView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_rec_white));
			}
			iconView.setTag(R.drawable.cam_rec);
		}	
	}
	
	
	
	/**
	 * A camera flagged recording or live shows the online icon at once. Otherwise the cached
	 * status entry decides when its IsEdgeRecording is "yes" (SD card icon) or its IsRecording is
	 * known ("yes" gives the recording icon, any other value the online icon). In every other
	 * case, with configs, entry or values missing, the server is queried: storage options when
	 * EdgeRecordingSupported is "yes", otherwise the recording state.
	 */
	public void setStatusIcon(final Context context, final CameraConfigs cameraConfig, final HashMap<String, String> routingKeys, final ImageView view, final boolean lightTheme) {
		if (this.isRecording() || this.isLive()) {
			if (lightTheme) {
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online_white));
            } else {
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
            }
			view.setTag(R.drawable.cam_online);
		} else {
			if (cameraConfig != null) {	
				if (cameraConfig.getCamera(getId()) != null) {
					if (cameraConfig.getCamera(getId()).getIsEdgeRecording() != null) {
						if (cameraConfig.getCamera(getId()).getIsEdgeRecording().equals("yes")) {
							if (view != null) {
								view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sd_card_recording));
								view.setTag(R.drawable.sd_card_recording);
							}
						} else {
							// Edge recording is not active here, so the cached IsRecording value
							// is tried before asking the server.
							if (cameraConfig.getCamera(getId()).getIsRecording() != null) {
								if (cameraConfig.getCamera(getId()).getIsRecording().equals("yes")) {
									this.setRecordingIcon(context, view, lightTheme);
								} else {
									if (lightTheme) {
						                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online_white));
						            } else {
						                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
						            }
									view.setTag(R.drawable.cam_online);
								}
							} else {
								if (this.getEdgeRecordingSupported().equals("yes")) {
									this.loadStorageIcon(context, routingKeys, view, lightTheme);
								} else {
									this.loadRecordingIcon(context, routingKeys, view, lightTheme);
								}
							}
						}
					} else {
						if (this.getEdgeRecordingSupported().equals("yes")) {
							this.loadStorageIcon(context, routingKeys, view, lightTheme);
						} else {
							this.loadRecordingIcon(context, routingKeys, view, lightTheme);
						}
					}
				} else {
					if (this.getEdgeRecordingSupported().equals("yes")) {
						this.loadStorageIcon(context, routingKeys, view, lightTheme);
					} else {
						this.loadRecordingIcon(context, routingKeys, view, lightTheme);
					}
				}					
			} else {
				if (this.getEdgeRecordingSupported().equals("yes")) {
					this.loadStorageIcon(context, routingKeys, view, lightTheme);
				} else {
					this.loadRecordingIcon(context, routingKeys, view, lightTheme);
				}

			}	
		}						
	}
	
	/**
	 * Shows the SD card icon only when the response has a RecordingStorageOptions element whose
	 * diskId is present and empty. A non-empty diskId, a missing element or value, a non-OK code,
	 * a handled error or an exception while setting up the call all continue to loadRecordingIcon.
	 */
	private void loadStorageIcon(final Context context, final HashMap<String, String> routingKeys, final ImageView view, final boolean lightTheme) {
		try
		{
			// Copies the caller's routing keys before adding camera_id, so the map shared with
			// setStatusIcon is left unchanged.
			HashMap<String, String> keys = new HashMap<String, String> (routingKeys);
			keys.put("camera_id", getId());
			final ServerCallTask task = new ServerCallTask(context, "api/camera/", "getRecordingStorageOptions", keys, null);
			task.setResponseListener(new ResponseListener()
			{
				@Override
				public void onResponse(final Response response, final ResponseStatus status)
				{
					// Only HTTP 200 is examined; any other code goes straight to the recording
					// check.
					if (response.getCode() == HttpURLConnection.HTTP_OK)
					{						
						if ((status.asElement().findChild("RecordingStorageOptions")) != null) {
							if (status.asElement().findChild("RecordingStorageOptions").getChildValue("diskId") != null) {
								if (!status.asElement().findChild("RecordingStorageOptions").getChildValue("diskId").equals("")) {
									loadRecordingIcon(context, routingKeys, view, lightTheme);
								} else {
									view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sd_card_recording));
									view.setTag(R.drawable.sd_card_recording);
								}
							} else {
								loadRecordingIcon(context, routingKeys, view, lightTheme);
							}
						} else {
							loadRecordingIcon(context, routingKeys, view, lightTheme);
						}
					} else {
						loadRecordingIcon(context, routingKeys, view, lightTheme);
					}
				}
			});
			ErrorHandler errorHandler = new ErrorHandler() {
				@Override
				public boolean handle(ResponseStatus status) {
					loadRecordingIcon(context, routingKeys, view, lightTheme);
					return true;
				}
			};
			task.setErrorHandler(errorHandler);
			// The icon is set later from the listener or error handler, not by this method
			// directly.
			task.execute();
		}
		catch (final Exception ex) {
			loadRecordingIcon(context, routingKeys, view, lightTheme);
		}
	}
	
	/**
	 * Queries api/motrec/isRecording with dialogs suppressed. An IsRecording of exactly "no", or a
	 * missing element, shows the online icon, and any other value shows the setRecordingIcon
	 * choice. A non-OK code, a handled error or a setup exception also fall back to the online
	 * icon.
	 */
	private void loadRecordingIcon(final Context context, HashMap<String, String> routingKeys, final ImageView view, final boolean lightTheme) {
		try
		{
			HashMap<String, String> keys = new HashMap<String, String> (routingKeys);
			keys.put("camera_id", getId());
			final ServerCallTask task = new ServerCallTask(context, "api/motrec/", "isRecording", keys, null);
			task.setSuppressDialogs(true);
			task.setResponseListener(new ResponseListener()
			{
				@Override
				public void onResponse(final Response response, final ResponseStatus status)
				{
					// Only HTTP 200 is examined; any other code shows the online icon.
					if (response.getCode() == HttpURLConnection.HTTP_OK)
					{						
						if ((status.asElement().findChild("IsRecording")) != null) {
							if (status.asElement().getChildValue("IsRecording").equals("no")) {
								if (!lightTheme) {
                                    view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
                                } else {
                                    view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online_white));
                                }
								view.setTag(R.drawable.cam_online);
							} else {
								setRecordingIcon(context, view, lightTheme);
							}
						} else {
							if (!lightTheme) {
                                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
                            } else {
                                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online_white));
                            }
							view.setTag(R.drawable.cam_online);
						}
					} else {
						if (!lightTheme) {
                            view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
                        } else {
                            view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online_white));
                        }
						view.setTag(R.drawable.cam_online);
					}
				}
			});
			ErrorHandler errorHandler = new ErrorHandler() {
				@Override
				public boolean handle(ResponseStatus status) {
					if (!lightTheme) {
	                    view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
	                } else {
	                    view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online_white));
	                }
					view.setTag(R.drawable.cam_online);
					return true;
				}
			};
			task.setErrorHandler(errorHandler);
			task.execute();
		}
		catch (final Exception ex) {
			if (!lightTheme) {
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
            } else {
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online_white));
            }
			view.setTag(R.drawable.cam_online);
		}
	}

	
	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	/**
	 * Writes value under name through setChildValue and returns that call's result.
	 */
	public boolean hasFeature(String name, String value)
	{
		return this.setChildValue(name, value);
	}

	/**
	 * Returns preset id and name pairs in document order. The list is empty unless NrOfPresets
	 * parses above zero and the Presets node exists and is non-empty, so a count of 0 hides any
	 * Preset children.
	 */
	public ArrayList<NamePair> getPresets()
	{
		ArrayList<NamePair> presetList = new ArrayList<NamePair>();
		if (this.getPresetCount() > 0 && presets != null && !presets.isEmpty())
		{
			ArrayList<TreeNode> nodes = presets.findChildren("Preset");
			for (int i = 0; i < nodes.size(); i++)
			{
				presetList.add(new NamePair(nodes.get(i).getChildValue("PresetId").toString(), nodes.get(i).getChildValue("Name").toString()));
			}
		}

		return presetList;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	/**
	 * Set from the camera's zone: true while that zone is PRIVATE.
	 */
	public boolean isPrivateMode()
	{
		return privateMode;
	}

	public void setPrivate(boolean privateMode)
	{
		this.privateMode = privateMode;
	}

	public void setDisarmed(boolean disarmed)
	{
		this.disarmed = disarmed;
	}

	public static enum Direction
	{

		DIRECTION_UP("Up"),
		DIRECTION_DOWN("Down"),
		DIRECTION_LEFT("Left"),
		DIRECTION_RIGHT("Right"),
		DIRECTION_IN("In"),
		DIRECTION_OUT("Out");

		 private final String label;

		private Direction(final String label)
		{
			this.label = label;
		}
		public String getLabel()
		{
			return label;
		}
	
	}

	public enum ThumbnailSize {
		
		SMALL_SIZE(0), MEDIUM_SIZE(1), HIGH_SIZE(2);		
		private final int value;
		
		private ThumbnailSize(final int newValue)
		{
			value = newValue;
		}	
	}
	@Override
	public String getId()
	{
		// CameraId serves as the camera_id routing key and snapshot parameter above, and as the
		// CameraConfigs lookup key.
		return getChildValue("CameraId");
	}

	@Override
	public String getFolderId()
	{
		// A camera without FolderId belongs to folder "0".
		return this.getChildValue("FolderId") == null ? "0" : this.getChildValue("FolderId");
	}

	public boolean isJpegMode()
	{
		// A missing RecVideoMode counts as jpeg and the check ignores case, while isH264 needs
		// exactly "h264".
		return this.getChildValueOrDefault("RecVideoMode", "jpeg").equalsIgnoreCase("jpeg");
	}

	public boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public boolean isH264() {
		String videoMode = getChildValue("RecVideoMode") ;
		return (videoMode != null && videoMode.equals("h264"));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	/**
	 * Null when the recording server IP is empty. Otherwise five strings in a fixed order (IP,
	 * HTTP port, HTTPS port, motion port, RTSP port), passed as they are to
	 * ServerCallTask.resolveServerUrl.
	 */
	public ArrayList<String> getRecordingUrls() {
		ArrayList<String>recordingServerInfo = null;
		String ip = this.getRecordingServerIp();
		if (!ip.equals("")) {
			recordingServerInfo = new ArrayList<String>();
			recordingServerInfo.add(this.getRecordingServerIp());
			recordingServerInfo.add(this.getRecordingHttpPort());
			recordingServerInfo.add(this.getRecordingHttpsPort());
			recordingServerInfo.add(this.getRecordingMotionPort());
			recordingServerInfo.add(this.getRecordingRtspPort());
		}
		return recordingServerInfo;
	}

	public boolean hasServer() {
		// ServerId defaults to "0" in ListItem, so a missing ServerId means no server.
		return !this.getServerId().equals("0");
	}


}
