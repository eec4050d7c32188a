/*
 * Holds the user's first and last name, number and extension as given to its only constructor, in
 * private fields set once.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's profile as the server gives it.
 */
public class UserProfileData {

	private String firstName;
	private String lastName;
	private String number;
	private String extension;

	public UserProfileData(String firstName, String lastName, String number, String extension) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.number = number;
		this.extension = extension;
	}
}
