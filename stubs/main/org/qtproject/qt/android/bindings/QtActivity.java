// Stand-in for Qt's QtActivity (Qt for Android), which can't be had here: a plain Activity, so
// that MainActivity runs under Robolectric without Qt's runtime or the native library.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
