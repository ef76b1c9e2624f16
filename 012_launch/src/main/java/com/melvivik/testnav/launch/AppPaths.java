/*
 * Builds the per-user directories the launcher writes to, creating each on first use and caching
 * it in a field. The platform data directory is the home directory plus a fixed subpath. The
 * version directory adds the launcher's appVersion to that. The update directory, error log and
 * config file all sit under the version directory.
 */
package com.melvivik.testnav.launch;

import java.io.File;
import java.io.IOException;

/**
 * Locates the application's directories under the user's home directory
 */
public final class AppPaths {

    /**
     * Joined with File.separator so the paths match the host, e.g. Pearson\TestNav on Windows.
     */
    private static final String APP_DIR_NAME = "Pearson" + File.separator + "TestNav";
    private static final String LOCAL_APP_DATA = "AppData" + File.separator + "Local";
    private static final String SUPPORT_DIR = "Library" + File.separator + "Application Support";

    private static final String ERROR_LOG_PATH = "launch" + File.separator + "errorlog";

    /**
     * Cached lookups; each stays null until its accessor first runs.
     */
    private File homeDir = null;
    private File launchDir = null;
    private File appDataDir = null;

    private File pearsonDir = null;

    private Launcher launcher;
    private Launcher.OperatingSystem platform;

    public AppPaths(Launcher.OperatingSystem platform, Launcher launcher) {
        this.platform = platform;
        this.launcher = launcher;
    }

    private File homeDir() {
        if (homeDir == null) {
            homeDir = new File(System.getProperty("user.home"));
        }
        return homeDir;
    }

    /**
     * Creates only one level under home with mkdir, so home itself must already exist.
     */
    public final File pearsonDir() {
        if (pearsonDir == null) {
            pearsonDir = new File(homeDir() + File.separator + "Pearson");
            if (!pearsonDir.exists()) {
                pearsonDir.mkdir();
            }
        }
        return pearsonDir;
    }

    /**
     * Resolves home/AppData/Local/Pearson/TestNav on Windows, home/Library/Application
     * Support/Pearson/TestNav on OSX and home/.config/Pearson/TestNav on either Linux; any other
     * platform returns null and caches nothing.
     */
    private File platformAppDir() {

        File appDataDir = this.appDataDir;
        if (appDataDir == null) {
            File homeDir = homeDir();
            try {
                if (platform.equals(Launcher.OperatingSystem.WINDOWS)) {
                    appDataDir = new File(homeDir.getCanonicalPath() + File.separator + LOCAL_APP_DATA + File.separator + APP_DIR_NAME);
                } else if (platform.equals(Launcher.OperatingSystem.OSX)) {
                    appDataDir = new File(homeDir.getCanonicalPath() + File.separator + SUPPORT_DIR + File.separator + APP_DIR_NAME);
                } else if (platform.equals(Launcher.OperatingSystem.LINUX32) || platform.equals(Launcher.OperatingSystem.LINUX64)) {
                    appDataDir = new File(homeDir.getCanonicalPath() + File.separator + ".config" + File.separator + APP_DIR_NAME);
                } else {
                    return null;
                }

                // A failed mkdirs is only logged; the path is still cached and returned.
                boolean appDirExists = appDataDir.exists();
                if (!appDirExists) {
                    appDirExists = appDataDir.mkdirs();
                }

                if (!appDirExists) {
                    Launcher.logger.log("Unable to create directory : " + appDataDir.getCanonicalPath());
                }

                this.appDataDir = appDataDir;
            } catch (IOException e) {
                Launcher.logger.log("Unable to access application data directory : " + e.getMessage());
            }
        }

        return appDataDir;
    }

    /**
     * Appends the launcher's appVersion, so each version gets its own directory below the platform
     * directory.
     */
    private File launchDir() {
        if (launchDir == null) {
            File platformAppDir;
            if ((platformAppDir = platformAppDir()) != null) {
                launchDir = new File(platformAppDir + File.separator + launcher.appVersion);
            }

            launchDir.mkdir();
            launchDir.setWritable(true);
        }
        return launchDir;
    }

    /**
     * Created with mkdir and made writable on every call, because the result is not cached.
     */
    protected final File updateDir() {
        File updateDir = new File(launchDir() + File.separator + "update");
        updateDir.mkdir();
        updateDir.setWritable(true);
        return updateDir;
    }

    /**
     * Only builds the launch/errorlog path under the version directory; neither the file nor its
     * launch folder is created here.
     */
    protected final File errorLogFile() {
        return new File(launchDir() + File.separator + ERROR_LOG_PATH);
    }

    protected final File configFile() {
        return new File(launchDir() + File.separator + "config");
    }
}
