package net.belvotia.logging.muffero.filter;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.Priority;

/**
 * The rest of a chain from one point on. Each call runs the remaining filters and ends at the
 * appender.
 */
public interface FilterChain
{

    /**
     * 
     * Checks if the given priority is enabled by the subsequents filters.
     * 
     * @param priority
     * @return true if the subsequent filters enable this priority
     */
    public boolean isPriorityEnabled(Priority priority);

    /**
     * Filter and pass or discard the upcoming {@link LogEvent}.
     * 
     * @param event to filter
     */
    public void doFilter(LogEvent event);

}
