/*
 * Shows all camera album files in a grid built on BaseGridFragment, with items fetched by
 * getItemsInRange(0, 0) and thumbnails loaded through the listener. It keeps the host
 * CameraAlbum's top bar, bottom buttons and title in step with multi-select mode, which a long
 * press enters while the album is not syncing. A click outside selection mode opens a
 * PhotoViewFragment on the item, and going back outside selection mode finishes the album
 * activity.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.oblatix.sports.gallery.BaseFragment;
import com.oblatix.sports.gallery.BaseGridFragment;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.geonaute.geyeconnect.R;

public class CameraGridFragment extends BaseGridFragment implements CameraAlbum.FragmentRefreshListener {

	private CameraAlbum album;

    /**
     * Becomes false after the first onPageSelected, so the empty view is updated only from the
     * second call onward.
     */
    private boolean isFirstLoad = true;

    @Override
	public void beginSelection() {
		super.beginSelection();
		// The grid is redrawn so every cell shows the new selection mode.
		gridAdapter.notifyDataSetChanged();
        // The album's bars change only while this fragment is the listener's current one.
        if (listener.isCurrentFragment(this)) {
            album.setTopbarRightImage(R.drawable.icn_select05_hover);
            album.setTopbarLeftShown(View.INVISIBLE);
            album.setTopbarRightTextColor(getResources().getColor(
                    R.color.text_color_select1));
            onSelectionChanged();
        }
	}

	@Override
	public void endSelection() {
		super.endSelection();
        if (listener.isCurrentFragment(this)) {
            album.setTopbarRightImage(R.drawable.icn_select05_normal);
            album.setTopbarLeftShown(View.VISIBLE);
            ColorStateList color = getResources().getColorStateList(
                    R.color.buton_text_color);
            album.setTopbarRightTextColor(color);
            onSelectionChanged();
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
		// In selection mode the title goes to both the album and the listener, with the bottom
		// buttons enabled only when the count is above zero; outside it, the title is the camera
		// album string.
		if (isMultiSelect()) {
			int count = getSelectedItemCount();
			if (count > 0) {
                album.setBottomLeftEnabled(true);
                album.setBottomRightEnabled(true);
				title = String.format(getString(R.string.selcet_count), count);
            } else {
                album.setBottomLeftEnabled(false);
                album.setBottomRightEnabled(false);
                title = getString(R.string.click_to_choose);
			}
            album.onFragmentTitleChanged(this, title);
		} else {
            title = getString(R.string.camera_album);
		}
		listener.onFragmentTitleChanged(this, title);
	}

	@Override
	public Bitmap loadBitmap(GridItem item) {
		return listener.getThumbnail(item, item.type > 0);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			 final ViewGroup container, final Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container,
				savedInstanceState);
        if (view != null) {
            // Points the inherited emptyView at this layout's empty_album1 view whenever the base
            // class returned a view.
            emptyView = view.findViewById(R.id.empty_album1);
        }
		return view;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        album = (CameraAlbum) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRefresh(BaseFragment fragment, final boolean forceUpdate) {
        hostActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (forceUpdate) {
                    items = listener.getItemsInRange(0, 0);
                    if (isMultiSelect()) {
                        restoreSelection(items);
                    }
                    setItems(items);
                }
                onThumbLoaded();
                if (items != null && items.size() >= 0) {
                    setEmptyViewVisible(false);
                } else {
                    setEmptyViewVisible(true);
                }
            }
        });
    }

	@Override
	public void deleteSelection() {
		int selectedFilesCount = getSelectedItemCount();
		if (selectedFilesCount >= 1) {
			String message = hostActivity.getString(R.string.delete_the_file);
			if (selectedFilesCount > 1) {
				message = String.format(hostActivity.getString(R.string.delete_the_multi_file),
						selectedFilesCount);
			}
			// Deletion and its confirmation text are passed to the album; nothing happens when no
			// item is selected.
			album.deleteSelected(selectedItems, message);
		}
	}

	@Override
	public void goBack() {
		if (isMultiSelect()) {
			endSelection();
		} else {
            // Outside selection mode, going back closes the album activity.
            album.finish();
        }
	}

    @Override
    public void onResumeRefresh() {
        // After the base refresh, the album's top bar is reset.
        super.onResumeRefresh();
        album.resetTopbar();
    }

	@Override
	public void downloadSelection() {

		if (selectedItems.size() >= 1) {
			album.downloadSelected(selectedItems, false);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getGridItem maps the adapter position to an item; a null result is ignored.
		GridItem item = getGridItem(position);
		if (item != null) {
			if (isMultiSelect()) {
				// Only items outside a group can be selected, in both click and long press.
				if (item.groupId == 0) {
					item.selected = !item.selected;
					if (item.selected) {
						selectItem(item);
					} else {
						deselectItem(item);
					}
					onThumbLoaded();
					onSelectionChanged();
				}
			} else {
                album.setBottomLeftEnabled(true);
                album.setBottomRightEnabled(true);
				PhotoViewFragment viewer = new PhotoViewFragment();
				// The viewer gets the whole list, this position, and group and folder 0, and is
				// added to the back stack.
				viewer.setExecutors(loadExecutor, thumbPool);
				viewer.setItems(items);
				viewer.setPosition(position, 0, 0);
				getFragmentManager().beginTransaction().replace(R.id.empty_frame, viewer).addToBackStack(null).commit();
			}
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
        // Long presses are consumed without effect while the album is syncing, so selection cannot
        // start then.
        if (album.isSyncing()) {
            return true;
        }
		GridItem item = getGridItem(position);
		if (item != null) {
			if (!isMultiSelect()) {
                if (item.groupId == 0) {
                    beginSelection();
                    item.selected = true;
                    selectItem(item);
                    onSelectionChanged();
                    onThumbLoaded();
                }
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
        album.setBottomLeftVisibility(View.VISIBLE);
		if (isMultiSelect()) {
			album.setTopbarRightImage(R.drawable.icn_select05_hover);
			album.setTopbarLeftShown(View.INVISIBLE);
		} else {
			album.setTopbarRightImage(R.drawable.icn_select05_normal);
			album.setTopbarLeftShown(View.VISIBLE);
		}
		onSelectionChanged();
        album.updateTopbar();
        // The empty view is left alone on the first call; after that, it is shown only when the
        // album is not syncing and isEmpty is true.
        if (!isFirstLoad) {
            boolean isEmpty = !(items != null && items.size() >= 0);
            if (!album.isSyncing() && isEmpty) {
                setEmptyViewVisible(true);
            } else {
                setEmptyViewVisible(false);
            }
        }
        isFirstLoad = false;
	}
    @Override
    public void onStop() {
        super.onStop();
    }
}
