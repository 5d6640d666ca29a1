/*
 * Holds a row that toggles on click: onClick checks the stored flag and calls collapse or expand,
 * each of which sets the flag, runs the animateExpansion hook, then reports the adapter position
 * to the listener if one is set. Clicks reach onClick only after attachClickListener registers the
 * holder on itemView.
 */
package app.vehicle.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ExpandableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private boolean expanded = false;

    private ExpansionListener expansionListener;

    public ExpandableViewHolder(View v) {
        super(v);
    }

    /**
     * The argument is true when collapsing; setExpanded has already run when this is called.
     */
    public void animateExpansion(boolean collapse) {
        // Left it empty, Override if you need to
    }

    protected void collapse() {
        setExpanded(false);
        animateExpansion(true);
        if (expansionListener != null) {
            expansionListener.onCollapse(getAdapterPosition());
        }
    }

    protected void expand() {
        setExpanded(true);
        animateExpansion(false);
        if (expansionListener != null) {
            expansionListener.onExpand(getAdapterPosition());
        }
    }

    public void setExpanded(boolean expanded) {

        this.expanded = expanded;

    }

    public boolean canExpand() {
        return true;
    }

    public void attachClickListener() {
        itemView.setOnClickListener(this);
    }

    public void setExpansionListener(ExpansionListener expansionListener) {
        this.expansionListener = expansionListener;
    }

    @Override
    public void onClick(View v) {
            if (expanded) {
                collapse();
            } else {
                expand();
            }
    }

    public interface ExpansionListener {

        void onExpand(int position);
        void onCollapse(int position);
    }


}
