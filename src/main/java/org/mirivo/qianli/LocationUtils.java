/*
 * Reports whether system location is on to native code through onStateChanged, once when
 * constructed and again for each location-mode broadcast while the receiver is registered.
 * register and unregister are guarded by isRegisterReceiver, so repeated calls do nothing and
 * unregister before register is a no-op. Both reports need API 28, so older devices send nothing.
 * Each report carries MainActivity's callback context as it is at that moment.
 */
package org.mirivo.qianli;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

public class LocationUtils {
    /**
     * Prevents a second registration, which would deliver each broadcast twice, and unregistering
     * a receiver that was never registered, which throws IllegalArgumentException.
     */
    private boolean isRegisterReceiver = false;
    private MainActivity mActivity = null;

    private String TAG = "[LocationUtils]";

    public LocationUtils(MainActivity activity) {
        mActivity = activity;

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // isLocationEnabled() needs API 28, as in the receiver below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d(TAG, "location status: " + locationManager.isLocationEnabled());
            // The native side receives the state immediately, without waiting for the first
            // mode-change broadcast.
            onStateChanged(mActivity.callbackContext(), locationManager.isLocationEnabled());
        }
    }

    public void register() {
        if (isRegisterReceiver)
            return;
        isRegisterReceiver = true;

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        // Registered on the activity, so it must be unregistered before the activity is destroyed;
        // MainActivity.onDestroy does this.
        mActivity.registerReceiver(mLocationReceiver, intentFilter);
    }

    public void unregister() {
        if (!isRegisterReceiver)
            return;

        mActivity.unregisterReceiver(mLocationReceiver);
        isRegisterReceiver = false;
    }

    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "action: " + action);

            if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                LocationManager mgr = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Log.d(TAG, "location status: " + mgr.isLocationEnabled());
                    onStateChanged(mActivity.callbackContext(), mgr.isLocationEnabled());
                }
            }
        }
    };

    /**
     * ptr is MainActivity.callbackContext(), isOpen the current location-enabled state.
     */
    native void onStateChanged(long ptr, boolean isOpen);
}
