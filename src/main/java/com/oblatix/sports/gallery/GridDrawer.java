/*
 * Static helpers that fill a grid cell's cached views from a GridItem. initViews looks up the
 * cell's views once into a GridViewHolder. bindItem or bindItemWithCover then set the type badge,
 * text and check mark from the item's type, grouping and selection; the cover variant also sets
 * the info panel, tag count and dim cover. Type 1 is drawn as a video with its duration. A
 * completed type 2 item with a positive groupId gets a badge chosen by imageType and shows its
 * selectOrder.
 */
package com.oblatix.sports.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatix.sports.common.Util;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.widget.ImageViewFixedRatio;
import com.geonaute.geyeconnect.R;

public class GridDrawer {
	/**
	 * Must run once per inflated cell before either bind method, since they use the holder fields
	 * set here.
	 */
	public static void initViews(GridViewHolder holder, View view) {
		holder.image = (ImageViewFixedRatio) view.findViewById(R.id.image_item);
		holder.typeIcon = (ImageView) view.findViewById(R.id.image_type_icon);
		holder.selectedIcon = (ImageView) view
				.findViewById(R.id.image_selected_icon);
		holder.countText = (TextView) view.findViewById(R.id.text_count);
		holder.mediaInfo = view.findViewById(R.id.media_info);
		holder.disableCover = (ImageView) view.findViewById(R.id.image_disable_cover);
		holder.tagCountText = (TextView) view.findViewById(R.id.text_tag_count);
	}

	/**
	 * Each branch sets the type icon and count text so a recycled cell doesn't show the previous
	 * item's values; a video with zero or negative duration shows empty text.
	 */
	public static void bindItem(GridViewHolder holder, GridItem item) {
		if (item.type == 1) {
			holder.typeIcon.setImageResource(R.drawable.video_mark);
			holder.typeIcon.setVisibility(View.VISIBLE);
			if (item.durationSeconds > 0) {
				String duration = Util.formatDuration(item.durationSeconds);
				holder.countText.setText(duration);
			} else {
				holder.countText.setText("");
			}
		} else if (item.type == 2 && item.isCompleted && item.groupId > 0) {
			// imageType picks the badge: 9 continuous shooting, 10 time lapse, 14 pt mark,
			// anything else continuous shooting.
			if(item.imageType == 9) {
				holder.typeIcon.setImageResource(R.drawable.continuous_shooting_mark);
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
			else if(item.imageType == 10) {
				holder.typeIcon.setImageResource(R.drawable.time_lapse_mark);
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
			else if(item.imageType == 14) {
				holder.typeIcon.setImageResource(R.drawable.pt_mark);
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
			else {
				holder.typeIcon.setImageResource(R.drawable.continuous_shooting_mark);
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
			// For grouped items the count text shows selectOrder rather than a duration.
			holder.countText.setText(String.valueOf(item.selectOrder));
		} else {
			holder.typeIcon.setVisibility(View.GONE);
			holder.countText.setText("");
		}

		if (item.selected) {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Differs from bindItem in three ways: it hides the whole media info panel for plain items,
	 * shows a tag count only for videos with tagCount above 0, and dims grouped items when
	 * showCover is true.
	 */
	public static void bindItemWithCover(GridViewHolder holder, GridItem item, boolean showCover) {
		boolean showTagCount = false;
		// Hidden first so a recycled cell shows the cover only when this item asks for it.
		holder.disableCover.setVisibility(View.GONE);
		if (item.type == 1) {
			holder.mediaInfo.setVisibility(View.VISIBLE);
			holder.typeIcon.setImageResource(R.drawable.video_mark);
			// Unlike bindItem, the duration is formatted even when it is 0 or less.
			String duration = Util.formatDuration(item.durationSeconds);
			holder.countText.setText(duration);
			if(item.tagCount > 0) {
				showTagCount = true;
			}
		} else if (item.type == 2 && item.isCompleted && item.groupId > 0) {
			holder.mediaInfo.setVisibility(View.VISIBLE);
			if(item.imageType == 9) {
				holder.typeIcon.setImageResource(R.drawable.continuous_shooting_mark);
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
			else if(item.imageType == 10) {
				holder.typeIcon.setImageResource(R.drawable.time_lapse_mark);
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
			else if(item.imageType == 14) {
				holder.typeIcon.setImageResource(R.drawable.pt_mark);
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
			else {
				holder.typeIcon.setImageResource(R.drawable.continuous_shooting_mark);
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
			holder.countText.setText(String.valueOf(item.selectOrder));
			if(showCover) {
				holder.disableCover.setVisibility(View.VISIBLE);
			}
		} else {
			holder.mediaInfo.setVisibility(View.GONE);
		}

		if (item.selected) {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIcon.setVisibility(View.GONE);
		}
		// The tag count is hidden for non-video items and for videos with no tags, so a stale
		// count from a recycled cell doesn't remain.
		if(showTagCount) {
			holder.tagCountText.setText(String.valueOf(item.tagCount));
			holder.tagCountText.setVisibility(View.VISIBLE);
		}
		else {
			holder.tagCountText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Caches the cell's view references found by initViews, so binding reuses them instead of
	 * looking them up again.
	 */
	public static class GridViewHolder {
		public ImageViewFixedRatio image;
		public ImageView typeIcon;
		public ImageView selectedIcon;
		public TextView countText;
		public View mediaInfo;
		public ImageView disableCover;
		public TextView tagCountText;
	}
}
