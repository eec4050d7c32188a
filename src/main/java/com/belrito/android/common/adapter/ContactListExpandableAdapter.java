/*
 * Shows contacts under collapsible headings. updateContacts rebuilds two parallel lists, names and
 * groups, which always have the same length and order. Favorites come first at index 0, then each
 * user group, and all contacts come last. A heading shows its name and contact count and passes a
 * tap to GroupEventListener. Child rows are drawn by ContactListAdapter.getContactView, which
 * marks the selected contact by reference.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Group;
import com.xo.worktime.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts in groups: the favorites, the address book's groups, then all contacts. A tap on a
 * group's heading asks the listener to open or close it.
 */
public class ContactListExpandableAdapter extends BaseExpandableListAdapter {

	/** Opens and closes the groups of the list. */
	public interface GroupEventListener {
		void onCollapseGroup(int groupPosition);

		void onExpandGroup(int groupPosition);
	}

	private final Context context;
	private final GroupEventListener listener;
	/**
	 * names.get(i) is the heading of groups.get(i); every add to one list is paired with an add to
	 * the other.
	 */
	private final List<String> names = new ArrayList<String>();
	private final List<List<AbstractContact>> groups = new ArrayList<List<AbstractContact>>();
	private AbstractContact selectedContact;

	public ContactListExpandableAdapter(Context context, List<AbstractContact> contacts, Group favorites, List<Group> groups,
			GroupEventListener listener) {
		this.context = context;
		this.listener = listener;
		// Runs after context is set, because updateContacts reads string resources through it.
		updateContacts(contacts, favorites, groups);
	}

	public void updateContacts(List<AbstractContact> contacts, Group favorites, List<Group> userGroups) {
		names.clear();
		groups.clear();
		names.add(context.getString(R.string.favorites));
		// Favorites and user groups are copied into new lists. For example, favorites plus two
		// user groups give four groups: favorites at 0, the user groups at 1 and 2, and all
		// contacts at 3.
		groups.add(new ArrayList<AbstractContact>(favorites.getContacts()));
		for (Group group : userGroups) {
			names.add(group.getName());
			groups.add(new ArrayList<AbstractContact>(group.getContacts()));
		}
		names.add(context.getString(R.string.all));
		// The all-contacts list is kept as the caller's own list, unlike the copies above.
		groups.add(contacts);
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
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return names.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, so they repeat across groups and change after an update; hasStableIds
		// reports false to match.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses a recycled heading when one is passed in; otherwise it inflates the platform's
		// one-line expandable item.
		View view = convertView != null ? convertView
				: View.inflate(context, android.R.layout.simple_expandable_list_item_1, null);
		((TextView) view.findViewById(android.R.id.text1)).setText(names.get(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
		// A new click listener is set on each bind and captures this bind's position and expanded
		// state, so a recycled heading acts for the group it now shows. For example, tapping group
		// 2 while it is shown expanded calls onCollapseGroup(2). Because the heading handles the
		// tap itself, the GroupEventListener is responsible for opening or closing the group.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isExpanded) {
					listener.onCollapseGroup(groupPosition);
				} else {
					listener.onExpandGroup(groupPosition);
				}
			}
		});
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		AbstractContact contact = groups.get(groupPosition).get(childPosition);
		return ContactListAdapter.getContactView(context, contact, contact == selectedContact, convertView, parent);
	}
}
