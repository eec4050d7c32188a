/*
 * Adds a contact off the main thread. onPreExecute shows a progress dialog over the activity.
 * doInBackground asks the application's XMPP contact manager to add the address under the name.
 * onPostExecute closes the dialog, shows a toast saying whether it worked and, only on success,
 * calls the listener.
 */
package com.belrito.android.common.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belrito.android.common.view.listener.OnContactAddListener;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Adds a contact (an XMPP address, or a number) to the user's contacts through the XMPP layer,
 * behind a progress dialog, and tells whether it worked.
 */
public class ContactTask extends AsyncTask<Void, Void, Boolean> {

	private final Activity activity;
	private final String uri;
	private final String name;
	private OnContactAddListener listener;
	private ProgressDialog dialog;

	public ContactTask(Activity activity, String uri, String name) {
		this.activity = activity;
		this.uri = uri;
		this.name = name;
	}

	/**
	 * Must be set before the task runs for onPostExecute to see it.
	 */
	public void setOnContactAddSuccessListener(OnContactAddListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing before onPreExecute has made the dialog, or once it is closed.
	 */
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Runs on a worker thread; its result goes to onPostExecute.
		return ClientCommonApplication.getInstance().getXmppContactManager().addContact(uri, name);
	}

	@Override
	protected void onPostExecute(Boolean added) {
		dismissDialog();
		Toast.makeText(ClientCommonApplication.getInstance(), added ? R.string.contact_added : R.string.contact_not_added,
				Toast.LENGTH_SHORT).show();
		if (added && listener != null) {
			listener.onContactSuccessfullyAdded();
		}
	}
}
