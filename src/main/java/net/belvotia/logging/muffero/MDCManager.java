package net.belvotia.logging.muffero;

import org.slf4j.helpers.BasicMDCAdapter;

/**
 * The context's mapped diagnostic context: a map per thread, handed to slf4j as its MDC adapter.
 */
class MDCManager extends BasicMDCAdapter {
}
