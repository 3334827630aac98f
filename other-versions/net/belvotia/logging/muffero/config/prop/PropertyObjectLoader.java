package net.belvotia.logging.muffero.config.prop;

import java.util.Map;

import net.belvotia.logging.muffero.LoggingException;

/**
 * This interface is intended to be used to load all objects that should be
 * loaded by the {@link PropertyConfigurator}. This is always done in the
 * context (of the runtime) of a {@link PropertyConfigurator} and thus the same
 * {@link PropertyObjectLoader} instance can be reused for multiple
 * configurations as long as the loader is not dependent on some private field
 * (exceptions: caching with given {@link PropertyConfigContext}).
 */
public interface PropertyObjectLoader {
	/**
	 * Indicates whether some combination of parameters is acceptable or not.
	 * 
	 * @param className The name of the class to load
	 * @param c The class object of the expected return value
	 * @return The result of the compatibility check as defined by the interface.
	 */
	boolean canLoad(String className, Class<?> c);
	
	/**
	 * This method requests the loading of some object. The returned object is
	 * expected to be compatible to the given class (for details, refer to
	 * {@link #canLoad(String, Class)}) and have the required configuration
	 * applied if necessary. If the object cannot be loaded, a
	 * {@link LoggingException} is thrown.
	 * 
	 * @param className The name of the class to load
	 * @param c The class object of the expected return value
	 * @param configuration The configuration to apply
	 * @param ctx The context used to load nested objects
	 * @return An instance of a given object as expected
	 */
	<T> T loadObject(String className, Class<T> c,
			Map<String, String> configuration, PropertyConfigContext ctx) throws LoggingException;
}
