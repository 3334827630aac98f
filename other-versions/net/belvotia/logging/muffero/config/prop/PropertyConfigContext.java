/*
 * Resolves appenders and layouts for one configuration run. loadAppender and loadLayout first try
 * a short name defined in the root config under muffero.appender or muffero.layout, and cache each
 * built object so that repeated references share one instance. Any other name is taken as a class
 * name. loadObjectWithConfigPrefix narrows the config to the keys under a prefix, asks the loaders
 * in list order, and falls back to reflective construction.
 */
package net.belvotia.logging.muffero.config.prop;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.belvotia.logging.muffero.LoggingException;
import net.belvotia.logging.muffero.appender.Appender;
import net.belvotia.logging.muffero.layout.Layout;

public final class PropertyConfigContext {
	private final List<PropertyObjectLoader> loaders;
	private final Map<String, String> rootConfig;
	private final List<NamedObjectCache<?>> namedObjectCaches = new LinkedList<NamedObjectCache<?>>();
	
	PropertyConfigContext(List<PropertyObjectLoader> loaders, Map<String, String> config) {
		this.loaders = loaders;
		rootConfig = config;
		registerNamedObjectCache(Appender.class, "muffero.appender");
		registerNamedObjectCache(Layout.class, "muffero.layout");
	}

	public <T> void registerNamedObjectCache(Class<T> type, String configPrefix) {
		namedObjectCaches.add(new NamedObjectCache<T>(configPrefix, type));
	}
	
	@SuppressWarnings("unchecked")
	private <T> NamedObjectCache<T> getNamedObjectCache(Class<T> type) {
		for (NamedObjectCache<?> c : namedObjectCaches) {
			// Class objects are compared by identity, so a cache for Appender does not serve a
			// request for a subtype, and if two caches share a type the earlier one wins.
			if (c.getType() == type) {
				return (NamedObjectCache<T>)c;
			}
		}
		return null;
	}
	
	private <T> T loadNameableObject(Class<T> objectType, String name, String configPrefix, Map<String, String> config) throws LoggingException {
		NamedObjectCache<T> cache = getNamedObjectCache(objectType);
		if (cache != null) {
			T retv = cache.loadNamedObject(name);
			if (retv != null) {
				return retv;
			}
		}
		// Reached for dotted names, for names missing from the root config, and for types without
		// a cache.
		return loadObjectWithConfigPrefix(name, objectType, configPrefix, config);
	}

	public Appender loadAppender(String name, String configPrefix, Map<String, String> config) throws LoggingException {
		return loadNameableObject(Appender.class, name, configPrefix, config);
	}

	public Layout loadLayout(String name, String configPrefix, Map<String, String> config) throws LoggingException {
		return loadNameableObject(Layout.class, name, configPrefix, config);
	}

	public <T> T loadObjectWithConfigPrefix(String className, Class<T> typeClass, String configPrefix, Map<String,String> config) throws LoggingException {
		// For example, the prefix "layout." turns {layout=X, layout.pattern=%m} into {pattern=%m}.
		// Keys without the prefix, including "layout" itself, are dropped.
		Map<String,String> resultConfig = new TreeMap<String,String>();
		for (Map.Entry<String, String> e : config.entrySet()) {
			if (e.getKey().startsWith(configPrefix)) {
				resultConfig.put(e.getKey().substring(configPrefix.length()), e.getValue());
			}
		}
		for (PropertyObjectLoader loader : loaders) {
			if (loader.canLoad(className, typeClass)) {
				return loader.loadObject(className, typeClass, resultConfig, this);
			}
		}
		// This fallback runs when no loader claims the class. The class must be assignable to the
		// requested type and have an accessible no-argument constructor, and the filtered
		// configuration is not applied to the new object.
		try {
			Class<?> c = Class.forName(className);
			if (!typeClass.isAssignableFrom(c)) {
				throw new LoggingException("Requested class \"" + className
						+ "\" does not implement \"" + typeClass.getName()
						+ "\"");
			}
			@SuppressWarnings("unchecked")
			Class<? extends T> ctc = (Class<? extends T>)c;
			try {
				return ctc.newInstance();
			} catch (IllegalAccessException e) {
				throw new LoggingException("Error instantiating object "
						+ className, e);
			} catch (InstantiationException e) {
				throw new LoggingException("Error instantiating object "
						+ className, e);
			} catch (ExceptionInInitializerError e) {
				throw new LoggingException("Error instantiating object "
						+ className, e);
			}
		} catch (ClassNotFoundException e) {
			throw new LoggingException(e);
		}
	}
	
	private class NamedObjectCache<T>  {
		private final String namedConfigPrefix;
		private final Class<T> type;
		private final Map<String, T> cache = new TreeMap<String, T>();
		
		public NamedObjectCache(String namedConfigPrefix, Class<T> type) {
			this.namedConfigPrefix = namedConfigPrefix;
			this.type = type;
		}
		
		public Class<T> getType() {
			return type;
		}
		
		public T loadNamedObject(String name) throws LoggingException {
			// A dotted name is treated as a class name, so returning null sends it to class-name
			// loading.
			if (name.contains(".")) {
				return null;
			}
			if (cache.containsKey(name)) {
				return cache.get(name);
			}
			// For example, the name "file" under muffero.appender reads the class from
			// muffero.appender.file and its settings from keys starting with
			// muffero.appender.file. These are always taken from the root config.
			String configKey = namedConfigPrefix + "." + name;
			String className = rootConfig.get(configKey);
			if (className == null) {
				return null;
			}
			T retv = loadObjectWithConfigPrefix(className, type, configKey + ".", rootConfig);
			// Only successful loads are cached, because a failure throws before this line and the
			// next lookup retries.
			cache.put(name, retv);
			return retv;
		}
	}
}
