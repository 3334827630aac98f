/*
 * Final link of a filter chain: it enables every priority and hands each event straight to the
 * appender, so all filtering must happen in earlier links.
 */
package net.belvotia.logging.muffero.filter;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.Priority;
import net.belvotia.logging.muffero.appender.Appender;

public class AppenderOutputFilterChain
    implements FilterChain
{
    private final Appender appender;
    
    public AppenderOutputFilterChain(Appender appender)
    {
        this.appender = appender;
    }
    
    public boolean isPriorityEnabled(Priority priority)
    {
        // Always true, so the preceding filters alone decide whether a priority is enabled.
        return true;
    }
    
    public void doFilter(LogEvent event)
    {
        appender.append(event);
    }

}
