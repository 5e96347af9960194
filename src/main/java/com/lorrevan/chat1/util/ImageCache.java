/*
 * LRU cache of bitmaps keyed by string; each entry is weighed by its bitmap's byte count, so the
 * constructor argument is a byte budget.
 */
package com.lorrevan.chat1.util;

import android.graphics.Bitmap;

import com.lorrevan.chat1.util.cropimage.LruCache;

public class ImageCache extends LruCache<String, Bitmap> {

	public ImageCache(int maxSizeBytes) {
		super(maxSizeBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}

}
