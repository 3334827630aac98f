package net.belvotia.logging.muffero;

/**
 * The current thread's nested diagnostic context in the current LoggerContext.
 */
public class NDC {

    private NDC() {
    }

    public static void push(String value) {
        LoggerContext.get().getNDCManager().push(value);
    }

    public static String pop() {
        return LoggerContext.get().getNDCManager().pop();
    }

    public static boolean contains(String value) {
        return LoggerContext.get().getNDCManager().contains(value);
    }
}
