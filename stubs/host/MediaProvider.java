// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks:
// an images and a video table in an in-memory SQLite database, queried with the caller's own
// projection, selection (inside parentheses, as on a device), arguments and sort order. Rows are
// added with ContentResolver.insert and a file path in _data; the bucket columns and the date
// are filled from the file as a media scanner would. A row whose file is gone is not served.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

public class MediaProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            mDb.execSQL("create table " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, datetaken INTEGER)");
        }
        return true;
    }

    // content://media/external/images/media or content://media/external/video/media
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        Cursor rows = mDb.query(table, new String[]{"_id", "_data"}, null, null, null, null, null);
        while (rows.moveToNext()) {
            if (!new File(rows.getString(1)).exists()) {
                mDb.delete(table, "_id = ?", new String[]{rows.getString(0)});
            }
        }
        rows.close();
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(",", projection)) + " FROM " + table;
        if (selection != null) {
            sql += " WHERE (" + selection + ")";
        }
        if (sortOrder != null) {
            sql += " ORDER BY " + sortOrder;
        }
        return mDb.rawQuery(sql, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        File bucket = file.getParentFile();
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) {
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket.getName());
            row.put(MediaStore.Images.Media.BUCKET_ID, bucket.getAbsolutePath().toLowerCase().hashCode());
        }
        if (!row.containsKey(MediaStore.Images.Media.DATE_TAKEN)) {
            row.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
        }
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
