/*
 * Single hook that CameraForTiny1C calls just before it restarts the preview.
 */
package org.mirivo.qianli.Tiny1C;

public interface CameraCallback {
    void onRestart();
}
