/*
 * Each test works on a lock store written straight to disk. It holds a folder Trip with its own
 * y.gpj, and at the root y.gpj with its y.thmb thumbnail and z.4pm; the two root items are mapped
 * back to DCIM paths in the database. Tests open the main grid or a viewer on it, act through menu
 * items, the button and dialogs, and check files, mappings, the application's lists and toasts.
 * Background work is either waited for with waitFor or held back with holdBackgroundWork. The last
 * two tests cover the banner holder and the daily and after-click limits on banners.
 */
package com.image.securelocker;

import static com.image.securelocker.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** The main grid, the viewer and what it does to an item, and the banners. */
@RunWith(RobolectricTestRunner.class)
public class LockedItemsTest {

    File mStore, mTrip, mPhoto, mThumb, mVideo, mTripPhoto;

    /**
     * Each file holds its own name as bytes, so a test can tell files apart by reading them back.
     */
    private static File write(File file, long modified) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(file.getName().getBytes());
        }
        file.setLastModified(modified);
        return file;
    }

    @Before
    public void setUp() throws IOException {
        setUpDevice();
        grantStorage();
        mStore = Utils.getImageFolder();
        mTrip = new File(mStore, "Trip");
        // Trip already has a y.gpj, so moving the root y.gpj into it has to pick another name.
        mTripPhoto = write(new File(mTrip, "y.gpj"), 4000000);
        mPhoto = write(new File(mStore, "y.gpj"), 3000000);
        // The thumbnail shares the stem of y.gpj, and the move test expects it to travel with its
        // item.
        mThumb = write(new File(mStore, "y.thmb"), 3000000);
        mVideo = write(new File(mStore, "z.4pm"), 2000000);
        DBManager db = new DBManager(app());
        // Only the root items get mappings; Trip's y.gpj has none. addMapping takes the original
        // path first and the locked path second.
        db.addMapping("/sdcard/DCIM/y.jpg", mPhoto.getPath());
        db.addMapping("/sdcard/DCIM/z.mp4", mVideo.getPath());
    }

    private static GridView grid(LockedItemsListActivity main) {
        return main.findViewById(R.id.icons_grid);
    }

    /** Opens the main screen and taps the grid's tile at that position. */
    private ViewPagerActivity openItem(int position) {
        LockedItemsListActivity main = start(new Intent(app(), LockedItemsListActivity.class));
        grid(main).performItemClick(null, position, 0);
        return next(main);
    }

    private static String subtitle(ViewPagerActivity viewer) {
        return String.valueOf(viewer.toolbar.getSubtitle());
    }

    @Test
    public void gridListsFoldersThenItemsAndOpensThem() {
        LockedItemsListActivity main = start(new Intent(app(), LockedItemsListActivity.class));
        GridView grid = grid(main);
        // There are three tiles: the Trip folder first, then y.gpj and z.4pm. The thumbnail gets
        // no tile.
        assertEquals(3, grid.getAdapter().getCount());
        View folder = grid.getAdapter().getView(0, null, grid);
        assertEquals("Trip", ((TextView) folder.findViewById(R.id.folder_name)).getText().toString());
        assertEquals("(1)", ((TextView) folder.findViewById(R.id.image_count)).getText().toString());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.folder_name).getVisibility());
        assertEquals(2, main.mApplication.mLockedItems.get(2).itemType);

        grid.performItemClick(null, 2, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Grid position 2 becomes viewer position 1, because the folder tile before it is not
        // counted. The empty folder name means the root.
        assertEquals(1, intent.getIntExtra("position", -1));
        assertEquals("", intent.getStringExtra("folder"));

        // Tapping a folder opens it in the same grid, which then holds Trip's single y.gpj.
        grid.performItemClick(null, 0, 0);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("position", -1));
        assertEquals("Trip", intent.getStringExtra("folder"));
        // Back leaves the folder for the root instead of closing the screen.
        main.onBackPressed();
        assertEquals(3, grid.getAdapter().getCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void viewerShowsOnePagePerItemAndPlaysAVideoPageWhenTapped() {
        // Grid position 1 is y.gpj, the first of the two root items, so the viewer shows 1/2.
        ViewPagerActivity viewer = openItem(1);
        assertEquals("1/2", subtitle(viewer));
        ViewGroup pager = viewer.findViewById(R.id.view_pager);
        assertEquals(2, pager.getChildCount());
        assertTrue(pager.getChildAt(0) instanceof PhotoView);
        ((androidx.viewpager.widget.ViewPager) pager).setCurrentItem(1);
        assertEquals("2/2", subtitle(viewer));
        // Tapping the video page's indicator sends the locked file out through this app's content
        // URI with a read grant. The type video/mp4 is what the MIME table gives for mp4, not for
        // the stored .4pm name.
        pager.getChildAt(1).findViewById(R.id.image_indicator).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(Uri.parse("content://com.image.securelocker/locked/z.4pm"), play.getData());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void viewerDialogsSurviveTurningTheDevice() {
        LockedItemsListActivity main = start(new Intent(app(), LockedItemsListActivity.class));
        grid(main).performItemClick(null, 1, 0);
        ActivityController<ViewPagerActivity> viewer = controller(shadowOf(main).getNextStartedActivity());
        // Each dialog is opened, left unanswered, and then the screen is turned: first the unlock
        // question from the button, then delete, then move.
        viewer.get().findViewById(R.id.fab).performClick();
        idle();
        shadowOf(turn(viewer)).clickMenuItem(R.id.action_delete);
        idle();
        shadowOf(turn(viewer)).clickMenuItem(R.id.action_move);
        idle();
        // After three turns with dialogs up, the viewer is still on its first page of two.
        assertEquals("1/2", subtitle(turn(viewer)));
    }

    @Test
    public void unlockPutsTheItemBackIntoPicturesUnderItsRealName() {
        ViewPagerActivity viewer = openItem(1);
        viewer.findViewById(R.id.fab).performClick();
        idle();
        confirm();
        // The file goes to the public Pictures folder under the name from its mapping, y.jpg, not
        // under the stored y.gpj name.
        File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "y.jpg");
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(restored.getPath()));
        assertTrue(restored.exists());
        assertFalse(mPhoto.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(restored.getPath()));
        assertEquals("1/1", subtitle(viewer));
    }

    @Test
    public void unlockKeepsAPictureOfTheSameName() throws IOException {
        // A Pictures/y.jpg already exists, holding its own name as content.
        File mine = write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "y.jpg"), 1000);
        ViewPagerActivity viewer = openItem(1);
        viewer.findViewById(R.id.fab).performClick();
        idle();
        confirm();
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast's second paragraph is the path the item was restored to.
        File restored = new File(ShadowToast.getTextOfLatestToast().split("\n\n")[1]);
        // The old file still holds "y.jpg", and the restored one holds "y.gpj", which is the
        // content of the locked file.
        assertEquals("y.jpg", new String(Files.readAllBytes(mine.toPath())));
        assertTrue(restored.getName().endsWith("-y.jpg"));
        assertEquals("y.gpj", new String(Files.readAllBytes(restored.toPath())));
    }

    @Test
    public void deleteTakesThePageOutBeforeItsBackgroundWork() throws Exception {
        ViewPagerActivity viewer = openItem(1);
        List<Runnable> background = holdBackgroundWork();
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        idle();
        confirm();
        // The held task runs and finishes on a thread of its own, so its result waits on the main
        // looper and is not yet handled.
        Thread worker = new Thread(background.get(0));
        worker.start();
        worker.join();
        // a layout pass of the pager before the UI thread hears from the worker
        View pager = viewer.findViewById(R.id.view_pager);
        pager.forceLayout();
        // The pager is measured at its current size. ViewPager checks during this pass that its
        // adapter count matches the count it was last told of, so the pass fails if the item list
        // changed behind the pager's back.
        pager.measure(View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pager.getHeight(), View.MeasureSpec.EXACTLY));
        idle();
        assertEquals("1/1", subtitle(viewer));
        assertFalse(mPhoto.exists());
    }

    @Test
    public void deleteRemovesFileRowAndMapEntryAndTheGridShowsItAfterTheViewer() {
        // The activity is built directly to keep the controller, so the main screen can be paused,
        // stopped and later resumed as when the viewer covers it.
        ActivityController<LockedItemsListActivity> main =
                Robolectric.buildActivity(LockedItemsListActivity.class).setup();
        grid(main.get()).performItemClick(null, 1, 0);
        ViewPagerActivity viewer = next(main.get());
        main.pause().stop();
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        idle();
        confirm();
        // The delete reports with one toast once its background work is done.
        waitFor("the delete", () -> ShadowToast.shownToastCount() == 1);
        assertNull(viewer.mApplication.mImageMap.get(mPhoto.getPath()));
        assertNull(new DBManager(app()).loadMappings(true).get(mPhoto.getPath()));
        assertEquals("/sdcard/DCIM/z.mp4", viewer.mApplication.mImageMap.get(mVideo.getPath()));
        viewer.finish();
        // Back on the main screen the grid must be read again, giving Trip and z.4pm, both laid
        // out as children.
        main.start().resume();
        idle();
        assertEquals(2, grid(main.get()).getAdapter().getCount());
        assertEquals(2, grid(main.get()).getChildCount());
    }

    /**
     * Option indexes come from the move dialog's list: from the root, 0 is Trip; from Trip, 0 is
     * the root.
     */
    private static void moveTo(ViewPagerActivity viewer, int option) {
        shadowOf(viewer).clickMenuItem(R.id.action_move);
        idle();
        ListView options = ((androidx.appcompat.app.AlertDialog) dialog()).getListView();
        options.performItemClick(null, option, 0);
        idle();
    }

    @Test
    public void moveToAFolderWithAClashAndBackToTheRoot() {
        ViewPagerActivity viewer = openItem(1);
        moveTo(viewer, 0);
        waitFor("the move", () -> ShadowToast.shownToastCount() == 1);
        LockedItem trip = viewer.mApplication.mLockedFolders.get(0);
        // Trip now holds its own y.gpj and the moved item, with the moved one first.
        assertEquals(2, trip.mLockedItems.size());
        File moved = new File(trip.mLockedItems.get(0).path);
        assertEquals(mTrip, moved.getParentFile());
        // The clash makes the moved file take another name, still ending in .gpj.
        assertTrue(moved.getName().endsWith(".gpj") && !moved.getName().equals("y.gpj"));
        assertTrue(mTripPhoto.exists() && moved.exists());
        // The thumbnail moves too, renamed to the new stem with the thmb extension.
        assertFalse(mThumb.exists());
        assertTrue(new File(Utils.changeFileExtension(moved.getPath(), "thmb")).exists());
        // The mapping follows the file to its new path.
        assertEquals("/sdcard/DCIM/y.jpg", new DBManager(app()).loadMappings(true).get(moved.getPath()));
        assertEquals("1/1", subtitle(viewer));

        // This opens the viewer inside Trip on the moved item, which is at index 0 there.
        Intent intent = new Intent(app(), ViewPagerActivity.class).putExtra("position", 0).putExtra("folder", "Trip");
        ViewPagerActivity inTrip = start(intent);
        moveTo(inTrip, 0);
        File back = new File(mStore, moved.getName());
        waitFor("the move back", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("/sdcard/DCIM/y.jpg", new DBManager(app()).loadMappings(true).get(back.getPath()));
        // The root list holds the folder tile, then the files: Trip, the moved-back item and
        // z.4pm, so the moved item sits at index 1.
        assertEquals(3, inTrip.mApplication.mLockedItems.size());
        assertEquals(back.getPath(), inTrip.mApplication.mLockedItems.get(1).path);
    }

    @Test
    public void shareCopiesUnderTheRealNameAndSendsAFileProviderUri() {
        ViewPagerActivity viewer = openItem(1);
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        // The copy is made in the background, so the test waits for the send intent.
        waitFor("the share", () -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent send = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Both the copy and the URI use the name from the mapping, y.jpg, under the share path of
        // the app's files folder.
        assertEquals(Uri.parse("content://com.image.securelocker/share/y.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(viewer.getFilesDir(), "share/y.jpg").exists());
    }

    @Test
    public void adStandInFailsAndHidesTheHolderUntilThrottledThenTheInHouseBannerShows() {
        ViewPagerActivity viewer = openItem(1);
        assertEquals(View.GONE, viewer.findViewById(R.id.ad_holder).getVisibility());

        // A click five minutes ago is within the twenty-minute wait, so banners for that key are
        // held back and the in-house banner fills the holder instead.
        app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putLong("admob_lastClick", System.currentTimeMillis() - 5 * 60 * 1000).commit();
        viewer = openItem(1);
        ViewGroup holder = viewer.findViewById(R.id.ad_holder);
        assertEquals(View.VISIBLE, holder.getVisibility());
        holder.getChildAt(0).performClick();
        // Tapping the in-house banner opens a store page with ACTION_VIEW.
        Intent store = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=tictactoe.free.multiplayer", store.getDataString());
    }

    @Test
    public void bannerIsAllowedUnderTenADayAndTwentyMinutesAfterAClick() {
        BaseActivity base = start(new Intent(app(), LockedItemsListActivity.class));
        assertTrue(base.canLoadBanner("admob"));
        // Nine loads keep the count under ten; the tenth load blocks further banners.
        for (int i = 0; i < 9; i++) {
            base.incrementAdCount("admob");
        }
        assertTrue(base.canLoadBanner("admob"));
        base.incrementAdCount("admob");
        assertFalse(base.canLoadBanner("admob"));
        // A stored day of -1 never matches today, so the count starts over for the new day.
        base.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("admob_day", -1).commit();
        assertTrue(base.canLoadBanner("admob"));
        // A click blocks banners until twenty minutes have passed, and a click 21 minutes ago is
        // enough.
        base.markAdClickTime("admob");
        assertFalse(base.canLoadBanner("admob"));
        base.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putLong("admob_lastClick", System.currentTimeMillis() - 21 * 60 * 1000).commit();
        assertTrue(base.canLoadBanner("admob"));
    }
}
