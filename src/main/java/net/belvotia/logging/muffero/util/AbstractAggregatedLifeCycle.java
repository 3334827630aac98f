/*
 * Collects components that implement LifeCycle and shuts each one down, in the order added, when
 * its own shutdown runs.
 */
package net.belvotia.logging.muffero.util;

import java.util.LinkedList;
import java.util.List;

import net.belvotia.logging.muffero.LifeCycle;

public class AbstractAggregatedLifeCycle implements LifeCycle {

    private final List<LifeCycle> objects = new LinkedList<LifeCycle>();

    protected final synchronized void addLifeCycleObject(Object o) {
        // Objects that are not LifeCycle, including null, are skipped without error.
        if(o instanceof LifeCycle) {
            this.objects.add(LifeCycle.class.cast(o));
        }
    }

    @Override
    public final synchronized void shutdown() {
        for(LifeCycle l : this.objects) {
            l.shutdown();
        }
    }
}
