package com.peldavel.jitsdk.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The "my contents" tiles: the same tile maps and cells as the home grid.
 */
public class MyContentsGridAdapter extends HomeGridAdapter {

    /**
     * Extends the base listener so it can be passed to the inherited setGridActionClickListener.
     */
    public interface OnItemActionClickListener extends HomeGridAdapter.OnItemActionClickListener {
    }

    public MyContentsGridAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        super(context, list);
    }
}
