package net.belvotia.logging.muffero;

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
