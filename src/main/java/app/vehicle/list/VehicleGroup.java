/*
 * Group row data for one vehicle, with its detail list as children.
 */
package app.vehicle.list;

import java.util.List;

public class VehicleGroup implements ExpandableItem {

    private String carName;
    private String carNumber;
    /**
     * Text that VehicleGroupViewHolder parses with Integer.parseInt when primaryFlag is "1".
     */
    private String secondaryUsersCount;
    private String primaryFlag;
    private List<VehicleDetail> children;

    public VehicleGroup(String carName,String carNumber, String secondaryUsersCount, String primaryFlag, List<VehicleDetail> children) {
        super();
        this.carName = carName;
        this.carNumber = carNumber;
        this.secondaryUsersCount = secondaryUsersCount;
        this.primaryFlag = primaryFlag;
        this.children = children;
    }
    @Override
    public List<?> getChildren() {
        return children;
    }

    @Override
    public boolean isExpandable() {
        // Always false, so VehicleListFlattener adds a node for a group but none of its children.
        return false;
    }

    public String getCarName() {
        return carName;
    }

    public String getCarNumber() { return carNumber; }

    public String getPrimaryFlag() { return primaryFlag; }

    public String getSecondaryUsersCount() { return secondaryUsersCount; }
}
