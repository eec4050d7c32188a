package com.belrito.android.xsilibrary.core;

/**
 * The directories a search can cover; each is read from the user's directories under its name in
 * lower case.
 */
public enum SubDirectoryTypes {
	/**
	 * Renaming a constant changes the directory name it is read from.
	 */
	ENTERPRISE, GROUP, PERSONAL
}
