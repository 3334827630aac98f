/*
 * Contract for event destinations: a priority check, writing one event, and releasing resources.
 */
package net.belvotia.logging.muffero.appender;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.Priority;

public interface Appender {

	boolean isPriorityEnabled(Priority priority);

	void append(LogEvent event);

	void shutdown();
}
