/*
 * Unit tests for the filtering appenders and the filter chain. Each test feeds hand-built events
 * to a RecordingAppender, then checks which messages arrived and what isPriorityEnabled reports.
 * The NDC is a shared stack that tests push onto, so clearNDC empties it after every test to keep
 * pushed keys from passing the NDC filters of whichever test runs next.
 */
package net.belvotia.logging.muffero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import net.belvotia.logging.muffero.appender.CompoundAppender;
import net.belvotia.logging.muffero.appender.filter.NDCFilteredAppender;
import net.belvotia.logging.muffero.appender.filter.PriorityFilterAppender;
import net.belvotia.logging.muffero.appender.filter.PriorityFilteredAppender;
import net.belvotia.logging.muffero.filter.Filter;
import net.belvotia.logging.muffero.filter.NDCFilter;
import net.belvotia.logging.muffero.filter.PriorityFilter;
import net.belvotia.logging.muffero.filter.SimpleFilterChain;

public class FilteringTest {

    /**
     * Builds an event with a fixed logger name and no throwable, so only its priority and message
     * vary.
     */
    private static LogEvent event(Priority priority, String message) {
        return new LogEvent("none", "x", priority, message, null);
    }

    @After
    public void clearNDC() {
        // Pops until null, which the loop treats as the empty stack.
        while (NDC.pop() != null) {
        }
    }

    @Test
    public void priorityFilteredAppenderPassesFromItsMinimumAndAsksTheWrappedOne() {
        RecordingAppender target = new RecordingAppender();
        target.setPriority(Priority.ERROR);
        PriorityFilteredAppender filtered = new PriorityFilteredAppender(target, Priority.WARNING);
        filtered.append(event(Priority.INFO, "i"));
        // append checks only the filter's own WARNING minimum, so "w" reaches the target even
        // though the target is set to ERROR.
        filtered.append(event(Priority.WARNING, "w"));
        assertEquals("w", target.messages());
        // isPriorityEnabled needs both thresholds to pass: INFO fails the filter's WARNING
        // minimum, WARNING fails the target's ERROR setting, and only ERROR passes both.
        assertFalse(filtered.isPriorityEnabled(Priority.INFO));
        assertFalse(filtered.isPriorityEnabled(Priority.WARNING));
        assertTrue(filtered.isPriorityEnabled(Priority.ERROR));
    }

    @Test
    public void compoundAppenderFansOutAndIsEnabledWhenAnyChildIs() {
        CompoundAppender compound = new CompoundAppender();
        // With no children, the compound reports every priority as disabled.
        assertFalse(compound.isPriorityEnabled(Priority.ERROR));
        RecordingAppender a = new RecordingAppender();
        RecordingAppender b = new RecordingAppender();
        a.setPriority(Priority.ERROR);
        compound.addAppender(a);
        compound.addAppender(b);
        // b has no priority set and accepts DEBUG, and one accepting child is enough even though a
        // is set to ERROR.
        assertTrue(compound.isPriorityEnabled(Priority.DEBUG));
        // The INFO event reaches both children despite a's ERROR setting, so the fan-out does not
        // filter by each child's priority.
        compound.append(event(Priority.INFO, "both"));
        compound.removeAppender(b);
        // Once only a remains, its ERROR setting decides.
        assertFalse(compound.isPriorityEnabled(Priority.DEBUG));
        compound.append(event(Priority.INFO, "one"));
        assertEquals("both one", a.messages());
        assertEquals("both", b.messages());
    }

    @Test
    public void ndcFilteredAppenderPassesOnlyWhileItsKeyIsPushed() {
        RecordingAppender target = new RecordingAppender();
        NDCFilteredAppender filtered = new NDCFilteredAppender(target, "job");
        filtered.append(event(Priority.INFO, "before"));
        assertFalse(filtered.isPriorityEnabled(Priority.INFO));
        NDC.push("job");
        NDC.push("step");
        // "step" on top does not hide "job" beneath it; the key only has to be somewhere in the
        // stack.
        assertTrue(filtered.isPriorityEnabled(Priority.INFO));
        filtered.append(event(Priority.INFO, "inside"));
        assertEquals("step", NDC.pop());
        assertEquals("job", NDC.pop());
        // After both pops the key is gone, so "after" is dropped just as "before" was.
        filtered.append(event(Priority.INFO, "after"));
        assertEquals("inside", target.messages());
    }

    @Test
    public void filterChainRunsEveryFilterBeforeTheAppender() {
        RecordingAppender target = new RecordingAppender();
        // An event reaches the target only if both the NDC filter for "job" and the WARNING
        // minimum pass it.
        SimpleFilterChain chain = new SimpleFilterChain(target,
                Arrays.<Filter>asList(new NDCFilter("job"), new PriorityFilter(Priority.WARNING)));
        // ERROR passes the priority filter but fails the NDC filter while "job" is not pushed, so
        // nothing is recorded.
        chain.doFilter(event(Priority.ERROR, "no-ndc"));
        assertFalse(chain.isPriorityEnabled(Priority.ERROR));
        NDC.push("job");
        // With the key pushed, INFO still fails the WARNING minimum, so only "w" is recorded.
        chain.doFilter(event(Priority.INFO, "low"));
        chain.doFilter(event(Priority.WARNING, "w"));
        assertFalse(chain.isPriorityEnabled(Priority.INFO));
        assertTrue(chain.isPriorityEnabled(Priority.WARNING));
        assertEquals("w", target.messages());

        // A chain with no filters passes even TRACE straight through, and the same target now
        // holds both messages.
        new SimpleFilterChain(target, Arrays.<Filter>asList()).doFilter(event(Priority.TRACE, "empty"));
        assertEquals("w empty", target.messages());
    }

    @Test
    public void priorityFilterAppenderDropsEventsBelowItsThreshold() {
        RecordingAppender target = new RecordingAppender();
        // The anonymous Appender forwards each event to target, so target shows exactly what the
        // filter let through.
        PriorityFilterAppender filtered = new PriorityFilterAppender(new Appender() {
            @Override
            public void append(LogEvent event) {
                target.append(event);
            }

            @Override
            public void shutdown() {
            }
        }, Priority.WARNING);
        filtered.append(event(Priority.INFO, "i"));
        filtered.append(event(Priority.ERROR, "e"));
        assertEquals("e", target.messages());
        // isLevelEnabled uses the same WARNING threshold: INFO is below it, and WARNING itself
        // counts as enabled.
        assertFalse(filtered.isLevelEnabled(Priority.INFO));
        assertTrue(filtered.isLevelEnabled(Priority.WARNING));
    }
}
