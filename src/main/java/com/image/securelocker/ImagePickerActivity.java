/*
 * Screen that shows one album's media from the application's mPhotoMap in a grid and lets the user
 * pick items by path. Tapping a cell toggles its path in mSelectedItems, and the menu selects or
 * clears all; each change refreshes the grid and the toolbar's selected/total count. The floating
 * button shows an error dialog when nothing is chosen, or a confirm dialog whose positive button
 * returns the chosen paths to the caller as a "files" string array with RESULT_OK. Both dialogs
 * reach the activity through weak references.
 */
package com.image.securelocker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends BaseActivity {

	GridView mGridView;
	List<MediaObject> mImages;
	ImageAdapter mImageAdapter;
	ILApplication mApplication;
	String mBucket;
	long mBucketId;
	Toolbar mToolbar;
	/**
	 * Selected paths in the order they were picked; the grid shows each item's 1-based position in
	 * this list.
	 */
	ArrayList<String> mSelectedItems = new ArrayList<String>();
	FloatingActionButton fab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_picker_main);
		
		init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_image_select, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		
		case R.id.action_select_all:
		{
			// Select all replaces the selection with every path in grid order; with no album
			// loaded it does nothing.
			if (mImages != null){
				mSelectedItems.clear();
				for (MediaObject o : mImages){
					mSelectedItems.add(o.path);	
				}
				
				mImageAdapter.notifyDataSetChanged();
				updateSelCount();
			}
		}
		break;
		case R.id.action_deselect:
		{
			mSelectedItems.clear();
			
			mImageAdapter.notifyDataSetChanged();
			updateSelCount();
		}
		break;
		
		
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void init(){
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty selection gets the error dialog instead of the confirmation.
				if (mSelectedItems.size() == 0){
					showSelectImageMessage();
				}else{
					ConfirmLock dialog = new ConfirmLock();
					dialog.mActivity = new WeakReference<>(ImagePickerActivity.this);
					dialog.show(getFragmentManager(), "");
				}
			}
		});
		
		
		mApplication= (ILApplication)getApplication();
		mGridView = findViewById(R.id.icons_grid);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MediaObject image = mImages.get(position);
				if (mSelectedItems.contains(image.path)){
					mSelectedItems.remove(image.path);
				}else{
					mSelectedItems.add(image.path);
				}
				mImageAdapter.notifyDataSetChanged();
				updateSelCount();
			}
		});
		
		Intent i = getIntent();
		mBucket = i.getStringExtra("bucket");
		// bucketid defaults to -1 when the extra is absent.
		mBucketId = i.getLongExtra("bucketid", -1);
		
		setTitle(mBucket);
		
		// Looked up by display name, matching how ILApplication keys the map, which loadMedia must
		// already have filled; an album with no entry leaves mImages null, and both the adapter
		// and the count treat that as empty.
		mImages = mApplication.mPhotoMap.get(mBucket);
		
		mImageAdapter = new ImageAdapter();
		mGridView.setAdapter(mImageAdapter);
		updateSelCount();
	}
	
	private void updateSelCount() {
		int total_count = (mImages != null) ? mImages.size() : 0;
		// The subtitle reads selected/total, for example 3 picked of 10 shows "3/10".
		mToolbar.setSubtitle(mSelectedItems.size() + "/" + total_count);
	}

	private void showSelectImageMessage(){
		ErrorDialog errorDialog = new ErrorDialog();
		errorDialog.mActivity = new WeakReference<ImagePickerActivity>(this);
		errorDialog.show(getFragmentManager(), "");
		
	}
	
	public static class ErrorDialog extends DialogFragment {

		WeakReference<ImagePickerActivity> mActivity;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The activity is held weakly. If it is gone, or the framework made this fragment again
			// without it, the dialog falls back to the default empty dialog.
			ImagePickerActivity activity = mActivity == null ? null : mActivity.get();
			if (activity != null) {
				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
				builder.setMessage(R.string.select_image_message).setPositiveButton(android.R.string.ok, null);
				return builder.create();
			}
			return super.onCreateDialog(savedInstanceState);
		}
	}
	
	public static class ConfirmLock extends DialogFragment {

		WeakReference<ImagePickerActivity> mActivity;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ImagePickerActivity activity = mActivity == null ? null : mActivity.get();
			if (activity != null) {
				// The confirm_lock string is formatted with the selection size, so it must hold
				// one integer placeholder.
				String message = String.format(activity.getString(R.string.confirm_lock), activity.mSelectedItems.size());
				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
				builder.setMessage(message)
				.setPositiveButton(R.string.confirm_lock_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.get().lockSelectedImages();
					}
				}).setNegativeButton(android.R.string.cancel, null);
				return builder.create();
			}
			return super.onCreateDialog(savedInstanceState);
		}
	}
	
	private void lockSelectedImages(){
		
		
		// Copies the selection, in pick order, into the array sent as the "files" extra.
		String[] files = new String[mSelectedItems.size()];
		for (int i = 0; i < files.length; i++){
			files[i] = mSelectedItems.get(i);
		}
		
		Intent i = new Intent();
		i.putExtra("files", files);
		// The caller receives RESULT_OK with the paths, and the activity then closes.
		setResult(RESULT_OK, i);
		finish();
	}
	
	class ImageAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mImages == null ? 0 : mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MediaObject image = mImages.get(position);

			View view = convertView;
			// Cells are recycled, so both branches below set visibility explicitly; a reused cell
			// may still carry another item's state.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_image, null);
			}
			ImageView iv = view.findViewById(R.id.image_indicator);
			TextView indicator = view.findViewById(R.id.sel_count);

			String mimetype = Utils.getMimeType(image.path);
			if (!TextUtils.isEmpty(mimetype) && mimetype.contains("video")) {
				view.findViewById(R.id.outline).setVisibility(View.VISIBLE);
				new ProcessGalleryFile(iv, null, image.path, MediaType.VIDEO).execute();

			} else {
				view.findViewById(R.id.outline).setVisibility(View.INVISIBLE);
				Glide.with(ImagePickerActivity.this).load("file://"+image.path).thumbnail(0.1f).into(iv);
			}

			if (mSelectedItems.contains(image.path)) {
				indicator.setVisibility(View.VISIBLE);
				// The number shown is the item's index in mSelectedItems plus one, so the third
				// item picked shows 3.
				for (int i = 0; i < mSelectedItems.size(); i++) {
					if (TextUtils.equals(image.path, mSelectedItems.get(i))) {
						indicator.setText((i + 1) + "");
						break;
					}
				}
			} else
				indicator.setVisibility(View.INVISIBLE);

			return view;
		}
		
	}
}
