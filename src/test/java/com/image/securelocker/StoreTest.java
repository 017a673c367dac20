/*
 * Checks how the application's image map is rebuilt from map2-backup.db in the config folder, and
 * how low memory releases the shared background image. Each backup is written with SQLite before
 * the main screen starts, so it exists when the screen is created. A readable backup fills the map
 * and stays on disk. An unreadable one is deleted and the map starts empty.
 */
package com.image.securelocker;

import static com.image.securelocker.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The mapping backup and low memory. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    File mBackup;

    @Before
    public void setUp() {
        setUpDevice();
        grantStorage();
        // Only the path is fixed here; each test decides whether to write the file and what goes
        // in it.
        mBackup = new File(Utils.getConfigFolder(), "map2-backup.db");
    }

    private LockedItemsListActivity main() {
        return start(new Intent(app(), LockedItemsListActivity.class));
    }

    @Test
    public void firstCreationImportsTheBackupRows() {
        SQLiteDatabase backup = SQLiteDatabase.openOrCreateDatabase(mBackup, null);
        // The table is named map and has src and dest columns, and the import reads those two rows
        // back into the map.
        backup.execSQL("create table map(_id INTEGER PRIMARY KEY, src TEXT, dest TEXT)");
        backup.execSQL("insert into map(src, dest) values (?, ?)", new Object[]{"/sdcard/DCIM/a.jpg", "/locked/a.gpj"});
        backup.execSQL("insert into map(src, dest) values (?, ?)", new Object[]{"/sdcard/DCIM/b.jpg", "/locked/b.gpj"});
        backup.close();
        LockedItemsListActivity main = main();
        assertEquals(2, main.mApplication.mImageMap.size());
        // The map is keyed by dest: each locked path maps back to its source path.
        assertEquals("/sdcard/DCIM/b.jpg", main.mApplication.mImageMap.get("/locked/b.gpj"));
        assertTrue(mBackup.exists());
    }

    @Test
    public void anUnreadableBackupIsDroppedAndTheStoreStartsEmpty() throws Exception {
        try (FileOutputStream out = new FileOutputStream(mBackup)) {
            out.write("not a database".getBytes());
        }
        assertTrue(main().mApplication.mImageMap.isEmpty());
        assertFalse(mBackup.exists());
    }

    @Test
    public void lowMemoryDropsTheSharedBackground() {
        LockedItemsListActivity main = main();
        assertNotNull(main.mApplication.getBG());
        // After onLowMemory the field is null and getBG returns null, so a screen opened
        // afterwards shows no background.
        main.onLowMemory();
        assertNull(main.mApplication.mBGDrawable);
        assertNull(main.mApplication.getBG());
        PinSetupActivity setup = start(new Intent(app(), PinSetupActivity.class));
        assertNull(((ImageView) setup.findViewById(R.id.bg)).getDrawable());
    }
}
