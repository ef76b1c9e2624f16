/*
 * Works out where the launcher keeps its per-user files, from the user's home directory and the
 * platform given at construction. getAppRoot picks a platform-specific base folder with
 * APP_DIR_NAME under it and creates it, and getAppDataDir adds a subfolder named by
 * launcher.appVersion. The update, error-log and config getters each build on that versioned
 * folder. Each resolved folder is cached in a field, so later calls reuse it and do not touch the
 * file system again.
 */
package com.melvivik.testnav.launch;

import java.io.File;
import java.io.IOException;

public final class AppDirectories {
	/**
	 * This spans two folder levels, so getAppRoot uses mkdirs to create both under the platform
	 * base.
	 */
	private static final String APP_DIR_NAME = "Pearson" + File.separator + "TestNav";
	private static final String WINDOWS_LOCAL_PATH = "AppData" + File.separator + "Local";
	private static final String MAC_SUPPORT_PATH = "Library" + File.separator + "Application Support";
	private static final String ERROR_LOG_PATH = "launch" + File.separator + "errorlog";

	private Launcher.OperatingSystem platform;
	private Launcher launcher;

	/**
	 * Lazy caches that stay null until first resolved. appDataDir holds the platform root from
	 * getAppRoot, and appRoot holds the versioned folder from getAppDataDir.
	 */
	private File userHome = null;
	private File appRoot = null;
	private File appDataDir = null;
	private File pearsonDir = null;

	public AppDirectories(Launcher.OperatingSystem platform, Launcher launcher) {
		this.platform = platform;
		this.launcher = launcher;
	}

	private File getUserHome() {
		if (userHome == null) {
			userHome = new File(System.getProperty("user.home"));
		}
		return userHome;
	}

	/**
	 * Returns the path to the directory "$HOME/Pearson"
	 */
	public File getPearsonDir() {
		if (pearsonDir == null) {
			// mkdir creates only this last level, and its result is ignored, so a missing home
			// directory leaves the folder uncreated.
			pearsonDir = new File(getUserHome() + File.separator + "Pearson");
			if (!pearsonDir.exists()) {
				pearsonDir.mkdir();
			}
		}
		return pearsonDir;
	}

	/**
	 * Returns the root directory for application files, creating it if needed.
	 */
	private File getAppRoot() {
		// Builds into a local variable so the cache is written only after the folder is resolved.
		// On an unsupported platform the cache stays null and a later call retries.
		File appDataDir = this.appDataDir;
		if (appDataDir == null) {
			File userHome = getUserHome();
			try {
				if (platform.equals(Launcher.OperatingSystem.WINDOWS)) {
					appDataDir = new File(userHome.getCanonicalPath() + File.separator + AppDirectories.WINDOWS_LOCAL_PATH + File.separator + AppDirectories.APP_DIR_NAME);
				} else if (platform.equals(Launcher.OperatingSystem.OSX)) {
					appDataDir = new File(userHome.getCanonicalPath() + File.separator + AppDirectories.MAC_SUPPORT_PATH + File.separator + AppDirectories.APP_DIR_NAME);
				} else if (platform.equals(Launcher.OperatingSystem.LINUX32) || platform.equals(Launcher.OperatingSystem.LINUX64)) {
					appDataDir = new File(userHome.getCanonicalPath() + File.separator + ".config" + File.separator + AppDirectories.APP_DIR_NAME);
				} else {
					// the user is not on a supported platform
					return null;
				}

				boolean exists = appDataDir.exists();
				if (!exists) {
					// mkdirs also creates missing parents. A failure is only logged, and the
					// folder is still cached and returned.
					exists = appDataDir.mkdirs();
				}
				if (!exists) {
					Launcher.logger.log("Unable to create directory : " + appDataDir.getCanonicalPath());
				}
				this.appDataDir = appDataDir;
			} catch (IOException e) {
				// Returns the local value built so far, which is null if path resolution failed,
				// and leaves the cache unset.
				Launcher.logger.log("Unable to access application data directory : " + e.getMessage());
			}
		}
		return appDataDir;
	}

	/**
	 * Returns the file path to the application data directory for this version
	 */
	private File getAppDataDir() {
		if (appRoot == null) {
			File applicationDirectory = getAppRoot();
			if (applicationDirectory != null) {
				// A separate subfolder per launcher version keeps each version's update, config
				// and log folders apart.
				appRoot = new File(applicationDirectory + File.separator + launcher.appVersion);
			}
			// mkdir creates only the version level and relies on getAppRoot having created its
			// parent.
			appRoot.mkdir();
			appRoot.setWritable(true);
		}
		return appRoot;
	}

	protected final File getUpdateDir() {
		// Built fresh on each call. mkdir does nothing if the folder already exists.
		File updateDirectory = new File(getAppDataDir() + File.separator + "update");
		updateDirectory.mkdir();
		updateDirectory.setWritable(true);
		return updateDirectory;
	}

	protected final File getErrorLogDir() {
		// Two levels below the version folder. Nothing is created here, so callers must create it
		// before writing.
		File errLogDir = new File(getAppDataDir() + File.separator + ERROR_LOG_PATH);
		return errLogDir;
	}
	
	protected final File getConfigDir() {
		// Not created here, unlike the update folder.
		File configDir = new File(getAppDataDir() + File.separator + "config");
		return configDir;
	}

}
