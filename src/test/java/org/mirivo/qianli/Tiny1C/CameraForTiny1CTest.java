/*
 * Drives CameraForTiny1C through MainActivity under Robolectric, with a shadowed UsbManager and
 * the QtNative call recorder in place of the native side. Each test sets the activity's callback
 * context to PTR and clears the recorder. start() then optionally plugs in the device, calls
 * uvcServer and takes the activity's tinyCamera. Assertions read the recorded callback names and
 * arguments, where PTR prints as 28 and the vendor and product ids as 13428 and 17025. Frames come
 * from a real preview thread, so awaitFrames waits in wall-clock time, while broadcasts and open
 * work run only when idle() drains the main looper.
 */
package org.mirivo.qianli.Tiny1C;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;

import com.infisense.iruvc.usb.USBMonitor;
import com.infisense.iruvc.utils.IFrameCallback;
import com.infisense.iruvc.uvc.ConcreateUVCBuilder;
import com.infisense.iruvc.uvc.UVCCamera;
import com.infisense.iruvc.uvc.UVCType;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirivo.qianli.MainActivity;
import org.mirivo.qianli.UsbDevices;
import org.mirivo.qianli.host.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraForTiny1CTest {
    /**
     * 0x1C, which the recorded calls print as 28, their first argument in every assertion here.
     */
    private static final long PTR = 0x1CL;
    /**
     * 256 × 384 × 2 = 196608, the third argument each recorded frame must carry while the full
     * 384-row mode streams.
     */
    private static final int FRAME_256x384 = 256 * 384 * 2;

    /**
     * Vendor 0x3474 is 13428 and product 0x4281 is 17025 in decimal; device class 239 with one
     * interface of class 14, named Camera 13428 by UsbDevices.
     */
    private final UsbDevice device = UsbDevices.device("/dev/bus/usb/001/002", 0x3474, 0x4281, 239, 14);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraForTiny1C camera;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.setCallbackContext(PTR);
        // Cleared after setup, so calls made while the activity was being created are not counted
        // by any test.
        QtNative.clear();
    }

    @After
    public void tearDown() {
        // camera stays null when a test fails before start() assigned it.
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** The native code starts the Tiny1C camera, with the thermal module plugged in or not. */
    private void start(boolean plugged) {
        if (plugged) {
            UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            // The true argument marks the device as permitted for this app in the shadow, so no
            // permission broadcast is needed before opening.
            shadowOf(usb).addOrUpdateUsbDevice(device, true);
        }
        activity.uvcServer(PTR, false);
        camera = activity.tinyCamera();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<QtNative.Call> calls(String name) {
        return QtNative.calls(name);
    }

    /** Waits, in real time, until the preview thread has sent count more frames. */
    private static void awaitFrames(int count) throws InterruptedException {
        // The target counts from the frames already recorded, so frames that arrived earlier
        // cannot satisfy the wait.
        int target = calls("onCameraFrame").size() + count;
        // At most 100 sleeps of 20 ms, about two real seconds, before the assertion below fails.
        for (int i = 0; i < 100 && calls("onCameraFrame").size() < target; i++) {
            Thread.sleep(20);
        }
        assertTrue("frames reach the native code", calls("onCameraFrame").size() >= target);
    }

    private void open() {
        // With false the full mode is kept: 256 wide and 384 high, as
        // sizeIsTheLastSupportedOneOfTheModesHeight checks.
        camera.initUvcCamera(1.0f, false);
        camera.openCamera();
        idle();
    }

    @Test
    public void pluggedCameraOpensStreamsClosesAndIsRemoved() throws Exception {
        start(true);
        // Plugging in alone reports the insert: PTR as 28, the product name built from the vendor
        // id, then vendor 13428 and product 17025.
        assertEquals("[onCameraInsert[28, Camera 13428, 13428, 17025]]", calls("onCameraInsert").toString());

        open();
        assertEquals("[onCameraOpenState[28, true]]", calls("onCameraOpenState").toString());
        assertEquals(2, camera.getAllSupportedSize().size());
        assertEquals(25, camera.currentFps());
        assertEquals(1, camera.currentFormat());
        awaitFrames(2);
        // The first frame's third argument is 196608, that of the 256x384 mode chosen by the false
        // flag.
        assertEquals(FRAME_256x384, calls("onCameraFrame").get(0).args[2]);

        camera.closeCamera();
        // Closing adds a second open-state call with false after the first true one rather than
        // replacing it.
        assertEquals("onCameraOpenState[28, false]", calls("onCameraOpenState").get(1).toString());

        // Reopened so that the detach below meets an open camera; the removal must still be
        // reported once, with PTR and the name.
        camera.openCamera();
        idle();
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        assertEquals("[onCameraRemove[28, Camera 13428]]", calls("onCameraRemove").toString());
    }

    @Test
    public void sizeIsTheLastSupportedOneOfTheModesHeight() {
        start(true);
        camera.initUvcCamera(1.0f, false);
        assertEquals(256, camera.currentWidth());
        assertEquals(384, camera.currentHeight());
        camera.closeCamera();
        // closeCamera comes first so this init starts from a closed camera; with true the height
        // becomes 192, half of 384.
        camera.initUvcCamera(1.0f, true);
        assertEquals(192, camera.currentHeight());
    }

    @Test
    public void withoutAControlBlockInitAndOpenDoNothing() {
        // Nothing is plugged in: init with true leaves the height at 384, unlike the plugged case
        // where it gives 192, and open lists no sizes and reports no open state.
        start(false);
        camera.initUvcCamera(1.0f, true);
        camera.openCamera();
        idle();
        assertEquals(384, camera.currentHeight());
        assertTrue(camera.getAllSupportedSize().isEmpty());
        assertTrue(calls("onCameraOpenState").isEmpty());
    }

    @Test
    public void aCameraThatFailsToOpenIsNotKeptAndALaterOpenRetries() throws Exception {
        start(true);
        // The control block CameraForTiny1C holds is read by reflection and opened first by a
        // second UVCCamera; openUVCCamera must return 0 for the test to go on.
        Field ctrlBlock = CameraForTiny1C.class.getDeclaredField("mCtrlBlock");
        ctrlBlock.setAccessible(true);
        UVCCamera busy = new ConcreateUVCBuilder().setUVCType(UVCType.USB_UVC).build();
        assertEquals(0, busy.openUVCCamera((USBMonitor.UsbControlBlock) ctrlBlock.get(camera)));
        open();
        // While the other camera holds the device, open reports no open state at all.
        assertTrue(calls("onCameraOpenState").isEmpty());

        // After onDestroyPreview on the other camera, a retried openCamera on the same
        // CameraForTiny1C reports true once and delivers frames.
        busy.onDestroyPreview();
        camera.openCamera();
        idle();
        assertEquals("[onCameraOpenState[28, true]]", calls("onCameraOpenState").toString());
        awaitFrames(1);
    }

    @Test
    public void secondOpenWhileOpenChangesNothing() {
        start(true);
        open();
        // A second openCamera while open must not add a second open-state call.
        camera.openCamera();
        idle();
        assertEquals(1, calls("onCameraOpenState").size());
    }

    @Test
    public void droppedFrameIsNotPassedOnAndRestartsThePreview() throws Exception {
        start(true);
        open();
        awaitFrames(1);

        // The frame callback is fetched by reflection and fed a 10-byte buffer whose last byte is
        // 1, which must not show up as a frame and must cause a restart.
        Field field = CameraForTiny1C.class.getDeclaredField("mIFrameCallback");
        field.setAccessible(true);
        byte[] dropped = new byte[10];
        dropped[9] = 1;
        ((IFrameCallback) field.get(camera)).onFrame(dropped);
        // uptimeMillis follows Robolectric's simulated clock, so the gap of 500 ms or more has to
        // come from simulated waiting done while idle() runs.
        long before = SystemClock.uptimeMillis();
        idle();

        assertTrue("the restart waits in CameraCallback.onRestart()", SystemClock.uptimeMillis() - before >= 500);
        // The restart reports open state once more, bringing the count to two.
        assertEquals(2, calls("onCameraOpenState").size());
        // Every frame recorded so far, before and after the 10-byte buffer, must still carry
        // 196608 as its third argument.
        for (QtNative.Call frame : calls("onCameraFrame")) {
            assertEquals(FRAME_256x384, frame.args[2]);
        }
        // Frames arriving after the restart show that the preview runs again.
        awaitFrames(2);
    }

    @Test
    public void destroyStopsThePreviewAndTheUsbMonitor() throws Exception {
        start(true);
        open();
        controller.pause().stop().destroy();
        // The frame count taken right after destroy must not grow during 100 ms of real time, and
        // the later detach must report no removal.
        int frames = calls("onCameraFrame").size();
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        Thread.sleep(100);
        assertEquals(frames, calls("onCameraFrame").size());
        assertTrue(calls("onCameraRemove").isEmpty());
    }
}
