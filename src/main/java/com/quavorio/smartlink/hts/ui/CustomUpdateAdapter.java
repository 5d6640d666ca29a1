/*
 * ArrayAdapter whose rows always use the update_row layout; each row is filled from an
 * UpdateModel, and its label is chosen from the model's update type.
 */
package com.quavorio.smartlink.hts.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.ui.Models.UpdateModel;

import java.util.ArrayList;

/**
 * Rows of the apps that can be installed or updated: name, description, icon and an
 * Install or Update label by the row's update type.
 */
public class CustomUpdateAdapter extends ArrayAdapter<UpdateModel> {

    private Activity activity;

    public CustomUpdateAdapter(Activity activity, ArrayList<UpdateModel> updateModels) {
        // The layout is fixed here, unlike CustomAdapter, where the caller supplies it.
        super(activity, R.layout.update_row, updateModels);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.update_row, parent, false);
        }
        // All four views are rewritten on every call, so a recycled row never shows the previous
        // model's text or label.
        UpdateModel model = getItem(position);
        ((TextView) row.findViewById(R.id.update_name)).setText(model.getName());
        ((TextView) row.findViewById(R.id.update_desc)).setText(model.getDesc());
        ((ImageView) row.findViewById(R.id.update_icon)).setImageResource(model.getImageID());
        // Only UPDATE_AVAILABLE shows the update label; every other update type shows the install
        // label.
        int label = model.getUpdateType() == UpdateModel.UPDATE_TYPE.UPDATE_AVAILABLE
                ? R.string.home_update : R.string.home_install;
        ((TextView) row.findViewById(R.id.update_type)).setText(label);
        return row;
    }
}
