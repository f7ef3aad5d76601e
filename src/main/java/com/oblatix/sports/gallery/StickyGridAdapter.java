/*
 * Supplies a grid of gallery thumbnails grouped into sticky sections by sectionId, with a
 * per-section select or deselect control in each header. Items arrive through setItems as a list
 * expected in ascending sectionId order. getView inflates or reuses a cell and bindView fills it,
 * taking the thumbnail from an 80-entry memory cache or, on a miss, loading it through the
 * listener on the shared executor. Select mode only changes what the cells and headers show;
 * selection changes are reported through onSelect and onDeselect, and the header reads each item's
 * selected flag back to choose its label.
 */
package com.oblatix.sports.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.gallery.GridDrawer.GridViewHolder;
import com.oblatix.sports.gallery.widget.stickygridheaders.StickyHeadersAdapter;
import com.geonaute.geyeconnect.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

public class StickyGridAdapter extends BaseAdapter implements StickyHeadersAdapter {
  private static final String LOG_TAG = Logger.getTag(StickyGridAdapter.class);
  public static SimpleDateFormat dateFormat;
  
  static {
    dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
  }
  
	/**
	 * sectionId picks the header an item falls under; only items with groupId 0 count for section
	 * selection. This adapter reads selected but never writes it.
	 */
	public static class GridItem extends FileItem {
	  public int sectionId;
		public String extraInfo;
		public int selectOrder;
		public boolean selected;
		
		public GridItem() {
		  this.selectOrder = 0;
		}
	}
	
	public static class HeaderViewHolder {
		public TextView titleView;
		public TextView selectView;
	}
	
	/**
	 * loadBitmap runs on an executor thread and may return null, in which case the placeholder
	 * stays and nothing is cached.
	 */
	public static interface GridItemListener {
	
	  // called when bitmap cache needed
	  // implementor should load bitmap in calling background thread
	  public Bitmap loadBitmap(GridItem item);
	  
	  public void onSelect(GridItem item);
	  
	  public void onDeselect(GridItem item);
	}
	
	private Context context;
	private LayoutInflater inflater;
	private ThreadPoolExecutor executor = null;
	private List<GridItem> items = null;
	private ColorDrawable placeholder;
	private GridItemListener listener = null;
	private volatile boolean loadingEnabled = true;
	/**
	 * Keyed by fileId and limited to 80 bitmaps, since LruCache's default size for each entry is
	 * one.
	 */
	private LruCache<Long, Bitmap> bitmapCache = new LruCache<Long, Bitmap>(80);
  private View.OnClickListener selectClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      final TextView selectView = (TextView) view;
      GridItem item = (GridItem) view.getTag();
      
      // State 1 means nothing is selectable, so the click does nothing; state 3 (some unselected)
      // selects the whole section, and state 2 (all selected) deselects it.
      int state = sectionSelectionState(item.sectionId); 
      if ( state == 1 ) { return; }
      
      if ( state == 3 ) {
        selectView.setText(R.string.cancel);
        
        for (GridItem it : items) {
          // Every groupId 0 item in the section goes to the listener, including ones already in
          // the target state; the adapter sets no flag itself, so the header label follows
          // whatever selected values the listener leaves.
          if ( it.sectionId == item.sectionId && it.groupId == 0 ) {
            listener.onSelect(it);
          }
        }
        
      } else {
        selectView.setText(R.string.select);
        
        for (GridItem it : items) {
          if ( it.sectionId == item.sectionId && it.groupId == 0 ) {
            listener.onDeselect(it);
          }
        }
      }
      
      // Rebinds cells and headers so the new selection and header label appear.
      notifyDataSetChanged();
    }
  };
	
  public void onGridItemBound(GridItem item) {
  }
	
  public StickyGridAdapter(Context context, ThreadPoolExecutor executor, GridItemListener listener) {
    this.context = context;
    this.listener = listener;
    inflater = LayoutInflater.from(context);
    this.executor = executor;
    
    placeholder = new ColorDrawable(context.getResources().getColor(R.color.empty_thumbnail));
  }
  
	private void loadThumbnail(final GridViewHolder holder, final GridItem item) {
	  Bitmap bitmapPhoto = bitmapCache.get(item.fileId);

    // retrieve thumbnail bitmap from cache
    holder.image.setTag(item);
    if ( bitmapPhoto != null ) {
      item.thumbnailLoaded = true;
      holder.image.setImageBitmap(bitmapPhoto);
      
    } else {
      holder.image.setImageDrawable(placeholder);
      
      if ( loadingEnabled && listener != null ) {
        new AsyncTask<Void, Void, Bitmap>() {

          @Override
          protected Bitmap doInBackground(Void... params) {
            return listener.loadBitmap(item);
          }

          @Override
          protected void onPostExecute(Bitmap bitmap) {
            // Identity check: if the cell was rebound while loading, the bitmap is dropped and not
            // cached either.
            if ( holder.image.getTag() == item && bitmap != null ) {
              holder.image.setImageBitmap(bitmap);
              bitmapCache.put(item.fileId, bitmap);
              
              item.thumbnailLoaded = true;
              
              // Redraws the cover now that thumbnailLoaded is true.
              GridDrawer.bindItemWithCover(holder, item, selectMode);
            }
          }
          
        }.executeOnExecutor(executor, new Void[] {});
      }
    }
	}
	
	// 1: no selectable items in the section, 2: all of them selected, 3: otherwise
	private int sectionSelectionState(int sectionId) {
	  // Counts the section's groupId 0 items and how many of them are selected. The loop stops at
	  // the first larger sectionId, so it relies on ascending order; e.g. with sections 1, 1, 2, 3
	  // a query for 2 stops at the 3. A section with only non-zero groupId items returns 1.
	  if ( items == null || items.size() < 1 ) {
	    return 1;
	  }
	  
	  int totalItems = 0;
	  int selectedItems = 0;
	  
	  for (GridItem item : items) {
	    if ( item.sectionId == sectionId && item.groupId == 0 ) {
	      ++totalItems;
	      if ( item.selected ) {
	        ++selectedItems;
	      }
	    }
	    
	    if ( item.sectionId > sectionId ) {
	      break;
	    }
	  }
	  
	  if ( totalItems <= 0 ) { return 1; }
	  if ( totalItems == selectedItems ) return 2;
	  
	  return 3;
	}
	
  @Override
  public int getHeaderId(int position) {
    // Using the section id as the header id lets adjacent items with equal sectionId share one
    // sticky header.
    return items.get(position).sectionId;
  }

  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    
    GridItem item = items.get(position);
    HeaderViewHolder holder;
    
    if ( convertView == null ) {
      holder = new HeaderViewHolder();
      convertView = inflater.inflate(R.layout.gallery_grid_header, parent, false);
      holder.titleView = (TextView) convertView.findViewById(R.id.text_header_title);
      holder.selectView = (TextView) convertView.findViewById(R.id.text_select);
      convertView.setTag(holder);
    } else {
      holder = (HeaderViewHolder) convertView.getTag();
    }
    
    // The title comes from the dateTaken of the item at this position.
    holder.titleView.setText(Util.formatRelativeDate(context, item.dateTaken));
    
    if ( selectMode ) {
      int selectState = sectionSelectionState(item.sectionId);
      if ( selectState == 2 ) {
        holder.selectView.setVisibility(View.VISIBLE);
        holder.selectView.setText(R.string.cancel_select);
        
      } else if ( selectState == 3 ) {
        holder.selectView.setVisibility(View.VISIBLE);
        holder.selectView.setText(R.string.select);
        
      } else {
        // no selectable items in this section
        holder.selectView.setVisibility(View.GONE);
      }
      
    } else {
      holder.selectView.setVisibility(View.GONE);
    }
    
    // The tag and the listener are set even when the control is hidden, so a click always knows
    // which section the header belongs to.
    holder.selectView.setTag(item);
    holder.selectView.setOnClickListener(selectClickListener);
    
    return convertView;
  }

  private boolean selectMode = false;
  /**
   * Only sets the flag; no refresh is triggered here, so views change on their next bind.
   */
  public void enterSelectMode() {
    selectMode = true;
  }
  
  public void bindView(View view, final int position) {
    if ( view == null ) return;
    
    final GridItem item = items.get(position);
    final GridViewHolder holder = (GridViewHolder) view.getTag();
    
    if ( holder != null ) {
      
      loadThumbnail(holder, item);
      GridDrawer.bindItemWithCover(holder, item, selectMode);
      
    }
  }
  
  public void setItems(List<GridItem> items) {
    this.items = items;
    
    // Drops queued tasks that have not started, such as thumbnail loads for the old list; a
    // running load still finishes, and its result is discarded by the tag check if its cell was
    // rebound.
    executor.getQueue().clear();
  }

  public void exitSelectMode() {
    selectMode = false;
  }

  @Override
  public int getCount() {
    // Reports 0 until setItems supplies a list.
    return items == null ? 0 : items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Inflates once and stores the holder as the view's tag, which bindView reads back on every
    // reuse.
    if (convertView == null) {
      GridViewHolder holder = new GridViewHolder();
      convertView = inflater.inflate(R.layout.gallery_grid_item, parent, false);
      GridDrawer.initViews(holder, convertView);
      convertView.setTag(holder);
    }
    bindView(convertView, position);

    return convertView;
  }
}
