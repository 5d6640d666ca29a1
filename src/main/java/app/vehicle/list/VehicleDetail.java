/*
 * Carries one vehicle's detail values, set once in the constructor and read back unchanged by
 * VehicleDetailViewHolder.bind.
 */
package app.vehicle.list;

public class VehicleDetail {

    private String vinNumber;
    private String dateOfPurchase;
    private String primaryPhoneNumber;
    /**
     * Kept as text; the detail row hides its user section when this equals "0", ignoring case.
     */
    private String secondaryUserCount;
    /**
     * Passed together with secondaryUserIds to SecondaryUsersAdapter when non-null and non-empty.
     */
    private String[] secondaryUsers;
    private String[] secondaryUserIds;
    /**
     * A value of "0", ignoring case, hides the add-user controls; anything else shows them.
     */
    private String addUserFlag;

    public VehicleDetail(String vinNumber, String dateOfPurchase, String primaryPhoneNumber,
                         String secondaryUserCount, String[] secondaryUsers, String[] secondaryUserIds, String addUserFlag) {

        this.vinNumber = vinNumber;
        this.dateOfPurchase = dateOfPurchase;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.secondaryUserCount = secondaryUserCount;
        this.secondaryUsers = secondaryUsers;
        this.secondaryUserIds = secondaryUserIds;
        this.addUserFlag= addUserFlag;
    }


    public String getVinNumber() {
        return vinNumber;
    }

    public String getDateOfPurchase() {
        return dateOfPurchase;
    }

    public String getSecondaryUserCount() {
        return secondaryUserCount;
    }

    public String getPrimaryPhoneNumber() { return primaryPhoneNumber; }

    public String getAddUserFlag(){return addUserFlag;}

    public String[] getSecondaryUsers() {
        return secondaryUsers;
    }

    public String[] getSecondaryUserIds() {
        return secondaryUserIds;
    }

    /**
     * Returns the same field as getVinNumber.
     */
    public String getVinNumberValue() {
        return vinNumber;
    }
}
