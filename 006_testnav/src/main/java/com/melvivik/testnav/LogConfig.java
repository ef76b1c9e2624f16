/*
 * Configures logback in code as the logging backend for the program. initLogging resets the logger
 * context, routes the jxbrowser java.util.logging logger through the SLF4J bridge, and attaches a
 * file appender named testNavFileAppender to the root logger at DEBUG. switchLogFile later swaps
 * that appender for one writing to a new file named from a timestamp and a caller-supplied part,
 * and it works only after initLogging has set the shared initialized flag. setLogLevel changes the
 * root level and maps it onto the jxbrowser level, and addConsoleAppender mirrors the same line
 * format to the console.
 */
package com.melvivik.testnav;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.jul.LevelChangePropagator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;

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

public final class LogConfig
{
	/**
	 * Set at the end of initLogging so later calls do nothing; switchLogFile reports FAILURE while
	 * it is still false.
	 */
	private static boolean initialized = false;

	/**
	 * SUCCESS means the requested name was used, DEFAULT means the supplied part was rejected and
	 * the fallback name was used, and FAILURE means logging was not initialized or an exception
	 * occurred.
	 */
	public enum LogSwitchResult
	{
		SUCCESS, FAILURE, DEFAULT
	}
	;

	public static void initLogging()
	{

		if (!initialized)
		{

			// Clears the handlers on the java.util.logging root logger; the bridge handler created
			// next is attached only to the jxbrowser logger.
			SLF4JBridgeHandler.removeHandlersForRootLogger();
			SLF4JBridgeHandler bridgeHandler = new SLF4JBridgeHandler();

			com.teamdev.jxbrowser.logging.Logger.level(com.teamdev.jxbrowser.logging.Level.ERROR);
			java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");
			logger.setLevel(java.util.logging.Level.SEVERE);
			// Leaves the bridge as the only handler on this logger, so each record reaches SLF4J
			// once.
			for (Handler handler : logger.getHandlers())
			{
				logger.removeHandler(handler);
			}
			logger.addHandler(bridgeHandler);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
			// The name is a yyyyMMdd-HHmmss stamp followed by -Started.log.
			String logFileName = dateFormatter.format(calendar.getTime()) + "-Started.log";
			String logsPath = RuntimeEnvironment.getInstance().getLogsPath();
			File logsDirectory = new File(logsPath);
			// Ensures the logs directory exists before the file appender opens a file in it; the
			// result is ignored.
			logsDirectory.mkdirs();
			logsPath += File.separator + logFileName;
			// The cast only works while logback is the SLF4J binding, and the reset below drops
			// whatever configuration logback loaded on its own.
			LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

			// Reset logback default configuration
			loggerContext.reset();

			// Propagate logback level changes to java.util.logging
			LevelChangePropagator levelChangePropagator = new LevelChangePropagator();
			levelChangePropagator.setContext(loggerContext);
			// Resets the levels of existing java.util.logging loggers so they follow logback
			// levels from now on.
			levelChangePropagator.setResetJUL(true);
			loggerContext.addListener(levelChangePropagator);

			// UTC and ISO8601 time format
			PatternLayoutEncoder encoder = new PatternLayoutEncoder();
			encoder.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n"); //Level truncated to single character; Thread left-justified, truncated to last 16 characters, minimum length of 16; no logger name, class name or method name
			encoder.setCharset(StandardCharsets.UTF_8);
			encoder.setContext(loggerContext);
			// The encoder must be started before the appender writes through it.
			encoder.start();

			FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
			fileAppender.setName("testNavFileAppender");
			fileAppender.setFile(logsPath);
			fileAppender.setEncoder(encoder);
			fileAppender.setContext(loggerContext);
			// Starting the appender opens the file; events are not written to it before start.
			fileAppender.start();

			ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
			rootLogger.addAppender(fileAppender);
			((ch.qos.logback.classic.Logger) rootLogger).setLevel(ch.qos.logback.classic.Level.DEBUG);
			((ch.qos.logback.classic.Logger) rootLogger).setAdditive(false);
			
			// Set only after the appender is attached, so a failure above leaves initialization
			// open for another call.
			initialized = true;
		}
	}

	public static void setLogLevel(String newLogLevel)
	{
		// Also turn up/down the logging level used by com.teamdev.jxbrowser
		ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		// An unrecognised name such as "verbose" becomes DEBUG in logback, and a null argument
		// throws on toUpperCase.
		ch.qos.logback.classic.Level logLevel = ch.qos.logback.classic.Level.toLevel(newLogLevel.toUpperCase());
		logger.setLevel(logLevel);

		com.teamdev.jxbrowser.logging.Level jxLevel;
		// Logback levels run ALL lowest, then TRACE 5000, DEBUG 10000, INFO 20000, WARN 30000,
		// ERROR 40000, OFF highest. For example, "warn" gives 30000 and maps to WARNING, while OFF
		// falls through to ERROR.
		if (logLevel.equals(ch.qos.logback.classic.Level.ALL))
		{
			jxLevel = com.teamdev.jxbrowser.logging.Level.ALL;
		}
		else if (logLevel.toInt() <= ch.qos.logback.classic.Level.TRACE_INT)
		{
			jxLevel = com.teamdev.jxbrowser.logging.Level.ALL;
		}
		else if (logLevel.toInt() <= ch.qos.logback.classic.Level.DEBUG_INT)
		{
			jxLevel = com.teamdev.jxbrowser.logging.Level.ALL;
		}
		else if (logLevel.toInt() <= ch.qos.logback.classic.Level.INFO_INT)
		{
			jxLevel = com.teamdev.jxbrowser.logging.Level.INFO;
		}
		else if (logLevel.toInt() <= ch.qos.logback.classic.Level.WARN_INT)
		{
			jxLevel = com.teamdev.jxbrowser.logging.Level.WARNING;
		}
		else
		{
			jxLevel = com.teamdev.jxbrowser.logging.Level.ERROR;
		}
		com.teamdev.jxbrowser.logging.Logger.level(jxLevel);
	}

	/**
	 * Call this after initLogging, because the reset there detaches every root appender. Each call
	 * attaches a further console appender instance.
	 */
	public static void addConsoleAppender()
	{
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n");
		encoder.setCharset(StandardCharsets.UTF_8);
		encoder.setContext(loggerContext);
		encoder.start();

		ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
		consoleAppender.setContext(loggerContext);
		consoleAppender.setName("console");
		consoleAppender.setEncoder(encoder);
		consoleAppender.start();

		rootLogger.addAppender(consoleAppender);
	}

	public static LogSwitchResult switchLogFile(String logNameUniquePart)
	{
		ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		LogSwitchResult result = null;
		try
		{
			if (initialized)
			{
				String logFileName;
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.getDefault());
				// A null or empty part yields a name ending in -NotSignedIn.log.
				if (logNameUniquePart == null || logNameUniquePart.isEmpty())
				{
					logFileName = dateFormatter.format(calendar.getTime()) + "-NotSignedIn.log";
				}
				else
				{
					// The client sent log name is decoded, and any path is stripped
					String fileNameSafePrefix = URLDecoder.decode(logNameUniquePart, "UTF-8");
					// For example, "a%2Fb" decodes to "a/b" and becomes "ab". A malformed percent
					// escape makes the decode throw, which leads to the outer catch and FAILURE
					// rather than DEFAULT.
					if (fileNameSafePrefix.contains("/") || fileNameSafePrefix.contains("\\"))
					{
						fileNameSafePrefix = fileNameSafePrefix.replaceAll("/", "");
						fileNameSafePrefix = fileNameSafePrefix.replaceAll("\\\\", "");
					}
					try
					{
						File f = new File(fileNameSafePrefix);
						f.getCanonicalPath();
						// Names such as ".." or "." resolve to a different canonical name and are
						// rejected.
						if (!(f.getCanonicalFile().getName().equals(fileNameSafePrefix)))
						{
							logger.error("Client provided part of log file name invalid : {}", fileNameSafePrefix);
							throw new IOException();
						}
						logFileName = dateFormatter.format(calendar.getTime()) + "-" + fileNameSafePrefix + ".log";
						// With the 15-character stamp, the dash and ".log", the prefix can be at
						// most 230 characters.
						if (logFileName.length() > 250)
						{
							logger.error("New log file name too long : {}", logFileName);
							throw new IOException();
						}
					}
					catch (IOException e)
					{
						logger.error("Invalid unique part of new log file name passed in (decoded) : {}, switching to default log name {}", fileNameSafePrefix, "default-in-test");
						// The fallback name has no stamp or extension, so every rejected switch
						// writes to the same file.
						logFileName = "default-in-test";
						result = LogSwitchResult.DEFAULT;
					}
				}
				String logsPath = RuntimeEnvironment.getInstance().getLogsPath() + File.separator + logFileName;
				// TODO the following code is duplicated from logger initialization - should be funneled through
				// to one method
				LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

				// Propagate logback level changes to java.util.logging

				LevelChangePropagator levelChangePropagator = new LevelChangePropagator();
				levelChangePropagator.setContext(loggerContext);
				levelChangePropagator.setResetJUL(true);
				loggerContext.addListener(levelChangePropagator);

				PatternLayoutEncoder encoder = new PatternLayoutEncoder();
				encoder.setPattern("%date{ISO8601, UTC} %.-1level [%-16.16thread] %msg%n");
				encoder.setCharset(StandardCharsets.UTF_8);
				encoder.setContext(loggerContext);
				encoder.start();

				FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
				fileAppender.setName("testNavFileAppender");
				fileAppender.setFile(logsPath);
				fileAppender.setEncoder(encoder);
				fileAppender.setContext(loggerContext);
				// The new appender is started before the old one is stopped, so logging continues
				// without a gap.
				fileAppender.start();

				// This line still goes to the old file, and the "Logging updated" line below goes
				// to the new one.
				logger.debug("Switching logging to {}", logFileName);
				// Relies on the appender named testNavFileAppender that initLogging or an earlier
				// switch attached; if it is absent, the resulting exception yields FAILURE.
				logger.getAppender("testNavFileAppender").stop();
				((ch.qos.logback.classic.Logger) logger).detachAppender("testNavFileAppender");
				logger.addAppender(fileAppender);
				((ch.qos.logback.classic.Logger) logger).setLevel(ch.qos.logback.classic.Level.DEBUG);
				((ch.qos.logback.classic.Logger) logger).setAdditive(false);
				logger.debug("Logging updated");
				// A DEFAULT result set by the fallback path is kept.
				if (result == null)
				{
					result = LogSwitchResult.SUCCESS;
				}

			}
			else
			{
				// Can't use logger because it's not initialized 
				System.out.println("Tried to switch logs before logging was initialized");
				result = LogSwitchResult.FAILURE;
			}
		}
		catch (Exception e)
		{
			// Any exception, including one from decoding or from starting the appender, ends as
			// FAILURE.
			logger.error("Error while switching log files", e);
			result = LogSwitchResult.FAILURE;
		}
		return result;
	}
}
