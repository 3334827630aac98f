package net.belvotia.logging.muffero.layout;

import net.belvotia.logging.muffero.LogEvent;

/**
 * Determines how log events should be formatted when stored in an Appender.
 */
public interface Layout {

    /**
     * Transforms a log event to a string.
     *
     * @param event
     * @return the formatted event
     */
    String format(LogEvent event);
}
