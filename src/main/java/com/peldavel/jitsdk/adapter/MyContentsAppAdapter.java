/*
 * Shows one cell per tag map, drawn from the first entry of the map's "Apps" list: its AppName, a
 * cover loaded by address through the drawee view, and a badge driven by the tag's own "new"
 * value. The list reference is kept as given; setList replaces it and redraws, and getItem returns
 * null outside its bounds. Cell clicks pass the clicked view to a single listener.
 */
package com.peldavel.jitsdk.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grid of tags, each shown by its first app: the cover, the name and a "new" badge while the
 * tag's "new" value is true.
 */
public class MyContentsAppAdapter extends RecyclerView.Adapter<MyContentsAppAdapter.ViewHolder> {

    public interface OnItemActionClickListener {
        void onClick(View view);
    }

    private Context context;
    private ArrayList<Map<String, Object>> list;
    private OnItemActionClickListener gridActionClickListener;

    public MyContentsAppAdapter(Context context, ArrayList<Map<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    public void setGridActionClickListener(OnItemActionClickListener listener) {
        gridActionClickListener = listener;
    }

    public void setList(ArrayList<Map<String, Object>> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public Map<String, Object> getItem(int position) {
        if (list == null || position < 0 || position >= list.size())
            return null;
        return list.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.jitsdk_item_app, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gridActionClickListener != null)
                    gridActionClickListener.onClick(v);
            }
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map<String, Object> item = list.get(position);
        Map app = null;
        // "Apps" is used only when it is a non-empty List; anything else leaves app null, giving
        // an empty name and no cover.
        if (item.get("Apps") instanceof List && ((List) item.get("Apps")).size() > 0)
            app = (Map) ((List) item.get("Apps")).get(0);
        // Every field is set on each bind, even to empty, because cells are recycled; likewise a
        // cover with no file name is cleared with a null URI below.
        holder.name.setText(app != null && app.get("AppName") != null ? app.get("AppName").toString() : "");
        // The cover address is built as the content screen builds its header image.
        if (app != null && app.get("CoverFilename") != null && !app.get("CoverFilename").toString().equals(""))
            holder.cover.setImageURI(Uri.parse(Constants.FILES_URL + app.get("CoverFilename").toString()));
        else
            holder.cover.setImageURI((Uri) null);
        // toString makes both a Boolean true and the string "true" show the badge; null or
        // anything else hides it.
        holder.badge.setVisibility(item.get("new") != null && item.get("new").toString().equals("true") ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView cover;
        TextView name;
        TextView badge;

        ViewHolder(View view) {
            super(view);
            cover = (SimpleDraweeView) view.findViewById(R.id.jitsdk_app_cover);
            name = (TextView) view.findViewById(R.id.jitsdk_app_name);
            badge = (TextView) view.findViewById(R.id.jitsdk_app_new);
        }
    }
}
