/*
 * Buffers messages in memory as timestamped entries, optionally echoing each one to standard
 * output, and on flush writes the whole buffer to a new .log file named after the current UTC time
 * in the configured directory. Before writing, flush prunes older .log files so that at most four
 * remain beside the new one. log and flush are synchronized on the logger, so no entry can be
 * added while a file is being written. setLogDirectory must be called before flush, and entries
 * are cleared only after a write succeeds, so a failed flush keeps them for the next one.
 */
package com.melvivik.testnav.launch;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class FileLogger
	{
	private boolean consoleEnabled = false;
	private File logDirectory;
	private List entries = new ArrayList();
	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * Fixed-width fields running from year down to second make these names sort alphabetically in
	 * time order, which the pruning comparator in flush relies on.
	 */
	private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd'-'HHmmss");

	public FileLogger()
		{
		this.timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.fileNameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

	public final void setLogDirectory(File logDirectory)
		{
		this.logDirectory = logDirectory;
		}

	public final void enableConsole(boolean enabled)
		{
		this.consoleEnabled = true;
		}

	public final synchronized void log(String message)
		{
		if (this.consoleEnabled)
			{
			System.out.println(this.timestampFormat.format(new Date())
					+ " - " + message);
			}

		this.entries.add(new LogEntry(message));
		}

	public final synchronized void flush()
		{
		// If mkdirs fails, the method returns early without touching the buffer, so the entries
		// survive until a later flush.
		if (!this.logDirectory.exists())
			{
			boolean success = this.logDirectory.mkdirs();
			if (!success)
				{
				System.out.println("Unable to create directories for logging");
				return;
				}
			else
				{
				this.logDirectory.setWritable(true);
				}
			}

		//cleanup logs if more than 4 exist
		FileFilter logFilter = new FileFilter()
			{
			@Override
			public boolean accept(File pathname)
				{
				if (pathname.isFile() && pathname.getName().endsWith(".log"))
					{
					return true;
					}

				return false;
				}
			};

		File[] matchingFiles = this.logDirectory.listFiles(logFilter);
		int logCount = matchingFiles == null ? 0 : matchingFiles.length;
		// Example: with seven existing logs, the descending sort puts the newest four at indexes 0
		// to 3 and deletes indexes 4 to 6; the file written below then makes five.
		if (logCount >= 5)
			{
			List logFiles = Arrays.asList(matchingFiles);
			Collections.sort(logFiles, new Comparator()
					{
					@Override
					public int compare(Object o1, Object o2)
					{
					File file1 = (File)o1;
					File file2 = (File)o2;

					file1 = file1;
					String name1 = file1.getName().split(".log")[0];
					String name2 = file2.getName().split(".log")[0];

					//sort in opposite of naming order
					return name2.compareTo(name1);
					}
				});

			//keep the four newest logs and delete the rest
			for (int i = 4; i < logFiles.size(); i++)
				{
				File file = (File)logFiles.get(i);
				file.delete();
				}
			}

		//write new log file
		String timestamp = fileNameFormat.format(Calendar.getInstance().getTime());
		String logFilename = timestamp + ".log";
		File logFile = new File(this.logDirectory + File.separator + logFilename);
		int entriesSize = this.entries.size();
		try (FileWriter fw = new FileWriter(logFile))
			{
			logFile.createNewFile();
			logFile.setWritable(true);
			for (LogEntry entry : (List<LogEntry>)this.entries)
				{
				fw.write(this.timestampFormat.format(entry.getTimestamp().getTime())
						+ " - " + entry.getMessage() + "\n");
				}

			//if we've successfully written all entries clear the list
			if (entriesSize == this.entries.size())
				{
				this.entries.clear();
				}
			}
		catch (IOException e)
			{
			System.out.println("Unable to write to log file : " + e.getMessage());
			}
		}

	/**
	 * Takes its UTC timestamp when it is constructed, so each written line records when log was
	 * called, not when flush ran.
	 */
	public final class LogEntry
		{
		private Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		private String message;

		public LogEntry(String message)
			{
			this.message = message;
			}

		public final Calendar getTimestamp()
			{
			return this.timestamp;
			}

		public final String getMessage()
			{
			return this.message;
			}
		}
	}
