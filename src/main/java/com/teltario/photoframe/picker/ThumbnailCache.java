package com.teltario.photoframe.picker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered LinkedHashMap (accessOrder true), so get() moves an entry to the end and the
 * eldest entry is the least recently used.
 */
class ThumbnailCache extends LinkedHashMap
{

    final ThumbnailLoader loader;

    ThumbnailCache(ThumbnailLoader loader, int initialCapacity, float loadFactor, boolean accessOrder)
    {
    	super(initialCapacity, loadFactor, accessOrder);
        this.loader = loader;
    }

    // Drops the least recently used thumbnail once more than 256 are held.
    protected boolean removeEldestEntry(Map.Entry entry)
    {
        return size() > 256;
    }


}
