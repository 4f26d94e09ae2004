/*
 * Declares a generic key-value memory cache contract covering put, get, remove, listing keys and
 * clearing.
 */
package com.dorvanor.android.img.memory;

import java.util.Collection;

public interface MemoryCacheAware<K, V> {

    boolean put(K key, V value);

    V get(K key);

    void remove(K key);

    Collection<K> keys();

    void clear();
}
