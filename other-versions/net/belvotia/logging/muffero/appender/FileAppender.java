/*
 * Writes each formatted event to one fixed file that is opened in append mode when the appender is
 * built. The shared write path in WriterAppender formats the event, then writes and flushes it
 * through the single writer this class returns, and shutdown closes that writer.
 */
package net.belvotia.logging.muffero.appender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.LoggerContext;
import net.belvotia.logging.muffero.layout.Layout;

public class FileAppender extends WriterAppender {
	private final Layout layout;
	private final transient Writer writer;
	private final transient File file;
	private final transient Charset encoding;

	public FileAppender(File file, Charset encoding, Layout layout)
			throws FileNotFoundException {
		this.layout = layout;
		this.file = file;
		this.encoding = encoding;
		// The file is opened here, so a missing directory or an unwritable file fails construction
		// with FileNotFoundException rather than failing at the first event.
		this.writer = new OutputStreamWriter(new FileOutputStream(file, true), encoding);
	}

	public FileAppender(File logFile, Layout layout) throws FileNotFoundException {
		this(logFile, Charset.forName("UTF-8"), layout);
	}

	protected Writer getWriter() throws IOException {
		return writer;
	}

	protected Layout getLayout() {
		return layout;
	}

	public synchronized void append(LogEvent event) {
		super.append(event);
	}

	public synchronized void shutdown() {
		if(writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				LoggerContext.get().getLoggingErrorLogger().logError("Error closing log file", e);
			}
		}
	}
}
