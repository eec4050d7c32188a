package com.belrito.android.common.utils;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler that, while paused, keeps the messages it is asked to store and handles them in order
 * on resume.
 */
public abstract class PauseHandler extends Handler {

	private final List<Message> stored = new ArrayList<Message>();

	private boolean paused;

	public final void resume() {
		paused = false;
		while (!stored.isEmpty()) {
			// Stored messages are sent again oldest first and queue behind those already pending.
			// If the handler is paused again first, they are stored once more.
			sendMessage(stored.remove(0));
		}
	}

	public final void pause() {
		paused = true;
	}

	/** @return true when the message is to be handled on resume, false to drop it */
	protected abstract boolean storeMessage(Message message);

	protected abstract void processMessage(Message message);

	@Override
	public final void handleMessage(Message msg) {
		if (!paused) {
			processMessage(msg);
		} else if (storeMessage(msg)) {
			// A copy is kept because the Looper recycles msg once handleMessage returns.
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			stored.add(copy);
		}
	}
}
