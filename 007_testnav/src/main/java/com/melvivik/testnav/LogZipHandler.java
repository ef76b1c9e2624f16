/*
 * Collects log files tied to requested ids, compresses them into one zip and returns it
 * Base64-encoded inside a JSON response. The page passes a JSON set of ids and an optional size
 * cap; buildResult finds .log files whose names carry one of those ids, sorts all parseable log
 * files by date and time, and picks the matching ones plus related session logs. These are zipped
 * newest first, and zipping stops at the cap. Responses are serialized by Gson from the Response
 * classes and include the matched ids.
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

public class LogZipHandler extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(LogZipHandler.class);
    private static final Gson gson = new Gson();

    // the maximum size of the zipped content
    private long maxZipBytes;
    /**
     * JSON text of a set of ids, read from parameter "3" and parsed with Gson in buildResult.
     */
    private String requestedIds;

    /**
     * Pairs a log file with the numeric date and time parsed from the first two hyphen-separated
     * parts of its name.
     */
    final class LogFile {
        File file;
        int date;
        long time;

        private LogFile(File file, int date, long time) {
            this.file = file;
            this.date = date;
            this.time = time;
        }
    }

    /**
     * Orders LogFile objects by date, then by time, both ascending; for example (5, 300) sorts
     * before (6, 100), and (5, 100) sorts before (5, 300).
     */
    final class LogFileComparator implements Comparator {

        private LogFileComparator() {
        }

        @Override
        public final int compare(Object reference, Object logFile) {
            LogFile log1 = (LogFile) reference;
            LogFile log2 = (LogFile) logFile;
            LogFile logFile1 = log1;
            if ((logFile1.date - log2.date) < 0)
                return -1;
            else if (logFile1.date == log2.date) {
                if ((logFile1.time - log2.time) < 0)
                    return -1;
                if (logFile1.time == log2.time)
                    return 0;
                return 1;
            }
            return 1;
        }
    }

    /**
     * Shape of the JSON sent to the page; Gson serializes these private fields by reflection and
     * by default leaves out any field that is null.
     */
    abstract class Response {
        private boolean success;
        private String message;
        private HashSet ids;
        private String zipData;
        private String logName;

        private Response(boolean success, HashSet ids) {
            this.success = success;
            // A null id set is replaced with an empty one, so the ids field is written as []
            // rather than being omitted.
            if (ids == null) {
                ids = new HashSet();
            }
            this.ids = ids;
        }

        final String toJson() {
            return gson.toJson(this);
        }
    }

    final class SuccessResponse extends Response {
        private SuccessResponse(HashSet ids) {
            super(true, ids);
        }
    }

    final class FailureResponse extends Response {
        private FailureResponse(HashSet ids) {
            super(false, ids);
        }
    }

    public LogZipHandler(Browser browser, ExecutorService callbackThreadpool) {
        super(browser, callbackThreadpool);
    }

    @Override
    public final AgentResult buildResult() {

        File logFolder;
        // Without a configured log folder the call fails with an empty id list.
        String logFolderValue = RuntimeEnvironment.getInstance().getLogsPath();
        String errorMessage = "";
        if (logFolderValue == null) {
            errorMessage = "Unable to find the log folder.";
            logger.error(errorMessage);
            return new AgentResult(false, requestId, new FailureResponse(null).toJson());
        }

        logFolder = new File(logFolderValue);

        HashSet requestedIdsHash;
        Type collection = new TypeToken<HashSet>(){}.getType();
        // Gson turns the JSON array text into a HashSet of the ids, so ["a","b"] becomes the set
        // {a, b}.
        requestedIdsHash = gson.fromJson(requestedIds, collection);

        // A missing folder or an empty id set is reported as success, with no ids and no zip data.
        if (logFolder.exists() == false || requestedIdsHash.isEmpty()) {
            /*
             * If there are no valid ids, return as though the operation was a success.
             */
            return new AgentResult(true, requestId, new SuccessResponse(null).toJson());
        }

        // List of names of the files opened by the requested ids.
        HashSet filesByRequestedIds;
        try {
            filesByRequestedIds = findMatchingLogs(logFolder, requestedIdsHash);
        } catch (IOException e) {
            logger.error("IO exception occurred when accessing log files.");
            return new AgentResult(false, requestId, new FailureResponse(null).toJson());
        }

        HashSet targetIds;
        if (filesByRequestedIds.size() > 0) {
            /*
             * Successfully opened log file(s). Build a collection of ids to include in the
             * return response.
             */
            targetIds = new HashSet();
            // The found set holds file names, so each one is reduced back to its id; several files
            // carrying the same id collapse into a single entry.
            for (String newSetId : (HashSet<String>)filesByRequestedIds) {
                targetIds.add(extractId(newSetId));
            }
        } else {
            /*
             * No match found, therefore there are no matched ids. Nothing to do.
             */
            return new AgentResult(true, requestId, new SuccessResponse(null).toJson());
        }

        // Collection of valid log files.
        ArrayList logs;

        try {
            logs = listLogFiles(logFolder);
        } catch (IOException e) {
            logger.error("IO exception occurred when accessing log files.");
            return new AgentResult(false, requestId, new FailureResponse(targetIds).toJson());
        }

        // Sorting oldest first lets selectLogsToSend see each session's Started log before the
        // logs that follow it.
        logs.sort(new LogFileComparator());

        // Collection of log files to add to the response object.
        ArrayList logsToSend = selectLogsToSend(logs, filesByRequestedIds);
        // Reversed so the newest selected logs are zipped first and are the ones kept when the
        // size cap cuts the archive short.
        Collections.reverse(logsToSend);

        // Compress the selected log files.
        byte[] zipData;

        try {
            zipData = zipLogs(logsToSend);
        } catch (IOException e) {
            logger.error("IO exception occurred when accessing log files.");
            return new AgentResult(false, requestId, new FailureResponse(targetIds).toJson());
        }

        Response resp = new SuccessResponse(targetIds);
        String encodedZip = Base64.getEncoder().encodeToString(zipData);
        resp.zipData = encodedZip;
        return new AgentResult(true, requestId, resp.toJson());
    }

    @Override
    public final void readParams(JsObject input) {
        requestedIds = (String)input.property("3").orElse(null);
        // Parameter "4" is a decimal byte count; a non-numeric value makes parseLong throw
        // NumberFormatException.
        String inputTemp = (String)input.property("4").orElse("10240000"); // Default size is 10MB.
        maxZipBytes = Long.parseLong(inputTemp);
        // Values below 0 or above 10240000 fall back to 10240000; a value of 0 is accepted, and
        // with it zipLogs stops before writing any file content.
        if (maxZipBytes < 0 || maxZipBytes > 10240000) {
            logger.error("Specified max zipped size out of range. Setting it to default of 10MB.");
            maxZipBytes = 10240000;
        }
    }

    /**
     * Returns the names, not the ids, of the .log files in the folder whose embedded id is in the
     * requested set; when listFiles returns null, for example because the folder is not a readable
     * directory, an IOException is raised.
     */
    private HashSet findMatchingLogs(File logFolder, HashSet requestedIds) throws IOException {
        // Get all files under the log folders.
        File[] files = logFolder.listFiles();
        if (files == null) {
            throw new IOException();
        }

        HashSet resultSet = new HashSet();
        for (File logFile : files) {
            String fileName = logFile.getName();
            if (getExtension(fileName).equals(".log")) {
                String id = extractId(fileName);
                if (id != null && requestedIds.contains(id))
                    resultSet.add(fileName);
            }
        }
        return resultSet;
    }

    private static String getExtension(String fileName) {
        String ext = "";
        // The result keeps the dot, and i > 0 means that a name whose only dot is its first
        // character, such as ".log", has no extension.
        int i = fileName.lastIndexOf(".");
        if (i > 0)
            ext = fileName.substring(i);
        return ext;
    }

    /**
     * Takes the text between the first "id[" and the next "]": "5-120-Opened id[abc].log" gives
     * "abc"; a name with no "id[", with no closing "]", or with an empty "id[]" gives null.
     */
    private String extractId(String fileName) {
        String id = null;
        String[] tokens = fileName.split("id\\[");

        if (tokens.length > 1) {
            String afterKey = tokens[1];
            int first = afterKey.indexOf("]");
            if (first > 0)
                id = tokens[1].substring(0, first);
        }
        return id;
    }

    private ArrayList listLogFiles(File logFolder) throws IOException {
        ArrayList resultLogs = new ArrayList();

        // Get all the files under the log folder.
        File[] files = logFolder.listFiles();
        if (files == null) {
            throw new IOException();
        }

        String extension;
        if (files.length > 0) {
            for (File logFile : files) {
                extension = getExtension(logFile.getName());
                if (extension.equals(".log")) {
                    // A usable name needs at least three hyphen-separated parts, the first two
                    // numeric; "5-120-Started.log" gives date 5 and time 120. Other names are
                    // skipped, and those whose number parts fail to parse are logged as an error
                    // first.
                    String[] tokens = logFile.getName().split("-");
                    if (tokens.length > 2) {
                        String logDate = tokens[0];
                        String logTime = tokens[1];
                        try {
                            int intDate = Integer.parseInt(logDate);
                            long longTime = Long.parseLong(logTime);
                            resultLogs.add(new LogFile(logFile, intDate, longTime));
                        } catch (NumberFormatException nfe) {
                            logger.error("Found a log file name that contains non-parseable date or time value.");
                        }
                    }
                }
            }
        }
        return resultLogs;
    }

    /**
     * Walks the sorted logs session by session: a Started log is held back and added only just
     * before a requested log that directly follows it, a NotSignedIn log directly after a
     * requested log is also added, and any other unrequested log ends the run.
     */
    private ArrayList selectLogsToSend(ArrayList logs, HashSet logSet) {
        LogFile lastLogStarted = null;
        boolean foundMatchedInCurrentSession = false;

        ArrayList selected = new ArrayList();
        for (int i = 0; i < logs.size(); i++) {
            String logFileName = ((LogFile)logs.get(i)).file.getName();
            // Splitting on "-" or "." makes the third part the log's kind, so "5-120-Started.log"
            // gives [5, 120, Started, log].
            String[] logParts = logFileName.split("-|\\.");

            // If a new app session has started, reset appropriate flags.
            if (logParts[2].equals("Started")) {
                lastLogStarted = (LogFile)logs.get(i);
                foundMatchedInCurrentSession = false;
                continue;
            }

            if (foundMatchedInCurrentSession && logParts[2].equals("NotSignedIn")) {
                selected.add((LogFile)logs.get(i));
                foundMatchedInCurrentSession = false;
                continue;
            }

            // Log contains requested ID.
            if (logSet.contains(logFileName)) {
                // This flag tells that we found a matching opened file in the current app session.
                foundMatchedInCurrentSession = true;

                if (lastLogStarted != null) {
                    // Add the 'app started' log ahead of the matching log.
                    selected.add(lastLogStarted);
                    lastLogStarted = null;
                }
                selected.add((LogFile)logs.get(i));
            } else {
                // Clearing here means a held Started log is sent only when a requested log comes
                // right after it.
                lastLogStarted = null;
                foundMatchedInCurrentSession = false;
            }
        }
        return selected;
    }

    private byte[] zipLogs(ArrayList logsToSend) throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();
             ZipOutputStream zs = new ZipOutputStream(os)) {
            for (int i = 0; i < logsToSend.size(); i++) {
                File fileToZip = ((LogFile)logsToSend.get(i)).file;
                try (FileInputStream fis = new FileInputStream(fileToZip)) {
                    ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                    zs.putNextEntry(zipEntry);

                    // Each file is copied in 1024-byte chunks, and the byte count of os, which
                    // sees only compressed output, is checked before every chunk.
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = fis.read(bytes)) >= 0) {
                        // Once the cap is reached, the archive is finished with what has been
                        // written so far and returned early, so any later files are left out.
                        if (os.size() >= maxZipBytes) {
                            zs.close();
                            return os.toByteArray();
                        }
                        zs.write(bytes, 0, length);
                    }
                } catch (FileNotFoundException e) {
                    // A file that cannot be opened is logged and skipped, and the remaining files
                    // are still zipped.
                    logger.error("Unable to access a target log file while attempting to zip it.");
                }
            }
            zs.close();
            return os.toByteArray();
        }
    }
}
