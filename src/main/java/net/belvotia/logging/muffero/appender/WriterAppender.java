package net.belvotia.logging.muffero.appender;

import java.io.IOException;
import java.io.Writer;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.LoggerContext;
import net.belvotia.logging.muffero.layout.Layout;

public abstract class WriterAppender extends AbstractNonFilteringAppender {
	protected abstract Writer getWriter() throws IOException;
	protected abstract Layout getLayout();


	public void append(LogEvent event) {
		// Formats before taking the lock, so layout work does not block other writes.
		final String output = getLayout().format(event);
		Writer w = null;
		// I/O failures go to the context's error logger and are not thrown to the caller.
		try {
			// Locking the appender keeps getting the writer, write and flush of one event together,
			// so a roll to a new file cannot close the writer in between.
			synchronized (this) {
				w = getWriter();
				try {
					w.write(output);
					// Flushing each event pushes it to the underlying stream immediately.
					w.flush();
				} catch (IOException e) {
					LoggerContext.get().getLoggingErrorLogger().logError("Error writing to log", e);
				}
			}
		} catch (IOException e) {
			LoggerContext.get().getLoggingErrorLogger().logError("Error getting writer for logging", e);
		}
	}
}
