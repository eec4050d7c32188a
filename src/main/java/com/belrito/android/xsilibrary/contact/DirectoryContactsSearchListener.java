package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Gets the result of a directory search, on the search's own thread.
 */
public interface DirectoryContactsSearchListener {

	/**
	 * searchString is the text these results were found for.
	 */
	void onSearchCompleted(ArrayList<ContactInfo> searchResult, String searchString);

	void onSearchFailed(XsiException e);
}
