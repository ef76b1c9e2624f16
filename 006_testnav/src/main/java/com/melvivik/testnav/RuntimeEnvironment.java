/*
 * Holds process-wide runtime settings and environment facts behind one eagerly created instance.
 * Version, build, store and override values live in static fields set by the static setters.
 * fullVersion is rebuilt whenever the version or build changes, so getUserAgent reflects the
 * latest calls. OS and JVM bitness are detected on first use and cached in Boolean fields.
 * Directories under the user's home are resolved lazily per instance and created on disk when
 * missing. The instance also hands out a shared map that resetSharedMap replaces wholesale.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class to hold TestNav run time specific configuration settings. This includes items like
 * where to find our logs, java version and os details
 */
public class RuntimeEnvironment
{
    private static final Logger log = LoggerFactory.getLogger(RuntimeEnvironment.class);

    /**
     * Fragments are joined with File.separator, so each uses the host platform's separator.
     */
    private static final String vendorAppPath = new StringBuilder("Pearson").append(File.separator).append("TestNav").toString();
    private static final String windowsLocalPath = new StringBuilder("AppData").append(File.separator).append("Local").toString();
    private static final String macSupportPath = new StringBuilder("Library").append(File.separator).append("Application Support").toString();
    /**
     * Created during class initialization, so getInstance needs no locking.
     */
    private static RuntimeEnvironment instance = new RuntimeEnvironment();
    /**
     * null means not yet detected; the first isOs64Bit or isJvm64Bit call fills these in.
     */
    private static Boolean os64Bit = null;
    private static Boolean jvm64Bit = null;
    private static String majorVersion = "7";
    private static String build = null;
    /**
     * Starts as 1.9.7; setBuild and setVersion rebuild it from majorVersion and build.
     */
    private static String fullVersion = new StringBuilder("1.9.").append(majorVersion).toString();
    /**
     * Selects between storePath and the computed JxBrowser directory in getJxBrowserPath, and
     * between the (Store) and (Installer) suffix of the user agent; setting it to null makes
     * isStoreBuild and getJxBrowserPath throw NullPointerException on unboxing.
     */
    private static Boolean storeBuild = false;
    private static String storePath = null;
    private static String versionOverride = null;
    private static boolean resolveHostnames = false;

    private File userHome = null;
    private File pearsonDir = null;
    private File versionDir = null;
    private File appDataDir = null;
    private String cachedValue = null;

    /**
     * A raw map whose reference is swapped by resetSharedMap, so callers holding the old reference
     * keep the old contents.
     */
    private Map sharedMap = new HashMap();

    private RuntimeEnvironment()
    {
    }

    public static RuntimeEnvironment getInstance()
    {
        return instance;
    }

    public static void setBuild(String setBuild)
    {
        build = setBuild;
        // Example: majorVersion 7 and build 123 give 1.9.7.123.
        fullVersion = new StringBuilder("1.9.").append(majorVersion).append(".").append(build).toString();
    }

    public static void setVersion(String newVersion)
    {
        majorVersion = newVersion;
        // The build segment is added only when a build was set: setVersion("8") before any
        // setBuild gives 1.9.8, and after setBuild("123") it gives 1.9.8.123.
        fullVersion = new StringBuilder("1.9.").append(majorVersion).append(build == null ? "" : new StringBuilder(".").append(build).toString()).toString();
    }

    public static String getOsName()
    {
        // Example: Mac OS X becomes MacOSX, and any name containing windows, such as Windows 10,
        // collapses to Windows.
        String osName = System.getProperty("os.name").replace(" ", "");
        // remove whitespaces from os name.
        if (osName.toLowerCase().contains("windows"))
        {
            osName = new String("Windows");
        }
        return osName;
    }

    /**
     * Returns the absolute path for the Pearson directory
     */
    public final String getPearsonDirPath()
    {
        // Calling any of these path getters creates the getPearsonDir directory if it does not
        // exist yet.
        return getPearsonDir().getAbsolutePath();
    }

    /**
     * Returns the log directory path
     */
    public final String getLogsPath()
    {
        return getPearsonDir().getAbsolutePath() + File.separator + "logs";
    }

    /**
     * Returns the Cache directory path
     */
    public final String getCachePath()
    {
        return getPearsonDir().getAbsolutePath() + File.separator + "cache";
    }

    public static boolean isLinux()
    {
        // The platform checks are case-insensitive substring tests on getOsName, so MacOSX matches
        // mac.
        if (getOsName().toLowerCase().contains("linux"))
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static boolean isMac()
    {
        if (getOsName().toLowerCase().contains("mac"))
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static boolean isWindows()
    {
        if (getOsName().toLowerCase().contains("windows"))
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static boolean isOs64Bit()
    {
        if (os64Bit == null)
        {
            if (isWindows())
            {
                // On Windows the answer comes from the process environment; PROCESSOR_ARCHITEW6432
                // is set only when a 32-bit process runs on 64-bit Windows.
                String arch = System.getenv("PROCESSOR_ARCHITECTURE");
                String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
                // Windows OS is 64-bit if PROCESSOR_ARCHITECTURE or PROCESSOR_ARCHITEW6432 ends with 64.
                os64Bit = arch.endsWith("64") || (wow64Arch != null && wow64Arch.endsWith("64"));
            } else
            {
                // OS is 64-bit if the os.arch property contains 64.
                String arch = System.getProperty("os.arch");
                if (arch.contains("64"))
                {
                    os64Bit = true;
                } else
                {
                    os64Bit = false;
                }
            }
            // Logged once, on the call that performs the detection.
            if (os64Bit)
            {
                log.info("64 bit operating system detected");
            } else
            {
                log.info("32 bit operating system detected");
            }
        }
        return os64Bit;
    }

    public static String getOsVersion()
    {
        return System.getProperty("os.version", "");
    }

    private static boolean isJvm64Bit()
    {
        if (jvm64Bit == null)
        {
            // sun.arch.data.model reports the JVM's own data width, independent of the OS.
            String javaArchitectureValue = System.getProperty("sun.arch.data.model");
            if (javaArchitectureValue.contains("64"))
            {
                log.info("Using 64 bit JVM");
                jvm64Bit = true;
            } else
            {
                log.info("Using 32 bit JVM");
                jvm64Bit = false;
            }
        }
        return jvm64Bit;
    }

    private File getUserHomeDir()
    {
        if (userHome == null)
        {
            userHome = new File(System.getProperty("user.home"));
        }
        return userHome;
    }

    public final File getPearsonDir()
    {
        if (pearsonDir == null)
        {
            // mkdir creates only this final level under the home directory; the File is cached
            // whether or not creation succeeded.
            pearsonDir = new File(getUserHomeDir() + File.separator + "Pearson");
            if (!pearsonDir.exists())
            {
                pearsonDir.mkdir();
            }
        }
        return pearsonDir;
    }

    public final File getAppDataDir()
    {
        // Results: <home>/AppData/Local/ plus vendorAppPath on Windows, <home>/Library/Application
        // Support/ plus vendorAppPath on Mac, and <home>/.config/ plus vendorAppPath on Linux.
        File dir = appDataDir;
        if (dir == null)
        {
            File home = getUserHomeDir();
            try
            {
                if (isWindows())
                {
                    dir = new File(home.getCanonicalPath() + File.separator + windowsLocalPath + File.separator + vendorAppPath);
                } else if (isMac())
                {
                    dir = new File(home.getCanonicalPath() + File.separator + macSupportPath + File.separator + vendorAppPath);
                } else if (isLinux())
                {
                    dir = new File(home.getCanonicalPath() + File.separator + ".config" + File.separator + vendorAppPath);
                } else
                {
                    log.error("Unsupported OS found during application data directory detection");
                    // An unsupported OS returns null without caching, so each call logs the error
                    // again.
                    return null;
                }

                if (!dir.exists() && !dir.mkdirs())
                {
                    log.error("Unable to create directory : {}", dir.getCanonicalPath());
                }
                // Cached even when mkdirs failed; if getCanonicalPath throws, nothing is cached
                // and the method returns dir as it stood, possibly null.
                appDataDir = dir;

            } catch (IOException ex)
            {
                log.error("Unable to access application data directory : {}", ex.getMessage());
            }
        }
        return dir;
    }

    public final String getJxBrowserPath()
    {
        File path = null;
        String pathString = null;
        if (!storeBuild)
        {

            // versionDir (<appdata>/1.9) is computed and cached here and then used only in the
            // null check below: when the app data directory is unknown it stays null and the
            // method returns null.
            if ((path = this.versionDir) == null)
            {
                // version directory, e.g. AppData/Local/Pearson/TestNav/1.9
                File appDir = this.getAppDataDir();
                if (appDir != null)
                {
                    path = new File(appDir + File.separator + "1.9");
                }
                this.versionDir = path;
            }
            File vDir = path;
            if (vDir != null)
            {
                // e.g. AppData/Local/Pearson/TestNav/jxbrowser/{version}
                try
                {
                    // The returned path is <appdata>/jxbrowser/<JxBrowser version>, created on
                    // demand and returned in canonical form; an IOException leaves the result
                    // null.
                    String jxBrowserPath = getAppDataDir() + File.separator + "jxbrowser" + File.separator;
                    String version = VersionInfo.version();
                    log.info("JxBrowser version : {}", version);
                    File jxBrowserDirPath = new File(jxBrowserPath + version);
                    if (!jxBrowserDirPath.exists())
                    {
                        jxBrowserDirPath.mkdirs();
                    }
                    pathString = jxBrowserDirPath.getCanonicalPath();
                } catch (IOException ex)
                {
                    log.warn("Unable to determine jxbrowser chromium extract path");
                }
            }
        } else
        {
            // store builds use the path set through setStorePath
            pathString = storePath;
        }
        return pathString;
    }

    public static String getAppName()
    {
        return "TestNav";
    }

    public static String buildLockdownScript(String lockdownArgument)
    {
        // The argument is placed as is between double quotes, so it must not contain a double
        // quote; if the call with an argument throws, the native hook is called again with no
        // argument.
        return new StringBuilder("try{window['TestEngine']._native.desktopLockdownStateChanged(\"").append(lockdownArgument).append("\")}catch(e){window['TestEngine']._native.desktopLockdownStateChanged()}").toString();
    }

    public static String buildCloudClipboardScript(String cloudClipboardArgument)
    {
        // The argument is inserted raw as a JavaScript expression, e.g. true gives
        // cloudClipboardDetected(true); a failure is only written to the browser console.
        return new StringBuilder("try{window['TestEngine']._native.cloudClipboardDetected(").append(cloudClipboardArgument).append(")}catch(e){console.log('Error while sending cloud clipboard settings - ' + e);}").toString();
    }

    /**
     * Builds a Chrome-style user agent. Examples of the platform part: Windows NT 10.0; Win64; x64
     * for a 64-bit JVM on 64-bit Windows, Windows NT 10.0; WOW64 for a 32-bit JVM there,
     * Macintosh; Intel Mac OS X 10_15_7, and X11; Linux i686 (x86_64) for a 32-bit JVM on 64-bit
     * Linux.
     */
    public final String getUserAgent()
    {
        StringBuilder osNameString = null;
        String nativeVersion = null;
        if (isWindows())
        {
            osNameString = new StringBuilder();
            osNameString.append("Windows NT ").append(System.getProperty("os.version", "")).append((isOs64Bit() ? (isJvm64Bit() ? "; Win64; x64" : "; WOW64") : ""));
            // Only on Windows is the native build version fetched and later appended as OSBuild/.
            nativeVersion = AppContext.getInstance().getNativeVersion();
        } else if (isMac())
        {
            osNameString = new StringBuilder("Macintosh; Intel Mac OS X ").append(System.getProperty("os.version", "").replaceAll("\\.", "_"));
        } else
        {
            osNameString = new StringBuilder("X11; Linux ");
            osNameString.append(isJvm64Bit() ? "x86_64" : new StringBuilder("i686").append((isOs64Bit() ? " (x86_64)" : "")).toString());
        }

        StringBuilder userAgentBuilder = new StringBuilder("Mozilla/5.0 (");
        userAgentBuilder.append(osNameString.toString());
        userAgentBuilder.append(") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/");
        String chromiumVersion = VersionInfo.chromiumVersion();
        String[] releaseArray = chromiumVersion.split("\\.");
        // Versions with more than four dot-separated parts keep only the first four; shorter ones
        // pass through unchanged.
        if (releaseArray.length > 3)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(releaseArray[0]);
            builder.append(".");
            builder.append(releaseArray[1]);
            builder.append(".");
            builder.append(releaseArray[2]);
            builder.append(".");
            builder.append(releaseArray[3]);
            chromiumVersion = builder.toString();
        }

        userAgentBuilder.append(chromiumVersion);
        userAgentBuilder.append(" Safari/537.36 ");
        userAgentBuilder.append("TestNavDesktopApp/");

        String versionStringForUA;
        if (versionOverride != null)
        {
            // An override replaces the whole version, including any build segment.
            versionStringForUA = versionOverride;
        } else
        {
            versionStringForUA = fullVersion;
        }

        userAgentBuilder.append(versionStringForUA);

        if (nativeVersion != null)
        {
            userAgentBuilder.append(" OSBuild/").append(nativeVersion).append(" ");
        }

        // With the defaults and no override, the version part reads 1.9.7 followed by (Installer).
        userAgentBuilder.append(storeBuild ? " (Store)" : " (Installer)");

        return userAgentBuilder.toString();
    }

    public final Map getSharedMap()
    {
        // Returns the live map, not a copy; writes are visible to every holder until
        // resetSharedMap runs.
        return sharedMap;
    }

    public final void resetSharedMap()
    {
        sharedMap = new HashMap<>();
    }

    /**
     * Whether whitelisted hosts are looked up with DNS when the whitelist changes (config.properties
     * "resolvehostnames").
     */
    public static boolean isResolveHostnames()
    {
        return resolveHostnames;
    }

    public static void setResolveHostnames(boolean value)
    {
        resolveHostnames = value;
    }

    /**
     * Text suggestions stay off while the desktop is locked.
     */
    public static boolean isTextSuggestionsAllowed()
    {
        return false;
    }

    public static void setStoreBuild(Boolean value)
    {
        storeBuild = value;
    }

    public static boolean isStoreBuild()
    {
        return storeBuild;
    }

    public static void setStorePath(String path)
    {
        storePath = path;
    }


    public static void setVersionOverride(String value)
    {
        versionOverride = value;
    }
}
