package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google's GCM topic client (not served by any registry): the called member only.
 * It keeps the topics each token subscribed to; a topic must start with "/topics/".
 */
public class GcmPubSub {

	private static final GcmPubSub INSTANCE = new GcmPubSub();

	private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();

	public static GcmPubSub getInstance(Context context) {
		return INSTANCE;
	}

	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		// Checks the prefix only; GCM also restricts the topic's characters.
		if (topic == null || !topic.startsWith("/topics/")) {
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		}
		subscriptions.add(registrationToken + " " + topic);
	}
}
