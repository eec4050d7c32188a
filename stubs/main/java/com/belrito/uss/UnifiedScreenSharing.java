package com.belrito.uss;

/**
 * Stand-in for the screen-sharing client library (a remote-screen renderer, which can't be had
 * here), behind ClientCommonApplication.getUnifiedScreenSharing(). So far only what the chats
 * call: stopping a room's sharing; starting it joins with the communication screen.
 */
public class UnifiedScreenSharing {

	public void stop(String room) {
	}
}
