package org.mirivo.qianli.Uvc;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Handlers that run their work on a thread of their own.
 */
public final class HandlerThreadHandler {
	private HandlerThreadHandler() {
	}

	/** Starts a HandlerThread named name and returns a Handler on its looper. */
	public static Handler createHandler(final String name) {
		final HandlerThread thread = new HandlerThread(name);
		thread.start();
		return new Handler(thread.getLooper());
	}
}
