package com.belrito.android.common.bluetooth;

/**
 * Told of a Bluetooth headset: its connection, its call button and the state of the audio link
 * (the SCO audio state: 1 connected, 0 or -1 disconnected, 2 connecting).
 */
public interface BluetoothEventsListener {

	void onBluetoothHeadsetConnected();

	void onBluetoothHeadsetDisconnected();

	void onBluetoothCallButtonPressed();

	void onBluetoothCallButtonLongPressed();

	/**
	 * Called on each change of the audio link, with the new SCO state.
	 */
	void onAudioStateChanged(int systemState);
}
