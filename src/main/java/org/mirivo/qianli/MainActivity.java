/*
 * Qt activity that hosts the app and is the Java end of the native bridge: native code hands over
 * a callback context, then calls in to start WiFi and location monitoring or a USB camera, to
 * publish or remove media, to show toasts and to ask for permissions. The constructor sets mSelf
 * and the permission helper, onCreate builds the cutout helper, onAttachedToWindow seeds cutout
 * values, and setCallbackContext extends the window into the cutout and keeps the screen on.
 * wifiServer and uvcServer create the helpers that onDestroy unregisters. Permission results come
 * back through onRequestPermissionsResult, which sends WiFi scan results or failure toasts. Static
 * methods reach the instance through mSelf.
 */
package org.mirivo.qianli;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.mirivo.qianli.Tiny1C.CameraCallback;
import org.mirivo.qianli.Tiny1C.CameraForTiny1C;
import org.mirivo.qianli.Uvc.UVCCamera;
import org.mirivo.qianli.WiFi.WiFiUtils;
import org.qtproject.qt.android.bindings.QtActivity;

public final class MainActivity extends QtActivity {
    /**
     * Set in the constructor to the most recently constructed activity; scanFile and appVersion
     * depend on it being non-null.
     */
    public static MainActivity mSelf = null;
    private static final String TAG = "[MainActivity]";

    private WiFiUtils mWiFiUtils = null;
    private LocationUtils mLocationUtils = null;
    private UVCCamera mUvcCamera = null;
    private CameraForTiny1C mCamera = null;
    private PermissionUtils mPermissionUtils = null;
    private CutoutAreaUtils mCutoutAreaUtils = null;
    /**
     * Opaque native pointer, 0 until setCallbackContext; helpers pass it back in native calls, and
     * CutoutAreaUtils.loadCutoutDisplay only seeds values while it is 0.
     */
    private long mCallbackContext = 0;
    /**
     * Assigned in onCreate; the media save and remove methods dereference it, so they need
     * onCreate to have run.
     */
    private Context mContext = null;
    /**
     * Last toast shown, kept so the next postMessage can cancel it and only one message is on
     * screen.
     */
    private Toast mToast = null;

    public CutoutAreaUtils cutoutAreaUtils() {
        return mCutoutAreaUtils;
    }

    public PermissionUtils permissionUtils() {
        return mPermissionUtils;
    }

    public boolean hasCameraPermission() {
        return mPermissionUtils.hasCamera();
    }

    public CameraForTiny1C tinyCamera() {
        return mCamera;
    }

    public WiFiUtils wifiUtils() {
        return mWiFiUtils;
    }

    public long callbackContext() {
        return mCallbackContext;
    }

    /**
     * Window changes below are posted to the UI thread, so this can be called from whatever thread
     * native code uses.
     */
    public void setCallbackContext(long lptr) {
        System.out.println("[MainActivity]: callback pointer: " + lptr);
        mCallbackContext = lptr;

        mCutoutAreaUtils.fillCutout(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void sendMessage(String msg) {
        // Runs synchronously on the caller's thread, unlike postMessage, which shows a toast.
        MessageCallback(msg);
    }

    public void postMessage(final String msg) {
        // Toasts must be created on the UI thread; cancelling the previous one first means two
        // quick calls leave only the second message visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast t = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG);
                if (null != mToast)
                    mToast.cancel();

                t.show();
                mToast = t;
            }
        });
    }

    public void postMessage(int msg) {
        // msg is a string resource id, resolved to text here before queuing the toast.
        postMessage(getString(msg));
    }

    public String dcimPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    }

    public String dcimName() {
        // Relative name of the public DCIM folder, suitable as the start of the display argument
        // to the save methods, while dcimPath gives the absolute directory.
        return Environment.DIRECTORY_DCIM;
    }

    /**
     * MediaStore column: 1 hides a new row from other apps while its bytes are written, 0
     * publishes it.
     */
    private static final String IS_PENDING = "is_pending";

    /**
     * Copies the file at path into the shared Images collection. display is the RELATIVE_PATH,
     * e.g. "DCIM/App". Order: insert the row as pending, write the bytes, then clear pending. A
     * failed write removes the row instead.
     */
    public void saveImageFile(String path, String display) {
        File targetFile = new File(path);

        ContentResolver resolver = mContext.getContentResolver();

        ContentValues values = new ContentValues();
        // The display name is the source file's name, e.g. "/data/x/shot.jpg" becomes "shot.jpg".
        values.put(MediaStore.Images.Media.DISPLAY_NAME, targetFile.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, display);
        values.put(IS_PENDING, 1);
        // RELATIVE_PATH and the pending column belong to API 29 and later; the returned Uri is the
        // row the bytes are written into.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try (ParcelFileDescriptor rDescriptor = mContext.getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream fos = new FileOutputStream(rDescriptor.getFileDescriptor());
             FileInputStream is = new FileInputStream(targetFile)) {
            byte[] buf = new byte[is.available()];
            is.read(buf);
            fos.write(buf);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy deletes the pending row so no empty entry stays in the collection.
            resolver.delete(uri, null, null);
            return;
        }

        // values is reused for the update so only the pending flag changes, from 1 to 0.
        values.clear();
        values.put(IS_PENDING, 0);
        mContext.getContentResolver().update(uri, values, null, null);
    }

    public void removeImageFile(String path) {
        ContentResolver resolver = mContext.getContentResolver();
        // Finds the row whose DATA column equals the absolute path and deletes only the first
        // match; a null cursor or no match deletes nothing.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                long ID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ID), null, null);
            }
            cursor.close();
        }
    }

    /**
     * Same pending-insert, write, publish sequence as saveImageFile(), copied in 1024-byte chunks.
     * A missing source file only logs; a failed write removes the row.
     */
    public void saveVideoFile(String path, String display) {
        File f = new File(path);
        // A missing source file inserts no row at all, so nothing needs cleaning up on that path.
        if(f.exists()) {
            ContentValues values = new ContentValues();
            // One timestamp for added and modified keeps both fields equal for the new entry.
            long now = System.currentTimeMillis();
            values.put(MediaStore.Video.Media.TITLE, f.getName());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, f.getName());
            values.put(MediaStore.Video.Media.DATE_MODIFIED, now);
            values.put(MediaStore.Video.Media.DATE_ADDED, now);
            values.put(MediaStore.Video.Media.SIZE, f.length());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.RELATIVE_PATH, display);
            values.put(IS_PENDING, 1);

            ContentResolver resolver = mContext.getContentResolver();

            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            try (ParcelFileDescriptor rDescriptor = mContext.getContentResolver().openFileDescriptor(uri, "w");
                 FileOutputStream fos = new FileOutputStream(rDescriptor.getFileDescriptor());
                 FileInputStream is = new FileInputStream(f)) {

                byte[] buf = new byte[1024];
                int len = 0;
                // A 2500-byte file is written as 1024, 1024 and 452 bytes before read returns -1.
                while((len = is.read(buf)) != -1)
                    fos.write(buf, 0, len);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // Same cleanup as for images: the pending row is removed when any step of the copy
                // throws.
                resolver.delete(uri, null, null);
                return;
            }

            values.clear();
            values.put(IS_PENDING, 0);
            mContext.getContentResolver().update(uri, values, null, null);
        }
        else {
            System.out.println("[MainActivity]: file: " + path + " is not exists");
        }
    }

    public void removeVideoFile(String path) {
        String[] projection = {MediaStore.Video.Media._ID};
        String selection = MediaStore.Video.Media.DATA + " = ?";
        String[] args = new String[]{path};

        ContentResolver resolver = mContext.getContentResolver();
        // Same lookup as removeImageFile, against the video collection.
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, args, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                long ID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                resolver.delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ID), null, null);
            }
            cursor.close();
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity. MSG_PREVIEW_COMPLETE marks a
     * Tiny1C frame as ready; MSG_RESTART_CAMERA restarts its preview after a dropped frame.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The Tiny1C camera receives this handler in uvcServer, so these messages are handled
            // on the looper it was bound to.
            if (msg.what == CameraForTiny1C.MSG_PREVIEW_COMPLETE) {
                mCamera.setFrameReady(true);
            }
            else if (msg.what == CameraForTiny1C.MSG_RESTART_CAMERA) {
                mCamera.restartPreview();
            }
        }
    };

    public void wifiServer() {
        // Each call creates and registers new helpers; LocationUtils reports location state in its
        // constructor using callbackContext(), so native code gets whatever setCallbackContext
        // stored before this call.
        Log.d(TAG, "create wifi server");
        mWiFiUtils = new WiFiUtils(this);
        mWiFiUtils.register();
        mLocationUtils = new LocationUtils(this);
        mLocationUtils.register();
    }

    public static void scanFile(String path) {
        // Uses mSelf as the Context; the completion listener is empty, so the scan result and Uri
        // are ignored.
        MediaScannerConnection.scanFile(mSelf, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    public void uvcServer(long lptr, boolean isCommonCamera) {
        Log.d(TAG, "uvc server init, isCommonCamera: " + isCommonCamera);
        // isCommonCamera picks the generic UVC camera, otherwise the Tiny1C camera, which also
        // gets mHandler for its frame-ready and restart messages.
        if(isCommonCamera) {
            mUvcCamera = new UVCCamera(lptr, this);
            mUvcCamera.register();
        }
        else {
            mCamera = new CameraForTiny1C(lptr, this, new CameraCallback() {
                @Override
                public void onRestart() {
                    // Sleeps 500 ms on whichever thread calls onRestart.
                    SystemClock.sleep(500);
                }
            }, mHandler);
            mCamera.registerUSB();
        }

        // Targets above API 27 trigger a tip: a device on exactly API 29 always gets the old-app
        // tip, other devices get the camera tip only without camera permission; e.g. target 30 on
        // an API 31 device lacking camera permission shows the camera tip.
        if ((getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.O_MR1)) {
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                donwloadOldAppTip();
            else if (!mPermissionUtils.hasCamera()) {
                showCameraTip();
            }
        }
    }

    public static native void MessageCallback(String msg);

    public MainActivity() {
        // Runs before onCreate, so mSelf is available to static callers from construction on;
        // PermissionUtils only keeps the reference here, and its checks run later.
        mSelf = this;

        mPermissionUtils = new PermissionUtils(this);
    }

    public void showWriteExternalTip() {
        // Dialogs are built on the UI thread; the positive button starts the permission request,
        // whose answer arrives in onRequestPermissionsResult, and the negative button just
        // dismisses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.write_external_tip_title)
                        .setMessage(R.string.write_external_tip)
                        .setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPermissionUtils.requestWriteExternal();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            }
        });
    }

    public void showCameraTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.camera_tip_title)
                        .setMessage(R.string.camera_tip)
                        .setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPermissionUtils.requestCamera();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            }
        });
    }

    public void showFineLocationTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.wifi_access_find_location_tip)
                        .setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPermissionUtils.requestAccessFineLocation();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            }
        });
    }

    private void donwloadOldAppTip() {
        // This dialog has no negative button; its positive button opens a web page with
        // ACTION_VIEW.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.camera_android_q_tip)
                        .setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://www.vendor.example/cn/"));
                                startActivity(intent);
                            }
                        })
                        .create().show();
            }
        });
    }

    public static String appVersion() {
        String ret = "";
        try {
            PackageManager mgr = mSelf.getPackageManager();
            PackageInfo inf = mgr.getPackageInfo(mSelf.getPackageName(), 0);
            ret = inf.versionName + "." + inf.versionCode;
            ret += " (SDK: " + Build.VERSION.SDK_INT + ", TAG: " + mSelf.getApplicationInfo().targetSdkVersion + ")";
        } catch (PackageManager.NameNotFoundException e) {

        }
        return ret;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow()");
        // The guard covers attachment before onCreate has created the cutout helper.
        if(null != mCutoutAreaUtils)
            mCutoutAreaUtils.loadCutoutDisplay();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow()");
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        mContext = this;
        System.out.println("[MainActivity]: onCreate()");
        System.out.println("[MainActivity]: sdk version: " + Build.VERSION.SDK_INT);
        System.out.println("[MainActivity]: target sdk version: " + getApplicationInfo().targetSdkVersion);
        mCutoutAreaUtils = new CutoutAreaUtils(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission is read; an empty result array, as when the request is
        // interrupted, gives a value equal to neither GRANTED nor DENIED, so no branch below runs.
        int result = grantResults.length > 0 ? grantResults[0] : -11011011 ;
        Log.d(TAG, "onRequestPermissionsResult() "
                + "requestCode: " + requestCode + ", "
                + "grantResults: " + result
        );

        if(result == PackageManager.PERMISSION_GRANTED) {
            // Fine location is what WiFi scanning needs here: with location on, scan results go to
            // native code, otherwise a toast asks the user to turn location on; nothing happens if
            // wifiServer was never called.
            if (requestCode == PermissionUtils.REQUEST_ACCESS_FINE_LOCATION && result == PackageManager.PERMISSION_GRANTED) {
                if (null != mWiFiUtils) {
                    if (mWiFiUtils.isLocationOn()) {
                        mWiFiUtils.sendScanResults();
                    }
                    else {
                        postMessage(R.string.wifi_location_open_tip);
                    }
                }
            }
        }
        else if(result == PackageManager.PERMISSION_DENIED) {
            // Only camera and write-storage denials show a toast; other request codes are ignored.
            switch (requestCode) {
                case PermissionUtils.REQUEST_CAMERA_PERMISSION:
                    postMessage(R.string.camera_permission_failed_tip);
                    break;
                case PermissionUtils.REQUEST_WRITE_EXTERANL:
                    postMessage(R.string.write_permission_failed_tip);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        // Releases every helper that was created, so the receivers registered by wifiServer and
        // uvcServer do not outlive the activity.
        if (null != mUvcCamera) {
            mUvcCamera.destroy();
            mUvcCamera = null;
        }

        if (null != mCamera) {
            mCamera.stopPreview();
            mCamera.unregisterUSB();
        }

        if (null != mWiFiUtils) {
            mWiFiUtils.unregister();
            mWiFiUtils = null;
        }

        if (null != mLocationUtils) {
            mLocationUtils.unregister();
            mLocationUtils = null;
        }

        // Cancels any toast still showing so it does not stay visible after the activity is gone.
        if(null != mToast) {
            mToast.cancel();
            mToast = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged() hasFocus: " + hasFocus);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        Log.d(TAG, "onMultiWindowModeChanged() isInMultiWindowMode: " + isInMultiWindowMode);
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }
}
