package net.belvotia.logging.muffero;

/**
 * Configurator.deconfigure() calls shutdown() only after detaching the appender from every logger.
 */
public interface LifeCycle {

    /**
     * Releases the resources held by this component.
     */
    void shutdown();
}
