/*
 * Orders log files by the name part before ".log", in reverse, so the newest timestamped file
 * sorts first.
 */
package com.melvivik.testnav.launch;

import java.io.File;
import java.util.Comparator;

final class LogFileComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        File file1 = (File) o1;
        File file2 = (File) o2;

        return file2.getName().split(".log")[0].compareTo(file1.getName().split(".log")[0]);
    }
}
