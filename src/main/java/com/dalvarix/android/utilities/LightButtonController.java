/*
 * Keeps one camera's light button in step with the light state held by the server and lets a tap
 * switch it. updateLightButton queries the current state and sets lightOn and the icon from the
 * reply; one brand uses a different server method and reply shape. toggleLight sends the opposite
 * of lightOn and flips it only on an ok reply. When landscape on a non-tablet the button is
 * light_button, otherwise light_buttonnn, and every view step picks one by that same test. rebind
 * swaps in a new view and orientation while lightOn is kept.
 */
package com.dalvarix.android.utilities;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ResponseStatus;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.HashMap;
import java.util.Map;

public class LightButtonController {
    
    /**
     * Resolved in the constructor from the kind of context. It stays null for any other kind of
     * context, and the first server call then throws a NullPointerException.
     */
    private CameraManager app = null;
    /**
     * Last known light state. It starts false, is set by the query in updateLightButton and is
     * flipped by toggleLight only on an ok reply.
     */
    private boolean lightOn = false;
    
    private Context context;
    private View view;
    /**
     * When true, updateLightButton does nothing and the button is left as it is.
     */
    private boolean hidden;
    private Camera camera;
    /**
     * Together with isTablet, this picks light_button (landscape, not a tablet) or light_buttonnn
     * (every other case). rebind can change it.
     */
    private boolean isLandscape;
    private boolean isTablet = false;
    
    public LightButtonController(Context context, View view, boolean hidden, Camera camera, boolean isLandscape, boolean isTablet) {
        this.context = context;
        this.view = view;
        this.hidden = hidden;
        this.camera = camera;
        this.isLandscape = isLandscape;
        this.isTablet = isTablet;
        
        if (this.context instanceof Activity) {
            this.app = (CameraManager) ((Activity)this.context).getApplication();
        } else if (this.context instanceof Service) {
            this.app = (CameraManager) ((Service)this.context).getApplication();
        } else if (this.context instanceof Application) {
            this.app = (CameraManager) this.context;
        }
    }
    
    /**
     * Nothing happens unless view and camera are set and hidden is false. A camera with a light
     * gets a state query and a click listener; one without gets its button hidden, unclickable and
     * without a listener.
     */
    public void updateLightButton() {
        
        if (view!= null && camera != null && !hidden) {
            
            if (camera.hasLight()) {
                
                // The user parameters are copied into a new map, so adding camera_id changes only
                // this request.
                final HashMap<String, String> params = new HashMap<String, String>(app.getUserParams());
                params.put("camera_id", camera.getId());
                
                // The brand compared here uses getLightCondition and answers under
                // Illumination/Value; all other brands use isLightEnabled and answer with
                // LightValue. The same brand test picks the parser in the reply.
                String method = "isLightEnabled";
                if (camera.getBrand().equals("Panasonic")) {
                    method = "getLightCondition";
                }
                
                ServerCallTask task = new ServerCallTask(context, "api/camera/", method, params, null);
                task.setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(final Response response, final ResponseStatus status)
                    {   
                        if (camera.getBrand().equals("Panasonic")) {
                            // Only "OFF" counts as off; any other value, such as the "MOTION" that
                            // toggleLight sends, counts as on. This branch sets only the icon,
                            // because visibility is already set once the task has started.
                            if (status.asElement().findChild("Illumination").getChildValue("Value").equals("OFF")) {
                                lightOn = false;
                                if (isLandscape && !isTablet) {
                                    ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(R.drawable.selector_light_landscape);
                                } else {
                                    ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.selector_light);
                                }
                            } else {
                                lightOn = true;
                                if (isLandscape && !isTablet) {
                                    ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(R.drawable.selector_light_landscape_on);                                        
                                } else {
                                    ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.selector_light_on);
                                }
                            }
                        } else {
                            
                            String lightValue = null;
                            lightValue = status.asElement().findChild("LightValue").getValue();
                        
                            // "no" means off and "yes" means on. Any other non-null value keeps
                            // lightOn and the icon but still shows the button. A missing value
                            // resets lightOn to false and hides the button.
                            if (lightValue != null) {
                                
                                if (lightValue.equals("no")) {
                                    lightOn = false;
                                    if (isLandscape && !isTablet) {
                                        ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(R.drawable.selector_light_landscape);
                                    } else {
                                        ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.selector_light);
                                    }
                                } else if (lightValue.equals("yes")) {
                                    lightOn = true;
                                    if (isLandscape && !isTablet) {
                                        ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(R.drawable.selector_light_landscape_on);
                                    } else {
                                        ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.selector_light_on);
                                    }
                                    
                                }
                               
                                if (isLandscape && !isTablet) {
                                    
                                    view.findViewById(R.id.light_button).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.light_button).setClickable(true);
                                } else {
                                    
                                    view.findViewById(R.id.light_buttonnn).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.light_buttonnn).setClickable(true);
                                }
                                
                            } else {
                                lightOn = false;
                                
                                if (isLandscape && !isTablet) {
                                    ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(R.drawable.selector_light_landscape);
                                    
                                    view.findViewById(R.id.light_button).setVisibility(View.GONE);
                                    view.findViewById(R.id.light_button).setClickable(false);
                                } else {
                                    ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.selector_light);
                                    
                                    view.findViewById(R.id.light_buttonnn).setVisibility(View.GONE);
                                    view.findViewById(R.id.light_buttonnn).setClickable(false);
                                }
                            }
                        }
                    }
                });
                // The button is shown and wired right after the task starts, before any reply. A
                // tap in between therefore toggles from the previous lightOn, which is false on a
                // first bind.
                task.execute();
                
                if (isLandscape && !isTablet) {
                    
                    view.findViewById(R.id.light_button).setVisibility(View.VISIBLE);
                    // Clearing and then setting leaves exactly one toggleLight listener on the
                    // button, however often this method runs.
                    view.findViewById(R.id.light_button).setOnClickListener(null);
                    view.findViewById(R.id.light_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleLight();   
                        }
                    });
                } else {
                    
                    view.findViewById(R.id.light_buttonnn).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.light_buttonnn).setOnClickListener(null);
                    view.findViewById(R.id.light_buttonnn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleLight();   
                        }
                    });
                }
            } else {
                
                // Without a light, the button for the current layout is hidden and its listener
                // removed, so a tap cannot reach toggleLight.
                if (isLandscape && !isTablet) {
                    
                    view.findViewById(R.id.light_button).setVisibility(View.GONE);
                    view.findViewById(R.id.light_button).setClickable(false);
                    view.findViewById(R.id.light_button).setOnClickListener(null);
                } else {
                    
                    view.findViewById(R.id.light_buttonnn).setVisibility(View.GONE);
                    view.findViewById(R.id.light_buttonnn).setClickable(false);
                    view.findViewById(R.id.light_buttonnn).setOnClickListener(null);
                }
            }
        }
    }
    
    
    /**
     * Points the controller at a new view and orientation, keeps lightOn and queries the server
     * again. Replies still pending from earlier calls read the view and isLandscape fields when
     * they arrive, so they update the new view.
     */
    public void rebind(final View view, final boolean isLandscape) {
        this.view = view;
        this.isLandscape = isLandscape;
        updateLightButton();
    }
    
    /**
     * Unlike updateLightButton, this checks neither view, camera nor hidden, so callers must
     * ensure view and camera are set. The listener installed by updateLightButton exists only when
     * they were.
     */
    public void toggleLight() {
        
        final HashMap<String, String> params = new HashMap<String, String>(app.getUserParams());
        params.put("camera_id", camera.getId());
        
        // The button stays disabled and shows the touched image until the reply or the error, so a
        // second tap cannot send the same command again before lightOn flips.
        if (isLandscape && !isTablet) {
            ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(R.drawable.light_ontouch);
            ((ImageButton)view.findViewById(R.id.light_button)).setEnabled(false);
        } else {
            ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.light_ontouch);
            ((ImageButton)view.findViewById(R.id.light_buttonnn)).setEnabled(false);
        }
        
        // Example: with lightOn false, the checked brand gets light=MOTION and others get
        // enable=yes. With lightOn true, they get light=OFF or enable=no.
        String method = "enableLight";
        if (camera.getBrand().equals("Panasonic")) {
            method = "setLightCondition";
            if (!lightOn) {
                params.put("light", "MOTION");
            } else {
                params.put("light", "OFF");    
            }
        } else {
            if (!lightOn) {
                params.put("enable", "yes");
            } else {
                params.put("enable", "no");    
            }
        }
        
        ServerCallTask task = new ServerCallTask(context, "api/camera/", method, params, null);
        task.setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(final Response response, final ResponseStatus status)
            {   
                // Only an ok status flips lightOn and swaps the icon. A reply that is not ok keeps
                // lightOn, restores the matching icon and shows an error dialog.
                if (status.isOk()) {
                    if (!lightOn) {
                        lightOn = true;
                        if (isLandscape && !isTablet) {
                            ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(R.drawable.selector_light_landscape_on);
                        } else {
                            ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.selector_light_on);
                        }
                    } else {
                        lightOn = false;
                        if (isLandscape && !isTablet) {
                            ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(R.drawable.selector_light_landscape);
                        } else {
                            ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.selector_light);
                        }
                    }
                } else {
                    if (isLandscape && !isTablet) {
                        ((ImageButton)view.findViewById(R.id.light_button)).setEnabled(true);
                    } else {
                        ((ImageButton)view.findViewById(R.id.light_buttonnn)).setEnabled(true);
                    }
                    if (!lightOn) {
                        if (isLandscape && !isTablet) {
                            ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(R.drawable.selector_light_landscape);
                        } else {
                            ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.selector_light);
                        }
                    } else {
                        if (isLandscape && !isTablet) {
                            ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(R.drawable.selector_light_landscape_on);
                        } else {
                            ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.selector_light_on);
                        }
                    }
                    LoadingDialog ld = new LoadingDialog(context.getString(R.string.Error),context.getString(R.string.error_setting_camera));
                    ld.show(context);
                }
                // Every reply, ok or not, ends by enabling the button again, undoing the disable
                // done before the call.
                if (isLandscape && !isTablet) {
                    ((ImageButton)view.findViewById(R.id.light_button)).setEnabled(true);
                } else {
                    ((ImageButton)view.findViewById(R.id.light_buttonnn)).setEnabled(true);
                }
            }
        });
        task.setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(final ResponseStatus status)
            {
                // A failed call leaves lightOn unchanged: the icon for it comes back and the button
                // is enabled again. The task itself shows the error.
                if (isLandscape && !isTablet) {
                    ((ImageButton)view.findViewById(R.id.light_button)).setImageResource(lightOn ? R.drawable.selector_light_landscape_on : R.drawable.selector_light_landscape);
                    ((ImageButton)view.findViewById(R.id.light_button)).setEnabled(true);
                } else {
                    ((ImageButton)view.findViewById(R.id.light_buttonnn)).setImageResource(lightOn ? R.drawable.selector_light_on : R.drawable.selector_light);
                    ((ImageButton)view.findViewById(R.id.light_buttonnn)).setEnabled(true);
                }
                return false;
            }
        });
        task.execute();
    }
}
