/*
 * Forwards each SurfaceTexture frame-available event to native code, passing the callback handle
 * given at construction together with the texture that has a new frame.
 */
package org.mirivo.qianli;

import android.graphics.SurfaceTexture;

public class SurfaceTextureListener implements android.graphics.SurfaceTexture.OnFrameAvailableListener {
    public SurfaceTextureListener(long callback) {
        System.out.println("java -> SurfaceTextureListener, callback: " + callback);
        m_callback = callback;
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable(m_callback, surfaceTexture);
    }

    public native void frameAvailable(long callback, SurfaceTexture surfaceTexture);

    /**
     * Native handle set once in the constructor and passed back unchanged on every frame.
     */
    private long m_callback = 0;
}
