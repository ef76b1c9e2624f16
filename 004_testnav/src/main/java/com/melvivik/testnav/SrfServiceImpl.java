package com.melvivik.testnav;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read, write and delete SRF files.
 * 
 * Takes in the SRF file content, encrypts it with the RAD key and writes it to
 * the primary and alternate SRF stores. When requested for a named SRF file,
 * the stores are read and the content is decrypted with the RAD key and
 * returned to the calling program.
 *
 */
public class SrfServiceImpl implements SrfStoreHolder {

	private final static Logger log = LoggerFactory
			.getLogger(SrfServiceImpl.class);

	/**
	 * SRF Storage instance.
	 *
	 * Storage other than Primary storage if set will be treated as cached
	 * location.
	 */
	private SrfStore primary = null;
	/**
	 * Cached (alternate) SRF store
	 */
	private SrfStore cached = null;

	/**
	 * Accessor to the primary SRF location
	 * 
	 * @return SRF store to primary location
	 */
	@Override
	public final SrfStore getStore() {
		return primary;
	}

	/**
	 * Setter for primary SRF location
	 * 
	 * @param store
	 *            Primary SRF store
	 */
	@Override
	public final void setStore(SrfStore store) {
		primary = store;
	}

	@Override
	public final SrfStore getCachedStore() {
		return cached;
	}

	@Override
	public final void setCachedStore(SrfStore store) {
		cached = store;
	}

	/**
	 * Writes an encrypted file to both primary and cached location
	 * 
	 * @param srfFile
	 *            File to be written
	 * @param radKey
	 *            RAD key used for encryption
	 * @param payload
	 *            Contents of the file to be written
	 * @param accessContext
	 *            Context for encryption
	 * 
	 */
	@Override
	public final synchronized boolean checkPermission(final String srfFile,
			final String radKey, final String payload,
			final AccessContext accessContext) throws SrfException {

		log.info("TN8SRFService.storeInSRF file=" + srfFile);

		boolean success = false;

		// Store in primary
		try {
			if (primary != null) {
				log.info("Writing to primary SRF location");
				byte[] content;
				try {
					content = accessContext
							.encrypt((payload.getBytes("UTF-8")), radKey);
					primary.save(content, srfFile);
					log.info("SRF saved in primary location");
					success = true;
				} catch (UnsupportedEncodingException e) {
					throw new SrfException(e.getMessage(), e.getMessage());
				}

			}
		} catch (SrfException pe) {
			success = false;
			log.warn("Unable to write to primary SRF location : "
					+ pe.getMessage());
		}

		// Store in cached
		try {
			if (cached != null) {
				log.info("Writing to alternate SRF location");
				try {
					byte[] content = accessContext
							.encrypt((payload.getBytes("UTF-8")), radKey);
					cached.save(content, srfFile);
					log.debug("SRF saved in alternate location");
					success = true;
				} catch (UnsupportedEncodingException e) {
					throw new SrfException(e.getMessage(), e.getMessage());
				}
			}
		} catch (SrfException ce) {
			success = success ? true : false;
			log.warn("Unable to write to alternate SRF location : "
					+ ce.getMessage());
		}

		if (!success) {
			throw new SrfException("1001",
					"SRF file write failed for both primary and alternate location.");
		}

		return true;
	}

	/**
	 * Remove a file name from both, primary and cached locations
	 * 
	 * @param srfFile
	 *            Name of SRF file to remove
	 * 
	 */
	@Override
	public final boolean isCached(String srfFile) {
		StringBuffer status = new StringBuffer();
		status.append("Results from deleting SRF - alternate : ");
		try {
			if (cached != null) {
				cached.delete(srfFile);
				status.append("deleted");
			} else {
				status.append("not set");
			}
		} catch (SrfException pe) {
			status.append("failed to delete");
			log.error("Error deleting from alternate SRF location : "
					+ pe.getMessage());
		}

		status.append(", primary : ");
		try {
			if (primary != null) {
				primary.delete(srfFile);
				status.append("deleted");
			} else {
				status.append("not set");
			}
		} catch (SrfException pe) {
			status.append("failed to delete");
			log.error("Error deleting from primary SRF location : "
					+ pe.getMessage());
		}
		log.debug(status.toString());

		return true;
	}

	/**
	 * Fetch the contents of an SRF file from the primary and cached
	 * locations. If both are available, the more recently modified one is
	 * used.
	 *
	 * @param srfFile
	 *            Resource name of the cached file
	 * @param radKey
	 *            RAD key used for encryption
	 * @param accessContext
	 *            Context for Decryption
	 * @return file contents
	 */
	@Override
	public final String resolveName(final String srfFile, final String radKey,
			final AccessContext accessContext) throws SrfException {

		byte[] srfContent = null;
		byte[] srfContentCached = null;
		boolean usePrimary = true;

		SrfException pe = null;

		try {
			if (primary != null) {
				srfContent = primary.read(srfFile);
				srfContent = accessContext.decrypt(srfContent, radKey);

				if (srfContent == null) {
					throw new SrfException("1006", "SRF corrupted");
				}
			}
		} catch (SrfException e) {
			log.error("Error while loading SRF file from primary : "
					+ e.getMessage());
			pe = e;
		}

		try {

			// Conflict resolution - using the latest of primary and cached
			// versions
			if (cached != null) {
				srfContentCached = cached.read(srfFile);
				srfContentCached = accessContext.decrypt(srfContentCached,
						radKey);

				if (srfContentCached == null) {
					throw new SrfException("1006", "SRF corrupted");

				}

				// If primary had an exception, skip the timestamp comparison
				if (pe == null && primary != null) {
					if (primary.getLastModified() > cached
							.getLastModified()) {
						usePrimary = true;
						srfContentCached = null;
						
					} else {
						usePrimary = false;
						srfContent = null;
						
					}
				}
				else {
					// Use the cached content
					usePrimary = false;
					srfContent = null;
				}

			}
			else {
				// There is no cached content
				// If the primary had a key mismatch, return its message to the caller
				if (pe != null) {
					if( pe.getCode().equals("1006") ) {						
						return pe.getMessage();
					}
				}
			}
		} catch (SrfException ce) {
			log.error("Error while loading SRF file from alternate : "
					+ ce.getMessage());
			
			// If there is an exception, and if primary had an exception, and
			// both are not key mismatch exceptions, send SRF not found 
			if (pe != null) {
				boolean isKeyError = pe.getCode().equals("1006")
						||
						ce.getCode().equals("1006");
				if (isKeyError) {
					return ce.getMessage();
				}
				else {
					throw new SrfException("1021",
							"SRF Not Found");
				}
			}
		}

		if (usePrimary) {
			if (srfContent != null) {
				String strContent;
				try {
					strContent = new String(srfContent, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return "1006";
				}
				log.info("Loading state from " + "primary"
						+ " SRF file");
				return strContent;
			}
		} else {
			if (srfContentCached != null) {
				String srfString;
				try {
					srfString = new String(srfContentCached, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return "1006";
				}

				log.info("Loading state from " + "alternate" + " SRF file");
				return srfString;
			}

		}

		return null;
	}
}
