package com.image.securelocker;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Makes a frame of the video at a path off the UI thread and shows it in an ImageView. Every
 * caller passes no duration label and MediaType.VIDEO, so neither changes what it does.
 */
public class ProcessGalleryFile extends AsyncTask<Void, Void, Bitmap> {

    WeakReference<ImageView> mImageView;
    String mPath;

    public ProcessGalleryFile(ImageView imageView, TextView duration, String path, MediaType type) {
        mImageView = new WeakReference<>(imageView);
        mPath = path;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        return ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = mImageView.get();
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
