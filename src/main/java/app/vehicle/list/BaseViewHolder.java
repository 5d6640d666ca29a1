/*
 * Plain RecyclerView holder that only hands its row view to the superclass.
 */
package app.vehicle.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

}
