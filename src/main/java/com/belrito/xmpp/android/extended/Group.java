/*
 * Holds one address book group, whose id is matched against each contact's group id by
 * Addressbook.addContact and whose order sorts it in Addressbook.getGroupList.
 */
package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group of the user's address book: its name, id, place among the groups, and contacts.
 */
public class Group {

    private String name;
    private String id;
    /**
     * Ascending sort key among the groups; stays 0 if setOrder is never called.
     */
    private int order;
    private List<AbstractContact> contacts = new ArrayList<AbstractContact>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the group.
     */
    public Collection<AbstractContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<AbstractContact> contacts) {
        this.contacts = contacts;
    }

    /**
     * A contact already present (by equals) is not added again, so a repeated add leaves one
     * entry.
     */
    public void addContact(ExtendedContact contact) {
        if (!contacts.contains(contact)) {
            contacts.add(contact);
        }
    }

    /**
     * Removing a contact that is not in the group does nothing, which lets
     * Addressbook.removeContact call this on every group.
     */
    public void removeContact(ExtendedContact contact) {
        contacts.remove(contact);
    }
}
