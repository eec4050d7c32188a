package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import com.belrito.android.common.activity.ActivityBase;

/**
 * Hosts UntilFragment; started for a result with DATE_EXTRA, it passes on the fragment's TIME.
 */
public class UntilActivity extends ActivityBase {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This only runs on first creation. After a recreation the fragment manager restores the
		// fragment, and adding it again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UntilFragment()).commit();
		}
	}
}
