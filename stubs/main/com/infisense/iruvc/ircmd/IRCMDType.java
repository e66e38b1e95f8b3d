// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: the IR
// command object's types, the one that CameraForTiny1C names.
package com.infisense.iruvc.ircmd;

public enum IRCMDType {
    USB_IR_256_384
}
