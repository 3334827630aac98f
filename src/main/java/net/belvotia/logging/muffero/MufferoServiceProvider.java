/*
 * Supplies slf4j with this library's logger, marker and MDC factories. slf4j calls initialize()
 * before using the provider; that call builds all three, and until then each getter returns null.
 * The MDC adapter comes from the current LoggerContext, so MDC values land in that context's
 * per-thread map.
 */
package net.belvotia.logging.muffero;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * Binds this library to slf4j, found through META-INF/services.
 */
public class MufferoServiceProvider implements SLF4JServiceProvider {

    private ILoggerFactory loggerFactory;
    private IMarkerFactory markerFactory;
    private MDCAdapter mdcAdapter;

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return markerFactory;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return mdcAdapter;
    }

    @Override
    public String getRequestedApiVersion() {
        // The slf4j API version string this provider declares to slf4j.
        return "2.0.99";
    }

    @Override
    public void initialize() {
        // Each getLogger(name) creates a new Logger holding only its name; it looks up its config
        // on every call.
        loggerFactory = Logger::new;
        markerFactory = new BasicMarkerFactory();
        mdcAdapter = LoggerContext.get().getMDCManager();
    }
}
