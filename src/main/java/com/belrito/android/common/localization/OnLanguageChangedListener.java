package com.belrito.android.common.localization;

/**
 * Shows its texts again after the language changed.
 */
public interface OnLanguageChangedListener {

	/**
	 * The language has already changed, so every shown text is set again.
	 */
	void onLanguageChanged();
}
