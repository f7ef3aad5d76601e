/*
 * Adds a sticky-header grid view and its adapter to the base gallery fragment. onCreateView builds
 * the grid and adapter from the current items. setItems swaps the list, refreshes the host's empty
 * state and requeues thumbnail loads. Selection changes are mirrored to the adapter and to the
 * host's selection controls. A long click on an ungrouped item starts multi-select with that item
 * chosen, and each loaded thumbnail redraws the grid. setItems may run before the view exists; the
 * adapter then picks up the items when it is created.
 */
package com.oblatix.sports.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.oblatix.sports.common.NamedThreadFactory;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.gallery.widget.stickygridheaders.StickyGridHeadersGridView;
import com.geonaute.geyeconnect.R;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseGridFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		StickyGridAdapter.GridItemListener {

	protected StickyGridHeadersGridView gridView;
	protected StickyGridAdapter gridAdapter = null;
	protected View emptyView = null;
	protected boolean visible = true;
	protected ThreadPoolExecutor thumbPool;

	private void updateEmptyState() {
		// Reports only while visible and current, so hidden fragments don't override the shared
		// has-items state.
		if (listener != null && visible && listener.isCurrentFragment(this)) {
			if (items != null && items.size() > 0) {
				listener.setHasItems(true);
			} else {
				listener.setHasItems(false);
			}
		}
	}

	/**
	 * Clears the selected flag on every item, not just those in the set, so the grid redraws with
	 * no check marks; gridAdapter and listener must already exist.
	 */
	@Override
	public void endSelection() {
		super.endSelection();

		listener.setSelectionEnabled(false);

		if (items != null && items.size() >= 1) {
			for (GridItem g : items) {
				g.selected = false;
			}

			gridAdapter.notifyDataSetChanged();
			selectedItems.clear();
		}
		gridAdapter.exitSelectMode();
	}

	/**
	 * Enables the host's selection controls and puts the adapter in select mode after the base
	 * state is reset.
	 */
	@Override
	public void beginSelection() {
		super.beginSelection();

		listener.setSelectionEnabled(true);

		gridAdapter.enterSelectMode();
	}

	@Override
	public void onThumbLoaded() {
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fixed pool of two threads with an unbounded queue, so tasks are not rejected for
		// capacity; it is drained and shut down in onDestroy.
		thumbPool = new ThreadPoolExecutor(
				2,
				2,
				10,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new NamedThreadFactory("create_thumbnails_thread-pool-", 10));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_grid, null);

		gridView = (StickyGridHeadersGridView) view.findViewById(R.id.grid_album);

		// round the spacing up to a multiple of 4 pixels
		int horizontalSpacing = Util.dpToPx(hostActivity, 1.0F);
		// Example: if dpToPx returns 3, modulus is 3 and 1 is added, giving 4; 6 becomes 8; 4
		// stays 4.
		int modulus = horizontalSpacing % 4;
		if (modulus != 0) {
			horizontalSpacing += 4 - modulus;
		}
		gridView.setHorizontalSpacing(horizontalSpacing);
		gridView.setVerticalSpacing(horizontalSpacing);
		gridView.setStickyHeaderTranslucent(true);

		emptyView = view.findViewById(R.id.empty_album);

		// The adapter receives loadExecutor, so setExecutors must have run before the view is
		// created.
		gridAdapter = new StickyGridAdapter(getActivity(), loadExecutor, this);
		if (items != null) {
			gridAdapter.setItems(items);
		}
		gridView.setAdapter(gridAdapter);

		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Queued loads for the old list are dropped first; once the new list is in place the queue is
	 * cleared again and one load per new item is queued.
	 */
	public void setItems(List<GridItem> items) {
		cancelPendingLoads();
		this.items = items;

		if (gridAdapter != null) {
			gridAdapter.setItems(this.items);
		}

		updateEmptyState();
		cancelPendingLoads();
		submitThumbLoads();
	}

	/**
	 * Only usable after onCreateView, where emptyView is found.
	 */
	public void setEmptyViewVisible(boolean visible) {
		if (visible) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	protected GridItem getGridItem(int position) {
		return (StickyGridAdapter.GridItem) gridAdapter.getItem(position);
	}

	/**
	 * Rebinds the item's cell after the base state changes so its check mark matches
	 * item.selected.
	 */
	@Override
	public void selectItem(GridItem item) {
		super.selectItem(item);
		gridAdapter.onGridItemBound(item);
	}

	@Override
	public void deselectItem(GridItem item) {
		super.deselectItem(item);
		gridAdapter.onGridItemBound(item);
	}

	@Override
	public void onSelect(GridItem item) {
		selectItem(item);
	}

	@Override
	public void onDeselect(GridItem item) {
		deselectItem(item);
	}

	/**
	 * Pending thumbnail loads are dropped while paused; setUserVisibleHint queues them again when
	 * the page becomes visible.
	 */
	@Override
	public void onPause() {
		super.onPause();
		cancelPendingLoads();
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		this.visible = visible;
		updateEmptyState();

		if (visible) {
			cancelPendingLoads();
			submitThumbLoads();
		}
	}

	/**
	 * The pool is drained and shut down with the fragment, so it takes no new tasks afterwards.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (thumbPool != null) {
			thumbPool.getQueue().clear();
			thumbPool.shutdown();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		GridItem item = getGridItem(position);

		// Only an ungrouped item (groupId 0) starts a selection, and only when none is active; the
		// long click is consumed either way by returning true.
		if (item != null && !isMultiSelect() && item.groupId == 0) {
			beginSelection();
			item.selected = true;
			selectItem(item);
			onSelectionChanged();
			onThumbLoaded();
		}

		return true;
	}
}
