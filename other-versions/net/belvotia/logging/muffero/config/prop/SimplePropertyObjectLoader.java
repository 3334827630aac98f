package net.belvotia.logging.muffero.config.prop;

import java.util.Map;

import net.belvotia.logging.muffero.LoggingException;

/**
 * This class provides an implementation of the {@link PropertyObjectLoader}
 * interface which shall make writing a new the loaders easier. It implements
 * the {@link #canLoad(String, Class)} and uses the method
 * {@link #load(Map, PropertyConfigContext)} method to create the object.
 *
 * @param <T> The type of object created by this loader
 */
public abstract class SimplePropertyObjectLoader<T> implements PropertyObjectLoader {
	private final Class<T> objectClass;
	
	public SimplePropertyObjectLoader(Class<T> objectClass) {
		this.objectClass = objectClass;
	}
	
	/**
	 * Accepts only the exact class name of objectClass, and only when the requested type is
	 * objectClass or one of its supertypes. Subclass names are not matched.
	 */
	public final boolean canLoad(String className, Class<?> c) {
		if (objectClass.getName().equals(className) && c.isAssignableFrom(objectClass)) {
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public final <T> T loadObject(String className, Class<T> c, Map<String, String> configuration, PropertyConfigContext ctx) throws LoggingException {
		if (!canLoad(className, c)) {
			throw new LoggingException("Unable to load object type=" + c.getName() + ", class=" + className);
		}
		return (T)load(configuration, ctx);
	}
	
	public abstract T load(Map<String, String> configuration, PropertyConfigContext ctx) throws LoggingException;
}
