/*
 * Its only constructor takes a page host and a locality flag and keeps neither.
 */
package com.oblatix.gallery.ui;

import com.oblatix.gallery.app.PageHost;

/**
 * Created by PhotoPage for its host; it resolves nothing yet.
 */
public class PathResolver {
    public PathResolver(PageHost host, boolean local) {
    }
}
