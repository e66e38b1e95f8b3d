// Stand-in for Android's MediaStore provider (the "media" authority), which Robolectric lacks:
// keeps the Images and Video rows in SQLite, derives _data from RELATIVE_PATH and DISPLAY_NAME
// under external storage as Android does, and writes the file there through openFile.
// Registered with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
package org.mirivo.qianli.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, relative_path TEXT, mime_type TEXT, is_pending INTEGER,"
                    + " title TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER)");
        }
        return true;
    }

    /** content://media/external/images/media[/id]: the table is the second segment. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** A uri that ends in an id names that row only. */
    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        return hasId(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return hasId(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()})
                : selectionArgs;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // An insert without RELATIVE_PATH fails in this stub, and a repeated DISPLAY_NAME gets the
        // same _data; Android's media provider picks a default folder by media type and renames
        // duplicates.
        String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (!relativePath.endsWith("/")) {
            relativePath += "/";
        }
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // The root of the public folders (DCIM...), /storage/emulated/0 on a phone.
        File root = Environment.getExternalStoragePublicDirectory("");
        File file = new File(new File(root, relativePath),
                row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas Android's media provider reports a MIME type for its
        // uris.
        return null;
    }
}
