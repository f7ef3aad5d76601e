/*
 * Presents one fixed item as a one-element list: moves and index changes are ignored, the index is
 * always 0, and resume only asks the album view to redraw.
 */
package com.oblatix.gallery.app;

import com.oblatix.gallery.data.MediaFilter;
import com.oblatix.gallery.data.MediaObject;
import com.oblatix.gallery.ui.AlbumView;

/**
 * One item for PhotoPage; a null item is an empty source.
 */
public class SingleItemPhotoSource implements PhotoPage.PhotoPageCallbacks {
    private final AlbumView albumView;
    private final MediaObject item;

    public SingleItemPhotoSource(PageHost host, AlbumView albumView, MediaObject item) {
        this.albumView = albumView;
        this.item = item;
    }

    @Override
    public void resume() {
        albumView.notifyDataChanged();
    }

    @Override
    public void pause() {
    }

    @Override
    public void moveTo(MediaFilter itemPath, int indexHint) {
    }

    @Override
    public boolean isEmpty() {
        return item == null;
    }

    @Override
    public int getCurrentIndex() {
        return 0;
    }

    @Override
    public MediaObject getCurrentItem() {
        return item;
    }

    @Override
    public int getCount() {
        // A null item gives a count of 0, while getCurrentItem and getItem still return null.
        return item == null ? 0 : 1;
    }

    @Override
    public MediaObject getItem(int index) {
        // Any index returns the same item, so no out-of-range exception is thrown.
        return item;
    }

    @Override
    public void setCurrentIndex(int index) {
    }
}
