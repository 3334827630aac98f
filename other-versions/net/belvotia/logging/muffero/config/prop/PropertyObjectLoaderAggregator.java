/*
 * Loads objects from property configuration by asking each registered loader in turn, in the order
 * added. The first loader whose canLoad accepts the class name and type does the loading.
 */
package net.belvotia.logging.muffero.config.prop;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.belvotia.logging.muffero.LoggingException;

public class PropertyObjectLoaderAggregator
    implements PropertyObjectLoader
{

    /**
     * Order matters: when several loaders accept the same class name and type, the one added
     * earliest wins.
     */
    private final List<PropertyObjectLoader> loaders = new LinkedList<PropertyObjectLoader>();

    public void addLoader(PropertyObjectLoader loader)
    {
        loaders.add(loader);
    }
    
    public boolean canLoad(String className, Class<?> c)
    {
        for (PropertyObjectLoader l : loaders)
        {
            if (l.canLoad(className, c)) return true;
        }
        return false;
    }
    
    public <T> T loadObject(String className, Class<T> c, Map<String, String> configuration, PropertyConfigContext ctx)
        throws LoggingException
    {
        for (PropertyObjectLoader l : loaders)
        {
            if (l.canLoad(className, c)) return l.loadObject(className, c, configuration, ctx);
        }
        // Reached when no loader accepts, including when none were added.
        throw new LoggingException("Unable to load object type=" + c.getName() + ", class=" + className);
    }

}
