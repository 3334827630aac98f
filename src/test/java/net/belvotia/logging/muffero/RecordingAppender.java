/*
 * Test appender that keeps every event in a public list and joins their messages with single
 * spaces, trimmed, so events "a" and "b" give "a b" and no events give "".
 */
package net.belvotia.logging.muffero;

import java.util.ArrayList;
import java.util.List;

import net.belvotia.logging.muffero.appender.AbstractAppender;

/**
 * Test helper: keeps every event it is given.
 */
public class RecordingAppender extends AbstractAppender {

    public final List<LogEvent> events = new ArrayList<LogEvent>();

    @Override
    public void append(LogEvent event) {
        events.add(event);
    }

    @Override
    public void shutdown() {
    }

    public String messages() {
        StringBuilder sb = new StringBuilder();
        for (LogEvent e : events) {
            sb.append(e.getMessage()).append(' ');
        }
        return sb.toString().trim();
    }
}
