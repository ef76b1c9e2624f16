/*
 * Supplies the desktop app's platform facts, per-user folders and the user-agent string, plus two
 * small JavaScript snippets for the embedded page. Static setters for version, build id, store
 * flag, jxbrowser path and user-agent override change what later getUserAgent and getJxBrowserPath
 * calls return, so they take effect only if called before those getters. Directory getters create
 * their folder on first call and keep the File in instance fields of the one eagerly built
 * instance. OS checks re-read os.name on every call, while bitness is detected once and kept in
 * static Booleans.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.ProductInfo;
import com.teamdev.jxbrowser.chromium.internal.ChromiumBuild;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Environment for application
 */
public class AppEnvironment {
	private static final Logger logger = LoggerFactory.getLogger(AppEnvironment.class);
	// Folder for application
	private static final String appFolder = new StringBuilder().append("Examplesoft").append(File.separator)
			.append("TestNav").toString();
	// Folder for local app data
	private static final String localAppDataFolder = new StringBuilder().append("AppData").append(File.separator)
			.append("Local").toString();
	// Folder for mac
	private static final String macSupportFolder = new StringBuilder().append("Library").append(File.separator)
			.append("Application Support").toString();

	private static AppEnvironment instance = new AppEnvironment();

	// Flag to check if operating system is 32 or 64 bit system
	private static Boolean os64Bit = null;
	// Flag to check if the JVM is 32 or 64 bit
	private static Boolean jvm64Bit = null;

	private static String version = "2";
	private static String buildId = null;
	/**
	 * Derived from version and kept in step by both setters; with the defaults this is "1.8.2".
	 */
	private static String userAgentVersion = "1.8." + version;

	/**
	 * When true, getJxBrowserPath returns jxBrowserPath exactly as set, even if null, and the user
	 * agent ends in "(Store)" instead of "(Installer)".
	 */
	private static Boolean storeBuild = false;
	private static String jxBrowserPath = null;
	private static String userAgentOverride = null;

	private File userHome = null;
	private File vendorDir = null;
	private File chromiumBaseDir = null;
	private File appDataDir = null;
	private String cachedPath = null;
	private Map properties = new HashMap();

	private AppEnvironment() {
	}

	public static AppEnvironment getInstance() {
		return instance;
	}

	public static void setBuildId(String id) {
		buildId = id;
		userAgentVersion = "1.8." + version + "." + buildId;
	}

	public static void setVersion(String val) {
		version = val;
		userAgentVersion = "1.8." + version + (buildId == null ? "" : "." + buildId);
	}

	public static String getOsName() {
		String name = System.getProperty("os.name");
		// Spaces are removed before matching, so "Mac OS X" becomes "MacOSX", which isMac still
		// matches by its lowercase "mac"; any name containing "windows" collapses to "Windows".
		name = name.replace(" ", "");
		if (name.toLowerCase().contains("windows")) {
			name = new String("Windows");
		}
		return name;
	}

	public final String getVendorDirPath() {
		return getVendorDir().getAbsolutePath();
	}

	public final String getLogsDirPath() {
		return getVendorDir().getAbsolutePath() + File.separator + "logs";
	}

	public final String getCacheDirPath() {
		return getVendorDir().getAbsolutePath() + File.separator + "cache";
	}

	public static boolean isLinux() {
		return getOsName().toLowerCase().contains("linux");

	}

	public static boolean isMac() {
		return getOsName().toLowerCase().contains("mac");
	}

	public static boolean isWindows() {
		return getOsName().toLowerCase().contains("windows");
	}

	private static boolean is64Bit() {
		if (os64Bit == null) {
			if (isWindows()) {
				String arch = System.getenv("PROCESSOR_ARCHITECTURE");
				String arch6432 = System.getenv("PROCESSOR_ARCHITEW6432");
				// A 32-bit process on 64-bit Windows sees an x86 PROCESSOR_ARCHITECTURE, but
				// PROCESSOR_ARCHITEW6432 then holds the real 64-bit value, so either variable
				// ending in "64" marks the OS as 64-bit.
				os64Bit = arch.endsWith("64") || (arch6432 != null && arch6432.endsWith("64"));
			} else {
				String systemArch = System.getProperty("os.arch");
				if (systemArch.contains("64")) {
					os64Bit = true;
				} else {
					os64Bit = false;
				}
			}
			if (os64Bit) {
				logger.info("64 bit operating system detected");
			} else {
				logger.info("32 bit operating system detected");
			}
		}
		return os64Bit;
	}

	// Get OS version
	public static String getOsVersion() {
		return System.getProperty("os.version", "");
	}

	private static boolean is64BitJvm() {
		if (jvm64Bit == null) {
			String jvmArch = System.getProperty("sun.arch.data.model");
			// sun.arch.data.model reports the JVM's own width ("32" or "64"), which can differ
			// from the OS width found by is64Bit.
			if (jvmArch.contains("64")) {
				logger.info("Using 64 bit JVM");
				jvm64Bit = true;
			} else {
				logger.info("Using 32 bit JVM");
				jvm64Bit = false;
			}
		}
		return jvm64Bit;
	}

	private File getUserHome() {
		if (userHome == null) {
			userHome = new File(System.getProperty("user.home"));
		}
		return userHome;
	}

	public final File getVendorDir() {
		if (vendorDir == null) {
			// A single folder directly under the user home, created with mkdir, so its parent must
			// already exist; logs and cache paths are built below it.
			vendorDir = new File(getUserHome() + File.separator + "Examplesoft");
			if (!vendorDir.exists()) {
				vendorDir.mkdir();
			}
		}
		return vendorDir;
	}

	/***
	 * Returns the root application data directory
	 *
	 * Examples: Windows: C:\\Users\<Username>\AppData\Local\Examplesoft\TestNav
	 * 
	 * The jxbrowser extraction path lies below this directory
	 *
	 * @return the root directory, or null for an unsupported OS
	 */
	public final File getAppDataDir() {
		// The result is cached only on the normal path, even if mkdirs failed; an unsupported OS
		// returns null on every call, and an IOException returns the uncached dir so the next call
		// tries again.
		if (this.appDataDir == null) {
			File userHome = getUserHome();
			File dir = null;
			try {
				if (isWindows()) {
					dir = new File(userHome.getCanonicalPath() + File.separator + localAppDataFolder + File.separator
							+ appFolder);
				} else if (isMac()) {
					dir = new File(userHome.getCanonicalPath() + File.separator + macSupportFolder + File.separator
							+ appFolder);
				} else if (isLinux()) {
					dir = new File(userHome.getCanonicalPath() + File.separator + ".config" + File.separator + appFolder);
				} else {
					logger.error("Unsupported OS found during application data directory detection");
					return null;
				}
				// True when the folder already existed or mkdirs just created it; only a failed
				// creation is logged, and the dir is still returned.
				boolean dirCreated = dir.exists();
				if (!dirCreated) {
					dirCreated = dir.mkdirs();
				}
				if (!dirCreated) {
					logger.error("Unable to create directory : {}", dir.getCanonicalPath());
				}
				this.appDataDir = dir;
				return this.appDataDir;
			} catch (IOException e) {
				logger.error("Unable to access application data directory : {}", e.getMessage());
			}
			return dir;
		} else {
			return appDataDir;
		}
	}

	/**
	 * Returns the jxbrowser path
	 * 
	 * @return String
	 */
	public final String getJxBrowserPath() {
		if (storeBuild) {
			return jxBrowserPath;
		}
		String path = null;
		if (this.chromiumBaseDir == null) {
			File appDataDir = getAppDataDir();
			if (appDataDir != null) {
				// chromiumBaseDir only acts as a gate that is non-null once an app data folder was
				// found; the extract path itself is rebuilt from getAppDataDir, e.g. on Windows
				// ...\AppData\Local\Examplesoft\TestNav\jxbrowser\<JxBrowser version>.
				this.chromiumBaseDir = new File(appDataDir + File.separator + "1.8");
			}
		}
		if (this.chromiumBaseDir != null) {
			try {
				StringBuilder jxBrowserPathBuilder = new StringBuilder().append(getAppDataDir())
						.append(File.separator).append("jxbrowser").append(File.separator);
				logger.info("JxBrowser version : {}", ProductInfo.getVersion());
				File jxBrowserDir = new File(jxBrowserPathBuilder.append(ProductInfo.getVersion()).toString());
				if (!jxBrowserDir.exists()) {
					jxBrowserDir.mkdirs();
				}
				path = jxBrowserDir.getCanonicalPath();
			} catch (IOException e) {
				logger.warn("Unable to determine jxbrowser chromium extract path");
			}
		}
		return path;
	}

	public static String getAppName() {
		return "TestNav";
	}

	/**
	 * Build lockdown script
	 * 
	 * @param appName
	 * @return String
	 */
	public static String buildLockdownScript(String appName) {
		// appName goes verbatim between double quotes; if the one-argument call throws, the catch
		// retries with no argument, e.g. "TestNav" yields desktopLockdownStateChanged("TestNav")
		// with desktopLockdownStateChanged() as fallback.
		StringBuilder buffer = new StringBuilder();
		buffer.append("try{");
		buffer.append("window['TestEngine']._native.desktopLockdownStateChanged(");
		buffer.append("\"");
		buffer.append(appName);
		buffer.append("\"");
		buffer.append(")");
		buffer.append("}catch(e){");
		buffer.append("window['TestEngine']._native.desktopLockdownStateChanged()");
		buffer.append("}");
		return buffer.toString();
	}

	/**
	 * Build cloud clipboard script
	 * 
	 * @param setting
	 * @return String
	 */
	public static String buildCloudClipboardScript(String setting) {
		// setting is inserted unquoted, so it must already be a JavaScript expression such as true
		// or an object literal; failures are only logged in the page console.
		StringBuilder buffer = new StringBuilder();
		buffer.append("try{");
		buffer.append("window['TestEngine']._native.cloudClipboardDetected(");
		buffer.append(setting);
		buffer.append(")");
		buffer.append("}catch(e){");
		buffer.append("console.log('Error while sending cloud clipboard settings - ' + e);");
		buffer.append("}");
		return buffer.toString();
	}

	/**
	 * Construct and return appropriate user-agent string, based on OS and
	 * packaging
	 * 
	 * @return user-agent value
	 */
	public final String getUserAgent() {
		String operatingSystem = null;
		String osBuild = null;
		// 64-bit OS with 64-bit JVM appends "; Win64; x64", 64-bit OS with 32-bit JVM appends ";
		// WOW64", a 32-bit OS appends nothing, e.g. "Windows NT 10.0; Win64; x64".
		if (isWindows()) {
			operatingSystem = new StringBuilder().append("Windows NT ").append(System.getProperty("os.version", ""))
					.append(is64Bit() ? (is64BitJvm() ? "; Win64; x64" : "; WOW64") : "").toString();
			// Only Windows sets osBuild, so the " OSBuild/" token appears only on Windows.
			osBuild = AppContext.getInstance().getNativeVersion();
		} else if (isMac()) {
			operatingSystem = new StringBuilder().append("Macintosh; Intel Mac OS X ")
					.append(System.getProperty("os.version", "").replaceAll("\\.", "_")).toString();
		} else {
			// Every non-Windows, non-Mac OS lands here; a 64-bit JVM gives "x86_64", a 32-bit JVM
			// on a 64-bit OS gives "i686 (x86_64)", otherwise "i686".
			operatingSystem = new StringBuilder().append("X11; Linux ")
					.append(is64BitJvm() ? "x86_64" : new StringBuilder().append("i686")
							.append(is64Bit() ? " (x86_64)" : "").toString())
					.toString();
		}

		StringBuilder uaBuilder = new StringBuilder().append("Mozilla/5.0 (")
				.append(operatingSystem + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/");
		// Generate user agent for Chromium
		String chromiumVersion = ChromiumBuild.version();
		String[] chromeVersionParts = chromiumVersion.split("\\.");
		if (chromeVersionParts.length > 3) {
			StringBuilder chromeCompatBuilder = new StringBuilder();
			chromeCompatBuilder.append(chromeVersionParts[0]);
			chromeCompatBuilder.append(".");
			chromeCompatBuilder.append(chromeVersionParts[1]);
			chromeCompatBuilder.append(".");
			chromeCompatBuilder.append(chromeVersionParts[2]);
			chromeCompatBuilder.append(".");
			chromeCompatBuilder.append(chromeVersionParts[3]);
			chromiumVersion = chromeCompatBuilder.toString();
		}
		uaBuilder.append(chromiumVersion);
		uaBuilder.append(" Safari/537.36 ");
		// Append other information
		uaBuilder.append("TestNavDesktopApp/")
				.append(userAgentOverride != null ? userAgentOverride : userAgentVersion)
				.append(osBuild != null ? new StringBuilder().append(" OSBuild/").append(osBuild).append(" ").toString()
						: "")
				.append(storeBuild ? " (Store)" : " (Installer)");
		return uaBuilder.toString();
	}

	public final Map getProperties() {
		return properties;
	}

	public final void reset() {

		// Swaps in a new map rather than clearing, so a map obtained earlier from getProperties
		// keeps its old entries.
		properties = new HashMap();
	}

	public static void setStoreBuild(Boolean storeIsRunning) {
		storeBuild = storeIsRunning;
	}

	public static void setJxBrowserPath(String path) {
		jxBrowserPath = path;
	}

	public static void setUserAgentOverride(String userAgent) {
		userAgentOverride = userAgent;
	}
}
