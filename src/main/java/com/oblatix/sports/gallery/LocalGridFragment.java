/*
 * A grid page over one MediaStore bucket, hosted by LocalAlbumActivity. onCreate reads bucket_id
 * from the arguments. onCreateView queries the Files table for the bucket's images and videos,
 * newest first, turns each row into a GridItem grouped into date sections, and hands the list to
 * the base grid. Selection changes are reported to the activity, which updates its label and
 * buttons. A tap outside select mode opens the item in the Gallery viewer. onRefresh reruns the
 * same query on the UI thread and restores the selection while in select mode.
 */
package com.oblatix.sports.gallery;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.oblatix.gallery.app.Gallery;
import com.oblatix.gallery.data.ImageItem;
import com.oblatix.gallery.data.LocalAlbumSet;
import com.oblatix.gallery.data.LocalVideo;
import com.geonaute.geyeconnect.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalGridFragment extends BaseGridFragment {

    /**
     * Stays 0 until onCreate reads the argument; onCreateView returns no view while it is 0.
     */
    private int bucketId = 0;

    /**
     * Assigned in onCreateView, so the selection methods below that use it depend on the view
     * having been created.
     */
    private LocalAlbumActivity albumActivity;
    // shared by all instances so section ids stay unique across reloads
    private static volatile int sectionIndex = 1;

    @Override
    public Bitmap loadBitmap(StickyGridAdapter.GridItem item) {
        // Only cached thumbnails are returned here; nothing is created.
        return listener.getThumbnail(item, false);
    }

    @Override
    public void endSelection() {
        super.endSelection();
        albumActivity.setSelectCountVisibility(View.GONE);
        getResources().getColorStateList(R.color.buton_text_color);
        albumActivity.setSelectedState(false);
    }

    @Override
    public void beginSelection() {
        super.beginSelection();
        // Redraws the cells so they show their select state. onSelectionChanged then gives the
        // activity its first count for the new selection.
        gridAdapter.notifyDataSetChanged();
        albumActivity.setSelectCountVisibility(View.VISIBLE);
        onSelectionChanged();
        albumActivity.setSelectedState(true);
    }

    @Override
    public void onSelectionReset() {
     
    }
    
    @Override
    public void onSelectionChanged() {
        albumActivity.updateSelectionUi();
    }

    @Override
    protected void cancelPendingLoads() {
        // Thumbnail work is cancelled through the base class only while visible is true.
        if(visible) {
            super.cancelPendingLoads();
        }
    }

    @Override
    protected void submitThumbLoads() {
        // Thumbnail loads are submitted through the base class only while visible is true.
        if(visible) {
            super.submitThumbLoads();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (bucketId == 0)
            return null;

        // The list is set before super.onCreateView builds the grid view.
        List<StickyGridAdapter.GridItem> itemslist = loadMediaItems(bucketId);
        setItems(itemslist);
        albumActivity = (LocalAlbumActivity) this.hostActivity;

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (items != null && items.size() >= 0) {
            setEmptyViewVisible(false);
        }
        else{
            setEmptyViewVisible(true);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bucketId = getArguments().getInt("bucket_id");
    }

    /**
     * Example: three rows taken on two days, seen in the order day A, day A, day B, get sections
     * n, n and n+1. Here n is sectionIndex on entry, and extraInfo holds each formatted date. With
     * no matching rows, null is returned rather than an empty list.
     */
    private List<StickyGridAdapter.GridItem> loadMediaItems(int bucketId) {
        List<StickyGridAdapter.GridItem> items = new ArrayList<StickyGridAdapter.GridItem>();
        String[] files_proj = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                "datetaken",
                "duration",
                MediaStore.Files.FileColumns.DATA,
                "latitude",
                "longitude",
        };
        Cursor cursor = null;
        ContentResolver resolver = hostActivity.getContentResolver();
        final String where = "("
                + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? or "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + ")"
                + " and "
                + "bucket_id"
                + "=?";
        // MediaStore media types: 3 is video, 1 is image
        final String[] params = {
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(bucketId)
        };
        final String order_by = "datetaken DESC, "
                + MediaStore.Files.FileColumns._ID + " DESC";
        try {
            // The where clause binds, in order, the video type, the image type and this bucket's
            // id.
            cursor = resolver.query(LocalAlbumSet.filesUri, files_proj, where, params, order_by);
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        StickyGridAdapter.GridItem item = new StickyGridAdapter.GridItem();

                        // Columns are read by their position in files_proj, so reordering the
                        // projection breaks these reads.
                        item.fileId = cursor.getLong(0);
                        int mediaType = cursor.getInt(1);
                        item.folderId = bucketId;
                        // Video maps to 1 and everything else to 2, the same codes
                        // LocalAlbumActivity.deleteItem uses to pick the MediaStore table.
                        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                            item.type = 1;
                        } else {
                            item.type = 2;
                        }
                        // the file size goes where camera items keep theirs
                        item.fileSize = cursor.getLong(2);
                        item.dateTaken = cursor.getLong(3);

                        // Milliseconds become whole seconds by truncation: 2500 becomes 2.
                        item.durationSeconds = (int) (cursor.getLong(4) / 1000L);
                        item.path = cursor.getString(5);
                        item.fileName = new File(item.path).getName();
                        item.latitude = cursor.getDouble(6);
                        item.longitude = cursor.getDouble(7);
                        items.add(item);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }


        if(items == null || items.size() < 1)
        {
            return null;
        }
        List<StickyGridAdapter.GridItem> list = new ArrayList<StickyGridAdapter.GridItem>();
        
        //used to update gridItem section id
        Map<String, Integer> dateMap = new HashMap<String, Integer>();
        
        for(StickyGridAdapter.GridItem gridItem : items){
            Date date = new Date(gridItem.dateTaken);
            gridItem.extraInfo = StickyGridAdapter.dateFormat.format(date);
            // Sections are keyed by the formatted date string. Every item with the same label on
            // this load shares one id.
            if(!dateMap.containsKey(gridItem.extraInfo)){
                gridItem.sectionId = sectionIndex;
                dateMap.put(gridItem.extraInfo, sectionIndex);
                sectionIndex++;
            }
            else{
                gridItem.sectionId = dateMap.get(gridItem.extraInfo);
            }
            list.add(gridItem);
        }
        
        dateMap.clear();
        return list;
    }

    @Override
    public void onRefresh(BaseFragment hostFragment, boolean resetPosition) {
        // Acts only when passed itself. The query then runs inside the posted Runnable, that is,
        // on the main thread.
        if(hostFragment == this){
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<StickyGridAdapter.GridItem> itemslist = loadMediaItems(bucketId);
                    setItems(itemslist);
                    // During select mode the previous selection is reapplied to the freshly loaded
                    // items.
                    if(isMultiSelect()){
                        restoreSelection(items);
                    }
                    setItems(items);
                    onThumbLoaded();
                    if (items != null && items.size() >= 0) {
                        setEmptyViewVisible(false);
                    }
                    else{
                        setEmptyViewVisible(true);
                    }

                }
            });
        }
    }

    @Override
    public void deleteSelection() {
    }

    @Override
    public void goBack() {
    }

    @Override
    public void onSelect(StickyGridAdapter.GridItem gridItem) {
        super.onSelect(gridItem);
    }

    @Override
    public void onDeselect(StickyGridAdapter.GridItem gridItem) {
        super.onDeselect(gridItem);
    }

    @Override
    public void downloadSelection() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StickyGridAdapter.GridItem item = getGridItem(position);
        if (item == null) {
            return;
        }
        // In select mode only items with groupId 0 toggle. The activity's count is then updated
        // and the cells are redrawn.
        if (isMultiSelect()) {
            if(item.groupId == 0) {
                item.selected = !item.selected;
                if (item.selected) {
                    selectItem(item);
                } else {
                    deselectItem(item);
                }
                onSelectionChanged();
                onThumbLoaded();
            }
        } else {
            // The set path carries this bucket's id. The item path depends on the type, and other
            // types open nothing.
            String mediaSetPath = "/decathlon/all_local/" + bucketId;
            String mediaItemPath = null;
            if(item.type == 2){
                mediaItemPath = ImageItem.ITEM_PATH.getChild(item.fileId).toString();
            }else if(item.type == 1){
                mediaItemPath = LocalVideo.ITEM_PATH.getChild(item.fileId).toString();
            }
            if (mediaItemPath != null) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(hostActivity, Gallery.class);
                // The grid position is passed as the starting index in the viewer.
                intent.putExtra("index-hint", position);
                intent.putExtra("media-set-path", mediaSetPath);
                intent.putExtra("media-item-path", mediaItemPath);
                hostActivity.startActivity(intent);
            }
        }
    }
}
