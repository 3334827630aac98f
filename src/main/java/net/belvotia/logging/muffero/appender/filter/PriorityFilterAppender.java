package net.belvotia.logging.muffero.appender.filter;

import net.belvotia.logging.muffero.Appender;
import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.Priority;

/**
 * An Appender that prevents events below a certain level from being published
 * in a delegate Appender. Any Appender can be used as a delegate.
 * 
 */
public class PriorityFilterAppender implements Appender {

    private final Appender appender;
    private final Priority priorityThreshold;

    public PriorityFilterAppender(Appender appender, Priority priorityThreshold) {
        this.appender = appender;
        this.priorityThreshold = priorityThreshold;
    }

    @Override
    public void append(LogEvent event) {
        // Events at the threshold or more critical pass; less critical ones are dropped. A null
        // event priority throws unless the threshold is null.
        if (event.getPriority() == this.priorityThreshold || event.getPriority().isMoreCriticalThan(this.priorityThreshold)) {
            this.appender.append(event);
        }
    }

    /**
     * Applies the same rule as append(), but delivers nothing.
     */
    public boolean isLevelEnabled(Priority p) {
        if (p == this.priorityThreshold || p.isMoreCriticalThan(this.priorityThreshold)) {
            return true;
        }
        return false;
    }

    /**
     * Shutting the wrapper also shuts the wrapped appender.
     */
    @Override
    public void shutdown() {
        this.appender.shutdown();
    }
}
