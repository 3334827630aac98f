/*
 * Base class for appenders that accept every priority, leaving subclasses to supply append and
 * shutdown.
 */
package net.belvotia.logging.muffero.appender;

import net.belvotia.logging.muffero.Priority;

public abstract class AbstractNonFilteringAppender implements Appender {

	/**
	 * @return true, always.
	 */
	public boolean isPriorityEnabled(Priority priority) {
		return true;
	}
}
