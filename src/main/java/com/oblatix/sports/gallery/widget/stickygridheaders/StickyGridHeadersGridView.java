/*
 * Wraps the caller's StickyHeadersAdapter in Sections, a flat adapter of item, header and filler
 * cells that the GridView actually displays. Sections.rebuild lays out the cells whenever the
 * adapter, its data or the column count changes; the kinds and positions arrays map each grid
 * position back to a cell type and an adapter position. The click listeners use those arrays to
 * ignore headers and fillers and to translate positions. dispatchDraw draws a separate,
 * never-attached copy of the current section's header over the grid and records where it is, and
 * dispatchTouchEvent uses that recorded state to route taps to the header's clickable children.
 */
package com.oblatix.sports.gallery.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView that starts each section of its StickyHeadersAdapter on a new row under a full-width
 * header, and keeps the header of the top section pinned at the top. Positions given to the item
 * click listeners are the adapter's own.
 */
public class StickyGridHeadersGridView extends GridView {
    /**
     * Cell types stored in Sections.kinds.
     */
    private static final int ITEM = 0, HEADER = 1, FILLER = 2;

    /**
     * Cached because rebuild needs the column count and GridView exposes no getter for the
     * requested value.
     */
    private int numColumns;
    private boolean headerTranslucent;
    private StickyHeadersAdapter adapter;
    private final Sections sections = new Sections();
    private View pinnedHeader;
    /**
     * The y position at which the pinned header is drawn. It goes above the top padding while the
     * next section's header pushes it up.
     */
    private int pinnedTop;
    /**
     * pinnedShown is set in each dispatchDraw and read by touch handling. pinnedTouch is decided
     * on ACTION_DOWN and holds for the whole gesture.
     */
    private boolean pinnedShown, pinnedTouch;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Rebuilds before notifying, so the GridView reads the new arrays when it refreshes.
            sections.rebuild();
            sections.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            sections.notifyDataSetInvalidated();
        }
    };

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // also called by the GridView constructor with the layout's numColumns
    @Override
    public void setNumColumns(int columns) {
        numColumns = columns;
        super.setNumColumns(columns);
        // The GridView constructor calls this before this class's field initializers run, so
        // sections (and observer) can still be null at that point.
        if (sections != null) {
            observer.onChanged();
        }
    }

    /**
     * When false, the grid is not drawn under the pinned header.
     */
    public void setStickyHeaderTranslucent(boolean translucent) {
        headerTranslucent = translucent;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        // The adapter must implement StickyHeadersAdapter or this cast throws; null is allowed and
        // yields an empty grid.
        adapter = (StickyHeadersAdapter) listAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // The cell arrays must match the new adapter before GridView starts asking Sections for
        // counts and views.
        sections.rebuild();
        super.setAdapter(sections);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on headers and fillers are dropped; for items, the grid position is swapped
                // for the adapter's own position.
                if (sections.kinds[position] == ITEM) {
                    listener.onItemClick(parent, view, sections.positions[position], id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Headers and fillers report the long press as not handled.
                return sections.kinds[position] == ITEM
                        && listener.onItemLongClick(parent, view, sections.positions[position], id);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int first = getFirstVisiblePosition();
        // No pinned copy is drawn while the first visible cell is a header lying at or below the
        // top padding, because the real header is fully in view then. Once it scrolls up even one
        // pixel, the copy takes over.
        pinnedShown = getChildCount() > 0 && first < sections.kinds.length
                && !(sections.kinds[first] == HEADER && getChildAt(0).getTop() >= getPaddingTop());
        if (pinnedShown) {
            // The header of the first visible row's section, pushed up by the next header.
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // For headers and fillers, positions holds an item index of the section they belong
            // to, so any first cell yields its section's header. The previous pinned view is
            // passed back for reuse.
            pinnedHeader = adapter.getHeaderView(sections.positions[first], pinnedHeader, this);
            pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Laid out at the origin because it is drawn through a canvas translation rather than
            // placed as a child.
            pinnedHeader.layout(0, 0, width, pinnedHeader.getMeasuredHeight());
            pinnedTop = getPaddingTop();
            for (int i = 1; i < getChildCount() && first + i < sections.kinds.length; i++) {
                if (sections.kinds[first + i] == HEADER) {
                    // Only the first header below is considered. For example, with top padding 0,
                    // a 40 px header and the next header at y 25, pinnedTop becomes -15 and the
                    // pinned header slides up by 15.
                    pinnedTop = Math.min(pinnedTop, getChildAt(i).getTop() - pinnedHeader.getHeight());
                    break;
                }
            }
        }
        if (pinnedShown && !headerTranslucent) {
            canvas.save();
            // Without translucency the grid is clipped to below the pinned header, so no cells
            // show through any transparent parts of it.
            canvas.clipRect(0, pinnedTop + pinnedHeader.getHeight(), getWidth(), getHeight());
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
        if (pinnedShown) {
            canvas.save();
            // Matches the header's horizontal placement to the grid's left padding.
            canvas.translate(getPaddingLeft(), pinnedTop);
            pinnedHeader.draw(canvas);
            canvas.restore();
        }
    }

    // Touches on the pinned header go to its clickable children.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Coordinates are taken relative to the pinned header's top-left corner as drawn.
        float x = ev.getX() - getPaddingLeft(), y = ev.getY() - pinnedTop;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only a press that starts on a visible pinned header makes the gesture belong to it.
            pinnedTouch = pinnedShown && y >= 0 && y < pinnedHeader.getHeight();
        }
        if (!pinnedTouch) {
            return super.dispatchTouchEvent(ev);
        }
        // The pinned header is never a child of the grid, so its children get no touch events; a
        // click is raised by hit-testing them by hand on ACTION_UP.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && pinnedHeader instanceof ViewGroup) {
            ViewGroup header = (ViewGroup) pinnedHeader;
            for (int i = 0; i < header.getChildCount(); i++) {
                View child = header.getChildAt(i);
                if (child.isClickable() && child.getVisibility() == VISIBLE && x >= child.getLeft()
                        && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                    child.performClick();
                }
            }
        }
        // The whole gesture is consumed, so the grid neither scrolls nor clicks the cell under the
        // header.
        return true;
    }

    /**
     * The adapter's items with a header row before each section and empty cells that fill the
     * header rows and the last row of each section.
     */
    private class Sections extends BaseAdapter {
        /**
         * Parallel arrays indexed by grid position: kinds holds the cell type and positions holds
         * the adapter position the cell refers to.
         */
        int[] kinds = new int[0];
        int[] positions = new int[0];

        void rebuild() {
            // A non-positive column count, such as GridView's AUTO_FIT value, is treated as one
            // column.
            int columns = Math.max(1, numColumns);
            ArrayList<int[]> cells = new ArrayList<int[]>();
            int count = adapter == null ? 0 : adapter.getCount();
            for (int i = 0; i < count; i++) {
                // A new section starts only where adjacent header ids differ.
                if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
                    while (cells.size() % columns != 0) cells.add(new int[] {FILLER, i - 1});
                    // The header always takes the first cell of a row, and the fillers after it
                    // complete the row it spans.
                    cells.add(new int[] {HEADER, i});
                    while (cells.size() % columns != 0) cells.add(new int[] {FILLER, i});
                }
                cells.add(new int[] {ITEM, i});
            }
            kinds = new int[cells.size()];
            positions = new int[cells.size()];
            for (int i = 0; i < kinds.length; i++) {
                kinds[i] = cells.get(i)[0];
                positions[i] = cells.get(i)[1];
            }
        }

        @Override
        public int getCount() {
            return kinds.length;
        }

        @Override
        public Object getItem(int position) {
            // Only item cells carry data; headers and fillers give null here and -1 as their id.
            return kinds[position] == ITEM ? adapter.getItem(positions[position]) : null;
        }

        @Override
        public long getItemId(int position) {
            return kinds[position] == ITEM ? adapter.getItemId(positions[position]) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Must be false because headers and fillers are disabled cells.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return kinds[position] == ITEM && adapter.isEnabled(positions[position]);
        }

        @Override
        public int getViewTypeCount() {
            // Adds one view type for headers and one for fillers, so the GridView never recycles
            // those into the adapter's item views.
            return (adapter == null ? 1 : adapter.getViewTypeCount()) + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The adapter's types keep their values 0 to n-1, headers get n and fillers get n+1.
            int base = getViewTypeCount() - 2;
            return kinds[position] == ITEM ? adapter.getItemViewType(positions[position])
                    : kinds[position] == HEADER ? base : base + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (kinds[position] == FILLER) {
                return convertView != null ? convertView : new Filler(getContext());
            } else if (kinds[position] == HEADER) {
                // Recycling is by view type, so a convertView here is always a HeaderCell.
                HeaderCell cell = convertView != null ? (HeaderCell) convertView : new HeaderCell(getContext());
                View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                View header = adapter.getHeaderView(positions[position], old, cell);
                // The cell's child is swapped only when the adapter returned a different view than
                // the one it was given to reuse.
                if (header != old) {
                    cell.removeAllViews();
                    cell.addView(header);
                }
                return cell;
            }
            return adapter.getView(positions[position], convertView, parent);
        }
    }

    // spans the whole row; the fillers of its row lie under it
    private class HeaderCell extends FrameLayout {
        /**
         * Wraps the adapter's header view for the grid cell.
         */
        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            StickyGridHeadersGridView grid = StickyGridHeadersGridView.this;
            // Takes the grid's inner width instead of the column width GridView offers, so the
            // header spans its row over the fillers beside it.
            int width = Math.max(0, grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight());
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    // as tall as the cell before it, so the rows keep their height
    private static class Filler extends View {
        Filler(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the height of the previous child, which has already been measured, so a filler
            // matches the header or item to its left. As the first child, or when it is detached,
            // it is 0 tall.
            ViewGroup parent = (ViewGroup) getParent();
            int index = parent == null ? -1 : parent.indexOfChild(this);
            int height = index > 0 ? parent.getChildAt(index - 1).getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }
}
