/*
 * Maps adapter positions onto an optional header, the caller's list and an optional footer, in
 * that order. getItemViewType picks the kind from the position. onCreateViewHolder wraps the
 * stored header or footer view, or inflates the subclass's layout. onBindViewHolder passes only
 * list rows to bindData, shifted past the header. Every change to the data, header or footer calls
 * notifyDataSetChanged.
 */
package com.meldatra.house.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * An adapter over a list the caller hands in (and keeps: refresh and addData change that same
 * list), with an optional header and footer view. bindData gets the position in the list.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter.BaseViewHolder> {

    /**
     * Negative values keep the header and footer apart from the item type 0 that getLayoutId
     * receives.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_FOOTER = -2;
    private static final int TYPE_ITEM = 0;

    private final List<T> mData;
    private View mHeaderView;
    private View mFooterView;

    public BaseRecyclerAdapter(List<T> data) {
        mData = data;
    }

    public abstract int getLayoutId(int itemType);

    protected abstract void bindData(BaseViewHolder holder, int position, int itemType);

    public List<T> getData() {
        return mData;
    }

    /**
     * Replaces the items with these.
     */
    public void refresh(List<T> data) {
        mData.clear();
        // A null argument leaves the list empty.
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> data) {
        // Null adds nothing, but the adapter is still notified.
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    public View getFooterView() {
        return mFooterView;
    }

    public void setFooterView(View footerView) {
        mFooterView = footerView;
        notifyDataSetChanged();
    }

    private int headerCount() {
        return mHeaderView == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Example: a header, 5 items and a footer give 7.
        return headerCount() + mData.size() + (mFooterView == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        // With a header and 5 items, position 0 is the header, 1–5 are items and 6 is the footer.
        if (position >= headerCount() + mData.size()) {
            return TYPE_FOOTER;
        }
        // Every list row gets type 0, so getLayoutId and bindData receive 0 from this class.
        return TYPE_ITEM;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The stored header view itself becomes the item view, so one holder at a time can
            // hold it.
            return new BaseViewHolder(mHeaderView);
        }
        if (viewType == TYPE_FOOTER) {
            return new BaseViewHolder(mFooterView);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType != TYPE_HEADER && viewType != TYPE_FOOTER) {
            // Example: with a header, position 3 becomes list index 2.
            bindData(holder, position - headerCount(), viewType);
        }
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Caches lookups by view id for this holder's item.
         */
        private final SparseArray<View> mViews = new SparseArray<>();

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The view with this id in the item, looked up once.
         */
        public View getView(int id) {
            View view = mViews.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                // A null result is stored too, but SparseArray.get returns null for it, so a
                // missing id is searched again on each call.
                mViews.put(id, view);
            }
            return view;
        }
    }
}
