/*
 * Lists directory and local phone book contacts as rows of the contact_list_item layout. Each row
 * shows the default avatar for a local contact or the directory avatar otherwise, then the display
 * name and the default number. setSelectedContact marks one contact by reference and redraws the
 * list. updateDirectoryList replaces the list that later getCount and getView calls read.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.xo.worktime.R;

import java.util.ArrayList;

/**
 * Directory and phone book contacts found for the query, each with its name and number; the
 * contact whose card is shown is marked.
 */
public class DirectoryListAdapter extends BaseAdapter {

	private final Context context;
	private ArrayList<ContactInfo> contacts;
	/**
	 * Matched by reference in getView; null leaves every row unmarked.
	 */
	private ContactInfo selectedContact;

	public DirectoryListAdapter(Context context, ArrayList<ContactInfo> contacts, String query) {
		this.context = context;
		this.contacts = contacts;
	}

	public void updateDirectoryList(ArrayList<ContactInfo> contacts, String query) {
		this.contacts = contacts;
	}

	public void setSelectedContact(ContactInfo contact) {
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
		// The id is the position, so it refers to a different contact after the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
		ContactInfo contact = contacts.get(position);
		((ImageView) view.findViewById(R.id.contact_icon)).setImageDrawable(contact.isLocal()
				? AvatarUtils.getDefaultAvatarImage() : AvatarUtils.getDirectoryAvatarImage());
		((TextView) view.findViewById(R.id.contact_name)).setText(contact.getDisplayName());
		((TextView) view.findViewById(R.id.contact_detail)).setText(contact.getDefaultNumber());
		// Reset on every bind because recycled rows may carry the selected background of the
		// contact they showed before.
		view.setBackgroundResource(contact == selectedContact ? R.drawable.listitem_background_selected
				: R.drawable.listitem_background);
		return view;
	}
}
