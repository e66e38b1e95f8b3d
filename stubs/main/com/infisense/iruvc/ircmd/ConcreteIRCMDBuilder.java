// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: builds
// the IR command object on an open camera's native pointer and reports the result; a pointer of
// 0 (no open camera) gives no object.
package com.infisense.iruvc.ircmd;

import com.infisense.iruvc.utils.OnCreateResultCallback;

public class ConcreteIRCMDBuilder {
    private IRCMDType mType;
    private long mIdCamera;
    private OnCreateResultCallback mCallback;

    public ConcreteIRCMDBuilder setIrcmdType(IRCMDType type) {
        mType = type;
        return this;
    }

    public ConcreteIRCMDBuilder setIdCamera(long idCamera) {
        mIdCamera = idCamera;
        return this;
    }

    public ConcreteIRCMDBuilder setCreateResultCallback(OnCreateResultCallback callback) {
        mCallback = callback;
        return this;
    }

    public IRCMD build() {
        IRCMD ircmd = (mType != null && mIdCamera != 0) ? new IRCMD() : null;
        if (mCallback != null) {
            mCallback.onInitResult(ircmd != null ? ResultCode.SUCCESS : ResultCode.FAILURE);
        }
        return ircmd;
    }
}
