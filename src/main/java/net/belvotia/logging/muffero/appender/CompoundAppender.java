/*
 * Fans each call out to its child appenders, held in a copy-on-write list so that adding or
 * removing one during a logging call does not disturb an iteration already under way.
 */
package net.belvotia.logging.muffero.appender;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.Priority;

/**
 * Wrap a number of other appenders.
 */
public class CompoundAppender implements Appender {
	private final List<Appender> appenders = new CopyOnWriteArrayList<Appender>();

	public void addAppender(Appender appender) {
		appenders.add(appender);
	}

	public void removeAppender(Appender appender) {
		appenders.remove(appender);
		// The appender is shut down even when it was not in the list.
		appender.shutdown();
	}
	
	public List<Appender> getAppenders() {
		return Collections.unmodifiableList(appenders);
	}

	public boolean isPriorityEnabled(Priority priority) {
		for(Appender appender : appenders) {
			if(appender.isPriorityEnabled(priority)) {
				return true;
			}
		}
		return false;
	}

	public void append(LogEvent event) {
		for(Appender appender : appenders) {
			appender.append(event);
		}
	}

	public void shutdown() {
		for(Appender appender : appenders) {
			appender.shutdown();
		}
	}
}
