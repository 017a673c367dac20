/*
 * Shows the device's photo albums as a grid and returns whatever the user picks inside one of
 * them. On create, an ImageLoader task shows a progress dialog and fills the application's shared
 * mPhotoAlbumsList in the background if it is still null; only then is an AlbumAdapter set on the
 * grid. The adapter reads that shared list directly. Tapping a cell opens ImagePickerActivity for
 * that album's bucket, and a successful pick is handed back unchanged as this screen's own result
 * before it finishes.
 */
package com.image.securelocker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class AlbumListActivity extends BaseActivity {

  GridView mGridView;
  AlbumAdapter mAlbumAdapter;
  ILApplication mApplication;
  ProgressDialog mProgressDialog;
  /**
   * Request code that lets onActivityResult tell the picker's reply apart from any other result.
   */
  private static final int ACTIVITY_IMAGE_PICKER = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_album_picker);
    init();
  }

  private void init() {
    mApplication = (ILApplication) getApplication();
    mGridView = findViewById(R.id.icons_grid);
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tap position indexes straight into the shared list, the same list and order the
        // adapter draws from, so grid cell and album always match.
        GalleryPhotoAlbum photoAlbum = mApplication.mPhotoAlbumsList.get(position);
        Intent intent = new Intent(AlbumListActivity.this, ImagePickerActivity.class);
        intent.putExtra("bucketid", photoAlbum.bucketId);
        intent.putExtra("bucket", photoAlbum.bucket);
        startActivityForResult(intent, ACTIVITY_IMAGE_PICKER);
      }
    });
    // Runs on every create; when the list is already in memory, doInBackground skips the load and
    // only the dialog flashes before the grid appears.
    new ImageLoader().execute();
  }

  @Override
  protected void onDestroy() {
    // A screen left or turned while albums load takes its progress dialog with it.
    if (mProgressDialog != null) mProgressDialog.dismiss();
    super.onDestroy();
  }

  /**
   * The adapter is only attached after loading, so getCount sees the filled list.
   */
  private void loadAlbums() {
    mAlbumAdapter = new AlbumAdapter();
    mGridView.setAdapter(mAlbumAdapter);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled or empty pick leaves this screen open so another album can be chosen.
    if (requestCode == ACTIVITY_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null) {
      setResult(Activity.RESULT_OK, data);
      finish();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  class AlbumAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      // Returning 0 while the list is null keeps the grid empty rather than failing if it is drawn
      // before loading ends.
      if (mApplication.mPhotoAlbumsList == null) {
        return 0;
      }
      return mApplication.mPhotoAlbumsList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final GalleryPhotoAlbum photoAlbum = mApplication.mPhotoAlbumsList.get(position);
      View view = convertView;
      // Views are recycled, so every field below is set again each time, including the outline's
      // visibility, which may still be showing from an earlier video cell.
      if (view == null) {
        view = getLayoutInflater().inflate(R.layout.item_folder, null);
      }
      ImageView img = view.findViewById(R.id.folder_image);
      TextView name = view.findViewById(R.id.folder_name);
      TextView photoCount = view.findViewById(R.id.image_count);
      String mimeType = Utils.getMimeType(photoAlbum.data);
      // The type comes from the cover file's path; video covers get the outline and a
      // ProcessGalleryFile task, while images go to Glide, which shows a tenth-size preview (0.1f)
      // first.
      if (!TextUtils.isEmpty(mimeType) && mimeType.contains("video")) {
        view.findViewById(R.id.outline).setVisibility(View.VISIBLE);
        new ProcessGalleryFile(img, null, photoAlbum.data, MediaType.VIDEO).execute();
      } else {
        view.findViewById(R.id.outline).setVisibility(View.INVISIBLE);
        Glide.with(AlbumListActivity.this)
            .load("file://" + photoAlbum.data)
            .thumbnail(0.1f)
            .into(img);
      }
      name.setText(photoAlbum.bucket);
      photoCount.setText("(" + photoAlbum.count + ")");
      view.setBackgroundResource(R.drawable.album_bg);
      return view;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }
  }

  class ImageLoader extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
      // This is the dialog onDestroy dismisses if the screen goes away mid-load.
      mProgressDialog = new ProgressDialog(AlbumListActivity.this);
      mProgressDialog.setMessage(getString(R.string.loading_albums_progress));
      mProgressDialog.show();
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
      // The null check makes the load happen at most once per application process.
      if (mApplication.mPhotoAlbumsList == null) {
        mApplication.loadMedia();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      mProgressDialog.dismiss();
      loadAlbums();
      super.onPostExecute(aVoid);
    }
  }
}
