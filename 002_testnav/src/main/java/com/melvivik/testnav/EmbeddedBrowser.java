/*
 * Builds and drives an embedded JxBrowser Chromium engine shown in a JavaFX BrowserView.
 * loadConfiguration reads config.properties to set the run mode, debug-only options, extra
 * Chromium switches and the customer and start URLs, which it hands to SiteLoader.
 * initializeEngine then reads that state to build the engine and browser, wipes stored profile
 * data, and installs the handlers for keys, wheel zoom, page loads, plugins, crashes, certificates
 * and permissions. One zoom index is shared by the keyboard, wheel and load handlers. The other
 * methods run scripts in the main frame, probe connectivity and poll until page-side or
 * FlexNavSigner checks succeed; setNetworkSettings must precede loadConfiguration and
 * checkConnection.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.SavePasswordCallback;
import com.teamdev.jxbrowser.browser.callback.SaveUserDataProfileCallback;
import com.teamdev.jxbrowser.browser.callback.UpdatePasswordCallback;
import com.teamdev.jxbrowser.browser.callback.UpdateUserDataProfileCallback;
import com.teamdev.jxbrowser.browser.callback.input.MoveMouseWheelCallback;
import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.browser.event.RenderProcessTerminated;
import com.teamdev.jxbrowser.browser.event.TerminationStatus;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.ProprietaryFeature;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.JsPromise;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.net.MimeType;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.permission.PermissionType;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;
import com.teamdev.jxbrowser.plugin.callback.AllowPluginCallback;
import com.teamdev.jxbrowser.profile.Profile;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.view.javafx.BrowserView;
import com.teamdev.jxbrowser.zoom.ZoomLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedBrowser {

    static final Logger logger = LoggerFactory.getLogger(EmbeddedBrowser.class);
    /**
     * Detected once from the os.name property at class load; it picks Cmd over Ctrl as the zoom
     * modifier and adds the accessibility switch.
     */
    private static final boolean isMac = System.getProperty("os.name").toLowerCase().contains("mac");

    protected static boolean validateOsVersion() {
		if (AppEnvironment.isMac()) {
			String version = AppEnvironment.getOsVersion();
			int majorVers = 0, minorVers = 0;
			String[] versionParts = version.split("\\.");
			if (versionParts.length > 0) {
				majorVers = Integer.parseInt(versionParts[0]);
			}
			if (versionParts.length > 1) {
				minorVers = Integer.parseInt(versionParts[1]);
			}

		}
		return true;
	}
	
	/**
	 * Only macOS can pass; on any other platform the result stays false. Parts are read as
	 * major.minor.patch, and missing parts count as 0. Traced: 10.15.4 passes the first clause,
	 * 10.15.3 fails both, 10.16 passes the second clause because its patch is treated as 0, and
	 * 11.0 passes on major alone. A part that is not a number makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static boolean isMinimumOsVersion() {
		boolean passed = false;
		if (AppEnvironment.isMac()) {
			String version = AppEnvironment.getOsVersion();
			int majorVers = 0, minorVers = 0, patchVers = 0;
			String[] versionParts = version.split("\\.");
			if (versionParts.length > 0) {
				majorVers = Integer.parseInt(versionParts[0]);
			}
			if (versionParts.length > 1) {
				minorVers = Integer.parseInt(versionParts[1]);
			}
			if (versionParts.length > 2) {
				patchVers = Integer.parseInt(versionParts[2]);
			}

			// Any major release above 10 passes without looking at minor or patch.
			if (majorVers > 10) {
				passed = true;
			} else if ((majorVers == 10 && minorVers >= 15 && patchVers >= 4) || (majorVers == 10 && minorVers > 15)) {
				passed = true;
			}
		}
		return passed;
	}

    private BrowserView browserView;
    private Engine engine;
    private Browser browser;

    /**
     * Owns the selected, saved and default site state; this class only forwards to it and reports
     * load events back to it.
     */
    private SiteLoader urlManager = new SiteLoader(this);
    /**
     * Set through setNetworkSettings; checkConnection, fixProtocolMismatch and the esslp option
     * dereference it, so it must be assigned before they run.
     */
    private ServerBridge networkSettings;
    /**
     * Filled by loadConfiguration with switches already normalized to a leading "--", and read
     * once when initializeEngine builds the engine options.
     */
    private List chromiumSwitches = new ArrayList();
    /**
     * Index into ZOOM_LEVELS and zoomFactors, kept within 0 to 15 by the zoom methods; 6 is the
     * 100% entry.
     */
    private int zoomIndex = 6;
    /**
     * Lower-cased value of the mode property, normally "prod", "debug" or "test". It gates debug
     * options, debug-mode fetching, remote debugging and the skipped certificate check.
     */
    private String mode = "prod";
    private boolean autoOpenDevTools = false;
    private boolean debugUrlToClipboard = false;
    private boolean anpdFlag = false;
    private boolean esslpFlag = false;
    private boolean closeAppJsEnabled = false;
    /**
     * Loaded by loadSelfSignedCert; while it is null the certificate callback never accepts a
     * certificate on its own.
     */
    private Certificate selfSignedCert;

    /**
     * Sixteen levels in ascending order. The zoom methods move one step at a time through this
     * array, and index 6 is P_100.
     */
    public static final ZoomLevel[] ZOOM_LEVELS = {
        ZoomLevel.P_25,
        ZoomLevel.P_33,
        ZoomLevel.P_50,
        ZoomLevel.P_67,
        ZoomLevel.P_75,
        ZoomLevel.P_90, ZoomLevel.P_100, ZoomLevel.P_110, ZoomLevel.P_125, ZoomLevel.P_150, ZoomLevel.P_175, ZoomLevel.P_200, ZoomLevel.P_250, ZoomLevel.P_300, ZoomLevel.P_400, ZoomLevel.P_500};
    
    /**
     * Parallel to ZOOM_LEVELS: both arrays hold 16 entries, so getZoomFactor returns the entry at
     * the same index, with 0.0 at the 100% position.
     */
    private static double[] zoomFactors = {-10.0, -6.0, -3.75, -2.5, -1.75, -0.7, 0.0, 0.5, 1.0, 2.3, 3.0, 3.8, 5.0, 6.1, 7.65, 9.0};

    /**
     * Builds the script through AppEnvironment and runs it in the main frame. If there is no main
     * frame, nothing happens.
     */
    public final void runProcessScript(String processName) {
        browser.mainFrame().ifPresent(frame -> {
            String processString = AppEnvironment.getInstance().buildCloudClipboardScript(processName);
            frame.executeJavaScript(processString);

        });
    }

    /**
     * Same pattern as runProcessScript, with the script built by buildLockdownStateScript; it does
     * nothing when the main frame is absent.
     */
    public final void notifyFocusLost(String processName) {
        logger.info("msg=\"Notifying client of lost focus.\", processName=\"{}\"", processName);

        browser.mainFrame().ifPresent(frame -> {
            String processString = AppEnvironment.getInstance().buildLockdownStateScript(processName);
            frame.executeJavaScript(processString);

        });
    }

    /**
     * Passes the modifier and the new state to buildAudioChangedScript and runs the result in the
     * main frame, if one exists.
     */
    public final void setScriptState(int modifier,boolean newState) {
        browser.mainFrame().ifPresent(frame -> {
            String processString = AppEnvironment.getInstance().buildAudioChangedScript(modifier,newState);
            frame.executeJavaScript(processString);

        });
    }

    public final BrowserView getBrowserView() {
        return browserView;
    }

    /**
     * Blocks the calling thread for up to five seconds while the HTTP cache clear completes. A
     * timeout or any other failure is logged as a warning and not rethrown.
     */
    public final void clearCache() {
        logger.info("Clearing browser cache");
        try {
            // Use the async clear() method
            CompletableFuture<?> clearFuture = engine.httpCache().clear();

            // Wait for the clear operation to complete with a timeout
            clearFuture.get(5, TimeUnit.SECONDS);

            logger.info("Cache has been cleared");
        } catch (Exception e) {
            logger.warn("Error clearing cache : {}", e.getMessage());
        }
    }

    /**
     * Blocks until the page loads or the timeout, given in seconds, runs out. A null timeout
     * throws NullPointerException when it is unboxed.
     */
    public final void loadUrlWithTimeout(String url, Long timeout) {

        browser.navigation().loadUrlAndWait(url, Duration.ofSeconds(timeout));

    }

    /**
     * The argument is loaded as HTML content, not fetched as a URL.
     */
    public final void loadHtml2(String url) {

        browser.navigation().loadHtml(url);

    }

    public final void stopLoading() {

        browser.navigation().stop();

    }

    /**
     * These four methods only delegate to SiteLoader, which decides what is stored and what is
     * shown.
     */
    public final void applyUrlOverride(String newUrl) {
        urlManager.selectSite((newUrl));
    }

    public final void resetUrlState() {
        urlManager.clearSavedSelection();
    }

    public final void applyUrl(String url) {
        urlManager.loadSite(url);
    }

    public final void refreshUrlState() {
        urlManager.showSplash();
    }

    public final void setNetworkSettings(ServerBridgeImpl settings) {
        networkSettings = settings;
    }

    /**
     * Outside debug mode, deletes debug.log from the Chromium directory. Any error during deletion
     * is swallowed, so the method never fails.
     */
    public final void deleteDebugLog() {
		if (!mode.equals("debug")) { // not debug mode
			try {
				File fLog = new File(AppEnvironment.getInstance().getJxBrowserPath() + File.separator + "debug.log");
				if (fLog.exists()) {
					fLog.delete();
				}
			} catch (Exception e) {
			}
		}
	}

    public final String getMode() {
        return mode;
    }

    public final boolean isAnpdEnabled() {
        return anpdFlag;
    }

    public final boolean isCloseAppJsEnabled() {
        return closeAppJsEnabled;
    }

    /**
     * Polls the page's TestEngine native initializer up to 240 times, 500 ms apart, which is about
     * two minutes. A non-null numeric result counts as success. The try/catch inside the script
     * turns a missing object into an undefined result, which arrives as null and triggers another
     * wait. The frame reference is fetched once, so if it stops being the main frame the loop ends
     * early with false. The call blocks the caller throughout, including during the sleeps.
     */
    public final boolean validateEngine() {

        boolean validated = false;
        int count = 0;
        Optional<Frame> frameOpt = browser.mainFrame();


        while (count < 240) {
            if (frameOpt.isPresent() && frameOpt.get().isMain() == true) {
                logger.debug("validating frame for {}, loading : {}", frameOpt.get().browser().url(),frameOpt.get().browser().navigation().isLoading());
                // The result is cast to Double, so success depends on the initializer returning a
                // JavaScript number.
                Double value = (Double) frameOpt.get().executeJavaScript("try{window.TestEngine._native.initialize()}catch(e){}");
            	count++;
                if (value == null) {
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        // nothing really to do here
                    }
                }
                else {
                    logger.debug("Validated engine after {} tries", count);
                    validated = true;
                    break;
                }
            }
            else {
                logger.warn("Reference frame is no longer main, unable to validate engine");
                break;
            }
        }
        logger.info("Result of validateEngineNative is : {}", validated);

        return validated;
    }

    /**
     * Polls FlexNavSigner.validate on a new thread, at most 240 times and 500 ms apart, and stops
     * at the first true. The caller does not wait. The outcome is only logged; nothing is returned
     * or stored.
     */
    public final void startInBackground() {
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                logger.info("Starting validateEngine routine");
                while (count < 240) {
                	boolean retVal = FlexNavSigner.validate();
                    if (retVal) {
                        logger.info("EmbeddedBrowser.startInBackground : FlexNav license is alive and well.");
                        break;
                    } else {
                    	try {
    						Thread.sleep(500);
    					} catch (InterruptedException e) {}
                    }
                    count++;
                } // end while
                // count reaches 240 only when every attempt failed, because a success breaks out
                // before count is incremented.
                if (count >= 240) {
                    logger.warn("Could not validate flexnav, will disable hot keys and other cloud noise");
                }
                else {
                    logger.debug("Validated flexnav after {} tries", count);
                }

            }

        });
        backgroundThread.start();

    }

    /**
     * Makes up to three GET attempts through the proxy chosen for the URL, and the first 200
     * response ends the loop with true. Any other status makes it try again. After a success
     * through a real proxy, that proxy is applied to networkSettings. A malformed URL is logged
     * and yields false.
     */
    public final boolean checkConnection(String customerUrl, int timeout) {
        boolean connected = false;
        try {
            Proxy proxy = ProxyResolver.findProxy(customerUrl);
            logger.debug("Performing connection check against {}, using proxy {}", customerUrl, proxy);
            for (int x = 0 ; x < 3 ; x++) {
                CacheEntry content = null;
                // Debug mode uses the client's debug fetch, which keeps it consistent with the
                // certificate callback that skips checks in debug mode.
                if (mode.equals("debug")) {
                    content = networkSettings.getHttpClient().fetchInDebugMode(new URI(customerUrl).toURL(), proxy);
                }
                else {
                    content = networkSettings.getHttpClient().fetch(new URI(customerUrl).toURL(), proxy);
                }
                if (content.getStatusCode() == 200) {
                    if (!proxy.equals(Proxy.NO_PROXY)) {
                        networkSettings.applyProxy(proxy);
                    }
                    connected = true;
                    break;
                }
            }
        }
        catch (MalformedURLException | URISyntaxException e) {
            logger.error("Bad url given in connection check : {}", customerUrl);
        }
        return connected;
    }

    /**
     * Must run after loadConfiguration, because mode and chromiumSwitches are read here, and
     * before any method that touches browser or browserView. The steps run in this order: build
     * the options, create the engine, create the browser, clear stored data, create the view, then
     * register the handlers. Each handler captures this instance, so the zoom and URL state it
     * changes is the same state the public methods use.
     */
    protected final void initializeEngine() {
        EngineOptions.Builder customOptions = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED);
                               
        
        // Linux and macOS each start a fresh builder in off-screen mode, replacing the
        // hardware-accelerated one. Only options added after these blocks take effect.
        if (AppEnvironment.isLinux() == true) {
            customOptions = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN);
            customOptions.disableSandbox();
        }

        if (AppEnvironment.isMac() == true) {
            customOptions = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN);
            System.setProperty("webswing.mainClass", "Value");
        }

       
        customOptions.enableProprietaryFeature(ProprietaryFeature.AAC );
        customOptions.enableProprietaryFeature(ProprietaryFeature.H_264 );
        customOptions.enableProprietaryFeature(ProprietaryFeature.HEVC);

        String jxBrowserPath = AppEnvironment.getInstance().getJxBrowserPath();

        if (jxBrowserPath != null) {
            customOptions.chromiumDir(Paths.get(jxBrowserPath));
        }
        logger.info("Loading Chromium from : {}", jxBrowserPath);

        customOptions.userAgent(AppEnvironment.getInstance().getUserAgent());
        logger.info("User agent set to {}", AppEnvironment.getInstance().getUserAgent());

        if (isMac == true) {
            customOptions.addSwitch("--force-renderer-accessibility");
        }

        // prevent back navigation when user scrolls horizontally
        
        customOptions.addSwitch("--overscroll-history-navigation=0");

        // The configured switches are added after the fixed ones, so every configured switch
        // reaches Chromium in the order listed.
        customOptions.addSwitch("--disable-features=LocalNetworkAccessChecks");

        for (String switchToSet : (List<String>) chromiumSwitches) {
            customOptions.addSwitch(switchToSet);
        }

        // Debug mode exposes Chromium remote debugging on port 9222; the DevTools URL is read from
        // this at the end of the method.
        if (mode.equals("debug")) {
            customOptions.remoteDebuggingPort(9222);
        }

        customOptions.enableAutoplay();

        engine = Engine.newInstance(customOptions.build());


        if (jxBrowserPath != null) {
            //write the current architecture to the browser folder
            try {
                // Records os.arch in the Chromium directory; a write failure is only logged and
                // does not stop startup.
                Files.write(Paths.get(jxBrowserPath, "extraction.arch"), System.getProperty("os.arch").getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException e) {
                logger.warn("Could not write JxBrowser arch marker file", e);
            }
        }

        // grab reference to browser before creating callback varibles
        browser = engine.newBrowser();

        // clear cache and disable password save
        clearCache();
        Profile profile = engine.profiles().defaultProfile();
        
        profile.userDataProfiles().clear();
        
        profile.passwordStore().clear();
        
        profile.preferences().disableAutofill();

        browserView = BrowserView.newInstance(browser);
        browserView.dragAndDrop().disable();

        EmbeddedBrowser self = this;

        browser.set(SaveUserDataProfileCallback.class, (params, action) -> action.decline());

        browser.set(UpdateUserDataProfileCallback.class, (params, action) -> action.decline());

        browser.set(SavePasswordCallback.class, (params, action) -> action.ignore());

        browser.set(UpdatePasswordCallback.class, (params, action) -> action.ignore());

        // With Cmd on macOS or Ctrl elsewhere held, 0 resets zoom, plus zooms in and minus zooms
        // out. Shift with Z clears the saved URL. The event always proceeds, so the page still
        // receives the keystroke.
        browser.set(PressKeyCallback.class, params -> {

            boolean zoomModifier = false;
            if (isMac == true) {
                zoomModifier = params.event().keyModifiers().isMetaDown();
            }
            else {
                zoomModifier = params.event().keyModifiers().isControlDown();
            }

            if (zoomModifier == true) {
               if (params.event().keyCode().equals(KeyCode.KEY_CODE_0) || params.event().keyCode().equals(KeyCode.KEY_CODE_NUMPAD0)) {
                   resetZoom();
               } else if (params.event().keyCode().equals(KeyCode.KEY_CODE_ADD) || params.event().keyCode().equals(KeyCode.KEY_CODE_OEM_PLUS)) {
                   zoomIn();
               } else if (params.event().keyCode().equals(KeyCode.KEY_CODE_SUBTRACT) || params.event().keyCode().equals(KeyCode.KEY_CODE_OEM_MINUS)) {
                   zoomOut();
               } else if (params.event().keyModifiers().isShiftDown() && params.event().keyCode().equals(KeyCode.KEY_CODE_Z)) {
                   urlManager.clearSavedUrl();
               } 
            }

            return PressKeyCallback.Response.proceed();
        });

        // Holding the modifier turns the wheel into zoom: a positive deltaY zooms in and a
        // negative one zooms out. The event is then suppressed so the page does not scroll. A
        // deltaY of 0 changes nothing but is still suppressed while the modifier is held.
        browser.set(MoveMouseWheelCallback.class, params -> {

            boolean zoomModifier = false;
            if (isMac == true) {
                zoomModifier = params.event().keyModifiers().isMetaDown();
            }
            else {
                zoomModifier = params.event().keyModifiers().isControlDown();
            }

            if (zoomModifier == true) {
                if (params.event().deltaY() > 0) {
                    zoomIn();
                }
                if (params.event().deltaY() < 0) {
                    zoomOut();
                }

                return MoveMouseWheelCallback.Response.suppress();
            }

            return MoveMouseWheelCallback.Response.proceed();

        });

        // Each finished main-frame load applies the stored zoom index again, requests focus and
        // then tells SiteLoader to continue. Sub-frame loads are ignored. Exceptions are logged so
        // that one bad load does not break the listener.
        self.browser.navigation().on(FrameLoadFinished.class, finished -> {
            try {
                if (finished.frame().isMain()) {
                    applyZoom();
                    requestBrowserFocus();
                    finished.url();
                    urlManager.startLoad();
                }
            }
            catch (Exception e) {
                logger.error("FrameLoadFinished error", e);
            }

        });
        // Runs InjectScripts against the browser each time Chromium offers to inject JavaScript
        // into a frame, then lets loading proceed.
        self.browser.set(InjectJsCallback.class,params -> {
            logger.info("handle InjectJsCallback");
            InjectScripts.of(self.browser).inject();
            return InjectJsCallback.Response.proceed();
        });
        
        // Only main-frame failures count. A connection error page is shown unless SiteLoader
        // reports the customer as cleared, and SiteLoader supplies the error kind.
        self.browser.navigation().on(FrameLoadFailed.class, failed -> {
            if (!failed.frame().isMain()) {
                // we don't really care about sub-frame crashes
                return;
            }
            else {
                if (!urlManager.isCustomerCleared()) {
                    logger.error("Could not reach {} during load", failed.url());
                    urlManager.showConnectionError(failed.url(), urlManager.errorKind());
                }
            }
        });

        // plugin callback (pdf set here)
        self.engine.plugins().set(AllowPluginCallback.class, params -> {

            // Plugins are denied by default. Only a plugin listing one of the two PDF MIME types
            // is allowed, and all of its types are logged as enabled.
            AllowPluginCallback.Response response = AllowPluginCallback.Response.deny();

            List<MimeType> mimesTypes = params.plugin().mimeTypes();

            if (mimesTypes.contains(MimeType.of("application/pdf")) || mimesTypes.contains(MimeType.of("application/x-google-chrome-pdf"))) {
                for (MimeType mime : mimesTypes) {
                    logger.info("enabling plugin with mime type : " + mime.value());

                }
                response = AllowPluginCallback.Response.allow();
            }
            else {
                for (MimeType mime : mimesTypes) {
                    logger.info("disabling plugin with mime type : " + mime.value());
                }

            }

            return response;

        });
        
        // crash handlers
        self.engine.on(EngineCrashed.class, event -> {
            logger.info("EngineCrashed Event Fired, exitCode : {}", event.exitCode());
            PageHelper pageHelper = new PageHelper();
            String rc = ErrorCodes.getMessage(ErrorCodes.ErrorCode.restarttestnaverror);
            pageHelper.showError("3115", rc);

        });

        self.browser.on(RenderProcessTerminated.class, event -> {
            logger.info("RenderProcessTerminated Event Fired, termination status : {}", event.status());

            // Both normal termination and a still-running process are excluded, so only abnormal
            // ends of the renderer show the 3115 restart page.
            boolean notNormal = !event.status().equals(TerminationStatus.NORMAL_TERMINATION);
            boolean notRunning = !event.status().equals(TerminationStatus.STILL_RUNNING);

            if (notNormal && notRunning) {
                PageHelper pageHelper = new PageHelper();
                String rc = ErrorCodes.getMessage(ErrorCodes.ErrorCode.restarttestnaverror);
                pageHelper.showError("3115", rc);
            }

        });

        // cert callback
        self.engine.network().set(VerifyCertificateCallback.class, params -> {
        	try {
	            boolean defaultResponse = true;
	
	            com.teamdev.jxbrowser.net.tls.Certificate cert = params.certificate();
	            if (mode.equals("debug")) { // no ssl check in debug mode
	            	return VerifyCertificateCallback.Response.valid();
	            }
	            if (selfSignedCert != null) {
	                if (cert.toX509Certificate().isPresent()) {
	                    X509Certificate x509C = (X509Certificate) cert.toX509Certificate().get();
	
	                    if (x509C.equals(selfSignedCert)) {
	                        // defaultResponse is cleared only on an exact match with the bundled
	                        // certificate; that is the one case that returns valid.
	                        defaultResponse = false;
	                    }
	                }
	            }        
	            if (defaultResponse) {
					return VerifyCertificateCallback.Response.defaultAction();
				} else {
					return VerifyCertificateCallback.Response.valid();
				}
        	} catch (Exception x) {
        		logger.error("Error validating cert", x);
        		return VerifyCertificateCallback.Response.defaultAction();
        	}
        });

        // handle audio/microphone
        self.engine.permissions().set(RequestPermissionCallback.class, (params, action) -> {

            PermissionType type = params.permissionType();
            if (type == PermissionType.AUDIO_CAPTURE) {
                action.grant();

            }
            else if (type == PermissionType.VIDEO_CAPTURE) {
                action.grant();
            }
            else if (type == PermissionType.LOCAL_NETWORK_ACCESS) {
            	action.grant();
            } else {
                action.deny();
            }

        });
        
        if (self.mode.equals("debug")) {
            // Optional.get here assumes remote debugging is active, which the debug branch of the
            // options set up earlier in this method.
            String remoteUrl = self.browser.devTools().remoteDebuggingUrl().get();
            logger.debug("Remote debugging url: " + remoteUrl);

            if (autoOpenDevTools) {
                self.browser.devTools().show();
            }

            if (self.debugUrlToClipboard) {
                // The JavaFX clipboard must be used on the FX application thread, so the copy is
                // posted there with Platform.runLater.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        Clipboard clipboard = Clipboard.getSystemClipboard();
                        ClipboardContent content = new ClipboardContent();
                        content.putString(remoteUrl);
                        clipboard.setContent(content);
                        logger.info("msg=\"Added debug URL to clipboard.\", url=\"{}\"", remoteUrl);
                    }
                });
            }
        }
    }

    /**
     * Must run before initializeEngine. When the esslp option is set in debug mode,
     * networkSettings must already be assigned. Debug-only options are honoured only when mode is
     * "debug". It also sets the selected customer site (except in test mode) and the default start
     * page on SiteLoader.
     */
    protected final void loadConfiguration() {
        Properties props = readConfigProperties();
        mode = props.getProperty("mode", "prod").toLowerCase(Locale.getDefault());
        
        if (mode.equals("debug")) { // check for all debug only options here, add other debug code in relavent sections
            String autoOpen = props.getProperty("autoopendevtools");
            if (autoOpen != null && autoOpen.equalsIgnoreCase("true")) {
                autoOpenDevTools = true;
            }

            String debugUrl = props.getProperty("debugurltoclipboard");
            if (debugUrl != null && debugUrl.equalsIgnoreCase("true")) {
                debugUrlToClipboard = true;
            }

          
            String closeAppJs = props.getProperty("closeappjs");
            if (closeAppJs != null && closeAppJs.equalsIgnoreCase("true")) {
                closeAppJsEnabled = true;
            }

            String jxDebugLevel = props.getProperty("jxdebuglevel");
            if (jxDebugLevel != null) {
                logger.info("JX logging level set to {}", jxDebugLevel);
                LogManager.setLogLevel(jxDebugLevel);
            }

            if (props.getProperty("enableconsolelog", "false").equals("true")) {
                LogManager.initConsoleLogging();
            }
            
            // Each comma-separated entry is passed to a PortDetector started on its own thread, so
            // this method does not wait for it.
            if (!props.getProperty("blockports", "").isEmpty()) {
                logger.info("Port blocking enabled via configuration");
                final String[] blockedPorts = props.getProperty("blockports").split(",");
        		Thread t = new Thread(new Runnable() {
        			public void run() {
        			    new PortDetector(blockedPorts).start();
        			}});
        		t.start();
                
            }

            if (!props.getProperty("chromiumswitches", "").isEmpty()) {
                String[] switches = props.getProperty("chromiumswitches").split(",");
                for (String switchItem : switches) {
                    // Entries are normalized to a double-dash prefix. Traced: "disable-gpu"
                    // becomes "--disable-gpu", "-foo" becomes "--foo", and "--bar" is kept as it
                    // is.
                    switchItem = switchItem.startsWith("--") ? switchItem : switchItem.startsWith("-") ? "-" + switchItem : "--" + switchItem;
                    chromiumSwitches.add(switchItem);
                }

            }

            if (props.getProperty("anpd", "false").equals("true")) {
                anpdFlag = true;
            }

            if (props.getProperty("esslp", "false").equals("true")) {
                esslpFlag = true;
                networkSettings.setStarted(esslpFlag); // set esslp flag now since esslp only works in debug mode
            }

        }

        if (!mode.equals("test")) {
            String savedSite = null;
            // The EMBEDDED_URL node takes priority. Only when it is null does the saved site or
            // the debug tn8url apply.
            if ((savedSite = TestNavController.getInstance().systemBridge.getNode("EMBEDDED_URL")) == null) {
                if (!mode.equals("debug") || !props.getProperty("tn8urlmode", "default").toLowerCase(Locale.getDefault()).equals("custom")) {
                    // use saved site
                    savedSite = urlManager.readSavedSite();
                }
                else {
                    // debug mode and custom tn8 url used
                    savedSite = props.getProperty("tn8url", null);
                    // The raw tn8url is recorded first; the setSelectedSite call after this block
                    // then replaces it with the adjusted value.
                    urlManager.setSelectedSite(savedSite);
                    if (savedSite != null) {
                        logger.info("Using debug configured testnav url");
                        // A value ending in a slash loses only that slash and gets no suffix. A
                        // value without one gets /client/index.html appended.
                        if ((savedSite).endsWith("/")) {
                            // remove trailing /
                            StringBuilder strBldr = new StringBuilder();
                            strBldr.append(savedSite.substring(0, savedSite.length() - 1));
                            savedSite = strBldr.toString();
                        }
                        else {
                            savedSite = savedSite + "/client/index.html";
                        }
                    }
                }
            }
            urlManager.setSelectedSite(savedSite);
        } 
        
        String appStartUrl = null;
        if (mode.equals("debug")) {
            // debug, use properties or defaults depending on if the set mode
            appStartUrl = "https://home.exam-client.example/"; // default
            // In custom mode a trailing slash is removed and /index.html is always appended. A
            // missing appstartpageurl leaves the value null, so the production default is used
            // below.
            if (props.getProperty("appstartpageurlmode", "default").toLowerCase(Locale.getDefault()).equals("custom")) {
                appStartUrl = props.getProperty("appstartpageurl", null);
                if (appStartUrl != null) {
                    if (appStartUrl.endsWith("/")) {
                        // remove trailing /
                        StringBuilder appUrlBldr = new StringBuilder();
                        appUrlBldr.append(appStartUrl.substring(0, appStartUrl.length() - 1));
                        appStartUrl = appUrlBldr.toString();
                    }
                    appStartUrl = appStartUrl + "/index.html";
                    logger.info("Using debug configured start page url");
                }
            }
        }
        else if (mode.equals("test")) {
            appStartUrl = "https://test-home.exam-client.example/";
            logger.info("Using test start page url");
        }

        // Covers prod, any unknown mode and a debug custom mode with no URL.
        if (appStartUrl == null) {
            appStartUrl = "https://home.exam-client.example/";
        }
        urlManager.setDefaultSite(appStartUrl);

        if (!mode.equals("prod")) {
            logger.info("Running application in {} mode", mode);
        }

    }

    /**
     * Reads the certificate under alias selfsigned from the bundled JKS keystore. On failure it
     * logs the error and leaves selfSignedCert null, so the certificate callback never matches it.
     */
    final void loadSelfSignedCert() {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(getClass().getResourceAsStream("/META-INF/keystore.jks"), "localhost".toCharArray());
            selfSignedCert = ks.getCertificate("selfsigned");
        }
        catch (Exception e) {
            logger.error("Error when getting self signed cert", e);
        }
    }

    /**
     * Always returns a non-null Properties, because the object is created before anything that can
     * fail. A missing file or read error leaves it empty, so callers fall back to their
     * getProperty defaults.
     */
    private static Properties readConfigProperties() {
        Properties props = null;
        FileInputStream fileIn = null;

        try {

            props = new Properties();
            File fProperties = new File(AppEnvironment.getInstance().getPearsonDir(), "config.properties");

            if (fProperties.exists()) {
                fileIn = new FileInputStream(fProperties);
                props.load(fileIn);
            }

        }
        catch (Exception e) {
            logger.error("Unable to read config.properties file : {}", e.getMessage());
        }
        finally {
            try {
                if (fileIn != null) {
                    fileIn.close();
                    fileIn = null;
                }
            }
            catch (IOException e) {
            }
        }
        return props;
    }

    /**
     * Pushes the current index to Chromium; called after each index change and again after each
     * main-frame load.
     */
    private void applyZoom() {

        browser.zoom().level(ZOOM_LEVELS[zoomIndex]);

    }

    /**
     * Applies only when the index is not already at 100%, which avoids a redundant zoom call.
     */
    public final void resetZoom() {
        if (zoomIndex != 6) {
            zoomIndex = 6; // back to 100%
            applyZoom();
        }

    }

    public final void zoomIn() {
        // Capped at 15, the 500% entry, so repeated key presses or wheel steps never run past the
        // array.
        if (zoomIndex != 15) {
            zoomIndex++;
            applyZoom();
        }

    }

    public final void zoomOut() {
        // Floored at 0, the 25% entry.
        if (zoomIndex != 0) {
            zoomIndex--;
            applyZoom();
        }

    }

    public final double getZoomValue() {

        return ZOOM_LEVELS[zoomIndex].value();

    }
    
    public final double getZoomFactor() {

        return zoomFactors[zoomIndex];

    }
    
    /**
     * Sorts all JxBrowser zoom levels from largest to smallest and picks the first one not above
     * zoomValue. A value between the 125% and 150% levels picks 125%. A value below every level
     * falls back to P_25. zoomIndex is not changed, so a later zoomIn, zoomOut or page load works
     * from the index as it was.
     */
    public final double applyZoomAtMost(double zoomValue) {

 	   ZoomLevel targetZoom = ZoomLevel.values().stream()
 	   .sorted(Comparator.comparingDouble(ZoomLevel::value).reversed())
 	   .filter(zoomLevel -> zoomLevel.value() <= zoomValue)
 	   .findFirst()
 	   .orElse(ZoomLevel.P_25);
 	   
        browser.zoom().level(targetZoom);
        
        return targetZoom.value();
    }

    /**
     * Forwards the state to TestNavController on the JavaFX thread: shown() for true, hidden() for
     * false.
     */
    public final void setWindowFocus(boolean newState) {
        if (newState == true) {
            Runnable r = new Runnable () {
                @Override
                public void run () {
					TestNavController.getInstance().shown();
                }
                
            };
            Platform.runLater(r);
        }
        else {
            Runnable r = new Runnable () {
                @Override
                public void run () {
					TestNavController.getInstance().hidden();
                }
                
            };
            Platform.runLater(r);

        }
    }

    /**
     * Posted to the FX thread, where JavaFX node focus has to be requested. The minimize button is
     * shown before the view takes focus.
     */
    public final void requestBrowserFocus() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                logger.info("requesting focus");
                TestNavController.getInstance().systemBridge.showMinimizeButton();
                browserView.requestFocus();
            }
        });
    }
    
    /**
     * Brings the saved customer URL's scheme in line with the proxy mode: http in proxy mode,
     * https otherwise. String.replace changes every occurrence of the scheme text, not just the
     * prefix. When nothing changes, nothing is saved.
     */
    public final void fixProtocolMismatch() {
    	String savedCustomerUrl = urlManager.readSavedSite();
    	String newCustomerUrl = null;
    	
    	if (networkSettings.isProxyMode() && savedCustomerUrl != null && savedCustomerUrl.startsWith("https:")) {
    		newCustomerUrl = savedCustomerUrl.replace("https:", "http:");
    	} else if (savedCustomerUrl != null && !networkSettings.isProxyMode() && savedCustomerUrl.startsWith("http:")) {
    		newCustomerUrl = savedCustomerUrl.replace("http:", "https:");
    	}
    	
    	if (newCustomerUrl != null) {
            logger.debug("Protocol mismatch between saved customer and current customer, updating saved customer");
    		urlManager.saveSelection(newCustomerUrl);
    	}
    }
    
    /**
     * Runs a no-cors HEAD fetch in the main frame to test reachability. The returned future
     * completes with null on success or fails with the fetch error message. When there is no main
     * frame, it returns an already completed future, which callers see as success.
     */
    public final CompletableFuture resolveHostname(String hostname) {
        Optional<Frame> frame = browser.mainFrame();
        if (frame.isPresent()) {
            // escape the url so it cannot break out of the script's string literal
            String escapedHostname = String.valueOf(hostname).replace("\\", "\\\\").replace("'", "\\'");
            String script = "fetch('" + escapedHostname + "', {\n" +
                    "  method: 'HEAD',\n" +
                    "  mode: 'no-cors'\n" +
                    "})\n" +
                    "    .then(() => ({success: true}))\n" +
                    "    .catch(error => ({success: false, message: error.message}));";
            JsPromise jsPromise = (JsPromise) frame.get().executeJavaScript(script);
            CompletableFuture completableFuture = new CompletableFuture();
            jsPromise.then(fetchResults -> {
                // The script's own catch turns any rejection into a plain object, so the promise
                // always resolves with success and, when it failed, a message.
                JsObject resultObject = (JsObject) fetchResults[0];
                Optional<Boolean> success = resultObject.property("success");
                if (success.isPresent() && success.get() == true) {
                    completableFuture.complete(null);
                    logger.info("msg=\"Resolved URL's hostname with DNS.\", url=\"{}\"", hostname);
                } else {
                    Optional<String> message = resultObject.property("message");
                    String errorMessage = "";
                    if (message.isPresent()) {
                        errorMessage = message.get();
                    }
                    // A failure without a message still completes the future exceptionally, with
                    // an empty message.
                    completableFuture.completeExceptionally(new RuntimeException(errorMessage));
                    logger.error("msg=\"Failed to resolve URL's hostname with DNS.\", url=\"{}\", errorMessage=\"{}\"", hostname, errorMessage);
                }
                return jsPromise;
            });

            return completableFuture;
        }
        
        return CompletableFuture.completedFuture(null);
    }

}
