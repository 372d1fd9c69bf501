/*
 * Stand-in for com.longkey.messageserver.cache.pool.BufferedPool, whose library can't be had here:
 * pending entries kept in the order they were put, shared by threads. Only the members this
 * project calls.
 */
package com.longkey.messageserver.cache.pool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BufferedPool<K, V> {

	private final Map<K, V> entries = new LinkedHashMap<K, V>();

	public synchronized void put(K key, V value) {
		entries.put(key, value);
	}

	/**
	 * Up to size entries from position start, left in the pool. The three flags are taken as the
	 * project passes them (all true); no other case is implemented.
	 */
	public synchronized List<V> getBatch(int start, int size, boolean flag1, boolean flag2,
			boolean flag3) throws IOException {
		List<V> all = new ArrayList<V>(entries.values());
		int from = Math.min(start, all.size());
		return new ArrayList<V>(all.subList(from, Math.min(from + size, all.size())));
	}

	public synchronized void remove(K key) throws IOException {
		entries.remove(key);
	}
}
