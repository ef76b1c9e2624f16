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
 * Manages the loading of the site in the browser.  At various times, we
 * show various types of pages (both local and from the target site) until the
 * target site load is complete and ready to take user input.
 *
 */
public class SessionManager {
	private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

	/// messageBuilder All site messages and pages are built from this object
	private PageUtils messageBuilder = new PageUtils();

  /**
    * testNavUrl The default site, used when no other site has been selected.
    *
    * @see SessionManager#savedSiteUrl
    */
	private String testNavUrl;

  /**
    * savedSiteUrl If this is non-null, this is the value we use to load the target
    * system. This is the value a customer selects.
    * This value can be updated throughout the life of the session.
    */
	private String savedSiteUrl;

  /**
    * loadPending Set when loading is enabled; an asynchronous load only runs
    * while this is set. Cleared by reset.
    */
	private boolean loadPending = false;

	/** splashDelayMs The number of milliseconds to show the splash screen as we check the network. */
	private long splashDelayMs = 2000l;

	/**
	 * resetPending When we receive a clear request, we do not want to
	 * start a page load or page reset multiple times. This flag allows us to clear
	 * a saved site only once.
	 */
	private boolean resetPending = false;

	/**
	 * userOverride In instances where this flag is true, at the end of the splash delay
	 * we should NOT load the site.
	 */
	private boolean userOverride = false;

	/**
	 * Only run connection check once.
	 */
	private boolean checkInProgress = false;

  private BrowserManager engine;

  /**
    * @param engine The API that controls the browser
    */
	public SessionManager(BrowserManager engine) {
		this.engine = engine;
	}

  /**
    * Check whether the site can be reached, showing a connection error page if not.
    * @param au The site to check
    * @return true if the site was reached; false if not, or if a check is already in progress
    */
	public final boolean checkConnection(String au) {
		if (checkInProgress) { return false; }
        boolean connected = false;
        try {
	        log.info("Performing connection check against {}", au);
	        checkInProgress = true;
	        connected = engine.checkConnection(au, 3);
	        if (!connected) {
	        	log.error("Could not reach {} during connection check", au);
	          showConnectionError(au,  getSiteType());
	        } else {
	          log.info("Successfully ran connection check against {}", au);
	        }
        } catch (JxBrowserException q) {
        	log.error("Could not reach {} during connection check", au);
        	showConnectionError(au,  getSiteType());
        } finally {
        	checkInProgress = false;
        }
        return connected;
	}

  /**
    * Load the site asynchronously. If it is not possible to load any site
    * set or expected this method will set a Connection Error page in the
    * browser.
    */
	public final void loadAsync() {
		if (loadPending) {
			Thread t = new Thread(new Runnable() {
				public final void run() {
					String au = getActiveSite();
					boolean connected;
					if (connected = checkConnection(au)) {
			          try {
			            Thread.sleep(splashDelayMs);
			          } catch (InterruptedException q) {
			        	log.warn("Thread interrupted while displaying splash screen");
			          }
			          if (userOverride) {
			        	log.warn("Prevented load of {} due to user override", au);
			            userOverride = false;
			            return;
			          }
			          loadSite(au);
					}
				}
			});
			t.start();
		}
	}

  /**
    * Load the site URL into the browser
    *
    * @param au The target of the site load
    * @return true if the site loaded successfully and the page is ready
    */
	public final boolean loadSite(String au){
		boolean ret = true;
		reset();
		log.info("", au);
		/* Force clear cache. */
		engine.clearCache2();
		engine.loadUrl(au);
		if (savedSiteUrl != null) {
        	if (!engine.validateEngine()) {
        		log.error("Unable to validate engine in selected site");
        		showConnectionError(au,  getSiteType());
        		ret = false;
        	}
		}
		engine.focusBrowser();
		return ret;
	}

  /**
    * Loads a friendly error page into the browser
    *
    * @param au The URL of the "failed" site
    * @param siteType The name of the site type as it appears to a customer
    */
	public final void showConnectionError(String au, String siteType) {
		reset();
		MessageFormat connectionErrorTitle = new MessageFormat("");
		connectionErrorTitle.setLocale(Locale.getDefault());
		String localizedType = null;
		if (siteType.equals("testing")) {
      localizedType = Messages.getMessage(Messages.MessageKey.testnavservertype);
    } else {
    	localizedType = Messages.getMessage(Messages.MessageKey.appstartpageservertype);
    }
		Object[] connectionErrorTitleArgs = { localizedType };
		connectionErrorTitle.applyPattern(Messages.getMessage(Messages.MessageKey.testnavconnectionerror));
		String pageTitle = connectionErrorTitle.format(connectionErrorTitleArgs);
		engine.loadHtml(messageBuilder.buildConnectionErrorPage(au, "8027", pageTitle));
	}

  /**
    * Set the default site URL.
    *
    * @param jobServiceUrl The default site URL
    */
	public final void setTestNavUrl(String jobServiceUrl) {
		testNavUrl = jobServiceUrl;
	}

	public final void enableLoading() {
		loadPending = true;
		engine.loadHtml(messageBuilder.getSplashPage());
	}

	private void reset() {
		loadPending = false;
		resetPending = false;
	}

  /**
    * Unbind and reset the customer selected site. This stops any loading site,
    * deletes the saved site file, clears the selected site and shows the
    * splash page again.
    */
	public final void clearSavedSite() {
		if (loadPending && !resetPending) {
			resetPending = true;
			engine.stop();
			userOverride = true;
			File saveFile = getSaveFile();
			if (saveFile.exists()) {
				saveFile.delete();
			}
			log.info("Cleared saved TestNav URL");
			applySiteUrl(null);
			checkInProgress = false;
			selectSite("");
		}
	}

  /**
    * Select the site to load. An empty value, or the default site, clears the selection.
    * @param au The new site target. Account for bad user input.
    */
	public final void selectSite(String au) {
		boolean siteSet = false;
		boolean isDefined = false;
		if (savedSiteUrl != null) { isDefined = true; }
		if (au != null && ! au.isEmpty() && ! au.equals(testNavUrl)) {
			applySiteUrl(au);
			siteSet = true;
		} else {
			applySiteUrl(null);
		}
		String activeSite = getActiveSite();
		if (siteSet) {
	        boolean connected = checkConnection(activeSite);
	        if (connected) {
	        	boolean loaded = loadSite(getActiveSite());
	        	if (loaded) {
	        		if (au != null && isDefined == false) { saveSite(au); }
	        	}
	        }
		} else {
        enableLoading();
		}
	}

  /**
    * Set the selected site and point the browser settings at its host.
    */
	public final void applySiteUrl(String siteUrl) {
		if (siteUrl != null) {
			URL url;
			try {
			    url = new URL(siteUrl);
			    AppController.getInstance().getContext().getWhitelistConfig().setBaseUrl(("http://" + url.getHost()));
			  } catch (MalformedURLException q) {}
		}
    savedSiteUrl = siteUrl; //could be set to null
	}

  /**
    * Store the customer's site selection for future loading.
    *
    * @param au The site or site/jobservices endpoint to save
    */
	public final void saveSite(String au) {
		try {
			log.debug("Saving selected customer site : " + au);
			File saveFile = getSaveFile();
			DESKeySpec keySpec = new DESKeySpec("".getBytes("UTF-8"));
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			SecretKey key = factory.generateSecret(keySpec);
			Cipher c = Cipher.getInstance("DES");
			c.init(Cipher.ENCRYPT_MODE, key);
			FileUtils.writeByteArrayToFile(saveFile, c.doFinal(au.getBytes("UTF-8")), false);
		} catch (Exception q) {
			log.error("Error saving customer selection : {}", q.getMessage());
		}
	}

  /**
    * Get the site saved in the customer's last session. If no site was
    * saved, or it could not be read, the value will be null
    *
    * @return The site saved in a previous instance, if it exists
    */
	public final String readSavedSite() {
		String ret = null;
		try {
			File saveFile = getSaveFile();
			if (saveFile.exists()) {
				byte[] contents = FileUtils.readFileToByteArray(saveFile);
				DESKeySpec keySpec = new DESKeySpec("".getBytes("UTF-8"));
				SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
				SecretKey key = factory.generateSecret(keySpec);
				Cipher c = Cipher.getInstance("DES");
				c.init(Cipher.DECRYPT_MODE, key);
				ret = new String(c.doFinal(contents), "UTF-8");
				log.debug("Retrieved saved customer selection : " + ret);
			}
		} catch (Exception q) {
			log.error("Error while retrieving saved customer selection : {}", q.getMessage());
		}
		return ret;
	}

  /**
    * Get the current target site.
    * @return The site we loaded or will load.
    */
	private String getActiveSite() {
		String ret = null;
		if (savedSiteUrl != null) {
			ret = savedSiteUrl;
		} else {
			ret = testNavUrl;
		}
		return ret;
	}

  /**
    * Get the current descriptive site type
    * @return A string describing the site type, used to manage messaging
    */
	public final String getSiteType() {
		String siteType = null;
		if (savedSiteUrl != null) {
			siteType = "testing";
		} else {
			siteType = "start page";
		}
		return siteType;
	}

  /**
    * Get the saved site file path.
    * @return The file on disk that stores the site setting.
    */
	private static File getSaveFile() {
		String path = AppEnvironment.getInstance().getAppDataDir() + File.separator + "default";
		return new File(path);
	}
}
