/*
 * Shows tiles from a list of string maps, each with a title, a drawable named at runtime and an
 * optional dimmed state. The adapter keeps the list reference it is given, so setList swaps in a
 * new one and redraws, and getItem returns null for positions outside it. Tile clicks pass the
 * clicked view to one listener, read at click time so it may be set after tiles exist.
 */
package com.peldavel.jitsdk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavel.jitsdk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid of tiles, each a map with "title", "type", "image" (a drawable name) and "enabled"
 * ("false" draws the tile dimmed). The adapter shows the list it is given, so the owner can change
 * that list and notify.
 */
public class HomeGridAdapter extends RecyclerView.Adapter<HomeGridAdapter.ViewHolder> {

    public interface OnItemActionClickListener {
        void onClick(View view);
    }

    private Context context;
    private ArrayList<HashMap<String, String>> list;
    private OnItemActionClickListener gridActionClickListener;

    public HomeGridAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    public void setGridActionClickListener(OnItemActionClickListener listener) {
        gridActionClickListener = listener;
    }

    public void setList(ArrayList<HashMap<String, String>> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public HashMap<String, String> getItem(int position) {
        if (list == null || position < 0 || position >= list.size())
            return null;
        return list.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.jitsdk_item_tile, parent, false);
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
        HashMap<String, String> item = list.get(position);
        holder.title.setText(item.get("title"));
        // The drawable is looked up by name in the app's package; a missing "image" key or an
        // unknown name gives 0, and setImageResource(0) leaves the tile without an image, so a
        // recycled tile does not keep its old picture.
        int image = item.get("image") != null ? context.getResources().getIdentifier(item.get("image"), "drawable", context.getPackageName()) : 0;
        holder.image.setImageResource(image);
        // Only the exact string "false" dims the tile to 40% opacity; a missing key or any other
        // value draws it fully.
        holder.itemView.setAlpha("false".equals(item.get("enabled")) ? 0.4f : 1f);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.jitsdk_tile_image);
            title = (TextView) view.findViewById(R.id.jitsdk_tile_title);
        }
    }
}
