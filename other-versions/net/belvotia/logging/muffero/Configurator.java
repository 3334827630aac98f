package net.belvotia.logging.muffero;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.belvotia.logging.muffero.appender.filter.PriorityFilterAppender;

/**
 * A Configurator configures the Logging framework according to the needs of
 * the application.
 * <br/>
 * All configurators must extend this class.
 */
public abstract class Configurator {

    /**
     * Maps each wrapper handed to a logger to the loggers holding it, so deconfigure() can detach
     * it.
     */
    private final HashMap<PriorityFilterAppender, List<Logger>> configuredAppenders =
            new HashMap<PriorityFilterAppender, List<Logger>>();

    /**
     * Add an appender to a logger. The appender is wrapped in a
     * PriorityFilterAppender that only passes events at or above the given
     * priority, and the registration is remembered for deconfigure().
     *
     * @param logger
     * @param appender
     * @param priority
     */
    protected synchronized void addAppender(Logger logger, Appender appender, Priority priority) {
        // Loggers receive the wrapper, not the raw appender, so removal must use this same wrapper
        // object.
        PriorityFilterAppender fa = new PriorityFilterAppender(appender, priority);
        List<Logger> list = configuredAppenders.get(fa);
        if(list == null) {
            list = new LinkedList<Logger>();
            configuredAppenders.put(fa, list);
        }
        // Recorded here so that deconfigure() can find this logger again.
        list.add(logger);    
        logger.addAppender(fa);
    }

    /**
     * Configures the logging framework.
     *
     * @throws LoggingException
     */
    public abstract void configure() throws LoggingException;

    /**
     * Resets the logging framework. Every appender added through this
     * configurator is removed from its loggers and then shut down.
     */
    public synchronized void deconfigure() {
        for(Map.Entry<PriorityFilterAppender, List<Logger>> e : configuredAppenders.entrySet()) {
            PriorityFilterAppender appender = e.getKey();
            for(Logger logger : e.getValue()) {
                // Appenders are detached from all loggers before shutdown, so no logger appends to
                // a shut-down appender.
                logger.removeAppender(appender);
            }
            appender.shutdown();
        }
        configuredAppenders.clear();
    }
}
