package net.belvotia.logging.muffero.appender;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Date;

import net.belvotia.logging.muffero.LoggerContext;
import net.belvotia.logging.muffero.layout.Layout;
import net.belvotia.logging.muffero.util.FastDateFormat;

/**
 * A file appender that puts a date into the file name, and switches to a new
 * one when necessary.
 *
 * To use, pass a String to the constructor in the form:
 *   "/var/log/myapp-{yyyyMMdd}.log"
 * or to log multiple applications to one directory
 *   "/var/log/all-my-apps-{yyyyMMdd}.log"
 *
 * @see java.text.SimpleDateFormat
 */
public class DatedFileAppender extends WriterAppender {
	private final String prefix;
	private final String suffix;
	private final FastDateFormat dateFormat;
	private final Layout layout;
	private final Charset charset;

	private transient Writer writer = null;
	private transient String currentFileName = null;

	public DatedFileAppender(String fileNamePattern, Layout layout) {
		this(fileNamePattern, Charset.forName("UTF-8"), layout);
	}

	public DatedFileAppender(String fileNamePattern, Charset charset, Layout layout) {
		this.layout = layout;
		this.charset = charset;

		// Splits at the first brace pair: "/var/log/app-{yyyyMMdd}.log" gives prefix
		// "/var/log/app-", format "yyyyMMdd" and suffix ".log".
		int sidx = fileNamePattern.indexOf("{");
		if(sidx < 0) {
			throw new IllegalArgumentException("No date format provided");
		}
		int eidx = fileNamePattern.indexOf("}", sidx);
		// indexOf returns -1 when no closing brace follows, which is below sidx.
		if(eidx < sidx) {
			throw new IllegalArgumentException("Unterminated date format");
		}

		dateFormat = FastDateFormat.getInstance(fileNamePattern.substring(sidx + 1, eidx));
		prefix = fileNamePattern.substring(0, sidx);
		suffix = fileNamePattern.substring(eidx + 1);
	}

	protected String getOutputFileName() {
		// Evaluated on every write, so output moves to a new file as soon as the formatted date
		// changes.
		return prefix + dateFormat.format(new Date(System.currentTimeMillis())) + suffix;
	}

	/**
	 * Synchronized so that threads crossing a date boundary together open the new file only once.
	 */
	protected synchronized Writer getWriter() throws IOException {
		String fileName = getOutputFileName();
		if(!fileName.equals(currentFileName)) {
			// Closes the previous day's writer before the field is replaced.
			shutdown();
			// Append mode, so reopening an existing file for the same date adds to it. The name is
			// recorded only once the file is open, so a failed open is retried at the next write.
			writer = new OutputStreamWriter(new FileOutputStream(fileName, true), charset);
			currentFileName = fileName;
		}
		return writer;
	}

	protected Layout getLayout() {
		return layout;
	}

	/** {@inheritDoc}. */
	public synchronized void shutdown() {
		// Null until the first write has opened a file.
		if(writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				LoggerContext.get().getLoggingErrorLogger().logError("Error closing log", e);
			}
		}
	}
}
