/*
 * Mutable record for one media file, filled in elsewhere and read by DownloadManager to pick URLs,
 * local paths, fallback sizes and media store values.
 */
package com.oblatix.sports.data;

import android.graphics.Bitmap;

public class FileItem
{
    public String fileName; /* filename */
    public String path;
    public Bitmap thumbnail;
    public byte[] thumbnailData;
    public long dateTaken; /* the taken time in milli second */
    public int groupId;
    public long fileId;
    public int imageType;
    
    public double latitude;
    public double longitude;
    /**
     * Volatile so a flag set on one thread is seen by another without locking.
     */
    public volatile boolean isCompleted = false;

    public volatile boolean hasThmImage = false;
    public volatile boolean hasThmVideo = false;
    public long fileSize = 0;
    public long thumbSize = 0;
    public int durationSeconds = 0;
    
    public int width = 0;
    public int height = 0;
    public int frameRate = 0;
    public int orientation = 0;

    public int status = 0;
    /**
     * Defaults to 1, which DownloadManager registers as a video.
     */
    public int type = 1;
    public int folderId;
    
    public boolean thumbnailLoaded = false;
    public int tagCount = 0; /* number of 4-byte entries in tags */
    public byte[] tags;

    /**
     * Frees the thumbnail's pixels; fileName and thumbnailLoaded are reset only when a thumbnail
     * was present, so a second call does nothing.
     */
    public void recycleBitmap()
    {
        if (thumbnail != null)
        {
            thumbnail.recycle();
            thumbnail = null;
            fileName = null;
            thumbnailLoaded = false;
        }
    }
}
