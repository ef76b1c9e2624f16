package com.melvivik.testnav;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages loading of the default and user selected sites, including connection checks,
 * error pages and the saved customer selection.
 */
public class SiteLoader {

    private static final Logger logger = LoggerFactory.getLogger(SiteLoader.class);
    private static int waitSeconds = 10;
    private static long loadTimeoutSeconds = 120;

    private TestNavBrowser browser;
    private PageLoader errorPresenter = new PageLoader();
    private String defaultSite;
    private String selectedSite;
    private boolean splashEnabled = false;
    private long splashDelayMs = 2000;
    private boolean savedUrlCleared = false;
    private boolean userOverride = false;
    private boolean connectionCheckRunning = false;

    /**
     * @param newBrowser A reference to the application browser instance
     */
    public SiteLoader(TestNavBrowser newBrowser) {
        this.browser = newBrowser;
    }

    /**
     * Returns true if the given site is reachable
     *
     * @return true if the site can be reached
     */
    public final boolean checkConnection(String site) {

        boolean connected = false;

        // Do not double check the connection
        if (connectionCheckRunning) {
            return connected;
        }

        try {
            logger.info("Performing connection check against {}", site);
            connectionCheckRunning = true;
            connected = browser.checkConnection(site, 3);
            if (connected) {
                logger.info("Successfully ran connection check against {}", site);
            } else {
                logger.error("Could not reach {} during connection check", site);
                showConnectionError(site, getSiteType());
            }
        } catch (AppFailure e) {
            logger.error("Could not reach {} during connection check", site);
            showConnectionError(site, getSiteType());
        } finally {
            connectionCheckRunning = false;
        }
        return connected;
    }

    /**
     * Checks the connection to the active site and after a short delay loads it
     */
    public final void startSplash() {

        if (splashEnabled) {
            Thread loadThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    final String site = getActiveSite();
                    boolean connected = checkConnection(site);
                    if (connected) {
                        try {
                            Thread.sleep(splashDelayMs);
                        } catch (InterruptedException e) {
                            logger.warn("Thread interrupted while displaying splash screen");
                        }
                        // the user cleared the saved URL during the delay
                        if (userOverride && !site.contains(defaultSite)) {
                            logger.warn("Prevented load of {} due to user override", site);
                            userOverride = false;
                            showStartPage();
                            return;
                        }
                        loadSite(site);
                    }
                }
            });
            loadThread.start();
        }
    }

    /**
     * Loads the specified site
     *
     * @param site The site to load
     * @return true if site loaded
     */
    public final boolean loadSite(String site) {

        boolean pageLoaded = false;
        boolean engineValid = true;
        resetState();
        logger.info("", site);
        browser.clearCache();
        Instant timeoutTime = Instant.now().plusSeconds(waitSeconds);
        while (browser.isClearingCache() && Instant.now().isBefore(timeoutTime)) {
            logger.debug("waiting on cache clearing until {}", timeoutTime.toString());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.warn("Interrupted while waiting for cache to clear");
            }
        }
        if (browser.isClearingCache()) {
            logger.error("Stuck clearing http cache but will try loading site");
        }

        try {
            browser.loadUrlWithTimeout(site, loadTimeoutSeconds);
            pageLoaded = true;
        } catch (Exception e) {
            logger.error("Error loading site", e);
            showConnectionError(site, getSiteType());
            engineValid = false;
        }

        // If this is a customer site, and we've successfully loaded the page
        if (selectedSite != null && pageLoaded) {
            if (!browser.validateEngine()) {
                logger.error("Unable to validate engine in selected site");
                showConnectionError(site, getSiteType());
                engineValid = false;
            }
        }
        browser.focusBrowser();
        return engineValid;
    }

    /**
     * Displays an error page to the user informing them that we could not reach the current URL and also show the reason
     *
     * @param url The URL that couldn't be reached
     * @param siteType The site type (start page, testing, etc.)
     */
    public final void showConnectionError(String url, String siteType) {
        resetState();
        MessageFormat formatter = new MessageFormat("");
        formatter.setLocale(Locale.getDefault());
        String serverType;
        if (siteType.equals("testing")) {
            serverType = Messages.getMessage(Messages.MessageKey.testnavservertype);
            formatter.applyPattern(Messages.getMessage(Messages.MessageKey.testnavconnectionerror));
        } else {
            serverType = Messages.getMessage(Messages.MessageKey.appstartpageservertype);
            formatter.applyPattern(Messages.getMessage(Messages.MessageKey.appstartpageconnectionerror));
        }
        String reason = formatter.format(new Object[]{ serverType });

        errorPresenter.showErrorPageForMode(url, reason, siteType);
    }

    /**
     * Sets the default application site
     *
     * @param newDefaultSite The default application site
     */
    public final void setDefaultSite(String newDefaultSite) {
        this.defaultSite = newDefaultSite;
    }

    /**
     * Displays the start page
     */
    public final void showStartPage() {
        splashEnabled = true;
        browser.loadHtml(errorPresenter.getSplashHtml());
    }

    private void resetState() {
        splashEnabled = false;
        savedUrlCleared = false;
    }

    /**
     * Removes any saved user selected customer site
     */
    public final void clearSavedCustomer() {
        File file = getCustomerFile();
        if (file.exists()) {
            file.delete();
        }
        logger.info("Cleared saved TestNav customer file");
    }

    /**
     * Removes any saved user selected customer site and immediately displays the start page
     */
    public final void clearSavedUrl() {
        if (splashEnabled && !savedUrlCleared) {
            savedUrlCleared = true;
            browser.stopNavigation();
            userOverride = true;
            File file = getCustomerFile();
            if (file.exists()) {
                file.delete();
            }
            logger.info("Cleared saved TestNav URL");
            setSelectedSite(null);
            connectionCheckRunning = false;
            selectSite("");
        }
    }

    /**
     * Selects a new user site and saves it if navigation is successful
     *
     * @param newSite The site to connect to
     */
    public final void selectSite(String newSite) {
        boolean selection = false;
        boolean previouslySelected = (selectedSite != null);
        if (newSite != null && !newSite.isEmpty() && !newSite.equals(defaultSite)) {
            setSelectedSite(newSite); // set site NOW
            selection = true;
        } else {
            setSelectedSite(null); // clear site NOW
        }
        final String site = getActiveSite();

        if (selection) {
            boolean connected = checkConnection(site);
            if (connected) {
                boolean success = loadSite(getActiveSite());
                // if a new site was successfully loaded, save it
                if (success && newSite != null && !previouslySelected) {
                    saveSelectedCustomer(newSite);
                }
            }
        } else {
            showStartPage();
        }
    }

    /**
     * Sets the selected user site and sets any associated HTTP proxy server URLs
     *
     * @param newSite The selected site
     */
    public final void setSelectedSite(String newSite) {

        if (newSite != null) {
            try {
                URL url = new URL(newSite);
                AppContext.getInstance().getServer().getWhitelistConfig().setBaseUrl("http://" + url.getHost());
            } catch (MalformedURLException e) {
                // ignore
            }
        }
        selectedSite = newSite;
    }

    /**
     * Saves the current user entered customer selection
     *
     * @param site The site to save
     */
    public final void saveSelectedCustomer(String site) {
        try {
            logger.debug("Saving selected customer site : {}", site);
            File customerFile = getCustomerFile();

            DESKeySpec keySpec = new DESKeySpec("".getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] cleartext = site.getBytes("UTF-8");
            byte[] ciphertext = cipher.doFinal(cleartext);

            FileUtils.writeByteArrayToFile(customerFile, ciphertext, false);
        } catch (Exception e) {
            logger.error("Error saving customer selection : {}", e.getMessage());
        }
    }

    /**
     * Returns the previously entered customer selection
     *
     * @return The site/customer that was saved
     */
    public final String loadSavedCustomer() {
        String customer = null;
        try {
            File customerFile = getCustomerFile();
            if (customerFile.exists()) {
                byte[] ciphertext = FileUtils.readFileToByteArray(customerFile);

                DESKeySpec keySpec = new DESKeySpec("".getBytes("UTF-8"));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);

                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] cleartext = cipher.doFinal(ciphertext);
                customer = new String(cleartext, "UTF-8");
                logger.debug("Retrieved saved customer selection : {}", customer);
            }
        } catch (Exception e) {
            logger.error("Error while retrieving saved customer selection : {}", e.getMessage());
        }

        return customer;
    }

    private String getActiveSite() {
        final String site;
        if (selectedSite != null) {
            site = selectedSite;
        } else {
            site = defaultSite;
        }
        return site;
    }

    /**
     * Returns the type of site that is currently in use (testing or start page)
     *
     * @return Either "testing" or "start page"
     */
    public final String getSiteType() {
        final String siteType;
        if (selectedSite != null) {
            siteType = "testing";
        } else {
            siteType = "start page";
        }
        return siteType;
    }

    private static File getCustomerFile() {
        String appDataDir = RuntimeEnvironment.getInstance().getAppDataDir().getPath();
        String filePath = appDataDir + File.separator + "default";
        return new File(filePath);
    }

    /**
     * Returns true if the user has cleared the saved customer location since the page was loaded
     *
     * @return true if the user has cleared the customer url
     */
    public final boolean isUrlCleared() {
        return savedUrlCleared;
    }
}
