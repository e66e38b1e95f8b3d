// Stand-in for the thermal camera's SDK (com.infisense.iruvc), which can't be had here: its USB
// monitor, doing the work over Android's UsbManager. register() listens for attach, detach and
// its own permission broadcast and reports the devices already attached; requestPermission()
// opens a permitted device, or asks Android and opens it once granted.
package com.infisense.iruvc.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

public class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.infisense.iruvc.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onGranted(UsbDevice device, boolean granted);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onDettach(UsbDevice device);

        void onCancel(UsbDevice device);
    }

    /** An opened device and its connection. */
    public static class UsbControlBlock {
        private final UsbDevice mDevice;
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public synchronized UsbDeviceConnection getConnection() {
            return mConnection;
        }

        synchronized void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    private PendingIntent mPermissionIntent = null;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public synchronized void register() {
        if (mPermissionIntent != null) {
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            mListener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        if (mPermissionIntent == null) {
            return;
        }
        mContext.unregisterReceiver(mUsbReceiver);
        mPermissionIntent = null;
    }

    public synchronized void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            processConnect(device);
        } else if (mPermissionIntent != null) {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    private void processConnect(UsbDevice device) {
        UsbControlBlock ctrlBlock;
        boolean createNew;
        synchronized (mCtrlBlocks) {
            ctrlBlock = mCtrlBlocks.get(device.getDeviceName());
            createNew = ctrlBlock == null;
            if (createNew) {
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                if (connection == null) {
                    mListener.onCancel(device);
                    return;
                }
                ctrlBlock = new UsbControlBlock(device, connection);
                mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
            }
        }
        mListener.onConnect(device, ctrlBlock, createNew);
    }

    private void processDettach(UsbDevice device) {
        UsbControlBlock ctrlBlock;
        synchronized (mCtrlBlocks) {
            ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
        }
        if (ctrlBlock != null) {
            ctrlBlock.close();
            mListener.onDisconnect(device, ctrlBlock);
        }
        mListener.onDettach(device);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    mListener.onGranted(device, true);
                    processConnect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                processDettach(device);
            }
        }
    };
}
