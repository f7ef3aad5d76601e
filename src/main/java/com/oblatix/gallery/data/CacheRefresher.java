/*
 * Picks the CacheTask file type from the path's last segment: "video" gives 1, "image" gives 2,
 * and anything else, such as "all", gives 0.
 */
package com.oblatix.gallery.data;

import com.oblatix.gallery.app.AppContext;

/**
 * Camera files of "/decathlon/all", "/decathlon/image" or "/decathlon/video".
 */
public class CacheRefresher extends CacheTask {
    public CacheRefresher(MediaFilter path, AppContext app) {
        super(path, app, "video".equals(path.getSuffix()) ? 1 : "image".equals(path.getSuffix()) ? 2 : 0);
    }
}
