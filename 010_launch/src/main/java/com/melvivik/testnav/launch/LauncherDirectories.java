/*
 * Works out per-user directories under the home folder and creates them on demand: a
 * platform-specific application-data root, a subfolder named after the launcher's appVersion, and
 * update, config and error-log folders inside that. The home path, the application-data root and
 * the base folder are computed once and cached in fields. getUpdateDir rebuilds and creates its
 * folder on each call, while getErrorLogDir and getConfigDir only build paths and create nothing.
 */
package com.melvivik.testnav.launch;

import java.io.File;
import java.io.IOException;

public final class LauncherDirectories
	{
	private final static String APP_SUBPATH = "Pearson" + File.separator + "TestNav";
	private final static String APPDATA_SUBPATH = "AppData" + File.separator + "Local";
	private final static String LIBRARY_SUBPATH = "Library" + File.separator + "Application Support";
	private final static String ERROR_LOG_SUBPATH = "launch" + File.separator + "errorlog";

	private File userHome = null;
	private File baseDir = null;
	private File appDataDir = null;
	private File pearsonDir = null;
	private Launcher.OperatingSystem platform;
	private Launcher launcher;

	public LauncherDirectories(Launcher.OperatingSystem platform, Launcher launcher)
		{
		this.platform = platform;
		this.launcher = launcher;
		}
	
	private File getUserHome()
		{
		if (this.userHome == null)
			{
			this.userHome = new File(System.getProperty("user.home"));
			}

		return this.userHome;
		}
	
	public final File getPearsonDir()
		{
		if (this.pearsonDir == null)
			{
			File userHome = this.getUserHome();
			this.pearsonDir = new File(userHome + File.separator + "Pearson");
			if (!this.pearsonDir.exists())
				{
				this.pearsonDir.mkdir();
				}
			}

		return this.pearsonDir;
		}

	private File getAppDataDir()
		{
		// Works on a local copy so the field is set only once the path has been built and checked;
		// if getCanonicalPath throws, the field stays null and the next call tries again.
		File appDataDir = this.appDataDir;
		if (appDataDir == null)
			{
			Boolean allClear = false;
			File userHome = this.getUserHome();

			try
				{
				if (this.platform.equals(Launcher.OperatingSystem.WINDOWS))
					{
					// Windows uses AppData/Local, macOS uses Library/Application Support and both
					// Linux variants use .config, each followed by the shared application subpath.
					appDataDir = new File(userHome.getCanonicalPath() + File.separator
							+ LauncherDirectories.APPDATA_SUBPATH + File.separator + LauncherDirectories.APP_SUBPATH);
					}
				else if (this.platform.equals(Launcher.OperatingSystem.OSX))
					{
					appDataDir = new File(userHome.getCanonicalPath() + File.separator + LauncherDirectories.LIBRARY_SUBPATH + File.separator + LauncherDirectories.APP_SUBPATH);
					}
				else if (this.platform.equals(Launcher.OperatingSystem.LINUX32) || this.platform.equals(Launcher.OperatingSystem.LINUX64))
					{
					appDataDir = new File(userHome.getCanonicalPath() + File.separator + ".config" + File.separator + LauncherDirectories.APP_SUBPATH);
					}
				else
					{
					// An unrecognised platform returns null without caching anything, so every
					// later call checks the platform again.
					return null;
					}

				// A failed mkdirs is only logged; the path is still cached and returned.
				allClear = appDataDir.exists();
				if (!allClear)
					{
					allClear = appDataDir.mkdirs();
					}

				if (!allClear)
					{
					Launcher.logger.log("Unable to create directory : " + appDataDir.getCanonicalPath());
					}

				this.appDataDir = appDataDir;
				}
			catch (IOException ex)
				{
				Launcher.logger.log("Unable to access application data directory : " + ex.getMessage());
				}
			}

		return appDataDir;
		}
	
	private File getBaseDir()
		{
		if (this.baseDir == null)
			{
			File appDataDir = this.getAppDataDir();
			if (appDataDir != null)
				{
				this.baseDir = new File(appDataDir + File.separator + this.launcher.appVersion);
				}

			this.baseDir.mkdir();
			this.baseDir.setWritable(true);
			}

		return this.baseDir;
		}
	
	protected final File getUpdateDir()
		{
		// mkdir creates only the last level of the path, which works because getBaseDir has
		// already created the base folder.
		File updateDir = new File(this.getBaseDir() + File.separator + "update");
		updateDir.mkdir();
		updateDir.setWritable(true);

		return updateDir;
		}
	
	protected final File getErrorLogDir()
		{
		return new File(this.getBaseDir() + File.separator + LauncherDirectories.ERROR_LOG_SUBPATH);
		}
	
	protected final File getConfigDir()
		{
		return new File(this.getBaseDir() + File.separator + "config");
		}
	}
