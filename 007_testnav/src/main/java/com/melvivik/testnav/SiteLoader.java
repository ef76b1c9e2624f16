package com.melvivik.testnav;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles application site connections as well as error reporting when connections are unsuccessful.
 */
public class SiteLoader {

	private static final Logger logger = LoggerFactory.getLogger(SiteLoader.class);
	private static long loadTimeout = 120L;

	private Constants engine;
	private Units presenter;

	private String defaultSite;
	private String customSite;

	private boolean pendingSplash = false;
	private long splashDelayMs = 2000;
	private boolean cleared = false;
	private boolean userOverride = false;
	private boolean checkInProgress = false;

	public SiteLoader(Constants constants) {
		engine = constants;
		presenter = new Units();
	}

	/**
	 * Perform status checking against the provided server site.
	 *
	 * @param site url to connect to
	 * @return true if the check was successful
	 */
	public final boolean checkConnection(final String site) {
		boolean success = false;

		// abort if a check is already running
		if (checkInProgress) {
			return success;
		}

		// use the internet connectivity method to verify site
		try {
			logger.info("Performing connection check against {}", site);
			checkInProgress = true;
			success = engine.isReachable(site, 3);
			if (success) {
				logger.info("Successfully ran connection check against {}", site);
			} else {
				logger.error("Could not reach {} during connection check", site);
				showConnectionError(site, getSiteType());
			}

		} catch (BrowserCallException e) {
			logger.error("Could not reach {} during connection check", site);
			showConnectionError(site, getSiteType());
		} finally {
			checkInProgress = false;
		}

		return success;
	}

	/**
	 * Load the appropriate site after displaying a splash screen for a few seconds.
	 */
	public final void loadSiteWithSplash() {
		if (pendingSplash) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String url = getActiveSite();
					boolean success;
					// skip page loading if the connection check failed
					if (success = checkConnection(url)) {
						try {
							// keep the splash screen visible for a moment
							Thread.sleep(splashDelayMs);
						} catch (InterruptedException e) {
							logger.warn("Thread interrupted while displaying splash screen");
						}

						// if the user reverted to the start page in the meantime, show it
						// instead of the custom URL
						if (userOverride && !url.contains(defaultSite)) {
							logger.warn("Prevented load of {} due to user override", url);
							userOverride = false;
							showStartPage();
						} else {
							loadSite(url);
						}
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * @param url provided from caller
	 * @return success
	 */
	public final boolean loadSite(final String url) {
		boolean success = true;
		boolean pageLoaded = false;
		resetState();

		logger.info("msg=\"Loading site in webview.\", siteUrl=\"{}\"", url);
		engine.prepareLoad();
		try {
			engine.loadUrl(url, Long.valueOf(loadTimeout));
			pageLoaded = true;
		} catch (final Exception e) {
			logger.error("msg=\"Error loading site.\", siteUrl=\"{}\"", url, e);
			showConnectionError(url, getSiteType());
			success = false;
		}

		if (customSite != null) { // custom sites must be checked even if the page doesnt fail to load
			if (pageLoaded && !engine.isEngineValid()) {
				logger.error("msg=\"Unable to validate engine in selected site.\", siteUrl=\"{}\"", url);
				showConnectionError(url, getSiteType());
				success = false;
			}

		}
		engine.completeLoad();
		return success;
	}

	/**
	 * Display an error page for the provided site URL and type.
	 *
	 * @param url provided from caller
	 * @param type whether site is custom url or start page
	 */
	public final void showConnectionError(final String url, final String type) {
		resetState();

		String serverType;
		MessageFormat format = new MessageFormat("");
		format.setLocale(Locale.getDefault());
		if (type.equals("testing")) {
			serverType = Messages
                            .getString(Messages.Key.testnavservertype);
			format.applyPattern(Messages
                            .getString(Messages.Key.testnavconnectionerror));
		} else {
			serverType = Messages
                            .getString(Messages.Key.appstartpageservertype);
			format.applyPattern(Messages
                            .getString(Messages.Key.appstartpageconnectionerror));
                     
		}

		String displayMessage = format.format(new Object[]{serverType});
		presenter.showError(url, displayMessage, type);
	}

	public final void setDefaultSite(String site) {
		defaultSite = site;
	}

	public final void showStartPage() {
		pendingSplash = true;
		engine.loadContent(presenter.getStartPage());
	}

	/**
	 * Clear all previous state related to screen loading.
	 */
	private void resetState() {
		pendingSplash = false;
		cleared = false;
	}

	/**
	 * Remove any previously saved customer file that exists.
	 */
	public final void clearSavedCustomer() {
		File customerFile = getCustomerFile();
		if (customerFile.exists()) {
			customerFile.delete();
		}
		logger.info("Cleared saved TestNav customer file");
	}

	/**
	 * Revert users back to the start page from custom url.
	 */
	public final void clearSavedSite() {
		if (pendingSplash && !cleared) {
			cleared = true;
			engine.stopLoading(); // stop the load if in progress
			userOverride = true; // prevent continued load if still waiting

			File customer = getCustomerFile();
			if (customer.exists()) {
				customer.delete();
			}

			logger.info("Cleared saved TestNav URL");
			setCustomSite(null);
			checkInProgress = false;
			selectSite("");
		}
	}

	/**
	 * Handle the user selection of a server site and check... if it verifies,
	 * show it, else show error page with ignore option.
	 *
	 * @param url customer provided site
	 */
	public final void selectSite(final String url) {
		boolean custom = false;
		boolean saved = customSite != null;
		if ((url == null) || url.isEmpty() || url.equals(defaultSite)) {
			setCustomSite(null);
		} else {
			setCustomSite(url);
			custom = true;
		}

		String site = getActiveSite();
		if (custom) {
			// save a new site only once it was reached and loaded
			boolean success = checkConnection(site);
			if (success && loadSite(getActiveSite()) && (url != null) && !saved) {
				saveCustomer(url);
			}
		} else {
			showStartPage();
		}
	}

	/**
	 * Parse and register the new host for CORs, then store the site.
	 *
	 * @param customSiteUrl external url
	 */
	public final void setCustomSite(String customSiteUrl) {
		if (customSiteUrl != null) {
			try {
				URL url = new URL(customSiteUrl);
				String host = "http://" + url.getHost();
				AppContext.getInstance().getBrowser().getCorsFilter().addAllowedHost(host);
			} catch (MalformedURLException ue) {
				// no host is registered if the url is invalid
			}
		}
		customSite = customSiteUrl;
	}

	/**
	 * Store the provided customer site encrypted in the customer file.
	 *
	 * @param customer provided from caller
	 */
	public final void saveCustomer(final String customer) {
		try {
			logger.debug("Saving selected customer site : " + customer);
			File customerFile = getCustomerFile();

			String encryptionKey = "";

			DESKeySpec keySpec = new DESKeySpec(encryptionKey.getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);

			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] cleartext = customer.getBytes("UTF-8");
			byte[] ciphertext = cipher.doFinal(cleartext);

			FileUtils.writeByteArrayToFile(customerFile, ciphertext, false);
		} catch (Exception e) {
			logger.error("Error saving customer selection : {}", e.getMessage());
		}

	}

	/**
	 * Load the previously saved customer site if it exists.
	 *
	 * @return previous site if set or null
	 */
	public final String loadSavedCustomer() {
		String previousSite = null;
		try {
			File customerFile = getCustomerFile();

			if (customerFile.exists()) {
				byte[] ciphertext = FileUtils.readFileToByteArray(customerFile);
				String encryptionKey = "";

				DESKeySpec keySpec = new DESKeySpec(encryptionKey.getBytes("UTF-8"));
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey key = keyFactory.generateSecret(keySpec);

				Cipher cipher = Cipher.getInstance("DES");
				cipher.init(Cipher.DECRYPT_MODE, key);
				previousSite = new String(cipher.doFinal(ciphertext), "UTF-8");

				logger.debug("Retrieved saved customer selection : " + previousSite);
			}
		} catch (Exception e) {
			logger.error("Error while retrieving saved customer selection : {}", e.getMessage());
		}
		return previousSite;
	}

	private String getActiveSite() {
		return (customSite != null) ? customSite : defaultSite;
	}

	public final String getSiteType() {
		return (customSite != null) ? "testing" : "start page";
	}

	/**
	 * Fetch the default filename used as the saved customer.
	 *
	 * @return file for customer save file
	 */
	private static File getCustomerFile() {
		final String cf = AppEnvironment.getInstance().getConfigDirectory() + File.separator + "default";
		return new File(cf);
	}

	public final boolean isCleared() {
		return cleared;
	}
}
