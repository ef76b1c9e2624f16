package com.melvivik.testnav;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.jul.LevelChangePropagator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;

import com.teamdev.jxbrowser.chromium.LoggerProvider;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Class containing logger-related methods to configure initial logging, set the desired file, and
 * switch to another log file.
 *
 */
public final class LogConfig {
   
   private static boolean initialized = false;
   
   /** Enum containing possible results from switching to another log file */
   public enum LogSwitchResult {
      /** Indicates that the call to switch the log file succeeded */
      SUCCESS,
      /** Indicates that the call to switch the log file failed */
      FAILURE,
      /** Indicates that the call to switch the log file succeeded, but used the default log file */
      DEFAULT
   }

   /**
    * Safe to call repeatedly: only the first call configures logging, and initialized also gates
    * switchLogFile.
    */
   public static void initFileLogging() {
      if (!initialized) {
         // Direct java.util.logging to SLF4J (logback writes the log file)
         SLF4JBridgeHandler.removeHandlersForRootLogger();
         SLF4JBridgeHandler sbh = new SLF4JBridgeHandler();
         
         // Set up the loggers used by JxBrowser
         Logger chromiumLogger = LoggerProvider.getChromiumProcessLogger();
         Logger ipcLogger = LoggerProvider.getIPCLogger();
         Logger browserLogger = LoggerProvider.getBrowserLogger();
         
         // Disable everything but SEVERE messages (reduces log file clutter)
         chromiumLogger.setLevel(Level.SEVERE);
         ipcLogger.setLevel(Level.SEVERE);
         browserLogger.setLevel(Level.SEVERE);
         
         // And force removal of any handlers that might have been added
         for (Handler h : chromiumLogger.getHandlers()) {
            chromiumLogger.removeHandler(h);
         }
         for (Handler h : ipcLogger.getHandlers()) {
            ipcLogger.removeHandler(h);
         }
         for (Handler h : browserLogger.getHandlers()) {
            browserLogger.removeHandler(h);
         }
         
         // Finally, connect the JxBrowser loggers to SLF4J
         chromiumLogger.addHandler(sbh);
         browserLogger.addHandler(sbh);
         ipcLogger.addHandler(sbh);
      
         // Timestamps use UTC so file names sort the same whatever the local zone, e.g.
         // 20240101-120000-Started.log.
         Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
         String date = sdf.format(cal.getTime());
         String logFile = date + "-Started.log";
         String logDirStr = AppEnvironment.getInstance().getLogDirectory();
         File logDir = new File(logDirStr);
         // mkdirs result is ignored; if the directory cannot be created the file appender fails at
         // start.
         logDir.mkdirs();
         logFile = logDirStr + File.separator + logFile;
         
         LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
         // The reset drops any earlier appenders, so the file appender below is the root's only
         // one until addConsoleAppender.
         lc.reset();  // Clear any existing configuration
           
         // Set up logger to support automatic level propagation 
         LevelChangePropagator levelChangePropagator = new LevelChangePropagator();
         levelChangePropagator.setContext(lc);
         // Lets logback level changes reach the JUL loggers without paying for JUL's
         // disabled-level checks.
         levelChangePropagator.setResetJUL(true);
         lc.addListener(levelChangePropagator);
           
         PatternLayoutEncoder encoder = new PatternLayoutEncoder();
         // %.-1level keeps only the first letter of the level, e.g. D for DEBUG.
         encoder.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n");
         encoder.setCharset(StandardCharsets.UTF_8);
         encoder.setContext(lc);
         encoder.start();
           
         FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
         // This name is how switchLogFile finds and replaces the appender; both must match.
         fileAppender.setName("testNavFileAppender");
         fileAppender.setFile(logFile);
         fileAppender.setEncoder(encoder);
         fileAppender.setContext(lc);
         fileAppender.start();
           
         ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
         // Add the file appender to the root logger
         rootLogger.addAppender(fileAppender);
         // Set root logger to DEBUG
         rootLogger.setLevel(ch.qos.logback.classic.Level.DEBUG);
         // Stop logger from sending message to parent (so we don't get duplicate logs)
         rootLogger.setAdditive(false);
                    
         initialized = true;
      }
   }
   
   /**
    * Set the logging level using the passed in levelString value (a logback level name), and map it to the
    * closest java.util.logging level for the JxBrowser loggers.
    *
    * @param levelString The string containing the level to use
    */
   public static void setLogLevel(String levelString) {
      ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
      // toLevel falls back to DEBUG for an unrecognised name; a null levelString throws here.
      ch.qos.logback.classic.Level loggerSlf4jLevel = ch.qos.logback.classic.Level.toLevel(levelString.toUpperCase());
      rootLogger.setLevel(loggerSlf4jLevel);
      // Also adjust the level for the JxBrowser loggers
      Level loggerJxLevel;
      // Logback's integer levels (TRACE 5000, DEBUG 10000, INFO 20000, WARN 30000, ERROR 40000)
      // map to JUL's FINEST, FINE, INFO and WARNING in turn; anything higher becomes SEVERE.
      if (loggerSlf4jLevel.equals(ch.qos.logback.classic.Level.ALL)) {
         loggerJxLevel = java.util.logging.Level.ALL;
      }
      else if (loggerSlf4jLevel.toInt() <= ch.qos.logback.classic.Level.TRACE_INT) {
         loggerJxLevel = java.util.logging.Level.FINEST;
      }
      else if (loggerSlf4jLevel.toInt() <= ch.qos.logback.classic.Level.DEBUG_INT) {
         loggerJxLevel = java.util.logging.Level.FINE;
      }
      else if (loggerSlf4jLevel.toInt() <= ch.qos.logback.classic.Level.INFO_INT) {
         loggerJxLevel = java.util.logging.Level.INFO;
      }
      else if (loggerSlf4jLevel.toInt() <= ch.qos.logback.classic.Level.WARN_INT) {
         loggerJxLevel = java.util.logging.Level.WARNING;
      }
      else {
         loggerJxLevel = java.util.logging.Level.SEVERE;
      }
      
      LoggerProvider.setLevel(loggerJxLevel);
   }


   /**
    * Add a console log appender
    */
   public static void addConsoleAppender() {
      // Adds to the existing root appenders; calling twice duplicates console output.
      LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
      ch.qos.logback.classic.Logger rootLogger = lc.getLogger("ROOT");
      PatternLayoutEncoder encoder = new PatternLayoutEncoder();
      encoder.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n");
      encoder.setCharset(StandardCharsets.UTF_8);
      encoder.setContext(lc);
      encoder.start();
      ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
      consoleAppender.setContext(lc);
      consoleAppender.setName("console");
      consoleAppender.setEncoder(encoder);
      consoleAppender.start();
      rootLogger.addAppender(consoleAppender);
   }
   
   /**
    * If file logging was initialized, switch the logger to write to the filename passed in (with a date/timestamp
    * inserted at the beginning of the filename). The filename should never contain path information--only a filename
    * without an extension. The call will fail (return FAILURE) if logging is not currently initialized.
    *
    * @param filenamePart The part of the log file name to concatenate to the date/time stamp
    * @return SUCCESS if the call succeeded and the log file name contained only a filename as expected, FAILURE if the
    * log file could not be switched, or DEFAULT if the call succeeded but found that the passed in filename was
    * formatted badly, so switched to a default filename instead.
    */
   public static LogSwitchResult switchLogFile(String filenamePart) {
      ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
      LogSwitchResult result = null;
      String logName;
      
      try {
         if (initialized) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
            if ((filenamePart != null) && (!filenamePart.isEmpty())) {
               // Parameter includes unique information that should be part of the filename
               // It is URL encoded, so decode it
               filenamePart = URLDecoder.decode(filenamePart, "UTF-8");
               if ((filenamePart.contains("/")) || (filenamePart.contains("\\"))) {
                  // The string contained either a forward or backslash character--client shouldn't pass file path
                  // So just remove those characters
                  filenamePart = filenamePart.replaceAll("/", "");
                  filenamePart = filenamePart.replaceAll("\\\\", "");
               }
               try {
                  File filenameFile = new File(filenamePart);
                  // The canonical path is computed only for its side effect of resolving against
                  // the working directory; the name check below uses getCanonicalFile.
                  String canonicalPath = filenameFile.getCanonicalPath();
                  final String canonicalFilename = filenameFile.getCanonicalFile().getName();
                  // A name that resolves to something else, such as "..", is rejected in favour of
                  // the default.
                  if (!canonicalFilename.equals(filenamePart)) {
                     // File name gets interpreted differently than client intended...return error & give up (use default)
                     rootLogger.error("Client provided part of log file name invalid : {}", filenamePart);
                     IOException exc = new IOException();
                     throw exc;
                  } else {
                     logName = sdf.format(cal.getTime()) + "-" + filenamePart + ".log";
                     // Keeps the name under common 255-character file-name limits.
                     if (logName.length() > 250) {
                        rootLogger.error("New log file name too long : {}", logName);
                        IOException exc = new IOException();
                        throw exc;
                     }
                  }
               }
               catch (IOException exc) {
                  rootLogger.error("Invalid unique part of new log file name passed in (decoded) : {}, switching to default log name {}",
                     filenamePart, "default-in-test");
                  result = LogSwitchResult.DEFAULT;
                  // The default name has no timestamp or .log extension, so repeated fallbacks
                  // reuse the same file.
                  logName = "default-in-test";  // Default log name
               }
            }
            else {
               // Parameter indicates default should be used
               logName = sdf.format(cal.getTime()) + "-NotSignedIn.log";
            }
            
            // Log file name has been set (but NOT created yet)...set up log appender
            String logFile = AppEnvironment.getInstance().getLogDirectory() + File.separator + logName;
         
            // No reset here, unlike initFileLogging, so the new appender joins the existing
            // configuration; each call adds another propagator listener.
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
              
            // Set up logger to support automatic level propagation 
            LevelChangePropagator levelChangePropagator = new LevelChangePropagator();
            levelChangePropagator.setContext(lc);
            levelChangePropagator.setResetJUL(true);
            lc.addListener(levelChangePropagator);
              
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n");
            encoder.setCharset(StandardCharsets.UTF_8);
            encoder.setContext(lc);
            encoder.start();
              
            FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
            fileAppender.setName("testNavFileAppender");
            fileAppender.setFile(logFile);
            fileAppender.setEncoder(encoder);
            fileAppender.setContext(lc);
            fileAppender.start();

            // Get rid of old appender, add new
            rootLogger.debug("Switching logging to {}", logName);
            // Throws NullPointerException if the named appender is missing, which the outer catch
            // turns into FAILURE.
            rootLogger.getAppender("testNavFileAppender").stop();
            rootLogger.detachAppender("testNavFileAppender"); 
            rootLogger.addAppender(fileAppender);
            // Set root logger to DEBUG
            rootLogger.setLevel(ch.qos.logback.classic.Level.DEBUG);
            // Stop logger from sending message to parent (so we don't get duplicate logs)
            rootLogger.setAdditive(false);
            rootLogger.debug("Logging updated");
            // DEFAULT set by the fallback above is kept rather than replaced by SUCCESS.
            if (result == null) {
               result = LogSwitchResult.SUCCESS;
            }
         }
         else {
            // Goes to standard output because no file appender exists yet.
            System.out.println("Tried to switch logs before logging was initialized");
            result = LogSwitchResult.FAILURE;
         }
      }
      catch (Exception e) {
         rootLogger.error("Error while switching log files", e);
         result = LogSwitchResult.FAILURE;
      }

      return result;
   }
}
