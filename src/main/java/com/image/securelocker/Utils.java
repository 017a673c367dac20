/*
 * Gathers shared constants and static helpers: storing the user data as a Base64-encoded JSON file
 * in a config folder on external storage, setting up a hidden image folder, rewriting file name
 * extensions, extracting media lists from a cursor, copying files, formatting durations and sizing
 * grids. saveData and loadData form a pair over config.lck: what saveData writes, loadData reads
 * back through UserData's JSON form. LOW_ON_MEMORY and LOG_ENABLED are process-wide flags; the
 * splash screen reads the first and both log methods read the second.
 */
package com.image.securelocker;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static final String PREFS_FILE = "prefs",
            PREFS_FIRST_LAUNCH = "first_launch",
            PREFS_CURRENT_VERSION = "version",
            PREFS_RATED = "rated",
            PREFS_RATING_REM = "rating_reminder";

    /**
     * Format pattern with two %s slots, filled in order with the email and then the key.
     */
    public static final String URL_FORGOT_PWD = "http://www.app.example/webserver/pl_pinmailer.php?command=forgotPassword&email=%s&key=%s";

    public static final String FOLDER_NAME_CONFIG = "config",
            FOLDER_NAME = "Image_Locker",
            FOLDER_NAME_LOCK = ".lock";

    public static final String URL_BASE = "http://www.app.example/",
            STORE_CODE = "gp",
            FLURRY_ID = "YOUR_FLURRY_API_KEY",
            INTER_GP = "YOUR_INTERSTITIAL_AD_UNIT_ID",
            BANNER_GP = "YOUR_BANNER_AD_UNIT_ID",
            NATIVE_AD = "YOUR_ADMOB_APP_ID";

    /**
     * Both constants equal one day in milliseconds, 86,400,000, which still fits within int
     * arithmetic.
     */
    public static final long RATING_REMINDER_GAP = 1000 * 60 * 60 * 24;
    public static final long ONE_DAY = 1000 * 60 * 60 * 24;
    /**
     * Set by SplashScreen.onLowMemory; its init then skips loading the background image.
     */
    public static boolean LOW_ON_MEMORY = false;

    /**
     * Defaults to false, so both log methods print nothing until this is set.
     */
    public static boolean LOG_ENABLED;
    static MimeTypeMap MIME_MAP = MimeTypeMap.getSingleton();

    /**
     * Returns null when the platform map does not know the extension, including for names that
     * have no extension.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MIME_MAP.getMimeTypeFromExtension(extension);
    }


    /**
     * Writes the JSON text, Base64-encoded, into config.lck and replaces any earlier file. The
     * bytes use the platform default charset, UTF-8 on Android, which matches the new String call
     * in loadData. Failures are caught and printed.
     */
    public static void saveData(UserData u) {

        String jStr = u.toJSON().toString();
        File configFile = new File(getConfigFolder(), "config.lck");
        try (FileOutputStream fo = new FileOutputStream(configFile)) {
            fo.write(Base64.encode(jStr.getBytes(), Base64.DEFAULT));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static UserData loadData() {
        // A leftover plain config.json is deleted on every load; only config.lck is ever read.
        File cFile = new File(getConfigFolder(), "config.json");
        if (cFile.exists())
            cFile.delete();

        cFile = new File(getConfigFolder(), "config.lck");
        // Returned as is, with every field at its default, when the file is missing, cannot be
        // read or does not parse as JSON.
        UserData u = new UserData();
        try {

            if (cFile.exists()) {
                byte[] raw = new byte[500];
                StringBuilder ss = new StringBuilder();
                // Decoded whole: 500-byte pieces split Base64's 4-character groups and line breaks.
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                try (FileInputStream fi = new FileInputStream(cFile)) {
                    int size = fi.read(raw, 0, raw.length);
                    while (size > 0) {
                        encoded.write(raw, 0, size);
                        size = fi.read(raw, 0, raw.length);
                    }
                }
                byte[] data = Base64.decode(encoded.toByteArray(), Base64.DEFAULT);
                ss.append(new String(data));

                JSONObject jObj = new JSONObject(ss.toString());
                u = UserData.fromJSON(jObj);
            } else {
                log("ABCD", "File not found : " + cFile.getAbsolutePath());
            }

        } catch (FileNotFoundException e) {
            log("ABCD", "FNE : " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            log("ABCD", "IOE : " + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            log("ABCD", "IOE : " + e.getMessage());
            e.printStackTrace();
        }
        return u;
    }

    /**
     * Collects characters from the end back to the last dot. "photo.jpg" gives "jpg" and "a.b.png"
     * gives "png"; a name with no dot, or an empty one, gives "".
     */
    public static String getFileExtension(String actual) {
        String 	res = "";
        int aLen = actual.length();
        if(aLen>0 && actual.contains(".")){
            String letter = "";
            for(int i=aLen-1;i>-1;i--){
                letter = ""+actual.charAt(i);
                if(TextUtils.equals(letter, "."))
                    break;
                else
                    res = letter + res;
            }
        }
        return res;
    }
    /**
     * Replaces everything after the last dot, so ("photo.jpg", "lck") gives "photo.lck". A name
     * with no dot gets the extension appended, "photo" becoming "photo.lck". An empty name comes
     * back unchanged.
     */
    public static String changeFileExtension(String actual,String nExt) {
        int aLen = actual.length();
        if(aLen>0){
            String res = "",letter = "";
            int i;
            for(i=aLen-1;i>-1;i--){
                letter = ""+actual.charAt(i);
                if(TextUtils.equals(letter, "."))
                    break;
                else
                    res +=letter;
            }
            actual = (i < 0 ? actual : actual.substring(0, i))+"."+nExt;
        }
        return actual;
    }
    /**
     * Reverses the characters after the last dot, so "photo.jpg" becomes "photo.gpj" and a second
     * call restores it. A name with no dot, or whose only dot is its first character as in ".jpg",
     * comes back unchanged.
     */
    public static String reverseFileExtension(String actual){
        int aLen = actual.length();
        if(aLen>0){
            String res = "",letter = "";
            int i;
            for(i=aLen-1;i>-1;i--){
                letter = ""+actual.charAt(i);
                if(TextUtils.equals(letter, "."))
                    break;
                else
                    res +=letter;
            }
            if(i>0)
                actual = actual.substring(0, i)+"."+res;
        }
        return actual;
    }

    /**
     * Column 0 must hold an integer id and the DATA column the file path; without the DATA column
     * the list comes back empty. The cursor is closed here once it has been read, including when
     * it is empty.
     */
    public static List<MediaObject> extractMediaList(Cursor cursor, MediaType type) {
        List<MediaObject> list = new ArrayList<MediaObject>();
        if (cursor != null && cursor.moveToFirst()) {
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (dataIndex != -1) {
                do {
                    String path = cursor.getString(dataIndex);
                    // The file's last-modified time is used as the creation date, and
                    // File.lastModified gives 0 for a missing file.
                    long creationDate = getCreationDate(path);
                    MediaObject m = new MediaObject(cursor.getInt(0), path, type, creationDate);
                    list.add(m);
                    log("ABCD", "IOE : " + path);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null)
            cursor.close();
        return list;
    }

    private static long getCreationDate(String path) {
        File f = new File(path);
        return f.lastModified();
    }

    /**
     * Both folder levels are created on demand, so saveData and loadData can call this without
     * preparing storage first.
     */
    public static File getConfigFolder() {

        File root = Environment.getExternalStorageDirectory();
        File configFile = new File(root, FOLDER_NAME);
        if (!configFile.exists())
            configFile.mkdir();
        File folder = new File(configFile, Utils.FOLDER_NAME_CONFIG);

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    public static File getImageFolder() {

        File root = Environment.getExternalStorageDirectory();
        File configFile = new File(root, FOLDER_NAME);
        File folder = new File(configFile, Utils.FOLDER_NAME_LOCK);
        // .nomedia is created only together with the folder. It tells the media scanner to skip
        // the hidden folder's contents.
        if (!folder.exists()) {
            folder.mkdirs();
            File nomedia = new File(folder, ".nomedia");
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return folder;
    }

    /**
     * Returns true once both streams have opened and every 2000-byte chunk has been copied; an
     * empty source produces an empty copy and still returns true. Any open, read or write failure
     * returns false and may leave a partial destination file.
     */
    public static boolean copyFile(File src, File dst) {
        boolean result = false;

        File dstParent = dst.getParentFile();
        if (!dstParent.exists()) {
            dstParent.mkdirs();
        }

        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            byte[] buff = new byte[2000];

            int size = in.read(buff, 0, buff.length);
            if (size > 0) {
                out.write(buff, 0, size);
                while (size > 0) {
                    size = in.read(buff, 0, buff.length);

                    if (size > 0)
                        out.write(buff, 0, size);
                }
            }

            result = true;

        } catch (FileNotFoundException e) {
            log("ABCD", "FILE " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            log("ABCD", "IO " + e.getMessage());

            e.printStackTrace();
        }

        return result;
    }


    public static void log(String tag, String s) {
        if (LOG_ENABLED)
            Log.d(tag, s);
    }

    public static void log(String s) {
        if (LOG_ENABLED)
            Log.d("IL", s);
    }

    /**
     * Converts the media's duration from milliseconds to text, with hours unpadded and minutes and
     * seconds as two digits. 65,000 gives "01:05" and 3,725,000 gives "1:02:05". An unreadable
     * source gives "?:??" and a missing duration gives "00:00".
     */
    public static String getDurationMark(String path, MediaMetadataRetriever metadataRetriever) {
        String duration = null;        
        try {
            metadataRetriever.setDataSource(path);
        } catch (Exception e) {
            Log.e("getDurationMark", e.toString());
            return "?:??";
        }    

        try {            
            Log.e("file", path);
            duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            Log.e("getDurationMark", e.toString());
        }

        if (duration == null || duration.isEmpty()) {
            duration = "0";
        }

        int seconds = Integer.parseInt(duration);
        seconds = seconds / 1000;

        int hr = seconds / 3600;
        int rem = seconds % 3600;
        int mn = rem / 60;
        seconds = seconds % 60;

        StringBuilder s = new StringBuilder();            
        if (hr > 0)
            s.append(hr +":");
        if (mn < 10){
            s.append("0");
            s.append(mn);
        }else {
            s.append(mn);
        }            
        s.append(":");
        if (seconds < 10) {
            s.append("0");
            s.append(seconds);
        } else {
            s.append(seconds);
        }
        duration = s.toString();

        return duration;

    }

    /**
     * Counts how many whole columns of minWidth pixels fit across the screen, with a minimum of
     * one. A width of 1080 px with minWidth 300 gives 3.
     */
    public static int calculateColumnCount(Context appContext, int minWidth) {
        int result;
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

        int columnCount = (int) (((float) metrics.widthPixels) / minWidth);

        if (columnCount == 0)
            result = 1;
        else {
            result = columnCount;
        }
        return result;
    }

    /**
     * Splits the full width evenly over the same column count that calculateColumnCount uses. With
     * pad 0, the integer quotient plus the remainder fraction equals width divided by columns as a
     * float: 1000 px over 3 columns gives about 333.33.
     */
    public static float calculateItemsWidth(Context appContext, int minWidth) {
        int columnCount;
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

        columnCount = (int) (((float) metrics.widthPixels) / minWidth);

        if (columnCount == 0) {
            columnCount = 1;
        }
        int pad = 0;
        // Stays 0 while pad is 0. A nonzero pad would reserve one gap per column plus one more.
        int totalPad = (columnCount + 1) * pad;

        Utils.log("IL",
                "no. " + columnCount + " minwidth : " + minWidth + " dpw");

        return (metrics.widthPixels - totalPad) / columnCount
                + ((float) ((metrics.widthPixels - totalPad) % columnCount))
                / columnCount;
    }
}
