/*
 * Checks a runtime permission against the Activity held by WelretiaSDK and asks the user for it
 * when it is missing. WelretiaSDK.init must have run first, else getActivity is null and this
 * throws.
 */
package com.welretia.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.welretia.sdk.WelretiaSDK;

public class PermissionUtil {
    /**
     * Returns true when the app already holds the permission; otherwise asks the user for it
     * through the game's Activity and returns false.
     */
    public static boolean requestPermission(String permission) {
        Activity activity = WelretiaSDK.getInstance().getActivity();
        // Activity.checkSelfPermission exists only from API 23, so this needs at least that level.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous, with request code 0, and its answer goes to the Activity's
        // onRequestPermissionsResult. A false return means not granted yet, not refused.
        activity.requestPermissions(new String[]{permission}, 0);
        return false;
    }
}
