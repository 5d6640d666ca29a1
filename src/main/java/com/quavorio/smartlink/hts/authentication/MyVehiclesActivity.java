/*
 * Reads the stored vehicle JSON from AppPrefs, turns each linked vehicle into a VehicleGroup with
 * one VehicleDetail child, flattens the groups into a single row list and hands it to a
 * RecyclerView adapter. Group view holders report clicks through ExpansionListener. The adapter
 * then splices that group's children into or out of its row list directly after the group and
 * notifies exactly that range. Each load builds new groups and sets a new adapter in place of the
 * old one.
 */
package com.quavorio.smartlink.hts.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavorio.smartlink.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.prefs.AppPrefs;
import app.vehicle.list.ExpandableNode;
import app.vehicle.list.ExpandableViewHolder;
import app.vehicle.list.VehicleDetail;
import app.vehicle.list.VehicleDetailViewHolder;
import app.vehicle.list.VehicleGroup;
import app.vehicle.list.VehicleGroupViewHolder;
import app.vehicle.list.VehicleListFlattener;

/**
 * Lists the vehicles of the stored vehicle response, one row per linked vehicle. Clicking a row
 * shows its details below it and clicking again hides them. The add action opens the registration
 * screen in add-vehicle mode and the list is read again when a vehicle was added.
 */
public class MyVehiclesActivity extends Activity {

    private static final String LOG_TAG = MyVehiclesActivity.class.getCanonicalName();
    /**
     * Request code that onActivityResult matches to pick out the add-vehicle result.
     */
    private static final int REQUEST_ADD_VEHICLE = 1;

    private RecyclerView vehiclesRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vehicles);
        ((TextView) findViewById(R.id.tv_header_title)).setText(R.string.vehicles_my_vehicles);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.iv_add_vehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addVehicleIntent = new Intent(MyVehiclesActivity.this, PrimaryUserRegistrationActivity.class);
                addVehicleIntent.putExtra("isAddVehicle", true);
                // Started for a result so that a successful add can trigger a reload of the list.
                startActivityForResult(addVehicleIntent, REQUEST_ADD_VEHICLE);
            }
        });
        vehiclesRecyclerView = findViewById(R.id.recycler_vehicles);
        vehiclesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        loadVehicles();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The registration screen has stored the new vehicle response before it returns RESULT_OK.
        if (requestCode == REQUEST_ADD_VEHICLE && resultCode == RESULT_OK) {
            loadVehicles();
        }
    }

    /**
     * Builds one group, with its single detail as child, per "linkedVehicles" entry. The secondary
     * user count is the length of the entry's "secondaryUsers" array.
     */
    private void loadVehicles() {
        // Starts empty, so a missing or malformed response still ends with an adapter being set,
        // showing no rows.
        List<VehicleGroup> vehicleGroups = new ArrayList<>();
        try {
            // getJSONArray throws when linkedVehicles is absent, and unparsable stored text also
            // throws; both land in the catch. A failure partway through the loop keeps the groups
            // already built.
            JSONArray linkedVehicles = new JSONObject(AppPrefs.getInstance(this).getMyVehicleResponse())
                    .getJSONArray("linkedVehicles");
            for (int i = 0; i < linkedVehicles.length(); i++) {
                JSONObject vehicle = linkedVehicles.getJSONObject(i);
                // optJSONArray gives null when the key is missing or is not an array, which counts
                // as zero users. For example, an entry with three users gives the count "3" and
                // three-element name and id arrays.
                JSONArray users = vehicle.optJSONArray("secondaryUsers");
                int userCount = users == null ? 0 : users.length();
                String[] userNames = new String[userCount];
                String[] userIds = new String[userCount];
                for (int j = 0; j < userCount; j++) {
                    // optString does not throw on a missing field, so a user without a name or id
                    // still gets an entry.
                    userNames[j] = users.getJSONObject(j).optString("fullName");
                    userIds[j] = users.getJSONObject(j).optString("userId");
                }
                List<VehicleDetail> details = new ArrayList<>();
                // The detail and the group both receive the count as text, built from the same
                // userCount.
                details.add(new VehicleDetail(vehicle.optString("refVinNo"), vehicle.optString("purchaseDate"),
                        vehicle.optString("primaryPhoneNo"), String.valueOf(userCount), userNames, userIds,
                        vehicle.optString("addUserFlag")));
                vehicleGroups.add(new VehicleGroup(vehicle.optString("modelName"), vehicle.optString("regNo"),
                        String.valueOf(userCount), vehicle.optString("isPrimaryUser"), details));
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, "No vehicles: " + e.getMessage());
        }
        // The adapter edits this list in place on expand and collapse, so flatten must return a
        // modifiable list.
        vehiclesRecyclerView.setAdapter(new VehiclesAdapter(VehicleListFlattener.flatten(vehicleGroups)));
    }

    /**
     * Rows are ExpandableNode for a vehicle and VehicleDetail for its expanded details.
     */
    private class VehiclesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ExpandableViewHolder.ExpansionListener {

        private static final int TYPE_GROUP = 0;
        private static final int TYPE_DETAIL = 1;

        /**
         * Holds the groups and, directly after each expanded group, its children; indexes here are
         * adapter positions.
         */
        private List<Object> rows;

        VehiclesAdapter(List<Object> rows) {
            this.rows = rows;
        }

        @Override
        public int getItemViewType(int position) {
            // Any row that is not a node is treated as a detail.
            return rows.get(position) instanceof ExpandableNode ? TYPE_GROUP : TYPE_DETAIL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(MyVehiclesActivity.this);
            if (viewType == TYPE_GROUP) {
                VehicleGroupViewHolder groupHolder = new VehicleGroupViewHolder(
                        inflater.inflate(R.layout.row_vehicle_group, parent, false), MyVehiclesActivity.this);
                // The listener is attached once per holder when it is created; recycled holders
                // keep it and report their current position.
                groupHolder.attachClickListener();
                groupHolder.setExpansionListener(this);
                return groupHolder;
            }
            return new VehicleDetailViewHolder(inflater.inflate(R.layout.row_vehicle_detail, parent, false),
                    MyVehiclesActivity.this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            if (row instanceof ExpandableNode) {
                ExpandableNode node = (ExpandableNode) row;
                // A recycled holder takes the node's state, so its next click toggles correctly.
                ((VehicleGroupViewHolder) holder).setExpanded(node.isExpanded());
                ((VehicleGroupViewHolder) holder).bind((VehicleGroup) node.getItem());
            } else {
                ((VehicleDetailViewHolder) holder).bind((VehicleDetail) row);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Inserts the group's children directly after it. For example, expanding the group at 2
         * with one child puts the detail at 3 and moves later rows down by one. NO_POSITION,
         * meaning the holder has no position in the adapter, is ignored.
         */
        @Override
        public void onExpand(int position) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ExpandableNode node = (ExpandableNode) rows.get(position);
            node.setExpanded(true);
            List<?> children = node.getChildren();
            rows.addAll(position + 1, children);
            notifyItemRangeInserted(position + 1, children.size());
        }

        @Override
        public void onCollapse(int position) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ExpandableNode node = (ExpandableNode) rows.get(position);
            node.setExpanded(false);
            int childCount = node.getChildren().size();
            rows.subList(position + 1, position + 1 + childCount).clear();
            notifyItemRangeRemoved(position + 1, childCount);
        }
    }
}
