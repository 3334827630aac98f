/*
 * Appends to one fixed file. The roll-check interval defaults to Long.MAX_VALUE, so after the
 * first event the path is never rechecked unless a caller lowers it.
 */
package net.belvotia.logging.muffero.appender;

import java.io.File;
import java.nio.charset.Charset;

import net.belvotia.logging.muffero.layout.Layout;

public class FileAppender extends AbstractRollingFileAppender {

	private final File logFile;

	public FileAppender(final File logFile, final Layout layout) {
		super(layout);
		this.logFile = logFile;
		setFileRollCheckInterval(Long.MAX_VALUE);
	}

	public FileAppender(final File logFile, final Layout layout,
			final Charset charset) {
		super(layout, charset);
		this.logFile = logFile;
		setFileRollCheckInterval(Long.MAX_VALUE);
	}

	/**
	 * Narrows the return type for chaining.
	 */
	@Override
	public final FileAppender setFileRollCheckInterval(final long fileRollCheckInterval) {
		// Stores the value through the base setter, so it still governs the roll check in append.
		super.setFileRollCheckInterval(fileRollCheckInterval);
		return this;
	}

	@Override
	public File getLogFile() {
		return logFile;
	}
}
