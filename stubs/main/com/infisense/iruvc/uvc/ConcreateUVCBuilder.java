// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: builds
// the camera object; USB is the one connection type.
package com.infisense.iruvc.uvc;

public class ConcreateUVCBuilder {
    public ConcreateUVCBuilder setUVCType(UVCType type) {
        return this;
    }

    public UVCCamera build() {
        return new UVCCamera();
    }
}
