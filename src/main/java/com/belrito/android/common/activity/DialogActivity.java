/*
 * Shows one of two alerts chosen from the intent's action and extras, and ties the activity's life
 * to that dialog. The activity finishes when the dialog is dismissed, or at once when the intent
 * asks for neither alert.
 */
package com.belrito.android.common.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.xo.worktime.R;

/**
 * Shows an alert over whatever is on screen, as its intent asks (ACTION_SHOW_ALERT_DIALOG with
 * the dialog type EMERGENCY_DIALOG: this device can't call emergency numbers; or
 * ACTION_SHOW_RING_SPLASH_DIALOG: someone, by name and number, rang the user's line briefly), and
 * closes with it.
 */
public class DialogActivity extends SafeAppCompatActivity {

	private static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";

	private static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

	private static final String ACTION_SHOW_RING_SPLASH_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_RING_SPLASH_DIALOG";

	private static final String EXTRA_RING_SPLASH_NAME = "com.belrito.android.common.activity.EXTRA_RING_SPLASH_NAME";

	private static final String EXTRA_RING_SPLASH_NUMBER = "com.belrito.android.common.activity.EXTRA_RING_SPLASH_NUMBER";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean ringSplash = ACTION_SHOW_RING_SPLASH_DIALOG.equals(getIntent().getAction());
		// && binds tighter than ||, so the ring splash action is enough on its own, while the
		// alert action also needs the EMERGENCY_DIALOG type.
		if (ringSplash || ACTION_SHOW_ALERT_DIALOG.equals(getIntent().getAction())
				&& "EMERGENCY_DIALOG".equals(getIntent().getStringExtra(EXTRA_DIALOG_TYPE))) {
			// The ring splash message puts the name and then the number into the ring_splash_from
			// string, in that order.
			final ThemedAlertDialog dialog = ringSplash
					? new ThemedAlertDialog.Builder(this).setTitle(R.string.ring_splash).setMessage(getString(R.string.ring_splash_from,
							getIntent().getStringExtra(EXTRA_RING_SPLASH_NAME), getIntent().getStringExtra(EXTRA_RING_SPLASH_NUMBER)))
							.setPositiveButton(R.string.ok, null).build()
					: new ThemedAlertDialog.Builder(this).setTitle(R.string.emergency_call)
					.setMessage(getString(R.string.emergency_call_not_possible)).setPositiveButton(R.string.ok, null).build();
			// Whatever dismisses the dialog (its OK button or anything else) also finishes the
			// activity, so nothing stays on screen once the alert is gone.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					finish();
				}
			});
			dialog.show();
		} else {
			// Any other intent, including the alert action with another dialog type, closes the
			// activity without showing anything.
			finish();
		}
	}
}
