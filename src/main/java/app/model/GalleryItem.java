package app.model;

import at.meldalin.quatscha.entities.ContentObject;

import java.util.ArrayList;

/**
 * A folder of the device's media gallery: its name, how many items it holds, the item shown as its
 * cover and the items themselves.
 */
public class GalleryItem {

    public String name;
    public int count;
    public ContentObject cover;
    public ArrayList<ContentObject> items;
}
