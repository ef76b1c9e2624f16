/*
 * Gathers diagnostic key/value pairs for reports. The constructor fills the map from the
 * response-file and proxy settings in AppContext, the RuntimeEnvironment paths, Java and OS
 * properties, the local host and the time zone. Any failure is logged, and the map keeps whatever
 * entries were added before it. The setters then add session details under fixed keys, and
 * formatEntries turns the map into text.
 */
package com.melvivik.testnav;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfo {

    private static final Logger log = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * Keys and values are Strings, since formatEntries casts both; a repeated key overwrites the
     * earlier value.
     */
    private Map infoMap = new HashMap();

    public SystemInfo() {
        try {
            try {
                // Store locations are kept only when both the store and its location are non-null,
                // after passing through SrfLocator.maskCredentials.
                if (AppContext.getInstance().getServer().getResponseFiles().getAltStore() != null && AppContext.getInstance().getServer().getResponseFiles().getAltStore().getLocation() != null) {
                    infoMap.put("alternateSRFLocation", SrfLocator.maskCredentials(AppContext.getInstance().getServer().getResponseFiles().getAltStore().getLocation()));
                }
                if (AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore() != null && AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore().getLocation() != null) {
                    infoMap.put("srfLocation", SrfLocator.maskCredentials(AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore().getLocation()));
                }
                // Both cache entries hold the same absolute cache path.
                infoMap.put("cacheLocation", (new File(RuntimeEnvironment.getInstance().getCachePath())).getAbsolutePath());
                infoMap.put("codeCacheLocation", new File(RuntimeEnvironment.getInstance().getCachePath()).getAbsolutePath());
                String logFileLoc = RuntimeEnvironment.getInstance().getLogsPath();
                // getLogsPath ends in /logs under the getPearsonDir directory, so <dir>/logs
                // splits into logLocation <dir> and logFileName logs.
                String logLocation = logFileLoc.substring(0, logFileLoc.lastIndexOf(File.separator));
                infoMap.put("logLocation", logLocation);
                String logFileName = logFileLoc.substring(logFileLoc.lastIndexOf(File.separator) + 1);
                if (logFileName.startsWith("/logs/")) {
                    logFileName = logFileName.substring(logFileName.lastIndexOf("/") + 1);
                }
                infoMap.put("logFileName", logFileName);
                String homeUrl = AppContext.getInstance().getServer().getProxyAddress();
                infoMap.put("homeUrl", homeUrl);
                // homeUrl and send url record the same proxy address.
                infoMap.put("send url", homeUrl);

                infoMap.put("java.vendor", System.getProperty("java.vendor"));
                infoMap.put("java.version", System.getProperty("java.version"));
                infoMap.put("os.arch", System.getProperty("os.arch"));
                infoMap.put("os.name", System.getProperty("os.name"));
                infoMap.put("os.version", System.getProperty("os.version"));
                // The user.home entry holds the canonical getPearsonDir path rather than the
                // system property, and creates that directory if it is missing.
                infoMap.put("user.home", RuntimeEnvironment.getInstance().getPearsonDir().getCanonicalPath());
                try {
                    infoMap.put("localIP", InetAddress.getLocalHost().getHostAddress());
                    infoMap.put("localHost", InetAddress.getLocalHost().getHostName());
                } catch (UnknownHostException ex) {
                    // On lookup failure both entries carry the exception message instead of an
                    // address.
                    infoMap.put("localIP", ex.getMessage());
                    infoMap.put("localHost", ex.getMessage());
                }
                infoMap.put("timezone", TimeZone.getDefault().getID());
                String proxy = "DIRECT";
                if (AppContext.getInstance().getServer().getWhitelistConfig().getProxy() != null && AppContext.getInstance().getServer().getWhitelistConfig().getProxy().type() != Proxy.Type.DIRECT) {
                    InetSocketAddress addr = (InetSocketAddress) AppContext.getInstance().getServer().getWhitelistConfig().getProxy().address();
                    proxy = addr.toString();
                    if (proxy.startsWith("/")) {
                        proxy = proxy.substring(1);
                    }
                }
                infoMap.put("proxy", proxy);
            } catch (Throwable t) {
                log.error("Error during buildInitial in SystemInfo : {}", t.getMessage());
            }
        } catch (Throwable t) {
            log.error("Error building SystemInfo : {}", t.getMessage());
        }
    }

    public final void setEpatMode(String mode) {
        infoMap.put("epatMode", mode);
    }

    public final void setContentUrl(String contentURL) {
        infoMap.put("contentURL", contentURL);
    }

    public final void setLoginId(String loginId) {
        infoMap.put("loginId", loginId);
    }

    public final void setFormId(String formId) {
        infoMap.put("formId", formId);
    }

    public final void setFirstName(String firstName) {
        infoMap.put("firstName", firstName);
    }

    public final void setLastName(String lastName) {
        infoMap.put("lastName", lastName);
    }

    public final void setCustomerId(String customerId) {
        // This key is Customer Id, with a space, unlike the camel-case keys of the other setters.
        infoMap.put("Customer Id", customerId);
    }

    public final void setSessionToken(String sessionToken) {
        infoMap.put("sessionToken", sessionToken);
    }

    public final String formatEntries() {
        // Lines come out as key : value, each ending in a newline, in the HashMap's unspecified
        // order; a null value prints as null, and an empty map yields an empty string.
        StringBuffer info = new StringBuffer();
        Iterator nameIt = infoMap.keySet().iterator();
        while (nameIt.hasNext()) {
            String nextKey = (String) nameIt.next();
            info.append(nextKey + " : " + (String) infoMap.get(nextKey) + "\n");
        }
        return info.toString();
    }

}
