/*
 * Accepts regular files whose names end in ".log" and excludes directories.
 */
package com.melvivik.testnav.launch;

import java.io.File;
import java.io.FileFilter;

final class LogFileFilter implements FileFilter {
    @Override
    public final boolean accept(File pathname) {
        return (pathname.isFile() && pathname.getName().endsWith(".log"));
    }
}
