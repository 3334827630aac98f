/*
 * Base for configurators. Subclasses build appenders in configure and attach them with
 * addAppender, which records each logger and appender pair so that deconfigure can detach exactly
 * those pairs. Both methods lock on the same instance.
 */
package net.belvotia.logging.muffero.config;

import java.util.LinkedList;
import java.util.List;

import net.belvotia.logging.muffero.Logger;
import net.belvotia.logging.muffero.LoggingException;
import net.belvotia.logging.muffero.appender.Appender;

/**
 * abstract configurator class. use this base class to implement new
 * configurator classes.
 */
public abstract class Configurator {
	/**
	 * Keeps the logger an appender was attached to, so removal targets that logger and no other.
	 */
	private static class ConfiguredAppender {
		private final Appender appender;
		private final Logger logger;

		public ConfiguredAppender(Appender appender, Logger logger) {
			this.appender = appender;
			this.logger = logger;
		}

		public Appender getAppender() {
			return appender;
		}

		public Logger getLogger() {
			return logger;
		}
	}

	private final List<ConfiguredAppender> configuredAppenders = new LinkedList<ConfiguredAppender>();

	protected synchronized void addAppender(Logger logger, Appender appender) {
		logger.addAppender(appender);
		configuredAppenders.add(new ConfiguredAppender(appender, logger));
	}

	public abstract void configure() throws LoggingException;

	public synchronized void deconfigure() {
		for (ConfiguredAppender cl : configuredAppenders) {
			cl.getLogger().removeAppender(cl.getAppender());
		}
		// Clearing after removal makes a second deconfigure call a no-op until new appenders are
		// added.
		configuredAppenders.clear();
	}
}
