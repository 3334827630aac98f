package net.belvotia.logging.muffero;

/**
 * An Appender receives LogEvent Objects and stores them somewhere.
 */
public interface Appender extends LifeCycle {
    /**
     * Called for each event handed to this appender; how it is stored is up to the implementation.
     */
    void append(LogEvent event);
}
