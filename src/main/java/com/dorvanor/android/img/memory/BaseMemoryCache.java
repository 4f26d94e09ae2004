package com.dorvanor.android.img.memory;

import java.lang.ref.Reference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Memory cache that keeps each value behind a Reference made by the subclass (soft, weak...), so
 * the garbage collector may drop values; a dropped value reads back as null.
 */
public abstract class BaseMemoryCache<K, V> implements MemoryCacheAware<K, V> {

    /**
     * synchronizedMap makes single calls atomic; iterating it still needs the map's own lock.
     */
    private final Map<K, Reference<V>> softMap = Collections.synchronizedMap(new HashMap<K, Reference<V>>());

    @Override
    public V get(K key) {
        Reference<V> reference = softMap.get(key);
        // A collected value reads as null, but its entry stays in the map until removed or
        // overwritten.
        return reference != null ? reference.get() : null;
    }

    @Override
    public boolean put(K key, V value) {
        softMap.put(key, createReference(value));
        return true;
    }

    @Override
    public void remove(K key) {
        softMap.remove(key);
    }

    @Override
    public Collection<K> keys() {
        synchronized (softMap) {
            // The copy is taken under the map's lock, as iteration requires. Callers get a
            // snapshot unaffected by later changes.
            return new HashSet<K>(softMap.keySet());
        }
    }

    @Override
    public void clear() {
        softMap.clear();
    }

    protected abstract Reference<V> createReference(V value);
}
