package com.belrito.call911;

import android.text.TextUtils;
import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The emergency location verification client. It asks the configured server for a session as the
 * user (HTTP POST, basic authentication); the answer is a {@code <session>} whose status is
 * "verified", "failed" (with a reason code) or "redirect": then the user updates the location on
 * the redirect URL, and the session's status URL is asked each second until it is verified or
 * failed, or the expiration timeout passes (failed with {@link #REASON_EXPIRED}). An HTTP error
 * fails with its status code. The work runs on its own thread.
 */
public class Call911 {

	/**
	 * Reported when the status is still "redirect" after the timeout. It is the same number as
	 * HTTP 408 Request Timeout.
	 */
	public static final int REASON_EXPIRED = 408;

	private static final int POLL_MILLIS = 1000;

	private final Call911Configuration configuration;
	/**
	 * Copy-on-write, so the worker can iterate while listeners are added or cleared from another
	 * thread.
	 */
	private final CopyOnWriteArrayList<ICall911EventsListener> listeners = new CopyOnWriteArrayList<ICall911EventsListener>();
	/**
	 * Volatile because other threads set it and the worker reads it between polls.
	 */
	private volatile boolean stopped;

	public Call911(Call911Configuration configuration) {
		this.configuration = configuration;
	}

	public void addEventsListener(ICall911EventsListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return false when there is no server to ask
	 */
	public boolean startVerifyLocation() {
		if (TextUtils.isEmpty(configuration.sessionRequestURL)) {
			return false;
		}
		// Reset before the thread starts, so a stop from an earlier run does not end this one.
		stopped = false;
		new Thread("call911") {
			public void run() {
				verify();
			}
		}.start();
		return true;
	}

	public void stopVerifyLocation(int reason) {
		// Only raises the flag. The worker sees it after its current sleep or request and then
		// tells no listener.
		stopped = true;
	}

	public void release() {
		stopped = true;
		// A worker that is still running then finds no listeners to tell.
		listeners.clear();
	}

	private void verify() {
		try {
			Element session = request("POST", configuration.sessionRequestURL);
			String status = text(session, "status");
			if ("redirect".equals(status)) {
				for (ICall911EventsListener listener : listeners) {
					listener.onRedirectUrl(text(session, "redirectUrl"));
				}
				for (ICall911EventsListener listener : listeners) {
					listener.onWaitingForStatus();
				}
				String statusUrl = text(session, "statusUrl");
				// The timeout counts from the first answer. 1000L keeps the product a long. For
				// example, 120 s gives now plus 120000 ms.
				long end = System.currentTimeMillis() + configuration.expirationTimeout * 1000L;
				while (!stopped && "redirect".equals(status)) {
					// Checked before each poll, so the last poll can start up to one second past
					// the end.
					if (System.currentTimeMillis() > end) {
						failed(REASON_EXPIRED);
						return;
					}
					Thread.sleep(POLL_MILLIS);
					session = request("GET", statusUrl);
					status = text(session, "status");
				}
			}
			// A stopped verification ends with no callback.
			if (stopped) {
				return;
			}
			// Any status other than "verified", whether "failed" or unknown, is reported as a
			// failure.
			if ("verified".equals(status)) {
				for (ICall911EventsListener listener : listeners) {
					listener.onVerificationSuccessful();
				}
			} else {
				String reason = text(session, "reason");
				// A missing reason gives 0. A non-numeric one throws and ends in failed(0) below.
				failed(reason == null ? 0 : Integer.parseInt(reason));
			}
		} catch (HttpError e) {
			failed(e.code);
		} catch (Exception e) {
			// Network errors, XML errors, number errors and an interrupted sleep all report reason
			// 0.
			failed(0);
		}
	}

	private void failed(int reason) {
		for (ICall911EventsListener listener : listeners) {
			listener.onVerificationFailed(reason);
		}
	}

	private Element request(String method, String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			// "user:password" in UTF-8, encoded in Base64 with NO_WRAP because a line break would
			// split the header. For example, "a:b" gives "YTpi".
			String credentials = configuration.username + ":" + configuration.password;
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			if (configuration.userAgent != null) {
				connection.setRequestProperty("User-Agent", configuration.userAgent);
			}
			int code = connection.getResponseCode();
			// Only 200 counts. Any other code, including other 2xx codes, becomes an HttpError
			// with that code.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HttpError(code);
			}
			InputStream in = connection.getInputStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			} finally {
				in.close();
			}
		} finally {
			// In finally, so the connection is freed on the error paths too.
			connection.disconnect();
		}
	}

	/**
	 * The first matching element anywhere under parent, in document order, or null when there is
	 * none.
	 */
	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static class HttpError extends Exception {
		final int code;

		HttpError(int code) {
			this.code = code;
		}
	}
}
