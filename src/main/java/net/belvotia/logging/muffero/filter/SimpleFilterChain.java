/*
 * Builds a linked chain from a filter list, one node per filter, ending in an
 * AppenderOutputFilterChain for the appender. Each node hands its filter the next node, so a
 * filter continues the chain by calling the chain it receives and stops it by not calling it.
 */
package net.belvotia.logging.muffero.filter;

import java.util.List;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.Priority;
import net.belvotia.logging.muffero.appender.Appender;

public class SimpleFilterChain
    implements FilterChain
{
    private final Filter filter;
    
    private final FilterChain next;
    
    public SimpleFilterChain(Appender appender, List<Filter> filters)
    {
        this(appender, filters, 0);
    }
    
    private SimpleFilterChain(Appender appender, List<Filter> filters, int index)
    {
        // Only an empty list reaches this branch, since recursion stops at the last index; a
        // pass-through filter keeps events flowing to the appender.
        if (index == filters.size())
        {
            filter = new Filter()
            {
                @Override
                public boolean isPriorityEnabled(Priority priority, FilterChain chain)
                {
                    return chain.isPriorityEnabled(priority);
                }

                @Override
                public void doFilter(LogEvent event, FilterChain chain)
                {
                    chain.doFilter(event);
                }
                
            };
            next = new AppenderOutputFilterChain(appender);
        }
        else if (index == filters.size() - 1)
        {
            // With two filters, node 0 holds filter 0 and points to node 1, and node 1 holds
            // filter 1 and points straight to the appender output.
            filter = filters.get(index);
            next = new AppenderOutputFilterChain(appender);
        }
        else
        {
            filter = filters.get(index);
            // The whole chain is built in the constructor, so list changes made after construction
            // are not seen.
            next = new SimpleFilterChain(appender, filters, index + 1);
        }
    }
    
    public void doFilter(LogEvent event)
    {
        filter.doFilter(event, next);
    }

    public boolean isPriorityEnabled(Priority priority)
    {
        return filter.isPriorityEnabled(priority, next);
    }
}
