/*
 * Configures loggers from a flat string map or from Properties. The constructor trims keys and
 * values and expands ${key} references between entries. configure then loads the extra loader
 * classes listed under muffero.loaders and builds a PropertyConfigContext over the loaders and the
 * map. It attaches appenders to each muffero.logger.<name> entry in sorted key order, then to
 * muffero.rootLogger. Every appender goes through addAppender, so deconfigure can detach it.
 */
package net.belvotia.logging.muffero.config.prop;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.belvotia.logging.muffero.Logger;
import net.belvotia.logging.muffero.LoggerFactory;
import net.belvotia.logging.muffero.LoggingException;
import net.belvotia.logging.muffero.appender.Appender;
import net.belvotia.logging.muffero.config.Configurator;

public class PropertyConfigurator extends Configurator {
	private final List<PropertyObjectLoader> loaders = new LinkedList<PropertyObjectLoader>();
	private final Map<String, String> config = new TreeMap<String, String>();

	public PropertyConfigurator(Properties properties) {
		this(propertiesToMap(properties));
	}

	private static Map<String,String> propertiesToMap(Properties properties) {
		Map<String, String> config = new TreeMap<String, String>();
		for (Map.Entry<Object, Object> e : properties.entrySet()) {
			Object key = e.getKey();
			Object value = e.getValue();
			if (key == null || value == null) {
				continue;
			}
			config.put(key.toString(), value.toString());
		}
		return config;
	}

	public PropertyConfigurator(Map<String, String> config) {
		// The default loader is first in the list, so for the built-in class names it takes
		// precedence over loaders added later.
		loaders.add(new DefaultPropertyObjectLoader());
		for (Map.Entry<String, String> e : config.entrySet()) {
			this.config.put(e.getKey().trim(), e.getValue().trim());
		}
		// Each key's value replaces ${key} in every other value, and keys are visited in sorted
		// order. For example, dir=/var/log and muffero.appender.f.file=${dir}/app.log give
		// /var/log/app.log, while a value never replaces a reference to its own key.
		for (Map.Entry<String, String> e : this.config.entrySet()) {
			for (Map.Entry<String, String> e2 : this.config.entrySet()) {
				if (!e2.getKey().equals(e.getKey())) {
					e2.setValue(e2.getValue().replace("${" + e.getKey() + "}", e.getValue()));
				}
			}
		}
	}

	public void addObjectLoader(PropertyObjectLoader loader) {
		loaders.add(loader);
	}

	@Override
	public void configure() throws LoggingException {
		// muffero.loaders is a comma-separated list of class names, each trimmed. For example,
		// "a.L1, a.L2" adds L1 and then L2 after the loaders already present.
		String loaderList = config.get("muffero.loaders");
		while (loaderList != null) {
			int idx = loaderList.indexOf(",");
			String loaderClassName;
			if (idx < 0) {
				loaderClassName = loaderList.trim();
				loaderList = null;
			} else {
				loaderClassName = loaderList.substring(0, idx).trim();
				loaderList = loaderList.substring(idx + 1).trim();
			}
			try {
				// Each class must implement PropertyObjectLoader and have an accessible
				// no-argument constructor, and any failure aborts configure before any logger is
				// touched.
				Class<?> c = Class.forName(loaderClassName);
				if (!PropertyObjectLoader.class.isAssignableFrom(c)) {
					throw new LoggingException("Class \"" + c.getName()
							+ "\" does not implement class \""
							+ PropertyObjectLoader.class.getName() + "\"");
				}
				try {
					@SuppressWarnings("unchecked")
					PropertyObjectLoader l = ((Class<? extends PropertyObjectLoader>) c).newInstance();
					loaders.add(l);
				} catch (IllegalAccessException e) {
					throw new LoggingException(
							"Error instantiating object loader "
									+ loaderClassName, e);
				} catch (InstantiationException e) {
					throw new LoggingException(
							"Error instantiating object loader "
									+ loaderClassName, e);
				} catch (ExceptionInInitializerError e) {
					throw new LoggingException(
							"Error instantiating object loader "
									+ loaderClassName, e);
				}
			} catch (ClassNotFoundException e) {
				throw new LoggingException(
						"Unable to load object loader class: " + loaderClassName, e);
			}
		}
		
		// The context is built only after the loader list is complete. Because each configure call
		// creates a new context, named appenders and layouts are shared only within one run.
		PropertyConfigContext ctx = new PropertyConfigContext(loaders, config);
		
		for (Map.Entry<String, String> configEntry : config.entrySet()) {
			String prefix = "muffero.logger.";
			String key = configEntry.getKey();
			// The length check skips the bare key muffero.logger., which names no logger.
			if (key.startsWith(prefix) && key.length() > prefix.length()) {
				String loggerName = key.substring(prefix.length());
				loadLoggerConfig(LoggerFactory.getLogger(loggerName), configEntry.getValue(), ctx);
			}
		}
		
		String rootLoggerConfig = config.get("muffero.rootLogger");
		if (rootLoggerConfig != null) {
			loadLoggerConfig(LoggerFactory.getRootLogger(), rootLoggerConfig, ctx);
		}
	}
	
	private void loadLoggerConfig(Logger logger, String configuration, PropertyConfigContext ctx) throws LoggingException {
		// Parts are split on commas, and blank parts are skipped. NOINHERIT turns off inheritance
		// of parent appenders, and any other part names an appender. For example, "NOINHERIT,
		// file" disables inheritance and attaches the appender named file.
		String[] parts = configuration.split(",");
		for (String part : parts) {
			part = part.trim();
			if (part.isEmpty()) {
				continue;
			}
			if (part.equals("NOINHERIT")) {
				logger.setInheritParentAppenders(false);
				continue;
			}
			Appender appender = ctx.loadAppender(part, "INVALID", config);
			addAppender(logger, appender);
		}
	}

	
}
