/*
 * Application object that builds an in-memory catalog of the device's photo and video albums from
 * MediaStore and holds it for the activities. loadMedia resets the album list and map, reads image
 * buckets first, then video buckets, merging each video bucket into the photo album with the same
 * bucket id, and finally sorts the albums. For each album name it fills mPhotoMap with that
 * album's media: photos first, with videos appended and the list re-sorted. It also caches a
 * background drawable that is dropped once low memory is flagged, and starts Flurry analytics when
 * the application is created.
 */
package com.image.securelocker;

import android.app.Application;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ILApplication extends Application{
	
	ArrayList<LockedItem> mLockedFolders = new ArrayList<LockedItem>();
	ArrayList<LockedItem> mLockedImages = new ArrayList<LockedItem>();
	HashMap<String, String> mImageMap;
	Drawable mBGDrawable;
	UserData mUserData;
	
	/**
	 * Media per album, keyed by bucket display name; only names with at least one matching row get
	 * an entry, so a lookup can return null.
	 */
	Map<String, List<MediaObject>> mPhotoMap;
	/**
	 * One entry per bucket found, with photo and video buckets merged by bucket id; the same list
	 * object is reused across loadMedia calls.
	 */
	ArrayList<GalleryPhotoAlbum> mPhotoAlbumsList;
	
	ArrayList<LockedItem> mLockedItems;
	
	
	@Override
	public void onCreate() {
		Utils.log("IL", "app oncreate");
		super.onCreate();
        // init flurry
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, Utils.FLURRY_ID);
	}

	/**
	 * Returns the cached background and loads it only on first use; while LOW_ON_MEMORY is set it
	 * releases the cache and returns null, so callers must handle a null background.
	 */
	public Drawable getBG(){
		if (!Utils.LOW_ON_MEMORY){
			if (mBGDrawable == null){
				mBGDrawable = getResources().getDrawable(R.drawable.untitled);				
			}
		}else{
			mBGDrawable = null;
		}
		return mBGDrawable;
	}
	
	/**
	 * Drops the cached background and sets the global flag, so later getBG calls return null
	 * instead of reloading it; System.gc() only requests a collection.
	 */
	public void setLowMemory(){
		mBGDrawable = null;
		Utils.LOW_ON_MEMORY = true;
		System.gc();
	}
	
	public void loadUserData(){
		mUserData = Utils.loadData();
	}
	
	public void loadMedia(){
		// The map is replaced by a new one, while the album list is cleared in place, so anyone
		// holding the old list sees it emptied and refilled.
		mPhotoMap = new HashMap<String, List<MediaObject>>();
		if (mPhotoAlbumsList != null){
			mPhotoAlbumsList.clear();
		}else{
			mPhotoAlbumsList = new ArrayList<GalleryPhotoAlbum>();	
		}
		// Order matters: getVideoList merges into albums the photo pass has already added, and
		// initVideoImages appends to lists that initPhotoImages created.
		loadPhotoList();
		loadVideoList();
        // Sorted by GalleryPhotoAlbum's natural order after both passes, so albums added or
        // updated by the video pass are placed too.
        Collections.sort(mPhotoAlbumsList);
	}
	
	private void loadPhotoList() {
		getPhotoList();
		for (GalleryPhotoAlbum album : mPhotoAlbumsList) {
			initPhotoImages(album.bucket);
		}
	}
	
	private void loadVideoList() {
		getVideoList();
		// Walks every album, photo-only ones included; for those the video query finds no rows and
		// the map is left as it is.
		for (GalleryPhotoAlbum album : mPhotoAlbumsList) {
			initVideoImages(album.bucket);
		}
	}
	
	private void getPhotoList() {
		final String[] projection = { MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATA };
		final String orderBy = MediaStore.Images.Media.DATE_TAKEN;

		// The selection closes and reopens the parentheses placed around it, giving WHERE (1)
		// GROUP BY 1,(2): one row per bucket id and display name (projection columns 1 and 2),
		// with albums ordered by their newest date taken, latest first.
		Cursor imagecursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, // Which columns to return
				"1) GROUP BY 1,(2", // Which rows to return
				null, // Selection arguments (none)
				"MAX(" + orderBy + ") DESC"); // Ordering

		if (imagecursor != null) {
			if (imagecursor.moveToFirst()) {
				final int bucketColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

				final int dateColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

				final int dataColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);

				final int bucketIdColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);

				do {
					final String bucket = imagecursor.getString(bucketColumn);
					final String date = imagecursor.getString(dateColumn);
					final String data = imagecursor.getString(dataColumn);

					// Bucket ids are read as int and widened to long; the merge in getVideoList
					// compares these values.
					final long bucketId = imagecursor.getInt(bucketIdColumn);

					// Rows without a display name are skipped, because the name is the key for
					// counting and for mPhotoMap.
					if (bucket != null && bucket.length() > 0) {
						GalleryPhotoAlbum album = new GalleryPhotoAlbum();
						album.bucketId = bucketId;
						album.bucket = bucket;
						album.date = date == null ? "0" : date;
						album.data = data;
						album.count = photoCountByAlbum(bucket);
						mPhotoAlbumsList.add(album);
						Utils.log("ListingImages"," bucket=" + bucket + "  date_taken=" + date
								+ "  _data=" + data + " bucket_id=" + bucketId
								+ " count: " + album.count);
					}

				} while (imagecursor.moveToNext());
			}
			imagecursor.close();
		}
		
	}
	
	/**
	 * Counts image rows whose display name equals bucket by querying them and reading the cursor
	 * size; returns 0 when there are none or the query throws.
	 */
	private int photoCountByAlbum(String bucket) {

		Cursor cursor;
		try {
			String whereClause = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
					+ " = ?";
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null, whereClause, new String[] { bucket }, MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (cursor.getCount() > 0) {
				int count = cursor.getCount();
				cursor.close();
				return count;
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			Utils.log("ABCD", "exception 1: " + e.getMessage());
			e.printStackTrace();
		}

		return 0;
	}
	
	/**
	 * Stores this album's photos, newest date taken first as queried, under its display name; an
	 * album with no rows or a failing query gets no entry.
	 */
	private void initPhotoImages(String bucket) {

		Cursor cursor;
		try {
			String whereClause = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
					+ " = ?";
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null, whereClause, new String[] { bucket }, MediaStore.Images.Media.DATE_TAKEN + " DESC");

			if (cursor.getCount() > 0) {
				

				List<MediaObject> tempList = new ArrayList<MediaObject>();
				tempList.addAll(Utils.extractMediaList(cursor, MediaType.PHOTO));
				
				mPhotoMap.put(bucket, tempList);
				
			}
		} catch (Exception e) {
			Utils.log("ABCD", "exception : "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void getVideoList() {
		final String[] projection = { MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA };
		final String orderBy = MediaStore.Video.Media.DATE_TAKEN;

		Cursor imagecursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, // Which columns to return
				"1) GROUP BY 1,(2", // Which rows to return
				null, // Selection arguments (none)
				"MAX(" + orderBy + ") DESC"); // Ordering

		Log.v("ListingImages", " query count=" + imagecursor.getCount());

		if (imagecursor.moveToFirst()) {
			final int bucketColumn = imagecursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);

			final int dateColumn = imagecursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

			final int dataColumn = imagecursor.getColumnIndex(MediaStore.Video.Media.DATA);

			final int bucketIdColumn = imagecursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);

			do {
				final String bucket = imagecursor.getString(bucketColumn);
				final String date = imagecursor.getString(dateColumn);
				final String data = imagecursor.getString(dataColumn);

				final long bucketId = imagecursor.getInt(bucketIdColumn);

				if (bucket != null && bucket.length() > 0) {
					GalleryPhotoAlbum album = new GalleryPhotoAlbum();
					album.bucketId = bucketId;
					album.bucket = bucket;
					album.date = date == null ? "0" : date;
					album.data = data;
					album.count = videoCountByAlbum(bucket);

					// Merge example: a photo album dated 1000 with 4 items and a video album with
					// the same bucket id dated 2000 with 3 items become one album carrying the
					// video's data and date and a count of 7.
					GalleryPhotoAlbum mergeAlbum = null;
					for (GalleryPhotoAlbum item : mPhotoAlbumsList) {
						if (item.bucketId == album.bucketId) {

							// Dates are compared as numbers, so both values must parse as longs (an album
							// without a date taken holds "0").
							if (Long.parseLong(item.date) < Long.parseLong(album.date)) {
								item.data = album.data;
								item.date = album.date;
							}

							item.count += album.count;
							mergeAlbum = item;
							break;
						}
					}

					// No album had this bucket id, so the video-only album is appended.
					if (mergeAlbum == null) {
						mPhotoAlbumsList.add(album);	
					}
					
					Log.v("ListingImages", " bucket=" + bucket + "  date_taken=" + date + "  _data=" + data + " bucket_id="
							+ bucketId);
				}

			} while (imagecursor.moveToNext());
		}

		imagecursor.close();

	}
	
	/**
	 * Same counting as photoCountByAlbum but over the video table; 0 on no rows or an exception.
	 */
	private int videoCountByAlbum(String bucket) {
		int count = 0;
		Cursor cursor;
		try {
			String whereClause = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
			cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, whereClause,
					new String[] { bucket }, MediaStore.Video.Media.DATE_TAKEN + " DESC");
			if (cursor.getCount() > 0) {
				count = cursor.getCount();
				cursor.close();
				return count;
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	private void initVideoImages(String bucket) {

		Cursor cursor;
		try {
			String whereClause = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
					+ " = ?";
			cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					null, whereClause, new String[] { bucket }, MediaStore.Video.Media.DATE_TAKEN + " DESC");

			if (cursor.getCount() > 0) {
				

				List<MediaObject> tempList = new ArrayList<MediaObject>();
				tempList.addAll(Utils.extractMediaList(cursor, MediaType.VIDEO));
				List<MediaObject> albumMedia = mPhotoMap.get(bucket);
				
				
				// A video-only album gets its own sorted list; otherwise the videos are appended
				// to the photo list and the combined list is re-sorted by MediaObject's natural
				// order.
				if (albumMedia == null){
					Collections.sort(tempList);
					mPhotoMap.put(bucket, tempList);	
				}else{
					albumMedia.addAll(tempList);
					Collections.sort(albumMedia);
				}
				
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
