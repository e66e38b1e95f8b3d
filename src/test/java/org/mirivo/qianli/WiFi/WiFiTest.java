/*
 * Tests the Wi-Fi and location bridge of MainActivity through the calls recorded by QtNative. It
 * covers WiFiUtils scans, Wi-Fi state and network broadcasts, the second WiFiUtils in
 * org.mirivo.qianli, and LocationUtils. setUp clears the recorder before building the activity, so
 * the location report made during setup stays visible. setUp then starts wifiServer and plants one
 * cached scan result: Home on 2412 MHz at -50 dBm. Permission and location services are toggled
 * through Robolectric shadows, and idle() follows any broadcast or dialog click so main-looper
 * work has run before the asserts. PTR 0x77 prints as 119.
 */
package org.mirivo.qianli.WiFi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirivo.qianli.LocationUtils;
import org.mirivo.qianli.MainActivity;
import org.mirivo.qianli.PermissionUtils;
import org.mirivo.qianli.R;
import org.mirivo.qianli.host.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WiFiTest {
    private static final long PTR = 0x77L;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WiFiUtils wifi;

    @Before
    public void setUp() {
        QtNative.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.setCallbackContext(PTR);
        activity.wifiServer();
        wifi = activity.wifiUtils();

        ScanResult result = new ScanResult();
        // The SSID is set as raw UTF-8 bytes via WifiSsid, and scan() must report it back as the
        // plain string Home.
        result.setWifiSsid(WifiSsid.fromBytes("Home".getBytes(StandardCharsets.UTF_8)));
        result.BSSID = "02:00:00:00:00:01";
        result.frequency = 2412;
        result.level = -50;
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(result));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setLocation(boolean on) {
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The entries of the one onWifiScanResults call, as {ssid, bssid, frequency, level}. */
    private static List<?> scanResults() {
        // Exactly one scan report is allowed; its first argument must be PTR, its third 1, and its
        // second holds the entries.
        List<QtNative.Call> calls = QtNative.calls("onWifiScanResults");
        assertEquals(1, calls.size());
        assertEquals(PTR, calls.get(0).args[0]);
        assertEquals(1, calls.get(0).args[2]);
        return (List<?>) calls.get(0).args[1];
    }

    @Test
    public void scanSendsTheCachedResultsToTheNativeCode() {
        grantLocation();
        // Drops what setup recorded, so scanResults sees only this scan's report.
        QtNative.clear();
        wifi.scan();
        // No idle() comes before the check, so the report has to be sent during scan() itself.
        assertArrayEquals(new Object[]{"Home", "02:00:00:00:00:01", 2412, -50}, (Object[]) scanResults().get(0));
    }

    @Test
    public void scanAsksForLocationPermissionFirstThenForLocationServices() {
        QtNative.clear();
        // Without location permission, scan first shows the find-location tip; its positive button
        // requests ACCESS_FINE_LOCATION with REQUEST_ACCESS_FINE_LOCATION, and the utils stay
        // invalid.
        wifi.scan();
        idle();
        assertEquals(activity.getString(R.string.wifi_access_find_location_tip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PermissionUtils.REQUEST_ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(wifi.isValid());

        grantLocation();
        // With permission but location services off, scan shows the open-location toast instead
        // and still reports nothing.
        setLocation(false);
        wifi.scan();
        idle();
        assertEquals(activity.getString(R.string.wifi_location_open_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(wifi.isValid());
        assertTrue(QtNative.calls("onWifiScanResults").isEmpty());
    }

    @Test
    public void grantedLocationPermissionSendsResultsOnlyWithLocationOn() {
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        setLocation(false);
        QtNative.clear();
        // The result callback is called directly, as Android would after the prompt; with location
        // off, a grant only shows the toast.
        activity.onRequestPermissionsResult(PermissionUtils.REQUEST_ACCESS_FINE_LOCATION, fine, granted);
        idle();
        assertEquals(activity.getString(R.string.wifi_location_open_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(QtNative.calls("onWifiScanResults").isEmpty());

        setLocation(true);
        // The same grant with location on sends exactly one report holding the one planted result,
        // with no idle() needed.
        activity.onRequestPermissionsResult(PermissionUtils.REQUEST_ACCESS_FINE_LOCATION, fine, granted);
        assertEquals(1, scanResults().size());
    }

    private void broadcastWifiState(int state) {
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        idle();
    }

    /** Mobile data stays Android's active network. */
    private void broadcastNetwork(NetworkInfo wifiInfo) {
        // Only the Wi-Fi NetworkInfo is replaced and the broadcast carries no extras, so the
        // receiver has to read the state back from ConnectivityManager.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
    }

    @Test
    public void wifiBroadcastsReachTheNativeCodeWithRoamingNotConnected() {
        QtNative.clear();
        // ENABLING records nothing: of the three states, only ENABLED and DISABLED reach the
        // native side, as true and false.
        broadcastWifiState(WifiManager.WIFI_STATE_ENABLED);
        broadcastWifiState(WifiManager.WIFI_STATE_ENABLING);
        broadcastWifiState(WifiManager.WIFI_STATE_DISABLED);

        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcastNetwork(connected);
        // getNetworkState gives 2 when connected, 3 once roaming and 1 when disconnected.
        assertEquals(2, wifi.getNetworkState());
        connected.setRoaming(true);
        // Roaming reports false to the native side, so the second connect-state call is false like
        // the disconnect.
        broadcastNetwork(connected);
        assertEquals(3, wifi.getNetworkState());
        broadcastNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(1, wifi.getNetworkState());

        assertEquals("[onWifiStateChanged[119, true], onWifiStateChanged[119, false],"
                + " onWifiConnectStateChanged[119, true], onWifiConnectStateChanged[119, false],"
                + " onWifiConnectStateChanged[119, false]]", QtNative.calls().toString());
    }

    @Test
    public void wifiQueriesAnswerFromAndroidsState() {
        WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(false);
        assertFalse(wifi.isOpened());
        wifi.open();
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());

        WifiInfo info = manager.getConnectionInfo();
        shadowOf(info).setSSID("Home");
        // Android wraps an SSID that decodes as UTF-8 in quotes; currentSSID strips them, and the
        // <unknown ssid> placeholder gives an empty string.
        assertEquals("\"Home\"", info.getSSID());
        assertEquals("Home", wifi.currentSSID());
        shadowOf(info).setSSID("<unknown ssid>");
        assertEquals("", wifi.currentSSID());

        // Both bounds are exclusive: 2401 to 2499 MHz counts as 2.4 GHz and 4901 to 5899 MHz as 5
        // GHz, while 2400, 2500, 4900 and 5900 count as neither.
        assertFalse(wifi.is2_4GHz(2400));
        assertTrue(wifi.is2_4GHz(2401) && wifi.is2_4GHz(2499));
        assertFalse(wifi.is2_4GHz(2500));
        assertFalse(wifi.is5GHz(4900));
        assertTrue(wifi.is5GHz(4901) && wifi.is5GHz(5899));
        assertFalse(wifi.is5GHz(5900));
    }

    @Test
    public void theOtherWiFiUtilsNeedsPermissionAndLocationAndCountsOnlyWiFi() {
        // The WiFiUtils of org.mirivo.qianli is invalid until ACCESS_FINE_LOCATION is granted; its
        // network state is 1 here, where Robolectric's active network by default is mobile, not
        // Wi-Fi.
        org.mirivo.qianli.WiFiUtils other = new org.mirivo.qianli.WiFiUtils(activity);
        assertFalse(other.isValid());
        grantLocation();
        assertTrue(other.isValid());
        assertEquals(1, other.getNetworkState());
    }

    @Test
    public void locationStateReachesTheNativeCodeUntilDestroy() {
        assertEquals("[onStateChanged[119, true]]", QtNative.calls("onStateChanged").toString());
        // A new LocationUtils on an API 28 device reports the state too.
        int sdk = Build.VERSION.SDK_INT;
        // The faked level is restored in finally, so a throwing constructor cannot leave API 28 in
        // place for the rest of the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            new LocationUtils(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(2, QtNative.calls("onStateChanged").size());
        QtNative.clear();
        // Turning location off in the shadow reaches the native side after idle, as one false
        // report.
        setLocation(false);
        idle();
        assertEquals("[onStateChanged[119, false]]", QtNative.calls("onStateChanged").toString());

        // After destroy, neither a location change nor a Wi-Fi broadcast may be recorded, so both
        // the location and Wi-Fi listeners must be gone.
        controller.pause().stop().destroy();
        QtNative.clear();
        setLocation(true);
        broadcastWifiState(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(QtNative.calls().isEmpty());
    }
}
