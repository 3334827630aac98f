/*
 * Gives appenders a settable priority threshold that decides which event priorities they accept.
 */
package net.belvotia.logging.muffero.appender;

import net.belvotia.logging.muffero.Priority;

public abstract class AbstractAppender implements Appender {
	private Priority priority;

	public Priority getPriority() {
		return priority;
	}

	/**
	 * Returns this so setup calls can be chained. Passing null removes the threshold.
	 */
	public AbstractAppender setPriority(final Priority priority) {
		this.priority = priority;
		return this;
	}

	@Override
	public boolean isPriorityEnabled(final Priority p) {
		// no threshold configured means every priority is enabled
		return priority == null || p.isAsCriticalOrMoreThan(priority);
	}
}
