/*
 * Owns the embedded Chromium browser of the test client and the settings it starts with. start3
 * does its preparation off the JavaFX thread: the self-signed certificate, the Chromium directory
 * and switches, and config.properties. It then builds the Browser and its view on the JavaFX
 * thread. There it wires zoom keys and the wheel, load listeners, a plugin filter that refuses
 * every plugin, and a certificate verifier. The mode field, read from config.properties as prod,
 * debug or test, steers certificate checks, SSL handling in checkConnection, debug log cleanup,
 * and which site and start page URLs go to the SessionManager. Zoom state is zoomIndex into a
 * fixed table, applied on each main-frame load.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserCore;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.CertificateVerifier;
import com.teamdev.jxbrowser.chromium.CertificateVerifyParams;
import com.teamdev.jxbrowser.chromium.CertificateVerifyResult;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.NetworkService;
import com.teamdev.jxbrowser.chromium.PluginFilter;
import com.teamdev.jxbrowser.chromium.PluginInfo;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FrameLoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.javafx.BrowserView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserManager {
    static final Logger log = LoggerFactory.getLogger(BrowserManager.class);
    /**
     * True when the os.name property contains "mac" in any case; it selects Command-based zoom
     * shortcuts instead of Control-based ones.
     */
    static final boolean isMac = System.getProperty("os.name").toLowerCase().contains("mac");
    /**
     * Chromium zoom levels, ordered smallest to largest. Index 6 holds 0, the unzoomed level that
     * zoomIndex starts at and the 0 shortcut restores. Steps stop at index 0 and index 15.
     */
    private final static double[] zoomLevels = {-10, -6, -3.75, -2.5, -1.75, -.7, 0, .5, 1, 2.3, 3, 3.8, 5, 6.1, 7.65, 9};
    private Browser browser;
    SessionManager navigator = new SessionManager(this);
    /**
     * Set through setNetConfig. checkConnection and syncProtocol read it, so it must be set before
     * either is called.
     */
    private RequestDispatcher netConfig;
    BrowserView browserView;
    int zoomIndex = 6;
    /**
     * Stays "prod" until configure reads config.properties. Every mode comparison is against
     * lowercase values.
     */
    private String mode = "prod";
    private boolean copyDebugUrl = false;
    /**
     * Self-signed certificate from the bundled keystore. It is null if loading failed, and then
     * the verifier falls back to Chromium's default checks.
     */
    Certificate certificate;

    public final BrowserView getBrowserView() {
        return browserView;
    }

    /**
     * The script first goes through AppEnvironment.buildLockdownScript, so the page runs the
     * wrapped text rather than the raw argument.
     */
    public final void executeScript(String script) {
        browser.executeJavaScript(AppEnvironment.getInstance().buildLockdownScript(script));
    }

    public final void clearCache2() {
        log.info("Clearing browser cache");
        browser.getCacheStorage().clearCache();
    }

    public final void loadUrl(String url) {
        browser.loadURL(url);
    }

    public final void loadHtml(String html) {
        browser.loadHTML(html);
    }

    public final void stop() {
        browser.stop();
    }

    public final void saveUrl(String url) {
        navigator.selectSite(url);
    }

    public final void restoreNavigation() {
        navigator.enableLoading();
    }

    public final void setNetConfig(RequestDispatcher f) {
        netConfig = f;
    }

    /**
     * Keeps the JxBrowser debug.log in debug mode. Otherwise it deletes the file from the
     * JxBrowser directory and silently ignores any failure.
     */
    public final void deleteDebugLog() {
    
    	if(mode.equals("debug")) return;
    	
        try {
            String s = AppEnvironment.getInstance().getJxBrowserPath();
            File f = new File(s + File.separator + "debug.log");
            if(f.exists()) f.delete();
        }catch(Exception f){
        }
    }

    public final String getMode() {
        return mode;
    }

    /**
     * Polls the page up to 240 times, 500 ms apart, which is about two minutes. Each poll calls
     * TestEngine._native.initialize() inside a try/catch, so a missing object yields undefined
     * rather than an error. The first numeric return value counts as success. The calling thread
     * sleeps between tries, and an interrupt only cuts that one sleep short.
     */
    public final boolean validateEngine() {
        int i = 0;
        boolean b = false;
        main: while(i < 240) {
            JSValue value = browser.executeJavaScriptAndReturnValue("try{window.TestEngine._native.initialize()}catch(e){}");
            if(value != null && value.isNumber()) {
                log.debug("Validated engine after {} tries", i);
                b = true;
                break main;
            }

            i++;
            try {
                Thread.sleep(500);
            }catch(InterruptedException f) {
            }
        }
        log.info("Result of validateEngineNative is : {}", b);
        return b;
    }

    /**
     * Runs setup on a new thread in a fixed order. The certificate and all BrowserPreferences are
     * set before BrowserCore.initialize: the directory, the user agent, and the switches,
     * including the debug port added by configure. Only afterwards is the Browser built on the
     * JavaFX thread.
     */
    public final void start3() {
        Runnable r = new Runnable() {

            @Override
            public final void run() {
                loadSelfSignedCertificate();
                configureChromium();
                configure();
                BrowserCore.initialize();
                Platform.runLater(new Runnable() {

                    @Override
                    public final void run() {
                        try {
                            initBrowser();
                        }catch(RuntimeException e) {
                            log.error("JXBrowserException in start of TestNav : {}", e.getMessage());
                        }
                        restoreNavigation();
                        AppController.getInstance().testNav.showWindow();
                    }

                });
            }

        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Must run on the JavaFX thread after BrowserCore.initialize. Creates a heavyweight browser
     * with an emptied cache and drag and drop disabled. It then registers input handlers, load
     * listeners, the plugin filter and the certificate verifier, all working on this manager's
     * shared zoomIndex, navigator and mode.
     */
    protected final void initBrowser() {
        browser = new Browser(BrowserType.HEAVYWEIGHT);
        final BrowserManager manager = this;

        browser.getCacheStorage().clearCache();

        browserView = new BrowserView(browser);
        browserView.setDragAndDropEnabled(false);

        // Handlers are attached in a later JavaFX pulse, to the first child node of the
        // BrowserView, which is the node that receives scroll and key input.
        Platform.runLater(new Runnable() {

            @Override
            public final void run() {
                final Node node = (Node) manager.browserView.getChildren().get(0);
                node.setOnScroll(new EventHandler() {

                    @Override
                    public final void handle(Event t) {
                        ScrollEvent event = (ScrollEvent) t;
                        // On Mac the wheel zooms only with Command held; elsewhere only with
                        // Control. A negative deltaY steps zoomIndex up and a positive one steps
                        // it down, both stopping at the ends of zoomLevels. A deltaY of zero does
                        // nothing.
                        if(isMac || event.isControlDown()) {
                            if(isMac && !event.isMetaDown()) return;
                            if(event.getDeltaY() < 0) {
                                if(manager.zoomIndex != zoomLevels.length - 1) {
                                    manager.zoomIndex++;
                                    manager.applyZoom();
                                }

                            }
                            if(event.getDeltaY() > 0) {
                                if(manager.zoomIndex != 0) {
                                    manager.zoomIndex--;
                                    manager.applyZoom();
                                }

                            }
                        }
                    }

                });

                node.setOnKeyPressed(new EventHandler() {
                    private int count = 0;

                    @Override
                    public final void handle(Event t1) {
                        KeyEvent evt = (KeyEvent) t1;
                        // Non-Mac shortcuts need Control. 0 resets to index 6, plus or equals
                        // steps up, and minus, underscore or keypad subtract steps down. Shift+Z
                        // clears the saved site through the navigator.
                        if(!isMac) {
                            KeyCode code = evt.getCode();
                            if(!evt.isControlDown()) return;
                            if(code.equals(KeyCode.NUMPAD0) || code.equals(KeyCode.DIGIT0)) {
                                if(manager.zoomIndex != 6) {
                                    manager.zoomIndex = 6;
                                    manager.applyZoom();
                                }
                                return;
                            }
                            if(code.equals(KeyCode.ADD) || code.equals(KeyCode.EQUALS)) {
                                if(manager.zoomIndex != zoomLevels.length - 1) {
                                    manager.zoomIndex++;
                                    manager.applyZoom();
                                }

                                return;
                            }
                            if(code.equals(KeyCode.MINUS) || code.equals(KeyCode.UNDERSCORE) || code.equals(KeyCode.SUBTRACT)) {
                                if(manager.zoomIndex != 0) {
                                    manager.zoomIndex--;
                                    manager.applyZoom();
                                }
                                return;
                            }
                            if(evt.isShiftDown() && code.equals(KeyCode.Z)) {
                                manager.navigator.clearSavedSite();
                                return;
                            }
                            return;
                        }
                        // Both getCharacter and getText are compared, so a match in either field
                        // triggers the Mac shortcut.
                        String character = evt.getCharacter();
                        String text = evt.getText();
                        if(evt.isMetaDown()) {
                            //handle mac zero
                            if(character.equals("0") || text.equals("0")) {
                                if(manager.zoomIndex != 6) {
                                    manager.zoomIndex = 6;
                                    manager.applyZoom();
                                }
                                return;
                            }
                            //handle mac +
                            if(character.equals("=") || character.equals("+") || text.equals("=") || text.equals("+")) {
                                if(manager.zoomIndex != zoomLevels.length - 1) {
                                    manager.zoomIndex++;
                                    manager.applyZoom();
                                }
                                return;
                            }
                            //handle mac -
                            if(character.equals("-") || text.equals("-")) {
                                // Only every other Command+minus press acts. With count 0 it steps
                                // down; with count 1 it falls through to the final return and does
                                // nothing; with count 2 it steps down again, and so on.
                                if(count++ % 2 == 0) {
                                    if(manager.zoomIndex != 0) {
                                        manager.zoomIndex--;
                                        manager.applyZoom();
                                    }
                                    return;
                                }
                            }
                            else if(evt.isShiftDown() && (character.equalsIgnoreCase("z") || text.equalsIgnoreCase("z"))) {
                                manager.navigator.clearSavedSite();
                                return;
                            }
                            return;
                        }
                    }

                });
            }

        });
        manager.browser.addLoadListener(new LoadAdapter() {

            @Override
            public final void onFinishLoadingFrame(FinishLoadingEvent event) {
                // Only main-frame loads reapply the current zoom, focus the view and let the
                // navigator continue its asynchronous loading; subframe completions are ignored.
                if(event.isMainFrame()) {
                    manager.applyZoom();
                    manager.focusBrowser();
                    manager.navigator.loadAsync();
                }
            }

            @Override
            public final void onFailLoadingFrame(FailLoadingEvent event) {
                // Any failed frame, main or not, is logged and reported to the navigator as a
                // connection error for the current site type.
                log.error("Could not reach {} during load", ((FailLoadingEvent) event).getValidatedURL());
                manager.navigator.showConnectionError(((FailLoadingEvent) event).getValidatedURL(), manager.navigator.getSiteType());
            }

        });
        // Every plugin is refused, and each one is logged by name and description as it is
        // checked.
        manager.browser.getPluginManager().setPluginFilter(new PluginFilter() {

            @Override
            public final boolean isPluginAllowed(PluginInfo pluginInfo) {
                log.info("disabling plugin: " + pluginInfo.getName() + " (" + pluginInfo.getDescription() + ")");
                return false;
            }

        });

        NetworkService n = manager.browser.getContext().getNetworkService();
        n.setCertificateVerifier(new CertificateVerifier() {

            @Override
            public final CertificateVerifyResult verify(CertificateVerifyParams params) {

                // Debug mode accepts every certificate. Otherwise only an exact match with the
                // bundled self-signed certificate is forced to OK, and anything else is left to
                // Chromium's default verification.
                if(manager.mode.equals("debug")) {
                    return CertificateVerifyResult.OK;
                }
                if(manager.certificate != null) {
                    boolean b = params.getCertificate().getX509Certificate().equals(manager.certificate);
                    if(b) return CertificateVerifyResult.OK;
                }

                return CertificateVerifyResult.DEFAULT;
            }

        });

        // In debug mode the remote debugging URL is logged. When debugurltoclipboard was true, it
        // is also placed on the system clipboard from the JavaFX thread.
        if(mode.equals("debug")) {
            final String remoteDebuggingURL = manager.browser.getRemoteDebuggingURL();
            log.debug("Remote debugging url: " + remoteDebuggingURL);

            if(copyDebugUrl) Platform.runLater(new Runnable() {

                @Override
                public final void run() {
                    // Copy the URL to clipboard.
                    final Clipboard clipboard = Clipboard.getSystemClipboard();
                    final ClipboardContent content = new ClipboardContent();
                    content.putString(remoteDebuggingURL);
                    clipboard.setContent(content);
                }

            });

        }

    }

    /**
     * Reads config.properties and sets mode, the debug-only options, the site URL and the start
     * page URL. start3 calls it before BrowserCore.initialize, so the debug port switch added here
     * still takes effect.
     */
    protected final void configure() {
        //load config properties
        Properties p = loadConfigProperties();
        mode = p.getProperty("mode", "prod").toLowerCase(Locale.getDefault());

        if(mode.equals("debug")) {
            if(mode.equals("debug")) addChromiumSwitch("--remote-debugging-port=9222");

            // debugurltoclipboard is matched ignoring case, while enableconsolelog must be exactly
            // lowercase "true".
            String s = p.getProperty("debugurltoclipboard");
            if(s != null && s.equalsIgnoreCase("true")) copyDebugUrl = true;
            s = p.getProperty("jxdebuglevel");
            if(s != null) {
                log.info("JX logging level set to {}", s);
                LogManager.setLogLevel(s);
            }
            s = p.getProperty("enableconsolelog", "false");
            if(s.equals("true")) LogManager.addConsoleAppender();

            // blockports is a comma list such as "8080, 9000". Each entry gets its own PortBlocker
            // thread, which trims the spaces.
            s = p.getProperty("blockports", "");
            if(!s.isEmpty()) {
                log.info("Port blocking enabled via configuration");
                final String[] ss = s.split(",");
                new Thread(new Runnable() {

                    @Override
                    public final void run() {
                        for(String port : ss) new Thread(new PortBlocker(this, port)).start();
                    }

                }).start();
            }
        }

        // Outside test mode the EMBEDDED_URL launch parameter comes first. Without it, debug mode
        // with tn8urlmode=custom uses tn8url, and every other case falls back to the site saved by
        // the navigator.
        if(!mode.equals("test")) {
            String siteUrl = AppController.getInstance().testNav.getLaunchParam("EMBEDDED_URL");
            if(siteUrl == null) {
                if(mode.equals("debug")) {
                    if(p.getProperty("tn8urlmode", "default").toLowerCase(Locale.getDefault()).equals("custom")) {
                        siteUrl = p.getProperty("tn8url", null);
                        navigator.applySiteUrl(siteUrl);
                        if(siteUrl != null) {
                            log.info("Using debug configured testnav url");
                            if(siteUrl.endsWith("/")) siteUrl = siteUrl.substring(0, siteUrl.length() - 1);
                            else siteUrl += "/client/index.html";
                        }
                    }else siteUrl = navigator.readSavedSite();
                }else siteUrl = navigator.readSavedSite();
            }
            // This call applies the final URL, replacing the raw tn8url value applied above.
            navigator.applySiteUrl(siteUrl);
        }

        // The start page is the production default, a custom appstartpageurl in debug mode, or the
        // fixed test address in test mode.
        String appStartPageUrl = "https://home.assessment.example/";
        if(mode.equals("debug")) {
            if(p.getProperty("appstartpageurlmode", "default").toLowerCase(Locale.getDefault()).equals("custom")) {
                appStartPageUrl = p.getProperty("appstartpageurl", null);
                if(appStartPageUrl != null) {
                    if(appStartPageUrl.endsWith("/")) appStartPageUrl = appStartPageUrl.substring(0, appStartPageUrl.length() - 1);
                    appStartPageUrl += "/index.html";
                    log.info("Using debug configured start page url");
                }
            }
        }else if(mode.equals("test")) {
            appStartPageUrl = "https://test.home.assessment.example/";
            log.info("Using test start page url");
        }
        // In debug custom mode with no appstartpageurl the value is null here, which restores the
        // production default.
        if(appStartPageUrl == null) appStartPageUrl = "https://home.assessment.example/";
        navigator.setTestNavUrl(appStartPageUrl);

        if(!mode.equals("prod")) log.info("Running application in {} mode", mode);
    }

    /**
     * Uses the JxBrowser path from AppEnvironment as the Chromium directory when it is non-null.
     * It then sets the user agent and adds the accessibility and no-overscroll-navigation
     * switches.
     */
    protected final void configureChromium() {
        String s = AppEnvironment.getInstance().getJxBrowserPath();
        if(s != null) BrowserPreferences.setChromiumDir(s);
        log.info("Loading Chromium from : {}", BrowserPreferences.getChromiumDir());

        BrowserPreferences.setUserAgent(AppEnvironment.getInstance().getUserAgent());
        log.info("User agent set to {}", AppEnvironment.getInstance().getUserAgent());

        addChromiumSwitch("--force-renderer-accessibility");
        addChromiumSwitch("--overscroll-history-navigation=0");
    }

    /**
     * Returns a Properties object that is never null. It is empty when config.properties is absent
     * from the vendor directory. When reading fails, the error is logged and the object is
     * returned as loaded so far. The stream is closed in every case.
     */
    private static Properties loadConfigProperties() {
        InputStream in = null;
        Properties p = null;
        try {
            p = new Properties();
            File f = new File(AppEnvironment.getInstance().getVendorDir(), "config.properties");
            if(f.exists()) {
                in = new FileInputStream(f);
                p.load(in);
            }
        }catch(Exception e) {
            log.error("Unable to read config.properties file : {}", e.getMessage());
        }finally {
            try {
                if(in != null) in.close();
            }catch(IOException e) {
            }
        }
        return p;
    }

    /**
     * Tries up to three GET requests through the proxy that NetUtils picks for the URL, ignoring
     * SSL errors in debug mode. The first 200 returns true and, if the proxy is not NO_PROXY,
     * stores it in netConfig. Three non-200 responses or a malformed URL return false.
     */
    public final boolean checkConnection(String url, int val) throws JxBrowserException {
        boolean b;
        try {
            Proxy p = NetUtils.getProxyForUrl(url);
            log.debug("Performing connection check against {}, using proxy {}", url, p);
            for(int i = 0; i < 3; i++) {
                CachedResource response;
                if(mode.equals("debug")) {
                    response = netConfig.getHttpClient().getIgnoringSsl(new URL(url), p);
                }else {
                    response = netConfig.getHttpClient().get(new URL(url), p);
                }

                if(response.getStatusCode() == 200) {
                    b = true;
                    //remember the proxy that worked
                    if(!p.equals(Proxy.NO_PROXY)) netConfig.applyProxy(p);
                    return b;
                }
            }
        }catch(MalformedURLException n) {
            log.error("Bad url given in connection check : {}", url);
        }
        return false;
    }

    /**
     * Sets the browser zoom to the table entry at zoomIndex; callers keep zoomIndex between 0 and
     * 15.
     */
    final void applyZoom() {
        browser.setZoomLevel(zoomLevels[zoomIndex]);
    }

    /**
     * true enters full screen and false exits it; both are queued on the JavaFX thread.
     */
    public final void setSecurity(boolean b) {
        if(b) {
            Platform.runLater(new Runnable() {

                @Override
                public final void run() {
                    AppController.getInstance().testNav.enterFullScreen();
                }

            });
        }else {
            Platform.runLater(new Runnable() {

                @Override
                public final void run() {
                    AppController.getInstance().testNav.exitFullScreen();
                }

            });
        }
    }

    /**
     * Focus is requested through Platform.runLater, so this can be called from any thread, such as
     * the load listener.
     */
    public final void focusBrowser() {
        Platform.runLater(new Runnable() {

            @Override
            public final void run() {
                browserView.requestFocus();
            }

        });
    }

    /**
     * Appends to the current switch list and writes the whole list back, so a switch added twice
     * appears twice.
     */
    private static void addChromiumSwitch(String s2) {
        List s = BrowserPreferences.getChromiumSwitches();
        s.add(s2);
        String[] s1 = new String[s.size()];
        s.toArray(s1);
        BrowserPreferences.setChromiumSwitches(s1);
    }

    public final void syncProtocol() {
        String s = navigator.readSavedSite();
        String s1 = null;
        if(netConfig.isSecureMode()) {
            if(s.startsWith("https:")) s1 = s.replace("https:", "http:");
        }else {
            if(s.startsWith("http:")) s1 = s.replace("http:", "https:");
        }
        if(s1 != null) {
            log.debug("Protocol mismatch between saved customer and current customer, updating saved customer");
            navigator.saveSite(s1);
        }
    }

    /**
     * Loads the bundled JKS keystore from the classpath and keeps the certificate under alias
     * selfsigned. Any error is logged, and the field stays unchanged.
     */
    private void loadSelfSignedCertificate() {
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(getClass().getResourceAsStream("/META-INF/keystore.jks"), "localhost".toCharArray());
            certificate = keyStore.getCertificate("selfsigned");
        }catch(Exception e) {
            log.error("Error when getting self signed cert", e);
        }
    }

}
