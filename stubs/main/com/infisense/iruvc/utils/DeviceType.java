// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: the module
// type that CameraForTiny1C names.
package com.infisense.iruvc.utils;

public enum DeviceType {
    P2
}
