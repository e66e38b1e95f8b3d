/*
 * Reports Wi-Fi scan results and Wi-Fi state to native code through the activity's callback
 * context. scan() and isValid() check fine-location permission and the system location setting
 * first, then sendScanResults() turns WifiManager's cached results into WiFiDeviceObject entries.
 * After register(), a broadcast receiver calls sendScanResults() when new results arrive and
 * forwards Wi-Fi on/off and connect changes. register() and unregister() must alternate; a flag
 * makes repeated calls no-ops. The one result list is cleared and refilled on each delivery.
 */
package org.mirivo.qianli.WiFi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.mirivo.qianli.MainActivity;
import org.mirivo.qianli.R;

public class WiFiUtils {
	private static final String TAG = "[WiFiDevice]";
    WifiManager mWifiManager;
    ConnectivityManager mConnectivity;
    
    public WiFiUtils(MainActivity activity) {
    	super();
    	
    	mActivity = activity;
    	// Both managers must be fetched before the log line below, because isOpened() reads
    	// mWifiManager.
    	mWifiManager = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
        mConnectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        Log.d(TAG, "wifi opened: " + isOpened());
    }
    
    /**
     * Runs the same checks as scan() but returns false quietly instead of showing a tip or
     * message.
     */
    public boolean isValid()
    {
    	if( !mActivity.permissionUtils().hasAccessFineLocation() )
    		return false;
    	
    	if( !isLocationOn() )
    		return false;
    	
    	return true;
    }
    
    public boolean isOpened() { return mWifiManager.isWifiEnabled(); }
    public void open()
    {
    	// From Q on, the system Wi-Fi panel is opened so the user can turn Wi-Fi on; older
    	// versions switch it on directly.
    	if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
    	{
    		openWifiSettings();
    	}
    	else
    	{
    	    mWifiManager.setWifiEnabled(true);
    	}
    }
    
    public String currentSSID()
    {
        WifiInfo info = mWifiManager.getConnectionInfo();

        // The system reports the name in double quotes, e.g. "\"Home\"", which is trimmed to Home;
        // "<unknown ssid>", given when the name can't be read, becomes an empty string.
        String ssid = info.getSSID();
        if(ssid.startsWith("\"") && ssid.endsWith("\""))
        {
        	ssid = ssid.substring(1, ssid.length()-1);
        }
        
        if( ssid.equals("<unknown ssid>"))
        	return "";
        
        return ssid;
    }
    
    public void scan()
    {
    	if( mActivity == null )
    		return;
    	
		if( !mActivity.permissionUtils().hasAccessFineLocation())
		{
    		mActivity.showFineLocationTip();
    		return;
		}
		
		if( !isLocationOn()  )
		{
			mActivity.postMessage(R.string.wifi_location_open_tip);
			return;
		}
		
    	// This sends the results WifiManager has already cached and doesn't start a scan; newer
    	// results reach native code through the receiver once register() has run.
    	sendScanResults();
    }
    
    public void sendScanResults()
    {
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null) {

			Log.d(TAG, "result size: " + results.size()); 
			// The same list instance is cleared and refilled on every delivery, so anything still
			// holding the earlier contents sees them replaced.
			mObjectList.clear();
			for (final ScanResult result : results) {
            	String ssid;
            	// API 34 and later reads the name from WifiSsid's bytes instead of the legacy SSID
            	// field; its toString() would quote the name or give it in hex.
            	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE )
            		ssid = new String(result.getWifiSsid().getBytes(), StandardCharsets.UTF_8);
            	else
            		ssid = result.SSID;
            	
				mObjectList.add(new WiFiDeviceObject(ssid,result.BSSID, result.frequency, result.level));
			}


            // The size is passed separately from the list and always equals its current length.
            onWifiScanResults(mActivity.callbackContext(), mObjectList, mObjectList.size());
		}
		else
		{
			Log.d(TAG, "scan result is null");
		}
    }
    
    public void register() {
        // The flag guards against registering twice and against unregistering a receiver that
        // isn't registered, which Android rejects with an exception.
        if( mIsRegister ) return;

        mIsRegister = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        mActivity.registerReceiver(mWiFiReceiver, intentFilter);
    }

    public void unregister() {
        if( !mIsRegister ) return;

        mActivity.unregisterReceiver(mWiFiReceiver);
        mIsRegister = false;
    }

    public boolean isLocationOn()
    {
    	if( !isMarshmallowOrLater() )
    		return true;
    	
    	return isLocationTurnedOn();
    }
    
    private boolean isLocationTurnedOn()
    {
        // If LOCATION_MODE is absent, the default of LOCATION_MODE_OFF makes this return false.
        return Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    private boolean isMarshmallowOrLater()
    {
    	// It returns true unconditionally, so isLocationOn() always reads the setting.
    	return true;
    }
    
    private final BroadcastReceiver mWiFiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

            	sendScanResults();
            } 
            else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // Only the final ENABLED and DISABLED states are forwarded; ENABLING, DISABLING
                // and UNKNOWN are ignored.
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                	onWifiStateChanged(mActivity.callbackContext(), true);
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                	onWifiStateChanged(mActivity.callbackContext(), false);
                }

            }
            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {

                // Only STATE_CONNECTED counts, so a roaming Wi-Fi link or an unknown state is
                // reported as not connected.
                onWifiConnectStateChanged(mActivity.callbackContext(), getNetworkState() == STATE_CONNECTED );
            }
        }
    };
    
    private void openWifiSettings()
    {
		Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
		// The flag lets the panel start as a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		mActivity.startActivity(intent);
    }

    public int getNetworkState()
    {
        if (mConnectivity == null) {
            return STATE_UNKNOWN;
        }

        NetworkInfo info;
        try {
            // Wi-Fi's own state: the active network may be mobile data.
            info = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (info != null && info.isConnected()) {
                if (info.isRoaming()) {
                    return STATE_ROAMING;
                }

                return STATE_CONNECTED;
            } else {
                return STATE_DISCONNECTED;
            }
        } catch (Exception e) {
            Log.d(TAG, "ConnectivityManager failed", e);
        }

        return STATE_UNKNOWN;
    }

    public boolean is2_4GHz(int freq)
    {
    	// Both bounds are exclusive, in MHz: 2412 (channel 1) gives true, while 2400 and 2500 give
    	// false.
    	return freq > 2400 && freq < 2500;
    }
    
    public boolean is5GHz(int freq)
    {
    	// The bounds are exclusive in MHz: 5180 gives true and 5900 gives false.
    	return freq > 4900 && freq < 5900;
    }

    private List<WiFiDeviceObject> mObjectList = new ArrayList<WiFiDeviceObject>();

    private MainActivity mActivity;

    private boolean mIsRegister = false;

    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_ROAMING = 3;

    /**
     * Every callback takes as its first argument the value returned by
     * mActivity.callbackContext().
     */
    native void onWifiScanResults(long callbackId,List<WiFiDeviceObject> list, int size);
    native void onWifiStateChanged(long callbackId,boolean opened);
    native void onWifiConnectStateChanged(long callbackId, boolean connected);
    
}
