package com.teldalio.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map from a key to the list of values put under it, in insertion order. It holds at most
 * maxKeys keys and maxValues values per key; past that the oldest key, or the key's oldest value,
 * is dropped. get returns the stored list itself, so changes to it change the map.
 */
public class LruMultiMap<K, V> {

	private final int maxValues;
	private final LinkedHashMap<K, List<V>> map;

	public LruMultiMap(final int maxKeys, int maxValues) {
		this.maxValues = maxValues;
		this.map = new LinkedHashMap<K, List<V>>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, List<V>> eldest) {
				return size() > maxKeys;
			}
		};
	}

	/**
	 * Appends value to the values of key.
	 */
	public void put(K key, V value) {
		List<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
		while (values.size() > maxValues) {
			values.remove(0);
		}
	}

	/**
	 * The values of key, or null when the key was never put.
	 */
	public List<V> get(K key) {
		return map.get(key);
	}

	public boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public Set<Map.Entry<K, List<V>>> entrySet() {
		return map.entrySet();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return map.equals(((LruMultiMap<?, ?>) obj).map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
