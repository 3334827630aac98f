/*
 * Rejects priorities and discards events less critical than a fixed threshold; equal or more
 * critical ones continue to the next chain link.
 */
package net.belvotia.logging.muffero.filter;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.Priority;

public class PriorityFilter
    implements Filter
{
    private final Priority priority;
    
    public PriorityFilter(Priority priority)
    {
        this.priority = priority;
    }
    
    public boolean isPriorityEnabled(Priority priority, FilterChain chain)
    {
        // The parameter shadows the field: this.priority is the threshold, and the bare name is
        // the priority being queried.
        if (priority.isLessCriticalThan(this.priority)) return false;
        return chain.isPriorityEnabled(priority);
    }
    
    public void doFilter(LogEvent event, FilterChain chain)
    {
        if (event.getPriority().isLessCriticalThan(this.priority)) return;
        chain.doFilter(event);
    }

}
