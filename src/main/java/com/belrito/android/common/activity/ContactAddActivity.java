package com.belrito.android.common.activity;

import android.os.Bundle;

import com.belrito.android.common.fragments.ContactAddFragment;
import com.xo.worktime.R;

/**
 * Adds a contact; the intent's ContactAddFragment extras say which kind, and may fill in its
 * number and name.
 */
public class ContactAddActivity extends ActivityBase {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no action extra the screen counts as ACTION_ADD_IM, so only ACTION_ADD_CONFERENCE
		// gets the conference title.
		setTitle(getIntent().getIntExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_ADD_IM)
				== ContactAddFragment.ACTION_ADD_CONFERENCE ? R.string.contact_add_conf : R.string.add_contact);
		// A recreated screen gets its fragment back from the saved state. Adding another here
		// would stack a second form over it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ContactAddFragment()).commit();
		}
	}
}
