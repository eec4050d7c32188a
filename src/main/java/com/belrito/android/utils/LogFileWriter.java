package com.belrito.android.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Buffers log lines in memory and hands them to a single worker thread, which appends them to a
 * timestamped file under a directory named after the app on external storage.
 */
public class LogFileWriter {

	private static final int ARCHIVE_BUFFER_SIZE = 1024 * 8;

	private static final int FILES_TO_KEEP = 4;

	private static final String LOG_EXTENSION = ".log";

	private static final int MAX_LOG_FILE_SIZE = 10 * 1024 * 1024;

	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. The trailing l makes the product a long.
	 */
	private static final long SEVEN_DAYS_IN_MILLIS = 7 * 24 * 60 * 60 * 1000l;

	private static final String ZIP_EXTENSION = ".zip";

	/**
	 * Log and archive file names embed this pattern, and clearOldLogs parses it back out of them.
	 * Changing it changes which files are recognized and aged out. Each thread has its own
	 * formatter, as the callers' threads and the worker format and parse at the same time.
	 */
	private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd");
		}
	};

	public static final String OS_VERSION = Build.VERSION.RELEASE;

	public static final String DEVICE = Build.MODEL;

	private File lastLogFile;

	private File logDir;

	/**
	 * One worker thread keeps the writes in submission order. Only ten writes can wait in the
	 * queue; the next one is rejected.
	 */
	private ThreadPoolExecutor writeFilePool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(10));

	private String appName;

	private String versionName;

	private StringBuffer logBuffer;

	public LogFileWriter(final String appName, final String versionName) {
		// Spaces are replaced because the name is used in file and directory names.
		this.appName = appName.replace(' ', '_');
		this.versionName = versionName;
		this.logBuffer = new StringBuffer();
	}

	protected String getAppName() {
		return appName;
	}

	protected String getVersionName() {
		return versionName;
	}

	/**
	 * Add a log to the current log file.
	 * 
	 * @param log
	 *            the string to log
	 */
	public void add(final String log) {
		final Date now = new Date();
		final String message = TIME_FORMAT.get().format(now) + " " + log + '\n';
		logBuffer.append(message);

		// The limit counts characters. The buffer is handed off once it grows past 10,000.
		if (logBuffer.length() > 10000) {
			writeBufferToFile();
		}
	}

	public void flushBuffer() {
		writeBufferToFile();
	}

	/**
	 * Exports the current logs into a .zip file and returns its Uri. Clients should handle the deletion of the file. The
	 * current logs will be removed, though.
	 * 
	 * @return a Uri to the created .zip file
	 * @throws java.io.FileNotFoundException
	 *             if there are no log files
	 */
	public Uri getLogsArchiveUri() throws FileNotFoundException {
		if (logBuffer.length() > 0) {
			writeBufferToFile();
		}
		// The writes queued so far end before the files are listed, so the archive holds them.
		try {
			writeFilePool.submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get();
		} catch (Exception e) {
			// Interrupted, or the queue is full: the archive takes what is written
		}
		final File logDir = getLogsDirectory();
		final File[] logFiles = logDir.listFiles();

		// Create .zip archive for all logs
		if (logFiles != null && logFiles.length > 0) {
			try {
				final File zipFile = zipLogs(logFiles);
				// Passing true keeps .zip files, so the archive just created survives while the
				// .log files are deleted.
				clearLogs(true);
				return Uri.fromFile(zipFile);
			} catch (IOException ex) {
				// Ignore
			}
		}

		// Reached when the directory is empty or unlistable, or when zipping failed.
		throw new FileNotFoundException();
	}

	/**
	 * Clears all log files.
	 */
	public void deleteAllLogs() {
		clearLogs(false);
	}

	public File getLogsDirectory() {
		// The directory is looked up again and recreated if it was removed while the app was
		// running.
		if (logDir == null || !logDir.exists()) {
			logDir = new File(Environment.getExternalStorageDirectory(), appName);
			logDir.mkdirs();
		}
		return logDir;
	}

	private void writeBufferToFile() {
		// The buffer is swapped before queuing, so the worker owns the old buffer and add() keeps
		// appending to a fresh one.
		final StringBuffer tempBuffer = logBuffer;
		logBuffer = new StringBuffer();
		try {
			writeFilePool.execute(new Runnable() {
				@Override
				public void run() {
					writeToFile(tempBuffer);
				}
			});
		} catch (RejectedExecutionException e) {
			// Queue is full; the buffer is dropped
		}
	}

	private void clearLogs(boolean onlyClearLogFiles) {
		final File logDir = getLogsDirectory();
		final File[] logFiles = logDir.listFiles();
		if (logFiles != null) {
			for (int i = 0; i < logFiles.length; i++) {
				// With onlyClearLogFiles false, every file is deleted, archives included.
				if (!onlyClearLogFiles || !logFiles[i].getName().contains(ZIP_EXTENSION)) {
					logFiles[i].delete();
				}
			}
		}
	}

	/**
	 * Removes all expired logs, keeping only the last {@value FILES_TO_KEEP} of each type.
	 */
	private void clearOldLogs() {
		final File logDir = getLogsDirectory();
		final File[] logFiles = logDir.listFiles();
		if (logFiles == null) {
			return;
		}

		// Build maps of timestamps to logs (app and spirit)
		final String filenameStart = appName + "_";
		final long currentTime = System.currentTimeMillis();
		final TreeMap<Long, File> appLogs = new TreeMap<Long, File>();
		final TreeMap<Long, File> spiritLogs = new TreeMap<Long, File>();
		long timestamp;
		for (int i = 0; i < logFiles.length; i++) {
			final File file = logFiles[i];
			String name = file.getName();
			// The text between "appName_" and the extension must parse with TIME_FORMAT. Names
			// that fail to parse are left on disk.
			if (name.indexOf(filenameStart) > -1 && name.endsWith(LOG_EXTENSION)) {
				name = name.substring(filenameStart.length(), name.indexOf(LOG_EXTENSION));
				try {
					timestamp = TIME_FORMAT.get().parse(name).getTime();
					// Files older than seven days are deleted. The rest go into a map sorted by
					// timestamp.
					if (currentTime - timestamp > SEVEN_DAYS_IN_MILLIS) {
						file.delete();
					} else {
						appLogs.put(timestamp, file);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else if (name.indexOf(filenameStart) > -1 && name.endsWith(ZIP_EXTENSION)) {
				name = name.substring(filenameStart.length(), name.indexOf(ZIP_EXTENSION));
				try {
					timestamp = TIME_FORMAT.get().parse(name).getTime();
					if (currentTime - timestamp > SEVEN_DAYS_IN_MILLIS) {
						file.delete();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		deleteObsoleteFiles(appLogs);
		deleteObsoleteFiles(spiritLogs);
	}

	private void deleteObsoleteFiles(final TreeMap<Long, File> filesMap) {
		// TreeMap values come out in ascending timestamp order, so the first entries are the
		// oldest. With 6 files, 6 - 4 = 2 are deleted.
		if (filesMap.size() > FILES_TO_KEEP) {
			int filesToDelete = filesMap.size() - FILES_TO_KEEP;
			Object[] filesArray = filesMap.values().toArray();
			for (int i = 0; i < filesToDelete; i++) {
				((File) filesArray[i]).delete();
			}
		}
	}

	/**
	 * @param files
	 *            files to zip
	 * @return location of archive file
	 * @throws java.io.IOException
	 *             if the archive cannot be written or contains no log files
	 */
	private File zipLogs(final File[] files) throws IOException {
		final String timestamp = TIME_FORMAT.get().format(new Date());
		final File zip = new File(getLogsDirectory(), appName + "_" + timestamp + ZIP_EXTENSION);
		zip.createNewFile();
		final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
		BufferedInputStream origin;
		try {
			String unmodifiedFilePath;
			String relativeZipEntryPath;
			boolean hasNonArchiveFiles = false;
			for (int i = 0; i < files.length; i++) {
				// Archives are skipped; only other files become entries.
				if (!files[i].getName().contains(ZIP_EXTENSION)) {
					hasNonArchiveFiles = true; // Will be used to report error to user if we only have .zips
					// Only add .log files to the archive because .zip files (if any) will already contain all added logs
					byte data[] = new byte[ARCHIVE_BUFFER_SIZE];
					FileInputStream fi = new FileInputStream(files[i]);
					origin = new BufferedInputStream(fi, ARCHIVE_BUFFER_SIZE);
					try {
						// Create relative path for file within the zip
						unmodifiedFilePath = files[i].getPath();
						// The entry name is the bare file name, so the archive has a flat layout.
						relativeZipEntryPath = unmodifiedFilePath.substring(unmodifiedFilePath.lastIndexOf("/") + 1);

						ZipEntry entry = new ZipEntry(relativeZipEntryPath);
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, ARCHIVE_BUFFER_SIZE)) != -1) {
							out.write(data, 0, count);
						}
					} finally {
						origin.close();
					}
				}
			}
			// Thrown after the loop when only archives were found. The finally block still closes
			// the stream, and the empty archive stays on disk.
			if (!hasNonArchiveFiles) {
				throw new FileNotFoundException();
			}
			return zip;
		} finally {
			out.close();
		}
	}

	/**
	 * Writes a buffer to the last log file.
	 * 
	 * @param buffer
	 *            the buffer to write
	 */
	private void writeToFile(final StringBuffer buffer) {
		// A new file starts when there is none, it was deleted, or it exceeds 10 MiB (10,485,760
		// bytes). The size is checked before writing, so a file can exceed the limit by one
		// buffer.
		if (lastLogFile == null || !lastLogFile.exists() || lastLogFile.length() > MAX_LOG_FILE_SIZE) {
			lastLogFile = createLogFile();
			// Pruning runs only when a new file is started.
			clearOldLogs();
		}

		BufferedWriter writer = null;
		try {
			// true opens the file in append mode.
			writer = new BufferedWriter(new FileWriter(lastLogFile, true));
			writer.write(buffer.toString());
		} catch (IOException e) {
			android.util.Log.e("Logger", e.getMessage(), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					android.util.Log.e("Logger", e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Creates a new log file and adds a header to it.
	 * 
	 * @return the created file
	 */
	private File createLogFile() {
		final String timestamp = TIME_FORMAT.get().format(new Date());
		final File logFile = new File(getLogsDirectory(), appName + "_" + timestamp + LOG_EXTENSION);
		try {
			logFile.createNewFile();
		} catch (IOException e) {
			android.util.Log.e("Logger", e.getMessage(), e);
		}

		BufferedWriter writer = null;
		try {
			// Not appending, so the header is the first line of the new file.
			writer = new BufferedWriter(new FileWriter(logFile));
			writer.write(appName + " " + versionName + " " + OS_VERSION + " " + DEVICE + '\n');
		} catch (IOException e) {
			android.util.Log.e("Logger", e.getMessage(), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					android.util.Log.e("Logger", e.getMessage(), e);
				}
			}
		}

		return logFile;
	}

}
