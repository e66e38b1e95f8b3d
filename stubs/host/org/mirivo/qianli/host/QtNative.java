// Stand-in for the native Qt code, which can't be had here: a Robolectric shadow for each project
// class with native methods receives those callbacks and records each call, with its arguments,
// in one list that the tests and QtHost read. Listed in robolectric.properties.
package org.mirivo.qianli.host;

import android.graphics.SurfaceTexture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mirivo.qianli.CutoutAreaUtils;
import org.mirivo.qianli.LocationUtils;
import org.mirivo.qianli.MainActivity;
import org.mirivo.qianli.SurfaceTextureListener;
import org.mirivo.qianli.Tiny1C.CameraForTiny1C;
import org.mirivo.qianli.Uvc.UVCCamera;
import org.mirivo.qianli.WiFi.WiFiUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public final class QtNative {
    /** One native call: the method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> sCalls = new ArrayList<>();

    private QtNative() {
    }

    static synchronized void record(String name, Object... args) {
        sCalls.add(new Call(name, args));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(sCalls);
    }

    /** The calls of the method named name, in order. */
    public static synchronized List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : sCalls) {
            if (call.name.equals(name)) {
                result.add(call);
            }
        }
        return result;
    }

    public static synchronized void clear() {
        sCalls.clear();
    }

    /** Reads a package-private accessor, as JNI does regardless of access. */
    private static Object read(Object object, String accessor) {
        try {
            // getDeclaredMethod finds only an accessor that the device's own class declares,
            // whereas JNI's GetMethodID also finds one inherited from a superclass; an accessor
            // missing here ends in IllegalStateException.
            Method method = object.getClass().getDeclaredMethod(accessor);
            method.setAccessible(true);
            return method.invoke(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(MainActivity.class)
    public static class MainActivityNative extends ShadowActivity {
        @Implementation
        protected static void MessageCallback(String msg) {
            record("MessageCallback", msg);
        }
    }

    @Implements(CutoutAreaUtils.class)
    public static class CutoutAreaUtilsNative {
        @Implementation
        protected static void CutoutDisplayChanged(long lptr) {
            record("CutoutDisplayChanged", lptr);
        }
    }

    @Implements(LocationUtils.class)
    public static class LocationUtilsNative {
        @Implementation
        protected void onStateChanged(long ptr, boolean isOpen) {
            record("onStateChanged", ptr, isOpen);
        }
    }

    @Implements(SurfaceTextureListener.class)
    public static class SurfaceTextureListenerNative {
        @Implementation
        protected void frameAvailable(long callback, SurfaceTexture surfaceTexture) {
            record("frameAvailable", callback, surfaceTexture);
        }
    }

    @Implements(UVCCamera.class)
    public static class UVCCameraNative {
        @Implementation
        protected static void UsbConnect(long context, int deviceID, String cameraName, int vendorID,
                                         int productID, int fd, int deviceClass, String usbfs) {
            record("UsbConnect", context, deviceID, cameraName, vendorID, productID, fd, deviceClass, usbfs);
        }

        @Implementation
        protected static void UsbDisconnect(long context, int deviceID) {
            record("UsbDisconnect", context, deviceID);
        }
    }

    @Implements(CameraForTiny1C.class)
    public static class CameraForTiny1CNative {
        @Implementation
        protected void onCameraInsert(long nativePtr, String deviceName, int vid, int pid) {
            record("onCameraInsert", nativePtr, deviceName, vid, pid);
        }

        @Implementation
        protected void onCameraRemove(long nativePtr, String deviceName) {
            record("onCameraRemove", nativePtr, deviceName);
        }

        @Implementation
        protected void onCameraFrame(long nativePtr, byte[] frame, int length) {
            // Only the frame's size is kept, as the text byte[n], not the bytes that the native
            // method is passed.
            record("onCameraFrame", nativePtr, "byte[" + frame.length + "]", length);
        }

        @Implementation
        protected void onCameraOpenState(long nativePtr, boolean success) {
            record("onCameraOpenState", nativePtr, success);
        }
    }

    @Implements(WiFiUtils.class)
    public static class WiFiUtilsNative {
        /** Each entry is recorded as {ssid, bssid, frequency, level}. */
        @Implementation
        protected void onWifiScanResults(long callbackId, List<?> list, int size) {
            List<Object[]> entries = new ArrayList<>();
            for (Object device : list) {
                entries.add(new Object[]{read(device, "ssid"), read(device, "bssid"),
                        read(device, "frequency"), read(device, "level")});
            }
            record("onWifiScanResults", callbackId, entries, size);
        }

        @Implementation
        protected void onWifiStateChanged(long callbackId, boolean opened) {
            record("onWifiStateChanged", callbackId, opened);
        }

        @Implementation
        protected void onWifiConnectStateChanged(long callbackId, boolean connected) {
            record("onWifiConnectStateChanged", callbackId, connected);
        }
    }
}
