/*
 * Passes events to the wrapped appender only while the current NDC contains the required key,
 * checking it again on every call. A priority is enabled only if the key is present and the
 * wrapped appender also enables it, and shutdown is always passed through.
 */
package net.belvotia.logging.muffero.appender.filter;

import net.belvotia.logging.muffero.LogEvent;
import net.belvotia.logging.muffero.NDC;
import net.belvotia.logging.muffero.Priority;
import net.belvotia.logging.muffero.appender.Appender;

public class NDCFilteredAppender implements Appender {
    private final Appender wrappedAppender;
    private final String requiredKey;
    
    public NDCFilteredAppender(Appender wrappedAppender, String requiredKey) {
        this.wrappedAppender = wrappedAppender;
        this.requiredKey = requiredKey;
    }

    public boolean isPriorityEnabled(Priority priority) {
        if(NDC.contains(requiredKey)) {
            return wrappedAppender.isPriorityEnabled(priority);
        } else {
            return false;
        }
    }
    
    public void append(LogEvent event) {
        // The key is checked again here rather than relying on an earlier priority check.
        if(NDC.contains(requiredKey)) {
            wrappedAppender.append(event);
        }
    }
    
    public void shutdown() {
        wrappedAppender.shutdown();
    }
}
