/*
 * Every level method writes to the Android log first and then passes the same entry to the file
 * writer if one is set; started and finished are plain debug entries.
 */
package com.belrito.android.utils;

/**
 * The application's logger: writes to the Android log and, once the application has set one, to
 * the log file writer.
 */
public final class Log {

	private static final String CLIENT_PREFIX = "Client/";

	private static final String UI_PREFIX = "UI/";

	/**
	 * Volatile, so a writer set on one thread is seen by logging on any other.
	 */
	private static volatile LogFileWriter fileWriter;

	private Log() {
	}

	public static void setLogFileWriter(final LogFileWriter writer) {
		fileWriter = writer;
	}

	public static String getTagClient(final Class<?> clazz) {
		// For example, NotificationService.class gives the tag "Client/NotificationService".
		return CLIENT_PREFIX + clazz.getSimpleName();
	}

	public static String getTagUI(final Class<?> clazz) {
		return UI_PREFIX + clazz.getSimpleName();
	}

	public static void started(final String tag, final String msg) {
		d(tag, msg);
	}

	public static void finished(final String tag, final String msg) {
		d(tag, msg);
	}

	public static void v(final String tag, final String msg) {
		android.util.Log.v(tag, msg);
		toFile("V", tag, msg, null);
	}

	public static void d(final String tag, final String msg) {
		android.util.Log.d(tag, msg);
		toFile("D", tag, msg, null);
	}

	public static void i(final String tag, final String msg) {
		android.util.Log.i(tag, msg);
		toFile("I", tag, msg, null);
	}

	public static void e(final String tag, final String msg) {
		android.util.Log.e(tag, msg);
		toFile("E", tag, msg, null);
	}

	public static void e(final String tag, final String msg, final Throwable tr) {
		android.util.Log.e(tag, msg, tr);
		toFile("E", tag, msg, tr);
	}

	private static void toFile(final String level, final String tag, final String msg, final Throwable tr) {
		// Read once into a local, so a writer cleared between the null check and the call cannot
		// cause a NullPointerException.
		final LogFileWriter writer = fileWriter;
		if (writer != null) {
			// For example, e("Client/Log", "boom", ex) adds "E/Client/Log: boom", a newline and
			// the stack trace; with no throwable nothing follows the message.
			writer.add(level + "/" + tag + ": " + msg + (tr == null ? "" : '\n' + android.util.Log.getStackTraceString(tr)));
		}
	}
}
