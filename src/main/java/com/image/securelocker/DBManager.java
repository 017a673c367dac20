/*
 * Keeps a SQLite table that maps each file's source path (src) to the path it is stored under
 * (dest). When the database is first created, the table is seeded from a backup database in the
 * config folder if one exists. Each read or write method takes the static mLock, opens the
 * writable database, does its work and closes it, so calls from different threads run one at a
 * time. loadMappings hands back dest-to-src pairs, and the update methods match rows by dest or by
 * src as their arguments dictate.
 */
package com.image.securelocker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DBManager extends SQLiteOpenHelper {

  public static final String COLUMN_ID = "_id";
  /**
   * onUpgrade is empty, so raising this number runs no migration and keeps existing rows.
   */
  public static final int VERSION = 1;
  public static final String DB_NAME = "map2.db";
  public static final String DB_BACKUP_NAME = "map2-backup.db";
  public static final String TABLE_MAP = "map";
  public static final String COLUMN_SRC = "src";
  public static final String COLUMN_DEST = "dest";
  /**
   * Static, so every DBManager instance serializes on the same monitor.
   */
  public static String mLock = "lock";

  public DBManager(Context context) {
    super(context, DB_NAME, null, VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(
        "create table " + TABLE_MAP + "(" + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_SRC
            + " TEXT," + COLUMN_DEST + " TEXT)");
    // onCreate only runs when the database file is new, so the import happens once. It must write
    // through the db passed in, because calling getWritableDatabase from inside onCreate is not
    // allowed.
    importBackupDb(db);
  }

  public void importBackupDb(SQLiteDatabase dbthis) {
    File backup = new File(Utils.getConfigFolder(), DB_BACKUP_NAME);
    SQLiteDatabase db = null;
    try {
      if (backup.exists()) {
        // The backup is read fully into memory and closed before any insert, so it is never open
        // while the new table is filled.
        db = SQLiteDatabase.openDatabase(backup.getAbsolutePath(),
            null,
            SQLiteDatabase.OPEN_READONLY);
        final ArrayList<ImageMapping> imagesData = new ArrayList<>();
        Cursor c = db.query(TABLE_MAP, null, null, null, null, null, null);
        // A backup lacking either column throws here; the catch then closes the backup and deletes
        // the file.
        int srcIdx = c.getColumnIndexOrThrow(COLUMN_SRC);
        int destIdx = c.getColumnIndexOrThrow(COLUMN_DEST);
        if (c.moveToFirst()) {
          do {
            ImageMapping mapping = new ImageMapping(c.getString(srcIdx), c.getString(destIdx));
            imagesData.add(mapping);
          } while (c.moveToNext());
        }
        c.close();
        db.close();
        int size = imagesData.size();
        for (int i = 0; i < size; i++) {
          ImageMapping mapping = imagesData.get(i);
          ContentValues values = new ContentValues();
          values.put(COLUMN_SRC, mapping.originalFile);
          values.put(COLUMN_DEST, mapping.dest);
          dbthis.insert(TABLE_MAP, null, values);
        }
        Utils.log("IL", "imported backup db!!");
      } else {
        Utils.log("IL", "could not find backup");
      }
    } catch (Exception e) {
      if (db != null) db.close();
      backup.delete();
      e.printStackTrace();
    }
  }

  public void addMapping(String src, String dest) {
    synchronized (mLock) {
      SQLiteDatabase db = getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put(COLUMN_SRC, src);
      values.put(COLUMN_DEST, dest);
      db.insert(TABLE_MAP, null, values);
      db.close();
    }
  }

  /**
   * All rows go in under one lock hold and one open; an empty list just opens and closes the
   * database.
   */
  public void addMapping(ArrayList<ImageMapping> maps) {
    synchronized (mLock) {
      int size = maps.size();
      SQLiteDatabase db = getWritableDatabase();
      for (int i = 0; i < size; i++) {
        ImageMapping mapping = maps.get(i);
        ContentValues values = new ContentValues();
        values.put(COLUMN_SRC, mapping.originalFile);
        values.put(COLUMN_DEST, mapping.dest);
        db.insert(TABLE_MAP, null, values);
      }
      db.close();
    }
  }

  /**
   * Keyed by dest, so if two rows share a dest, the row the cursor reaches last wins; rows (a, x)
   * then (b, x) give {x: b}.
   */
  public HashMap<String, String> loadMappings(boolean isGrid) {
    HashMap<String, String> map = new HashMap<>();
    synchronized (mLock) {
      // The writable database is opened even for this read; the method holds mLock like the
      // writers.
      SQLiteDatabase db = getWritableDatabase();
      Cursor c = db.query(TABLE_MAP, null, null, null, null, null, null);
      int srcIdx = c.getColumnIndexOrThrow(COLUMN_SRC);
      int destIdx = c.getColumnIndexOrThrow(COLUMN_DEST);
      if (c.moveToFirst()) {
        do {
          map.put(c.getString(destIdx), c.getString(srcIdx));
        } while (c.moveToNext());
      }
      c.close();
      db.close();
    }
    return map;
  }

  /**
   * Every row whose dest equals oldDest is updated; when none match, nothing changes.
   */
  public void moveFile(String oldDest, String newDest) {
    synchronized (mLock) {
      SQLiteDatabase db = getWritableDatabase();
      String whereClause = "dest = ?";
      String[] whereArgs = { oldDest };

      // New value for one column
      ContentValues values = new ContentValues();
      values.put(COLUMN_DEST, newDest);
      db.update(TABLE_MAP, values, whereClause, whereArgs);
      db.close();
    }
  }

  /**
   * Here originalFile holds the old dest to match and dest the new one, e.g.
   * ImageMapping("/a/old", "/a/new") moves rows stored at /a/old to /a/new.
   */
  public void updateMapping(ArrayList<ImageMapping> maps) {
    synchronized (mLock) {
      SQLiteDatabase db = getWritableDatabase();
      for (ImageMapping mapping : maps) {
        String whereClause = "dest = ?";
        String[] whereArgs = { mapping.originalFile };

        ContentValues values = new ContentValues();
        values.put(COLUMN_DEST, mapping.dest);
        db.update(TABLE_MAP, values, whereClause, whereArgs);
      }
      db.close();
    }
  }

  /**
   * Keys are new dest values and values are src paths, the same orientation loadMappings returns.
   * {"/new/x": "/orig/x"} sets dest to /new/x on the row whose src is /orig/x.
   */
  public void updateMapping(HashMap<String, String> maps) {
    synchronized (mLock) {
      SQLiteDatabase db = getWritableDatabase();
      for (String key : maps.keySet()) {
        String whereClause = "src = ?";
        String[] whereArgs = { maps.get(key) };

        ContentValues values = new ContentValues();
        values.put(COLUMN_DEST, key);
        db.update(TABLE_MAP, values, whereClause, whereArgs);
      }
      db.close();
    }
  }

  /**
   * Rows are matched on dest, the stored path, not on src.
   */
  public void deleteFile(String file) {
    synchronized (mLock) {
      SQLiteDatabase db = getWritableDatabase();
      String whereClause = COLUMN_DEST + " = ?";
      String[] whereArgs = { file };
      db.delete(TABLE_MAP, whereClause, whereArgs);
      db.close();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }
}
