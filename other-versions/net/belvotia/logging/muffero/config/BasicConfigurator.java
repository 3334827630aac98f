/*
 * Sets up console logging on the root logger. configure wraps a ConsoleAppender with a fixed
 * pattern layout in a PriorityFilteredAppender, and registers it through the base class so that
 * deconfigure can remove it again.
 */
package net.belvotia.logging.muffero.config;

import net.belvotia.logging.muffero.LoggerFactory;
import net.belvotia.logging.muffero.LoggingException;
import net.belvotia.logging.muffero.Priority;
import net.belvotia.logging.muffero.appender.ConsoleAppender;
import net.belvotia.logging.muffero.appender.filter.PriorityFilteredAppender;
import net.belvotia.logging.muffero.layout.Layout;
import net.belvotia.logging.muffero.layout.PatternLayout;

public class BasicConfigurator extends Configurator {
	private final Priority priority;
	private final Layout layout;
	
	public BasicConfigurator() {
		// Without an argument, INFO is the filter priority.
		this(Priority.INFO);
	}

	public BasicConfigurator(Priority priority) {
		this.priority = priority;
		layout = new PatternLayout("%d [%thread] %-5priority %logger %mdc - %msg%n%ex");
	}
	
	@Override
	public void configure() throws LoggingException {
		addAppender(LoggerFactory.getRootLogger(), 
				new PriorityFilteredAppender(new ConsoleAppender(layout), priority));
	}
}
