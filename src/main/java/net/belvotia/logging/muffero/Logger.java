package net.belvotia.logging.muffero;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.AbstractLogger;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The slf4j Logger of this library: asks and logs through the LoggerConfig of its name in the
 * current LoggerContext.
 */
public class Logger extends LegacyAbstractLogger {

    private static final long serialVersionUID = 1L;

    Logger(String name) {
        this.name = name;
    }

    private boolean isPriorityEnabled(Priority priority) {
        return LoggerContext.get().getLoggerConfig(name).isPriorityEnabled(priority);
    }

    @Override
    public boolean isTraceEnabled() {
        return isPriorityEnabled(Priority.TRACE);
    }

    @Override
    public boolean isDebugEnabled() {
        return isPriorityEnabled(Priority.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return isPriorityEnabled(Priority.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return isPriorityEnabled(Priority.WARNING);
    }

    @Override
    public boolean isErrorEnabled() {
        return isPriorityEnabled(Priority.ERROR);
    }

    /**
     * The logging methods the caller calls are AbstractLogger's, so the event's stack trace is cut
     * after that class's frames.
     */
    @Override
    protected String getFullyQualifiedCallerName() {
        return AbstractLogger.class.getName();
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern, Object[] arguments,
            Throwable throwable) {
        Priority priority = level == Level.WARN ? Priority.WARNING : Priority.valueOf(level.name());
        LoggerContext.get().getLoggerConfig(name).log(new LogEvent(getFullyQualifiedCallerName(), name, priority,
                MessageFormatter.basicArrayFormat(messagePattern, arguments), throwable));
    }
}
