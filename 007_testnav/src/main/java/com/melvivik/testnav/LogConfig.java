/*
 * Sets up logback as the logging backend for the app and for the embedded JxBrowser engine, writes
 * to a timestamped file in the app's log directory, and can later move that output to a new file.
 * initLogging must run first. It resets the logback context, routes JxBrowser's java.util.logging
 * output through the SLF4J bridge, and sets the flag that switchLogFile checks. The file appender
 * is registered as testNavFileAppender, and switchLogFile looks it up by that name to stop and
 * detach it, so both methods must use the same name. setLogLevel keeps the root and JxBrowser
 * levels in step, and initConsoleLogging adds console output on top.
 */
package com.melvivik.testnav;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.jul.LevelChangePropagator;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;

import com.teamdev.jxbrowser.logging.Level;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Handler;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public final class LogConfig {

    /**
     * Set only at the end of initLogging. While it is true, a repeated initLogging call returns at
     * once. While it is false, switchLogFile returns FAILURE.
     */
    private static boolean initialized = false;

    /**
     * Outcome of switchLogFile. SUCCESS means the requested name was used. DEFAULT means the name
     * part was rejected and the fixed fallback name was used. FAILURE means logging was not
     * initialized or an exception stopped the switch.
     */
    public static enum LogSwitchResult {
        SUCCESS,
        FAILURE,
        DEFAULT
    }

    public static void initLogging() {
        if (initialized) {
            return;
        }
        // remove existing handlers attached to the java.util.logging root logger
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        // Redirect JxBrowser logging to our logging library
        SLF4JBridgeHandler handler  = new SLF4JBridgeHandler();

        // And then create an Logger for JxBrowser alone and set this handler

        com.teamdev.jxbrowser.logging.Logger.level(Level.ERROR);

        // Messages under this logger name are capped at SEVERE and passed to the bridge handler,
        // so JxBrowser output ends up in the logback file.
        java.util.logging.Logger jxBrowserLogger = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");
        jxBrowserLogger.setLevel(java.util.logging.Level.SEVERE);
        // Remove the handlers already attached to this logger
        for (Handler jxbHandler : jxBrowserLogger.getHandlers())  {
            jxBrowserLogger.removeHandler(jxbHandler);
        }
        jxBrowserLogger.addHandler(handler);


        // The file name is the current time in yyyyMMdd-HHmmss form followed by -Started.log.
        // mkdirs creates the log directory if it is missing, and its result is not checked.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        String fileName = sdf.format(cal.getTime()) + "-Started.log";
        String logDir = AppContext2.getInstance().getLogDirectory();
        File logDirFile = new File(logDir);
        logDirFile.mkdirs();
        String fullFileName = logDir + File.separator + fileName;

        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops every appender and level already on the context, including a console
        // appender added by an earlier initConsoleLogging call. Console logging therefore has to
        // be added after this method runs.
        lc.reset();

        // Propagate logback level changes to java.util.logging
        LevelChangePropagator julChangePropagator = new LevelChangePropagator();
        julChangePropagator.setContext(lc);
        julChangePropagator.setResetJUL(true);
        lc.addListener(julChangePropagator);
        
        PatternLayoutEncoder patEncoder = new PatternLayoutEncoder();
        // The pattern prints an ISO8601 UTC timestamp, the first letter of the level, the thread
        // name padded or cut to 16 characters, and then the message. The encoder must be started
        // before the appender that uses it.
        patEncoder.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n");
        patEncoder.setCharset(StandardCharsets.UTF_8);
        patEncoder.setContext(lc);
        patEncoder.start();

        FileAppender fileAppender = new FileAppender();
        fileAppender.setName("testNavFileAppender");
        // switchLogFile uses this name as the key to find and replace this appender.
        fileAppender.setFile(fullFileName);
        fileAppender.setEncoder(patEncoder);
        fileAppender.setContext(lc);
        fileAppender.start();

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        rootLogger.addAppender(fileAppender);
        
        // The root starts at DEBUG until setLogLevel changes it.
        rootLogger.setLevel(ch.qos.logback.classic.Level.DEBUG);
        rootLogger.setAdditive(false);
        
        initialized = true;
    }

    // parameter examples: off, debug, error
    public static void setLogLevel(String level) {
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        // The name is upper-cased and mapped by logback's toLevel, which falls back to DEBUG for
        // an unknown name. A null argument throws NullPointerException.
        ch.qos.logback.classic.Level actualLvl = ch.qos.logback.classic.Level.toLevel(level.toUpperCase());
        rootLogger.setLevel(actualLvl);

        // set JxBrowser log level as well
        Level targetJxBrowserLogLevel;
        // JxBrowser has fewer levels, so logback's integer scale is grouped: ALL, TRACE and DEBUG
        // give ALL; INFO gives INFO; WARN gives WARNING; ERROR and OFF give ERROR. For example,
        // "warn" gives WARN_INT 30000, which fails the INFO test and passes the WARN test.
        if (actualLvl.equals(ch.qos.logback.classic.Level.ALL)) {
            targetJxBrowserLogLevel = Level.ALL;
        }
        else if (actualLvl.toInt() <= ch.qos.logback.classic.Level.TRACE_INT) {
            targetJxBrowserLogLevel = Level.ALL;
        }
        else if (actualLvl.toInt() <= ch.qos.logback.classic.Level.DEBUG_INT) {
            targetJxBrowserLogLevel = Level.ALL;
        }
        else if (actualLvl.toInt() <= ch.qos.logback.classic.Level.INFO_INT) {
            targetJxBrowserLogLevel = Level.INFO;
        }
        else if (actualLvl.toInt() <= ch.qos.logback.classic.Level.WARN_INT) {
            targetJxBrowserLogLevel = Level.WARNING;
        }
        else {
            targetJxBrowserLogLevel = Level.ERROR;
        }
        com.teamdev.jxbrowser.logging.Logger.level(targetJxBrowserLogLevel);
    }
    
    /**
     * Adds a UTF-8 console appender with the same pattern to the root logger without resetting the
     * context, so it sits alongside any appenders already attached. A later initLogging reset
     * removes it.
     */
    public static void initConsoleLogging() {
        LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger rootLogger = lc.getLogger("ROOT");

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n");
        encoder.setCharset(StandardCharsets.UTF_8);
        encoder.setContext(lc);
        encoder.start();
        
        ConsoleAppender ca = new ConsoleAppender();
        ca.setContext(lc);
        ca.setName("console");
        ca.setEncoder(encoder);
        ca.start();
        rootLogger.addAppender(ca);
    }

    /**
     * Moves file logging to a new file named from the current time and a caller-supplied part, and
     * reports the outcome as a LogSwitchResult instead of throwing.
     */
    public static LogSwitchResult switchLogFile(String newLogFileUniquePart) {
        LogSwitchResult result = null;
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        try {
            String newFileName;
            if (!initialized) {
                System.out.println("Tried to switch logs before logging was initialized");
                return LogSwitchResult.FAILURE;
            }
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
            // A null or empty part produces a name ending in -NotSignedIn.log.
            if (newLogFileUniquePart == null || newLogFileUniquePart.isEmpty()) {
                // this could occur legitimately when user has not yet signed in
                newLogFileUniquePart = "NotSignedIn";
                newFileName = sdf.format(cal.getTime()) + "-" + newLogFileUniquePart + ".log";
            }
            else {
                // The part arrives URL-encoded, so it is decoded first. A malformed escape throws
                // IllegalArgumentException, which the outer catch turns into FAILURE. Separators
                // are stripped next, so "a%2Fb" becomes "ab".
                String decodedPart = URLDecoder.decode(newLogFileUniquePart, "UTF-8");
                // sanitize in case of hack
                if (decodedPart.contains("/") || decodedPart.contains("\\")) {
                    decodedPart = decodedPart.replaceAll("/", "");
                    decodedPart = decodedPart.replaceAll("\\\\", "");
                }
                try {
                    // The canonical-name check rejects parts that still resolve to something other
                    // than a plain file name. For example, "%2E%2E" decodes to "..", whose
                    // canonical file is the parent of the working directory. Its name differs from
                    // the part, so the fallback is used.
                    File fileFromPart = new File(decodedPart);
                    // path shouldn't be resolved, name should come back same
                    fileFromPart.getCanonicalPath();
                    String passedInName = fileFromPart.getCanonicalFile().getName();
                    if (!passedInName.equals(decodedPart)) {
                        rootLogger.error("Client provided part of log file name invalid : {}", decodedPart);
                        throw new IOException();    
                    }
                    newFileName = sdf.format(cal.getTime()) + "-" + decodedPart + ".log";
                    // A full name longer than 250 characters is rejected in the same way and also
                    // leads to the fallback.
                    if (newFileName.length() > 250) {
                        rootLogger.error("New log file name too long : {}", newFileName);
                        throw new IOException();    
                    }
                }
                catch (IOException ioe) {                
                    // switch to a default going forward
                    rootLogger.error("Invalid unique part of new log file name passed in (decoded) : {}, switching to default log name {}", decodedPart, "default-in-test");
                    // The fallback name is used as it is, with no timestamp or extension. DEFAULT
                    // is recorded here so the success check at the end does not overwrite it.
                    newFileName = "default-in-test";
                    result = LogSwitchResult.DEFAULT;
                }
            }
            String fullFileName = AppContext2.getInstance().getLogDirectory() + File.separator + newFileName;
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

            LevelChangePropagator julChangePropagator = new LevelChangePropagator();
            julChangePropagator.setContext(lc);
            julChangePropagator.setResetJUL(true);
            lc.addListener(julChangePropagator);
            
            PatternLayoutEncoder patEncoder = new PatternLayoutEncoder();
            patEncoder.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n");
            patEncoder.setCharset(StandardCharsets.UTF_8);
            patEncoder.setContext(lc);
            patEncoder.start();

            // The new appender is built and started before the old one is stopped. As a result,
            // the "Switching logging" line goes to the old file and "Logging updated" goes to the
            // new one.
            FileAppender fileAppender = new FileAppender();
            fileAppender.setName("testNavFileAppender");
            fileAppender.setFile(fullFileName);
            fileAppender.setEncoder(patEncoder);
            fileAppender.setContext(lc);
            fileAppender.start();

            rootLogger.debug("Switching logging to {}", newFileName);
            // This lookup needs an appender named testNavFileAppender on the root logger. If there
            // is none, the call throws and the catch reports FAILURE.
            rootLogger.getAppender("testNavFileAppender").stop();
            rootLogger.detachAppender("testNavFileAppender");
            rootLogger.addAppender(fileAppender);
            
            rootLogger.setLevel(ch.qos.logback.classic.Level.DEBUG);
            rootLogger.setAdditive(false);
            rootLogger.debug("Logging updated");
            if (result == null) {
                result = LogSwitchResult.SUCCESS;
            }
        }
        catch (Exception e) {
            rootLogger.error("Error while switching log files", e);
            result = LogSwitchResult.FAILURE;
        }
        return result;
    }


}
