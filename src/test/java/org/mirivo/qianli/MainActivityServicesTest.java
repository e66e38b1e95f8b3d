/*
 * Robolectric tests that drive a fully set-up MainActivity and check what reaches native code, the
 * MediaStore, toasts, dialogs and permission requests. QtNative records each native call by name
 * and arguments, and LoggingMediaStore records the provider steps of a save, so the tests assert
 * on those logs and not on internal state. setUp gives every test a callback context, drains the
 * main looper, then clears the native log, so each test sees only the calls its own steps made.
 */
package org.mirivo.qianli;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirivo.qianli.host.MediaStoreProvider;
import org.mirivo.qianli.host.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityServicesTest {
    /**
     * 0x51 is 81, the number the cutout test expects inside CutoutDisplayChanged[81], so native
     * calls carry the context set in setUp.
     */
    private static final long PTR = 0x51L;

    /** The MediaStore stand-in, logging the steps that a save takes. */
    public static class LoggingMediaStore extends MediaStoreProvider {
        /**
         * Kept in call order; assertPublished expects exactly insert, write, update, so an extra
         * open or a missing update fails it.
         */
        final List<String> steps = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Logs the is_pending value that the insert carries, which a save must set to 1 before
            // any bytes are written.
            steps.add("insert pending " + values.getAsInteger("is_pending"));
            return super.insert(uri, values);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            steps.add("write");
            return super.openFile(uri, mode);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // ContentValues.getAsInteger gives null for an absent key, so an update without
            // is_pending logs "update pending null" and fails the sequence check.
            steps.add("update pending " + values.getAsInteger("is_pending"));
            return super.update(uri, values, selection, selectionArgs);
        }
    }

    private MainActivity activity;
    private LoggingMediaStore media;

    @Before
    public void setUp() {
        // Registered under MediaStore.AUTHORITY, so the activity's content resolver calls to
        // MediaStore land in this logging provider.
        media = Robolectric.setupContentProvider(LoggingMediaStore.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setCallbackContext(PTR);
        idle();
        // Cleared after idle(), so native calls made while the activity was created and first laid
        // out are not counted by any test.
        QtNative.clear();
    }

    /**
     * Runs the tasks queued on the main looper, such as posted toasts, dialogs and inset
     * dispatches, before a test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- cutout

    @Test
    public void cutoutInsetsReachTheNativeCodeAndTheWindowLaysOutIntoTheCutout() {
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        View content = activity.findViewById(android.R.id.content);
        CutoutAreaUtils cutout = activity.cutoutAreaUtils();

        // Insets without a cutout give zero margins and must not call native code at all.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(0, cutout.safeTop());
        assertTrue(QtNative.calls().isEmpty());

        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null)).build());
        // Insets.of(1, 2, 3, 4) is left, top, right, bottom, and each maps to the matching safe
        // margin.
        assertArrayEquals(new int[]{1, 2, 3, 4},
                new int[]{cutout.safeLeft(), cutout.safeTop(), cutout.safeRight(), cutout.safeBottom()});
        assertEquals("[CutoutDisplayChanged[81]]", QtNative.calls().toString());
    }

    @Test
    public void windowAttachReadsTheCutoutsBoundingRectsOnlyWhileNoContextIsSet() {
        // A fresh activity whose callback context was never set.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewRootImpl root = fresh.getWindow().getDecorView().getViewRootImpl();
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        // The cutout's inset is 100 but its bounding rect ends at 90; the attach check below
        // expects 90, the rect's bottom.
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 100, 0, 0), null, new Rect(100, 0, 200, 90), null, null));
        root.getInsetsController().onStateChanged(state);
        idle();

        fresh.onAttachedToWindow();
        assertEquals(90, fresh.cutoutAreaUtils().safeTop());
        assertEquals(0, fresh.cutoutAreaUtils().safeLeft());

        // Once a context is set and insets give top 100, a second attach must keep 100 instead of
        // reading the bounding rect again.
        fresh.setCallbackContext(PTR);
        fresh.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 100, 0, 0), null, null, null, null)).build());
        fresh.onAttachedToWindow();
        assertEquals(100, fresh.cutoutAreaUtils().safeTop());
    }

    // ---- messages

    @Test
    public void sendMessageCallsTheNativeCode() {
        activity.sendMessage("hello");
        assertEquals("[MessageCallback[hello]]", QtNative.calls().toString());
    }

    @Test
    public void eachPostedMessageReplacesTheToastShown() {
        activity.postMessage("first");
        idle();
        // The first toast is kept so the test can see that the second post cancels it.
        Toast first = ShadowToast.getLatestToast();
        activity.postMessage(R.string.tip);
        idle();

        assertTrue(shadowOf(first).isCancelled());
        assertEquals(activity.getString(R.string.tip), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    // ---- gallery

    private File source(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes follow i mod 256, so a copy that drops, repeats or shifts bytes fails the
            // byte-by-byte compare.
            bytes[i] = (byte) i;
        }
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The _data of each row, with its is_pending. */
    private List<String> rows(Uri collection) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns.DATA, "is_pending"}, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " pending " + cursor.getInt(1));
            }
        }
        return rows;
    }

    /** Asserts that source was published in collection, pending while written; returns its _data. */
    private String assertPublished(File source, Uri collection) throws Exception {
        // The published file is expected under the DCIM folder in Qianli with the source's own
        // name.
        String published = new File(activity.dcimPath(), "Qianli/" + source.getName()).getPath();
        assertEquals(asList("insert pending 1", "write", "update pending 0"), media.steps);
        // Exactly one row, already out of pending state, must exist after a save.
        assertEquals(asList(published + " pending 0"), rows(collection));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(published).toPath()));
        return published;
    }

    @Test
    public void imageIsPublishedInMediaStoreAndRemovedByItsPath() throws Exception {
        File photo = source("photo.jpg", 300);
        activity.saveImageFile(photo.getPath(), "DCIM/Qianli");
        String published = assertPublished(photo, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Removing by the cache path leaves the row; only the published _data path removes it.
        activity.removeImageFile(photo.getPath());
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
        activity.removeImageFile(published);
        assertTrue(rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void videoIsPublishedInMediaStoreAndRemovedByItsPathButAMissingOneIsNot() throws Exception {
        // A source file that does not exist must not touch the MediaStore.
        activity.saveVideoFile(new File(activity.getCacheDir(), "none.mp4").getPath(), "DCIM/Qianli");
        assertTrue(media.steps.isEmpty());

        // 2500 bytes is larger than 256, so the byte pattern wraps several times in the copy.
        File clip = source("clip.mp4", 2500);
        activity.saveVideoFile(clip.getPath(), "DCIM/Qianli");
        String published = assertPublished(clip, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        activity.removeVideoFile(published);
        assertTrue(rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void scanFileAsksTheMediaScannerAndDcimIsTheDcimFolder() {
        MainActivity.scanFile("/sdcard/DCIM/Qianli/photo.jpg");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/Qianli/photo.jpg"));
        assertEquals("DCIM", activity.dcimName());
        assertEquals("DCIM", new File(activity.dcimPath()).getName());
    }

    // ---- permission prompts

    private PermissionsRequest confirm(int title) {
        idle();
        // The tip must be shown as an alert dialog titled with the given string resource before
        // its positive button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric records the last permission request, so this returns what the confirmed tip
        // asked Android for.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void confirmingATipAsksAndroidForItsPermission() {
        activity.showWriteExternalTip();
        PermissionsRequest write = confirm(R.string.write_external_tip_title);
        assertEquals(PermissionUtils.REQUEST_WRITE_EXTERANL, write.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, write.requestedPermissions);

        activity.showCameraTip();
        PermissionsRequest camera = confirm(R.string.camera_tip_title);
        assertEquals(PermissionUtils.REQUEST_CAMERA_PERMISSION, camera.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);
    }

    private void result(int requestCode, int... grantResults) {
        // Permission names are left null, so only the request code and grant results drive the
        // activity's handling.
        activity.onRequestPermissionsResult(requestCode, new String[grantResults.length], grantResults);
        idle();
    }

    @Test
    public void aDeniedCameraOrWritePermissionShowsItsToastAndOtherResultsNone() {
        result(PermissionUtils.REQUEST_CAMERA_PERMISSION, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.camera_permission_failed_tip), ShadowToast.getTextOfLatestToast());
        result(PermissionUtils.REQUEST_WRITE_EXTERANL, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.write_permission_failed_tip), ShadowToast.getTextOfLatestToast());

        // An empty result, a granted camera result and a denied Wi-Fi state result each show no
        // toast, which keeps the total at the two denial toasts.
        result(PermissionUtils.REQUEST_CAMERA_PERMISSION);
        result(PermissionUtils.REQUEST_CAMERA_PERMISSION, PackageManager.PERMISSION_GRANTED);
        result(PermissionUtils.REQUEST_WIFI_ACCESS_STATE, PackageManager.PERMISSION_DENIED);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    // ---- app version, SurfaceTexture frames

    @Test
    public void appVersionNamesTheManifestsVersionAndTheSdks() {
        // The expected string pins the manifest version name and both SDK numbers in the format
        // the activity builds.
        assertEquals("1.0.0.1 (SDK: 35, TAG: 34)", MainActivity.appVersion());
    }

    @Test
    public void eachSurfaceTextureFrameReachesTheNativeCode() {
        SurfaceTexture texture = new SurfaceTexture(0);
        // The listener is built with 7, and that value must reach native code as the first
        // argument, followed by the texture itself.
        new SurfaceTextureListener(7L).onFrameAvailable(texture);
        assertEquals(1, QtNative.calls("frameAvailable").size());
        assertArrayEquals(new Object[]{7L, texture}, QtNative.calls("frameAvailable").get(0).args);
    }
}
