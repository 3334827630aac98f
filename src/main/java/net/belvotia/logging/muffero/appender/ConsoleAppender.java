/*
 * Prints each formatted event to standard output with print, so any line break must come from the
 * layout.
 */
package net.belvotia.logging.muffero.appender;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.layout.Layout;

public class ConsoleAppender extends AbstractNonFilteringAppender {
	private final Layout layout;

	public ConsoleAppender(Layout layout) {
		this.layout = layout;
	}

	public void append(LogEvent event) {
		System.out.print(layout.format(event));
	}

	public void shutdown() {
	}
}
