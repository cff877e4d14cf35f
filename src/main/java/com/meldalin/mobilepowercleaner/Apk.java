/*
 * Immutable value for one backup entry: the constructor fixes label, archive file, icon and byte
 * size, and the getters only hand them back, so list rows can read it at any time.
 */
package com.meldalin.mobilepowercleaner;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * A backed-up archive as BackupFragment lists it: its label, file, icon and size in bytes.
 */
public class Apk {

    private final String name;
    private final File file;
    private final Drawable icon;
    private final long size;

    public Apk(String name, File file, Drawable icon, long size) {
        this.name = name;
        this.file = file;
        this.icon = icon;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public Drawable getIcon() {
        return icon;
    }

    public long getSize() {
        return size;
    }
}
