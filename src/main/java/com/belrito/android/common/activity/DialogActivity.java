package com.belrito.android.common.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.xo.worktime.R;

/**
 * Shows an alert over whatever is on screen, as its intent asks (ACTION_SHOW_ALERT_DIALOG with
 * the dialog type EMERGENCY_DIALOG: this device can't call emergency numbers), and closes with it.
 */
public class DialogActivity extends SafeAppCompatActivity {

	private static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";

	private static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ACTION_SHOW_ALERT_DIALOG.equals(getIntent().getAction())
				&& "EMERGENCY_DIALOG".equals(getIntent().getStringExtra(EXTRA_DIALOG_TYPE))) {
			final ThemedAlertDialog dialog = new ThemedAlertDialog.Builder(this).setTitle(R.string.emergency_call)
					.setMessage(getString(R.string.emergency_call_not_possible)).setPositiveButton(R.string.ok, null).build();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					finish();
				}
			});
			dialog.show();
		} else {
			finish();
		}
	}
}
