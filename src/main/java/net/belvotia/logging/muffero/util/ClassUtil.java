/*
 * Reports whether a class equals a given type or directly lists it, walking up the superclass
 * chain.
 */
package net.belvotia.logging.muffero.util;

public class ClassUtil {

    private ClassUtil() {
    }

    public static boolean classImplements(Class implementor, Class iface) {
        Class c = implementor;
        while(c != null) {
            if(c == iface) {
                return true;
            }
            // Only directly declared interfaces are compared, so one inherited through another
            // interface returns false.
            for(Class i : c.getInterfaces()) {
                if(i == iface) {
                    return true;
                }
            }
            c = c.getSuperclass();
        }
        return false;
    }
}
