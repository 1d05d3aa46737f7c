/*
 * Binds a tag's contents to rows under a parallax header and tracks two marked rows: the selected
 * one and the one showing a loading spinner. Callers mark rows with setSelectedPosition and
 * setLoadingPosition, which redraw every row, and find rows with getItem or getItemFromUrl. All of
 * these use adapter positions, while onBindViewHolderImpl receives a data index and shifts it by
 * headerRows before comparing. Row and download button clicks pass the clicked view to their
 * listeners, leaving it to the caller to map the view to a row.
 */
package com.peldavel.jitsdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.Content;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.tonyodev.fetch2.Status;

import java.util.List;

/**
 * Rows of a tag's contents under the parallax header. Positions taken and given by this adapter
 * are adapter positions, which count the header as row 0.
 */
public class ContentAdapter extends ParallaxRecyclerAdapter<Content> {

    public interface OnItemActionClickListener {
        void onClick(View view);
    }

    /**
     * A row found by its address: the item held in the list and its adapter position.
     */
    public static class ContentPos {
        private Content content;
        private int position;

        public ContentPos(Content content, int position) {
            this.content = content;
            this.position = position;
        }

        public Content getContent() {
            return content;
        }

        public int getPosition() {
            return position;
        }
    }

    private Context context;
    private OnItemActionClickListener actionClickListener;
    private OnItemActionClickListener downloadClickListener;
    /**
     * Starts on 0, the header, so no row is highlighted until a position is set.
     */
    private int selectedPos = 0;
    // 0 is the header, so it also stands for "no row loading".
    private int loadingPos = 0;

    public ContentAdapter(Context context, List<Content> list) {
        super(list);
        this.context = context;
    }

    public void setRecyclerViewActionClickListener(OnItemActionClickListener listener) {
        actionClickListener = listener;
    }

    public void setRecyclerViewDownloadClickListener(OnItemActionClickListener listener) {
        downloadClickListener = listener;
    }

    /**
     * The offset between adapter positions and data indexes.
     */
    private int headerRows() {
        return hasHeader() ? 1 : 0;
    }

    /**
     * Turns an adapter position into a data index: with a header, position 3 reads item 2, and
     * position 0 gives -1 and returns null; out-of-range positions also return null.
     */
    public Content getItem(int position) {
        int index = position - headerRows();
        if (index < 0 || index >= getData().size())
            return null;
        return getData().get(index);
    }

    /**
     * Linear scan returning the first item whose Url equals url, with its position shifted by the
     * header; items without a Url never match, and a null url returns null.
     */
    public ContentPos getItemFromUrl(String url) {
        for (int i = 0; i < getData().size(); i++) {
            Content cnt = getData().get(i);
            if (cnt.Url != null && cnt.Url.equals(url))
                return new ContentPos(cnt, i + headerRows());
        }
        return null;
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * notifyDataSetChanged rebinds every row, so the old highlight is cleared as well as the new
     * one drawn.
     */
    public void setSelectedPosition(int position) {
        selectedPos = position;
        notifyDataSetChanged();
    }

    public int getLoadingPos() {
        return loadingPos;
    }

    public void setLoadingPosition(int position) {
        loadingPos = position;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<Content> adapter, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.jitsdk_row_content, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The listener fields are read at click time, so they may be set after rows are created.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionClickListener != null)
                    actionClickListener.onClick(v);
            }
        });
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadClickListener != null)
                    downloadClickListener.onClick(v);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder, ParallaxRecyclerAdapter<Content> adapter, int i) {
        ViewHolder holder = (ViewHolder) viewHolder;
        Content cnt = getData().get(i);
        // With a header, data index 0 becomes position 1, matching the adapter positions held in
        // selectedPos and loadingPos.
        int position = i + headerRows();
        holder.type.setText(typeLabel(cnt.Type));
        holder.title.setText(cnt.Title);
        holder.itemView.setBackgroundColor(position == selectedPos ? context.getResources().getColor(R.color.jitsdk_row_selected) : Color.TRANSPARENT);
        // The loadingPos != 0 test matters without a header: data row 0 then has position 0 and
        // would otherwise show the spinner while nothing is loading.
        holder.loading.setVisibility(loadingPos != 0 && position == loadingPos ? View.VISIBLE : View.GONE);
        // A promo row has no file to download.
        if (cnt.Url == null) {
            // Rows are recycled, so visibility is set on every bind; the early return skips the
            // download label.
            holder.download.setVisibility(View.GONE);
            return;
        }
        holder.download.setVisibility(View.VISIBLE);
        Status status = cnt.download != null ? cnt.download.getStatus() : null;
        // Completed downloads offer deletion; added, queued or downloading ones show their
        // progress, with a negative value shown as 0%; no download or any other status offers a
        // download.
        if (status == Status.COMPLETED) {
            holder.download.setText(R.string.jitsdk_delete);
        } else if (status == Status.ADDED || status == Status.QUEUED || status == Status.DOWNLOADING) {
            holder.download.setText(Math.max(cnt.download.getProgress(), 0) + "%");
        } else {
            holder.download.setText(R.string.jitsdk_download);
        }
    }

    @Override
    public int getItemCountImpl(ParallaxRecyclerAdapter<Content> adapter) {
        // The header row is not counted here.
        return getData().size();
    }

    /**
     * Null and unlisted types give an empty label.
     */
    private String typeLabel(Content.ContentType type) {
        if (type == Content.ContentType.audio)
            return context.getString(R.string.FileAudio);
        if (type == Content.ContentType.video)
            return context.getString(R.string.FileVideo);
        if (type == Content.ContentType.image)
            return context.getString(R.string.FileImage);
        if (type == Content.ContentType.book)
            return context.getString(R.string.FileBook);
        if (type == Content.ContentType.ticketo)
            return context.getString(R.string.FileTicketos);
        if (type == Content.ContentType.promo)
            return context.getString(R.string.jitsdk_promo);
        return "";
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView type;
        TextView title;
        ProgressBar loading;
        Button download;

        ViewHolder(View view) {
            super(view);
            type = (TextView) view.findViewById(R.id.jitsdk_row_type);
            title = (TextView) view.findViewById(R.id.jitsdk_row_title);
            loading = (ProgressBar) view.findViewById(R.id.jitsdk_row_loading);
            download = (Button) view.findViewById(R.id.jitsdk_row_download);
        }
    }
}
