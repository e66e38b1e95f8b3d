/*
 * Checks and requests runtime permissions for the camera, external storage writes, WiFi state and
 * location through the AndroidX compat helpers, all against one activity. Each request method
 * returns early when the permission is already granted, otherwise asks with its own request code.
 * The answer arrives asynchronously in the activity's onRequestPermissionsResult, which tells
 * requests apart by these codes, so callers never get a result from the request methods
 * themselves.
 */
package org.mirivo.qianli;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**
     * Request codes 1 to 6 are distinct and non-negative so onRequestPermissionsResult can tell
     * which request was answered; MainActivity matches the camera, write-storage and fine-location
     * codes.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 1;
    public static final int REQUEST_WRITE_EXTERANL = 2;

    /**
     * WiFi state permissions are normal-level and granted at install when declared, so their
     * request methods normally return early.
     */
    public static final int REQUEST_WIFI_ACCESS_STATE = 3;
    public static final int REQUEST_WIFI_CHANGE_STATE = 4;

    public static final int REQUEST_ACCESS_FINE_LOCATION = 5;
    public static final int REQUEST_ACCESS_COARSE_LOCATION = 6;

    /**
     * Serves both as the Context for checks and as the host that shows the system permission
     * dialog and receives the result.
     */
    private Activity mActivity = null;

    /**
     * Package-private; MainActivity creates it in its constructor, before onCreate, and calls the
     * checks later.
     */
    PermissionUtils(Activity activity) {
        mActivity = activity;
    }

    // ========= 相机

    public boolean hasCamera() {
        // Any status other than PERMISSION_GRANTED, including denied, counts as missing.
        return ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestCamera() {
        if (hasCamera())
            return ;

        // The result is delivered to the activity's onRequestPermissionsResult with
        // REQUEST_CAMERA_PERMISSION, where a denial shows a toast.
        ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    // ========= 写外部存储

    public boolean hasWriteExternal() {
        return ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestWriteExternal() {
        if (hasWriteExternal())
            return ;

        // A denial reaches onRequestPermissionsResult as REQUEST_WRITE_EXTERANL and shows a toast.
        ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERANL);
    }

    // ======== WiFi 状态

    public boolean hasWifiAccessState() {
        return ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.ACCESS_WIFI_STATE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestWifiAccessState() {
        if (hasWifiAccessState())
            return;

        ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.ACCESS_WIFI_STATE}, REQUEST_WIFI_ACCESS_STATE);
    }

    // ======== WiFi 状态改变

    public boolean hasWifiChangeState() {
        return ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.CHANGE_WIFI_STATE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestWifiChangeState() {
        if (hasWifiChangeState())
            return;

        ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.CHANGE_WIFI_STATE}, REQUEST_WIFI_CHANGE_STATE);
    }

    // ======= 位置信息

    public boolean hasAccessFineLocation() {
        return ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestAccessFineLocation() {
        if (hasAccessFineLocation())
            return;

        // When granted, MainActivity sends WiFi scan results if location is on.
        ActivityCompat.requestPermissions(mActivity, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_ACCESS_FINE_LOCATION);
    }

    public boolean hasAccessCoarseLocation() {
        return ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestAccessCoarseLocation() {
        if (hasAccessCoarseLocation())
            return;

        // Nothing in MainActivity handles this request code, so both outcomes are silent.
        ActivityCompat.requestPermissions(mActivity, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_ACCESS_COARSE_LOCATION);
    }
}
