/*
 * Wraps an ExpandableItem with an expanded flag that starts false; children and expandability are
 * read from the wrapped item on each call, not cached.
 */
package app.vehicle.list;

import java.util.List;

public class ExpandableNode {

    private ExpandableItem item;
    private boolean expanded;

    public ExpandableNode(ExpandableItem item) {
        this.item = item;
        expanded = false;
    }

    public List<?> getChildren() {
        return item.getChildren();
    }

    public ExpandableItem getItem() {
        return item;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isExpandable() {
        return item.isExpandable();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
