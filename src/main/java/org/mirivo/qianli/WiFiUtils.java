/*
 * Connects Wi-Fi state to native code. register() subscribes a receiver to scan-result, Wi-Fi
 * on/off and network-state broadcasts, and each event goes to a native callback together with the
 * activity's callbackContext(). On each scan, mObjectList is rebuilt from the latest results and
 * passed with its count. mIsRegister guards register() and unregister(), so repeated calls are
 * ignored. isValid() combines fine-location permission with the system location setting.
 */
package org.mirivo.qianli;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WiFiUtils {

	private final static String TAG = "[WiFiDevice]";

	private static final int STATE_UNKNOWN = 0;

	private static final int STATE_DISCONNECTED = 1;

	private static final int STATE_CONNECTED = 2;

	private static final int STATE_ROAMING = 3;

	WifiManager mWifiManager;

	ConnectivityManager mConnectivity;

	private MainActivity mActivity;

	private List<WiFiDeviceObject> mObjectList = new ArrayList<WiFiDeviceObject>();

	private boolean mIsRegister = false;

	/**
	 * These native callbacks each receive mActivity.callbackContext() as their first argument.
	 */
	native void onWifiStateChanged(long callbackObj, boolean opened);

	native void onWifiConnectStateChanged(long callbackObj, boolean isConnected);

	native void onWifiScanResults(long callbackObj, List<WiFiDeviceObject> wifiList, int count);

	public WiFiUtils(MainActivity activity) {
		mActivity = activity;
		mWifiManager = (WifiManager) (mActivity.getSystemService(Context.WIFI_SERVICE));
		mConnectivity = (ConnectivityManager) (mActivity.getSystemService(Context.CONNECTIVITY_SERVICE));

		Log.d(TAG, "wifi opened: " + isOpened());
	}

	/**
	 * Both fine-location permission and the location setting must be on; before Android M the
	 * location setting always counts as on.
	 */
	public boolean isValid() {
		if (!mActivity.permissionUtils().hasAccessFineLocation()) {
			return false;
		}

		if (!isLocationOn()) {
			return false;
		}
		return true;
	}

	public boolean isOpened() {
		return mWifiManager.isWifiEnabled();
	}

	/**
	 * From Android Q, apps cannot switch Wi-Fi on themselves, so the system Wi-Fi panel is shown
	 * for the user instead.
	 */
	public void open() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			openWifiSettings();
		} else {
			mWifiManager.setWifiEnabled(true);
		}

	}

	public String currentSSID() {
		String SSID = mWifiManager.getConnectionInfo().getSSID();
		// getSSID() wraps a UTF-8 name in quotes, so a quoted Home becomes Home. The "<unknown
		// ssid>" placeholder, given when no name is available, becomes an empty string.
		SSID = SSID.startsWith("\"") && SSID.endsWith("\"") ? SSID.substring(1, SSID.length() - 1) : SSID;
		if (SSID.equals("<unknown ssid>")) {
			return "";
		} else {
			return SSID;
		}
	}

	public void sendScanResults() {
		List<ScanResult> scanResult = mWifiManager.getScanResults();
		if (scanResult != null) {
			Log.d(TAG, "result size: " + scanResult.size());
			String ssid;
			// The same list object is cleared and refilled on every scan, so native code always
			// receives it holding only the latest results.
			mObjectList.clear();
			for (ScanResult result : scanResult) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// On API 33+ (where getWifiSsid() starts) the name comes from WifiSsid's bytes;
					// its toString() would quote the name or give it in hex.
					ssid = new String(result.getWifiSsid().getBytes(), StandardCharsets.UTF_8);
				} else {
					ssid = result.SSID;
				}
				mObjectList.add(new WiFiDeviceObject(ssid, result.BSSID, result.frequency, result.level));
			}

			onWifiScanResults(mActivity.callbackContext(), mObjectList, mObjectList.size());
		} else {
			Log.d(TAG, "scan result is null");
		}
	}

	public void register() {
		if (mIsRegister) {
			return;
		}
		mIsRegister = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mActivity.registerReceiver(mWiFiReceiver, filter);
	}

	public void unregister() {
		if (!mIsRegister) {
			return;
		}
		mActivity.unregisterReceiver(mWiFiReceiver);
		mIsRegister = false;
	}

	public boolean is2_4GHz(int frequency) {
		// Open range in MHz; for example 2412 (channel 1) and 2484 both fall inside.
		return frequency > 2400 && frequency < 2500;
	}

	public boolean is5GHz(int frequency) {

		// Open range in MHz; for example 5180 falls inside, while 6 GHz channels such as 5955 do
		// not.
		return frequency > 4900 && frequency < 5900;
	}

	public boolean isLocationOn() {
		if (isMarshmallowOrLater()) {
			return isLocationTurnedOn();
		} else {
			return true;
		}
	}

	private boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	private boolean isLocationTurnedOn() {
		// A missing setting reads as LOCATION_MODE_OFF, so it counts as off.
		int locationMode = Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	}

	private void openWifiSettings() {
		Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
		panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(panelIntent);
	}

	public int getNetworkState() {
		if (mConnectivity == null) return STATE_UNKNOWN;
		try {
			// Wi-Fi's own state: the active network may be mobile data.
			final NetworkInfo networkInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A Wi-Fi network that is still connecting counts as disconnected.
			if ((networkInfo != null) && networkInfo.isConnected()) {
				// is available
				if (networkInfo.isRoaming()) {
					// is roaming
					return STATE_ROAMING;
				} else {
					return STATE_CONNECTED;
				}
			} else {
				return STATE_DISCONNECTED;
			}
		} catch (final Exception e) {
			Log.d(TAG, "ConnectivityManager failed", e);
		}
		return STATE_UNKNOWN;
	}

	private final BroadcastReceiver mWiFiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int wifiState;
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				sendScanResults();
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				// Only the final enabled and disabled states reach native code; enabling,
				// disabling and unknown states are ignored.
				switch (wifiState) {
				case WifiManager.WIFI_STATE_ENABLING:
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					onWifiStateChanged(mActivity.callbackContext(), true);
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					onWifiStateChanged(mActivity.callbackContext(), false);
					break;

				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				// Native code gets true only for STATE_CONNECTED, so a roaming or unknown state is
				// reported as not connected.
				onWifiConnectStateChanged(mActivity.callbackContext(), getNetworkState() == STATE_CONNECTED);
			}
		}
	};
}
