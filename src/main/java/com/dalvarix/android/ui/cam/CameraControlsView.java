/*
 * Base view for a camera's on-screen controls: it shows the IO zone dialog or a no-rights message,
 * toasts for recordings in progress, swaps record button images, sends PTZ moves and saves
 * snapshots. PTZ moves go out one at a time through ServerCallTask, guarded by ptzBusy; directions
 * requested meanwhile wait in pendingPtzMoves and are sent as responses arrive, and a held button
 * keeps repeating its direction. Snapshots are checked for storage permission and a mounted
 * volume, written as JPEG on a background thread, scanned into the media store and confirmed with
 * a toast on the calling thread.
 */
package com.dalvarix.android.ui.cam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.ui.IoZoneDialog;
import com.dalvarix.android.utilities.PermissionManager;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class CameraControlsView extends FrameLayout {

    /**
     * Target of PTZ moves and the IO dialog; sendPtzMove does nothing while this is null.
     */
    public Camera camera;
    public CameraManager cameraManager;
    /**
     * Picks the landscape record drawables in updateRecordButton unless the view is in rewind.
     */
    protected boolean landscape = false;
    private final PermissionManager permissionHandler;

    public View.OnClickListener ioZoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The IO dialog opens only when the account holds the IO right and the application is
            // not in demo camera mode; in every other case a message dialog is shown instead. The
            // context must be an Activity whose Application is a CameraManager, or the casts
            // throw.
            if (cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.IO_RIGHT)
                    && ((CameraManager) ((Activity) getContext()).getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
                IoZoneDialog ioZoneDialog = new IoZoneDialog(getContext(), camera);
                ioZoneDialog.show();
            } else {
                new LoadingDialog(getContext().getString(R.string.Alert_ZoneContainsCameras_Title),
                        getContext().getString(R.string.NoRights_IO)).show(getContext());
            }
        }
    };

    public View.OnClickListener recordingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRecordingInProgress();
        }
    };
    /**
     * Directions asked for while a move is in flight. add appends and remove(0) takes the first
     * element, so the stack is drained oldest first, like a queue.
     */
    private volatile Stack<Camera.Direction> pendingPtzMoves = new Stack<Camera.Direction>();
    /**
     * Set when a PTZ request is sent and cleared by its response or error handler; while it is
     * set, new moves are queued instead of sent.
     */
    private boolean ptzBusy = false;

    public CameraControlsView(Context context, PermissionManager permissionHandler) {
        super(context);
        // Requires an Activity context whose Application is a CameraManager.
        this.cameraManager = (CameraManager) ((Activity)context).getApplication();
        this.permissionHandler = permissionHandler;
    }

    public void showRecordingInProgress() {
        Toast.makeText(getContext(), getResources().getString(R.string.Error_RecordingInProgress), Toast.LENGTH_SHORT).show();
    }

    public void takeSnapshot(Bitmap snapshot) {
        // Without storage permission an empty callback is registered and this snapshot is not
        // saved.
        if (!permissionHandler.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHandler.registerCallback(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionManager.PermissionCallback() {});
        } else {
            saveToStorage(snapshot);
        }
    }

    public void zoomIn(View view) {
        sendPtzMove(view, Camera.Direction.DIRECTION_IN);
    }

    /**
     * A null button is ignored. The landscape drawables are used only when landscape is true and
     * rewind is false, so a recording in landscape rewind still gets record_on.
     */
    protected void updateRecordButton(boolean recording, ImageButton recBtn, boolean rewind) {
        if (recBtn != null) {
            if (recording) {
                if (landscape && !rewind) {
                    recBtn.setImageResource(R.drawable.record_on_bg);
                } else {
                    recBtn.setImageResource(R.drawable.record_on);
                }
            } else if (landscape && !rewind) {
                recBtn.setImageResource(R.drawable.selector_record_landscape);
            } else {
                recBtn.setImageResource(R.drawable.selector_record);
            }
        }
    }

    public void saveToStorage(final Bitmap snapshot) {
        if (snapshot != null) {
            String checkExternalStorageState = Environment.getExternalStorageState();
            if (checkExternalStorageState.equals(Environment.MEDIA_MOUNTED)) {
                // The file name is the app name, _snapshot, the current milliseconds and .jpg;
                // with millis 12345 the name ends in _snapshot12345.jpg.
                saveSnapshot(getContext().getString(R.string.app_name) + "_snapshot" + System.currentTimeMillis() + ".jpg", snapshot);
            } else {
                // When external storage is not mounted an error dialog is shown and nothing is
                // written.
                new LoadingDialog(getContext().getString(R.string.sd_card_error), getContext().getString(R.string.sd_mount_error)).show(getContext());
            }
        }
    }

    public void zoomOut(View view) {
        sendPtzMove(view, Camera.Direction.DIRECTION_OUT);
    }

    private void sendPtzMove(final View view, final Camera.Direction direction) {
        // While a request is in flight the direction is only queued; it is sent later from a
        // response handler.
        if (ptzBusy) {
            pendingPtzMoves.add(direction);
        } else if (camera != null) {
            // The user params are copied into a new map, so adding camera_id and direction leaves
            // the shared map unchanged.
            HashMap params = new HashMap(cameraManager.getUserParams());
            params.put("camera_id", camera.getId());
            params.put("direction", direction.getLabel());
            // Marked busy before execute, so taps arriving before the response are queued.
            ptzBusy = true;
            ServerCallTask task = new ServerCallTask(getContext(), "api/ptz/", "moveToDirection", params, null);
            task.setErrorHandler(new ServerCallTask.ErrorHandler() {
                @Override
                public boolean handle(ResponseStatus status) {
                    // Not handled here, so the error is still shown.
                    ptzBusy = false;
                    return false;
                }
            });
            task.setResponseListener(new ServerCallTask.ResponseListener() {
                @Override
                public void onResponse(Response response, ResponseStatus status) {
                    ptzBusy = false;
                    Toast.makeText(getContext(), getResources().getString(R.string.moving_ptz_camera_message, direction.getLabel()), Toast.LENGTH_LONG).show();
                    // A successful move is repeated while the originating button stays pressed,
                    // giving continuous movement as long as it is held; moves sent from the queue
                    // pass a null view and never repeat.
                    if (status.isOk()) {
                        if (view != null && view.isPressed()) {
                            sendPtzMove(view, direction);
                        }
                    }
                    // If the repeat above was sent, ptzBusy is already true again, so the
                    // direction taken here is appended back to the queue rather than sent; queued
                    // moves therefore go out only once the button is released.
                    if (pendingPtzMoves.size() > 0) {
                        Camera.Direction nextDir = pendingPtzMoves.remove(0);
                        sendPtzMove(null, nextDir);
                    }
                }
            }).execute();
        }
    }

    private void saveSnapshot(final String filename, final Bitmap bitmap) {
        // Writing runs on a new thread. The Handler below is created in the Runnable's field
        // initializer, so it belongs to the thread that calls saveSnapshot and shows the toast
        // there.
        new Thread(new Runnable() {
            private Handler handler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);
                    Toast.makeText(getContext(), getContext().getString(R.string.AlertText_SnapShot), Toast.LENGTH_LONG).show();
                }
            };

            @Override
            public void run() {
                try {
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    File file = new File(path, filename);
                    path.mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    boolean success = false;
                    // written becomes true once compression has run without throwing; if compress
                    // throws, the stream is closed and the partial file deleted before the
                    // exception reaches the outer catch.
                    boolean written = false;
                    try {
                        Bitmap resultBitmap = getBitmapOrPlaceholder(bitmap);
                        if (resultBitmap != null) {
                            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            success = true;
                        }
                        written = true;
                    } finally {
                        out.close();
                        if (!written) {
                            file.delete();
                        }
                    }
                    Context applicationContext = getContext();
                    // The media scan runs whenever no exception occurred, even if nothing was
                    // compressed, so the media store indexes the file.
                    MediaScannerConnection.scanFile(applicationContext, new String[]{file.toString()}, null, null);
                    if (success) {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    Log.e("CameraControlsView", "Failed to make snapshot");
                }
            }
        }).start();
    }

    /**
     * A null bitmap yields the place_holder resource; otherwise Bitmap.createBitmap returns an
     * immutable bitmap from the source, which may be the source object itself.
     */
    public Bitmap getBitmapOrPlaceholder(Bitmap bitmap) {
        return bitmap == null ? BitmapFactory.decodeResource(getResources(), R.drawable.place_holder) : Bitmap.createBitmap(bitmap);

    }
}
