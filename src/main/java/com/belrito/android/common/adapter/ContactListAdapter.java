/*
 * Shows contacts as rows of the contact_list_item layout. getView hands each contact to the static
 * getContactView, which ContactListExpandableAdapter also uses for its child rows. getContactView
 * looks up the contact's XMPP presence and location through the application's contact manager and
 * fills in the icon, name and detail text. updateContacts and setSelectedContact both call
 * notifyDataSetChanged, so the list redraws after either one.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.xmpp.GeoLocation;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;

import java.util.List;

/**
 * Contacts found for a query, one a row with its presence, its status and its location; the
 * contact whose card is shown is marked.
 */
public class ContactListAdapter extends BaseAdapter {

	private final Context context;
	private List<AbstractContact> contacts;
	/**
	 * Compared by reference (==) in getView, so only the same object as the list entry is marked;
	 * null marks no row.
	 */
	private AbstractContact selectedContact;

	public ContactListAdapter(Context context, List<AbstractContact> contacts, String query) {
		this.context = context;
		this.contacts = contacts;
	}

	public void updateContacts(List<AbstractContact> contacts, String query) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}

	public void setSelectedContact(AbstractContact contact) {
		selectedContact = contact;
		notifyDataSetChanged();
	}

	public void removeSelection() {
		setSelectedContact(null);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it points to a different contact once updateContacts
		// replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getContactView(context, contacts.get(position), contacts.get(position) == selectedContact, convertView, parent);
	}

	/**
	 * A contact's row: its presence (that of its first XMPP address for an address book contact)
	 * as icon and word, with the presence's own text and the contact's location.
	 */
	public static View getContactView(Context context, AbstractContact contact, boolean selected, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list passes one in; a new row is inflated without being
		// attached, because the list attaches it itself.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
		// With no presence contact, both presence and location stay null, and the row keeps the
		// offline icon and word with no location.
		XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getPresenceContact(contact);
		Presence presence = xmppContact == null ? null : xmppContact.getPresence();
		int icon = R.drawable.presence_offline;
		int state = R.string.offline;
		// Do-not-disturb is checked first because Smack's isAway is also true for dnd. Any
		// presence that matches none of the three cases, such as unavailable, keeps the offline
		// defaults.
		if (presence != null && presence.getMode() == Presence.Mode.dnd) {
			icon = R.drawable.presence_busy;
			state = R.string.busy;
		} else if (presence != null && presence.isAway()) {
			icon = R.drawable.presence_away;
			state = R.string.away;
		} else if (presence != null && presence.isAvailable()) {
			icon = R.drawable.presence_available;
			state = R.string.available;
		}
		// The detail text is the state word, then " - " and the presence's status text if it is
		// not empty, then ", " and the location's display string if a location exists.
		StringBuilder status = new StringBuilder(context.getString(state));
		if (presence != null && !TextUtils.isEmpty(presence.getStatus())) {
			status.append(" - ").append(presence.getStatus());
		}
		GeoLocation location = xmppContact == null ? null : xmppContact.getGeoLocation();
		if (location != null) {
			status.append(", ").append(location.getDisplayString());
		}
		((ImageView) view.findViewById(R.id.contact_icon)).setImageResource(icon);
		((TextView) view.findViewById(R.id.contact_name)).setText(contact.getDisplayName());
		((TextView) view.findViewById(R.id.contact_detail)).setText(status);
		// Set on every bind, not just for the selected row, because a recycled row may still carry
		// another contact's selected background.
		view.setBackgroundResource(selected ? R.drawable.listitem_background_selected : R.drawable.listitem_background);
		return view;
	}
}
