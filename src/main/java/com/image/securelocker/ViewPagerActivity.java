/*
 * Shows the locked items of one folder, or the root image list when no folder name is passed, as
 * swipeable full-screen pages, and lets the user share, move, delete or restore the current one.
 * The pager reads the same list object the application holds. Move, delete and unlock each first
 * take the item out of that list on the UI thread through removeFromAdapter, then do the file and
 * database work in an AsyncTask's background step, then set the adapter again and refresh the
 * "n/total" subtitle. Dialog fragments reach back to the activity through a weak reference that is
 * set before show(). A banner ad may be loaded into whichever ad holder the layout provides.
 */
package com.image.securelocker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

public class ViewPagerActivity extends BaseActivity{

    /**
     * Bundle key under which onSaveInstanceState stores the HackyViewPager lock state.
     */
    private static final String ISLOCKED_ARG = "isLocked";
    Toolbar toolbar;
    /**
     * Folder name from the intent. Empty or null selects the root list, and this changes which
     * application lists removeFromAdapter edits and which move targets FolderSelection offers.
     */
    String folder;
    SamplePagerAdapter mAdapter;
    private ViewPager mViewPager;
    DBManager mDbManager;
    ProgressDialog mProgressDialog;
    View mFAB;
    /**
     * The list the pager shows. It is assigned, not copied, from the application (a folder's
     * mLockedItems or mLockedImages), so removing from it edits the application's data directly.
     * It stays null when no folder matches the name, and the adapter then reports 0 pages.
     */
    ArrayList<LockedItem> mItems = null;
    ILApplication mApplication;
    AdView mAdView;
    LinearLayout mAdHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        init();
    }

    private void init() {
        mViewPager = findViewById(R.id.view_pager);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mFAB = findViewById(R.id.fab);
        mDbManager = new DBManager(this);
        mApplication = (ILApplication) getApplication();
        // -1 when the intent carries no "position" extra.
        int index = getIntent().getIntExtra("position", -1);
        folder = getIntent().getStringExtra("folder");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!TextUtils.isEmpty(folder)) {
            getSupportActionBar().setTitle(folder);
            // The first folder whose name equals the extra supplies the list; later duplicates are
            // ignored.
            for (LockedItem item : mApplication.mLockedFolders) {
                if (TextUtils.equals(item.name, folder)) {
                    mItems = item.mLockedItems;
                    break;
                }
            }
        } else {
            mItems = mApplication.mLockedImages;
        }
        mAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(mAdapter);
        // The jump comes after setAdapter so the pager has pages to move to, and it runs without
        // animation. The page listener is added afterwards, so this jump triggers no
        // onPageSelected; the updateSubtitle call further down covers the starting page.
        mViewPager.setCurrentItem(index, false);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateSubtitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmUnLock dialog = new ConfirmUnLock();
                // The fragment keeps only a weak reference to the activity. The field is not saved
                // with the fragment, so after recreation mActivity is null and onCreateDialog
                // falls back to the default dialog.
                dialog.mActivity = new WeakReference<>(ViewPagerActivity.this);
                dialog.show(getSupportFragmentManager(), "");
            }
        });

        updateSubtitle();
        // A layout has either ad_holder or ad_holder_big; loadAd picks BANNER or FULL_BANNER with
        // the same test.
        mAdHolder = findViewById(R.id.ad_holder);
        if(mAdHolder==null) {
            mAdHolder = findViewById(R.id.ad_holder_big);
        }
        loadInhouseAd(mAdHolder);
        // mAdView stays null when no banner is allowed, which is why the lifecycle methods below
        // check it before forwarding.
        if (canLoadBanner(ADMOB))
            loadAd();
    }
    @Override
    protected void onPause() {
        if(mAdView!=null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(mAdView!=null)
            mAdView.resume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if(mAdView!=null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled case breaks out and still returns the superclass result.
        switch(item.getItemId()){
            case R.id.action_move:{
                FolderSelection dialog = new FolderSelection();
                dialog.mActivity = new WeakReference<>(ViewPagerActivity.this);
                dialog.show(getSupportFragmentManager(), "");
                break;
            }
            case R.id.action_delete:{
                ConfirmDelete dialog = new ConfirmDelete();
                dialog.mActivity = new WeakReference<>(ViewPagerActivity.this);
                dialog.show(getSupportFragmentManager(), "");
                break;
            }
            case R.id.action_share:{
                final int position = mViewPager.getCurrentItem();
                // Checking against getCount means an empty list, or a null mItems with count 0,
                // gives null, and nothing is shared.
                final LockedItem li = position < mAdapter.getCount() ? mItems.get(position) : null;
                if(li != null){
                    mProgressDialog.setMessage(getString(R.string.please_wait));
                    mProgressDialog.setCancelable(false);
                    // The dialog cannot be cancelled while the copy runs; it stays up until the
                    // worker thread posts the dismiss.
                    mProgressDialog.show();

                    (new Thread(){
                        public void run(){
                            // The copy runs on a plain thread so file I/O stays off the UI thread;
                            // the dismiss below must go through runOnUiThread because views may
                            // only be touched there.
                            String tempPath = moveToTempLocation(li.path);
                            if(!TextUtils.isEmpty(tempPath)){
                                shareImage(tempPath);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                }
                            });
                            super.run();
                        }
                    }).start();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void startDeleteTask() {
        (new DeleteTask()).execute();
    }

    /**
     * Removes the current page's item from mItems and from the application lists, and returns it.
     * Returns null when the list is empty or the current index is past its end. The tasks call it
     * on the UI thread, before their background work, so the pager's list never changes under it.
     */
    private LockedItem removeFromAdapter() {
        int position = mViewPager.getCurrentItem();
        if (mAdapter.getCount() <= 0 || position >= mAdapter.getCount()) {
            return null;
        }
        // Since mItems is the application's own list object, this removal already edits either
        // mLockedImages or the folder's mLockedItems.
        final LockedItem item = mItems.remove(position);
        // runOnUiThread runs at once when called from the UI thread, as it is from onPreExecute.
        // The notify must follow the list change, or ViewPager throws when it sees the count
        // change without it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
        if (TextUtils.isEmpty(folder)) {
            mApplication.mLockedImages.remove(item);
            // mLockedItems holds folders and images together (see the rebuild in moveToFolder), so
            // the match is by path. The break is needed because removing inside a for-each and
            // then continuing would throw ConcurrentModificationException.
            for (LockedItem li : mApplication.mLockedItems) {
                if(TextUtils.equals(li.path, item.path)){
                    mApplication.mLockedItems.remove(li);
                    break;
                }
            }
        } else {
            // For a folder, that folder's mLockedItems is the same object as mItems.
            for (LockedItem li : mApplication.mLockedFolders) {
                if (TextUtils.equals(li.name, folder)) {
                    li.mLockedItems.remove(item);
                    break;
                }
            }
        }
        return item;
    }
    /**
     * Drops the item, taken from memory by removeFromAdapter, then its database row, its
     * mImageMap entry and finally the file on disk. A null item (nothing to delete) is skipped.
     */
    private void deleteCurrentItem(LockedItem item) {
        if (item == null)
            return;
        // removeFromAdapter normally took the item out already, so this check usually finds
        // nothing.
        if(mItems.contains(item)){
            mItems.remove(item);
        }
        // Called from doInBackground, so the notify is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
        // The database row and the mImageMap entry are dropped before the file itself is deleted.
        mDbManager.deleteFile(item.path);
        mApplication.mImageMap.remove(item.path);
        new File(item.path).delete();
    }

    private void updateSubtitle(){
        if(mItems!=null){
            int size = mItems.size();
            int position = mViewPager.getCurrentItem();
            // The index is zero-based and shown one-based: page index 2 of 5 items shows "3/5".
            toolbar.setSubtitle((position+1) + "/" + size);
        }else{
            toolbar.setSubtitle("0/0");
        }

    }

    /**
     * Takes the current item in onPreExecute and moves it to the folder passed to execute in the
     * background. On completion it closes the activity when no pages are left.
     */
    class MoveTask extends AsyncTask<String, Void, Void>{

        LockedItem mItem;

        @Override
        protected void onPreExecute() {
            mItem = removeFromAdapter();
        }

        @Override
        protected Void doInBackground(String... folders) {
            // mItem is null when the list was empty; moveToFolder then returns at once.
            moveToFolder(mItem, folders[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Toast.makeText(ViewPagerActivity.this, getString(R.string.image_moved_notiifcation), Toast.LENGTH_SHORT).show();
            if(mAdapter.getCount()==0){
                finish();
            }else{
                // The adapter keeps the default getItemPosition, so notifyDataSetChanged leaves
                // existing pages in place. Setting the adapter again rebuilds all pages from the
                // shortened list and returns the pager to the first page.
                mViewPager.setAdapter(mAdapter);
                updateSubtitle();
            }
            super.onPostExecute(aVoid);
        }

    }

    /**
     * Same flow as MoveTask, with deleteCurrentItem as the background step and no folder argument.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void>{

        LockedItem mItem;

        @Override
        protected void onPreExecute() {
            mItem = removeFromAdapter();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A null mItem, from an empty list, makes deleteCurrentItem return at once.
            deleteCurrentItem(mItem);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Toast.makeText(ViewPagerActivity.this, getString(R.string.image_deleted_notiifcation), Toast.LENGTH_SHORT).show();
            if(mAdapter.getCount()==0){
                finish();
            }
            mViewPager.setAdapter(mAdapter);
            updateSubtitle();
            super.onPostExecute(aVoid);
        }

    }

    /**
     * Copies the locked file into a "share" folder under the app's private files directory, named
     * by Utils.reverseFileExtension, and returns the copy's absolute path for shareImage.
     */
    private String moveToTempLocation(String src) {
        File dir = new File(getFilesDir().getAbsolutePath(), "share");
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }
        File srcFile = new File(src);
        File dest;
        String outputPath = null;
        if (src != null) {
            dest = new File(dir, Utils.reverseFileExtension(srcFile.getName()));
            Utils.copyFile(srcFile, dest);
            outputPath = dest.getAbsolutePath();
        }
        return outputPath;
    }
    private void showMessage(final String message) {
        MessageDialog dialog = new MessageDialog();
        dialog.mActivity = new WeakReference<ViewPagerActivity>(ViewPagerActivity.this);
    }

    /**
     * The content URI uses the package name as the FileProvider authority, and the read-grant flag
     * lets the receiving app open it. When no app handles ACTION_SEND, the exception is only
     * printed.
     */
    private void shareImage(String tempPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri uri = FileProvider.getUriForFile(ViewPagerActivity.this, getPackageName(), new File(tempPath));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void playVideo(){
        LockedItem item = mItems.get(mViewPager.getCurrentItem());
        // The MIME type comes from the path after Utils.reverseFileExtension, the same name
        // transform applied when sharing and restoring.
        String ext = Utils.reverseFileExtension(item.path);
        String mimeType = Utils.getMimeType(ext);
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A file:// URI may not leave the app (FileUriExposedException): the player gets a
            // content URI from the FileProvider, with leave to read it.
            Uri uri = FileProvider.getUriForFile(ViewPagerActivity.this, getPackageName(), new File(item.path));
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }catch (ActivityNotFoundException ex){
            Toast.makeText(ViewPagerActivity.this, "Failed to open file...", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_image, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a fresh view for each position and never reuses views. isViewFromObject compares by
     * identity because instantiateItem returns the view itself as the page key. getItemPosition is
     * not overridden, so after a list change callers set the adapter again.
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            View view = null;
            LockedItem item = mItems.get(position);
            // item type 2 is a video
            if(item.itemType == 2) {
                // Video pages show a thumbnail, loaded by ProcessGalleryFile, in the
                // pager_item_image layout; a tap hands the file to an external player through
                // playVideo.
                view = getLayoutInflater().inflate(R.layout.pager_item_image, null);
                ImageView imageView = view.findViewById(R.id.image_indicator);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVideo();
                    }
                });
                new ProcessGalleryFile(imageView, null, item.path, MediaType.VIDEO).execute();
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            else {
                PhotoView photoView = new PhotoView(container.getContext());
                Glide.with(getApplicationContext()).load("file://"+mItems.get(position).path).into(photoView);
                view = photoView;
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view that instantiateItem returned for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Asks before deleting. The positive button starts DeleteTask on the activity. With no
     * activity reference, the default DialogFragment dialog is used instead.
     */
    public static class ConfirmDelete extends DialogFragment {
        WeakReference<ViewPagerActivity> mActivity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ViewPagerActivity activity = mActivity == null ? null : mActivity.get();
            if(activity!=null){
                String msg = getString(R.string.confirm_delete);
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(msg)
                        .setTitle(R.string.confirm_delete_title)
                        .setPositiveButton(R.string.confirm_delete_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The weak reference is read again at click time rather than
                                // reusing the activity captured above.
                                mActivity.get().startDeleteTask();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                // Create the AlertDialog object and return it
                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Asks before restoring the current item to the gallery. The positive button runs unlockImage,
     * which starts UnlockTask.
     */
    public static class ConfirmUnLock extends DialogFragment {
        WeakReference<ViewPagerActivity> mActivity;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ViewPagerActivity activity = mActivity == null ? null : mActivity.get();
            if (activity != null) {
                String msg = getString(R.string.confirm_unlock);
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(msg)
                        .setTitle(R.string.confirm_unlock_title)
                        .setPositiveButton(R.string.confirm_unlock_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mActivity.get().unlockImage();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                // Create the AlertDialog object and return it
                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Lists move destinations. At the root it lists every folder. Inside a folder it lists "."
     * (the root) first, then every other folder. For example, folders A, B, C while viewing B
     * gives [".", "A", "C"]. In the folder case the array is cut to the names it holds, so it
     * also fits when the current folder is not in mLockedFolders.
     */
    public static class FolderSelection extends DialogFragment {
        WeakReference<ViewPagerActivity> mActivity;
        String[] folders;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ViewPagerActivity activity = mActivity == null ? null : mActivity.get();
            if (activity != null) {
                ArrayList<LockedItem> lockedFolders = activity.mApplication.mLockedFolders;
                // Sized for the root case; the folder case below replaces the array with one extra
                // slot for ".".
                folders = new String[lockedFolders.size()];
                if (TextUtils.isEmpty(activity.folder)) {
                    for (int i = 0; i < lockedFolders.size(); i++) {
                        folders[i] = lockedFolders.get(i).name;
                    }
                } else {
                    folders = new String[lockedFolders.size() + 1];
                    folders[0] = ".";
                    int index = 1;
                    for (int i = 0; i < lockedFolders.size(); i++) {
                        if (!TextUtils.equals(lockedFolders.get(i).name, activity.folder)) {
                            folders[index] = lockedFolders.get(i).name;
                            index++;
                        }
                    }
                    // index is the count of names written, so the array is cut to exactly those
                    // names.
                    folders = Arrays.copyOf(folders, index);
                }
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                builder.setAdapter(activity.getAdapter(folders), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes the same array the adapter displays, so the tapped
                                // row maps to its folder name.
                                mActivity.get().startMoveTask(folders[which]);
                            }
                        })
                        .setTitle(R.string.select_folder)
                        .setPositiveButton(android.R.string.cancel, null);
                // Create the AlertDialog object and return it
                return builder.create();
            }

            return super.onCreateDialog(savedInstanceState);
        }
    }
    /**
     * Shows the message and title fields with a single OK button.
     */
    public static class MessageDialog extends DialogFragment {

        WeakReference<ViewPagerActivity> mActivity;
        String message;
        String title;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ViewPagerActivity activity = mActivity.get();
            if (activity != null) {
                String msg = getString(R.string.delete_nonempty);
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(this.message)
                        .setTitle(this.title)
                        .setPositiveButton(android.R.string.ok, null);
                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Inside this class, mItems means the folder-name array, which hides the activity's list of
     * the same name.
     */
    class FolderAdapter extends BaseAdapter{
        String[] mItems;
        FolderAdapter(String[] items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; the folder dialog's click handler uses only the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rView = convertView;
            // A recycled row view is reused; a row is inflated only when none is given.
            if (rView == null) {
                rView = getLayoutInflater().inflate(R.layout.option_list_item, null);
            }
            TextView textView = rView.findViewById(R.id.option);
            textView.setText(mItems[position]);
            return rView;
        }
    }

    public FolderAdapter getAdapter(String[] folders){
        return new FolderAdapter(folders);
    }

    /**
     * Starts MoveTask with the chosen name, either "." or a folder name.
     */
    private void startMoveTask(String folder){
        (new MoveTask()).execute(folder);
    }

    /**
     * Moves the item, taken out of this list by removeFromAdapter, into destination. "." means
     * the root image folder; any other name is a subfolder of it. A null item is skipped.
     */
    private void moveToFolder(LockedItem imageItem, String destination) {
        if (imageItem == null)
            return;
        String dstName = imageItem.name;
        String src = imageItem.path;

        File srcFile = new File(src);
        File destFile = null;

        // The root image folder, used as is for "." and as the parent of any named folder.
        File destFolder = Utils.getImageFolder();
        if (!TextUtils.equals(".", destination)) {
            destFolder = new File(destFolder, destination);
        }
        Utils.log("ABCD", "dest folder: " + destFolder.getAbsolutePath() + " name : " + dstName +
                " old: " + imageItem.name + " path: " + imageItem.path);
        destFile = new File(destFolder, dstName);
        // On a name clash, the new name is a random UUID plus the name's extension, if it has one.
        // For example, "photo.v2.jpg" becomes "<uuid>.jpg".
        if (destFile.exists()) {
            String ext = Utils.getFileExtension(dstName);
            dstName = UUID.randomUUID().toString() + (TextUtils.isEmpty(ext) ? "" : "." + ext);
            destFile = new File(destFolder, dstName);
        }
        Utils.copyFile(srcFile, destFile);

        // A sidecar thumbnail with the "thmb" extension moves with the file and is renamed to
        // match the destination name.
        File oldThumb = new File(Utils.changeFileExtension(srcFile.getAbsolutePath(), "thmb"));
        if (oldThumb.exists()) {
            Utils.copyFile(oldThumb, new File(Utils.changeFileExtension(destFile.getAbsolutePath(), "thmb")));
            oldThumb.delete();
        }

        // The source is deleted only after the copy, and only then is the database path updated.
        srcFile.delete();
        mDbManager.moveFile(imageItem.path, destFile.getAbsolutePath());

        // The mImageMap value is carried from the old path to the new one.
        String key = mApplication.mImageMap.remove(imageItem.path);
        mApplication.mImageMap.put(destFile.getAbsolutePath(), key);
        // The same LockedItem object is updated in place and then added to its new list.
        imageItem.name = destFile.getName();
        imageItem.path = destFile.getAbsolutePath();
        imageItem.time = destFile.lastModified();

        if (!TextUtils.equals(".", destination)) {
            for (LockedItem item : mApplication.mLockedFolders) {
                if (TextUtils.equals(item.name, destination)) {
                    // Added at the front of the destination folder's list. When no folder has that
                    // name, the item is added to no list.
                    item.mLockedItems.add(0, imageItem);
                    break;
                }
            }
        } else {
            mApplication.mLockedImages.add(0, imageItem);
            // mLockedItems is rebuilt as all folders followed by all root images. For example,
            // folders F1, F2 and images I1, I2 give [F1, F2, I1, I2].
            mApplication.mLockedItems.clear();
            mApplication.mLockedItems.addAll(mApplication.mLockedImages);
            mApplication.mLockedItems.addAll(0, mApplication.mLockedFolders);
        }
    }


    private void toggleViewPagerScrolling() {
        // Only a HackyViewPager can lock; a plain ViewPager is left unchanged.
        if (isViewPagerActive()) {
            ((HackyViewPager) mViewPager).toggleLock();
        }
    }
    private void toggleLockBtnTitle() {
        if (isViewPagerActive()) {
            ((HackyViewPager) mViewPager).isLocked();
        }
    }

    private boolean isViewPagerActive() {
        return (mViewPager != null && mViewPager instanceof HackyViewPager);
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (isViewPagerActive()) {
            // The lock state is saved only when the pager is a HackyViewPager.
            outState.putBoolean(ISLOCKED_ARG, ((HackyViewPager) mViewPager).isLocked());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the current item to the public Pictures directory and returns the new path for the
     * toast, or null when there was no item.
     */
    class UnlockTask extends AsyncTask<Void, Void, String> {

        int mEarlierPosition;
        LockedItem mItem;
        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            mProgressDialog.setMessage(getString(R.string.unhiding_files));
            mProgressDialog.setCancelable(false);
            // The index is stored before removal. After the adapter is set again the pager returns
            // to it, and that index now shows the item that followed the restored one.
            mEarlierPosition = mViewPager.getCurrentItem();
            mItem = removeFromAdapter();
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Void... voids) {
            String path = "";
            LockedItem item = mItem;
            if (item == null)
                return null;
            path = item.path;
            Utils.log("ABCD", "from: " + path + " to: ");
            File file = new File(path);
            String lastPath = "";
            // always restoring to the gallery instead of the original location
            if (TextUtils.isEmpty(lastPath)) {
                // The restored file goes to the top level of the public Pictures directory, named
                // by Utils.reverseFileExtension.
                lastPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + Utils.reverseFileExtension(file.getName());
                Utils.log("ABCD", "too : " + lastPath);
            }
            // A file of that name already in Pictures is kept: the restored one gets a new name.
            File dest = new File(lastPath);
            if (dest.exists()) {
                // The clash name keeps the original name behind a UUID and a hyphen. For example,
                // "a.jpg" becomes "<uuid>-a.jpg".
                lastPath = new File(dest.getParentFile(), UUID.randomUUID() + "-" + dest.getName()).getAbsolutePath();
            }
            Utils.copyFile(file, new File(lastPath));
            // The locked copy is deleted only after copying.
            file.delete();
            String[] paths = {item.path, lastPath};
            // Both the old and the new path are passed to the media scanner, so the media store
            // picks up the restored file.
            MediaScannerConnection.scanFile(ViewPagerActivity.this, paths, null, null);
            return lastPath;
        }

        @Override
        protected void onPostExecute(String path) {
            mProgressDialog.dismiss();
            if (path != null) {
                Toast out = Toast.makeText(ViewPagerActivity.this, getString(R.string.image_unlocked_notiifcation)+"\n\n"+path, Toast.LENGTH_SHORT);
                // The toast is placed just below the toolbar, offset 20 pixels.
                out.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, toolbar.getHeight() +20);
                out.show();
            }
            if(mAdapter.getCount()==0){
                finish();
            }
            else {
                mViewPager.setAdapter(mAdapter);
                // The pager limits an index past the new end to its last page, so restoring the
                // last item shows the new last item.
                mViewPager.setCurrentItem(mEarlierPosition);
                updateSubtitle();
            }
            super.onPostExecute(path);
        }
    }

    private void unlockImage() {
        (new UnlockTask()).execute();
    }

    private void loadAd(){
        mAdView = new AdView(this);
        // ad_holder, the smaller holder, gets a BANNER; otherwise the layout has ad_holder_big and
        // gets a FULL_BANNER.
        if(findViewById(R.id.ad_holder)!=null) {
            mAdView.setAdSize(AdSize.BANNER);
        }else{
            mAdView.setAdSize(AdSize.FULL_BANNER);
        }
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                // Whatever the holder showed, such as the in-house ad, is replaced by the banner.
                mAdHolder.removeAllViews();
                mAdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mAdHolder.addView(mAdView);
                // Loaded banners are counted under ADMOB.
                incrementAdCount(ADMOB);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if(mAdHolder!=null){
                    // On failure the whole holder is hidden, including any in-house ad placed in
                    // it earlier.
                    mAdHolder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLeftApplication() {
                // Clicks and leaving the app are recorded under ADMOB, the same key
                // canLoadBanner checks.
                markAdClickTime(ADMOB);
                super.onAdLeftApplication();
            }

            @Override
            public void onAdClicked() {
                markAdClickTime(ADMOB);
                super.onAdClicked();
            }
        });
        mAdView.loadAd(adRequest);
    }

}
