package org.mirivo.qianli.Uvc;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One usb-device entry of a USB device filter resource, in the attribute form of Android's USB
 * device filter: vendor-id, product-id, class, subclass, protocol and exclude. A missing
 * attribute matches any value.
 */
public final class DeviceFilter {
	private static final String TAG = "[DeviceFilter]";

	private final int mVendorId;
	private final int mProductId;
	private final int mClass;
	private final int mSubclass;
	private final int mProtocol;
	/** A device that this filter matches is dropped instead of kept. */
	public final boolean isExclude;

	/** -1 for any value. */
	DeviceFilter(final int vendorId, final int productId, final int clazz, final int subclass, final int protocol,
			final boolean exclude) {
		mVendorId = vendorId;
		mProductId = productId;
		mClass = clazz;
		mSubclass = subclass;
		mProtocol = protocol;
		isExclude = exclude;
	}

	/**
	 * Reads every usb-device entry of the XML resource, in order. A resource that can't be read
	 * gives the entries read so far.
	 */
	public static List<DeviceFilter> getDeviceFilters(final Context context, final int deviceFilterXmlId) {
		final List<DeviceFilter> filters = new ArrayList<DeviceFilter>();
		final XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName()))
					filters.add(new DeviceFilter(getInt(parser, "vendor-id"), getInt(parser, "product-id"),
						getInt(parser, "class"), getInt(parser, "subclass"), getInt(parser, "protocol"),
						Boolean.parseBoolean(parser.getAttributeValue(null, "exclude"))));
			}
		} catch (final XmlPullParserException | IOException e) {
			Log.w(TAG, e);
		} finally {
			parser.close();
		}
		return filters;
	}

	/** Decimal, or hexadecimal after 0x; -1 (any) when the attribute is missing. */
	private static int getInt(final XmlResourceParser parser, final String name) {
		final String value = parser.getAttributeValue(null, name);
		return value == null ? -1 : Integer.decode(value);
	}

	private boolean matches(final int clazz, final int subclass, final int protocol) {
		return (mClass == -1 || mClass == clazz)
			&& (mSubclass == -1 || mSubclass == subclass)
			&& (mProtocol == -1 || mProtocol == protocol);
	}

	/**
	 * The ids must match the device's; class, subclass and protocol must match those of the
	 * device or those of one of its interfaces.
	 */
	public boolean matches(final UsbDevice device) {
		if ((mVendorId != -1 && device.getVendorId() != mVendorId)
			|| (mProductId != -1 && device.getProductId() != mProductId))
			return false;
		if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol()))
			return true;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			final UsbInterface intf = device.getInterface(i);
			if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol()))
				return true;
		}
		return false;
	}
}
