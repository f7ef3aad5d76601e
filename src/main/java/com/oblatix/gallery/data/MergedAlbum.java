/*
 * Combines several sets into one sorted list. Each child's content change is forwarded to this
 * album's listeners. getDataVersion then polls every child's version, and if any differs from the
 * recorded one, it gathers all children's items, sorts them and takes a new version.
 */
package com.oblatix.gallery.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The items of several sets in one list, sorted by the comparator; rebuilt when a set changes.
 */
public class MergedAlbum extends MediaSet {
    private final Comparator<MediaObject> comparator;
    private final MediaSet[] sets;
    private final long[] setVersions;

    public MergedAlbum(MediaFilter path, Comparator<MediaObject> comparator, MediaSet[] sets) {
        super(path, nextVersionNumber());
        this.comparator = comparator;
        this.sets = sets;
        // Starts at 0, which nextVersionNumber never returns, so the first getDataVersion always
        // builds the list.
        this.setVersions = new long[sets.length];
        for (MediaSet set : sets) {
            set.addContentListener(new ContentListener() {
                @Override
                public void onContentDirty() {
                    notifyContentChanged();
                }
            });
        }
    }

    @Override
    public synchronized long getDataVersion() {
        boolean changed = false;
        for (int i = 0; i < sets.length; i++) {
            // The child's getDataVersion runs first, so the child can reload before its items are
            // read below.
            long version = sets[i].getDataVersion();
            if (version != setVersions[i]) {
                setVersions[i] = version;
                changed = true;
            }
        }
        if (changed) {
            ArrayList<MediaObject> all = new ArrayList<MediaObject>();
            for (MediaSet set : sets) {
                all.addAll(set.getMediaItem(0, set.getMediaItemCount()));
            }
            // Collections.sort is stable, so equal items keep their gathering order, with earlier
            // sets first.
            Collections.sort(all, comparator);
            items = all;
            dataVersion = nextVersionNumber();
        }
        return dataVersion;
    }

    @Override
    public String getName() {
        // Requires at least one set; the album takes the first set's name.
        return sets[0].getName();
    }
}
