/*
 * Holds the shared state of a gallery page fragment: its list of grid items, a multi-select set
 * keyed by file id with a running count of videos, and the thread pools used for loading. The host
 * activity is cast to FragmentCallback on attach; it supplies thumbnails and receives loading,
 * selection and title state. An album listener is registered in onAttach and removed in onDetach,
 * and it forwards refreshes to the abstract onRefresh. setExecutors must run before
 * submitThumbLoads, which queues one task per item. A task that loads a thumbnail posts
 * onThumbLoaded back to the UI thread.
 */
package com.oblatix.sports.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;

import com.oblatix.sports.device.CameraAlbum;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 抽象fragment
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * True between beginSelection and endSelection; read through isMultiSelect.
	 */
	private boolean multiSelect = false;
	protected Activity hostActivity;
	protected ThreadPoolExecutor loadExecutor;
	/**
	 * submitThumbLoads queues thumbnail tasks here; while it is null, nothing is queued or
	 * cancelled.
	 */
	protected ThreadPoolExecutor thumbExecutor;

	protected List<StickyGridAdapter.GridItem> items;
	/**
	 * Selected items keyed by fileId, so selecting the same file twice leaves one entry.
	 */
	protected LongSparseArray<StickyGridAdapter.GridItem> selectedItems = new LongSparseArray<StickyGridAdapter.GridItem>();
	/**
	 * Counts selected items whose type is 1; selectItem and deselectItem keep it in step with
	 * selectedItems.
	 */
	protected int selectedVideoCount = 0;

	/**
	 * Implemented by the host activity; onAttach casts the activity to this type unless a listener
	 * was already set.
	 */
	public interface FragmentCallback {
		void onFragmentAttached(BaseFragment fragment);

		void onFragmentTitleChanged(BaseFragment fragment, String title);

		boolean isCurrentFragment(BaseFragment fragment);

		void setLoadingState(boolean loading);

		void setHasItems(boolean hasItems);

		void setSelectionEnabled(boolean enabled);

		boolean loadThumbnail(StickyGridAdapter.GridItem item, boolean modify);

		Bitmap getThumbnail(StickyGridAdapter.GridItem item, boolean modify);

		List<StickyGridAdapter.GridItem> getItemsInRange(int startIndex,
				int endIndex);

		void addAlbumListener(CameraAlbum.FragmentRefreshListener listener);

		void removeAlbumListener(CameraAlbum.FragmentRefreshListener listener);
	}

	protected FragmentCallback listener;

	/**
	 * Kept in a field so the same instance is added in onAttach and removed in onDetach.
	 */
	private CameraAlbum.FragmentRefreshListener albumListener = new CameraAlbum.FragmentRefreshListener() {
		@Override
		public void onRefresh(BaseFragment fragment, boolean resumed) {
			BaseFragment.this.onRefresh(fragment, resumed);
		}
	};

	/**
	 * Both this and endSelection empty the set and zero the count, so each new selection session
	 * starts empty.
	 */
	public void beginSelection() {
		multiSelect = true;
		selectedVideoCount = 0;
		selectedItems.clear();
	}

	public void endSelection() {
		multiSelect = false;
		selectedVideoCount = 0;
		selectedItems.clear();
	}

	public void onSelectionReset() {
	}

	public void toggleSelection() {
	}

	public void onSelectionStarted() {
	}

	public void onDeleteRequested() {
	}

	public void onResumeRefresh() {
	}

	public void onPageSelected() {
	}

	public abstract void onSelectionChanged();

	public void onThumbLoaded() {
	}

	public abstract void goBack();

	public abstract void downloadSelection();

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public int getSelectedVideoCount() {
		return selectedVideoCount;
	}

	public int getSelectedItemCount() {
		return selectedItems.size();
	}

	public void deleteSelection() {
	}

	/**
	 * Drops tasks still waiting in the queue; tasks already running finish and may still call
	 * onThumbLoaded.
	 */
	protected void cancelPendingLoads() {
		if (thumbExecutor != null) {
			thumbExecutor.getQueue().clear();
		}
	}

	/**
	 * Queues one ThumbLoadTask per item in list order; does nothing if there are no items, no
	 * executor, or the executor has shut down.
	 */
	protected void submitThumbLoads() {
		if (items != null && thumbExecutor != null
				&& !thumbExecutor.isShutdown()) {
			for (GridItem item : items) {
				ThumbLoadTask task = new ThumbLoadTask(item);
				thumbExecutor.execute(task);
			}
		}
	}

	/**
	 * Adds the item only if its fileId is not yet selected, so repeated calls don't raise the
	 * video count twice; onSelectionChanged fires only on a real change.
	 */
	public void selectItem(GridItem item) {
		GridItem contained = selectedItems.get(item.fileId);
		if (contained == null) {
			selectedItems.put(item.fileId, item);
			item.selected = true;

			if (item.type == 1) {
				selectedVideoCount++;
			}

			onSelectionChanged();
		}
	}

	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Mirror of selectItem: only an item whose fileId is in the set is removed, and the video
	 * count drops for type 1.
	 */
	public void deselectItem(GridItem item) {
		GridItem contained = selectedItems.get(item.fileId);
		if (contained != null) {
			selectedItems.remove(item.fileId);
			item.selected = false;

			if (item.type == 1) {
				selectedVideoCount--;
			}

			// Clamped so getSelectedVideoCount does not report a negative value after this call.
			if (selectedVideoCount < 0) {
				selectedVideoCount = 0;
			}

			onSelectionChanged();
		}
	}

	/**
	 * Reapplies the current selection to a freshly loaded list. An item stays selected only if the
	 * selected entry with its fileId has the same dateTaken and fileName; if fileId 7 now names a
	 * different file, it drops out. onSelectionChanged runs once per kept item and once more at
	 * the end, even when nothing was kept.
	 */
	public void restoreSelection(List<GridItem> list) {
		final int selected = getSelectedItemCount();
		ArrayList<GridItem> selectedList = new ArrayList<GridItem>();
		if (selected > 0 && list != null) {
			// keep only items that still refer to the same file
			for (GridItem g : list) {
				GridItem selectedItem = selectedItems.get(g.fileId);
				if (selectedItem != null
						&& selectedItem.dateTaken == g.dateTaken
						&& selectedItem.fileName.equals(g.fileName)) {
					selectedList.add(g);
				}
			}
		}
		// The matches must be collected first, because this reset zeroes selectedVideoCount and
		// multiSelect. The items from the new list are then selected, so they carry selected =
		// true.
		endSelection();
		beginSelection();
		for (GridItem s : selectedList) {
			selectItem(s);
		}
		onSelectionChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
		// A listener set beforehand is kept; otherwise the activity must implement
		// FragmentCallback or the cast throws ClassCastException.
		if (listener == null) {
			listener = (FragmentCallback) hostActivity;
		}
		// Paired with removeAlbumListener() in onDetach().
		listener.addAlbumListener(albumListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tells the host which fragment is showing each time this one resumes.
		if (listener != null) {
			listener.onFragmentAttached(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (listener != null) {
			listener.removeAlbumListener(albumListener);
		}
		// Cleared so thumbnail tasks finishing after detach skip posting to the UI thread.
		hostActivity = null;
	}

	public abstract void onRefresh(BaseFragment fragment, boolean resumed);

	private class ThumbLoadTask implements Runnable {

		private GridItem item = null;

		ThumbLoadTask(GridItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			Activity host;
			// hostActivity is read once into a local, so the post uses the value that passed the
			// null check even if detach clears the field meanwhile.
			if (listener != null && listener.loadThumbnail(item, true)
					&& (host = hostActivity) != null) {
				host.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onThumbLoaded();
					}
				});
			}
		}
	}

	/**
	 * Needed before submitThumbLoads can queue anything and before the grid adapter is built with
	 * loadExecutor.
	 */
	public void setExecutors(ThreadPoolExecutor loadExecutor, ThreadPoolExecutor thumbExecutor) {
		this.loadExecutor = loadExecutor;
		this.thumbExecutor = thumbExecutor;
	}
}
