/*
 * Shows a five-row list of 360-degree image and mount modes for one camera and applies a chosen
 * row through a chain of server calls. onCreate builds three parallel lists indexed by row:
 * titles, image types and mount modes. onCreateView binds the list and calls loadVideoMode, which
 * asks the server for the current mode and checks its row. A tap goes to selectMode, either
 * directly or through a confirmation dialog that a stored preference can skip. selectMode then
 * runs loadResolutions, pickResolution, loadRecordingStorage and saveCameraDetails, each starting
 * the next only on success, and every failure re-checks the last applied row.
 */
package com.dalvarix.android.guardtour;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.CheckboxDialog;
import com.dalvarix.android.dialog.CheckboxDialog.CheckboxListener;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.CheckeableItemListView;
import com.dalvarix.android.utilities.ServerCallTask;
import com.dalvarix.android.utilities.ServerCallTask.ErrorHandler;
import com.dalvarix.android.utilities.ServerCallTask.ResponseListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoModeFragment extends CameraFragment {  
		
	private ListView listView;
	
	private ModeAdapter modeAdapter;
	/**
	 * modeTitles, modeTypes and mountModes are parallel: index i of each describes the same list
	 * row, so all three must keep the same order and length.
	 */
	public ArrayList<String> modeTitles;
	public ArrayList<String> modeTypes;
	public ArrayList<String> mountModes;
	private FragmentActivity activity;
	private Camera camera;
	/**
	 * Static, so one dialog reference is shared by every instance of this fragment; onDestroy
	 * dismisses it and sets it back to null.
	 */
	private static CheckboxDialog confirmDialog;
	private View rootView;
	
	private TextView titleView;
	private TextView verticalTitleView;
	
	/**
	 * Values sent in the request chain; an empty string means not yet set.
	 */
	private String imageMode = "";
	private String mountMode = "";
    /**
     * Empty until pickResolution runs; it then holds the "WxH" string that saveCameraDetails
     * sends, and a later change starts from it.
     */
    private String resolution = "";
    /**
     * Written by loadRecordingStorage; saveCameraDetails reads null as "edge recording off".
     */
    private String diskId = "";
    /**
     * Row whose mode is being applied now; it becomes savedPosition only after setCameraDetails
     * returns Ok.
     */
    int checkedPosition;
    /**
     * Last row the server confirmed; every error path re-checks this row so the list matches the
     * applied mode.
     */
    int savedPosition;
    /**
     * Row held while the confirmation dialog is open, because selectMode runs later from the
     * dialog callback.
     */
    int pendingPosition;
    
    /**
     * Rebuilt by loadResolutions for each change and read by pickResolution in server order.
     */
    ArrayList<Resolution> resolutions;

	
	/**
	 * Immutable width and height pair parsed from one server Resolution element.
	 */
	public class Resolution {
	    public final int width;
	    public final int height;

	    public Resolution(int width, int height) {
	    super();
	    this.width = width;
	    this.height = height;
	    }
	}

    /**
     * Needs activity and modeTitles from onCreate and listView from onCreateView, so it runs only
     * after both.
     */
    private void setupListView() {
    	
    	modeAdapter = new ModeAdapter(activity,  R.layout.modes_view_item2, modeTitles);
    	listView.setAdapter(modeAdapter);
    	listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long id) {	
				// In demo data mode a tap changes nothing and only shows a "not available" dialog.
				if ((((CameraManager) getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS )){
					if(-1 != position) {
                        // Models whose name contains either substring need confirmation first;
                        // other models apply the row at once.
                        if (camera.getModel().contains("Pana") || camera.getModel().contains("PANA")){
            				
                            pendingPosition = position;
                            confirmModeChange();
                        	
                        }else{
        					selectMode(position);
        				}
    				}
				} else {
					LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message));
					loadingDialog.show(activity);
				} 
			}    		
    	});
    }

   /**
    * Asks the server which resolutions the camera supports for the chosen imageMode and mountMode;
    * on success it fills resolutions, picks one and moves on to the storage step.
    */
   private void loadResolutions(){
	    
	   try {
    	// Reset before the request so entries from an earlier mode are not mixed into this one.
    	resolutions = new ArrayList<Resolution>();
		HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
		params.put("camera_id", camera.getId());
		params.put("recording_360_image_mode", imageMode);
		params.put("recording_360_mount_mode", mountMode);
	     
	     new ServerCallTask(
					activity, 
					"api/camera/", 
					"getSupportedResolutions", 
					params, 
					null
				).setSuppressDialogs(true)
	    		.setResponseListener(
					new ResponseListener() {					
						@Override
						public void onResponse(Response r, ResponseStatus responseStatus) {
	                    	// Anything but HTTP 200, or a body without a Resolutions element,
	                    	// shows the error dialog and stops the chain.
	                    	if (r.getCode() == 200) {
	    	            		TreeNode data = responseStatus.asElement();
	    	            		
	    	            		if (data.findChild("Resolutions") != null) {
	    	            		    int listSize = 0;
	    	            		    int width;
	    	            		    int height;
	    	            		    List<TreeNode> res = data.findChild("Resolutions").findChildren("Resolution");
	    	            		    
	    	            		    listSize = res.size();
	    	            		    TreeNode t;
	    	            		    
	    	            		    for(int i=0; i < listSize; i++) {
	    	            		    	t = res.get(i);
	    	            		    	// Each Resolution child must hold integer Width and Height
	    	            		    	// values, e.g. Width 1280 and Height 720 gives
	    	            		    	// Resolution(1280, 720).
	    	            		    	width = Integer.parseInt(t.getChildValue("Width"));
	    	            		    	height = Integer.parseInt(t.getChildValue("Height"));
	    	            		    	Resolution item = new Resolution(width, height); 
	    	            		    	resolutions.add(item);
	    	            		    }
	    	            		    // pickResolution reads the full list, so it runs only after
	    	            		    // the loop; its result is stored before the next call is made.
	    	            		    resolution = pickResolution();
	    	            		    loadRecordingStorage();
	    	            		} else {
	    	            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error_get));
	    	    					loadingDialog.show(activity);
	    	            			// Re-checks the last applied row, so the list does not show a
	    	            			// mode that was never saved.
	    	            			listView.setItemChecked(savedPosition, true);
	    	            		}
	    	            	} else {
		            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error_get));
		    					loadingDialog.show(activity);
	            				listView.setItemChecked(savedPosition, true);
	    	            	}
						}					
					}
				).setErrorHandler(new ErrorHandler() {
					@Override
					public boolean handle(ResponseStatus status) {
            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error_get));
    					loadingDialog.show(activity);
            			listView.setItemChecked(savedPosition, true);
            			return true;
					}
				})
	    		.execute();
	    } catch (Exception e) {
	    		LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error));
				loadingDialog.show(activity);
				listView.setItemChecked(savedPosition, true);
         	LogUtils.errorWithCause("Failed to update view 360",e);
	    	}
	    
 	}
   
   //Keeps the current resolution if supported, otherwise picks a nearby one from the resolution list
   private String pickResolution(){
	   // With no entry whose width and height both match, it picks by width using the list order;
	   // the result is also written back to the resolution field.
	   String selectedResolution = "";
	   int listSize;
	   
	   // On the first change since the fragment was created, it starts from the camera's live
	   // resolution; later changes start from the last value picked.
	   if(resolution.equals("")) {
		   resolution = camera.getLiveResolution();
	   }
	   
	   // Expects "WxH", e.g. "1280x720" gives [1280, 720]; a string without "x" makes
	   // splitResolution[1] go out of range.
	   String[] splitResolution = resolution.split("x");
	   int [] numResol = {Integer.parseInt(splitResolution[0]), Integer.parseInt(splitResolution[1])};
	   int w1, h1, w2, h2;
	   for(int i=0; i < resolutions.size(); i++) {
		   if((numResol[0] == resolutions.get(i).width) && (numResol[1] == resolutions.get(i).height)) {
			   return resolution;
		   }
	   }
	   listSize = resolutions.size();
	   // An empty server list keeps the current resolution; a single entry is taken whatever its
	   // size.
	   if (listSize == 0) {
		   selectedResolution = resolution;
	   } else if (listSize == 1) {
		   w1 = resolutions.get(0).width;
		   h1 = resolutions.get(0).height;
		   selectedResolution = String.valueOf(w1)+"x"+String.valueOf(h1);
		   resolution = selectedResolution;
	   } else {  
		   // Only widths are compared, on adjacent pairs. With [1920x1080, 1280x720] and 1024x768,
		   // the first branch picks 1920x1080. With [1920x1080, 1280x720] and 2048x1536, the third
		   // branch picks 1280x720. With [640x480, 1280x720] and 1024x768, the ascending check
		   // picks 1280x720.
		   for(int i=0; i < (resolutions.size() - 1); i++){
			   // The four width tests cover every case except a width equal to w1 or w2, so the
			   // first pair whose widths both differ from the current width decides the result.
			   w1 = resolutions.get(i).width;
			   h1 = resolutions.get(i).height;
			   w2 = resolutions.get(i + 1).width;
			   h2 = resolutions.get(i + 1).height;
			   if (numResol[0] > w1 && numResol[0] < w2) {
					selectedResolution = String.valueOf(w2)+"x"+String.valueOf(h2);
					resolution = selectedResolution;
					return resolution;
			   }
			   if(numResol[0] < w1 && numResol[0] < w2) {			 
					selectedResolution = String.valueOf(w1)+"x"+String.valueOf(h1);
					resolution = selectedResolution;
					return resolution;
			   } else if (numResol[0] < w1 && numResol[0] > w2) {
					selectedResolution = String.valueOf(w1)+"x"+String.valueOf(h1);
					resolution = selectedResolution;
					return resolution;				   
			   } else if (numResol[0] > w1 && numResol[0] > w2) {
					selectedResolution =String.valueOf(w2)+"x"+String.valueOf(h2);
					resolution = selectedResolution;
					return resolution;	   				   
			   } 
		   }
	   }
		   
	   // Reached only when every pair had a width equal to one of its entries; the current
	   // resolution is then returned unchanged.
	   return resolution;
   }
   
   /**
    * Fetches the camera's recording storage options; only the diskId value is read, and reading it
    * moves the chain on to saveCameraDetails.
    */
   private void loadRecordingStorage(){
	    
	   try {
		HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
		params.put("camera_id", camera.getId());
	     
	     new ServerCallTask(
					activity, 
					"api/camera/", 
					"getRecordingStorageOptions", 
					params, 
					null
				).setSuppressDialogs(true)
	    		.setResponseListener(
					new ResponseListener() {					
						@Override
						public void onResponse(Response r, ResponseStatus responseStatus) {
	                    	if (r.getCode() == 200) {
	    	            		TreeNode data = responseStatus.asElement();
	    	            		if (data.findChild("RecordingStorageOptions")!= null) {
	    	            			// Stored as returned; if this yields null, the save turns edge
	    	            			// recording off.
	    	            			diskId = data.findChild("RecordingStorageOptions").getChildValue("diskId");
	    	            			saveCameraDetails();
	    	            		} else {
	    	            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error_get));
	    	    					loadingDialog.show(activity);
	    	            			listView.setItemChecked(savedPosition, true);
	    	            		}
	                    	} else {
		            			// A non-200 reply uses the generic error text, while a missing
		            			// element uses the "get" variant.
		            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error));
		    					loadingDialog.show(activity);
	    	            		listView.setItemChecked(savedPosition, true);
	    	            	}					
						}					
					}
				).setErrorHandler(new ErrorHandler() {
					@Override
					public boolean handle(ResponseStatus status) {
            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error));
    					loadingDialog.show(activity);
    					listView.setItemChecked(savedPosition, true);
            			return true;
					}
				})
	    		.execute();
	    } catch (Exception e) {
	    		LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error));
				loadingDialog.show(activity);
				listView.setItemChecked(savedPosition, true);
         	LogUtils.errorWithCause("Failed to update view 360",e);
	    	}
	    
	  }
   
   /**
    * Sends the full recording settings: fps, audio, video mode and MJPEG quality are copied from
    * the camera as loaded, while resolution, image mode and mount mode come from this chain.
    */
   private void saveCameraDetails(){
		try {
			HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
			params.put("camera_id", camera.getId());
			params.put("rec_fps", camera.getRecordingFps());
			params.put("record_audio", camera.getRecordAudio());
			params.put("rec_video_mode", camera.getRecVideoMode());
			params.put("rec_mjpeg_quality", camera.getRecMjpegQuality());
			params.put("restarted", "no");
			params.put("update_channels", "false");
			
			// Only null turns edge recording off; any other value, including an empty string,
			// enables it on that disk.
			if (diskId == null) {
				params.put("edge_recording_enabled", "no");
			} else {
				params.put("edge_recording_enabled", "yes");
				params.put("edge_disk", diskId);
			}
			params.put("resolution", resolution);
			params.put("recording_360_image_mode", imageMode);
			params.put("recording_360_mount_mode", mountMode);
			
			
			new ServerCallTask(
					activity, 
					"api/camera/", 
					"setCameraDetails", 
					params, 
					null
				).setSuppressDialogs(true)
	    		.setResponseListener(
					new ResponseListener() {					
						@Override
						public void onResponse(Response r, ResponseStatus responseStatus) {
	                    	if (r.getCode() == 200) {
	    	            		TreeNode data = responseStatus.asElement();
	    	            		
	    	            		// An Ok element marks success: the new row becomes the applied row
	    	            		// and both image caches are emptied.
	    	            		if (data.findChild("Ok") != null) {															
		    	            		savedPosition = checkedPosition;
		    	            		ImageLoader.getInstance().clearMemoryCache();
		    	            		ImageLoader.getInstance().clearDiskCache();
		    	            	} else {
	    	            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error_get));
	    	    					loadingDialog.show(activity);
	    	            			listView.setItemChecked(savedPosition, true);
	    	            		}
	    	            		
	                    	} else {
		            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error));
		    					loadingDialog.show(activity);
	    	            		listView.setItemChecked(savedPosition, true);
	    	            	}					
						}					
					}
				).setErrorHandler(new ErrorHandler() {
					@Override
					public boolean handle(ResponseStatus status) {
            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error));
    					loadingDialog.show(activity);
    					listView.setItemChecked(savedPosition, true);
            			return true;
					}
				})
	    		.execute();
		} catch (Exception e) {
        		LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error));
				loadingDialog.show(activity);
				listView.setItemChecked(savedPosition, true);
         	LogUtils.errorWithCause("Failed to update view 360",e);
		}
	}
	
    /**
     * The camera travels in the arguments Bundle; onCreate rebuilds it from there.
     */
    public static VideoModeFragment newInstance( Camera camera ) {
    	VideoModeFragment fragment = new VideoModeFragment();
    	fragment.setArguments(createArguments(camera));
    	return fragment;
    }
    
    /**
     * The preference holds the checkbox value from an earlier confirm; once it is true, the dialog
     * is skipped and the pending row applies at once.
     */
    private void confirmModeChange() {          	
        if (!getCameraManager().getUserPreferences().getBoolean("change_videomode_cameras_three_syxty", false)) {
			confirmDialog = new CheckboxDialog(rootView.getContext(), 
					getResources().getString(R.string.Info), 
					getResources().getString(R.string.Alert_SetImageMode_Message),
					activity.getResources().getString(R.string.Cancel), 
					activity.getResources().getString(R.string.OK));
															
			CheckboxListener listener = new CheckboxListener() {
				@Override
				public void onConfirm(boolean dFlag) {							
					// Saves the checkbox state before the dialog closes and the pending row is
					// applied; cancel does not write it.
					getCameraManager().getUserEditor().putBoolean("change_videomode_cameras_three_syxty", dFlag).commit();
					confirmDialog.dismiss();
					selectMode(pendingPosition);
				}
				
				@Override
				public void onCancel(boolean dFlag) {
					confirmDialog.dismiss();
        			// Cancel leaves the mode unchanged and re-checks the applied row.
        			listView.setItemChecked(savedPosition, true);
				}
			};
																
			confirmDialog.setListener(listener);
			confirmDialog.setCanceledOnTouchOutside(true);

			// On phones, closing the dialog hands orientation back to the activity's sensor
			// setting, undoing the portrait lock set below.
			confirmDialog.setOnDismissListener(new OnDismissListener() {					
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!CameraManager.isTablet()) {
						((FragmentTabsActivity) getActivity()).setSensorOrientation();
					}						
				}
			});

			confirmDialog.show();

			if (CameraManager.isTablet()) {
				// Make the dialog fill the screen
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				Window window = confirmDialog.getWindow();
	
				// Window attributes are changed only after show(), starting from a copy of the
				// dialog's current ones.
				params.copyFrom(window.getAttributes());
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				window.setAttributes(params);
			} else {
				// Locking the orientation to portrait
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(256);
	
				params.copyFrom(confirmDialog.getWindow().getAttributes());
				params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				confirmDialog.getWindow().setAttributes(params);
	
				// The activity is also locked to portrait; onConfigurationChanged closes the
				// dialog if the device still turns landscape.
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			selectMode(pendingPosition);
		}
    }
    
    /**
     * The "Camera" key must match the getParcelable call in onCreate.
     */
    public static Bundle createArguments( Camera camera ) {
    	Bundle bundle = new Bundle();    	
        bundle.putParcelable("Camera", camera);    	        
        return bundle;
    }
    
    private void selectMode(int position) {
    	// savedPosition keeps the last applied row until saveCameraDetails succeeds, so any failure
    	// later in the chain can re-check the old row.
    	checkedPosition = listView.getCheckedItemPosition();
    	// position indexes the parallel lists, e.g. row 4 gives "Panoramic" with "Wall" and row 3
    	// gives "Panoramic" with "Ceiling".
    	imageMode = modeTypes.get(position);
    	mountMode = mountModes.get(position);
    	loadResolutions();
    }
    
    /**
     * Maps server mode strings to a list row. "Panoramic" needs the mount to choose between rows 3
     * and 4, because both rows share that type: "Wall" gives 4 and any other mount gives 3. Other
     * types take the first row whose type matches, e.g. "Quad" gives 2. Unknown types fall back to
     * row 0, and a null imageMode throws.
     */
    public int getModeIndex(String imageMode, String mountMode) {
    	int position = 0;
    	if(imageMode.equals("Panoramic")) {
    		if(mountMode.equals("Wall")) {
    			position = 4;
    		} else {
    			position = 3;
    		}
    	} else {
    		for(int i=0; i < modeTypes.size(); i++) {
    			if(imageMode.equals(modeTypes.get(i))) {
    				position = i;
    				break;
    			} 
    		}
    	}
    	
    	return position;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up before setupListView and loadVideoMode, whose callbacks use
		// listView.
		rootView = inflater.inflate(R.layout.video_mode_layout, container, false);
		
		listView = (ListView) rootView.findViewById(R.id.list_view_vide_mode);
		titleView = (TextView) rootView.findViewById(R.id.title_view_modes);
		verticalTitleView = (TextView) rootView.findViewById(R.id.title_view_modes_vertical);
		
		// Tablets hide the horizontal title and its separator.
		if(CameraManager.isTablet()) {
			titleView.setVisibility(View.GONE);
			rootView.findViewById(R.id.separator_footate_camera).setVisibility(View.GONE);
		}
		
		setupListView();
		loadVideoMode();
		
		return rootView;
	}
	
	/**
	 * Reads the camera's current mode and checks its row. It sets savedPosition, checkedPosition,
	 * imageMode and mountMode, so the next change starts from the server's state. A failure shows
	 * a dialog but leaves the list as it is.
	 */
	public void loadVideoMode() {
        try {
			HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
			params.put("camera_id", camera.getId());
									
			new ServerCallTask(
					activity, 
					"api/camera/", 
					"get360VideoMode", 
					params, 
					null)
				.setSuppressDialogs(true).setResponseListener(
					new ResponseListener() {					
						@Override
						public void onResponse(Response r, ResponseStatus responseStatus) {
	                    	if (r.getCode() == 200) {
	    	            		TreeNode data = responseStatus.asElement();
	    	            		
	    	            		if (data.findChild("VideoMode") != null) {
	    	            			imageMode = data.findChild("VideoMode").getChildValue("ImageMode");
	    	            			mountMode = data.findChild("VideoMode").getChildValue("MountMode");
	    	            			
	    	            			savedPosition = getModeIndex(imageMode, mountMode);

	    	            			checkedPosition = savedPosition;
	    	            			listView.setItemChecked(savedPosition, true);
	    	            			listView.smoothScrollToPosition(savedPosition);	    	            			
	    	            		} else {
	    	            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error_get));
	    	    					loadingDialog.show(activity);
	    	            		}
	    	            	} else {
	    	            		LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error_get));
	        					loadingDialog.show(activity);
	    	            	}
						}					
					}
				).setErrorHandler(new ErrorHandler() {
					@Override
					public boolean handle(ResponseStatus status) {
            			LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error_get));
    					loadingDialog.show(activity);
            			return true;
					}
				})
	    		.execute();
        } catch (Exception e) {
    		LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.three_sixty_cameras_message_title), getString(R.string.three_sixty_cameras_message_error));
			loadingDialog.show(activity);
         	LogUtils.errorWithCause("Failed to update view 360",e);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// activity is kept here and used by every server call and dialog in this class.
		activity = getActivity();
		// The "Camera" argument holds a TreeNode, and Camera wraps it.
		camera = new Camera( (TreeNode) getArguments().getParcelable("Camera") );
	    
	    modeTitles = new ArrayList<String>();
	    modeTitles.add("Single");
	    modeTitles.add("Fisheye");
	    modeTitles.add("Quad");
	    modeTitles.add("Panorama-Ceiling");
	    modeTitles.add("Panorama-Wall");
	    
	    modeTypes = new ArrayList<String>();
	    modeTypes.add("Single");
	    modeTypes.add("Fisheye");
	    modeTypes.add("Quad");
	    // Rows 3 and 4 share the "Panoramic" type and differ only by mount; getModeIndex relies on
	    // these two positions.
	    modeTypes.add("Panoramic");
	    modeTypes.add("Panoramic");
	    
	    mountModes = new ArrayList<String>();
	    mountModes.add("Ceiling");
	    mountModes.add("Ceiling");
	    mountModes.add("Ceiling");
	    mountModes.add("Ceiling");
	    mountModes.add("Wall");
	}
	
	/**
	 * Both methods only toggle clickability; the null check covers calls made before onCreateView.
	 */
	public void enableList(){
		if (listView != null) {
		    listView.setClickable(true);
		}
	}

	public void disableList(){
		if (listView != null) {
		    listView.setClickable(false);
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);

	    if (isResumed()) {	
	        LogUtils.debug("MyFragment");
	        
	        if (isVisibleToUser && camera.getSupports360().equals("yes") && !CameraManager.isTablet()) {
	        	loadVideoMode();
			}
	    } 
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		com.google.analytics.tracking.android.EasyTracker analytics = com.google.analytics.tracking.android.EasyTracker.getInstance(getActivity());
		// Sets the screen name on the "&cd" field before the app-view hit is sent.
		analytics.set("&cd", "VideoModeTabFragment");
		analytics.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onStop() {
		super.onStop();
				
		((FragmentTabsActivity) activity).setBackPressListener((FragmentTabsActivity.BackPressListener) null);		
		CamerasService.resetCache();
		
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && 
				confirmDialog != null && confirmDialog.isShowing()) {
			
			confirmDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentTabsActivity) activity).setBackPressListener((FragmentTabsActivity.BackPressListener) null);
	}

	@Override
	public void onDestroy() {
		if (confirmDialog != null) {
			if (confirmDialog.isShowing()) {
				confirmDialog.dismiss();
			}
			confirmDialog = null;
		}
		super.onDestroy();
	}
	
	//Adapter for the video mode list

	public class ModeAdapter extends ArrayAdapter<String> {
	
		/**
		 * Kept to look up the layout inflater in getView.
		 */
		Context context;
	
		public ModeAdapter(Context context, int textViewResourceId,ArrayList<String> objects) {	
			super(context, textViewResourceId, objects);
			this.context = context;
		}
	
		// Inflates the item layout and sets its title
		@Override
		public View getView( final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder vHolder = null;

			// Recycled rows reuse the ViewHolder stored in their tag instead of looking the item
			// view up again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.modes_view_item2, null);			
				vHolder = new ViewHolder();
				vHolder.itemView = (CheckeableItemListView) convertView.findViewById(R.id.checkeable_item_layout);
				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}		
			
			// The title comes from modeTitles at the same position, so rows follow the order set
			// in onCreate.
			String title = getItem(position);
			
			try {
				vHolder.itemView.setTitle(title);	
	        } catch (Exception e) {
	
	        }
			
			return convertView;
		}
	
		/**
		 * Caches the row's checkable item view between getView calls.
		 */
		private class ViewHolder {
			CheckeableItemListView itemView;
		}
	}  

}
