// The start example, a stand-in for Android and the native Qt code at start, run with
// `mvn -q test -Dtest=QtHost`: launches MainActivity under Robolectric from the manifest's
// launcher intent, makes the calls that the native code makes at start, and prints every native
// callback it receives and every dialog and toast that Android shows.
package org.mirivo.qianli.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirivo.qianli.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QtHost {
    private static final long CALLBACK_CONTEXT = 0x5171L;

    private int mCalls = 0;
    private int mDialogs = 0;
    private int mToasts = 0;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launcher intent: " + launcher);
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(activityClass, launcher).setup().get();

        step("setCallbackContext", () -> activity.setCallbackContext(CALLBACK_CONTEXT));
        step("uvcServer (Tiny1C)", () -> activity.uvcServer(CALLBACK_CONTEXT, false));
        step("wifiServer", activity::wifiServer);
        System.out.println("appVersion: " + MainActivity.appVersion());
    }

    private void step(String name, Runnable call) {
        System.out.println("native -> java: " + name);
        call.run();
        // Unlike on a device, where the main looper runs by itself, Robolectric's main looper runs
        // posted work only when idled, so each step idles it before it reads the calls, dialogs
        // and toasts that this work produced.
        shadowOf(Looper.getMainLooper()).idle();

        List<QtNative.Call> calls = QtNative.calls();
        for (; mCalls < calls.size(); mCalls++) {
            System.out.println("  java -> native: " + calls.get(mCalls));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; mDialogs < dialogs.size(); mDialogs++) {
            AlertDialog dialog = (AlertDialog) dialogs.get(mDialogs);
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
