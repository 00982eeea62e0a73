/*
 * Provides pan, tilt and zoom buttons that send move requests for a camera to the server. Each
 * click handler stores its direction and button in pendingDirection and pressedButton, then calls
 * sendPendingDirection. For cameras whose getSupports360 is "yes", that first asks
 * ThreeSixtyConfigurer to load 360 video mode and lets its onResult callback send the direction;
 * for other cameras it calls sendDirection at once. sendDirection keeps one request running at a
 * time through busy and directionQueue, and it repeats a move after each OK response while
 * pressListener keeps the button pressed. onResume and onPause attach and detach this fragment as
 * the 360 callback.
 */
package com.dalvarix.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.guardtour.ThreeSixtyConfigurer;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.Camera.Direction;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.HashMap;
import java.util.Stack;

public class PtzTabFragment extends CameraFragment implements com.dalvarix.android.guardtour.ThreeSixtyConfigurer.ResultCallback
{

    /**
     * Sets up the queue and the busy flag. The fields declared at the end have no initializers, so
     * these values stay.
     */
    public PtzTabFragment()
    {
        directionQueue = new Stack();
        busy = false;
    }

    /**
     * onCreate reads the camera from the arguments set here, so the fragment should be built
     * through this method.
     */
    public static PtzTabFragment newInstance(Camera camera)
    {
        PtzTabFragment ptztabfragment = new PtzTabFragment();
        Bundle bundle = createArguments(camera);
        ptztabfragment.setArguments(bundle);
        return ptztabfragment;
    }

    /**
     * Sends one move or zoom request at a time. While busy, the direction is queued. With no
     * camera it is dropped. A response or an error clears busy.
     */
    private void sendDirection(final View v, final Direction direction)
    {
        // While a request is running, further directions wait in the queue
        if(busy)
        {
            // Queued entries are taken from index 0, oldest first, even though the queue is a
            // Stack. For example, pressing LEFT then UP while busy queues [LEFT, UP], and LEFT is
            // sent first.
            directionQueue.add(direction);
        } else
        if(camera != null)
        {
            // A copy of the user params plus the camera id and direction label, so the shared map
            // is left unchanged.
            HashMap hashmap = new HashMap(getCameraManager().getUserParams());
            hashmap.put("camera_id", camera.getId());
            hashmap.put("direction", direction.getLabel());
            // Set before execute, so any call made before the response arrives, including a click,
            // is queued.
            busy = true;
            ServerCallTask servercalltask = new ServerCallTask(rootView.getContext(), "api/ptz/", "moveToDirection", hashmap, null);
            servercalltask.setResponseListener(new com.dalvarix.android.utilities.ServerCallTask.ResponseListener() {

                @Override
                public void onResponse(Response response, ResponseStatus responsestatus)
                {
                    // Cleared first so that the repeat and the queued send below can go out.
                    busy = false;
                    // A long toast names the direction for every response, whether OK or not.
                    Toast.makeText(rootView.getContext(), getResources().getString(R.string.moving_ptz_camera_message, new Object[] {
                        direction.getLabel()
                    }), 1).show();
                    // Keep moving while the button is still held down
                    if(responsestatus.isOk() && v != null && v.isPressed())
                        sendDirection(v, direction);
                    // This runs after any repeat, which has already set busy again, so the entry
                    // goes back to the end of the queue. While a button is held, queued directions
                    // therefore wait until it is released. Queued sends pass a null view, so they
                    // never repeat.
                    if(directionQueue.size() > 0)
                    {
                        Direction direction = (Direction)directionQueue.remove(0);
                        sendDirection(null, direction);
                    }
                }

            });
            servercalltask.setErrorHandler(new ServerCallTask.ErrorHandler() {

                @Override
                public boolean handle(ResponseStatus responsestatus)
                {
                    // Not handled here, so the error is still shown
                    busy = false;
                    return false;
                }

            });
            servercalltask.execute(new Void[0]);
        }
    }

    public static Bundle createArguments(Camera fragmentcamera)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("Camera", fragmentcamera);
        return bundle;
    }

    private void sendPendingDirection()
    {
        // For 360 cameras the move waits for onResult. commandPending drops further clicks until
        // that result arrives or onPause clears it.
        if(camera.getSupports360().equals("yes"))
        {
            if(!commandPending)
            {
                commandPending = true;
                ptzController.load360VideoMode();
            }
        } else
        {
            sendDirection(pressedButton, pendingDirection);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        if(!CameraManager.isTablet())
            rootView = layoutinflater.inflate(R.layout.ptz_tab_fragment, viewgroup, false);
        else
            rootView = layoutinflater.inflate(R.layout.ptz_tab_fragment_tablet, viewgroup, false);
        canvas = (RelativeLayout)rootView.findViewById(R.id.calendar_canvas);
        moveLeftButton = (ImageButton)rootView.findViewById(R.id.move_left);
        moveUpButton = (ImageButton)rootView.findViewById(R.id.move_up);
        moveRightButton = (ImageButton)rootView.findViewById(R.id.move_right);
        moveDownButton = (ImageButton)rootView.findViewById(R.id.move_down);
        zoomControls = (LinearLayout)rootView.findViewById(R.id.zoom_controls_container);
        zoomInButton = (ImageButton)rootView.findViewById(R.id.zoom_in);
        zoomOutButton = (ImageButton)rootView.findViewById(R.id.zoom_out);
        // Cleared for every new view so that an older pending 360 load cannot block clicks.
        commandPending = false;
        if(camera.supportsPanTilt())
        {
            moveLeftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    // In demo data mode a click shows a not-available message and sends nothing;
                    // the other five buttons follow the same pattern.
                    if(((CameraManager)activity.getApplication()).dataMode == CameraListType.DEMO_CAMERAS)
                        (new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message))).show(activity);
                    else
                    {
                        pendingDirection = Direction.DIRECTION_LEFT;
                        pressedButton = moveLeftButton;
                        sendPendingDirection();
                    }
                }

            });
            moveUpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    if(((CameraManager)activity.getApplication()).dataMode.equals(CameraListType.DEMO_CAMERAS))
                        (new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message))).show(activity);
                    else
                    {
                        pendingDirection = Direction.DIRECTION_UP;
                        pressedButton = moveUpButton;
                        sendPendingDirection();
                    }
                }

            });
            moveRightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    if(((CameraManager)activity.getApplication()).dataMode == CameraListType.DEMO_CAMERAS)
                        (new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message))).show(activity);
                    else
                    {
                        pendingDirection = Direction.DIRECTION_RIGHT;
                        pressedButton = moveRightButton;
                        sendPendingDirection();
                    }
                }

            });
            moveDownButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    if(((CameraManager)activity.getApplication()).dataMode == CameraListType.DEMO_CAMERAS)
                        (new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message))).show(activity);
                    else
                    {
                        pendingDirection = Direction.DIRECTION_DOWN;
                        pressedButton = moveDownButton;
                        sendPendingDirection();
                    }
                }

            });
        } else
        {
            // Without pan and tilt support, the arrows and the canvas are disabled and hidden.
            moveLeftButton.setEnabled(false);
            moveUpButton.setEnabled(false);
            moveRightButton.setEnabled(false);
            moveDownButton.setEnabled(false);
            canvas.setVisibility(View.GONE);
            moveLeftButton.setVisibility(View.GONE);
            moveUpButton.setVisibility(View.GONE);
            moveRightButton.setVisibility(View.GONE);
            moveDownButton.setVisibility(View.GONE);
        }
        if(camera.supportsZoom())
        {
            zoomInButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    if(((CameraManager)activity.getApplication()).dataMode == CameraListType.DEMO_CAMERAS)
                        (new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message))).show(activity);
                    else
                    {
                        pendingDirection = Direction.DIRECTION_IN;
                        pressedButton = zoomInButton;
                        sendPendingDirection();
                    }
                }

            });
            zoomOutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    if(((CameraManager)activity.getApplication()).dataMode == CameraListType.DEMO_CAMERAS)
                        (new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message))).show(activity);
                    else
                    {
                        pendingDirection = Direction.DIRECTION_OUT;
                        pressedButton = zoomOutButton;
                        sendPendingDirection();
                    }
                }

            });
        } else
        {
            zoomControls.setVisibility(View.GONE);
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
            zoomInButton.setEnabled(false);
            zoomOutButton.setEnabled(false);
        }
        // The controller exists only for 360 cameras; onResume registers this fragment as its
        // callback.
        if(camera.getSupports360().equals("yes"))
            ptzController = new ThreeSixtyConfigurer(activity, getCameraManager(), camera, CameraManager.isTablet());
        if(CameraManager.isTablet())
            rootView.findViewById(R.id.ptz_title_relativelayout).setVisibility(View.GONE);
        // The buttons act on touch down, so sendDirection sees them still pressed and repeats the
        // move while they are held
        for(View button : new View[] {moveLeftButton, moveUpButton, moveRightButton, moveDownButton, zoomInButton, zoomOutButton})
            button.setOnTouchListener(pressListener);
        return rootView;
    }

    /**
     * Clicks on touch down and keeps the button pressed until touch up. Disabled buttons get no
     * touch events.
     */
    private final View.OnTouchListener pressListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionevent)
        {
            // Returning true consumes every event, so the view's own click handling never runs and
            // each press fires one click, on touch down.
            if(motionevent.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                view.setPressed(true);
                view.performClick();
            } else
            if(motionevent.getActionMasked() == MotionEvent.ACTION_UP || motionevent.getActionMasked() == MotionEvent.ACTION_CANCEL)
                view.setPressed(false);
            return true;
        }

    };

    /**
     * The null checks let this run before onCreateView has found the buttons.
     */
    public void disableButtons()
    {
       if(moveLeftButton != null)
           moveLeftButton.setEnabled(false);
        if(moveUpButton != null)
            moveUpButton.setEnabled(false);
        if(moveRightButton != null)
            moveRightButton.setEnabled(false);
        if(moveDownButton != null)
            moveDownButton.setEnabled(false);
        if(zoomInButton != null)
            zoomInButton.setEnabled(false);
        if(zoomOutButton != null)
            zoomOutButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        activity = getActivity();
        camera = new Camera((TreeNode)getArguments().getParcelable("Camera"));
    }

    /**
     * Called by ThreeSixtyConfigurer when the 360 load ends. A true flag sends the direction that
     * was stored when the button was clicked.
     */
    @Override
    public void onResult(boolean flag)
    {
        commandPending = false;
        if(flag)
            sendDirection(pressedButton, pendingDirection);
    }

    /**
     * Enables all six buttons, including those onCreateView disabled for a missing feature; those
     * stay hidden.
     */
    public void enableButtons()
    {
        if(moveLeftButton != null)
            moveLeftButton.setEnabled(true);
        if(moveUpButton != null)
            moveUpButton.setEnabled(true);
        if(moveRightButton != null)
            moveRightButton.setEnabled(true);
        if(moveDownButton != null)
            moveDownButton.setEnabled(true);
        if(zoomInButton != null)
            zoomInButton.setEnabled(true);
        if(zoomOutButton != null)
            zoomOutButton.setEnabled(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Sends an app view hit named PTZTabFragment on each start.
        com.google.analytics.tracking.android.EasyTracker tracker = com.google.analytics.tracking.android.EasyTracker.getInstance((Context)getActivity());
        tracker.set("&cd", "PTZTabFragment");
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop()
    {
        // Clears any back press listener the host holds, which requires the host to be a
        // FragmentTabsActivity.
        super.onStop();
        ((FragmentTabsActivity)activity).setBackPressListener(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((FragmentTabsActivity)activity).setBackPressListener(null);
        // This fragment receives 360 results only while it is resumed.
        if(camera.getSupports360().equals("yes") && ptzController != null)
            ptzController.setCallback(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(camera.getSupports360().equals("yes") && ptzController != null)
            ptzController.setCallback(null);
        // A load still running now reports to no one, so its onResult cannot clear this.
        commandPending = false;
    }

    private View rootView;
    private FragmentActivity activity;
    private Camera camera;
    private ImageButton moveLeftButton;
    private ImageButton moveUpButton;
    private ImageButton moveRightButton;
    private ImageButton moveDownButton;
    private LinearLayout zoomControls;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    /**
     * Direction of the last clicked button, read by sendPendingDirection and onResult.
     */
    private Direction pendingDirection;
    /**
     * The button clicked last, passed to sendDirection so that holding it keeps the move
     * repeating.
     */
    private View pressedButton;
    private RelativeLayout canvas;
    private com.dalvarix.android.guardtour.ThreeSixtyConfigurer ptzController;
    /**
     * True while a 360 video mode load started by a click has not yet reported back.
     */
    private boolean commandPending;
    /**
     * Directions clicked while busy, sent oldest first.
     */
    private volatile Stack directionQueue;
    /**
     * True from the moment a request is sent until its response or error arrives.
     */
    private boolean busy;

}
