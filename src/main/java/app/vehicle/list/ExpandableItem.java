/*
 * Contract for list entries exposing children and whether they can expand.
 */
package app.vehicle.list;

import java.util.List;

public interface ExpandableItem {

    List<?> getChildren();

    boolean isExpandable();
}
