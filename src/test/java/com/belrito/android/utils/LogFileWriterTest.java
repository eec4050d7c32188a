/*
 * Checks LogFileWriter: lines sent through Log reach one file in the external-storage WorkTime
 * directory, headed by name and version. A file over its size limit makes the writer start a new
 * one and prune older logs and archives down to the newest few. Building the archive zips the logs
 * in place of the files, and deleteAllLogs empties the directory. Writes land on disk after the
 * calls return, so every check polls with await.
 */
package com.belrito.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFileWriterTest {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * The timestamp part of the log file names the test creates, as in Test_App_<time>.log.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd");

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s), then asserts once more so a timeout fails
	 * the test.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static List<String> names(File dir) {
		List<String> names = new ArrayList<String>(Arrays.asList(dir.list()));
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void linesLoggedThroughLogLandInTheApplicationsLogFile() throws Exception {
		final File dir = new File(Environment.getExternalStorageDirectory(), "WorkTime");
		// Two hundred lines are enough to pass the buffer's limit, so the text is written without
		// an explicit flush.
		for (int i = 0; i < 200; i++) {
			Log.d("Test", "line " + i + " of the log that fills the buffer past its limit");
		}
		await(() -> dir.listFiles() != null && dir.listFiles().length == 1 && read(dir.listFiles()[0]).contains("line 50 "));
		String text = read(dir.listFiles()[0]);
		assertTrue(text.startsWith("WorkTime 1.0 "));
		assertTrue(text.contains(" D/Test: line 0 of the log"));
	}

	@Test
	public void aFullFileStartsANewOneAndOnlyTheNewestRecentLogsAreKept() throws Exception {
		final LogFileWriter writer = new LogFileWriter("Test App", "2.0");
		final File dir = writer.getLogsDirectory();
		writer.add("first");
		writer.flushBuffer();
		await(() -> dir.list().length == 1);
		final File full = dir.listFiles()[0];
		long now = System.currentTimeMillis();
		final List<String> made = new ArrayList<String>();
		// Five logs dated 1 to 5 days back, plus a zip 8 days back, play the part of older files.
		for (int days = 1; days <= 5; days++) {
			made.add("Test_App_" + format.format(new Date(now - days * DAY)) + ".log");
		}
		String old = format.format(new Date(now - 8 * DAY));
		made.add("Test_App_" + old + ".zip");
		for (String name : made) {
			new File(dir, name).createNewFile();
		}
		try (RandomAccessFile file = new RandomAccessFile(full, "rw")) {
			// 10 × 1024 × 1024 + 1 = 10,485,761 bytes puts the current file one byte past the
			// limit, so the next write must go to a new file.
			file.setLength(10 * 1024 * 1024 + 1);
		}

		writer.add("second");
		writer.flushBuffer();
		String oneDay = "Test_App_" + format.format(new Date(now - DAY)) + ".log";
		String twoDays = "Test_App_" + format.format(new Date(now - 2 * DAY)) + ".log";
		// The old files go one at a time, so four may stand before the new one is there.
		await(() -> {
			List<String> left = names(dir);
			left.removeAll(made);
			return left.size() == 2 && dir.list().length == 4;
		});
		List<String> kept = names(dir);
		assertTrue(kept.contains(full.getName()));
		assertTrue(kept.contains(oneDay));
		assertTrue(kept.contains(twoDays));
		kept.removeAll(Arrays.asList(full.getName(), oneDay, twoDays));
		// With the three known names taken out, the one left is the newly started file.
		File fresh = new File(dir, kept.get(0));
		await(() -> read(fresh).contains("second"));
		// The line written after the rollover went only into the new file.
		assertFalse(read(full).contains("second"));
	}

	@Test
	public void theArchiveTakesTheLogsAndDeletingClearsEverything() throws Exception {
		final LogFileWriter writer = new LogFileWriter("Zip App", "2.0");
		final File dir = writer.getLogsDirectory();
		writer.add("archived line");
		writer.flushBuffer();
		await(() -> dir.list().length == 1);
		String log = dir.list()[0];

		// Building the archive leaves only the zip in the directory, with one entry named after
		// the log file.
		Uri uri = writer.getLogsArchiveUri();
		File zip = new File(uri.getPath());
		assertEquals(Arrays.asList(zip.getName()), names(dir));
		try (ZipFile archive = new ZipFile(zip)) {
			assertTrue(new String(archive.getInputStream(archive.getEntry(log)).readAllBytes(), "UTF-8").contains("archived line"));
		}
		// With no log files left, asking for another archive throws FileNotFoundException.
		try {
			writer.getLogsArchiveUri();
			fail("only an archive is left");
		} catch (FileNotFoundException expected) {
		}

		writer.deleteAllLogs();
		assertEquals(0, dir.list().length);
	}
}
