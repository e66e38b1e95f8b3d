/*
 * Finds USB cameras, gets permission for them, and hands their open connections to native code.
 * register() creates the permission PendingIntent, registers a receiver for permission results and
 * detaches, and starts mDeviceCheckRunnable. Every two seconds that check lists the filtered
 * devices and, when there are more devices or more permitted devices than before, asks for
 * permission on those without a connection. A granted permission leads to processConnect, which
 * opens the device, stores the connection in mConnections and passes its file descriptor to native
 * UsbConnect. A detach closes the connection and calls UsbDisconnect with the same descriptor.
 * Device checks, opening and closing all run on mAsyncHandler's one thread, so they happen in
 * posting order.
 */
package org.mirivo.qianli.Uvc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.mirivo.qianli.MainActivity;
import org.mirivo.qianli.R;

public class UVCCamera {
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static final String TAG = "[UVC]";
	private static final String DEFAULT_USBFS = "/dev/bus/usb";

	/**
	 * Weak reference to the activity; its callbackContext() value is the first argument of every
	 * native call.
	 */
	private final WeakReference<MainActivity> mWeakContext;
	private PendingIntent mPermissionIntent;
	/**
	 * Filled once in the constructor from the R.xml.device_filter resource and used by the
	 * no-argument getDeviceList().
	 */
	private List<DeviceFilter> mDeviceFilters = new ArrayList<DeviceFilter>();

	private UsbManager mUsbManager;
	/** 
	 * 接続済みのデバイス毎のパーミッションフラグの管理用
	 **/

	private final SparseArray<WeakReference<UsbDevice>> mHasPermissions = new SparseArray<WeakReference<UsbDevice>>();
	/** 接続済みのデバイス毎のUsbDeviceConnectionを保持するためのHashMap */
	private final ConcurrentHashMap<UsbDevice, UsbDeviceConnection> mConnections = new ConcurrentHashMap<UsbDevice, UsbDeviceConnection>();
	
	/**
	 * Number of devices the last check acted on; a check only does work when the current count
	 * exceeds it, and each detach lowers it by one so a re-plugged device counts as new. Example:
	 * two cameras give 2, one unplugged gives 1, and when it is plugged back a list size of 2
	 * exceeds 1 and triggers requests.
	 */
	private volatile int mDeviceCounts = 0;

	/**
	 * Set by destroy(), which also ends mAsyncHandler's thread, and cleared by register(); most
	 * entry points return early or throw once it is set.
	 */
	private volatile boolean destroyed;
	/** for accessin USB and opening USB camera */
	private final Handler mAsyncHandler;

	
	/**
	 * Loads the device filters and starts the handler thread; no receiver or device check runs
	 * until register().
	 */
	public UVCCamera(long lptr, MainActivity parent) {
		mWeakContext = new WeakReference<MainActivity>(parent);
		mUsbManager = (UsbManager)parent.getSystemService(Context.USB_SERVICE);
		List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(parent, R.xml.device_filter);
		mDeviceFilters.clear();
		mDeviceFilters.addAll(deviceFilters);
		mAsyncHandler = HandlerThreadHandler.createHandler(TAG);
		System.out.println("[UVC]uvc create done");
	}

	//パーミッションのあるUSBデバイスを開いてネイティブ側に接続を通知する
    private final void processConnect(final UsbDevice device) {
        if (destroyed) return;
        System.out.println("[UVC]: processConnect()");
        updatePermission(device, true);	//パーミッションを保持
       
        // Opening and reporting run on the handler thread. An existing connection in mConnections
        // is reused, so a repeat grant for the same device reports it to native code again without
        // reopening it.
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                UsbDeviceConnection connection = mConnections.get(device);	//この端末のUSBデバイスのコネクションを取得
                if (connection == null) {
                    System.out.println("[UVC]: open usb camera device");	//コネクションがNULLの場合、オープンを試みる
                    connection = mUsbManager.openDevice(device);
                    if (connection != null) {
                        mConnections.put(device, connection);
                    } else {
                        System.out.println("[UVC]: open usb camera device failed");
                        // Nothing is stored or reported when opening fails, so the device stays
                        // without a connection and the periodic check posts a request for it again
                        // the next time it acts.
                        return;
                    }
                }

                // The connection's file descriptor is passed as the device ID, and processDettach
                // passes the same descriptor to UsbDisconnect.
                UsbConnect(mWeakContext.get().callbackContext(), connection.getFileDescriptor(), device.getProductName(), 
                    device.getVendorId(), device.getProductId(), connection.getFileDescriptor(), connection.getFileDescriptor(), getUSBFSName(device)); 
            }
        });
    }

	//USBデバイス接続時だが、Permissionがなかった場合(userがpermissionを認めなかった場合))に呼ばれる
	private final void processCancel(UsbDevice device) {
		if (destroyed) return;

		updatePermission(device, false);	//パーミションのフラグを落とす
	}

	//接続済みのUSBデバイスが切断された時に呼ばれる
	private final void processDettach(final UsbDevice device) {
	    if (destroyed) return;
	    mAsyncHandler.post(new Runnable() {
		    @Override
		    public void run() {
			    	//このdeviceに対応するUsbDeviceConnectionの削除
				    UsbDeviceConnection connection = mConnections.remove(device);
				    // Only a device with an open connection is reported, so a device detached
				    // before it was opened causes no UsbDisconnect. The descriptor is read before
				    // close() so the disconnect carries the number that UsbConnect received.
				    if (connection != null) {
				    	int fd = connection.getFileDescriptor();
					    connection.close();
					    System.out.println("[UVC]: device remove, fd: " + fd + " vid: " + device.getVendorId() +
							" pid: " + device.getProductId() + " name: " + device.getProductName());
				    	UsbDisconnect(mWeakContext.get().callbackContext(), fd);
				    }
            }
		    });
	}

	//USBデバイスが物理的に接続されたときに呼ばれる(何もしない)
	private final void processAttach(UsbDevice device) {
	}
	
	/**
	 * デバイス名から末尾の2要素(バス番号/デバイス番号)を除いたUSBFSのパスを生成する
	 * 取得できなければデフォルトで/dev/bus/usbを返す
	 * @param device
	 * @return USBFSのパス
	 */
	private final String getUSBFSName(final UsbDevice device) {
    	String result = null;
		final String name = device.getDeviceName();
		// Example: "/dev/bus/usb/001/002" splits into "", "dev", "bus", "usb", "001", "002". v[0]
		// is empty and the loop appends parts 1 to 3, giving "/dev/bus/usb". A name with two or
		// fewer parts falls back to DEFAULT_USBFS.
		final String[] v = !TextUtils.isEmpty(name) ? name.split("/") : null;
		if ((v != null) && (v.length > 2)) {
			final StringBuilder sb = new StringBuilder(v[0]);
			for (int i = 1; i < v.length - 2; i++)
				sb.append("/").append(v[i]);
			result = sb.toString();
		}
		if (TextUtils.isEmpty(result)) {
			System.out.println("[UVC]: failed to get USBFS path, try to use default path: "+ name);
			result = DEFAULT_USBFS;
		}
		return result;
	}

	/**
	 * 接続されているUSBデバイスを登録済みのフィルターで取得する
	 * @return USBデバイスのリスト
	 */
	public List<UsbDevice> getDeviceList() throws IllegalStateException{
		if (destroyed) throw new IllegalStateException("already destroyed");
	    return getDeviceList(mDeviceFilters);
	}

	/**
	 * 接続されているUSBデバイスにフィルターをかけて取得する
	 */
	public List<UsbDevice> getDeviceList(final List<DeviceFilter> filters) throws IllegalStateException{
		if (destroyed) throw new IllegalStateException("already destroyed");
	    final HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList(); //システムからのUSB関係の取得
	    final List<UsbDevice> result = new ArrayList<UsbDevice>();
	    if (deviceList != null) {	//後は指定のデバイスだけを抜き出す。
		    // A null or empty filter list keeps every device.
		    if ((filters == null) || filters.isEmpty()) {
		        result.addAll(deviceList.values());
		    } else {
		        for (final UsbDevice device: deviceList.values()) {
		            // The first matching filter decides: an exclude filter drops the device and
		            // any other filter keeps it. A device that no filter matches is dropped.
		            for (final DeviceFilter filter: filters) {
		                if ((filter != null) && filter.matches(device)) {
		                    if (!filter.isExclude)
		                        result.add(device);
		                    break;
		                }
		            }
		        }
		    }
	    }
	    return result;
	}

	 
	/**
	 * パーミッションの結果とUSBデバイスの接続・切断を受け取る
	 */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("[UVC]: onReceive() action: " + action);
	        if (ACTION_USB_PERMISSION.equals(action)) {     	//こちらはパーミッションを要求している場合(ACTION_USB_PERMISSIONはここで上げてその時の処理)
	            synchronized (this) {
	            	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

	                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                    if(device != null){
	                    	System.out.println("[UVC]: device connetct");
	                        processConnect(device);	//onReceveで呼ばれた場合パーミッション取得時に一回だけ呼ばれる。
	                    }
	                }
	                else {
	                    System.out.println("[UVC]: permission denied for device: " + device.getProductName());
	                    processCancel(device);
	                    
	                }
	            }
	        }
	        else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {	//デバイスを物理的に接続しているとき
	        	System.out.println("[UVC]: device attached");
	        	final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	           	updatePermission(device, hasPermission(device));
	            processAttach(device);
	        }
	        else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
	            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	            if  (device != null) {
		            if (mDeviceCounts > 0)
		                mDeviceCounts--;
		            processDettach(device);
	            } else {
	                System.out.println("[UVC]: detached device is null");
	            }

	        }

	    }
	};

	/**
	 * 新規でデバイスの接続をチェックするためのRunnable
	 */
    private final Runnable mDeviceCheckRunnable = new Runnable() {
        @Override
        public void run() {
	    	
	        if (destroyed) return;
	        final List<UsbDevice> devices = getDeviceList();
	        final int n = devices.size();
	        final int hasPermissions, n_hasPermissions;
	        // The permission map is rebuilt from the current list, and hasPermission() adds back
	        // each device with both USB and camera permission. Comparing the sizes before and
	        // after shows whether a device gained permission since the last check.
	        synchronized (mHasPermissions) {
	        	hasPermissions = mHasPermissions.size();
		        mHasPermissions.clear();
		        for (final UsbDevice device: devices)
		            hasPermission(device);
		        n_hasPermissions = mHasPermissions.size();
	        }
	        // When the list grew or more devices hold permission, a task is posted for every
	        // listed device; inside the task a device already in mConnections is skipped.
	        if ((n > mDeviceCounts) || (n_hasPermissions > hasPermissions)) {
	            mDeviceCounts = n;
	            for (int i = 0; i < n; i++) {
	                final UsbDevice device = devices.get(i);
	                mAsyncHandler.post(new Runnable() {	//処理実態
	                    @Override
	                    public void run() {
	                    	System.out.println("[UVC]: on runnable, permission: "+ mUsbManager.hasPermission(device) + " vid: " + device.getVendorId()
	                    		+ " pid: " + device.getProductId() + " name: " + device.getProductName()	
	                    		+ "\nclass: " + device.getDeviceClass() + " sub class: " + device.getDeviceSubclass() + " protocol: " + device.getDeviceProtocol());
	                        if (mConnections.get(device) == null) {
	                        	System.out.println("[UVC]: request permission");
	                            requestPermission(device);
	                        } else {
	                        	System.out.println("[UVC]: on runnble, device already");
	                        }
	                    }
	                });
	            }
	        }
	        // Reschedules itself on the handler thread until unregister() removes it, or until
	        // destroyed makes it return without rescheduling.
	        mAsyncHandler.postDelayed(this, 2000);
        }
    };

	/**
	 * デバイスのキー名のハッシュ値を返す
	 */
    public static final int getDeviceKey(final UsbDevice dev, final boolean createNew) {
		// Returns 0 for a null device, and otherwise the hash of getDeviceKeyName() with no serial
		// and createNew passed as useNewAPI. This hash is the key that mHasPermissions uses.
		return dev != null ? getDeviceKeyName(dev, null, createNew).hashCode() : 0;
	}
    
    
    public synchronized boolean isRegistered() {
    	// True only between register() and unregister() or destroy(); requestPermission() refuses
    	// to ask while it is false.
    	return !destroyed && (mPermissionIntent != null);
    }
    
    /**
     * 新規にデバイス接続などを処理するためのRunnableをPostする
     */
    public void register() {
        // While mPermissionIntent is set, a second call does nothing. If the activity is gone, no
        // intent is created, so isRegistered() stays false and later requests only cancel, though
        // the device check is still scheduled.
        if (mPermissionIntent == null) {
	        final MainActivity context = mWeakContext.get();
			if (context != null) {
				final Intent intent = new Intent(ACTION_USB_PERMISSION);
				intent.setPackage(context.getPackageName());
				// FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to
				// this intent when it answers. setPackage keeps the broadcast inside this app.
				mPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);

				final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
			
	        destroyed = false;
	        mDeviceCounts = 0;
	        // mDeviceCounts is reset, so every device listed by the first check, one second later,
	        // counts as new. Example: one plugged camera gives 1 > 0, which triggers a request.
	        mAsyncHandler.postDelayed(mDeviceCheckRunnable, 1000);
        }
    }    
    
	/** 
	 * 破棄済みにしてデバイスのチェックとレシーバーの登録を解除する
	 * @see #unregister
	 */
    public void destroy() {
        System.out.println("[UVC]: detroy()");
        // Each open connection is closed and reported on mAsyncHandler's thread, after the tasks
        // already queued; the thread then ends.
        for (final UsbDevice device : mConnections.keySet())
            processDettach(device);
        // Set only after the loop, because processDettach returns at once when destroyed is
        // already true.
        destroyed = true;
        mDeviceCounts = 0;
        unregister();
        // quitSafely still runs messages that are already due, including the detach tasks just
        // posted, and drops delayed ones.
        mAsyncHandler.getLooper().quitSafely();
    }
    
    /**
     * アプリがバックグラウンドになるときは新規にデバイスを開いたりする処理を無効化する
     */
    public synchronized void unregister() {
		// The periodic check is stopped first, so no new permission requests are posted;
		// connections that are already open stay open.
		mAsyncHandler.removeCallbacks(mDeviceCheckRunnable);
        if (mPermissionIntent != null) {
	        final MainActivity context = mWeakContext.get();
			if (context != null) {
		        // A failure to unregister is only logged, and mPermissionIntent is cleared either
		        // way.
		        try {
		        	context.unregisterReceiver(mUsbReceiver);
		        } catch (final Exception e) {
		        	Log.w(TAG, e);
		        }
            }
            mPermissionIntent = null;
        }
    }

	public final boolean hasPermission(final UsbDevice device) throws IllegalStateException {
		if (destroyed) throw new IllegalStateException("already destroyed");
		boolean permission = false;
		final MainActivity context = mWeakContext.get();
		// Without camera permission the result is false whatever the USB permission is, and
		// updatePermission leaves mHasPermissions unchanged.
		if ( context.hasCameraPermission())
			permission = (device != null) && mUsbManager.hasPermission(device);
		return updatePermission(device, permission);
	}

	/**
	 * デバイス毎のパーミッションフラグを更新する
	 */
	private boolean updatePermission(final UsbDevice device, final boolean hasPermission) {
		// With no camera permission the map is left untouched and false is returned, even when
		// hasPermission is true.
		if (!mWeakContext.get().hasCameraPermission()) return false;
		final int deviceKey = getDeviceKey(device, true);
		synchronized (mHasPermissions) {
			// A grant keeps the first weak reference stored for a key, so repeated grants for the
			// same device do not replace it; a denial removes the key.
			if (hasPermission) {
				if (mHasPermissions.get(deviceKey) == null)
					mHasPermissions.put(deviceKey, new WeakReference<UsbDevice>(device));
			} else
				mHasPermissions.remove(deviceKey);
		}
		return hasPermission;
	}

    /**
     * USBデバイスへのアクセスのパーミッションをリクエストする
	 * @return 要求できずにキャンセルした場合はtrue
	 */
	public synchronized boolean requestPermission(final UsbDevice device) {
		// Returns true when no request was made: not registered, null device, or a failing system
		// request, each of which also clears the flag through processCancel. A device that already
		// has USB permission is connected at once without a dialog. The answer to a dialog arrives
		// later in mUsbReceiver.
		boolean result = false;
		if (isRegistered()) {	//フォアグランドか否か
			if (device != null) {
				if (mUsbManager.hasPermission(device)) {	//パーミッションをもっていれば接続処理を行う
					processConnect(device);
				} else {
		            try {
		            	mUsbManager.requestPermission(device, mPermissionIntent);	//パーミッションをもっていなければ要求する
		            } catch (final Exception e) {
		            	System.out.println("[UVC]: request usb camera permission failed");
		            	processCancel(device);
		            	result = true;
		            }
				}
			} else {
				processCancel(device);
				result = true;
			}
		} else {
			processCancel(device);
			result = true;
		}

		return result;
	}
	
	public static final String getDeviceKeyName(final UsbDevice device, final String serial, final boolean useNewAPI) {
		if (device == null) return "";
		final StringBuilder result = new StringBuilder();
		// Example: vendor 1133, product 2085, class 239, subclass 2 and protocol 1, with no serial
		// and useNewAPI false, give "1133#2085#239#2#1".
		result.append(device.getVendorId()).append("#")
		.append(device.getProductId()).append("#")
		.append(device.getDeviceClass()).append("#")
		.append(device.getDeviceSubclass()).append("#")
		.append(device.getDeviceProtocol());
		if (!TextUtils.isEmpty(serial))
			result.append("#").append(serial);
		// On Android 5 and later with useNewAPI, a "#" is added, then the serial number (only when
		// none was passed), the manufacturer and the configuration count, each followed by "#". On
		// Marshmallow and later the version is added the same way.
		if (useNewAPI && BuildCheck.isAndroid5()) {
			result.append("#");
			if (TextUtils.isEmpty(serial))
				result.append(device.getSerialNumber()).append("#");
			result.append(device.getManufacturerName()).append("#");
			result.append(device.getConfigurationCount()).append("#");
			if (BuildCheck.isMarshmallow())
				result.append(device.getVersion()).append("#");
		}
		return result.toString();
	}

	
	/**
	 * Implemented in native code; context is the activity's callbackContext() value.
	 */
	public static native void UsbConnect(long context, int deviceID, String cameraName, int vendorID, int productID, int fd, int deviceClass, String usbfs);
	public static native void UsbDisconnect(long context, int deviceID);
}
