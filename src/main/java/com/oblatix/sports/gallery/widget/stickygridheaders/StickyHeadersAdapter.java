/*
 * Defines what the sticky grid needs from its adapter beyond the list items: a section id per item
 * and a header view.
 */
package com.oblatix.sports.gallery.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter of a StickyGridHeadersGridView. Adjacent items with the same header id share one header.
 */
public interface StickyHeadersAdapter extends ListAdapter {
    /**
     * Ids are compared only between neighbours, so equal ids that are not adjacent form separate
     * sections.
     */
    int getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
