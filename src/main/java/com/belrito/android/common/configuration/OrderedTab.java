/*
 * Holds a named tab with a sort position and an optional default sub-tab, and orders tabs by
 * position through compareTo; the string constants are the tab and contacts sub-tab names.
 */
package com.belrito.android.common.configuration;

public class OrderedTab implements Comparable<OrderedTab> {

    public static final String CONTACTS_TAB_NAME = "contacts";
    public static final String CALL_TAB_NAME = "call";
    public static final String IM_TAB_NAME = "im";
    public static final String ROOMS_TAB_NAME = "rooms";
    public static final String CONTACTS_SUBTAB_ALL = "all";
    public static final String CONTACTS_SUBTAB_BUDDIES = "buddies";
    public static final String CONTACTS_SUBTAB_DIRECTORY = "directory";
    public static final String CONTACTS_SUBTAB_LOCAL = "local";
    public static final String HISTORY_TAB_NAME = "history";

    private String name;
    /**
     * A tab never given a setPosition call sorts after any tab whose position is below 100.
     */
    private int position = 100;
    private String defaultSubTab;

    public OrderedTab(final String name) {
        this.name = name;
    }

    @Override
    public int compareTo(OrderedTab another) {
        // Compares instead of subtracting, so extreme positions cannot overflow; equal positions
        // return 0, and for example 3 against 100 gives -1.
        return position < another.position ? -1 : position > another.position ? 1 : 0;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getDefaultSubTab() {
        return defaultSubTab;
    }

    public void setDefaultSubTab(String defaultSubTab) {
        this.defaultSubTab = defaultSubTab;
    }
}
