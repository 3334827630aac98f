/*
 * Passes priority checks and events down the chain only while NDC.contains reports the configured
 * key; otherwise checks return false and events are dropped.
 */
package net.belvotia.logging.muffero.filter;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.NDC;
import net.belvotia.logging.muffero.Priority;

public class NDCFilter
    implements Filter
{
    private String key;
    
    public NDCFilter(String key)
    {
        this.key = key;
    }
    
    public boolean isPriorityEnabled(Priority priority, FilterChain chain)
    {
        // The key is checked on each call, so the result can differ between a priority check and a
        // later doFilter.
        if (NDC.contains(key)) return chain.isPriorityEnabled(priority);
        return false;
    }

    public void doFilter(LogEvent event, FilterChain chain)
    {
        if (NDC.contains(key)) chain.doFilter(event);
    }

}
