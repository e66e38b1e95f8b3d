// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: receives
// each preview frame.
package com.infisense.iruvc.utils;

public interface IFrameCallback {
    void onFrame(byte[] frame);
}
