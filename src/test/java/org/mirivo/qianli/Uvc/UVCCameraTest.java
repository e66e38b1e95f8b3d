/*
 * Tests UVCCamera, started by MainActivity's uvcServer, through Robolectric's UsbManager shadow
 * and the QtNative call recorder. Devices in the shadow are found by polling on UVCCamera's own
 * looper thread named [UVC]. poll() therefore drains the main looper, runs that thread's queue two
 * simulated seconds ahead, then drains the main looper again. Attach, detach and permission
 * broadcasts go through the activity. The recorded UsbConnect and UsbDisconnect calls carry PTR,
 * printed as 192, and a per-connection value that the disconnect must repeat. Further tests cover
 * device filters, the key-name format, the camera permission tip and shutdown on destroy.
 */
package org.mirivo.qianli.Uvc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirivo.qianli.MainActivity;
import org.mirivo.qianli.R;
import org.mirivo.qianli.UsbDevices;
import org.mirivo.qianli.host.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class UVCCameraTest {
    /**
     * 0xC0, printed as 192 in the recorded calls.
     */
    private static final long PTR = 0xC0L;

    private final UsbDevice camera = UsbDevices.device("/dev/bus/usb/001/002", 1234, 5678, 239, 14);
    /**
     * Neither its device class 0 nor its interface class 3 is 14, so the default filter leaves it
     * out.
     */
    private final UsbDevice keyboard = UsbDevices.device("/dev/bus/usb/001/003", 1111, 2222, 0, 3);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowUsbManager usb;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.setCallbackContext(PTR);
        usb = shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE));
        QtNative.clear();
    }

    /** The main thread's work is done, then a poll period passes on UVCCamera's thread. */
    private static void poll() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // isAlive skips loopers whose [UVC] thread has already ended, such as one stopped by
            // destroy.
            if (looper.getThread().getName().equals("[UVC]") && looper.getThread().isAlive()) {
                // idleFor moves that looper's clock two seconds, running the tasks due in that
                // span; idle then runs whatever they queued for immediately.
                shadowOf(looper).idleFor(Duration.ofSeconds(2));
                shadowOf(looper).idle();
            }
        }
        // Work the [UVC] thread posted back to the main thread is delivered here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent, UsbDevice device) {
        activity.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        poll();
    }

    private static String connects() {
        return QtNative.calls("UsbConnect").toString();
    }

    @Test
    public void pluggedCameraConnectsOnceAndItsDetachDisconnects() {
        usb.addOrUpdateUsbDevice(camera, true);
        usb.addOrUpdateUsbDevice(keyboard, true);
        activity.uvcServer(PTR, true);
        poll();
        poll();
        // The second poll finds no new device, so the camera is not opened again.
        assertEquals(1, QtNative.calls("UsbConnect").size());
        Object[] connect = QtNative.calls("UsbConnect").get(0).args;
        // connect[1] is read, not predicted, and must recur in slots 5 and 6; slot 7 is the device
        // name less its last two parts, so /dev/bus/usb/001/002 gives /dev/bus/usb.
        assertEquals(asList(PTR, "Camera 1234", 1234, 5678, connect[1], connect[1], "/dev/bus/usb"),
                asList(connect[0], connect[2], connect[3], connect[4], connect[5], connect[6], connect[7]));

        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), camera);
        // Detach reports one disconnect carrying PTR 192 and the same value as the connect.
        assertEquals("[UsbDisconnect[192, " + connect[1] + "]]", QtNative.calls("UsbDisconnect").toString());
    }

    @Test
    public void deniedPermissionOpensNothingAndAGrantOpensTheCamera() {
        // The false argument leaves the camera without permission in the shadow, so it must not be
        // connected.
        usb.addOrUpdateUsbDevice(camera, false);
        activity.uvcServer(PTR, true);
        poll();
        Intent permission = new Intent("com.android.example.USB_PERMISSION").setPackage(activity.getPackageName());
        // new Intent(permission) copies the base each time, so the granted and refused extras
        // never share one intent.
        broadcast(new Intent(permission).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false), camera);
        poll();
        assertEquals("[]", connects());

        // Permission is granted in the shadow as well before the granting broadcast, which then
        // brings exactly one connect.
        usb.addOrUpdateUsbDevice(camera, true);
        broadcast(new Intent(permission).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true), camera);
        assertEquals(1, QtNative.calls("UsbConnect").size());
    }

    @Test
    public void destroyClosesOpenConnectionsAndEndsItsThread() throws Exception {
        usb.addOrUpdateUsbDevice(camera, true);
        activity.uvcServer(PTR, true);
        poll();
        // mUvcCamera and its mAsyncHandler are read by reflection to reach the [UVC] thread before
        // destroy.
        Field uvc = MainActivity.class.getDeclaredField("mUvcCamera");
        Field handler = UVCCamera.class.getDeclaredField("mAsyncHandler");
        uvc.setAccessible(true);
        handler.setAccessible(true);
        Thread thread = ((Handler) handler.get(uvc.get(activity))).getLooper().getThread();

        controller.pause().stop().destroy();
        // Waits up to two real seconds for the thread to end; destroy must also have sent one
        // disconnect matching the connect.
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertEquals("[UsbDisconnect[192, " + QtNative.calls("UsbConnect").get(0).args[1] + "]]",
                QtNative.calls("UsbDisconnect").toString());
    }

    @Test
    public void afterDestroyNoDeviceIsPolledOrHeard() {
        // No device is present when the server starts, so nothing connects before destroy.
        activity.uvcServer(PTR, true);
        poll();
        controller.pause().stop().destroy();
        // Added after destroy: neither the next poll nor the detach broadcast may produce any
        // recorded call.
        usb.addOrUpdateUsbDevice(camera, true);
        poll();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), camera);
        assertTrue(QtNative.calls().isEmpty());
    }

    @Test
    public void usbfsIsTheDeviceNameLessItsLastTwoPartsOrTheDefault() {
        // Device class 14 passes the default filter; /dev/usb/005/006 drops its last two parts to
        // give /dev/usb, while the one-part name camera gets /dev/bus/usb.
        usb.addOrUpdateUsbDevice(UsbDevices.device("/dev/usb/005/006", 1, 1, 14, 14), true);
        usb.addOrUpdateUsbDevice(UsbDevices.device("camera", 2, 2, 14, 14), true);
        activity.uvcServer(PTR, true);
        poll();
        String connects = connects();
        assertTrue(connects, connects.contains("Camera 1, 1, 1, 0, 0, /dev/usb]"));
        assertTrue(connects, connects.contains("Camera 2, 2, 2, 0, 0, /dev/bus/usb]"));
    }

    @Test
    public void cameraTipShowsOnlyWithoutCameraPermission() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.uvcServer(PTR, true);
        poll();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The second call denies CAMERA and passes false; only then must the tip dialog titled
        // camera_tip_title appear.
        activity.uvcServer(PTR, false);
        poll();
        assertEquals(activity.getString(R.string.camera_tip_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void filtersKeepMatchingDevicesAndTheFirstMatchDecides() {
        UsbDevice video = UsbDevices.device("/dev/bus/usb/001/004", 3333, 4444, 14, 0);
        usb.addOrUpdateUsbDevice(camera, true);
        usb.addOrUpdateUsbDevice(keyboard, true);
        usb.addOrUpdateUsbDevice(video, true);
        // Built directly, without uvcServer, to query getDeviceList against the three devices in
        // the shadow.
        UVCCamera uvc = new UVCCamera(PTR, activity);

        // device_filter.xml: class 14, on the device (video) or on an interface (camera).
        assertEquals(2, uvc.getDeviceList().size());
        assertTrue(uvc.getDeviceList().containsAll(asList(camera, video)));
        // An empty filter list keeps all three devices.
        assertEquals(3, uvc.getDeviceList(Collections.<DeviceFilter>emptyList()).size());
        // Tried in order: the camera's vendor 1234 matches the first filter, whose last argument
        // is true, so it is left out even though its interface would match the second; video
        // misses the first and matches class 14 on the second.
        assertEquals(asList(video), uvc.getDeviceList(asList(
                new DeviceFilter(1234, -1, -1, -1, -1, true),
                new DeviceFilter(-1, -1, 14, -1, -1, false))));
        // Filter fields run vendor, product, class, subclass, protocol; only the camera's device
        // descriptor 239/2/1 with product 5678 fits.
        assertEquals(asList(camera), uvc.getDeviceList(asList(new DeviceFilter(-1, 5678, 239, 2, 1, false))));
        // Class and subclass match on one descriptor: the camera's interface is 14/1, its device 239/2.
        assertEquals(asList(video), uvc.getDeviceList(asList(new DeviceFilter(-1, -1, 14, 2, -1, false))));
    }

    @Test
    public void deviceKeyNameJoinsTheDescriptorFields() {
        // Vendor, product, class, subclass and protocol are joined with #; a given serial adds
        // #S9.
        assertEquals("1234#5678#239#2#1", UVCCamera.getDeviceKeyName(camera, null, false));
        assertEquals("1234#5678#239#2#1#S9", UVCCamera.getDeviceKeyName(camera, "S9", false));
        // With true the key gains the device's serial SN1234, Maker, 1, version 1.00 and an empty
        // last field.
        assertEquals("1234#5678#239#2#1#SN1234#Maker#1#1.00#", UVCCamera.getDeviceKeyName(camera, null, true));
    }
}
