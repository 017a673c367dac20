package com.image.securelocker;

/**
 * One photo or video of the gallery. The natural order is newest first, by creation date.
 */
public class MediaObject implements Comparable<MediaObject> {

    public int id;
    public String path;
    public MediaType mediaType;
    public long creationDate;

    public MediaObject(int id, String path, MediaType mediaType, long creationDate) {
        this.id = id;
        this.path = path;
        this.mediaType = mediaType;
        this.creationDate = creationDate;
    }

    @Override
    public int compareTo(MediaObject other) {
        return Long.compare(other.creationDate, creationDate);
    }
}
