package net.belvotia.logging.muffero.appender;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.Priority;

/**
 * A log destination: isPriorityEnabled answers per logger name and priority, append writes one
 * event, shutdown releases resources.
 */
public interface Appender {

	/**
	 * Determines whether a log message at a certain level should be passed
	 * along to this appender.
	 *
	 * @param loggerName the name of the Logger wishing to send the message
	 * @param priority   the priority of the message to be sent
	 * @return whether to send the message
	 */
	public boolean isPriorityEnabled(String loggerName, Priority priority);

	/**
	 * Append an event to this appender.
	 */
	public void append(LogEvent event);

	/**
	 * Shut down the appender and clean up any resources.
	 */
	public void shutdown();
}
