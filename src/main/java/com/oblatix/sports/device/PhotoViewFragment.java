/*
 * Shows album items one at a time in a swipeable full-screen pager, working from a list of grid
 * items and a start position that the caller sets through setItems and setPosition. The pager
 * adapter fills a fixed pool of five page views, picking the slot by position modulo the pool
 * size. Each slot gets a thumbnail read from the media database on a background executor and kept
 * in a small cache. Tapping a photo switches the background between dark and light to match the
 * host's bottom bar, and each page change updates the title and the bottom-left control. Delete
 * and download act on the current item, or on its whole group, through the host activity, and a
 * refresh reloads the list while trying to stay on the same file.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;

import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.gallery.BaseFragment;
import com.oblatix.sports.gallery.StickyGridAdapter;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.gallery.widget.photoview.PhotoView;
import com.oblatix.sports.gallery.widget.photoview.PhotoViewController;
import com.oblatix.sports.widget.LockViewPager;
import com.oblatix.sports.workshop.DownloadActivity;
import com.geonaute.geyeconnect.R;

import java.util.List;

public class PhotoViewFragment extends BaseFragment implements ViewPager.OnPageChangeListener, DownloadManager.DownloadListener, CameraAlbum.FragmentRefreshListener {
	// Size of the pool of page views that the pager recycles
	private final static int MAX_ITEMS = 5;
	private LockViewPager viewPager;
	/**
	 * Pooled page views built in onCreateView. Position p uses slot p % MAX_ITEMS, so positions 0
	 * and 5 share one view.
	 */
	private View[] itemViews = new View[MAX_ITEMS];
	private PhotoPagerAdapter pagerAdapter = null;
	private SQLiteDatabase database = null;
	/**
	 * LruCache with the default sizeOf counts entries, so at most three thumbnails are held, keyed
	 * by file id.
	 */
	private LruCache<Long, Bitmap> thumbnailCache = new LruCache<Long, Bitmap>(3);
	private CameraAlbum cameraAlbum;
	/**
	 * A groupId of 0 selects the date title. Together with folderId it is passed to
	 * getItemsInRange when the list is reloaded.
	 */
	private int groupId = 0;
	private int folderId = 0;
	private int currentIndex = 0;

	/**
	 * Stored as the tag of each pooled view, so the pager and theme code reach its widgets without
	 * calling findViewById again.
	 */
	private class PhotoViewHolder {
		PhotoView photoView;
		Button countButton;
	}

	/**
	 * Attached to each page's count button, whose tag holds the page's GridItem. A grouped item
	 * opens its burst grid in R.id.empty_frame and adds it to the back stack, so Back returns
	 * here. An ungrouped item of type 1 opens the player. Any other item does nothing.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			StickyGridAdapter.GridItem item = (StickyGridAdapter.GridItem) v.getTag();
			if (item == null)
				return;
			if (item.groupId > 0) {
				BurstGridFragment fragment = new BurstGridFragment();
				fragment.setExecutors(loadExecutor, thumbExecutor);
				fragment.setQueryParams(item.groupId, item.folderId, item.imageType);
				getFragmentManager().beginTransaction().replace(R.id.empty_frame, fragment).addToBackStack(null).commit();
			} else {
				if (item.type == 1) {
					openPlayer(item);
				}
			}
		}
	};
	/**
	 * Runs on the loader thread. It decodes the stored thumbnail blob for the file id, and falls
	 * back to cameraAlbum.loadDecodedBitmap when there is no row, the blob is null or decoding
	 * returns null.
	 */
	private Bitmap queryThumbnail(GridItem item) {
		String sql = "select thumbnails from files where _id="+item.fileId;
		Cursor cursor = null;
		Bitmap bitmap = null;
		byte[] data;
		BitmapFactory.Options options;
		try {
			cursor = database.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				data = cursor.getBlob(0);
				if (data != null) {
					options = new BitmapFactory.Options();
		            options.inPreferredConfig = Bitmap.Config.RGB_565;
		            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}				
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (bitmap == null) {
			bitmap = cameraAlbum.loadDecodedBitmap(item, true);
		}
        return bitmap;
    }
	
	/**
	 * A cache hit is shown at once. A miss starts a background load whose result is applied only
	 * if the view still shows the same item.
	 */
	private void loadThumbnail(final ImageView imageView, final GridItem item) {

		Bitmap bmp = thumbnailCache.get(item.fileId);
		// The tag records which item the view currently stands for. onPostExecute compares it by
		// reference, so a result for an item the view no longer shows is dropped.
		imageView.setTag(item);
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
		} else {
			// Clears the picture left by the item this pooled view showed before, so it does not
			// stay on screen while the new one loads.
			imageView.setImageDrawable(null);
	        new AsyncTask<Void, Void, Bitmap>() {
	    	    @Override
	    	    protected Bitmap doInBackground(Void... params) {
	    	    	return queryThumbnail(item);
	    	    }

	    	    @Override
	    	    protected void onPostExecute(Bitmap result) {
	    	    	// Skip the result if the view has been reused for another item meanwhile
	    	    	if (imageView.getTag() == item && result != null) {
		    	    	imageView.setImageBitmap(result);
		    	    	// Only non-null results are cached, so a failed load is tried again the
		    	    	// next time the page is built.
		    	    	thumbnailCache.put(item.fileId, result);
	    	    	}
	    	    }
	    	}.executeOnExecutor(loadExecutor);
		}
	}

	/**
	 * Turns off selection and the loading state in the listener, then paints the pager, its
	 * margins and all five pooled views dark. It needs onCreateView to have filled itemViews.
	 */
	private void applyDarkTheme() {
		listener.setSelectionEnabled(false);
		listener.setLoadingState(false);
		viewPager.setBackgroundResource(R.color.dark_backgroud);
		viewPager.setPageMarginDrawable(new ColorDrawable(this.getResources().getColor(R.color.dark_backgroud)));
		for (int i = 0; i < MAX_ITEMS; i++) {
		   	PhotoViewHolder holder = (PhotoViewHolder)itemViews[i].getTag();
		   	if (holder != null) {
		   		holder.photoView.setBackgroundResource(R.color.dark_backgroud);
		   	}
		   	itemViews[i].setBackgroundColor(this.getResources().getColor(R.color.dark_backgroud));
		}
	}
	/**
	 * Mirror of applyDarkTheme that turns selection and the loading state back on and paints
	 * everything in the light colour.
	 */
	private void applyLightTheme() {
		listener.setSelectionEnabled(true);
		listener.setLoadingState(true);
		viewPager.setBackgroundResource(R.color.light_backgroud);
		viewPager.setPageMarginDrawable(new ColorDrawable(this.getResources().getColor(R.color.light_backgroud)));
		for (int i = 0; i < MAX_ITEMS; i++) {
		   	PhotoViewHolder holder = (PhotoViewHolder)itemViews[i].getTag();
		   	if (holder != null) {
		   		holder.photoView.setBackgroundResource(R.color.light_backgroud);
		   	}
		   	itemViews[i].setBackgroundColor(this.getResources().getColor(R.color.light_backgroud));
		}
	}
	
	/**
	 * Dark while the host's bottom bar is visible, light otherwise. It runs on every photo tap.
	 */
	private void updateTheme() {
		if (cameraAlbum.isBottomBarVisible()) {
			applyDarkTheme();
		} else {
			applyLightTheme();
		}
	}
	private PhotoViewController.OnPhotoTapListener photoTapListener = new PhotoViewController.OnPhotoTapListener() {
		@Override
		public void onPhotoTap(View view, boolean state) {
			updateTheme();
		}
	};
	@Override
	public void onSelectionStarted() {
	}
	@Override
	public void onSelectionChanged() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photoview, null);
		viewPager = (LockViewPager)view.findViewById(R.id.viewpager);
		viewPager.setPageMargin(this.getResources().getDimensionPixelSize(R.dimen.image_gaps));
		pagerAdapter = new PhotoPagerAdapter();
		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentIndex);
		viewPager.setPageMarginDrawable(new ColorDrawable(this.getResources().getColor(R.color.light_backgroud)));
		for (int i = 0; i < MAX_ITEMS; i++) {
			// Inflated without a parent so that createPageView can add the view to the pager's
			// container later.
			View child = inflater.inflate(R.layout.photoview_item, null);
		   	itemViews[i] = child;
		   	PhotoViewHolder holder = new PhotoViewHolder();
		   	holder.photoView = (PhotoView)itemViews[i].findViewById(R.id.image_view);
		   	holder.photoView.setOnPhotoTapListener(photoTapListener);
		   	holder.countButton = (Button)itemViews[i].findViewById(R.id.text_count);
		   	itemViews[i].setTag(holder);
		   	itemViews[i].setBackgroundColor(this.getResources().getColor(R.color.light_backgroud));
		}
		return view;
	}

	@Override
	public void onAllFinished() {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	/**
	 * index is a position in items. groupId and folderId are kept for reloading the list in
	 * onRefresh and for choosing the title format.
	 */
	public void setPosition(int index, int groupId, int folderId) {
		currentIndex = index;
		this.groupId = groupId;
		this.folderId = folderId;
	}
	
	/**
	 * Returning POSITION_NONE makes notifyDataSetChanged rebuild every page. Page contents depend
	 * on position and the pool slots are shared, so keeping a page as it was could show the wrong
	 * item.
	 */
	class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPageView(container, position);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view. It stays in itemViews for reuse.
			container.removeView((View) object);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}
		/**
		 * Fills the pool slot for this position with its item. For example, index 7 uses slot 2.
		 */
		public View createPageView(ViewGroup container, int index) { 
			int idx = index % MAX_ITEMS;
			View view = itemViews[idx];
			GridItem item = items.get(index);
			PhotoViewHolder holder = (PhotoViewHolder) view.getTag();
			loadThumbnail(holder.photoView, item);
			// Videos show their duration. Grouped items show their order with a mark picked by
			// imageType. Other items get a blank, transparent button.
			if (item.type == 1) {
				holder.countButton.setText(Util.formatDuration(item.durationSeconds));
				holder.countButton.setBackgroundResource(R.drawable.play_big_normal);
			} else if (item.groupId > 0) {
				holder.countButton.setVisibility(View.VISIBLE);
				holder.countButton.setText(String.valueOf(item.selectOrder));
				if (item.imageType == 10) {
					holder.countButton.setBackgroundResource(R.drawable.time_lapse_details_mark);					
				}else if(item.imageType == 14){
					holder.countButton.setBackgroundResource(R.drawable.image_pt);					
				} else {
					holder.countButton.setBackgroundResource(R.drawable.continuous_shooting_details_mark);
				}
			} else {
				holder.countButton.setBackgroundColor(Color.TRANSPARENT);
				holder.countButton.setText("");
			}
			holder.countButton.setOnClickListener(itemClickListener);
			holder.countButton.setTag(item);
			// A pooled view may still be attached from an earlier position. Android rejects adding
			// a view that already has a parent, so it is removed first.
			ViewParent vp = view.getParent();
			if (vp != null)
			{
				ViewGroup parent = (ViewGroup)vp;
				parent.removeView(view);
			}
	        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        return view;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a CameraAlbum. Any other host makes this cast throw
		// ClassCastException.
		cameraAlbum = (CameraAlbum)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = MediaDatabase.getInstance().getDatabase();
	}

	@Override
	public void onRefresh(BaseFragment fragment, boolean dataChanged) {
		// Reloads the list on the UI thread. It reads the file id at currentIndex before replacing
		// items, so it can find that file again in the new list.
		hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long fileId = items.get(currentIndex).fileId;
				items = listener.getItemsInRange(groupId, folderId);
				if (items!= null)
				{
					int count = items.size();
					if (count > 0) {
						// Stay on the previously shown file if it is still in the list
						boolean found = false;
						for (int i = 0; i< count; i++) {
							if (items.get(i).fileId == fileId) {
								currentIndex = i;
								found = true;
								break;
							}
						}
						if (!found) {
							// When the file is gone, the index is clamped to the new end. With
							// currentIndex 4 and three items left, the pager moves to index 2. A
							// null or empty list leaves the viewer.
							int lastIndex = items.size()-1;
							if (currentIndex > lastIndex) {
								currentIndex = lastIndex;
							}
						}
						pagerAdapter.notifyDataSetChanged();
						viewPager.setCurrentItem(currentIndex);
						updateTitle(items.get(currentIndex));
						return;
					}
				}
				goBack();
			}
		});
	}
	public void setItems(List<GridItem> newItems) {
		items = newItems;
	}
	@Override
	public void onPageSelected(int position) {
		// Resets the zoom of the page being left, found by its pool slot, so it is not still
		// zoomed when the user swipes back.
		if (position != currentIndex) {
			int idx = currentIndex % MAX_ITEMS;
			PhotoViewHolder holder = (PhotoViewHolder) itemViews[idx].getTag();
			if (holder != null) {
				holder.photoView.setScale(1.0f);
			}
			currentIndex = position;
		}
		GridItem item = items.get(currentIndex);
		// Ungrouped items and groups with imageType 9 show the bottom-left control.
		if (item.groupId == 0 || item.imageType == 9) {
			setBottomLeftVisibility(View.VISIBLE);
		} else {
			setBottomLeftVisibility(View.INVISIBLE);
		}
		updateTitle(item);
	}

	private void setBottomLeftVisibility(int visibility) {
		cameraAlbum.setBottomLeftVisibility(visibility);
	}

	private void updateTitle(GridItem selectedItem) {
		String title;
		if (groupId == 0) {
			title = Util.formatRelativeDate(hostActivity, selectedItem.dateTaken);
		} else {
			// With 12 items and currentIndex 2 this gives "3/12". Group 0 shows the item's
			// date instead.
			title = (currentIndex+1)+"/"+items.size();
		}
		listener.onFragmentTitleChanged(this, title);
	}

	/**
	 * Passes the file id to the player with flags for online, non-editing playback.
	 */
	private void openPlayer(GridItem item) {
		Intent intent = new Intent(hostActivity, PlayerActivityS5.class);
		intent.putExtra("file_id", item.fileId);
		intent.putExtra("album-online", true);
		intent.putExtra("album-edit", false);
		startActivity(intent);
	}
	@Override
	public void deleteSelection() {
		String title;
		GridItem item = items.get(currentIndex);
		if (item == null) {
			return;
		}
		if (item.groupId == 0) {
			title = hostActivity.getString(R.string.delete_the_file);
			selectedItems.put(item.fileId, item);
		} else {
			title = String.format(hostActivity.getString(R.string.delete_burst_group), item.selectOrder);
			List<GridItem> groupList = listener.getItemsInRange(item.groupId, item.folderId);
			for (GridItem groupItem : groupList) {
				selectedItems.put(groupItem.fileId, groupItem);
			}
		}
		cameraAlbum.deleteSelected(selectedItems, title);
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void goBack() {
		getFragmentManager().popBackStack();
	}
	@Override
	public void onComplete(DownloadActivity.DownloadJob job) {
	}
	@Override
	public void onError(DownloadActivity.DownloadJob job) {
	}

	@Override
	public void onProgress(DownloadActivity.DownloadJob job) {
	}
	@Override
	public void onResumeRefresh() {
		super.onResumeRefresh();
		applyLightTheme();
	}
	@Override
	public void downloadSelection() {
		// An index past the end leaves the viewer instead of reading out of range.
		if (currentIndex >= items.size()) {
			goBack();
			return;
		}
		GridItem item = items.get(currentIndex);
		if (item != null) {
			if (item.groupId == 0) {
				selectedItems.put(item.fileId, item);
				if (item.type == 1) {
					cameraAlbum.downloadSelected(selectedItems, true);
				} else {
					cameraAlbum.downloadFile(item, false);
				}
			} else {
				List<GridItem> groupList = listener.getItemsInRange(item.groupId, item.folderId);
				for (GridItem groupItem : groupList) {
					selectedItems.put(groupItem.fileId, groupItem);
				}
				cameraAlbum.prepareDownloadAll(selectedItems);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPageSelected() {
		super.onPageSelected();
		applyLightTheme();
		if (items != null && items.size() >= 1) {
			if (currentIndex < items.size()) {
				GridItem item = items.get(currentIndex);
				if (item.groupId != 0 && item.imageType != 9) {
					setBottomLeftVisibility(View.INVISIBLE);
				} else {
					setBottomLeftVisibility(View.VISIBLE);
				}
				updateTitle(item);
			}
			cameraAlbum.setTopbarRightShown(View.INVISIBLE);
		} else {
			goBack();
		}
	}
}
