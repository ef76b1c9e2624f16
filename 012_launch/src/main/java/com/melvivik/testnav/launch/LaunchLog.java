/*
 * Buffers timestamped messages in memory, then write() flushes them to a new .log file in the log
 * directory after removing old files. The buffer is a synchronized list, so log() may run on
 * several threads while write() holds the lock during output. setLogDir must be called before
 * write(), which reads logDir without a null check.
 */
package com.melvivik.testnav.launch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * A logging mechanism used during the update process
 */
public final class LaunchLog {

    private File logDir;

    private boolean verbose = false; // print to stdout?

    private List entries;

    private SimpleDateFormat timeFormat;

    private SimpleDateFormat fileNameFormat;

    public LaunchLog() {
        entries = Collections.synchronizedList(new ArrayList());

        // Both formats are pinned to UTC, so the Z offset in entry times always prints as +0000.
        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // File names resolve to the second and sort by name in time order, which LogFileComparator
        // relies on.
        fileNameFormat = new SimpleDateFormat("yyyyMMdd'-'HHmmss");
        fileNameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * @param logDir the logDir to set
     */
    public final void setLogDir(File logDir) {
        this.logDir = logDir;
    }

    public final void setVerbose(boolean verbose) {
        this.verbose = true;
    }

    /**
     * Every message is buffered; stdout gets a copy only in verbose mode.
     */
    public final void log(String message) {
        if (verbose) {
            System.out.println(timeFormat.format(new Date()) + " - " + message);
        }

        entries.add(new Entry(message));
    }

    public final void write() {
        if (!logDir.exists()) {
            // try making directory
            boolean success = logDir.mkdirs();
            if (!success) {
                System.out.println("Unable to create directories for logging");
                return;
            } else {
                logDir.setWritable(true);
            }
        }

        // if there are 5 or more log files, keep only the 4 newest
        File[] logFiles = logDir.listFiles(new LogFileFilter());
        // listFiles returns null when the directory cannot be read, and that counts here as zero
        // files.
        int logPathLength = logFiles == null ? 0 : logFiles.length;

        // Example: with 6 existing logs, sorted indexes 4 and 5 (the two oldest) are deleted,
        // leaving 4 plus the file written below.
        if (logPathLength >= 5) {
            List logFileList = Arrays.asList(logFiles);

            // sort list, newest first
            Collections.sort(logFileList, new LogFileComparator());

            // loop over and delete files
            for (int i = 4; i < logFileList.size(); i++) {
                File file = (File) logFileList.get(i);
                file.delete();
            }
        }

        Calendar cal = Calendar.getInstance();
        String fileName = fileNameFormat.format(cal.getTime()) + ".log";

        File file = new File(logDir + File.separator + fileName);

        // Count taken before locking, then compared after writing to decide whether to clear.
        int size = entries.size();


        try (FileWriter fstream = new FileWriter(file)) {

            // createNewFile returns false here because the FileWriter has already created the
            // file.
            file.createNewFile();
            file.setWritable(true);

            // Iterating a synchronized list is not locked by itself, so the list is held here
            // until the entries are written and cleared.
            synchronized (entries) {
            Iterator iter = entries.iterator();

            Entry entry;
            StringBuilder builder;
            while (iter.hasNext()) {
                entry = (Entry) iter.next();
                builder = new StringBuilder();
                builder.append(timeFormat.format(entry.getTime().getTime()));
                builder.append(" - ");
                builder.append(entry.getMessage());
                builder.append("\n");
                fstream.write(builder.toString());
            }

            // If log() added entries after the snapshot, nothing is cleared, and all entries stay
            // for the next write, including those just written.
            if (size == entries.size()) {
                entries.clear();
            }
            }
        } catch (IOException e) {
            // On failure the buffer is left intact.
            System.out.println("Unable to write to log file : " + e.getMessage());
        }
    }

    /**
     * Stamps each message with its creation time in UTC, not the time it is written out.
     */
    public final class Entry {

        private Calendar time;
        private String message;

        public Entry(String message) {
            time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            this.message = message;
        }

        /**
         * @return the time
         */
        public final Calendar getTime() {
            return time;
        }

        /**
         * @return the message
         */
        public final String getMessage() {
            return message;
        }
    }
}
