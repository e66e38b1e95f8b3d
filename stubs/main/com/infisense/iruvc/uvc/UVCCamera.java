// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: a plain
// device stand-in for a 256x384 thermal module on USB. It opens on a control block with an open
// connection that no other camera holds open (a busy device fails), offers 256x192 and 256x384,
// and while previewing delivers YUYV frames of width * height * 2 bytes to the frame callback
// from its own thread, 25 a second.
package com.infisense.iruvc.uvc;

import com.infisense.iruvc.usb.USBMonitor;
import com.infisense.iruvc.utils.IFrameCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UVCCamera {
    private static final int FRAME_INTERVAL_MS = 40;
    private static long sLastNativePtr = 0;
    private static final Set<USBMonitor.UsbControlBlock> sOpenBlocks = new HashSet<>();

    private long mNativePtr = 0;
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private boolean mOpenStatus = false;
    private int mPreviewWidth = 256;
    private int mPreviewHeight = 384;
    private volatile IFrameCallback mFrameCallback;
    private Thread mPreviewThread;

    UVCCamera() {
    }

    /** The stand-in shares no USB bus, so the bandwidth changes nothing. */
    public void setDefaultBandwidth(float bandwidth) {
    }

    /** 0 on success; -1 without a control block that holds an open connection, or when busy. */
    public synchronized int openUVCCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        synchronized (sOpenBlocks) {
            if (ctrlBlock == null || ctrlBlock.getConnection() == null || !sOpenBlocks.add(ctrlBlock)) {
                return -1;
            }
        }
        mCtrlBlock = ctrlBlock;
        mNativePtr = ++sLastNativePtr;
        return 0;
    }

    public long getNativePtr() {
        return mNativePtr;
    }

    public List<CameraSize> getSupportedSizeList() {
        List<CameraSize> sizes = new ArrayList<>();
        sizes.add(new CameraSize(256, 192));
        sizes.add(new CameraSize(256, 384));
        return sizes;
    }

    public String getSupportedSize() {
        return getSupportedSizeList().toString();
    }

    public void setUSBPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public boolean getOpenStatus() {
        return mOpenStatus;
    }

    public void setOpenStatus(boolean openStatus) {
        mOpenStatus = openStatus;
    }

    public void setFrameCallback(IFrameCallback callback) {
        mFrameCallback = callback;
    }

    /** Starts the frame thread; a preview that runs already goes on. */
    public synchronized void onStartPreview() {
        if (mNativePtr == 0 || mPreviewThread != null) {
            return;
        }
        final byte[] frame = new byte[mPreviewWidth * mPreviewHeight * 2];
        mPreviewThread = new Thread("UVCCamera preview") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    IFrameCallback callback = mFrameCallback;
                    if (callback != null) {
                        callback.onFrame(frame);
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mPreviewThread.start();
    }

    public void onStopPreview() {
        Thread thread;
        synchronized (this) {
            thread = mPreviewThread;
            mPreviewThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void onDestroyPreview() {
        onStopPreview();
        synchronized (sOpenBlocks) {
            sOpenBlocks.remove(mCtrlBlock);
        }
        mCtrlBlock = null;
        mNativePtr = 0;
    }
}
