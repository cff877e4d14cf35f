/*
 * Immutable record of one app's cache found by a scan: the constructor keeps the byte size,
 * package name and internal flag, and the getters return them for the cleaning pass.
 */
package com.meldalin.mobilepowercleaner;

import android.graphics.drawable.Drawable;

/**
 * An app's cache found by the Junk Files scan: its size in bytes, its package, and whether it is
 * the internal cache (freed in bulk) or the external one (deleted folder by folder).
 */
public class Junk {

    private final long cachesize;
    private final String packageName;
    private final boolean isInternal;

    public Junk(long cachesize, String name, String packageName, Drawable icon, boolean isInternal) {
        this.cachesize = cachesize;
        this.packageName = packageName;
        this.isInternal = isInternal;
    }

    public long getCachesize() {
        return cachesize;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean getIsInternal() {
        return isInternal;
    }
}
