package net.belvotia.logging.muffero;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The context's nested diagnostic context: a stack of strings per thread.
 */
class NDCManager {

    private final ThreadLocal<Deque<String>> stack = ThreadLocal.withInitial(ArrayDeque::new);

    void push(String value) {
        stack.get().push(value);
    }

    /**
     * Returns null when the stack is empty.
     */
    String pop() {
        return stack.get().poll();
    }

    boolean contains(String value) {
        return stack.get().contains(value);
    }
}
