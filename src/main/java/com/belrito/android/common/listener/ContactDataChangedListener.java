package com.belrito.android.common.listener;

/**
 * Told when the XMPP contacts, their presence or the address book changed.
 */
public interface ContactDataChangedListener {

	/**
	 * Nothing says what changed, so whatever depends on any of it is reloaded.
	 */
	void onContactDataChanged();
}
