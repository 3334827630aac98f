/*
 * Gates events on a minimum priority before the wrapped appender is consulted, and the wrapped
 * appender can still narrow the result further.
 */
package net.belvotia.logging.muffero.appender.filter;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.Priority;
import net.belvotia.logging.muffero.appender.Appender;

/**
 * Wraps an appender, only sending messages of at least the required {@link Priority}.
 */
public class PriorityFilteredAppender implements Appender {
    private final Appender wrappedAppender;
    private final Priority minimumPriority;
    
    public PriorityFilteredAppender(Appender wrappedAppender, Priority minimumPriority) {
        this.wrappedAppender = wrappedAppender;
        this.minimumPriority = minimumPriority;
    }

    public void append(LogEvent event) {
        // An event at exactly the minimum passes, since only priorities strictly less critical are
        // dropped; the wrapped appender's own isPriorityEnabled is not consulted here.
        if(!event.getPriority().isLessCriticalThan(minimumPriority)) {
            wrappedAppender.append(event);
        }
    }
    
    public boolean isPriorityEnabled(Priority priority) {
        // Less critical priorities are refused without asking the wrapped appender.
        if(priority.isLessCriticalThan(minimumPriority)) {
            return false;
        } else {
            return wrappedAppender.isPriorityEnabled(priority);
        }
    }
    
    public void shutdown() {
        wrappedAppender.shutdown();
    }
}
