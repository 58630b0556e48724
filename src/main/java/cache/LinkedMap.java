package cache;

import java.util.Map;

/**
 * Key/value entries kept in insertion order, each linked to the entry put before it. Lookups walk
 * the links from the newest entry; HashCache adds a hash index on top.
 */
public class LinkedMap<K, V> {

    protected static class Entry<K, V> implements Map.Entry<K, V> {
        final K key;
        V value;
        Entry<K, V> previous;
        Entry<K, V> next;

        Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            V old = this.value;
            this.value = value;
            return old;
        }
    }

    private Entry<K, V> last;

    /** Sets the value of the key, appending a new entry if the key is absent; returns its entry. */
    public Entry<K, V> put(K key, V value) {
        Entry<K, V> entry = get(key);
        if (entry != null) {
            entry.value = value;
            return entry;
        }
        entry = new Entry<>(key, value);
        entry.previous = last;
        if (last != null) {
            last.next = entry;
        }
        last = entry;
        return entry;
    }

    /** The entry of the key, or null. */
    protected Entry<K, V> get(K key) {
        for (Entry<K, V> e = last; e != null; e = e.previous) {
            if (key == null ? e.key == null : key.equals(e.key)) {
                return e;
            }
        }
        return null;
    }

    /** Puts the value only if the key is absent; returns the value already there, or null. */
    public V putIfAbsent(K key, V value) {
        Entry<K, V> entry = get(key);
        if (entry != null) {
            return entry.value;
        }
        put(key, value);
        return null;
    }

    /** Unlinks the entry of the key; returns its value, or null if the key is absent. */
    public V remove(K key) {
        Entry<K, V> entry = get(key);
        if (entry == null) {
            return null;
        }
        if (entry.previous != null) {
            entry.previous.next = entry.next;
        }
        if (entry.next != null) {
            entry.next.previous = entry.previous;
        } else {
            last = entry.previous;
        }
        return entry.value;
    }
}
