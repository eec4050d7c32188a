/*
 * Checks the add-contact overflow that the contacts tab's bottom bar opens on a tablet-sized
 * landscape screen. With XMPP credentials in the configuration, the overflow lists four entries.
 * Choosing an entry starts the matching activity, and the overflow is hidden once its pending
 * transaction has run.
 */
package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tablet's add-contact overflow on the contacts tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
public class AddContactOverflowFragmentTest {

	@Test
	public void offersTheAddsWithChatAndHandsTheChoiceOn() throws Exception {
		// With an XMPP user and password configured, the overflow lists the four entries asserted
		// below.
		ClientCommonApplication.getInstance().setUCConfiguration(UCConfigurationParser.loadConfigFromString(
				"<config><xmppUserName>alice@example.org</xmppUserName><xmppPassword>alice-pw</xmppPassword></config>"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.add_contact_bottom_bar).performClick();
		// The click adds the overflow through a fragment transaction; running the pending ones
		// lets it be found by its container id.
		main.getSupportFragmentManager().executePendingTransactions();
		AddContactOverflowFragment overflow = (AddContactOverflowFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.addContactMenuOverflowContainer);
		ListView list = overflow.getListView();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			entries.add(list.getAdapter().getItem(i).toString());
		}
		assertEquals(Arrays.asList("Add contact", "Add conference contact", "Add local contact", "Add group"), entries);

		// Position 1 is Add conference contact: it starts ContactAddActivity with
		// ACTION_ADD_CONFERENCE in EXTRA_ACTION, and the default of 0 would be read if the extra
		// were missing.
		list.performItemClick(null, 1, 1);
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactAddActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(ContactAddFragment.ACTION_ADD_CONFERENCE, add.getIntExtra(ContactAddFragment.EXTRA_ACTION, 0));
		// Hiding the overflow is also a transaction, so it is run before the hidden state and the
		// GONE container are checked.
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(overflow.isHidden());
		assertEquals(View.GONE, main.findViewById(R.id.addContactMenuOverflow).getVisibility());

		// Position 2, Add local contact, is handled by the system's contact editor through
		// ACTION_INSERT_OR_EDIT, through the same list even after the overflow was hidden.
		list.performItemClick(null, 2, 2);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, shadowOf(main).getNextStartedActivity().getAction());
	}
}
