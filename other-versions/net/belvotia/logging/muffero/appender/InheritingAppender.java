/*
 * Forwards each call to the appenders held by the Logger named in the query or event, looking that
 * Logger up through LoggerFactory every time instead of keeping a list of its own.
 */
package net.belvotia.logging.muffero.appender;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.LoggerFactory;
import net.belvotia.logging.muffero.Priority;

/**
 * An appender that acts on all appenders on the corresponding Logger.
 */
public class InheritingAppender implements Appender {

	public boolean isPriorityEnabled(String loggerName, Priority priority) {
		for (Appender appender : LoggerFactory.getLogger(loggerName).getAppenders()) {
			if (appender.isPriorityEnabled(loggerName, priority)) {
				return true;
			}
		}
		return false;
	}

	public void append(LogEvent event) {
		for (Appender appender : LoggerFactory.getLogger(event.getLoggerName()).getAppenders()) {
			appender.append(event);
		}
	}

	/**
	 * Holds no resources of its own, and the looked-up appenders are left running.
	 */
	public void shutdown() {
	}
}
