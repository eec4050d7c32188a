/*
 * Gives the directory and default contact pictures as drawables, loaded through the application
 * instance's context on each call.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The pictures shown for a contact that has none of its own.
 */
public final class AvatarUtils {

	private AvatarUtils() {
	}

	public static Drawable getDirectoryAvatarImage() {
		// Looks the drawable up again on every call.
		return ContextCompat.getDrawable(ClientCommonApplication.getInstance(), R.drawable.avatar_directory);
	}

	public static Drawable getDefaultAvatarImage() {
		return ContextCompat.getDrawable(ClientCommonApplication.getInstance(), R.drawable.avatar_default);
	}
}
