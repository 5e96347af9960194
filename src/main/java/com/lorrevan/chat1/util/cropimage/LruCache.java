package com.lorrevan.chat1.util.cropimage;

/**
 * The framework's LRU cache, under the name the project uses.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}
}
