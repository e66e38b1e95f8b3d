package org.mirivo.qianli.Uvc;

import android.os.Build;

/**
 * Checks of the running Android version.
 */
public final class BuildCheck {
	private BuildCheck() {
	}

	/** API 21 (Android 5.0) or later. */
	public static boolean isAndroid5() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** API 23 (Android 6.0) or later. */
	public static boolean isMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
