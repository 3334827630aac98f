/*
 * Orders log levels from least to most critical by declaration order, so every comparison method
 * tests compareTo; OFF ranks above ERROR.
 */
package net.belvotia.logging.muffero;

public enum Priority {

    TRACE, DEBUG, INFO, WARNING, ERROR, OFF;

    public boolean isMoreCriticalThan(Priority p) {
        return this.compareTo(p) > 0;
    }

    public boolean isLessCriticalThan(Priority p) {
        return this.compareTo(p) < 0;
    }

    public boolean isAsCriticalOrMoreThan(Priority p) {
        return this.compareTo(p) >= 0;
    }

    public boolean isAsCriticalOrLessThan(Priority p) {
        return this.compareTo(p) <= 0;
    }
}
