/*
 * Each has* method checks its permissions through ContextCompat.checkSelfPermission, against the
 * context given at construction. A feature counts as allowed only when all of its listed
 * permissions are granted. hasAllPermissions walks ALL_PERMISSIONS in order.
 */
package com.belrito.android.common.module;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Tells whether the runtime permissions that a feature needs are granted.
 */
public class PermissionManager {

	private final Context context;

	public PermissionManager(final Context context) {
		this.context = context;
	}

	public boolean hasVideoCallPermissions() {
		// Camera and microphone are both needed; for example, camera granted with audio denied
		// gives false.
		return isGranted(Manifest.permission.CAMERA) && isGranted(Manifest.permission.RECORD_AUDIO);
	}

	public boolean hasContactsPermissions() {
		return isGranted(Manifest.permission.READ_CONTACTS);
	}

	public boolean hasVoipCallPermissions() {
		return isGranted(Manifest.permission.RECORD_AUDIO);
	}

	public boolean hasMobileCallPermissions() {
		// Calling and reading phone state are both required for mobile calls.
		return isGranted(Manifest.permission.CALL_PHONE) && isGranted(Manifest.permission.READ_PHONE_STATE);
	}

	/** The permissions of every feature, which the login asks for. */
	public static final String[] ALL_PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE };

	public boolean hasAllPermissions() {
		for (String permission : ALL_PERMISSIONS) {
			// Stops at the first permission that is not granted, without checking the ones after
			// it.
			if (!isGranted(permission)) {
				return false;
			}
		}
		return true;
	}

	private boolean isGranted(final String permission) {
		// Any result other than PERMISSION_GRANTED counts as not granted.
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
