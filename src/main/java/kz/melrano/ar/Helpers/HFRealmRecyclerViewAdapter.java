package kz.melrano.ar.Helpers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import io.realm.RealmChangeListener;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * Extends adapter to support header & footer views
 *
 * @param <T> Entity type of data response
 */
public abstract class HFRealmRecyclerViewAdapter<T extends RealmObject>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder throws on any other value.
     */
    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_FOOTER = 2;

    protected RealmResults<T> headerData;
    protected RealmResults<T> footerData;
    protected RealmResults<T> bodyData;

    private LayoutInflater inflater;
    private boolean hasHeader;
    private boolean hasFooter;
    private RealmChangeListener headerChangeListener;
    private RealmChangeListener footerChangeListener;
    private RealmChangeListener bodyChangeListener;

    public HFRealmRecyclerViewAdapter() {
        // No body data, so the count stays 0 until setBodyData supplies valid results, whatever
        // the flags.
        this(null, false, false);
    }

    public HFRealmRecyclerViewAdapter(
            RealmResults<T> data,
            boolean hasHeader,
            boolean hasFooter
    ) {
        //initializing & assigning listener for body data
        setBodyData(data);
        // These flags only reserve positions; no header or footer results are attached, so their
        // getters return null.
        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
    }

    public HFRealmRecyclerViewAdapter(
            RealmResults<T> header,
            RealmResults<T> body
    ) {
        // A null footer leaves hasFooter false, so only header and body rows are counted.
        this(header, body, null);
    }

    public HFRealmRecyclerViewAdapter(
            RealmResults<T> header,
            RealmResults<T> body,
            RealmResults<T> footer
    ) {
        //initializing & assigning listener for body data
        setBodyData(body);
        //initializing & assigning listener for header data
        setHeaderData(header);
        //initializing & assigning listener for footer data
        setFooterData(footer);
    }

    /**
     * Gives information of the current position is first header or not
     *
     * @param position current position to be checked
     * @return whether current position is first header or not
     */
    public boolean isHeader(int position) {
        return hasHeader && position == 0;
    }

    /**
     * Gives information of the current position is last footer or not
     *
     * @param position current last position to be checked
     * @return whether current position is last footer or not
     */
    public boolean isFooter(int position) {
        // With a footer but a count of 0 this compares against -1, so no position matches.
        return hasFooter && position == getItemCount() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (isHeader(position) ? VIEW_TYPE_HEADER
                : (isFooter(position) ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from the first parent's context and is reused for every later holder.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        RecyclerView.ViewHolder viewHolder;
        if (viewType == VIEW_TYPE_ITEM) {
            viewHolder = getItemView(inflater, parent);
        } else if (viewType == VIEW_TYPE_HEADER) {
            viewHolder = getHeaderView(inflater, parent);
        } else if (viewType == VIEW_TYPE_FOOTER) {
            viewHolder = getFooterView(inflater, parent);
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
        // Example: header, footer and 5 body rows give 7 (header 0, body 1..5, footer 6). Header
        // and footer are never shown without valid body data.
        return (isBodyDataValid() ? bodyData.size() + hf : 0);
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public boolean hasFooter() {
        return hasFooter;
    }

    /**
     * Assign the header data to be show as a header in recycler view.
     *
     * @param headerData data to be assigned to be the header view.
     */
    public void setHeaderData(RealmResults<T> headerData) {
        if (headerChangeListener == null) {
            headerChangeListener = new RealmChangeListener() {
                @Override
                public void onChange(Object o) {
                    // Any header change redraws the whole list; no per-item notifications are
                    // sent.
                    notifyDataSetChanged();
                }
            };
        }
        // removeAllChangeListeners drops every listener on the old results, including ones added
        // outside this adapter; invalid old results are skipped.
        if (isHeaderDataValid()) {
            this.headerData.removeAllChangeListeners();
        }
        this.headerData = headerData;
        // Assignment inside the condition: hasHeader follows whether header results were given,
        // replacing any flag set by a constructor.
        if (this.hasHeader = (this.headerData != null)) {
            this.headerData.addChangeListener(headerChangeListener);
        }
    }

    /**
     * Assign the footer data to be show as a footer in recycler view.
     *
     * @param footerData data to be assigned to be the footer view.
     */
    public void setFooterData(RealmResults<T> footerData) {
        if (footerChangeListener == null) {
            footerChangeListener = new RealmChangeListener() {
                @Override
                public void onChange(Object o) {
                    notifyDataSetChanged();
                }
            };
        }
        if (isFooterDataValid()) {
            this.footerData.removeAllChangeListeners();
        }
        this.footerData = footerData;
        // Same rule as the header: a null footer clears hasFooter.
        if (this.hasFooter = (this.footerData != null)) {
            this.footerData.addChangeListener(footerChangeListener);
        }
    }

    /**
     * Tell the adapter whether you want to put a footer in your recycler view or not.
     * This only reserves the footer position in the items count and view types;
     * it doesn't assign any footer data.
     *
     * @param hasFooter tells if you will have a footer or not
     */
    public void setHasFooter(boolean hasFooter) {
        // Unlike setFooterData, footerData and its listener are left as they are.
        this.hasFooter = hasFooter;
    }

    protected boolean isBodyDataValid() {
        return (bodyData != null) && bodyData.isValid();
    }

    protected boolean isHeaderDataValid() {
        return (headerData != null) && headerData.isValid();
    }

    protected boolean isFooterDataValid() {
        return (footerData != null) && footerData.isValid();
    }

    /**
     * Assigns body data to be show as a body in recycler view.
     *
     * @param bodyData data to be assigned to be the body view.
     */
    public void setBodyData(RealmResults<T> bodyData) {
        if (bodyChangeListener == null) {
            bodyChangeListener = new RealmChangeListener() {
                @Override
                public void onChange(Object o) {
                    notifyDataSetChanged();
                }
            };
        }
        if (isBodyDataValid()) {
            this.bodyData.removeAllChangeListeners();
        }
        this.bodyData = bodyData;
        // There is no body flag; null or invalid body results make the whole count 0.
        if (this.bodyData != null) {
            this.bodyData.addChangeListener(this.bodyChangeListener);
        }
    }

    public T getBodyItem(int position) {
        if (isHeader(position) || isFooter(position))
            return null;
        // Skips the header row: with a header, position 3 reads body index 2.
        return bodyData.get(hasHeader ? position - 1 : position);
    }

    /**
     * gives header data to be used to inform observer in case of
     * remove or insert any item
     *
     * @return header data
     */
    public RealmResults<T> getHeaderData() {
        return headerData;
    }

    /**
     * gives footer data to be used to inform observer in case of
     * remove or insert any item
     *
     * @return footer data
     */
    public RealmResults<T> getFooterData() {
        return footerData;
    }

    /**
     * gives body data to be used to inform observer in case of remove or insert any
     * item
     *
     * @return body data
     */
    public RealmResults<T> getBodyData() {
        return bodyData;
    }

    /**
     * Remove all registered change listeners
     */
    public void clearListeners() {
        // Results stay assigned after this, so the getters still return them; only their listeners
        // are gone.
        if (isHeaderDataValid()) headerData.removeAllChangeListeners();
        if (isBodyDataValid()) bodyData.removeAllChangeListeners();
        if (isFooterDataValid()) footerData.removeAllChangeListeners();
    }

    protected abstract RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent);

}
