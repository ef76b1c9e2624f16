package com.melvivik.testnav;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the primary and alternate SRF locations for the current OS and installs them on the
 * service's file store.
 */
public class SrfConfigurator {
	private static final Logger logger = LoggerFactory.getLogger(SrfConfigurator.class);	
	/**
	 * Created eagerly when the class loads, so every caller shares one instance.
	 */
	private static SrfConfigurator instance = new SrfConfigurator();

	// Private for singleton
	private SrfConfigurator() {}

	/**
	 *  Return instance (sigleton class).
	 * 
	 * @return SrfConfigurator an instance of SrfConfigurator
	 */
	public static SrfConfigurator getInstance() {
		return instance;
	}

	/**
	 * 
	 * @param srfConfigMap - SRF configuration parameters containing the primary and alternate SRF locations.
	 * @param testNavService
	 * @throws ErrorCodeException
	 * @throws IOException
	 */
	public void applySrfConfig(Map srfConfigMap, RequestDispatcher testNavService) throws ErrorCodeException, IOException {
		// When no primary is configured for this OS, the primary falls back to "./srf". This is
		// later resolved against the base directory, so the primary is never null here.
		String srfPrimaryLoc = "./srf";  // Default location when not configured.
		String srfAlternateLoc = null;

		// OS wise location for SRF configuration
		if (AppEnvironment.getOsName().toLowerCase().equals("windows") && isNotBlank((String)srfConfigMap.get("srfwinprimary"))) {
			srfPrimaryLoc = (String)srfConfigMap.get("srfwinprimary");
		}	
		else if (AppEnvironment.getOsName().toLowerCase().indexOf("mac") >= 0 && isNotBlank((String)srfConfigMap.get("srfmacprimary"))) {
			srfPrimaryLoc = (String)srfConfigMap.get("srfmacprimary");
		}
		else if (AppEnvironment.getOsName().toLowerCase().indexOf("linux") >= 0 && isNotBlank((String)srfConfigMap.get("srflinuxprimary"))) {
			srfPrimaryLoc = (String)srfConfigMap.get("srflinuxprimary");
		}
		// The alternate has no default. It stays null unless this OS's alternate key holds a
		// non-blank value.
		if (AppEnvironment.getOsName().toLowerCase().equals("windows") && isNotBlank((String)srfConfigMap.get("srfwinalternate"))) {
			srfAlternateLoc = (String)srfConfigMap.get("srfwinalternate");
		}	
		else if (AppEnvironment.getOsName().toLowerCase().indexOf("mac") >= 0 && isNotBlank((String)srfConfigMap.get("srfmacalternate"))) {
			srfAlternateLoc = (String)srfConfigMap.get("srfmacalternate");
		}
		else if (AppEnvironment.getOsName().toLowerCase().indexOf("linux") >= 0 && isNotBlank((String)srfConfigMap.get("srflinuxalternate"))) {
			srfAlternateLoc = (String)srfConfigMap.get("srflinuxalternate");
		}

		// If the srfPrimaryLoc is a relative location - prefix with the current directory folder.
		// Skip this for sftp primary folder.
		if (srfPrimaryLoc != null && isRelativePath(srfPrimaryLoc) && !isSftp(srfPrimaryLoc)) {
			// A leading ".\" or "./" is stripped before joining. For example, "./srf" becomes
			// "<baseDir>/srf" rather than "<baseDir>/./srf".
			if (srfPrimaryLoc.startsWith(".\\") || srfPrimaryLoc.startsWith("./")) {			
				srfPrimaryLoc = AppEnvironment.getInstance().getVendorDirPath() + File.separator + srfPrimaryLoc.substring(2);
			}
			else {
				srfPrimaryLoc = AppEnvironment.getInstance().getVendorDirPath() + File.separator + srfPrimaryLoc;
			}
		}

		// If the srfAlternateLoc is a relative location - prefix with the current directory folder.
		// Skip this for sftp alternate folder.
		if (srfAlternateLoc != null && isRelativePath(srfAlternateLoc) && !isSftp(srfAlternateLoc)) {
			if (srfAlternateLoc.startsWith(".\\") || srfAlternateLoc.startsWith("./")) {			
				srfAlternateLoc = AppEnvironment.getInstance().getVendorDirPath() + File.separator + srfAlternateLoc.substring(2);
			}
			else {
				srfAlternateLoc = AppEnvironment.getInstance().getVendorDirPath() + File.separator + srfAlternateLoc;
			}
		}

		// Holds the primary's failure until the alternate has been tried, so that a working
		// alternate can cancel it.
		ErrorCodeException msgException = null;

		// Only if a primary location is set.
		if (srfPrimaryLoc != null) {
			try {
				logger.info("srfPrimaryLoc : {}, sftp : {}" , srfPrimaryLoc, isSftp(srfPrimaryLoc));
				SrfStore objPrimary;
				if (isSftp(srfPrimaryLoc)) {
					objPrimary = new SftpStore(srfPrimaryLoc);
					// An sftp location must parse before it is validated. A parse failure becomes
					// a "1003" ErrorCodeException carrying the parser's message.
					SftpStore.LocationResult result = ((SftpStore) objPrimary).parseLocation();
					if (!result.success) {
						throw new ErrorCodeException("1003", result.errorMessage);
					}
				}
				else {					
					objPrimary = new SrfStore(srfPrimaryLoc, true);
				}


				objPrimary.validateLocation();		// validate if primary srf location exists
				testNavService.getResponseFiles().setPrimaryStore(objPrimary);
			} catch (ErrorCodeException e) {
				// Only ErrorCodeException is caught here. An IOException from validation escapes at
				// once and the alternate is never tried.
				logger.error("Error in setting primary SRf location : {}", e.getMessage());
				msgException = e;
			}
		}
		else {
			logger.warn("No primary SRF location configured");
		}

		// Only if an alternate location is configured.
		if (srfAlternateLoc != null) {
			try {
				logger.info("srfAlternateLoc : {}, sftp : {}", srfAlternateLoc, isSftp(srfAlternateLoc));
				SrfStore objAlternate;
				if (isSftp(srfAlternateLoc)) {
					objAlternate = new SftpStore(srfAlternateLoc);
					SftpStore.LocationResult result = ((SftpStore) objAlternate).parseLocation();
					if (!result.success) {
						throw new ErrorCodeException("1003", result.errorMessage);
					}
				}
				else {					
					objAlternate = new SrfStore(srfAlternateLoc, true);
				}

				objAlternate.validateLocation();	// validate if alternate srf location exists
				testNavService.getResponseFiles().setAltStore(objAlternate);
				// A successfully installed alternate clears the primary's pending failure, so the
				// method then returns normally.
				msgException = null;
			} catch (ErrorCodeException e) {
				// An alternate failure is logged but never thrown. Only a primary failure with no
				// working alternate reaches the caller.
				logger.error("Error in setting alternate SRf location : {}" , e.getMessage());
			}
		}
		// Throw if the primary location failed and no alternate location was set.
		if (msgException != null) {
			throw msgException;
		}
	}

	// Check if path is Relative or Absolute.
	private static boolean isRelativePath(String path) {
		// Paths with an explicit "./" or ".\" prefix count as relative on every OS.
		if (path.startsWith(".\\") || path.startsWith("./"))
			return true;
		if (AppEnvironment.getOsName().toLowerCase().equals("windows")) {
			// On Windows, a drive letter such as "C:\" or "C:/" puts the colon at index 1. A
			// leading "\\" or "//" marks a UNC path.
			if (path.toLowerCase().indexOf(":\\") == 1 || path.toLowerCase().indexOf(":/") == 1)
				return false;
			if (path.indexOf("\\\\") == 0 || path.indexOf("//") == 0)
				return false;
		}
		else {
			// Off Windows, a path is absolute only when it starts with a slash or backslash.
			if (path.toLowerCase().indexOf("/") == 0 || path.toLowerCase().indexOf("\\") == 0)
				return false;
		}
		return true;
	}

	/**
	 * Null, empty and whitespace-only strings all count as blank.
	 */
	private static boolean isNotBlank(String strValue) {
		if (strValue != null && strValue.trim().length() > 0) return true;
		else return false;
	}


	private static boolean isSftp(String path) {
		// The check is case-sensitive, so "SFTP:" is treated as a local path.
		if (path.startsWith("sftp:"))
			return true;
		return false;
	}	
}
