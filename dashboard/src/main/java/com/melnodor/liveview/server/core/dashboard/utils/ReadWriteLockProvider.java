package com.melnodor.liveview.server.core.dashboard.utils;

import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Hands out one ReadWriteLock a key, keeping at most capacity locks. Under the LRU policy the
 * least recently used lock that nobody holds is evicted.
 */
public class ReadWriteLockProvider<K>
{
    public enum EVICTING_POLICY {
        LRU
    }

    private final Map<K, ReentrantReadWriteLock> locks;

    public ReadWriteLockProvider(EVICTING_POLICY policy, int capacity)
    {
        this.locks = new LRUHashMap<K, ReentrantReadWriteLock>(capacity) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, ReentrantReadWriteLock> eldest)
            {
                ReentrantReadWriteLock lock = eldest.getValue();
                return size() > capacity && !lock.isWriteLocked() && lock.getReadLockCount() == 0
                        && !lock.hasQueuedThreads();
            }
        };
    }

    public synchronized ReadWriteLock getLock(K key)
    {
        return locks.computeIfAbsent(key, k -> new ReentrantReadWriteLock());
    }
}
