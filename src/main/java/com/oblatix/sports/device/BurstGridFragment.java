/*
 * Shows one group of camera files as a grid of thumbnails, chosen by the group, folder and shoot
 * mode that setQueryParams sets before the view is created. Items come from the listener's
 * getItemsInRange and are rendered by BurstGridAdapter, which binds each cell through GridDrawer.
 * Each thumbnail loads on loadExecutor, and up to 80 bitmaps are cached by file id. A long press
 * enters multi-select mode; after that, clicks toggle items, and the host CameraAlbum's bars,
 * title and delete and download actions follow the selection. Outside that mode, a click opens a
 * PhotoViewFragment at the item.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.oblatix.sports.common.Util;
import com.oblatix.sports.gallery.BaseFragment;
import com.oblatix.sports.gallery.GridDrawer;
import com.oblatix.sports.gallery.GridDrawer.GridViewHolder;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.widget.ImageViewFixedRatio;
import com.geonaute.geyeconnect.R;

public class BurstGridFragment extends BaseFragment implements
		OnItemClickListener, OnItemLongClickListener {

	private GridView gridView = null;
	private LayoutInflater layoutInflater;
    private CameraAlbum album;
	/**
	 * groupId, folderId and shootMode stay 0 unless setQueryParams runs before onCreateView reads
	 * them.
	 */
	private int groupId = 0;
	private int folderId = 0;
	private int shootMode = 0;

	private ColorDrawable emptyThumbnail;
	/**
	 * Holds up to 80 thumbnails keyed by file id; since sizeOf is not overridden, LruCache counts
	 * entries, not bytes.
	 */
	private LruCache<Long, Bitmap> bitmapCache = new LruCache<Long, Bitmap>(80);

	private BurstGridAdapter gridAdapter;

	/**
	 * Binds the cell to the item at position; a view without a GridViewHolder tag is skipped.
	 */
	private void bindItemView(View view, int position) {
		if (view != null) {
			GridItem item = items.get(position);
			GridViewHolder holder = (GridViewHolder) view.getTag();
			if (holder != null) {
				loadThumbnail(holder.image, item);
				GridDrawer.bindItem(holder, item);
			}
		}
	}

	/**
	 * Shows the cached bitmap at once, or a placeholder colour while the thumbnail loads in the
	 * background. The file id is stored as the view's tag first, so a finished task can tell
	 * whether the cell has since been rebound to another item.
	 */
	private void loadThumbnail(final ImageViewFixedRatio imageView, final GridItem item) {
		Bitmap cached = bitmapCache.get(item.fileId);

		imageView.setTag(item.fileId);
		if (cached != null) {
			imageView.setImageBitmap(cached);
		} else {
			imageView.setImageDrawable(emptyThumbnail);
			// A local class, so the task can capture imageView and item; decoding runs on
			// loadExecutor, and onPostExecute applies the result on the UI thread.
			class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
				@Override
				protected Bitmap doInBackground(Void... param) {
					return decodeThumbnail(param);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					applyThumbnail(result);
				}

				protected Bitmap decodeThumbnail(Void... param) {
					return listener.getThumbnail(item, item.type > 0);
				}

				protected void applyThumbnail(Bitmap thumbnail) {
					// only apply if the view still shows this item
					if ((Long) imageView.getTag() == item.fileId) {
						// A null thumbnail leaves the placeholder in place and is not cached, so
						// the next bind tries again.
						if (thumbnail != null) {
							imageView.setImageBitmap(thumbnail);
							bitmapCache.put(item.fileId, thumbnail);
						}
					}
				}
			}

			ThumbnailLoadTask thumbLoadTask = new ThumbnailLoadTask();
			thumbLoadTask.executeOnExecutor(loadExecutor);
		}
	}

	@Override
	public void beginSelection() {
		super.beginSelection();
        // The album bars are only changed while this fragment is the listener's current one.
        if (listener.isCurrentFragment(this)) {
            // Switches the bars to their selection look and shows the bottom-left action;
            // onSelectionChanged then sets the count title and button states.
            album.setTopbarRightImage(R.drawable.icn_select05_hover);
            album.setBottomLeftVisibility(View.VISIBLE);
            album.setTopbarLeftShown(View.INVISIBLE);
            listener.setSelectionEnabled(true);
            onSelectionChanged();
            album.setTopbarRightTextColor(getResources().getColor(
                    R.color.text_color_select1));
        }
	}

	@Override
	public void endSelection() {
		super.endSelection();
        if (listener.isCurrentFragment(this)) {
            listener.setSelectionEnabled(false);
            // Clearing every item's selected flag and redrawing removes the selection marks from
            // the grid.
            for (GridItem gridItem : items) {
                gridItem.selected = false;
            }
            gridAdapter.notifyDataSetChanged();
            album.setTopbarRightImage(R.drawable.icn_select05_normal);
            album.setTopbarLeftShown(View.VISIBLE);
            onSelectionChanged();
            ColorStateList color = getResources().getColorStateList(
                    R.color.buton_text_color);
            album.setTopbarRightTextColor(color);
        }
	}

	@Override
	public void toggleSelection() {
		if (isMultiSelect()) {
			endSelection();
		} else {
			beginSelection();
		}
	}

	@Override
	public void onSelectionChanged() {
		String title = "";
		// In selection mode the title shows the count, and the bottom buttons are enabled only
		// when the count is above zero; otherwise the title names the shoot mode, and a shootMode
		// of 10 picks the delay-shot string.
		if (isMultiSelect()) {
			int count = getSelectedItemCount();
			if (count > 0) {
				title = String.format(getString(R.string.selcet_count), count);
                album.setBottomLeftEnabled(true);
                album.setBottomRightEnabled(true);
			} else {
				title = getString(R.string.click_to_choose);
                album.setBottomLeftEnabled(false);
                album.setBottomRightEnabled(false);
			}
		} else {
			if (shootMode == 10) {
				title = getString(R.string.mode_delay_shot);
			} else {
				title = getString(R.string.mode_coninous_shot);
			}
		}
		listener.onFragmentTitleChanged(this, title);
	}

	@Override
	public void onThumbLoaded() {
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.burst_grid, null);

		emptyThumbnail = new ColorDrawable(hostActivity.getResources()
				.getColor(R.color.empty_thumbnail));

		layoutInflater = inflater;

		gridView = (GridView) view.findViewById(R.id.grid_burst);

		// round the spacing up to a multiple of 4
		int gridSpacing = Util.dpToPx(hostActivity, 1);
		int multiple = 4;
		// For example, 3 px leaves a residual of 3 and becomes 3 + 1 = 4; 5 px leaves 1 and
		// becomes 8; 8 px stays 8.
		int residual = gridSpacing % multiple;
		if (residual != 0) {
			gridSpacing += multiple - residual;
		}
		gridView.setHorizontalSpacing(gridSpacing);
		gridView.setVerticalSpacing(gridSpacing);

		// Pending thumbnail loads are cancelled before the item list is replaced, then loads are
		// submitted for the new list.
		cancelPendingLoads();
		items = listener.getItemsInRange(groupId, folderId);
		submitThumbLoads();

		gridAdapter = new BurstGridAdapter();
		gridView.setAdapter(gridAdapter);

		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		return view;
	}

	public void setQueryParams(int groupId, int folderId, int shootMode) {
		this.groupId = groupId;
		this.folderId = folderId;
		this.shootMode = shootMode;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        album = (CameraAlbum) activity;
    }

    @Override
	public void onRefresh(BaseFragment fragment, final boolean forceUpdate) {

		hostActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (forceUpdate) {
					cancelPendingLoads();
					items = listener.getItemsInRange(groupId, folderId);
					if (isMultiSelect()) {
						restoreSelection(items);
					}
				}
				if (items != null && items.size() > 0) {
					submitThumbLoads();
					gridAdapter.notifyDataSetChanged();
				} else {
					// An empty or null list falls back to goBack, which ends selection mode if
					// it is active.
					goBack();
				}
			}
		});
	}

	@Override
	public void deleteSelection() {
		// Nothing happens unless at least one item is selected. With more than one, the message
		// carries the count.
		int selectedFilesCount = getSelectedItemCount();
		if (selectedFilesCount >= 1) {
			String message = hostActivity.getString(R.string.delete_the_file);
			if (selectedFilesCount > 1) {
				message = String.format(hostActivity.getString(R.string.delete_the_multi_file),
						selectedFilesCount);
			}
			// The album's deleteSelected receives the selected items together with the singular or
			// count message.
			album.deleteSelected(selectedItems, message);
		}
	}

	@Override
	public void goBack() {
		if (isMultiSelect()) {
			endSelection();
		} else {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onResumeRefresh() {
		super.onResumeRefresh();
		cancelPendingLoads();

	}

	@Override
	public void downloadSelection() {
		// Download starts only when at least one item is selected.
		if (selectedItems.size() >= 1) {
			album.downloadSelected(selectedItems, false);
		}
	}

	/**
	 * Adapter over the fragment's items; the click handlers read items by position directly, not
	 * through getItem or getItemId.
	 */
	class BurstGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New cells are inflated with a GridViewHolder as their tag, which bindItemView needs;
			// recycled cells keep the holder they already have.
			if (convertView == null) {
				GridViewHolder holder = new GridViewHolder();
				convertView = layoutInflater.inflate(R.layout.gallery_grid_item,
						parent, false);
				GridDrawer.initViews(holder, convertView);
				convertView.setTag(holder);

			}
			bindItemView(convertView, position);
			return convertView;
		}

	}

	/**
	 * In selection mode a click flips the item's flag, updates the selection and title, and
	 * rebinds only this cell. Otherwise it opens a viewer over the whole list at this position,
	 * replacing empty_frame and adding the change to the back stack so back returns to the grid.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		GridItem item = items.get(position);
		if (item != null) {
			if (isMultiSelect()) {
				item.selected = !item.selected;
				if (item.selected) {
					selectItem(item);
				} else {
					deselectItem(item);
				}
				onSelectionChanged();
				bindItemView(view, position);
			} else {
                album.setBottomLeftEnabled(true);
                album.setBottomRightEnabled(true);
				PhotoViewFragment viewer = new PhotoViewFragment();
				viewer.setExecutors(loadExecutor, thumbExecutor);
				viewer.setItems(items);
				viewer.setPosition(position, groupId, folderId);
				getFragmentManager().beginTransaction().replace(R.id.empty_frame, viewer).addToBackStack(null).commit();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returns true in every case, which consumes the press; selection starts only when not
		// already in it, with the pressed item selected.
		GridItem item = items.get(position);
		if (item != null) {
			if (!isMultiSelect()) {
				beginSelection();
				item.selected = true;
				bindItemView(view, position);
				selectItem(item);
				// Selection is enabled here even when isCurrentFragment is false, unlike in
				// beginSelection.
				listener.setSelectionEnabled(true);
				onSelectionChanged();
			}
		}
		return true;
	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();
		cancelPendingLoads();
		submitThumbLoads();
		listener.setSelectionEnabled(isMultiSelect());
		if (isMultiSelect()) {
            album.setTopbarRightImage(R.drawable.icn_select05_hover);
            album.setTopbarLeftShown(View.INVISIBLE);
		} else {
            album.setTopbarRightImage(R.drawable.icn_select05_normal);
            album.setTopbarLeftShown(View.VISIBLE);
		}
		onSelectionChanged();
	}
}
