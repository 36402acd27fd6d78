/*
 * Exposes one fixed cache file through a content provider. The uri is never inspected, so
 * openFile, query and getType answer alike for every uri, and each path comes from file().
 */
package app.torlelio.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the cached update APK read-only to the installer, with its display name and size. */
public class ApkProvider extends ContentProvider {
    /**
     * Package-private and static so other classes can find the path without a provider instance;
     * mkdirs runs on each call so the parent directory exists before anyone writes there.
     */
    static File file(Context context) {
        File dir = new File(context.getCacheDir(), "update");
        dir.mkdirs();
        return new File(dir, "TorleLio.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than read-only, such as "w" or "rw", is refused with
        // FileNotFoundException.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File apk = file(getContext());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // If the file is missing, length() gives 0, so the single row is still returned.
        cursor.addRow(new Object[]{"TorleLio.apk", apk.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
