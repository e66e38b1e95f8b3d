/*
 * Checks under Robolectric that the package's launch intent opens MainActivity. It then checks
 * that the set-up activity has cutout helpers, returns the callback context it was given once
 * queued main-thread work has run, and has FLAG_KEEP_SCREEN_ON set on its window.
 */
package org.mirivo.qianli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsMainActivityThatKeepsTheCallbackContextAndTheScreenOn() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertNotNull(activity.cutoutAreaUtils());
        activity.setCallbackContext(42L);
        // Drains the main looper so that any work posted by setup or by the set call has run
        // before the checks read the activity back.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(42L, activity.callbackContext());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
