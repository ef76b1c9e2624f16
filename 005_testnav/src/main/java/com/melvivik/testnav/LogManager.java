package com.melvivik.testnav;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.jul.LevelChangePropagator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;

import com.teamdev.jxbrowser.chromium.LoggerProvider;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * This class centralizes the LogFile Management.
 */
public final class LogManager {
  /** Whether we've called setup yet. */
  private static boolean initialized = false;

  /**
   * DEFAULT means logging did switch, but to the fallback name, because the requested name was
   * rejected.
   */
  public static enum LogSwitchResult {
    SUCCESS, FAILURE, DEFAULT
  }

  /**
   * Initializes the logger with a default log file. Once a proper filename
   * is determined, use {@link #switchLogFile} to change the log file location.
   */
  public static void initLogging() {
    // Repeat calls do nothing. switchLogFile refuses to run until this method has set initialized.
    if (initialized) {
      return;
    }

    // Remove any existing handlers that bypass SLF4J, then bridge JUL to SLF4J.
    SLF4JBridgeHandler.removeHandlersForRootLogger();
    // One bridge handler is shared by the three browser loggers so their JUL records reach the
    // logback appenders configured below.
    final SLF4JBridgeHandler julHandler = new SLF4JBridgeHandler();

    // Only let SEVERE messages through from the browser loggers.
    final java.util.logging.Logger chromiumLogger
        = LoggerProvider.getChromiumProcessLogger();
    final java.util.logging.Logger ipcLogger = LoggerProvider.getIPCLogger();
    final java.util.logging.Logger browserLogger
        = LoggerProvider.getBrowserLogger();
    chromiumLogger.setLevel(java.util.logging.Level.SEVERE);
    ipcLogger.setLevel(java.util.logging.Level.SEVERE);
    browserLogger.setLevel(java.util.logging.Level.SEVERE);

    // Remove any existing handlers, then add ours.
    for (final Handler h : chromiumLogger.getHandlers()) {
      chromiumLogger.removeHandler(h);
    }
    for (final Handler h : ipcLogger.getHandlers()) {
      ipcLogger.removeHandler(h);
    }
    for (final Handler h : browserLogger.getHandlers()) {
      browserLogger.removeHandler(h);
    }
    chromiumLogger.addHandler(julHandler);
    browserLogger.addHandler(julHandler);
    ipcLogger.addHandler(julHandler);

    final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss",
       Locale.getDefault());
    // File name is a 15-character UTC timestamp (yyyyMMdd-HHmmss) followed by -Started.log.
    String newLogFileName = sdf.format(cal.getTime()) + "-Started.log";
    String logsDirectory = AppEnvironment.getInstance().getLogsDirPath();
    File logsDir = new File(logsDirectory);
    // Creates any missing parent folders and does nothing if the folder already exists.
    logsDir.mkdirs();
    final String newLogFilePath = logsDirectory
       + File.separator + newLogFileName;

    final ch.qos.logback.classic.LoggerContext lc =
       (ch.qos.logback.classic.LoggerContext)
       org.slf4j.LoggerFactory.getILoggerFactory();
    // reset drops every appender and listener configured earlier. Call this before anything else
    // adds appenders, e.g. addConsoleAppender, or they are lost.
    lc.reset();

    // Mirrors logback level changes onto JUL loggers.
    final LevelChangePropagator levelChangePropagator =
       new LevelChangePropagator();
    levelChangePropagator.setContext(lc);
    levelChangePropagator.setResetJUL(true);
    lc.addListener(levelChangePropagator);

    // Pattern layout for the log entries
    final PatternLayoutEncoder pattern = new PatternLayoutEncoder();
    // Gives an ISO-8601 UTC timestamp, the first letter of the level, the thread name padded or
    // cut to 16 characters, then the message.
    pattern.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n");
    pattern.setContext(lc);
    pattern.start();

    final FileAppender<ILoggingEvent> fileAppender =
       new FileAppender<ILoggingEvent>();
    // switchLogFile finds and replaces this appender by this exact name, so both places must use
    // the same string.
    fileAppender.setName("testNavFileAppender");
    fileAppender.setFile(newLogFilePath);
    fileAppender.setEncoder(pattern);
    fileAppender.setContext(lc);
    fileAppender.start();

    ch.qos.logback.classic.Logger theLogger =
       (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(
       org.slf4j.Logger.ROOT_LOGGER_NAME);
    // Add the newly created appender to the ROOT logger
    theLogger.addAppender(fileAppender);
    // By default, log entries of level "DEBUG" will be captured
    theLogger.setLevel(ch.qos.logback.classic.Level.DEBUG);
    // Keep log entries from being passed on to other appenders.
    theLogger.setAdditive(false);

    // Set only after every step succeeds. An exception earlier leaves it false, so a later call
    // retries the setup.
    initialized = true;
  }

  /**
   * Sets the log level to be one of the following:
   * OFF ERROR WARN INFO DEBUG TRACE ALL
   * @param logLevel
   *          The string value of the new log level.
   */
  public static void setLogLevel(final String logLevel) {
    final ch.qos.logback.classic.Logger rootLogger =
       (ch.qos.logback.classic.Logger)
       LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);

    // Converts String to corresponding log level.
    final ch.qos.logback.classic.Level level =
       ch.qos.logback.classic.Level.toLevel(logLevel.toUpperCase());

    // toLevel falls back to DEBUG for an unknown name, so a misspelt level lowers the threshold
    // instead of being rejected. A null logLevel throws before this point.
    rootLogger.setLevel(level);

    // Chromium log level thats equivalent to the test nav log level.
    Level chromiumLogLevel;
    // Logback levels grow with severity, hence the <= chain. Examples: DEBUG maps to FINE, INFO to
    // INFO, and ERROR or OFF to SEVERE. ALL is tested first because it is also <= TRACE.
    if (level.equals(ch.qos.logback.classic.Level.ALL)) {
      chromiumLogLevel = Level.ALL;
    } else if (level.toInt() <= ch.qos.logback.classic.Level.TRACE.toInt()) {
      chromiumLogLevel = Level.FINEST;
    } else if (level.toInt() <= ch.qos.logback.classic.Level.DEBUG.toInt()) {
      chromiumLogLevel = Level.FINE;
    } else if (level.toInt() <= ch.qos.logback.classic.Level.INFO.toInt()) {
      chromiumLogLevel = Level.INFO;
    } else if (level.toInt() <= ch.qos.logback.classic.Level.WARN.toInt()) {
      chromiumLogLevel = Level.WARNING;
    } else {
      chromiumLogLevel = Level.SEVERE;
    }

    LoggerProvider.setLevel(chromiumLogLevel);
  }

  /**
   * Creates and appends a Console Appender to ROOT logger.
   */
  public static void addConsoleAppender() {
    // Call after initLogging, whose reset would remove this appender. Each call attaches another
    // console appender, so calling twice prints every line twice.
    final ch.qos.logback.classic.LoggerContext lc =
       (ch.qos.logback.classic.LoggerContext)
       org.slf4j.LoggerFactory.getILoggerFactory();

    final ch.qos.logback.classic.Logger theLogger =
       lc.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);

    // Pattern layout for the log entries
    final PatternLayoutEncoder pattern = new PatternLayoutEncoder();
    pattern.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n");
    pattern.setContext(lc);
    pattern.start();

    final ConsoleAppender<ILoggingEvent> consoleAppender =
       new ConsoleAppender<ILoggingEvent>();
    consoleAppender.setContext(lc);
    consoleAppender.setName("console");
    consoleAppender.setEncoder(pattern);
    consoleAppender.start();

    // Add the newly created appender to ROOT logger.
    theLogger.addAppender(consoleAppender);
  }

  /**
   * Switch the log file we're currently writing to.
   *
   * @param newPartialLogFileName
   *          Portion of the file name to append to current time (UTC) string.
   * @return success of attempted switch.
   */
  public static LogSwitchResult switchLogFile(
     final String newPartialLogFileName) {

    // The ROOT logger
    final ch.qos.logback.classic.Logger theLogger =
       (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(
       org.slf4j.Logger.ROOT_LOGGER_NAME);
    // Stays null on the normal path and becomes SUCCESS at the end. DEFAULT or FAILURE, once set,
    // takes precedence.
    LogSwitchResult result = null;
    try {
      if (initialized) {
        final Calendar cal =
           Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final SimpleDateFormat sdf =
           new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());

        String newLogFileName;
        // Null or empty input gives <timestamp>-NotSignedIn.log and counts as SUCCESS.
        if (newPartialLogFileName == null || newPartialLogFileName.isEmpty()) {
          newLogFileName = "NotSignedIn";
          newLogFileName = sdf.format(cal.getTime()) + "-"
             + newLogFileName + ".log";
        } else {
          // The name arrives URL-encoded. %2F becomes a slash here, which is why separators are
          // stripped after decoding. A malformed escape throws IllegalArgumentException, which
          // ends as FAILURE.
          String decodedName = URLDecoder
             .decode(newPartialLogFileName, "UTF-8");
          // Strip path separators so the name cannot point at other folders.
          if (decodedName.contains("/")
              || decodedName.contains("\\")) {
            // replaceAll takes a regex: "\\\\" matches one backslash. Example: "a/../b" becomes
            // "a..b".
            decodedName = decodedName
               .replaceAll("/", "");
            decodedName = decodedName
               .replaceAll("\\\\", "");
          }
          try {
            final File newLogFile = new File(decodedName);
            // Names that survive stripping can still be rejected. The canonical name of ".", ".."
            // or an empty string is a folder's name, which differs from the input.
            newLogFile.getCanonicalPath();
            if (!newLogFile.getCanonicalFile().getName()
                .equals(decodedName)) {
              theLogger.error("Client provided part of log file name"
                 + " invalid : {}", decodedName);
              throw new IOException();
            } else {
              newLogFileName = sdf.format(cal.getTime()) + "-"
                 + decodedName + ".log";
              // Reject names that would make the path too long.
              if (newLogFileName.length() > 250) {
                theLogger.error("New log file name too long : {}",
                   newLogFileName);
                throw new IOException();
              }
            }
          } catch (IOException ioException) {
            // Fall back to a default name.
            theLogger.error("Invalid unique part of new log file name passed"
               + " in (decoded) : {}, switching to default log name {}",
               decodedName, "default-in-test");
            // The fallback has no timestamp and no .log suffix, so every rejected switch writes to
            // the same file.
            newLogFileName = "default-in-test";
            result = LogSwitchResult.DEFAULT;
          }
        }

        final String logsDirectory = AppEnvironment.getInstance()
           .getLogsDirPath();
        final String newLogFilePath = logsDirectory
           + File.separator + newLogFileName;

        final ch.qos.logback.classic.LoggerContext ctx =
           (ch.qos.logback.classic.LoggerContext)
           org.slf4j.LoggerFactory.getILoggerFactory();

        final LevelChangePropagator levelChangePropagator =
           new LevelChangePropagator();
        levelChangePropagator.setContext(ctx);
        levelChangePropagator.setResetJUL(true);
        ctx.addListener(levelChangePropagator);

        // Pattern layout for the log entries
        final PatternLayoutEncoder pattern = new PatternLayoutEncoder();
        pattern.setPattern("%date{ISO8601, UTC} %.-1level"
           + " [%-16.16thread] %msg%n");
        pattern.setContext(ctx);
        pattern.start();

        // The new appender starts before the old one stops, so the debug line below still lands in
        // the old file.
        final FileAppender<ILoggingEvent> newFileAppender =
           new FileAppender<ILoggingEvent>();
        newFileAppender.setName("testNavFileAppender");
        newFileAppender.setFile(newLogFilePath);
        newFileAppender.setEncoder(pattern);
        newFileAppender.setContext(ctx);
        newFileAppender.start();

        theLogger.debug("Switching logging to {}", newLogFileName);

        // Stop appender.
        theLogger.getAppender("testNavFileAppender").stop();

        // Detach the default appender from this logger.
        theLogger.detachAppender("testNavFileAppender");

        // Add the newly created appender to this logger.
        theLogger.addAppender(newFileAppender);

        // Log at DEBUG by default.
        theLogger.setLevel(ch.qos.logback.classic.Level.DEBUG);
        // Keep log entries from being passed on to other appenders.
        theLogger.setAdditive(false);

        // First entry written to the new file.
        theLogger.debug("Logging updated");

      } else {
        System.out.println("Tried to switch logs before logging was initialized");
        result = LogSwitchResult.FAILURE;
      }
    } catch (final Exception anyError) {
      // Any exception from the steps above ends as FAILURE. The new appender may already be
      // started at that point.
      result = LogSwitchResult.FAILURE;
      theLogger.error("Error while switching log files", anyError);
    }
    if (result == null) {
      result = LogSwitchResult.SUCCESS;
    }
    return result;
  }
}
