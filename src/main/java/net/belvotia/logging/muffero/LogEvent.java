/*
 * Holds one immutable log record: logger name, priority, message, optional throwable, timestamp,
 * thread identity and the call stack from the logging call site outward. The public constructor
 * reads time, thread and stack from the calling thread and trims the stack with getIndexOfCaller.
 * Each set method builds a new event through the private constructor and leaves the receiver
 * unchanged. Copies share one stack array, which no method here writes to, and getStackTrace hands
 * out only a clone.
 */
package net.belvotia.logging.muffero;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

public class LogEvent implements Serializable {

    /**
     * Changing this value makes events serialized under the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2L;
    private final String loggerName;
    private final Priority priority;
    private final String message;
    private final Throwable throwable;
    private final long time;
    private final String threadName;
    private final long threadId;
    /**
     * Starts at the first frame after the logging class's frames, or is the full untrimmed stack
     * when that class is not found.
     */
    private final StackTraceElement[] stackTrace;

    private LogEvent(String loggerName, Priority priority, String message, Throwable throwable, long time, String threadName, long threadId, StackTraceElement[] stackTrace) {
        this.loggerName = loggerName;
        this.priority = priority;
        this.message = message;
        this.throwable = throwable;
        this.time = time;
        this.threadName = threadName;
        this.threadId = threadId;
        this.stackTrace = stackTrace;
    }

    /**
     * fqcn names the logging class whose frames mark where the stack is cut. Example: frames of
     * classes [Thread, LogEvent, Logger, Logger, App] with fqcn Logger give index 4, so the stored
     * stack holds 5 - 4 = 1 frame, App's.
     */
    public LogEvent(String fqcn, String loggerName, Priority priority, String message, Throwable throwable) {
        this.loggerName = loggerName;
        this.priority = priority;
        this.message = message;
        this.throwable = throwable;
        this.time = (new Date()).getTime();
        this.threadName = Thread.currentThread().getName();
        this.threadId = Thread.currentThread().getId();
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        int idx = getIndexOfCaller(fqcn, st);
        if (idx < 0) {
            this.stackTrace = st;
        } else {
            this.stackTrace = new StackTraceElement[st.length - idx];
            for (int i = 0; i < this.stackTrace.length; i++) {
                this.stackTrace[i] = st[i + idx];
            }
        }
    }

    /**
     * Skips frames until the first one of class fqcn, then moves past that contiguous run and
     * returns the index just after it. Returns -1 when no frame has that class or the run reaches
     * the bottom of the stack; only the first run is considered.
     */
    private static int getIndexOfCaller(final String fqcn, StackTraceElement[] st) {
        for (int i = 0; i < st.length; i++) {
            if (st[i].getClassName().equals(fqcn)) {
                for (; i < st.length; i++) {
                    if (!st[i].getClassName().equals(fqcn)) {
                        return i;
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    public String getLoggerName() {
        return loggerName;
    }

    /**
     * Like every set method here, returns a changed copy, so callers must keep the return value.
     */
    public LogEvent setLoggerName(String loggerName) {
        return new LogEvent(loggerName, priority, message, throwable, time, threadName, threadId, stackTrace);
    }

    public Priority getPriority() {
        return priority;
    }

    public LogEvent setPriority(Priority priority) {
        return new LogEvent(loggerName, priority, message, throwable, time, threadName, threadId, stackTrace);
    }

    public String getMessage() {
        return message;
    }

    public LogEvent setMessage(String message) {
        return new LogEvent(loggerName, priority, message, throwable, time, threadName, threadId, stackTrace);
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public LogEvent setThrowable(Throwable throwable) {
        return new LogEvent(loggerName, priority, message, throwable, time, threadName, threadId, stackTrace);
    }

    public long getTime() {
        return time;
    }

    public LogEvent setTime(long time) {
        return new LogEvent(loggerName, priority, message, throwable, time, threadName, threadId, stackTrace);
    }

    public Date getDate() {
        return new Date(time);
    }

    /**
     * Only the millisecond value is kept; a null date throws NullPointerException.
     */
    public LogEvent setDate(Date date) {
        return new LogEvent(loggerName, priority, message, throwable, date.getTime(), threadName, threadId, stackTrace);
    }

    public String getThreadName() {
        return threadName;
    }

    public long getThreadId() {
        return threadId;
    }

    /**
     * Name and id are read from the given thread at this moment.
     */
    public LogEvent setThread(Thread thread) {
        return new LogEvent(loggerName, priority, message, throwable, time, thread.getName(), thread.getId(), stackTrace);
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace.clone();
    }

    /**
     * Cloned on the way in, so later writes to the caller's array do not reach the event.
     */
    public LogEvent setStackTrace(StackTraceElement[] stackTrace) {
        return new LogEvent(loggerName, priority, message, throwable, time, threadName, threadId, stackTrace.clone());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain LogEvent.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LogEvent other = (LogEvent) obj;
        if ((this.loggerName == null) ? (other.loggerName != null) : !this.loggerName.equals(other.loggerName)) {
            return false;
        }
        if (this.priority != other.priority) {
            return false;
        }
        if ((this.message == null) ? (other.message != null) : !this.message.equals(other.message)) {
            return false;
        }
        // Matches when identical or equal by the throwable's own equals, which Throwable itself
        // does not override.
        if (this.throwable != other.throwable && (this.throwable == null || !this.throwable.equals(other.throwable))) {
            return false;
        }
        if (this.time != other.time) {
            return false;
        }
        if ((this.threadName == null) ? (other.threadName != null) : !this.threadName.equals(other.threadName)) {
            return false;
        }
        if (this.threadId != other.threadId) {
            return false;
        }
        // Compares frames element by element, so two separately captured identical stacks match.
        if (!Arrays.deepEquals(this.stackTrace, other.stackTrace)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 47 * hash + (this.loggerName != null ? this.loggerName.hashCode() : 0);
        hash = 47 * hash + (this.priority != null ? this.priority.hashCode() : 0);
        hash = 47 * hash + (this.message != null ? this.message.hashCode() : 0);
        hash = 47 * hash + (this.throwable != null ? this.throwable.hashCode() : 0);
        // Folds the 64-bit time into an int the way Long.hashCode does; threadId is folded the
        // same way below.
        hash = 47 * hash + (int) (this.time ^ (this.time >>> 32));
        hash = 47 * hash + (this.threadName != null ? this.threadName.hashCode() : 0);
        hash = 47 * hash + (int) (this.threadId ^ (this.threadId >>> 32));
        hash = 47 * hash + Arrays.deepHashCode(this.stackTrace);
        return hash;
    }
}
