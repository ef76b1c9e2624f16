package com.melvivik.testnav;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class figures out the actual SRF location based on OS and configures the local or remote (SFTP) stores
 * used to access/store SRF files
 * 
 */
public class SrfLocator {

    private static final Logger logger = LoggerFactory.getLogger(SrfLocator.class);
    private static SrfLocator _instance = new SrfLocator();

    private SrfLocator() {

    }

    public static SrfLocator getInstance() {
        return _instance;
    }

    /**
     * Determine Srf locations based on the property file and OS we are running
     * 
     * @param properties
     * @return Map Map containing the keys "srfPrimaryLoc" and "srfAlternateLoc",
     *  whose values could be a simple path or 'srfstoreurl'
     */
    public final Map resolveSrfLocations(Map properties) {
        // Get SRF Locations from configuration file
        String srfPrimaryLoc = null;
        String srfAlternateLoc = null;

        // -----get srfPrimaryLoc
        // use windows srf locations if running on it...
        if (RuntimeEnvironment.getOsName().toLowerCase().equals("windows") && hasValue((String) properties.get("srfwinprimary"))) {
            srfPrimaryLoc = (String) properties.get("srfwinprimary");
        }
        // else use mac srf locations
        else if ((RuntimeEnvironment.getOsName().toLowerCase().indexOf("mac") >= 0) &&
                hasValue((String) properties.get("srfmacprimary"))) {
            srfPrimaryLoc = (String) properties.get("srfmacprimary");
        }
        // else get linux srf primary location
        else if ((RuntimeEnvironment.getOsName().toLowerCase().indexOf("linux") >= 0) &&
                hasValue((String) properties.get("srflinuxprimary"))) {
            srfPrimaryLoc = (String) properties.get("srflinuxprimary");
        }
        else {
            // else lets use default SRF location
            srfPrimaryLoc = "./srf";
        }

        // -----get srfAlternateLoc
        // Alternate is set based on the presence of configuration property
        if (RuntimeEnvironment.getOsName().toLowerCase().equals("windows") && hasValue((String) properties.get("srfwinalternate"))) {
            // use windows srf locations if running on it... if the corresponding config is present
            srfAlternateLoc = (String) properties.get("srfwinalternate");
        }
        else if ((RuntimeEnvironment.getOsName().toLowerCase().indexOf("mac") >= 0) &&
                hasValue((String) properties.get("srfmacalternate"))) {
            // else use mac srf locations
            srfAlternateLoc = (String) properties.get("srfmacalternate");
        }
        else if ((RuntimeEnvironment.getOsName().toLowerCase().indexOf("linux") >= 0) &&
                hasValue((String) properties.get("srflinuxalternate"))) {
            // else get linux srf alternate location
            srfAlternateLoc = (String) properties.get("srflinuxalternate");
        }

        // if the srfPrimaryLoc is a local folder and not an absolute path,
        // append the basePath.
        if (srfPrimaryLoc != null && isLocalPath(srfPrimaryLoc) && !isSftp(srfPrimaryLoc)) {
            // Relative paths are placed under the Pearson directory, e.g. "srf" becomes
            // "<pearsonDir>/srf".
            if (!(srfPrimaryLoc.startsWith(".\\") || srfPrimaryLoc.startsWith("./"))) {
                srfPrimaryLoc = RuntimeEnvironment.getInstance().getPearsonDirPath() + File.separator + srfPrimaryLoc;
            }
            else {
                // Drops the leading "./" or ".\", so the default "./srf" also becomes
                // "<pearsonDir>/srf".
                srfPrimaryLoc = RuntimeEnvironment.getInstance().getPearsonDirPath() + File.separator
                        + srfPrimaryLoc.substring(2);
            }
        }
        // if the srfAlternateLoc is a local folder and not an absolute
        // path, append the basePath.
        if (srfAlternateLoc != null && isLocalPath(srfAlternateLoc) && !isSftp(srfAlternateLoc)) {
            if (!(srfAlternateLoc.startsWith(".\\") || srfAlternateLoc.startsWith("./"))) {
                srfAlternateLoc = RuntimeEnvironment.getInstance().getPearsonDirPath() + File.separator +
                        srfAlternateLoc;
            }
            else {
                srfAlternateLoc = RuntimeEnvironment.getInstance().getPearsonDirPath() + File.separator
                        + srfAlternateLoc.substring(2);
            }
        }

        // load into hashmap
        Map retValMap = new HashMap();
        // The alternate value may be null. configureSrfLocations treats null as "not configured".
        retValMap.put("srfPrimaryLoc", srfPrimaryLoc);
        retValMap.put("srfAlternateLoc", srfAlternateLoc);
        return retValMap;
    }

    /**
     * Configure response files to use the primary and alternate locations. They get stored in the request dispatcher
     * 
     * @param dispatcher
     * @param srfPrimaryLoc
     * @param srfAlternateLoc
     * @throws ErrorCodeException
     */
    public final void configureSrfLocations(RequestDispatcher dispatcher, 
            String srfPrimaryLoc, String srfAlternateLoc) throws ErrorCodeException {

        // Holds the primary failure so the alternate store can still be tried before it is thrown.
        ErrorCodeException e = null;
        // set primary location store
        if (srfPrimaryLoc != null) {
            try {
                logger.info("srfPrimaryLoc : {}, sftp : {}", maskCredentials(srfPrimaryLoc), isSftp(srfPrimaryLoc));
                SrfStore primaryStore = null;
                if (isSftp(srfPrimaryLoc)) {
                    primaryStore = new SftpStore(srfPrimaryLoc);
                    SftpStore.LocationResult locationResult = ((SftpStore) primaryStore).parseLocation();
                    // A location that cannot be parsed fails here, before validateLocation, with
                    // code "1003".
                    if (!locationResult.success) {
                        throw new ErrorCodeException("1003", locationResult.errorMessage);
                    }
                } else {
                    primaryStore = new SrfStore(srfPrimaryLoc, true);
                }
                primaryStore.validateLocation();
                // The store is set on the dispatcher only after validation passes, so a failing
                // location never replaces the current store.
                dispatcher.getResponseFiles().setPrimaryStore(primaryStore);
            }
            catch (ErrorCodeException ex) {
                // log the error and keep it to be thrown later
                logger.error("Error in setting primary SRf location : {}", ex.getMessage());
                // Only ErrorCodeException is kept; other exceptions propagate at once and the
                // alternate is never configured.
                e = ex;
            }
        } else {
            logger.warn("No primary SRF location configured");
        }
        // set alternate location store
        if (srfAlternateLoc != null) {
            try {
                logger.info("srfAlternateLoc : {}, sftp : {}", maskCredentials(srfAlternateLoc), isSftp(srfAlternateLoc));
                SrfStore alternateStore = null;
                if (isSftp(srfAlternateLoc)) {
                    alternateStore = new SftpStore(srfAlternateLoc);
                    SftpStore.LocationResult locationResult = ((SftpStore) alternateStore).parseLocation();
                    if (!locationResult.success) {
                        throw new ErrorCodeException("1003", locationResult.errorMessage);
                    }
                } else {
                    alternateStore = new SrfStore(srfAlternateLoc, true);
                }
                // A valid alternate clears the primary error, so the call succeeds when either
                // store can be used.
                alternateStore.validateLocation();
                dispatcher.getResponseFiles().setAltStore(alternateStore);
                /**
                 * Nullify error from earlier try of primary store.
                 */
                e = null;
            }
            catch (ErrorCodeException ex) {
                // we don't want to fail just because our alternate SRF location
                // is invalid.. so just log the error
                logger.error("Error in setting alternate SRf location : {}", ex.getMessage());
            }
        }
        /**
         * Throw the error caught in earlier try of primary store if any.
         */
        if (e!= null) {
            // Thrown only when the primary failed and no alternate was configured or the alternate
            // also failed.
            throw e;
        }
    }

    private static boolean isLocalPath(String path) {
        if (path.startsWith(".\\") || path.startsWith("./")) {
            return true;
        }
        else {
            if (RuntimeEnvironment.getOsName().toLowerCase().equals("windows")) {
                // On Windows, "C:\", "C:/" or a leading double slash (UNC) is absolute. A drive
                // colon counts only at index 1.
                if (((path.toLowerCase().indexOf(":\\") == 1)
                        || (path.toLowerCase().indexOf(":/") == 1))
                        || ((path.indexOf("\\\\") == 0) || (path.indexOf("//") == 0))) {
                    // Local absolute path is either a drive letter followed by
                    // a
                    // colon or it is a UNC path staring with double slashes
                    return false;
                }
            }
            else {
                // On other systems, a leading '/' or '\' counts as absolute. Everything else,
                // including an sftp URL, reports true, so callers also check isSftp.
                if ((path.toLowerCase().indexOf("/") == 0) || (path.toLowerCase().indexOf("\\") == 0)) {
                    // Local absolute path on *nix is a path starting with a
                    // forward or back slash
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean hasValue(String test) {
        boolean result = false;
        // A string of only whitespace counts as no value, so a blank property acts as if it were
        // missing.
        if (test != null && test.trim().length() > 0) {
            result = true;
        }
        return result;
    }

    private static boolean isSftp(String srfLoc) {
        boolean val = false;
        // The match is case-sensitive, so "SFTP:" is treated as a local path.
        if (srfLoc.startsWith("sftp:")) {
            val = true;
        }
        return val;
    }
    
    /**
     * Masks credentials to not log it to console or log.
     * @param srfLoc
     * @return the location with masked credentials, or an empty string if masking fails
     */
    public static String maskCredentials(String srfLoc) {
        // Non-sftp locations are returned unchanged. A null srfLoc throws inside the try and
        // yields "".
        String returnValue = srfLoc;
        try {
            if (srfLoc.startsWith("sftp:")) {
                int connectionStrStartIndex = srfLoc.indexOf("://") + 3;
                int userNameEndIndex = srfLoc.indexOf(":", connectionStrStartIndex) - 1;
                int passwordStartIndex = userNameEndIndex + 2;
                int passwordEndIndex = srfLoc.lastIndexOf("@") - 1;
                if (connectionStrStartIndex == "sftp://".length()
                        && connectionStrStartIndex <= userNameEndIndex
                        && passwordStartIndex <= passwordEndIndex) {
                    StringBuilder username = new StringBuilder();
                    for (int i = connectionStrStartIndex; i <= userNameEndIndex; i++) {
                        username.append("*");
                    }
                    StringBuilder password = new StringBuilder();
                    // One '*' per password character, so the masked text keeps the password's
                    // length.
                    for (int i = passwordStartIndex; i <= passwordEndIndex; i++) {
                        password.append("*");
                    }
                    StringBuilder bufferredStrMsg = new StringBuilder();
                    bufferredStrMsg.append(srfLoc.substring(0, connectionStrStartIndex)) // sftp://
                            .append(username.toString()) // ***
                            .append(":") // :
                            .append(password.toString()) // *****
                            .append(srfLoc.substring(passwordEndIndex + 1, srfLoc.length())); // (@host:port)
                    returnValue = bufferredStrMsg.toString();
                } else {
                    // Reached for an sftp location whose credentials could not be located, such as
                    // a missing user or an empty password.
                    if (srfLoc.indexOf("@") == -1) {
                        // If there are no credentials at all then no need to
                        // mask.
                        returnValue = srfLoc;
                    } else { // Purposefully show empty content nothing if
                             // tried to mask credentials and there is any error
                             // in it. we never know if some credentials are not
                             // properly masked. So better do not show it to
                             // user.
                        returnValue = "";
                    }
                }
            }
        } catch (Exception ie) { // Purposefully show empty content nothing if
                                 // tried to mask credentials and there is any
                                 // error in it. we never know if some
                                 // credentials are not properly masked. So
                                 // better do not show it to user.
            returnValue = "";
        }
        return returnValue;
    }
} // end of class
