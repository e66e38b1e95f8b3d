// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: the
// preview parameters that CameraForTiny1C passes.
package com.infisense.iruvc.utils;

public class CommonParams {
    public enum DataFlowMode {
        IMAGE_AND_TEMP_OUTPUT,
        IMAGE_OUTPUT,
        TNR_OUTPUT
    }

    public enum PreviewPathChannel {
        PREVIEW_PATH0
    }

    public enum StartPreviewMode {
        VOC_DVP_MODE
    }

    public enum StartPreviewSource {
        SOURCE_SENSOR
    }
}
