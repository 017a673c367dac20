package com.image.securelocker;

import static com.image.securelocker.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The albums, picking media in one, and locking what was picked. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    File mPhotoA, mPhotoB, mVideo, mDownload;
    LockedItemsListActivity mMain;
    AlbumListActivity mAlbums;

    @Before
    public void setUp() throws Exception {
        setUpDevice();
        grantStorage();
        // These are modified times in milliseconds: Camera gets a.jpg 1000000, b.jpg 2000000 and
        // c.mp4 5000000, and Download gets d.png 3000000. The orderings asserted below follow from
        // them.
        mPhotoA = addMedia("DCIM/Camera", "a.jpg", 1000000);
        mPhotoB = addMedia("DCIM/Camera", "b.jpg", 2000000);
        mVideo = addMedia("DCIM/Camera", "c.mp4", 5000000);
        mDownload = addMedia("Download", "d.png", 3000000);
        mMain = start(new Intent(app(), LockedItemsListActivity.class));
        mMain.findViewById(R.id.fab).performClick();
        mAlbums = nextForResult(mMain);
        waitFor("the albums", () -> grid(mAlbums).getAdapter() != null);
    }

    private static GridView grid(android.app.Activity activity) {
        return activity.findViewById(R.id.icons_grid);
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    @Test
    public void albumsListPhotoAndVideoAlbumsNewestFirstWithCountsAndVideoOutline() {
        GridView grid = grid(mAlbums);
        // Camera comes first because its newest item, c.mp4 at 5000000, beats d.png at 3000000.
        assertEquals(2, grid.getAdapter().getCount());
        View camera = grid.getAdapter().getView(0, null, grid);
        assertEquals("Camera", text(camera, R.id.folder_name));
        // The count joins photos and videos: a.jpg, b.jpg and c.mp4.
        assertEquals("(3)", text(camera, R.id.image_count));
        // Only Camera holds a video, so only its tile shows the outline.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.outline).getVisibility());
        View download = grid.getAdapter().getView(1, null, grid);
        assertEquals("Download", text(download, R.id.folder_name));
        assertEquals("(1)", text(download, R.id.image_count));
        assertEquals(View.INVISIBLE, download.findViewById(R.id.outline).getVisibility());
    }

    @Test
    public void pickAndLockTwoThenTheyLeaveTheGalleryAndFillTheGrid() {
        grid(mAlbums).performItemClick(null, 0, 0);
        ImagePickerActivity picker = nextForResult(mAlbums);
        GridView grid = grid(picker);
        // The subtitle reads selected/total.
        assertEquals("0/3", picker.mToolbar.getSubtitle());
        // newest first, videos merged with the photos
        assertEquals(Arrays.asList(mVideo.getPath(), mPhotoB.getPath(), mPhotoA.getPath()),
                Arrays.asList(picker.mImages.get(0).path, picker.mImages.get(1).path, picker.mImages.get(2).path));

        picker.findViewById(R.id.fab).performClick();
        idle();
        // Locking with nothing picked shows a message instead of the confirm question.
        assertEquals(picker.getString(R.string.select_image_message), dialogMessage());
        dialog().dismiss();

        shadowOf(picker).clickMenuItem(R.id.action_select_all);
        assertEquals("3/3", picker.mToolbar.getSubtitle());
        shadowOf(picker).clickMenuItem(R.id.action_deselect);
        assertEquals("0/3", picker.mToolbar.getSubtitle());

        // The taps go in this order: position 2 (a.jpg), position 0 (c.mp4), then position 1
        // (b.jpg) twice, which deselects it. That leaves a.jpg picked first and c.mp4 second.
        grid.performItemClick(null, 2, 0);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 0);
        grid.performItemClick(null, 1, 0);
        assertEquals("2/3", picker.mToolbar.getSubtitle());
        View tile = grid.getAdapter().getView(0, null, grid);
        // c.mp4 was picked second, so its tile shows 2; b.jpg is no longer picked, so its tile
        // shows no number.
        assertEquals("2", text(tile, R.id.sel_count));
        assertEquals(View.VISIBLE, tile.findViewById(R.id.outline).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.sel_count).getVisibility());

        picker.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(picker.getString(R.string.confirm_lock, 2), dialogMessage());
        confirm();
        // The result lists the files in the order they were picked, not in grid order.
        assertEquals(Arrays.asList(mPhotoA.getPath(), mVideo.getPath()),
                Arrays.asList(shadowOf(picker).getResultIntent().getStringArrayExtra("files")));
        returnResult(picker, mAlbums);
        returnResult(mAlbums, mMain);

        waitFor("the lock", () -> grid(mMain).getAdapter().getCount() == 2);
        File store = new File(Environment.getExternalStorageDirectory(), "Image_Locker/.lock");
        // In the store a name keeps its stem with the extension letters reversed: a.jpg becomes
        // a.gpj and c.mp4 becomes c.4pm.
        File lockedA = new File(store, "a.gpj"), lockedVideo = new File(store, "c.4pm");
        assertTrue(lockedA.exists() && lockedVideo.exists());
        assertFalse(mPhotoA.exists() || mVideo.exists());
        assertTrue(mPhotoB.exists());
        // The media scanner is given the original path of a locked file.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mPhotoA.getPath()));
        // Mappings are keyed by the locked path and give back the original path.
        HashMap<String, String> map = new DBManager(app()).loadMappings(true);
        assertEquals(mPhotoA.getPath(), map.get(lockedA.getPath()));
        assertEquals(mVideo.getPath(), map.get(lockedVideo.getPath()));
        // the gallery lists are read again: the Camera album now holds b.jpg alone
        assertEquals(1, mMain.mApplication.mPhotoAlbumsList.get(1).count);
        assertEquals(2, mMain.mApplication.mLockedImages.get(0).itemType);
    }

    @Test
    public void mediaWithoutADateTakenStillMakeAnAlbumAndNoCursorStaysOpen() throws Exception {
        // e.png at 9000000 has its date taken cleared below, but f.mp4 at 8000000 still makes
        // Saved the newest album.
        File saved = addMedia("Saved", "e.png", 9000000);
        addMedia("Saved", "f.mp4", 8000000);
        ContentValues noDate = new ContentValues();
        noDate.putNull(MediaStore.Images.Media.DATE_TAKEN);
        app().getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noDate, "_data = ?", new String[]{saved.getPath()});
        // loadMedia must leave this close-guard error count unchanged.
        int open = ShadowCloseGuard.getErrors().size();
        mMain.mApplication.loadMedia();
        assertEquals("cursors left open", open, ShadowCloseGuard.getErrors().size());
        assertEquals("Saved", mMain.mApplication.mPhotoAlbumsList.get(0).bucket);
        assertEquals(2, mMain.mApplication.mPhotoAlbumsList.get(0).count);
        // There are three albums: Saved, Camera and Download. The dateless e.png still counts
        // toward Saved's 2.
        assertEquals(3, mMain.mApplication.mPhotoAlbumsList.size());
    }

    @Test
    public void leavingTheAlbumsWhileTheyLoadTakesTheProgressAway() {
        // While it is held back, the album loading task does not run until the test runs it.
        List<Runnable> background = holdBackgroundWork();
        ActivityController<AlbumListActivity> albums = controller(new Intent(app(), AlbumListActivity.class));
        assertTrue(albums.get().mProgressDialog.isShowing());
        // Destroying the screen while it is loading must dismiss the progress dialog.
        albums.pause().stop().destroy();
        assertFalse(albums.get().mProgressDialog.isShowing());
        // The held task then completes after the screen is gone, and the test fails if that
        // completion throws.
        background.get(0).run();
        idle();
    }

    @Test
    public void pickerDialogsSurviveTurningTheDevice() {
        // The picker is started straight on the Camera bucket, without the main or album screens.
        ActivityController<ImagePickerActivity> picker = controller(new Intent(app(), ImagePickerActivity.class).putExtra("bucket", "Camera"));
        picker.get().findViewById(R.id.fab).performClick();
        idle();
        // turn recreates the screen with its open dialog, and the tap goes to the new instance.
        grid(turn(picker)).performItemClick(null, 0, 0);
        picker.get().findViewById(R.id.fab).performClick();
        idle();
        // A second turn with the lock question open must leave the picker running.
        assertFalse(turn(picker).isFinishing());
    }
}
