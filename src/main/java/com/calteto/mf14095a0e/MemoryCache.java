/*
 * Keeps decoded bitmaps in memory, keyed by their URL, for the list rows; null keys and null
 * images are ignored.
 */
package com.calteto.mf14095a0e;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by URL, bounded to an eighth of the heap; the least recently used go first.
 */
public class MemoryCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            // The size is counted in bytes, to match the budget: a 256 MB heap limit gives a 32 MB
            // cache.
            return bitmap.getByteCount();
        }
    };

    public Bitmap get(String url) {
        return url == null ? null : cache.get(url);
    }

    // An image that failed to decode is not kept.
    public void put(String url, Bitmap bitmap) {
        if (url != null && bitmap != null)
            cache.put(url, bitmap);
    }
}
