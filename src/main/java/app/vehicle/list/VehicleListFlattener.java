/*
 * Turns a list of items into one flat list for the adapter, mixing ExpandableNode entries with raw
 * child objects.
 */
package app.vehicle.list;

import java.util.ArrayList;
import java.util.List;

public class VehicleListFlattener {

    // Each item becomes a node; expandable items are marked expanded and followed by their children.
    public static List<Object> flatten(List<? extends ExpandableItem> items) {
        List<Object> flattenedNodes = new ArrayList<>();
        ExpandableItem item;
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            item = items.get(i);
            ExpandableNode node = new ExpandableNode(item);
            flattenedNodes.add(node);
            if (node.isExpandable()) {
                // Nodes start collapsed, so only expandable ones are flipped to expanded as their
                // children are inserted.
                node.setExpanded(true);
                int childrenIndex = 0;
                // An expandable item whose getChildren returns null throws here.
                int childrenSize = node.getChildren().size();
                while (childrenIndex < childrenSize) {
                    flattenedNodes.add(node.getChildren().get(childrenIndex));
                    childrenIndex++;
                }
            }
        }
        return flattenedNodes;
    }
}
