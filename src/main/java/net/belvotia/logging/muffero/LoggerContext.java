/*
 * Keeps a registry of logger configurations keyed by dotted names, built lazily into a
 * parent-child tree under a root named by the empty string. Each thread sees one context: the one
 * it set, one inherited from the thread that created it, or else a shared default. Lookups take
 * the map's read lock and fall back to its write lock only to create a missing entry and relink
 * the tree.
 */
package net.belvotia.logging.muffero;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.belvotia.logging.muffero.appender.Appender;

public class LoggerContext {

    /**
     * Inheritable, so a thread started after set starts with its creator's context.
     */
    private static final ThreadLocal<LoggerContext> threadLocal = new InheritableThreadLocal<LoggerContext>();
    private final static LoggerContext DEFAULT_LOGGER_CONTEXT = new LoggerContext();
    private final MDCManager mdcManager = new MDCManager();
    private final NDCManager ndcManager = new NDCManager();
    private LoggingErrorLogger loggingErrorLogger = new StdErrLoggingErrorLogger();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Map<String, LoggerConfig> loggers = new TreeMap<String, LoggerConfig>();

    public static void set(LoggerContext context) {
        // The default is never stored; an empty slot already makes get return it.
        if (context == null || context == DEFAULT_LOGGER_CONTEXT) {
            threadLocal.remove();
        } else {
            threadLocal.set(context);
        }
    }

    public static LoggerContext get() {
        LoggerContext ctx = threadLocal.get();
        if (ctx == null) {
            threadLocal.remove();
            return DEFAULT_LOGGER_CONTEXT;
        } else {
            return ctx;
        }
    }

    public LoggerConfig getRootLoggerConfig() {
        return getLoggerConfig("");
    }

    /**
     * A read lock cannot be upgraded, so it is released before the write lock is taken, and the
     * lookup is repeated because another thread may have created the entry in between.
     */
    public LoggerConfig getLoggerConfig(String name) {
        LoggerConfig retv;
        lock.readLock().lock();
        try {
            retv = loggers.get(name);
        } finally {
            lock.readLock().unlock();
        }
        if (retv != null) {
            return retv;
        } else {
            lock.writeLock().lock();
            try {
                retv = loggers.get(name);
                if (retv != null) {
                    return retv;
                } else if (name.isEmpty()) {
                    retv = new LoggerConfig(null);
                    loggers.put("", retv);
                    return retv;
                } else {
                    LoggerConfig parent = null;
                    String parentName = name;
                    // Climbs the name until an existing config is found, creating the root if the
                    // climb reaches the empty name without one.
                    while (parent == null) {
                        parentName = getParentName(parentName);
                        parent = loggers.get(parentName);
                        if (parent == null && parentName.isEmpty()) {
                            parent = new LoggerConfig(null);
                            loggers.put("", parent);
                            break;
                        }
                    }
                    retv = new LoggerConfig(parent);
                    loggers.put(name, retv);
                    // Existing descendants still pointing at the found ancestor move under the new
                    // node. Example: with a and a.b.c (parent a) present, creating a.b finds
                    // parent a; a.b.c matches prefix a.b. and is reparented, while a.b does not
                    // match its own prefix.
                    String prefix = name + ".";
                    for (Map.Entry<String, LoggerConfig> e : loggers.entrySet()) {
                        if (e.getKey().startsWith(prefix) && e.getValue().getParent() == parent) {
                            e.getValue().setParent(retv);
                        }
                    }
                    return retv;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Drops the last dotted segment: a.b.c gives a.b, and a name without a dot gives the root
     * name.
     */
    private static String getParentName(String loggerName) {
        int idx = loggerName.lastIndexOf(".");
        if (idx < 0) {
            return "";
        } else {
            return loggerName.substring(0, idx);
        }
    }

    MDCManager getMDCManager() {
        return mdcManager;
    }

    NDCManager getNDCManager() {
        return ndcManager;
    }

    public LoggingErrorLogger getLoggingErrorLogger() {
        return loggingErrorLogger;
    }

    public void setLoggingErrorLogger(LoggingErrorLogger loggingErrorLogger) {
        this.loggingErrorLogger = loggingErrorLogger;
    }

    /**
     * Shuts down every appender of every config but leaves them attached; the write lock keeps new
     * configs from being created meanwhile.
     */
    public void shutdown() {
        lock.writeLock().lock();
        try {
            for (Map.Entry<String, LoggerConfig> e : loggers.entrySet()) {
                for (Appender a : e.getValue().getAppenders()) {
                    a.shutdown();
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The snapshot is sorted by name and read-only, but the configs in it are the live objects.
     */
    public Map<String, LoggerConfig> getConfiguredLoggers() {
        final Map<String, LoggerConfig> retv = new TreeMap<String, LoggerConfig>();
        lock.readLock().lock();
        try {
            retv.putAll(loggers);
        } finally {
            lock.readLock().unlock();
        }
        return Collections.<String, LoggerConfig>unmodifiableMap(retv);
    }
}
