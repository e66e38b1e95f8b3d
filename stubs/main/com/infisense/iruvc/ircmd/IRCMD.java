// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: the IR
// command object of an open camera. A plain device stand-in: preview path start and stop succeed
// (0), and the module does not replace temperature with TNR output.
package com.infisense.iruvc.ircmd;

import com.infisense.iruvc.utils.CommonParams.DataFlowMode;
import com.infisense.iruvc.utils.CommonParams.PreviewPathChannel;
import com.infisense.iruvc.utils.CommonParams.StartPreviewMode;
import com.infisense.iruvc.utils.CommonParams.StartPreviewSource;
import com.infisense.iruvc.utils.DeviceType;

public class IRCMD {
    IRCMD() {
    }

    public boolean isTempReplacedWithTNREnabled(DeviceType type) {
        return false;
    }

    public int startPreview(PreviewPathChannel path, StartPreviewSource source, int fps,
                            StartPreviewMode mode, DataFlowMode dataFlowMode) {
        return 0;
    }

    public int stopPreview(PreviewPathChannel path) {
        return 0;
    }

    public void onDestroy() {
    }
}
