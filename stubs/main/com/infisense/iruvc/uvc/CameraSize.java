// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: one
// preview size of the camera.
package com.infisense.iruvc.uvc;

public class CameraSize {
    public final int width;
    public final int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
