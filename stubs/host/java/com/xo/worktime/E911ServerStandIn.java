package com.xo.worktime;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the E911 location verification server (which can't be had here), for the tests and
 * the start: HTTP on 127.0.0.1 at a free port, users from stubs/data/e911.xml. POST /session (basic
 * authentication, 401 otherwise) opens a session: a user whose location on file is verified gets
 * status "verified"; else "redirect", with the page where the location is updated
 * (/location/ID?address=...) and the session's status URL (/session/ID), which answers "redirect"
 * until the page was visited: a non-empty address verifies the location, an empty one fails the
 * session with reason 2 (no valid address). Changes are kept in memory only.
 */
public class E911ServerStandIn {

	public static final int REASON_NO_ADDRESS = 2;

	private final Map<String, Element> users = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> failed = new HashMap<>();
	private final HttpServer server;

	public E911ServerStandIn(File dataFile) throws Exception {
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getElementsByTagName("user");
		for (int i = 0; i < list.getLength(); i++) {
			Element user = (Element) list.item(i);
			users.put(user.getAttribute("id"), user);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				synchronized (this) {
					handle(exchange);
				}
			} catch (Exception e) {
				answer(exchange, 500, null);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** The session request URL that the configuration gives. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/session";
	}

	/** The address on file for the user, or null. */
	public synchronized String address(String user) {
		String address = users.get(user).getAttribute("address");
		return address.isEmpty() ? null : address;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/location/")) {
			String id = path.substring("/location/".length());
			String user = sessions.get(id);
			if (user == null) {
				answer(exchange, 404, null);
				return;
			}
			String query = exchange.getRequestURI().getRawQuery();
			String address = query == null || !query.startsWith("address=") ? ""
					: URLDecoder.decode(query.substring("address=".length()), StandardCharsets.UTF_8);
			if (address.isEmpty()) {
				failed.put(id, String.valueOf(REASON_NO_ADDRESS));
			} else {
				users.get(user).setAttribute("address", address);
				users.get(user).setAttribute("location", "verified");
			}
			answer(exchange, 200, "<html><body>" + (address.isEmpty() ? "No address" : "Location updated") + "</body></html>");
			return;
		}
		Element user = authenticated(exchange);
		if (user == null) {
			answer(exchange, 401, null);
			return;
		}
		String id;
		if (path.equals("/session") && exchange.getRequestMethod().equals("POST")) {
			id = String.valueOf(sessions.size() + 1);
			sessions.put(id, user.getAttribute("id"));
		} else if (path.startsWith("/session/") && user.getAttribute("id").equals(sessions.get(path.substring("/session/".length())))) {
			id = path.substring("/session/".length());
		} else {
			answer(exchange, 404, null);
			return;
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if ("verified".equals(user.getAttribute("location"))) {
			answer(exchange, 200, "<session><status>verified</status></session>");
		} else if (failed.containsKey(id)) {
			answer(exchange, 200, "<session><status>failed</status><reason>" + failed.get(id) + "</reason></session>");
		} else {
			answer(exchange, 200, "<session><status>redirect</status><redirectUrl>" + base + "/location/" + id
					+ "</redirectUrl><statusUrl>" + base + "/session/" + id + "</statusUrl></session>");
		}
	}

	private Element authenticated(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		Element user = users.get(credentials[0]);
		return user != null && credentials.length == 2 && user.getAttribute("password").equals(credentials[1]) ? user : null;
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
