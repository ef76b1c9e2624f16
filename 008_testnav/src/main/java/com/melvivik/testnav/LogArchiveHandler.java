/*
 * Collects the .log files whose names carry one of the requested ids, zips them in memory up to a
 * byte cap and returns the archive Base64-encoded inside a JSON result. buildResult works from the
 * id set and cap that readParams stores. It finds the matching names, lists every log whose name
 * holds a numeric date and time, sorts them oldest first, keeps the matches plus their surrounding
 * session logs, reverses the list to newest first and zips it. Every reply is a SuccessResult or
 * FailureResult serialized by the shared Gson instance, with a yes/no flag and the ids found, when
 * known.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogArchiveHandler extends BrowserFunction
{
    private static final Logger LOG;
    private static final Gson gson;
    /**
     * JSON array text of the requested ids, parsed into a set by buildResult.
     */
    private String idsJson;
    /**
     * Upper bound in bytes on the zipped output, kept within 0..10240000 by readParams and checked
     * by zipLogs before each chunk is written.
     */
    private long maxZipSize;
    
    @Override
    public final AgentResult buildResult() {
        final String logFolderPath;
        // A missing logs path is a failure with an empty id list, because ResultBase turns null
        // ids into an empty set.
        if ((logFolderPath = RuntimeEnvironment.getInstance().getLogsPath()) == null) {
            final String failureMessage = "Unable to find the log folder.";
            LogArchiveHandler.LOG.error(failureMessage);
            return new AgentResult(false, this.requestId, new FailureResult(null).serialize());
        }
        final File logFolder = new File(logFolderPath);
        final Type type = TypeToken.getParameterized(HashSet.class, String.class).getType();
        // Duplicate ids in the JSON collapse into one set entry.
        final HashSet<String> idSet = LogArchiveHandler.gson.fromJson(this.idsJson, type);
        // No folder or no ids is not an error: the reply is a success with no ids and no data.
        if (!logFolder.exists() || idSet.isEmpty()) {
            return new AgentResult(true, this.requestId, new SuccessResult(null).serialize());
        }
        HashSet<String> logFileNames;
        try {
            logFileNames = this.findLogFiles(logFolder, idSet);
        }
        catch (IOException ex) {
            final String failureMessage2 = "IO exception occurred when accessing log files.";
            LogArchiveHandler.LOG.error(failureMessage2);
            return new AgentResult(false, this.requestId, new FailureResult(null).serialize());
        }
        if (logFileNames.size() > 0) {
            // validIDs holds only the requested ids that have at least one matching file;
            // extractId cannot return null here because findLogFiles kept only names whose id is
            // in the set.
            final HashSet<String> validIDs = new HashSet<String>();
            for (final String filename : logFileNames) {
                validIDs.add(this.extractId(filename));
            }
            ArrayList<LogFile> logFiles;
            try {
                logFiles = this.listLogFiles(logFolder);
            }
            catch (IOException ex2) {
                final String failureMessage3 = "IO exception occurred when accessing log files.";
                LogArchiveHandler.LOG.error(failureMessage3);
                // From here on, failures still report validIDs so the caller learns which ids were
                // found.
                return new AgentResult(false, this.requestId, new FailureResult(validIDs).serialize());
            }
            // Sorting oldest first by date, then time, lets filterLogs see each Started log before
            // the logs after it; the reverse then puts the newest logs first in the zip, so they
            // are the ones kept when the size cap cuts the archive short.
            logFiles.sort(new LogFileComparator());
            final ArrayList<LogFile> sortedLogFiles = this.filterLogs(logFiles, logFileNames);
            Collections.reverse(sortedLogFiles);
            byte[] zipContent;
            try {
                zipContent = this.zipLogs(sortedLogFiles);
            }
            catch (IOException ex3) {
                final String failureMessage4 = "IO exception occurred when accessing log files.";
                LogArchiveHandler.LOG.error(failureMessage4);
                return new AgentResult(false, this.requestId, new FailureResult(validIDs).serialize());
            }
            // Base64 lets the zip bytes travel inside the JSON data string.
            final String base64Content = Base64.getEncoder().encodeToString(zipContent);
            final ResultBase result = new SuccessResult(validIDs);
            result.data = base64Content;
            return new AgentResult(true, this.requestId, result.serialize());
        }
        // Reached when ids were given but no .log name matched any of them.
        return new AgentResult(true, this.requestId, new SuccessResult(null).serialize());
    }
    
    @Override
    public final void readParams(final JsObject jsParams) {
        this.idsJson = (String) jsParams.property("3").orElse(null);
        // When property "4" is absent the default "10240000" is used; a non-numeric string makes
        // parseLong throw NumberFormatException.
        final String maxZipSizeString = (String) jsParams.property("4").orElse("10240000");
        this.maxZipSize = Long.parseLong(maxZipSizeString);
        // Out-of-range values fall back to the default, so the cap can only be lowered: "500000"
        // stays 500000, while "20000000" or "-1" becomes 10240000.
        if (this.maxZipSize < 0L || this.maxZipSize > 10240000L) {
            LogArchiveHandler.LOG.error("Specified max zipped size out of range. Setting it to default of 10MB.");
            this.maxZipSize = 10240000L;
        }
    }
    
    /**
     * Returns bare names, not paths; listFiles gives null when the folder is not a directory or
     * cannot be read, and that becomes an IOException so buildResult replies with a failure.
     */
    private HashSet<String> findLogFiles(final File logFolder, final HashSet<String> idSet) throws IOException {
        final File[] logFiles;
        if ((logFiles = logFolder.listFiles()) == null) {
            throw new IOException();
        }
        final HashSet<String> result = new HashSet<String>();
        for (final File file : logFiles) {
            final String filename = file.getName();
            if (getExtension(filename).equals(".log")) {
                final String id;
                if ((id = this.extractId(filename)) != null && idSet.contains(id)) {
                    result.add(filename);
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the text from the last dot on, e.g. "a-b.log" gives ".log"; a name with no dot, or
     * whose only dot is its first character such as ".log", gives an empty string.
     */
    private static String getExtension(final String fileName) {
        String ext = "";
        final int i = fileName.lastIndexOf(".");
        if (i > 0) {
            ext = fileName.substring(i);
        }
        return ext;
    }
    
    /**
     * Takes the text between the first "id[" and the next "]": "x-id[abc]-y.log" splits into "x-"
     * and "abc]-y.log" and yields "abc"; no "id[", no closing bracket or an empty "id[]" gives
     * null.
     */
    private String extractId(final String filename) {
        String id = null;
        final String[] idParts = filename.split("id\\[");
        if (idParts.length > 1) {
            final int endIndex = idParts[1].indexOf("]");
            if (endIndex > 0) {
                id = idParts[1].substring(0, endIndex);
            }
        }
        return id;
    }
    
    /**
     * Builds a LogFile for each .log name whose first two "-" parts parse as numbers, e.g.
     * "12-34-Started.log" gives date 12 and time 34; other names are skipped, the non-numeric ones
     * with a logged error.
     */
    private ArrayList<LogFile> listLogFiles(final File logFolder) throws IOException {
        final ArrayList<LogFile> result = new ArrayList<LogFile>();
        final File[] logFiles;
        if ((logFiles = logFolder.listFiles()) == null) {
            throw new IOException();
        }
        if (logFiles.length > 0) {
            for (final File file : logFiles) {
                final String filename;
                if (getExtension(filename = file.getName()).equals(".log")) {
                    final String[] nameParts;
                    // Requiring at least three parts here is what lets filterLogs read
                    // nameParts[2] without running past the array.
                    if ((nameParts = filename.split("-")).length > 2) {
                        final String dateString = nameParts[0];
                        final String timeString = nameParts[1];
                        try {
                            final int date = Integer.parseInt(dateString);
                            final long time = Long.parseLong(timeString);
                            result.add(new LogFile(file, date, time));
                        }
                        catch (NumberFormatException e) {
                            LogArchiveHandler.LOG.error("Found a log file name that contains non-parseable date or time value.");
                        }
                    }
                }
            }
        }
        return result;
    }
    
    // keeps the matching logs, each run together with the "Started" log before it and a "NotSignedIn" log after it
    private ArrayList<LogFile> filterLogs(final ArrayList<LogFile> logFiles, final HashSet<String> logFileNames) {
        // isWithinSession is true while the previous log was kept as a match, so a NotSignedIn log
        // right after it joins that run.
        boolean isWithinSession = false;
        final ArrayList<LogFile> result = new ArrayList<LogFile>();
        // startLogFile holds the latest Started log until a match claims it or a non-matching log
        // drops it.
        LogFile startLogFile = null;
        for (int i = 0; i < logFiles.size(); ++i) {
            final String filename;
            final String[] nameParts;
            // Splitting on "-" or "." makes the third token the word after the date and time, e.g.
            // "12-34-Started.log" gives "Started".
            if ((nameParts = (filename = logFiles.get(i).file.getName()).split("-|\\."))[2].equals("Started")) {
                startLogFile = logFiles.get(i);
                isWithinSession = false;
            }
            else {
                // A NotSignedIn log right after a kept run closes the run and is kept even though
                // its name was not requested.
                if (isWithinSession && nameParts[2].equals("NotSignedIn")) {
                    result.add(logFiles.get(i));
                    isWithinSession = false;
                }
                else if (logFileNames.contains(filename)) {
                    isWithinSession = true;
                    if (startLogFile != null) {
                        result.add(startLogFile);
                        startLogFile = null;
                    }
                    result.add(logFiles.get(i));
                }
                else {
                    isWithinSession = false;
                    startLogFile = null;
                }
            }
        }
        return result;
    }
    
    /**
     * Writes each file as its own zip entry, named by the bare file name, into an in-memory buffer
     * and returns the finished archive bytes.
     */
    private byte[] zipLogs(final ArrayList<LogFile> logFiles) throws IOException {
        try (final ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
             final ZipOutputStream zos = new ZipOutputStream(byteArrayOutput)) {
            for (int i = 0; i < logFiles.size(); ++i) {
                final File file = logFiles.get(i).file;
                // Opening the file before putNextEntry means a file that cannot be opened adds no
                // entry; the FileNotFoundException is logged and the loop moves to the next file.
                try (final FileInputStream fis = new FileInputStream(file)) {
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    final byte[] buffer = new byte[1024];
                    int length;
                    while ((length = fis.read(buffer)) >= 0) {
                        // The cap is checked against the compressed bytes already in the buffer
                        // before every 1024-byte chunk; once reached, closing the zip stream
                        // finishes the archive so the cut result is still a complete zip, and the
                        // rest of this file and all later files are left out.
                        if (byteArrayOutput.size() >= this.maxZipSize) {
                            zos.close();
                            return byteArrayOutput.toByteArray();
                        }
                        zos.write(buffer, 0, length);
                    }
                }
                catch (FileNotFoundException e) {
                    LogArchiveHandler.LOG.error("Unable to access a target log file while attempting to zip it.");
                }
            }
            // Closing here writes the zip directory into the buffer before its bytes are copied
            // out.
            zos.close();
            return byteArrayOutput.toByteArray();
        }
    }
    
    public LogArchiveHandler(final Browser aBrowser, final ExecutorService aBrowserExecutorService) {
        super(aBrowser, aBrowserExecutorService);
    }
    
    static {
        LOG = LoggerFactory.getLogger((Class)LogArchiveHandler.class);
        gson = new Gson();
    }
    
    /**
     * A log file together with the numeric date and time parsed from the first two parts of its
     * name.
     */
    final class LogFile
    {
        File file;
        int date;
        long time;
        
        private LogFile(final File f, final int d, final long t) {
            this.file = f;
            this.date = d;
            this.time = t;
        }
    }
    
    /**
     * Orders LogFile objects by date, then by time, both ascending; equal pairs compare as 0.
     */
    final class LogFileComparator implements Comparator
    {
        @Override
        public final int compare(final Object o1, final Object o2) {
            final LogFile lf1 = (LogFile)o1;
            final LogFile lf2 = (LogFile)o2;
            if (lf1.date - lf2.date < 0) {
                return -1;
            }
            if (lf1.date == lf2.date) {
                if (lf1.time - lf2.time < 0L) {
                    return -1;
                }
                if (lf1.time == lf2.time) {
                    return 0;
                }
                return 1;
            }
            else {
                return 1;
            }
        }
        
        private LogFileComparator() {
            super();
        }
    }
    
    /**
     * Shape of the JSON reply; Gson skips null fields by default, so data appears only where
     * buildResult sets it.
     */
    abstract class ResultBase
    {
        private String success;
        private HashSet<String> ids;
        private String data;
        private String error;
        
        final String serialize() {
            return LogArchiveHandler.gson.toJson(this);
        }
        
        private ResultBase(final boolean success, final HashSet<String> ids) {
            // success is written as the string "yes" or "no", and a null id set becomes an empty
            // one so ids is always present in the JSON.
            this.success = success ? "yes" : "no";
            this.ids = ids == null ? new HashSet<String>() : ids;
        }
    }
    
    final class FailureResult extends ResultBase
    {
        private FailureResult(final HashSet<String> ids) {
            super(false, ids);
        }
    }
    
    final class SuccessResult extends ResultBase
    {
        private SuccessResult(final HashSet<String> ids) {
            super(true, ids);
        }
    }
}
