package com.image.securelocker;

/**
 * One gallery album: its bucket, the date and path of its cover item and how many items it holds.
 * The natural order is newest first, with date compared as a number.
 */
public class GalleryPhotoAlbum implements Comparable<GalleryPhotoAlbum> {

    public long bucketId;
    public String bucket;
    public String date;
    public String data;
    public int count;

    @Override
    public int compareTo(GalleryPhotoAlbum other) {
        return Long.compare(Long.parseLong(other.date), Long.parseLong(date));
    }
}
