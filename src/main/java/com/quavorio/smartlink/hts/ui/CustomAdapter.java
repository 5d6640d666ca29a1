/*
 * ArrayAdapter that fills each grid cell from an Item, setting the icon from its image resource id
 * and the name text, and reusing recycled cells.
 */
package com.quavorio.smartlink.hts.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.ui.Models.Item;

import java.util.ArrayList;

/**
 * Grid of the installed supported apps: each cell shows the app's icon and name.
 */
public class CustomAdapter extends ArrayAdapter<Item> {

    /**
     * Used only for its layout inflater.
     */
    private Activity activity;
    private int layoutResourceId;

    public CustomAdapter(Activity activity, int layoutResourceId, ArrayList<Item> items) {
        super(activity, layoutResourceId, items);
        this.activity = activity;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when there is no recycled view; a recycled cell keeps its layout and only
        // gets new content.
        if (row == null) {
            row = activity.getLayoutInflater().inflate(layoutResourceId, parent, false);
        }
        // The layout given to the constructor must contain an ImageView with id icon and a
        // TextView with id name.
        Item item = getItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.getImageID());
        ((TextView) row.findViewById(R.id.name)).setText(item.getName());
        return row;
    }
}
