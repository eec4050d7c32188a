/*
 * Wraps the support AlertDialog in a builder that sets each property directly on a single dialog
 * created up front. Every setter therefore takes effect at once, and build returns that same
 * instance.
 */
package com.welmelin.android.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * An alert dialog in the theme of the context that shows it, built with its Builder.
 */
public class ThemedAlertDialog extends AlertDialog {

	/**
	 * Protected, so dialogs are made through Builder or a subclass.
	 */
	protected ThemedAlertDialog(final Context context) {
		super(context);
	}

	public static class Builder {

		/**
		 * Created in the constructor; build returns this object every time, so one Builder yields
		 * exactly one dialog.
		 */
		private final ThemedAlertDialog dialog;

		public Builder(final Context context) {
			dialog = new ThemedAlertDialog(context);
		}

		public Builder setTitle(final int titleId) {
			dialog.setTitle(titleId);
			return this;
		}

		public Builder setTitle(final CharSequence title) {
			dialog.setTitle(title);
			return this;
		}

		public Builder setMessage(final CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		public Builder setContentView(final View view) {
			dialog.setView(view);
			return this;
		}

		public Builder setCancelable(final boolean cancelable) {
			dialog.setCancelable(cancelable);
			return this;
		}

		public Builder setCanceledOnTouchOutside(final boolean cancel) {
			dialog.setCanceledOnTouchOutside(cancel);
			return this;
		}

		public Builder setPositiveButton(final int textId, final DialogInterface.OnClickListener listener) {
			// The button text is looked up through the dialog's own context, so it comes from that
			// context's resources.
			dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getString(textId), listener);
			return this;
		}

		public Builder setNegativeButton(final int textId, final DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getString(textId), listener);
			return this;
		}

		/**
		 * Does not show the dialog; the caller calls show on the result.
		 */
		public ThemedAlertDialog build() {
			return dialog;
		}
	}
}
