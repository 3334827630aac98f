package net.belvotia.logging.muffero;

/**
 * Receives the errors that happen inside the logging library itself, such as a log file that
 * cannot be opened.
 */
public interface LoggingErrorLogger {

    /**
     * @param throwable the cause, or null when there is none
     */
    void logError(String message, Throwable throwable);
}
