package com.dalvarix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the camera's I/O outputs, read with getOutputStatus (Output{OutputId,Name,State on|off}),
 * each with a check box for its state. Checking or unchecking one switches that output on the
 * camera with setOutput(camera_id, output_id, state).
 */
public class IoZoneDialog {

    private final Context context;
    private final Camera camera;
    private final CameraManager cameraManager;

    public IoZoneDialog(Context context, Camera camera) {
        this.context = context;
        this.camera = camera;
        this.cameraManager = (CameraManager) ((Activity) context).getApplication();
    }

    public void show() {
        HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
        params.put("camera_id", camera.getId());
        ServerCallTask task = new ServerCallTask(context, "api/camera/", "getOutputStatus", params, null);
        task.setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus status) {
                ArrayList<TreeNode> outputs = status.asElement().findChildren("Output");
                final String[] ids = new String[outputs.size()];
                String[] names = new String[outputs.size()];
                boolean[] states = new boolean[outputs.size()];
                for (int i = 0; i < outputs.size(); i++) {
                    ids[i] = outputs.get(i).getChildValue("OutputId");
                    names[i] = outputs.get(i).getChildValue("Name");
                    states[i] = "on".equals(outputs.get(i).getChildValue("State"));
                }
                new AlertDialog.Builder(context)
                        .setTitle(camera.getName())
                        .setMultiChoiceItems(names, states, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                setOutput(ids[which], isChecked);
                            }
                        })
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
        task.execute();
    }

    private void setOutput(String outputId, boolean on) {
        HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
        params.put("camera_id", camera.getId());
        params.put("output_id", outputId);
        params.put("state", on ? "on" : "off");
        new ServerCallTask(context, "api/camera/", "setOutput", params, null).execute();
    }
}
