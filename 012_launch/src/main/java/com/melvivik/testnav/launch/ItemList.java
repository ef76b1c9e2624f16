package com.melvivik.testnav.launch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of update items, filtered by the target platform and kept sorted on demand.
 */
public final class ItemList {

    // the list of files
    private List items = new ArrayList();
    private boolean sorted = false;

    // group name
    private String name = "";

    private String label = "";

    // target platform (filter)
    private Launcher.OperatingSystem platform;

    /**
     * Constructor
     * @param platform The target platform
     */
    public ItemList(Launcher.OperatingSystem platform) {
        this.platform = platform;
    }

    /**
     * Adds the item if it is common or belongs to the target platform.
     * @param item The item to add
     * @return A boolean indicating the item was accepted or rejected (by platform)
     */
    public final boolean add(UpdateFile item) {

        boolean accepted = false;

        // The switch compares by value, so a null platform tag from getUpdateGroup() throws
        // NullPointerException; unknown tags fall to default and are rejected.
        switch (item.getUpdateGroup()) {
            case "common":
                // Any accepted add clears the sorted flag so the next getItems call sorts again.
                accepted = items.add(item);
                sorted   = false;
                break;

            case "windows":
                if (platform.equals(Launcher.OperatingSystem.WINDOWS)) {
                    accepted = items.add(item);
                    sorted   = false;
                }
                break;

            case "osx":
                if (platform.equals(Launcher.OperatingSystem.OSX)) {
                    accepted = items.add(item);
                    sorted   = false;
                }
                break;

            case "linux32":
                if (platform.equals(Launcher.OperatingSystem.LINUX32)) {
                    accepted = items.add(item);
                    sorted   = false;
                }
                break;

            case "linux64":
                if (platform.equals(Launcher.OperatingSystem.LINUX64)) {
                    accepted = items.add(item);
                    sorted   = false;
                }
                break;

            // Items for other platforms or with unknown tags are dropped and add returns false.
            default:
        }

        return accepted;
    }

    /**
     * Checks whether any item in this group has the given path.
     * @param path The path to look for
     * @return true if an item matches, otherwise false
     */
    public final boolean contains(String path) {

        boolean found = false;

        // go through items in group
        for (Object o : items) {
            // Items are assumed to be UpdateFile instances; anything else throws ClassCastException.
            UpdateFile row = (UpdateFile) o;

            UpdateFile item = row;
            // Matching is exact and case-sensitive; the first match ends the scan.
            if (item.getFileName().equals(path)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns a list of the items that belong to this group
     * @return A java List containing the UpdateFile objects that belong
     * to this group, sorted
     */
    public final List getItems() {
        // Sorting is lazy: only done when items changed since the last call, and needs UpdateFile to be
        // Comparable.
        if (!sorted) {
            Collections.sort(items);
            sorted = true;
        }
        // The live list is returned, so callers that add to it directly bypass the platform filter
        // and leave the sorted flag stale.
        return items;
    }

    /**
     * Getter for group name
     * @return A String holding the name of this group
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Setter for group name
     * @param name A String to set as the name of this group
     */
    public final void setName(String name) {
        this.name = name;
    }
}
