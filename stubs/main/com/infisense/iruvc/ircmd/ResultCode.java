// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: the result
// that the IR command builder reports.
package com.infisense.iruvc.ircmd;

public enum ResultCode {
    SUCCESS,
    FAILURE
}
