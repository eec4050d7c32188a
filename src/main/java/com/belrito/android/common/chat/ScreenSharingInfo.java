/*
 * Holds the host, port and room id of one screen sharing invitation: set fills all three from a
 * chat message's markup, clear empties them, and hasScreenSharing looks only at the host.
 */
package com.belrito.android.common.chat;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The screen sharing invitation a chat carries, as a chat message gives it:
 * {@code <uss-share><room-ip>host</room-ip><room-port>port</room-port><room-id>room</room-id></uss-share>}.
 * An empty room-ip is no sharing.
 */
public class ScreenSharingInfo {

  private String host;
  private int port;
  private String roomId;

  public boolean hasScreenSharing() {
    // False both when room-ip is missing, which leaves host null, and when its trimmed text is
    // empty.
    return !TextUtils.isEmpty(host);
  }

  public void set(String markup) {
    host = value(markup, "room-ip");
    roomId = value(markup, "room-id");
    String portValue = value(markup, "room-port");
    // Only one to five digits count: "5060" gives 5060, while "", "-1" or "80a" give 0. A missing
    // element also gives 0.
    port = portValue != null && portValue.matches("\\d{1,5}") ? Integer.parseInt(portValue) : 0;
  }

  public void clear() {
    host = null;
    port = 0;
    roomId = null;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getRoomId() {
    return roomId;
  }

  private static String value(String markup, String element) {
    // The reluctant group takes the first such element only. Because dot skips line terminators, a
    // value split over lines is not found and null is returned.
    Matcher m = Pattern.compile("<" + element + ">(.*?)</" + element + ">").matcher(markup);
    return m.find() ? m.group(1).trim() : null;
  }
}
