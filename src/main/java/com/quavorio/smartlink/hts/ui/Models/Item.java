package com.quavorio.smartlink.hts.ui.Models;

/**
 * Data model class for each item shown in the app. Consists of image and description.
 */
public class Item {

    private int imageID;
    private String name;

    /**
     * Both values are stored unchanged; nothing checks that imageID names an existing drawable.
     */
    public Item(int imageID, String name) {
        this.imageID = imageID;
        this.name = name;
    }

    public int getImageID() {
        return imageID;
    }

    public String getName() {
        return name;
    }
}
