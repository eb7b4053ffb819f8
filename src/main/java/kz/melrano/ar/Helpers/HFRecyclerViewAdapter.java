/*
 * Base RecyclerView adapter that shows an optional header row before a list of items and an
 * optional footer row after it. getItemViewType turns each adapter position into a header, footer
 * or item type. onCreateViewHolder passes that type to one of three abstract factory methods that
 * a subclass implements, and getItem turns a position back into a list index. Both flags shift the
 * positions, so counts and indices come from the flags together with the list size.
 */
package kz.melrano.ar.Helpers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends adapter to support header & footer views
 *
 * @param <T> Entity type of data response
 */
public abstract class HFRecyclerViewAdapter<T>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_FOOTER = 2;

    protected List<T> data;
    private boolean hasHeader;
    private boolean hasFooter;

    public HFRecyclerViewAdapter() {
        this(new ArrayList<T>(), false, false);
    }

    public HFRecyclerViewAdapter(List<T> data, boolean hasHeader, boolean hasFooter) {
        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A new inflater is taken from the parent's context on each call, and an unknown view type
        // throws a RuntimeException.
        LayoutInflater mLayoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        if (viewType == VIEW_TYPE_ITEM) {
            viewHolder = getItemView(mLayoutInflater, parent);
        } else if (viewType == VIEW_TYPE_HEADER) {
            viewHolder = getHeaderView(mLayoutInflater, parent);
        } else if (viewType == VIEW_TYPE_FOOTER) {
            viewHolder = getFooterView(mLayoutInflater, parent);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType);
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        int hf = 0;
        if (hasHeader) hf++;
        if (hasFooter) hf++;
        // With both flags set and three items this returns 5. A null list gives 0 even when a
        // header or footer is enabled, so no rows are shown at all.
        return (isDataValid() ? data.size() + hf : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return (hasHeader && isPositionHeader(position) ? VIEW_TYPE_HEADER
                : (hasFooter && isPositionFooter(position) ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM));
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private boolean isPositionFooter(int position) {
        // Depends on getItemCount, so the footer is the last position, for example position 4 when
        // the count is 5.
        return position == getItemCount() - 1;
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public boolean hasFooter() {
        return hasFooter;
    }

    /**
     * The change is ignored while the list is null; setHasFooter below follows the same rule.
     */
    public void setHasHeader(boolean hasHeader) {
        if (data != null) {
            this.hasHeader = hasHeader;
        }
    }

    public void setHasFooter(boolean hasFooter) {
        if (data != null) {
            this.hasFooter = hasFooter;
        }
    }

    private boolean isDataValid() {
        return data != null;
    }

    public T getItem(int position) {
        if ((hasHeader && isPositionHeader(position)) || (hasFooter && isPositionFooter(position)))
            return null;
        // With a header, position 1 maps to index 0 and position 3 maps to index 2; without a
        // header, positions map directly to indices.
        return data.get(hasHeader ? position - 1 : position);
    }

    protected abstract RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent);

    public void setData(List<T> data) {
        this.data = data;
    }
}
