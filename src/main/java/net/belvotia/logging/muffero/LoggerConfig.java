/*
 * Forms one node of a tree of logging settings: an optional own priority, a list of appenders and
 * a link to a parent node. A node with no parent is a root; it starts at INFO, does not inherit,
 * and its priority may not be set to null. log filters an event by this node's effective priority,
 * then walks up the chain handing it to each appender that accepts its priority, stopping at a
 * node that does not inherit. Each node guards its fields with its own read-write lock, taken
 * child first, then parent.
 */
package net.belvotia.logging.muffero;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.belvotia.logging.muffero.appender.Appender;

/**
 * Something that configures loggers. Is thread-safe.
 */
public class LoggerConfig {

    /**
     * null means use the parent's priority, as resolved by getEffectivePriority.
     */
    private Priority priority = null;
    /**
     * When true, events and enablement checks continue to the parent after this node's appenders.
     */
    private boolean inheritFromParent = true;
    private LoggerConfig parent;
    private final Collection<Appender> appenders = new LinkedList<Appender>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public LoggerConfig(LoggerConfig parent) {
        this.parent = parent;
        if (parent == null) {
            this.inheritFromParent = false;
            this.priority = Priority.INFO;
        }
    }

    public LoggerConfig addAppender(Appender appender) {
        lock.writeLock().lock();
        try {
            appenders.add(appender);
            return this;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void removeAppender(Appender appender) {
        lock.writeLock().lock();
        try {
            // The appender is shut down only if it was actually in this node's list.
            if (appenders.remove(appender)) {
                appender.shutdown();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public Collection<Appender> getAppenders() {
        lock.readLock().lock();
        try {
            // A read-only copy, so callers can iterate it while appenders are added or removed.
            return Collections.<Appender>unmodifiableCollection(new ArrayList<Appender>(appenders));
        } finally {
            lock.readLock().unlock();
        }
    }

    LoggerConfig getParent() {
        lock.readLock().lock();
        try {
            return this.parent;
        } finally {
            lock.readLock().unlock();
        }
    }

    void setParent(LoggerConfig parent) {
        // Checked before locking, so a node that has a parent cannot be turned back into a root
        // here.
        if (parent == null) {
            throw new NullPointerException();
        }
        lock.writeLock().lock();
        try {
            this.parent = parent;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public Priority getPriority() {
        lock.readLock().lock();
        try {
            return this.priority;
        } finally {
            lock.readLock().unlock();
        }
    }

    public LoggerConfig setPriority(Priority priority) {
        lock.writeLock().lock();
        try {
            // Only a root must keep a non-null priority, because its priority is where
            // getEffectivePriority stops climbing.
            if (parent == null) {
                if (priority == null) {
                    throw new NullPointerException();
                }
            }
            this.priority = priority;
            return this;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean getInheritFromParent() {
        lock.readLock().lock();
        try {
            return this.inheritFromParent;
        } finally {
            lock.readLock().unlock();
        }
    }

    public LoggerConfig setInheritFromParent(boolean inheritFromParent) {
        lock.writeLock().lock();
        try {
            this.inheritFromParent = inheritFromParent;
            return this;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Climbs parents until a set priority is found. Example: child null, parent null, root INFO
     * gives INFO.
     */
    public Priority getEffectivePriority() {
        lock.readLock().lock();
        try {
            if (priority != null) {
                return priority;
            }
            return parent.getEffectivePriority();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * False at once if p is below the effective priority; otherwise true as soon as one appender
     * here, or in an inheriting ancestor, accepts p. Each ancestor repeats its own
     * effective-priority test. Example: effective WARNING and p INFO gives false without asking
     * any appender.
     */
    boolean isPriorityEnabled(Priority p) {
        lock.readLock().lock();
        try {
            if (p.isLessCriticalThan(getEffectivePriority())) {
                return false;
            }
            for (Appender a : appenders) {
                if (a.isPriorityEnabled(p)) {
                    return true;
                }
            }
            if (inheritFromParent && parent != null) {
                return parent.isPriorityEnabled(p);
            }
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Holds l's read lock while appending and recursing, so writers on any node in the chain wait
     * until the event has passed; getAppenders takes the same read lock again, which the reentrant
     * lock allows. Ancestors' own priorities are not consulted here, only their appenders'
     * filters.
     */
    private static void log(LoggerConfig l, LogEvent event) {
        l.lock.readLock().lock();
        try {
            for (Appender a : l.getAppenders()) {
                if (a.isPriorityEnabled(event.getPriority())) {
                    a.append(event);
                }
            }
            if (l.inheritFromParent && l.parent != null) {
                log(l.parent, event);
            }
        } finally {
            l.lock.readLock().unlock();
        }
    }

    void log(LogEvent event) {
        lock.readLock().lock();
        try {
            if (event.getPriority().isLessCriticalThan(getEffectivePriority())) {
                return;
            }
            log(this, event);
        } finally {
            lock.readLock().unlock();
        }
    }
}
