package com.oblatix.gallery.data;

/**
 * Creates the media objects of the paths that start with its prefix.
 */
public abstract class MediaSource {
    private final String prefix;

    public MediaSource(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public abstract MediaObject2 createMediaObject(MediaFilter path);
}
