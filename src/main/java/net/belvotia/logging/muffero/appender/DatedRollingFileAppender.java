package net.belvotia.logging.muffero.appender;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.belvotia.logging.muffero.LoggerContext;
import net.belvotia.logging.muffero.layout.Layout;

/**
 * Writes to a file whose name embeds the current date from a pattern such as
 * /logs/app-%d{yyyyMMdd}.log. When keepCount is positive, at most keepCount files are kept.
 */
public class DatedRollingFileAppender extends AbstractRollingFileAppender {

	private final FileNamePattern fileNamePattern;
	private final int keepCount;
	/**
	 * Known files keyed by millisecond timestamp. The lowest key is deleted first when trimming.
	 */
	private final NavigableMap<Long, File> knownFiles = new TreeMap<Long, File>();

	public DatedRollingFileAppender(final String fileNamePattern, final int keepCount, final Layout layout)
			throws IOException {
		this(fileNamePattern, keepCount, layout, Charset.defaultCharset());
	}

	public DatedRollingFileAppender(final String fileNamePattern, final int keepCount, final Layout layout,
			final Charset charset) throws IOException {

		super(layout, charset);

		this.fileNamePattern = FileNamePattern.parse(fileNamePattern);
		this.keepCount = keepCount;

		// find all the other sibling log files
		final File currentFile = new File(this.fileNamePattern.format(System.currentTimeMillis()));
		// A plain file name has no parent of its own; it lies in the working directory.
		final File parentDirectory = currentFile.getParentFile() != null ? currentFile.getParentFile() : new File(".");

		// The directory comes from the pattern at construction and must already exist.
		if (!parentDirectory.isDirectory()) {
			throw new IOException("Parent directory does not exist: " + parentDirectory.getAbsolutePath());
		}
		final File[] files = parentDirectory.listFiles();
		if (files == null) {
			throw new IOException("Error listing files for directory: " + parentDirectory.getAbsolutePath());
		}
		if (this.fileNamePattern.suffix != null) {
			// if there are no dates, then don't try to match anything
			for (final File f : files) {
				final String path = f.getPath();
				// The path keeps the pattern's own form, relative or absolute. The length check
				// requires a non-empty date between prefix and suffix.
				if (path.startsWith(this.fileNamePattern.prefix)
						&& path.length() > this.fileNamePattern.prefix.length() + this.fileNamePattern.suffix.length()
						&& path.endsWith(this.fileNamePattern.suffix)) {
					final String date = path.substring(this.fileNamePattern.prefix.length(),
							path.length() - this.fileNamePattern.suffix.length());
					try {
						final Date d = this.fileNamePattern.dateFormat.parse(date);
						// Only past dates are recorded, so a file dated in the future is never
						// trimmed.
						if (d.getTime() < System.currentTimeMillis()) {
							knownFiles.put(d.getTime(), f);
						}
					} catch (final ParseException e) {
						// not a candidate if the format doesn't match
					}
				}
			}
		}
	}

	@Override
	protected File getLogFile() {
		return new File(fileNamePattern.format(System.currentTimeMillis()));
	}

	@Override
	protected void onRollover(final File oldLogFile, final File newLogFile) {
		// Keyed by rollover time, so the new file sorts after every file found at construction. A
		// file found there, such as today's after a restart, is dropped first so it counts once.
		knownFiles.values().remove(newLogFile);
		knownFiles.put(System.currentTimeMillis(), newLogFile);
		// A keepCount of zero or less keeps every file. With keepCount 3 and 5 known files, the
		// two oldest go. A failed delete is logged and its entry still dropped.
		if (keepCount > 0) {
			int numberOfFiles = knownFiles.size();
			while (numberOfFiles > keepCount) {
				numberOfFiles--;
				final File f = knownFiles.pollFirstEntry().getValue();
				if (!f.delete()) {
					LoggerContext.get().getLoggingErrorLogger()
							.logError("Error deleting old log file: " + f.getAbsolutePath(), null);
				}
			}
		}
	}

	private static class FileNamePattern {

		private final String prefix;
		private final String suffix;
		private final DateFormat dateFormat;

		/**
		 * @param dateFormat
		 *            if null, then there is no date pattern
		 */
		public FileNamePattern(final String prefix, final String suffix, final DateFormat dateFormat) {
			this.prefix = prefix;
			this.suffix = suffix;
			this.dateFormat = dateFormat;
		}

		public String format(final long time) {
			final StringBuilder sb = new StringBuilder();
			sb.append(prefix);
			if (dateFormat != null) {
				sb.append(dateFormat.format(new Date(time)));
			}
			if (suffix != null) {
				sb.append(suffix);
			}
			return sb.toString();
		}

		/**
		 * Splits at the first %d{: before it is the prefix, inside the braces a SimpleDateFormat
		 * pattern, after it the suffix. The date must follow the last separator. Without %d{ or a
		 * closing brace, the whole pattern is a fixed name.
		 */
		public static FileNamePattern parse(final String pattern) throws IOException {
			// extract the file name and determine where to put stuff
			final int startIdx = pattern.indexOf("%d{");
			if (startIdx < 0) {
				return new FileNamePattern(pattern, null, null);
			}
			final int lastFileSeparatorUnix = pattern.lastIndexOf("/");
			final int lastFileSeparatorNative = pattern.lastIndexOf(File.separator);
			final int lastFileSeparator = Math.max(lastFileSeparatorNative, lastFileSeparatorUnix);
			if (lastFileSeparator < 0) {
				throw new IOException("File name pattern must be absolute");
			}
			if (startIdx < lastFileSeparator) {
				throw new IOException("Date pattern must exist in base file name, not parent directory path");
			}

			final int endIdx = pattern.indexOf("}", startIdx);
			if (endIdx < 0) {
				return new FileNamePattern(pattern, null, null);
			}
			// The offset of 3 skips "%d{". For example, /logs/app-%d{yyyyMMdd}.log gives prefix
			// /logs/app-, format yyyyMMdd and suffix .log.
			return new FileNamePattern(pattern.substring(0, startIdx), pattern.substring(endIdx + 1),
					new SimpleDateFormat(pattern.substring(startIdx + 3, endIdx)));
		}
	}
}
