package net.belvotia.logging.muffero;

/**
 * The default LoggingErrorLogger: prints the message and, when given, the stack trace on
 * System.err.
 */
public class StdErrLoggingErrorLogger implements LoggingErrorLogger {

    @Override
    public void logError(String message, Throwable throwable) {
        System.err.println(message);
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }
}
