/*
 * Builds UsbDevice objects through Android's UsbDevice.Builder for Robolectric tests. Each has one
 * configuration holding one interface without endpoints, a product name and serial taken from the
 * vendor id, and fixed subclass, protocol, maker and version fields. Tests can then match on ids,
 * classes, names and serials.
 */
package org.mirivo.qianli;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** USB devices as Android's UsbManager lists them, for the camera tests. */
public final class UsbDevices {
    private UsbDevices() {
    }

    /** A device of deviceClass/2/1 with one interface of interfaceClass/1/0. */
    public static UsbDevice device(String name, int vendorId, int productId, int deviceClass, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "interface", interfaceClass, 1, 0);
        usbInterface.setEndpoints(new UsbEndpoint[0]);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // The vendor id appears in both strings, so devices can be told apart: vendor 1234 gives
        // product name Camera 1234 and serial SN1234.
        return new UsbDevice.Builder(name, vendorId, productId, deviceClass, 2, 1, "Maker", "Camera " + vendorId,
                "1.00", new UsbConfiguration[]{configuration}, "SN" + vendorId, false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + vendorId;
                    }
                });
    }
}
