// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: receives
// the IR command builder's result.
package com.infisense.iruvc.utils;

import com.infisense.iruvc.ircmd.ResultCode;

public interface OnCreateResultCallback {
    void onInitResult(ResultCode resultCode);
}
