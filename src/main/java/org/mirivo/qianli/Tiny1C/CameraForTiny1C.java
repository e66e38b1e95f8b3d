/*
 * Bridges a USB thermal camera to native code. A USBMonitor listener stores the control block when
 * a device connects and reports insert and removal. openCamera builds a UVCCamera from that block,
 * picks a preview size, creates an IRCMD on it and starts streaming. Each frame is forwarded to
 * native code unless frames are gated off, or unless the frame's last byte flags a dropped frame,
 * which posts MSG_RESTART_CAMERA to the caller's handler. Teardown always stops the preview,
 * detaches the frame callback, destroys the IR command and then destroys the UVC preview.
 */
package org.mirivo.qianli.Tiny1C;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.infisense.iruvc.ircmd.ConcreteIRCMDBuilder;
import com.infisense.iruvc.ircmd.IRCMD;
import com.infisense.iruvc.ircmd.IRCMDType;
import com.infisense.iruvc.ircmd.ResultCode;
import com.infisense.iruvc.usb.USBMonitor;
import com.infisense.iruvc.utils.CommonParams.DataFlowMode;
import com.infisense.iruvc.utils.CommonParams.PreviewPathChannel;
import com.infisense.iruvc.utils.CommonParams.StartPreviewMode;
import com.infisense.iruvc.utils.CommonParams.StartPreviewSource;
import com.infisense.iruvc.utils.DeviceType;
import com.infisense.iruvc.utils.IFrameCallback;
import com.infisense.iruvc.utils.OnCreateResultCallback;
import com.infisense.iruvc.uvc.CameraSize;
import com.infisense.iruvc.uvc.ConcreateUVCBuilder;
import com.infisense.iruvc.uvc.UVCCamera;
import com.infisense.iruvc.uvc.UVCType;

import java.util.ArrayList;
import java.util.List;

import org.mirivo.qianli.MainActivity;

// 初始化usb,创建uvc相机,
// 初始化IR,检测是否需要TNR

public class CameraForTiny1C {
    /**
     * Message codes posted to the caller's handler: one asks for a restart after a flagged frame,
     * the other reports that the preview start finished.
     */
    public static final int MSG_RESTART_CAMERA = 1000;
    public static final int MSG_PREVIEW_COMPLETE = 1001;
    private static final String TAG = "[Tiny1C]";
    private MainActivity mActivity;
    private USBMonitor mUSBMonitor;
    private UVCCamera mUvcCamera;
    private IRCMD mIrcmd = null;
    /**
     * Opaque id passed first to every native call so the native side can find its own state.
     */
    private long mNativeContext;
    private Handler mHandler;
    private CameraCallback mCameraCallback;
    private IFrameCallback mIFrameCallback;
    /**
     * Set on a fresh connect and cleared on detach or cancel; initUvcCamera and openCamera do
     * nothing while it is null.
     */
    private USBMonitor.UsbControlBlock mCtrlBlock = null;
    private boolean mIsTempReplacedWithTNREnabled;
    private boolean mIsUseIRISP = false; // 通过IR ISP处理温度和图像,默认为false
    private DataFlowMode mDefaultDataFlowMode;
    /**
     * These defaults are replaced by initUvcCamera, which first resets both to -1 and then takes
     * the last matching supported size.
     */
    private int mCameraWidth = 256;
    private int mCameraHeight = 384;
    private int mCameraFps = 25;
    /**
     * The last bandwidth and temperature flag given to initUvcCamera, kept so that openCamera can
     * rebuild the camera with the same settings.
     */
    private float mBandwidth = 1.0f;
    private boolean mNoTemperature = false;
    /**
     * Gate for the frame callback: while false, incoming frames are dropped until
     * setFrameReady(true) is called.
     */
    private boolean mIsFrameReady = true;
    /**
     * Once true, startPreview stops and restarts IR path 0 instead of only reporting completion.
     */
    private boolean mIsRestart = false;
    private int YUYV_PIXEL_FORMAT = 1;

    public CameraForTiny1C(long id, MainActivity activity, CameraCallback callback, Handler handler) {
        mNativeContext = id;
        mActivity = activity;
        mCameraCallback = callback;
        mHandler = handler;
        initUsbMonitor();
        initFrameCallback();
        // mIsUseIRISP starts false and is never reassigned here, so the mode is
        // IMAGE_AND_TEMP_OUTPUT.
        if (mIsUseIRISP) {
            mDefaultDataFlowMode = DataFlowMode.TNR_OUTPUT;
        } else {
            mDefaultDataFlowMode = DataFlowMode.IMAGE_AND_TEMP_OUTPUT;
        }
    }

    private void initUsbMonitor() {
        mUSBMonitor = new USBMonitor(mActivity, new USBMonitor.OnDeviceConnectListener() {
            @Override
            public void onAttach(UsbDevice device) {
                Log.w(TAG, "onAttach");
                // Permission is requested only when no camera is open, so a second attach leaves a
                // running stream alone.
                if (mUvcCamera == null || !mUvcCamera.getOpenStatus()) {
                    mUSBMonitor.requestPermission(device);
                }
            }

            @Override
            public void onGranted(UsbDevice usbDevice, boolean granted) {
                Log.w(TAG, "onGranted");
            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock,
                                  boolean createNew) {
                Log.w(TAG, "onConnect");
                // Only a new connection stores the block and notifies native code; a reused one is
                // ignored.
                if (createNew) {
                    mCtrlBlock = ctrlBlock;
                    onCameraInsert(mNativeContext, device.getProductName(), device.getVendorId(),
                            device.getProductId());
                }
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                Log.w(TAG, "onDisconnect");
            }

            @Override
            public void onDettach(UsbDevice device) {
                Log.w(TAG, "onDettach");
                // Teardown and the removal notice happen only for an open camera, but the control
                // block is cleared in every case.
                if (mUvcCamera != null && mUvcCamera.getOpenStatus()) {
                    deinitUvcCamera();
                    onCameraRemove(mNativeContext, device.getProductName());
                }
                if (mCtrlBlock != null) {
                    mCtrlBlock = null;
                }
            }

            @Override
            public void onCancel(UsbDevice device) {
                Log.w(TAG, "onCancel");
                // Unlike detach, cancel tears down and reports removal without checking the open
                // status.
                deinitUvcCamera();
                onCameraRemove(mNativeContext, device.getProductName());
                if (mCtrlBlock != null) {
                    mCtrlBlock = null;
                }
            }
        });
    }

    private void initFrameCallback() {
        mIFrameCallback = new IFrameCallback() {
            @Override
            public void onFrame(byte[] frame) {
                if (!mIsFrameReady) return;
                final int frameLength = frame.length;
                // Clearing the gate before posting means one drop posts a single restart message,
                // because later frames are discarded until the gate reopens.
                if (frame[frameLength - 1] == 1) {  // 标识掉帧，重启预览
                    mIsFrameReady = false;
                    mHandler.sendEmptyMessage(MSG_RESTART_CAMERA);
                    return;
                }
                // The whole buffer, including the trailing flag byte, is passed on.
                onCameraFrame(mNativeContext, frame, frameLength);
            }
        };
    }

    public void initUvcCamera(float bandwidth, boolean notemperature) {
        Log.d(TAG, "bandwidth: " + bandwidth + "notemperature: " + notemperature);
        mBandwidth = bandwidth;
        mNoTemperature = notemperature;
        // The settings are stored before the checks, so a later openCamera reuses them even when
        // this call returns early.
        if (mCtrlBlock == null) {
            Log.d(TAG, "init uvc failed, ctrl block is null");
            return;
        }
        if (mUvcCamera != null) {
            Log.d(TAG, "uvc already create");
            return;
        }
        mUvcCamera = new ConcreateUVCBuilder()
                .setUVCType(UVCType.USB_UVC)
                .build();
        mUvcCamera.setDefaultBandwidth(bandwidth);
        int result = mUvcCamera.openUVCCamera(mCtrlBlock);
        if (result != 0) {
            Log.d(TAG, "open uvc camera failed");
            // Not kept, so that openCamera() creates and opens a camera again.
            mUvcCamera = null;
            return;
        }
        // Sizes are scanned in list order and the last match wins: with notemperature false and
        // sizes 256x240 then 256x384, the result is 256x384. If nothing matches, both stay -1.
        mCameraWidth = -1;
        mCameraHeight = -1;
        List<CameraSize> supportSizeList = getAllSupportedSize();
        for (CameraSize size : supportSizeList) {
            Log.d(TAG, "SupportedSize : " + size.width + " * " + size.height);
            if (notemperature) {
                if (size.height == 120 || size.height == 192) {
                    mCameraWidth = size.width;
                    mCameraHeight = size.height;
                }
            } else {
                if (size.height == 384 || size.height == 240) {
                    mCameraWidth = size.width;
                    mCameraHeight = size.height;
                }
            }
        }
        if (mCameraWidth > 0 && mCameraHeight > 0) {
            Log.d(TAG, "init uvc camera done");
        }
    }

    private void deinitUvcCamera() {
        if (mUvcCamera != null) {
            // The field is cleared first, so other methods see no camera while the old one is
            // being destroyed.
            UVCCamera uvcCamera = mUvcCamera;
            mUvcCamera = null;
            // step.1 stop preview
            if (uvcCamera.getOpenStatus()) {
                uvcCamera.onStopPreview();
            }
            uvcCamera.setFrameCallback(null);
            // step.2 destroy ir
            if (null != mIrcmd) {
                mIrcmd.onDestroy();
                mIrcmd = null;
            }
            // Fixed 200 ms pause between IR and UVC destruction; it blocks the calling thread.
            SystemClock.sleep(200);
            // step.3 destroy uvc
            uvcCamera.onDestroyPreview();
        }
    }

    public void openCamera() {
        // A missing camera is rebuilt from the stored block and settings. If that fails,
        // mUvcCamera stays null, initIRCMD creates nothing and no preview starts.
        if (mUvcCamera == null) {
            if (null == mCtrlBlock) {
                Log.d(TAG, "open camera failed, ctrl block is null");
                return;
            }
            initUvcCamera(mBandwidth, mNoTemperature);
        }

        // An existing IR command means streaming was already set up, so a repeat call does
        // nothing.
        if (mIrcmd != null) {
            Log.d(TAG, "uvc already open");
            return;
        }
        initIRCMD();
        if (null != mIrcmd) {
            mIsTempReplacedWithTNREnabled = mIrcmd.isTempReplacedWithTNREnabled(
                    DeviceType.P2);
            Log.i(TAG, "onConnect, mIsTempReplacedWithTNREnabled:" + mIsTempReplacedWithTNREnabled
                    + ", mIsUseIRISP: " + mIsUseIRISP + ", camera width: " + mCameraWidth
                    + ", camera height: " + mCameraHeight);
            // 使用IR ISP，设置预览尺寸需要增加一倍的图像高度
            if (mIsUseIRISP && mIsTempReplacedWithTNREnabled) {
                // For example, a 256x192 size would request a 256x384 preview.
                setPreviewSize(mCameraWidth, mCameraHeight * 2);
            } else {
                setPreviewSize(mCameraWidth, mCameraHeight);
            }

            startPreview();
        }
    }

    public void closeCamera() {
        if (mUvcCamera != null) {
            deinitUvcCamera();
            // Native code is told about the close only if a camera existed.
            onCameraOpenState(mNativeContext, false);
        }
    }

    public List<CameraSize> getAllSupportedSize() {
        List<CameraSize> supportedSizes = new ArrayList<>();
        if (null != mUvcCamera) {
            Log.w(TAG, "getSupportedSize = " + mUvcCamera.getSupportedSize());
            // When there is no camera the list is empty, so callers can loop over it without a
            // null check.
            supportedSizes = mUvcCamera.getSupportedSizeList();
        }
        return supportedSizes;
    }


    private void initIRCMD() {
        if (null != mUvcCamera) {
            // The IR command is built on the UVC camera's native pointer, so it is created after
            // the camera opens and destroyed before it in teardown.
            mIrcmd = new ConcreteIRCMDBuilder()
                    .setIrcmdType(IRCMDType.USB_IR_256_384)
                    .setIdCamera(mUvcCamera.getNativePtr())
                    .setCreateResultCallback(new OnCreateResultCallback() {
                        @Override
                        public void onInitResult(ResultCode resultCode) {
                            Log.d(TAG, "onInitResult : " + resultCode.toString());
                        }
                    })
                    .build();
            if (null == mIrcmd) {
                Log.d(TAG, "ir cmd create failed");
            }
        } else {
            Log.i(TAG, "uvc not create");
        }
    }

    private void setPreviewSize(final int width, final int height) {
        if (null != mUvcCamera) {
            mUvcCamera.setUSBPreviewSize(width, height);
        }
    }

    private void startPreview() {
        if (mIrcmd == null) return;
        Log.i(TAG, "startPreview isRestart: " + mIsRestart + " defaultDataFlowMode: " + mDefaultDataFlowMode);
        // The camera is marked open, the frame callback is attached and the UVC stream starts
        // before any IR command is sent.
        mUvcCamera.setOpenStatus(true);
        mUvcCamera.setFrameCallback(mIFrameCallback);
        mUvcCamera.onStartPreview();

        if (DataFlowMode.IMAGE_AND_TEMP_OUTPUT == mDefaultDataFlowMode || DataFlowMode.IMAGE_OUTPUT == mDefaultDataFlowMode) {
            Log.i(TAG, "mDefaultDataFlowMode is IMAGE_AND_TEMP_OUTPUT or IMAGE_OUTPUT");

            // Frames stay gated until setFrameReady(true), which also reports the open state to
            // native code.
            setFrameReady(false);
            // On a restart, IR path 0 is stopped and then started at mCameraFps.
            // MSG_PREVIEW_COMPLETE is posted only if both calls return 0; otherwise frames stay
            // gated.
            if (mIsRestart) {
                int ret = mIrcmd.stopPreview(PreviewPathChannel.PREVIEW_PATH0);
                if (ret == 0) {
                    Log.i(TAG, "stopPreview complete");
                    ret = mIrcmd.startPreview(PreviewPathChannel.PREVIEW_PATH0, StartPreviewSource.SOURCE_SENSOR,
                            mCameraFps, StartPreviewMode.VOC_DVP_MODE, mDefaultDataFlowMode);
                    if (ret == 0) {
                        Log.i(TAG, "startPreview complete");
                        mHandler.sendEmptyMessage(MSG_PREVIEW_COMPLETE);
                    }
                } else {
                    Log.e(TAG, "stopPreview error");
                }
            } else {
                // On a first start, completion is posted at once without touching the IR path.
                mHandler.sendEmptyMessage(MSG_PREVIEW_COMPLETE);
            }
        } else {
            Log.d(TAG, "unsupport defaultDataFlowMode: " + mDefaultDataFlowMode);
        }
        Log.d(TAG, "uvc open status: " + mUvcCamera.getOpenStatus());
    }

    /**
     * Restarts the preview after a dropped frame: IR path 0 is stopped and started again.
     */
    public void restartPreview() {
        // The flag is never cleared, so every later startPreview also restarts the IR path.
        mIsRestart = true;
        mCameraCallback.onRestart();
        startPreview();
    }

    /**
     * Uses the same teardown order as deinitUvcCamera, but native code gets no open-state report.
     */
    public void stopPreview() {
        Log.i(TAG, "stopPreview");
        if (mUvcCamera != null) {
            if (mUvcCamera.getOpenStatus()) {
                mUvcCamera.onStopPreview();
            }
            mUvcCamera.setFrameCallback(null);
            UVCCamera uvcCamera = mUvcCamera;
            mUvcCamera = null;
            if (null != mIrcmd) {
                mIrcmd.onDestroy();
                mIrcmd = null;
            }
            SystemClock.sleep(200L);
            uvcCamera.onDestroyPreview();
        }
    }

    /**
     * Enables the USB listener built in the constructor; unregisterUSB disables it.
     */
    public void registerUSB() {
        if (mUSBMonitor != null) {
            mUSBMonitor.register();
        }
    }

    public void unregisterUSB() {
        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
        }
    }

    /**
     * Only a true value notifies native code; false only closes the frame gate.
     */
    public void setFrameReady(boolean ready) {
        mIsFrameReady = ready;
        if (mIsFrameReady) {
            onCameraOpenState(mNativeContext, true);
        }
    }


    public int currentWidth() {
        return mCameraWidth;
    }

    public int currentHeight() {
        return mCameraHeight;
    }

    public int currentFps() {
        return mCameraFps;
    }

    public int currentFormat() {
        return YUYV_PIXEL_FORMAT;
    }


    /**
     * Implemented natively; mNativeContext is passed as the first argument.
     */
    native void onCameraInsert(long nativePtr, String deviceName, int vid, int pid);

    native void onCameraRemove(long nativePtr, String deviceName);

    native void onCameraFrame(long nativePtr, byte[] frame, int length);

    native void onCameraOpenState(long nativePtr, boolean success);

}
