package com.belrito.android.common.listener;

/**
 * Told when the user asks to delete the whole call history.
 */
public interface OnDeleteCallLogsListener {

	/**
	 * The request covers every entry. Nothing narrows it to part of the history.
	 */
	void onDeleteAllCallLogs();
}
