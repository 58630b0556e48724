package cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link LinkedMap} that keeps a hash index of its entries for fast lookup by key.
 */
public class HashCache<K, V> extends LinkedMap<K, V> {
	
	/**
	 * This index mirrors the LinkedMap entries so contains and get need no list walk. putIfAbsent
	 * and remove keep it in step.
	 */
	private HashMap<K, Entry<K, V>> entries = new HashMap<>(); 
	
	/** Checks if the cache has the key.
	  *
	  * @param key the key to be checked in the cache
	  * @return true if the cache contains the key
	 */
	public boolean contains(K key) {
		return this.entries.containsKey(key);
	}
	
	@Override
	protected Entry<K, V> get(K key) {
		return this.entries.get(key);
	}

	@Override
	public V putIfAbsent(K key, V value) {
		Entry<K, V> res = get(key);
		if(res != null) {
			return res.value;
		}
		else {
			// The index stores the Entry that put returns, so both structures hold the same
			// object.
			this.entries.put(key, this.put(key, value));
			return null;
		}
	}

	@Override
	public V remove(K key) {
	    // The entry is unlinked from the list first, then dropped from the index.
	    V val = super.remove(key);
	    entries.remove(key);
	    return val;
	}
	
	/** Returns the entry linked before the entry of the given key, or null if the key is absent. */
	public Map.Entry<K, V> getEntry(K key) {
		if(contains(key)) {
			return entries.get(key).previous;
		}
		else {
			return null;
		}
	}

}
