/*
 * A process-wide singleton that connects the local command server, the embedded browser and the
 * native window bridge, and runs the lockdown sequence. init must run first to build the cache
 * tiers and the CommandDispatcher. start2 then creates the browser and the native bridge, and many
 * other methods delegate to those. enableLockdown goes full screen, covers each non-primary screen
 * with a blocking stage and locks through the native bridge, polling flags with short sleeps
 * between steps; stopLockdown reverses those steps. The blocking stages and the
 * secondaryScreensBlocked flag are shared with ScreenMonitor, and stages are created and closed on
 * the JavaFX application thread through Platform.runLater.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.melvivik.testnav.model.AudioState;
import com.melvivik.testnav.natives.NativeWindowInfo;
import com.melvivik.testnav.natives.NativeProvider;
import com.melvivik.testnav.natives.NativeWindowManager;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppContext {

    /**
     * Package-private so ScreenMonitor can log through it.
     */
    static final Logger logger = LoggerFactory.getLogger(AppContext.class);
    /**
     * Listening port handed to HttpServerManager in init.
     */
    private static final Integer port = 9444;

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
     * context.
     */
    private static AppContext instance = new AppContext();
    private Integer maxCacheEntries = Integer.MAX_VALUE;
    private Integer maxCacheBytes = 134217728;
    private TestNavBrowser browserManager;
    private NativeWindowManager nativeBridge;
    private CommandDispatcher server;
    public TestNav testNav;
    /**
     * Set to true only after nativeBridge.lock returns without throwing; navigate and
     * releaseSecurity act only while it is true.
     */
    private boolean securityEnabled = false;
    /**
     * Written on the JavaFX thread, but polled by the wait methods and by ScreenMonitor's loop on
     * other threads; it becomes true only after every blocking stage has been created.
     */
    boolean secondaryScreensBlocked = false;
    /**
     * Holds the Stage objects covering non-primary screens; blockScreen adds to it,
     * unblockSecondaryDisplays empties it, and ScreenMonitor reads it.
     */
    Set blockingStages = new HashSet();
    private Thread screenMonitorThread = null;

    /**
     * Loop condition for the clipboard settings thread; stopLockdown clears it and also interrupts
     * the thread.
     */
    private boolean clipboardMonitoring = false;
    private Thread clipboardThread = null;
    /**
     * Last roaming and history flags sent to the page; each stays null until the first non-empty
     * feature flag map arrives.
     */
    private Boolean roamingEnabled = null;
    private Boolean historyEnabled = null;

    /**
     * Holds the result of waitForLock, and can also be set from outside through
     * setAssessmentLocked; navigate and stopLockdown reset it to false.
     */
    private Boolean assessmentLocked = false;
    /**
     * Only when this is true, and the Mac version is supported, does waitForLock actually wait for
     * a lock.
     */
    private boolean macAssessmentMode = false;
    /**
     * Replaced as a whole by setBlocklist; entries are compared with process names ignoring case.
     */
    private List<String> blocklist = new ArrayList<>();
    /**
     * Volatile so that a write from one thread is visible to readers on other threads.
     */
    private volatile boolean takingScreenshot = false;

    private AppContext() {
    }

    public static AppContext getInstance() {
        return instance;
    }

    public final void init(TestNav app) {
        testNav = app;

        File cacheLocation;

        // Only an exception from getting or creating the path triggers the fallback; mkdirs
        // returning false, for example when the directory already exists, keeps the configured
        // path.
        try {
            String cachePath = RuntimeEnvironment.getInstance().getCachePath();
            cacheLocation = new File(cachePath);
            cacheLocation.mkdirs();
        } catch(Exception e) {
            // Something went wrong, fall back to the default application directory
            cacheLocation = RuntimeEnvironment.getInstance().getPearsonDir();
        }

        // The disk and memory tiers are combined into one TieredCache, and that same cache object
        // goes both to OkHttpFetcher and to the dispatcher.
        var diskCache = new DiskCacheStore(cacheLocation, maxCacheEntries);
        var memoryCache = new MemoryCacheStore(maxCacheBytes);
        var cache = new TieredCache(diskCache, memoryCache);
        var cachingHandler = new OkHttpFetcher(cache);
        var sessionHandler = new TextEncryptor();
        var listener = new MessageRouter();
        var proxyHandler = new SrfServiceImpl();
        // HTTPS server configuration for the port above, using a keystore read from the classpath
        // and the host name localhost.
        var serverConfig = new HttpServerManager(port, "/META-INF/keystore.jks", "localhost");
        var errorHandler = new RequestProcessor();
        var contentHandler = new ServerConfig();
        contentHandler.setBaseUrl("");

        server = CommandDispatcher.create(cache, sessionHandler, proxyHandler, cachingHandler, serverConfig,
                listener, errorHandler, contentHandler, 2, 2);
    }

    /**
     * Returns null until init has run.
     */
    public final RequestDispatcher getServer() {
        return server;
    }

    /**
     * Closes every blocking stage on the JavaFX thread and returns before that work is done;
     * callers poll secondaryScreensBlocked to learn when it has finished.
     */
    private void unblockSecondaryDisplays() {
        Platform.runLater(
            new Runnable() {
                public final void run() {
                    try {
                        logger.info("Unblocking secondary displays");
                        Iterator iterator = AppContext.this.blockingStages.iterator();

                        while(iterator.hasNext()) {
                            Object blockingStage = iterator.next();
                            Stage stage = (Stage)blockingStage;

                            try {
                                // A failure to leave full screen is only logged, so close is still
                                // attempted for that stage.
                                stage.setFullScreen(false);
                            } catch (Exception e) {
                                logger.info("failed in fullscreen {}", e.getMessage());
                            }

                            stage.close();
                        }
                    } catch(Exception e) {
                        logger.error("Error while unblocking secondary displays : {}", e.getMessage());
                    }

                    // The set is cleared and the flag reset even when closing failed, so
                    // waitForSecondaryScreensUnblocked always sees the work complete.
                    AppContext.this.blockingStages.clear();
                    AppContext.this.secondaryScreensBlocked = false;

                    // The flag is already false at this point, so once the interrupt wakes
                    // ScreenMonitor its loop does not continue.
                    if (AppContext.this.screenMonitorThread != null) {
                        AppContext.this.screenMonitorThread.interrupt();
                    }
                }

            }
        );
    }

    /**
     * Needs init to have run first, because the dispatcher built there is handed to the browser as
     * its host.
     */
    public final void start2() {
        nativeBridge = new NativeWindowManager();

        browserManager = new TestNavBrowser();
        browserManager.setHost(server);

        try {
            nativeBridge.initialize();
            browserManager.initializeAsync();
        } catch (AppFailure p) {
            new PageLoader().showErrorDialog("3099", Messages.getMessage(Messages.MessageKey.fatalnativeerror));
            logger.error("JXBrowserException in start of TestNav : {}", p.getMessage());
        }
    }

    public final BrowserView getBrowserView() {
        return browserManager.getBrowserView();
    }

    public final void navigate(String str) {
        // Runs the script only while the lock is held, and clears assessmentLocked first.
        if (securityEnabled) {
            assessmentLocked = false;
            browserManager.executeJs(str);
        }
    }

    /**
     * Serializes the map to JSON with Gson and passes it to the page; the clipboard monitor thread
     * uses this to push feature flags.
     */
    public final void sendSettings(Map map) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(map);
        browserManager.executeJsWrapped(jsonString);
    }

    public final void clearCache() {
        try {
            browserManager.clearCache();
        } catch(Throwable e) {
            logger.error("Error while clearing cache", e);
        }
    }

    /**
     * Polls every 100 ms for at most 100 rounds, about 10 seconds. An interrupt is logged and
     * polling continues. The method returns the flag as it stands at the end.
     */
    private boolean waitForSecondaryScreensBlocked() {
        int max = 100;

        int count;
        for(count = 0; !secondaryScreensBlocked && count < 100 && count <= max; ++count) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                logger.error("InterruptedException in waitForBlockingSecondaryScreens : {}", e.getMessage());
            }
        }

        return secondaryScreensBlocked;
    }

    /**
     * Same polling as above, but it waits for the flag to drop, so a false result means the
     * screens were released within about 10 seconds.
     */
    private boolean waitForSecondaryScreensUnblocked() {
        int max = 100;

        int count;
        for(count = 0; secondaryScreensBlocked && count < 100 && count <= max; ++count) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                logger.error("InterruptedException in waitForBlockingSecondaryScreens : {}", e.getMessage());
            }
        }

        return secondaryScreensBlocked;
    }

    /**
     * Polls every 100 ms for at most 450 rounds, so it gives up after about 45 seconds.
     */
    private boolean waitForFullScreen() {
        int max = 450;

        int count;
        for(count = 0; !testNav.isFullScreen() && count < 450 && count <= max; ++count) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                logger.error("InterruptedException in waitForFullScreen : {}", e.getMessage());
            }
        }

        return testNav.isFullScreen();
    }

    /**
     * Returns the current full-screen state, so false means leaving full screen succeeded.
     */
    private boolean waitForExitFullScreen() {
        int max = 450;

        int count;
        for(count = 0; testNav.isFullScreen() && count < 450 && count <= max; ++count) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                logger.error("InterruptedException in waitForFullScreen : {}", e.getMessage());
            }
        }

        return testNav.isFullScreen();
    }

    private boolean waitForLock() {
        int max;

        int count;
        // Outside Mac assessment mode, or on an unsupported Mac version, the lock is treated as
        // done at once; otherwise it waits up to about 45 seconds for setAssessmentLocked to
        // report it.
        if (this.macAssessmentMode && TestNavBrowser.isMacVersionSupported()) {
            max = 450;

            for(count = 0; !this.assessmentLocked && count < 450 && count <= max; ++count) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    logger.error("InterruptedException in waitForLock : {}", e.getMessage());
                }
            }

            return this.assessmentLocked;
        } else {
            return true;
        }
    }

    public final NativeWindowInfo[] getNativeWindows() {
        return nativeBridge.getWindowInfos();
    }

    /**
     * The sequence is: start clipboard flag monitoring, go full screen, block secondary screens,
     * lock through the native bridge, wait for the lock, then realign the blocking stages. Each
     * failing step throws AppFailure with its own code.
     */
    public final void enableLockdown() throws AppFailure {
        boolean secondaryScreenOk = false;
        securityEnabled = false;

        // The clipboard monitor is started only when the native bridge is already initialized.
        if(nativeBridge.isInitialized()) {
            clipboardMonitoring = true;
            clipboardThread = new Thread(new Runnable() {
                public final void run() {
                    try {
                        logger.info("Starting cloud clipboard settings monitoring");
                        boolean secondTime = false;

                        // Reads the native feature flags every 10 seconds until
                        // clipboardMonitoring is cleared or the thread is interrupted.
                        while(clipboardMonitoring) {
                            Map featureFlags = nativeBridge.getFeatureFlags();
                            if (!featureFlags.isEmpty()) {
                                // The first non-empty map sets the starting values.
                                if (roamingEnabled == null) {
                                    roamingEnabled = (Boolean)featureFlags.get("isRoamingEnabled");
                                }

                                if (historyEnabled == null) {
                                    historyEnabled = (Boolean)featureFlags.get("isHistoryEnabled");
                                }

                                // Sends on the first non-empty pass, and after that only when a
                                // flag differs from the last value sent. For example, if roaming
                                // was sent as true and now reads false, the map is sent again and
                                // false is stored. A missing key makes the cast value null, and
                                // calling equals on it throws, which ends monitoring through the
                                // generic catch.
                                if (!secondTime || roamingEnabled != null && !((Boolean)featureFlags.get("isRoamingEnabled")).equals(roamingEnabled) || historyEnabled != null && !((Boolean)featureFlags.get("isHistoryEnabled")).equals(historyEnabled)) {
                                    sendSettings(featureFlags);
                                    secondTime = true;
                                    roamingEnabled = (Boolean)featureFlags.get("isRoamingEnabled");
                                    historyEnabled = (Boolean)featureFlags.get("isHistoryEnabled");
                                }
                            }

                            Thread.sleep(10000L);
                        }
                    } catch (InterruptedException e) {
                        // monitoring ends when the thread is interrupted
                    } catch (UnsatisfiedLinkError e) {
                        logger.error("Error while monitoring clipboard settings", e);
                    }catch (Exception e) {
                        logger.error("Exception while monitoring clipboard settings", e);
                    }
                }
            });
            clipboardThread.start();
        }

        // Asks the browser for full-screen mode, then waits up to about 45 seconds for it to take
        // effect.
        browserManager.setWindowMode(true);

        boolean fullScreenOk;
        if (fullScreenOk = waitForFullScreen()) {
            // In ANPD mode no screens are blocked, and that step counts as successful.
            if (!browserManager.isAnpdMode()) {
                // When screens are already blocked, no new stages are created and the wait below
                // returns at once.
                if (!secondaryScreensBlocked) {
                    final AppContext app = this;
                    Platform.runLater(new Runnable() {
                        public final void run() {
                            ObservableList screens = Screen.getScreens();
                            if (screens.size() > 1) {
                                logger.info("Blocking secondary displays");
                            }

                            Iterator iterator = screens.iterator();

                            while(iterator.hasNext()) {
                                Object o = iterator.next();
                                Screen screen = (Screen)o;
                                if (!Screen.getPrimary().equals(screen)) {
                                    app.blockScreen(screen);
                                }
                            }

                            // The flag is set only after a stage exists for each non-primary
                            // screen, so the waiter below never sees a partial set; the screen
                            // monitor starts from here.
                            AppContext.this.secondaryScreensBlocked = true;
                            AppContext.this.screenMonitorThread = new Thread(new ScreenMonitor(AppContext.this));
                            AppContext.this.screenMonitorThread.start();
                        }
                    });
                }

                // Waits up to about 10 seconds for the JavaFX task above to finish.
                secondaryScreenOk = waitForSecondaryScreensBlocked();
            } else {
                secondaryScreenOk = true;
            }

            if (secondaryScreenOk) {
                try {
                    nativeBridge.initialize();
                    // On Mac there is an extra 2-second pause between initializing the bridge and
                    // locking.
                    if (RuntimeEnvironment.isMac()) {
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                        }
                    }

                    nativeBridge.lock();
                    securityEnabled = true;
                } catch (AppFailure p) {
                    logger.error("Error while enabling security : {}", p.getMessage());
                    // A lock failure is logged and rethrown, leaving securityEnabled false.
                    throw p;
                }

                assessmentLocked = waitForLock();
                // If the lock is not confirmed, window mode and the blocking screens are rolled
                // back before error 4444 is thrown.
                if (!assessmentLocked) {
                    browserManager.setWindowMode(false);
                    unblockSecondaryDisplays();
                    throw new AppFailure(4444, "Unable to lock device");
                }

                // After locking, each stage is moved and resized to match the screen under its
                // centre point. For example, a stage at (1920, 0) sized 1280x720 has its centre at
                // (2560, 360); if the screen there has bounds (1920, 0, 2560, 1440), the stage is
                // resized to 2560x1440.
                Platform.runLater(new Runnable() {
                    public void run() {
                        try {
                            logger.info("resizing secondary displays");
                            for (Object o : AppContext.this.blockingStages) {
                                Stage stage = (Stage)o;
                                // get(0) throws when the centre lies on no screen; the catch below
                                // then logs the error and skips any remaining stages.
                                Screen currentScreen = (Screen)Screen.getScreensForRectangle(stage.getX() + stage.getWidth() / 2.0D, stage.getY() + stage.getHeight() / 2.0D, 1.0D, 1.0D).get(0);
                                if (stage.getWidth() == currentScreen.getBounds().getWidth() && stage.getHeight() == currentScreen.getBounds().getHeight() && stage.getX() == currentScreen.getBounds().getMinX() && stage.getY() == currentScreen.getBounds().getMinY()) {
                                    continue;
                                }

                                AppContext.logger.debug("Relocating secondary blocking screen from {}, {} to {}, {} and resizing from {}, {} to {}, {}", stage.getX(), stage.getY(), currentScreen.getBounds().getMinX(), currentScreen.getBounds().getMinY(), stage.getWidth(), stage.getHeight(), currentScreen.getBounds().getWidth(), currentScreen.getBounds().getHeight());
                                stage.setResizable(true);
                                stage.setX(currentScreen.getBounds().getMinX());
                                stage.setY(currentScreen.getBounds().getMinY());
                                stage.setWidth(currentScreen.getBounds().getWidth());
                                stage.setHeight(currentScreen.getBounds().getHeight());
                                stage.setResizable(false);
                            }
                        } catch (Exception e) {
                            logger.error("Error while resizing secondary displays : {}", e.getMessage());
                        }
                    }
                });
            }
        }

        // The full-screen failure is checked first: if full screen failed, secondaryScreenOk is
        // still false, but code 1111 is the one reported.
        if (!fullScreenOk)
            throw new AppFailure(1111, "Unable to go full screen");
        if (!secondaryScreenOk)
            throw new AppFailure(2222, "Unable to block secondary displays");

    }

    /**
     * Reverses enableLockdown step by step. It returns false only on Linux with a non-negative
     * errorCode, after posting a response to the listener; in every other case it returns true.
     */
    public final boolean stopLockdown(int errorCode, boolean filter) throws AppFailure {
        clipboardMonitoring = false;
        if (clipboardThread != null) {
            logger.info("Stopping cloud clipboard settings monitoring");
            clipboardThread.interrupt();
        }

        securityEnabled = false;
        // Unblocking is asynchronous, so the next line polls until the JavaFX task has cleared the
        // flag.
        unblockSecondaryDisplays();
        waitForSecondaryScreensUnblocked();
        browserManager.setWindowMode(false);
        waitForExitFullScreen();
        assessmentLocked = false;
        securityEnabled = false;
        // When filter is true, the native bridge state is kept rather than reset.
        if (!filter) {
            nativeBridge.resetState();
        }

        // On Mac the method pauses for 3 seconds before returning.
        if (RuntimeEnvironment.isMac()) {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {

            }
        }

        if (RuntimeEnvironment.isLinux() && errorCode >= 0) {
            ((ResponseListener) instance.server.getListener()).onResponse(new AgentResult(true, errorCode, "{\"success\":\"yes\",\"lock\":0}"));
            return false;
        } else {
            return true;
        }
    }

    public final void releaseSecurity() throws AppFailure {
        // Releases the native lock only while security is marked as enabled.
        if (securityEnabled) {
            nativeBridge.release();
        }
    }

    public final void setLaunchArgs(String[] names) throws AppFailure {
        // The bridge is initialized before the names are handed to it.
        nativeBridge.initialize();
        nativeBridge.setSearchNames(names);
    }

    public final int getProcessId() throws AppFailure {
        return nativeBridge.matchMask();
    }

    public final boolean checkArgs(String[] names) throws AppFailure {
        nativeBridge.initialize();
        return nativeBridge.matchWindow(names);
    }

    public final String getNativeInfo() {
        return nativeBridge.currentWindowName();
    }

    public final boolean isNativeReady() {
        return nativeBridge.isAssessmentPending();
    }

    public final boolean isSupported() {
        return nativeBridge.isAvailable();
    }

    public final void releaseSecurityFlag() {
        securityEnabled = false;
    }

    public final String getUrls() {
        if (!server.getEnvironment().isTestingMode()) {
            server.getEnvironment().isLockdownEnabled();
        }

        Gson gson = new Gson();
        // Returns a JSON object with localUrl and secureLocalUrl taken from the dispatcher.
        Map map = new HashMap();
        map.put("localUrl", server.getBaseUrl());
        map.put("secureLocalUrl", server.getSecureBaseUrl());
        return gson.toJson(map);
    }

    public final void setMessage(String url) {
        browserManager.setUrl(url);
    }

    public final void reload() {
        browserManager.reset();
    }

    public final void closeWindow() {
        browserManager.deleteDebugLog();
    }

    public final boolean isDebugMode() {
        return "debug".equals(browserManager.getMode());
    }

    public final boolean isFullyLoaded() {
        return browserManager.isCloseAppJsEnabled();
    }

    public final void runStartupTasks() {
        // Runs the protocol sync on a new thread, so the caller does not wait for it.
        Thread t = new Thread(new Runnable() {
            public final void run() {
                browserManager.syncSavedCustomerProtocol();
            }
        });
        t.start();
    }

    public final String getNativeVersion() {
        return nativeBridge.getCachedWindowTitle();
    }

    public final void enableKiosk() {
        browserManager.resetZoom();
    }

    public final void disableKiosk() {
        browserManager.zoomIn();
    }

    public final void resetKiosk() {
        browserManager.zoomOut();
    }

    public final double getScaleX() {
        return browserManager.getZoomValue();
    }

    public final double getScaleY() {
        return browserManager.getZoomFactor();
    }

    public final boolean isMacAssessmentMode() {
        return this.macAssessmentMode;
    }

    public final void setMacAssessmentMode(boolean enabled) {
        logger.info("Setting Mac Assessment Mode to {}", (new StringBuilder()).append("").append(enabled ? "enabled" : "disabled").toString());
        this.macAssessmentMode = enabled;
    }

    public final void setAssessmentLocked(Boolean locked) {
        // Only a change from true to false stops the lockdown. It passes -1, so the Linux response
        // branch is skipped, and filter true, so native state is kept. Because !locked unboxes the
        // argument, locked must not be null while assessmentLocked is true.
        if (this.assessmentLocked && !locked) {
            try {
                stopLockdown(-1, true);
            } catch (AppFailure e) {
                logger.warn("Error while trying to unlock after AAC failed", e);
            }

            browserManager.executeJs("Automatic Assessment Mode");
        }

        this.assessmentLocked = locked;
    }

    // Covers a non-primary screen with an undecorated window that swallows mouse input
    void blockScreen(Screen screen) {
        logger.debug("blocking non primary screen : {} with bounds : {}", screen, screen.getBounds());
        Image image = null;

        try {
            // A missing resource gives a null stream, which the Image constructor rejects with
            // NullPointerException; that is caught, and the screen is then covered by an empty
            // pane.
            image = new Image(getClass().getClassLoader().getResourceAsStream("internalpages/splash/logo_hdpi.png"));
        } catch (NullPointerException ne) {
            logger.warn("Unable to load image for blocking secondary display, no image will be used");
        }

        BorderPane borderPane;
        if (image != null) {
            ImageView imageView = new ImageView();
            imageView.setImage(image);
            borderPane = new BorderPane(imageView);
        } else {
            borderPane = new BorderPane();
        }

        // Clicks and drags on the blocking pane are consumed, so they go no further.
        borderPane.setOnMouseClicked(new EventHandler() {
            public void handle(Event e) {
                ((MouseEvent)e).consume();
            }
        });
        borderPane.setOnMouseDragged(new EventHandler() {
            public void handle(Event e) {
                ((MouseEvent)e).consume();
            }
        });
        Scene scene = new Scene(borderPane);
        Stage stage = new Stage();
        stage.setScene(scene);

        // Once the stage is shown, focus is handed back to the browser so the blocking window does
        // not keep it.
        stage.setOnShown((e) -> {
            browserManager.focusBrowser();
        });

        // Full screen shows no exit hint, and the exit combination needs that key together with
        // Alt, Ctrl, Shift and Meta at once.
        stage.setFullScreenExitHint("");
        stage.setFullScreenExitKeyCombination(new KeyCodeCombination(KeyCode.JAPANESE_HIRAGANA, new KeyCombination.Modifier[]{KeyCombination.ALT_DOWN, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN, KeyCombination.META_DOWN}));

        stage.setX(screen.getBounds().getMinX());
        stage.setY(screen.getBounds().getMinY());
        stage.setWidth(screen.getBounds().getWidth());
        stage.setHeight(screen.getBounds().getHeight());
        // The stage is added to the set before it is shown, so unblocking closes it even if
        // showing fails.
        blockingStages.add(stage);
        // The style must be set before show, because JavaFX throws IllegalStateException if
        // initStyle is called on a stage that is already showing.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.show();
        // Resizing is disabled only after sizing; the realignment step in enableLockdown turns it
        // back on for its own changes.
        stage.setResizable(false);
    }

    /**
     * The platform provider behind the native bridge, for the services the bridge does not pass on.
     */
    private static NativeProvider provider() {
        return (NativeProvider) NativeClassLoader.getProvider();
    }

    public final boolean isFullScreenState() {
        try {
            // Returns false, rather than throwing, when the provider cannot report the state.
            return provider().isAppFullscreen();
        } catch (AppFailure e) {
            logger.error("Unable to check full screen state : {}", e.getMessage());
            return false;
        }
    }

    public final void loadStartPage() throws AppFailure {
        browserManager.startSession();
    }

    /**
     * The process owning the active window, as the native bridge reports it (jx_getForegroundProcess).
     */
    public final String getProcessNames() throws AppFailure {
        // Joins the provider's window names with commas, so {"a","b"} becomes "a,b"; a null array
        // gives null.
        String[] names = provider().getWindowNames();
        return names == null ? null : String.join(",", names);
    }

    public final void setBlocklist(List processNames) throws AppFailure {
        logger.info("Setting the blocklist : {}", processNames);
        // Copies the given list, so later changes to the caller's list have no effect here.
        blocklist = new ArrayList<String>(processNames);
    }

    /**
     * The blocklisted names that match a running process, ignoring case.
     */
    public final List<String> getBlocklistedProcessesRunning() {
        // Returns the names in their blocklist spelling, each at most once per blocklist entry.
        // For example, blocklist ["Foo"] with running ["foo","bar"] gives ["Foo"]. When the
        // provider returns null, the list is empty.
        List<String> running = new ArrayList<>();
        String[] processNames = provider().getWindowNames();
        if (processNames != null) {
            for (String name : blocklist) {
                for (String processName : processNames) {
                    if (processName.equalsIgnoreCase(name)) {
                        running.add(name);
                        break;
                    }
                }
            }
        }
        return running;
    }

    public final boolean isTextSuggestionsEnabled() throws AppFailure {
        // The provider stores the opposite flag, so the value is inverted both when reading and
        // when writing.
        return !provider().areTextSuggestionsDisabled();
    }

    public final void setTextSuggestionsEnabled(boolean enabled) throws AppFailure {
        provider().setTextSuggestionsDisabled(!enabled);
    }

    public final boolean isAudioControlSupported() {
        return provider().isAudioAvailable();
    }

    public final AudioState getAudioState() {
        return provider().getVolume();
    }

    public final AudioState setVolume(Integer level, Boolean mute) {
        return provider().setVolume(level, mute);
    }

    /**
     * Tells the page that the system volume or mute state changed.
     */
    public final void onVolumeChanged(Integer level, Boolean muted) {
        // The level and mute values are pasted into the script as text, so a null shows up as
        // null. The try block lets a page without TestEngine ignore the call, and nothing runs
        // when there is no main frame.
        getBrowserView().getBrowser().mainFrame().ifPresent(frame -> frame.executeJavaScript(
                "try{window['TestEngine']._native.systemVolumeChanged(" + level + "," + muted + ")}catch(e){}"));
    }

    public final double zoomTo(double zoomValue) {
        return browserManager.zoomTo(zoomValue);
    }

    public final void setTakingScreenshot(boolean takingScreenshot) {
        this.takingScreenshot = takingScreenshot;
    }

    /**
     * Looks up the host of every whitelisted route with DNS; the future completes when all are done.
     */
    public final Future<?> startHostnameResolution() {
        // The routes are copied before streaming. Each lookup runs through runAsync on the common
        // pool, and the resolved addresses are discarded. An IOException, including a malformed
        // URL, is only logged, so one bad route does not make the combined future complete
        // exceptionally.
        List<UrlRoute> routes = new ArrayList<UrlRoute>(server.getWhitelistConfig().getRoutes());
        return CompletableFuture.allOf(routes.stream().map(route -> CompletableFuture.runAsync(() -> {
            try {
                InetAddress.getAllByName(new URL(route.getRouteBaseUrl()).getHost());
            } catch (IOException e) {
                logger.warn("Unable to resolve the host of {} : {}", route.getRouteBaseUrl(), e.getMessage());
            }
        })).toArray(CompletableFuture[]::new));
    }
}
