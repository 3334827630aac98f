/*
 * Wraps a set in ReadWriteLockedCollection under the Set type; it adds no methods, so every set
 * operation comes from that inherited collection code.
 */
package net.belvotia.logging.muffero.util;

import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

public class ReadWriteLockedSet<E> extends ReadWriteLockedCollection<E> implements Set<E> {

    public ReadWriteLockedSet(Set<E> delegate) {
        super(delegate);
    }

    public ReadWriteLockedSet(Set<E> delegate, ReadWriteLock rwLock) {
        super(delegate, rwLock);
    }
}
