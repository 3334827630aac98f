package net.belvotia.logging.muffero.filter;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.Priority;

/**
 * A filter either passes work on through the given chain or stops it. isPriorityEnabled and
 * doFilter must agree so skipped events are never partly built.
 */
public interface Filter
{

    /**
     * Checks if the given priority is enabled by this and subsequents
     * filters. <br>
     * Implementations must ensure that this is always false if their own
     * backing condition returns false.
     * 
     * @see FilterChain
     * @param priority
     * @param chain next FilterChain
     * @return false if priority not enabled
     */
    public boolean isPriorityEnabled(Priority priority, FilterChain chain);

    /**
     * Filter and pass or discard the upcoming {@link LogEvent}. Must ensure that
     * for any implementation {@link #isPriorityEnabled(Priority, FilterChain)} for an
     * event is true!
     * 
     * @param event to filter
     * @param chain next FilterChain
     */
    public void doFilter(LogEvent event, FilterChain chain);

}
