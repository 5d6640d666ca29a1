/*
 * Pairs a name, a description and an image id with an UPDATE_TYPE. Every field is private and has
 * no setter, so the values never change after construction; null is accepted for any reference
 * argument.
 */
package com.quavorio.smartlink.hts.ui.Models;

public class UpdateModel {

    /**
     * Has exactly two states; getUpdateType returns one of them, or null if the constructor
     * received null.
     */
    public enum UPDATE_TYPE {
        UPDATE_AVAILABLE,
        UNINSTALLED
    }

    private String name;
    private String desc;
    private int imageID;
    private UPDATE_TYPE updateType;

    public UpdateModel(String name, String desc, int imageID, UPDATE_TYPE type) {
        this.name = name;
        this.desc = desc;
        this.imageID = imageID;
        this.updateType = type;
    }

    public String getDesc() {
        return desc;
    }

    public int getImageID() {
        return imageID;
    }

    public String getName() {
        return name;
    }

    public UPDATE_TYPE getUpdateType() {
        return updateType;
    }
}
