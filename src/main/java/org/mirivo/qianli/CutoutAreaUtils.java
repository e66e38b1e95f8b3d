/*
 * Tracks the display-cutout safe insets, in pixels, for the activity's content view and tells
 * native code through CutoutDisplayChanged whenever an inset pass carries a cutout. The
 * constructor installs the insets listener, so the four getters return 0 until a cutout-bearing
 * inset pass or loadCutoutDisplay fills them. loadCutoutDisplay seeds the values from the cutout's
 * bounding rectangles, but only while MainActivity's callback context is still 0 and on API 29 and
 * up. fillCutout is independent of the stored values and only changes how the window is laid out.
 */
package org.mirivo.qianli;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

public class CutoutAreaUtils {
    /**
     * Source of the native callback context passed to CutoutDisplayChanged each time the insets
     * change.
     */
    private MainActivity mActivity;

    /**
     * Lets the window lay out into the display cutout (API 28 and up). Window attributes must
     * change on the UI thread.
     */
    public void fillCutout(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    // SHORT_EDGES lets content draw under a cutout on the screen's short edges,
                    // which is why native code then needs the safe insets below.
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    activity.getWindow().setAttributes(lp);
                }
            });
        }
    }

    private View rootView = null;

    private static final String TAG = "[CutoutAreaUtils]";

    /**
     * Safe insets in pixels, 0 until set; both writers run on the UI thread, and native code reads
     * them back through the getters.
     */
    private int mSafeLeft = 0;
    private int mSafeTop = 0;
    private int mSafeRight = 0;
    private int mSafeBottom = 0;

    public CutoutAreaUtils(MainActivity activity) {
        mActivity = activity;
        // rootView is used without a null check, so this must run once the content view exists;
        // MainActivity builds this object in onCreate right after super.onCreate().
        rootView = activity.findViewById(android.R.id.content);
        rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, final WindowInsets insets) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (null != cutout) {

                        // Safe insets already cover the whole blocked strip on each side, so a
                        // device with a top notch only gives a non-zero top and 0 elsewhere.
                        mSafeLeft = cutout.getSafeInsetLeft();
                        mSafeTop = cutout.getSafeInsetTop();
                        mSafeRight = cutout.getSafeInsetRight();
                        mSafeBottom = cutout.getSafeInsetBottom();

                         Log.d(TAG, "cutout display changed");
                         CutoutDisplayChanged(mActivity.callbackContext());
                    }
                }
                // Insets are returned unchanged so the view hierarchy still receives them after
                // this listener reads them.
                return insets;
            }
        });
    }

    public static native void CutoutDisplayChanged(long lptr);

    public int safeLeft() {
        return mSafeLeft;
    }

    public int safeTop() {
        return mSafeTop;
    }

    public int safeRight() {
        return mSafeRight;
    }

    public int safeBottom() {
        return mSafeBottom;
    }

    void loadCutoutDisplay() {
        // The bounding-rect getters used below exist only from API 29, and once native code has a
        // callback context the listener path takes over.
        if (mActivity.callbackContext() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Called from MainActivity.onAttachedToWindow, so the decor view is attached when its
            // root insets are read.
            WindowInsets wis = mActivity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout dc = wis.getDisplayCutout();
            if (dc != null) {
                // Heights and widths of the bounding rectangles are used as insets; a side without
                // a cutout has an empty rect, so it yields 0, e.g. an 80-px-tall top notch gives
                // top 80 and the other three 0.
                mSafeTop = dc.getBoundingRectTop().height();
                mSafeBottom = dc.getBoundingRectBottom().height();
                mSafeLeft = dc.getBoundingRectLeft().width();
                mSafeRight = dc.getBoundingRectRight().width();
                Log.d(TAG, "first time get cutout area"
                        + ", left: " + mSafeLeft
                        + ", right: " + mSafeRight
                        + ", top: " + mSafeTop
                        + ", bottom: " + mSafeBottom);
            }
        }
    }
}
