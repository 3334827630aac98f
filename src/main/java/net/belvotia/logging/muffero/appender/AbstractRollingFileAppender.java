/*
 * Writes formatted events to a file whose path a subclass supplies, and switches files when that
 * path changes. append fixes the file on its first call, and after that it asks for the path again
 * once per roll-check interval. A changed absolute path closes the stream through shutdown and
 * then calls onRollover. The stream opens lazily in append mode. Both public methods are
 * synchronized because they share the stream and the timers.
 */
package net.belvotia.logging.muffero.appender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.LoggerContext;
import net.belvotia.logging.muffero.layout.Layout;

public abstract class AbstractRollingFileAppender extends AbstractAppender {

	private File logFile = null;
	private final Charset charset;
	private OutputStream os = null;
	/**
	 * Milliseconds between flushes. Any value below 1 flushes after every write.
	 */
	private long flushInterval = 1000L;
	private long lastFlushTime = 0L;
	private final Layout layout;
	/**
	 * Milliseconds between path checks after the first event. With the 5000 default, a path change
	 * can go unseen for about five seconds.
	 */
	private long fileRollCheckInterval = 5000L;
	private long lastFileRollCheckTime = 0L;

	public AbstractRollingFileAppender(final Layout layout) {
		this(layout, Charset.defaultCharset());
	}

	public AbstractRollingFileAppender(final Layout layout, final Charset charset) {
		this.charset = charset;
		this.layout = layout;
	}

	public AbstractRollingFileAppender setFlushInterval(final long flushInterval) {
		this.flushInterval = flushInterval;
		return this;
	}

	public long getFileRollCheckInterval() {
		return fileRollCheckInterval;
	}

	public AbstractRollingFileAppender setFileRollCheckInterval(final long fileRollCheckInterval) {
		this.fileRollCheckInterval = fileRollCheckInterval;
		return this;
	}

	public long getFlushInterval() {
		return flushInterval;
	}

	public Charset getCharset() {
		return charset;
	}

	protected abstract File getLogFile();

	public Layout getLayout() {
		return layout;
	}

	@Override
	public synchronized void append(final LogEvent event) {
		final long now = System.currentTimeMillis();
		// The first event fixes the file and reports a rollover with no old file.
		if (logFile == null) {
			logFile = getLogFile();
			onRollover(null, logFile);
		} else if (now - lastFileRollCheckTime > fileRollCheckInterval) {
			final File tmp = getLogFile();
			lastFileRollCheckTime = now;
			if (!tmp.getAbsolutePath().equals(logFile.getAbsolutePath())) {
				// Closing first leaves os null, so the branch below opens the new file.
				shutdown();
				final File oldLogFile = logFile;
				logFile = tmp;
				onRollover(oldLogFile, logFile);
			}
		}
		if (os == null) {
			try {
				os = new FileOutputStream(logFile, true);
			} catch (final FileNotFoundException e) {
				LoggerContext.get().getLoggingErrorLogger()
						.logError("Error opening log file: " + logFile.getAbsolutePath(), e);
				// The event is dropped, and os stays null, so the next event retries the open.
				return;
			}
		}
		try {
			os.write(layout.format(event).getBytes(charset));
			// With the 1000 ms default and lastFlushTime at 0, the first write flushes. After
			// that, writes flush only once more than 1000 ms have passed.
			if (flushInterval < 1 || now - lastFlushTime > flushInterval) {
				os.flush();
				lastFlushTime = now;
			}
		} catch (final IOException e) {
			LoggerContext.get().getLoggingErrorLogger()
					.logError("Error writing to log file: " + logFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Called whenever the log file appears to be renamed, moved or otherwise swapped out. This method allows
	 * implementers to perform any log rolling-specific actions (e.g., deletion of older files.)
	 *
	 * @param oldLogFile  the old file, or null if there is no old file
	 * @param newLogFile  the new file
	 */
	protected void onRollover(final File oldLogFile, final File newLogFile) {
	}

	@Override
	public synchronized void shutdown() {
		if (os != null) {
			try {
				os.close();
			} catch (final IOException e) {
				LoggerContext.get().getLoggingErrorLogger()
						.logError("Error closing log file: " + logFile.getAbsolutePath(), e);
			} finally {
				// Cleared even when close fails, so append later opens a fresh stream.
				os = null;
			}
		}
	}
}
