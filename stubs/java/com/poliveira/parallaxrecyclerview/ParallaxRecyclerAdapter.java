// Stand-in for ParallaxRecyclerAdapter (com.poliveira.parallaxrecyclerview): a RecyclerView
// adapter over a data list with an optional header as row 0. While the RecyclerView scrolls, the
// header moves at half the speed of the list (parallax) and the listener is told how far.
// Subclasses implement the *Impl methods, which see data indexes (row - 1 with a header).
package com.poliveira.parallaxrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public abstract class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** View type of the header row; getItemViewTypeImpl must not return it. */
    public static final int VIEW_TYPE_HEADER = Integer.MIN_VALUE;

    private static final float SCROLL_MULTIPLIER = 0.5f;

    private List<T> mData;
    private View mHeader;
    private RecyclerView mRecyclerView;
    private OnParallaxScroll mParallaxScroll;

    public ParallaxRecyclerAdapter(List<T> data) {
        mData = data;
    }

    public List<T> getData() {
        return mData;
    }

    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxRecyclerAdapter<T> adapter, int i);

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<T> adapter, int viewType);

    public abstract int getItemCountImpl(ParallaxRecyclerAdapter<T> adapter);

    public int getItemViewTypeImpl(int i) {
        return 0;
    }

    public boolean hasHeader() {
        return mHeader != null;
    }

    public void setParallaxHeader(View header, RecyclerView view) {
        mHeader = header;
        if (mRecyclerView != view) {
            mRecyclerView = view;
            view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (recyclerView == mRecyclerView) {
                        translateHeader();
                    }
                }
            });
        }
        notifyDataSetChanged();
    }

    public void setOnParallaxScroll(OnParallaxScroll parallaxScroll) {
        mParallaxScroll = parallaxScroll;
        translateHeader();
    }

    /** Moves the header by half of how far its row scrolled away, and tells the listener. */
    private void translateHeader() {
        float offset = 0;
        float percentage = 0;
        if (mHeader != null && mRecyclerView != null) {
            RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(0);
            int height = mHeader.getHeight();
            offset = holder != null && holder.itemView == mHeader.getParent() ? -holder.itemView.getTop() : height;
            percentage = height > 0 ? Math.min(1f, offset / height) : 0;
            mHeader.setTranslationY(offset * SCROLL_MULTIPLIER);
        }
        if (mParallaxScroll != null) {
            mParallaxScroll.onParallaxScroll(percentage, offset, mHeader);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            // The header sits in a wrapper that clips it while it is translated.
            FrameLayout wrapper = new FrameLayout(parent.getContext());
            wrapper.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderHolder(wrapper);
        }
        return onCreateViewHolderImpl(parent, this, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (hasHeader() && position == 0) {
            FrameLayout wrapper = (FrameLayout) holder.itemView;
            if (mHeader.getParent() != wrapper) {
                if (mHeader.getParent() != null) {
                    ((ViewGroup) mHeader.getParent()).removeView(mHeader);
                }
                wrapper.removeAllViews();
                wrapper.addView(mHeader);
            }
            return;
        }
        onBindViewHolderImpl(holder, this, hasHeader() ? position - 1 : position);
    }

    @Override
    public final int getItemCount() {
        return getItemCountImpl(this) + (hasHeader() ? 1 : 0);
    }

    @Override
    public final int getItemViewType(int position) {
        if (hasHeader() && position == 0) {
            return VIEW_TYPE_HEADER;
        }
        return getItemViewTypeImpl(hasHeader() ? position - 1 : position);
    }

    public interface OnParallaxScroll {
        void onParallaxScroll(float percentage, float offset, View parallax);
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }
}
