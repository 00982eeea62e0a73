package com.dalvarix.android.utilities;

import android.Manifest.permission;
import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PermissionManager keeps the permissions needed by the application together
 * with their request codes.
 */
public class PermissionManager {

    private final Activity activity;
    Map<String, Integer> permissionCodes = new HashMap<String, Integer>();
    Map<Integer, List<PermissionCallback>> pendingCallbacks = new HashMap<Integer, List<PermissionCallback>>();

    public interface PermissionCallback {
    }

    public PermissionManager(Activity activity) {
        this.activity = activity;

        //Here we can hardcode all the permissions we currently require
        addPermission(permission.WRITE_EXTERNAL_STORAGE, 1);
        addPermission(permission.READ_PHONE_STATE, 2);
    }

    /**
     * Registers a callback for the given permission
     * 
     * @return the request code of the permission
     */
    public int registerCallback(String permission, PermissionCallback callback) {

        Integer requestCode = permissionCodes.get(permission);
        this.pendingCallbacks.get(requestCode).add(callback);
        return requestCode;
    }

    /**
     * Adds a permission with its request code to the list of supported
     * permissions
     */
    public void addPermission(String permission, Integer requestCode) {
        permissionCodes.put(permission, requestCode);
        pendingCallbacks.put(requestCode, new ArrayList<PermissionCallback>());
    }

    /**
     * Always reports the permission as granted
     * 
     * @return true
     */
    public boolean hasPermission(String permission) {
            return true;
       
    }
}
