package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.ProductInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to hold various application environment properties, such as OS
 * dependent locations, "singleton" lookups, etc.
 * 
 */
public class AppEnvironment {
	private static final Logger LOG = LoggerFactory
			.getLogger(AppEnvironment.class);
	
	private static final String APP_FOLDER = "Pearson" + File.separator
			+ "TestNav";
	private static final String APP_DATA_SUBDIR = "AppData" + File.separator
			+ "Local";
	private static final String LIBRARY_SUBDIR = "Library" + File.separator
			+ "Application Support";
	
	// make a Singleton out of this
	private static AppEnvironment INSTANCE = new AppEnvironment();
	
	// OS and platform values
	private static Boolean is64BitOs = null;
	/**
	 * Null means not yet detected; the first detect call caches the answer for the life of the
	 * process.
	 */
	private static Boolean is64BitJvm = null;
	
	// Application version properties
	private static String version = "2";
	private static String buildTag = null;
	/**
	 * Evaluated once at class load with the initial version; the setters below rebuild it.
	 */
	private static String userAgentVersion = "1.5." + version;
	private static String chromiumVersion = "49.0.2623.110";
	
	// Memoized instance variables
	private File userHome = null;
	private File baseDir = null;
	private File jxbrowserDir = null;
	private File appDataDir = null;
	private String unused = null;
	private Map cacheMap = new HashMap<>();
	
	/**
	 * Default constructor. Use getInstance() instead.
	 */
	private AppEnvironment() {
		
	}
	
	/**
	 * Singleton getter.
	 * 
	 * @return application environment instance
	 */
	public static AppEnvironment getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Set internal build tag for user agent property.
	 * 
	 * @param buildTag
	 *            build tag to set
	 */
	public static void setBuildTag(String buildTag) {
		AppEnvironment.buildTag = buildTag;
		// The build tag is always appended here, even if null, which yields the text null.
		userAgentVersion = "1.5." + AppEnvironment.version + "."
				+ AppEnvironment.buildTag;
	}
	
	/**
	 * Set internal version tag for user agent property.
	 * 
	 * @param version
	 *            version tag to set
	 */
	public static void setVersion(String version) {
		AppEnvironment.version = version;
		// Unlike setBuildTag, the tag is appended only when one was set.
		userAgentVersion = "1.5." + AppEnvironment.version
				+ (AppEnvironment.buildTag == null ? ""
						: "." + AppEnvironment.buildTag);
	}
	
	/**
	 * Find the name of the operating system for logging and display purposes.
	 * 
	 * @return name of the operating system
	 */
	public static String getOsName() {
		String name = System.getProperty("os.name");
		// Spaces are removed so that, for example, Mac OS X becomes MacOSX; all Windows names
		// collapse to Windows.
		name = name.replace(" ", "");
		
		if (name.toLowerCase().contains("windows")) {
			name = new String("Windows");
		}
		
		return name;
	}
	
	/**
	 * Retrieve the absolute path to the base directory as a string.
	 * 
	 * @return path to the base directory
	 */
	public final String getBaseDirPath() {
		return getBaseDir().getAbsolutePath();
	}

	/**
	 * Retrieve the absolute path to the logs directory as a string.
	 * 
	 * @return path to the logs directory
	 */
	public final String getLogsDirPath() {
		return getBaseDir().getAbsolutePath() + File.separator + "logs";
	}

	/**
	 * Retrieve the absolute path to the cache directory as a string.
	 * 
	 * @return path to the cache directory
	 */
	public final String getCacheDirPath() {
		return getBaseDir().getAbsolutePath() + File.separator + "cache";
	}
	
	/**
	 * Determine if the current OS is a Linux variant.
	 * 
	 * @return true if running on a Linux-based OS, false otherwise
	 */
	public static boolean isLinux() {
		String name = getOsName();
		if (name.toLowerCase().contains("linux")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Determine if the current OS is a Mac OS variant.
	 * 
	 * @return true if running on a Mac OS
	 */
	public static boolean isMac() {
		String name = getOsName();
		if (name.toLowerCase().contains("mac")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Determine if the current OS is a Windows variant.
	 * 
	 * @return true if running on a Windows OS
	 */
	public static boolean isWindows() {
		String name = getOsName();
		if (name.toLowerCase().contains("windows")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Determine if the detected OS is 32 or 64 bit.
	 * 
	 * @return true if the operating system is 64 bit
	 */
	private static boolean detect64BitOs() {
		if (is64BitOs == null) {
			if (AppEnvironment.isWindows()) {
				// On a 32-bit JVM under 64-bit Windows this reports x86, so PROCESSOR_ARCHITEW6432
				// is checked as well.
				String progArch = System.getenv("PROCESSOR_ARCHITECTURE");
				String progArchW6432 = System.getenv("PROCESSOR_ARCHITEW6432");
				
				is64BitOs = progArch.endsWith("64")
						|| (progArchW6432 != null && progArchW6432
								.endsWith("64"));
			} else {
				String arch = System.getProperty("os.arch");
				if (arch.contains("64")) {
					is64BitOs = true;
				} else {
					is64BitOs = false;
				}
			}
			if (is64BitOs) {
				LOG.info("64 bit operating system detected");
			} else {
				LOG.info("32 bit operating system detected");
			}
		}
		return is64BitOs;
	}
	
	/**
	 * Query the OS to determine the version of Windows this is running on.
	 * On other systems the "os.version" property is returned.
	 * 
	 * @return String representing the OS version
	 */
	private static String getWindowsVersion() {
		// Non-Windows systems, and any failure below, fall back to os.version, or an empty string
		// if unset.
		String version = System.getProperty("os.version", "");
		String result = "";
		
		if (isWindows()) {
			try {
				Runtime run = Runtime.getRuntime();
				Process pr = run.exec("cmd /C ver");
				BufferedReader buf = new BufferedReader(new InputStreamReader(
						pr.getInputStream()));
				// skip leading empty lines
				while ((result = buf.readLine()) != null && result.isEmpty()) {
				}

				if (result != null) {
					String[] pieces = result.split("Version ");
					// Keeps major.minor only, cutting at the second dot: for Version 10.0.19045 it
					// returns 10.0.
					version = pieces[1].substring(0, pieces[1].indexOf("."
							,
							pieces[1].indexOf(".") + 1));
				}
			} catch (Exception ex) {
				LOG.error("Error in detecting Windows version : {}",
					ex.getMessage());
			}
		}
		
		return version;
	}
	
	/**
	 * Method to determine if the JVM being run is 32 or 64 bit.
	 * 
	 * @return true if a 64bit JVM
	 */
	private static boolean detect64BitJvm() {
		if (is64BitJvm == null) {
			String model = System.getProperty("sun.arch.data.model");
			
			if (model.contains("64")) {
				LOG.info("Using 64 bit JVM");
				is64BitJvm = true;
			} else {
				LOG.info("Using 32 bit JVM");
				is64BitJvm = false;
			}
		}
		return is64BitJvm;
	}
	
	/**
	 * Retrieve the user's home directory as a File.
	 * 
	 * @return user's home directory as a File
	 */
	private File getUserHomeDir() {
		if (userHome == null) {
			userHome = new File(System.getProperty("user.home"));
		}
		
		return userHome;
	}
	
	/**
	 * Retrieve the "TestNav Home directory" as a File.
	 * 
	 * @return TestNav home directory as a File
	 */
	public final File getBaseDir() {
		if (baseDir == null) {
			// Despite the app-data constants, this base directory is home/Pearson; mkdir creates
			// only that one level.
			baseDir = new File(getUserHomeDir() + File.separator + "Pearson");
			if (!baseDir.exists()) {
				baseDir.mkdir();
			}
		}
		return baseDir;
	}
	
	/**
	 * Detect and retrieve the location of OS specific application data as a
	 * File.
	 * 
	 * @return OS specific location to store application data as a File
	 */
	public final File getAppDataDir() {
		// A failure leaves appDataDir unset, so the next call tries again.
		File dataDir = appDataDir;
		
		if (dataDir == null) {
			File userHomeDir = getUserHomeDir();
			try {
				if (isWindows()) {
					dataDir = new File(userHomeDir.getCanonicalPath()
							+ File.separator + APP_DATA_SUBDIR + File.separator
							+ APP_FOLDER);
				} else if (isMac()) {
					dataDir = new File(userHomeDir.getCanonicalPath()
							+ File.separator + LIBRARY_SUBDIR + File.separator
							+ APP_FOLDER);
				} else if (isLinux()) {
					dataDir = new File(userHomeDir.getCanonicalPath()
							+ File.separator + ".config" + File.separator
							+ APP_FOLDER);
				} else {
					LOG.error("Unsupported OS found during application data directory detection");
					return null;
				}
				
				boolean exists = dataDir.exists();
				
				if (!exists) {
					exists = dataDir.mkdirs();
				}
				
				if (!exists) {
					LOG.error("Unable to create directory : {}",
							dataDir.getCanonicalPath());
				}
				// Cached even when creation failed, so later calls will not retry the mkdirs.
				appDataDir = dataDir;
			} catch (IOException ex) {
				LOG.error("Unable to access application data directory : {}",
						ex.getMessage());
			}
		}
		
		return dataDir;
	}
	
	/**
	 * Find or create the directory to store the JxBrowser files in the OS
	 * specific application data directory. See getAppDataDir()
	 * 
	 * @return absolute path for the 'JxBrowser' directory as a String, or null
	 */
	public final String getJxBrowserPath() {
		String path = null;
		File versionDir = jxbrowserDir;
		
		if (versionDir == null) {
			File dataDir = getAppDataDir();
			if (dataDir != null) {
				// This cached 1.5 directory only gates whether a path is built; the returned path
				// is under jxbrowser instead.
				versionDir = new File(dataDir + File.separator + "1.5");
			}
			jxbrowserDir = versionDir;
		}
		if (versionDir != null) {
			try {
				String prefix = getAppDataDir() + File.separator
						+ "jxbrowser" + File.separator;
				LOG.info("JxBrowser version : {}", ProductInfo.getVersion());
				// One directory per JxBrowser version, e.g. appdata/jxbrowser/6.x, so versions do
				// not share extracted files.
				File browserDir = new File(prefix + ProductInfo.getVersion());
				if (!browserDir.exists()) {
					browserDir.mkdirs();
				}
				path = browserDir.getCanonicalPath();
			} catch (IOException ex) {
				LOG.warn("Unable to determine jxbrowser chromium extract path");
			}
		}
		return path;
	}
	
	/**
	 * Static method for retrieving application name.
	 * 
	 * @return "TestNav" application name as a String
	 */
	public static String getAppName() {
		return "TestNav";
	}
	
	/**
	 * Build the JavaScript string to support lockdown inter 'callback' to
	 * webApp.
	 * 
	 * @param status
	 *            lockdown status string to include
	 * @return Java script string to communicate with the webApp
	 */
	public static String buildLockdownScript(String status) {
		return "try{window['TestEngine']._native.desktopLockdownStateChanged(\""
				+ status
				+ "\")}catch(e){window['TestEngine']._native.desktopLockdownStateChanged()}";
	}
	
	/**
	 * Get the "UserAgent" string sent as part of requests from the application.
	 * 
	 * @return UserAgent string
	 */
	public final String getUserAgent() {
		String osString = null;
		if (isWindows()) {
			// 64-bit OS with 64-bit JVM gives Win64; x64, a 32-bit JVM on it gives WOW64, and a
			// 32-bit OS adds nothing.
			osString = "Windows NT " + getWindowsVersion()
					+ (detect64BitOs() ? (detect64BitJvm() ? "; Win64; x64"
							: "; WOW64") : "");
			
		} else if (isMac()) {
			// The Mac version is taken from os.version with dots turned to underscores, e.g. 10.12
			// becomes 10_12.
			osString = "Macintosh; Intel Mac OS X "
					+ getWindowsVersion().replaceAll("\\.", "_");
		} else {
			// The concatenation sits inside the false branch, so x86_64 is used alone and the OS
			// suffix only follows i686.
			osString = "X11; Linux " + (detect64BitJvm() ? "x86_64" : "i686"
					+ (detect64BitOs() ? " (x86_64)" : ""));
		}
		return "Mozilla/5.0 (" + osString
				+ ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
				+ readChromiumVersion() + " Safari/537.36 TestNavDesktopApp/"
				+ AppEnvironment.userAgentVersion;
	}
	
	/**
	 * Read Chromium version from a resource file in our jar.
	 * 
	 * @return Chromium version, or the default one if it cannot be read
	 */
	private static String readChromiumVersion() {
		String chromiumVersion = AppEnvironment.chromiumVersion;
		
		try {
			String fileName = "META-INF/testnavapplication.properties";
			try (InputStream resourceStream = AppEnvironment.class
					.getClassLoader().getResourceAsStream(fileName)) {
				Properties properties = new Properties();
				// A missing resource gives a null stream, so load throws and the built-in default
				// version is kept.
				properties.load(resourceStream);
				chromiumVersion = properties.getProperty("CHROMIUM_VERSION",
						AppEnvironment.chromiumVersion);
			}
		} catch (Exception ex) {
			LOG.warn("Unable to find testnavapplication.properties");
		}
		
		return chromiumVersion;
	}
	
	/**
	 * Find the map that stores cached data values.
	 * 
	 * @return the cached data map
	 */
	public final Map getSystemProperties() {
		return cacheMap;
	}
	
	/**
	 * Completely reset the System Properties by replacing the map with a new
	 * empty one.
	 */
	public final void resetSystemProperties() {
		// Callers holding the old map keep their reference; only later getSystemProperties calls
		// see the new one.
		cacheMap = new HashMap<>();
	}
}
