// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: the
// camera's connection type.
package com.infisense.iruvc.uvc;

public enum UVCType {
    USB_UVC
}
