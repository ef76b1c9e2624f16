package com.melvivik.testnav;

import com.google.gson.Gson;
import com.melvivik.testnav.natives.NativeWindowInfo;
import com.melvivik.testnav.natives.NativeLibraryLoader;
import com.melvivik.testnav.natives.NativeSession;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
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

/**
 * Application-wide context holding the embedded browser, the native session
 * and the local server components.
 */
public class AppContext {
    static final Logger LOG = LoggerFactory.getLogger(AppContext.class);

    private static final Integer DEFAULT_PORT = 9444;

    /**
     * Created eagerly when the class loads; init must run before any method that uses
     * serverContext.
     */
    private static AppContext INSTANCE = new AppContext();

    // App components/managers
    private EmbeddedBrowser browserManager;
    private NativeSession nativeService;
    private ServerRequestQueue serverContext;

    private Integer cacheMaxEntries = Integer.MAX_VALUE;
    /**
     * 128 * 1024 * 1024 = 134217728 bytes for the memory tier; the disk tier has no practical
     * entry limit.
     */
    private Integer cacheMaxBytes = 128 * 1024 * 1024; // 128MB

    // Application reference
    public TestNav testNav;

    private boolean lockRequested = false;
    boolean screensBlocked = false;

    Set blockingStages = new HashSet<>();
    private Thread blockingThread = null;

    private boolean clipboardMonitoring = false;
    private Thread clipboardThread = null;
    private Boolean roamingEnabled = null;
    private Boolean historyEnabled = null;
    
    
    private Boolean locked = false;

    private boolean assessmentMode = false;

    private AppContext() {
    }

    /**
     * Get app instance
     *
     * @return the single app context
     */
    public static AppContext getInstance() {
        return INSTANCE;
    }

    /**
     * Initialize the app context
     * <p>
     * Creates the various services needed for browser caching and server
     * bridging etc
     *
     * @param testNav the running application
     */
    public final void init(TestNav testNav) {
        this.testNav = testNav;

        // Creates the local cache for http requests
        File cacheDir;
        try {
            final String path = AppEnvironment.getInstance().getCacheDirPath();
            cacheDir = new File(path);
            cacheDir.mkdirs();
        } catch (Exception e) {
            // If the cache directory cannot be resolved, the cache falls back to the general app
            // directory. A failed mkdirs returns false and does not reach this catch.
            cacheDir = AppEnvironment.getInstance().getPearsonDir();
        }
        final DiskCache diskCache = new DiskCache(cacheDir, cacheMaxEntries);
        final MemoryCache memoryCache = new MemoryCache(cacheMaxBytes);
        final TieredCache tieredCache = new TieredCache(diskCache, memoryCache);

        // Http client
        final CachingHttpClient httpClient = new CachingHttpClient(tieredCache);
        final KeyedCipherService cipherService = new KeyedCipherService();


        // Request routers
        final RequestRouter routableClient = new RequestRouter();
        final ProxyConfig proxyConfig = new ProxyConfig();

        final ServerManager serverManager = new ServerManager(
                DEFAULT_PORT,
                "/META-INF/keystore.jks",
                "localhost");
        final ServerRequestHandler serverRequestHandler = new ServerRequestHandler();

        final DeviceSettings deviceSettings = new DeviceSettings();
        deviceSettings.setDeviceName("");

        // Create app request queue
        serverContext = ServerRequestQueue.create(tieredCache,
                cipherService,
                proxyConfig,
                httpClient,
                serverManager,
                routableClient,
                serverRequestHandler,
                deviceSettings,
                2, 2);
    }

    /**
     * Gets the client context
     *
     * @return the initialized request queue
     */
    public final ServerRequestQueue getAppContext() {
        return serverContext;
    }

    /**
     * Covers a secondary screen with an undecorated stage showing the logo
     * and keeps it in the set of blocking stages.
     */
    private void blockSecondaryScreen(final Screen screen) {
        // Must run on the FX thread because it creates and shows a Stage; callers post it through
        // Platform.runLater.
        LOG.debug("blocking non primary screen : {} with bounds : {}", screen, screen.getBounds());
        
        // No offset required, since we are setting stage to that location below

        Image img = null;
        try {
            // getResourceAsStream returns null for a missing resource. The Image constructor then
            // throws the NullPointerException caught here, and the screen is covered by a blank
            // pane.
            img = new Image(getClass().getClassLoader().getResourceAsStream("internalpages/splash/logo_hdpi.png"));
        } catch (NullPointerException ex) {
            LOG.warn("Unable to load image for blocking secondary display, no image will be used");
        }

        BorderPane root;
        if (img != null) {
            ImageView imageView = new ImageView();
            imageView.setImage(img);
            root = new BorderPane(imageView);
        } else {
            root = new BorderPane();
        }
        // Swallow mouse input on this screen
        root.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent evt) {
                // do nothing on this screen
                evt.consume();
            }
        });
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent evt) {
                // do nothing on this screen
                evt.consume();
            }
        });
        Scene scene = new Scene(root);
        final Stage blocker = new Stage();
        blocker.setScene(scene);
        // Each blocker hands focus back to the browser once shown, so the main window keeps
        // keyboard input.
        blocker.setOnShown(e -> browserManager.requestBrowserFocus());
        blocker.setFullScreenExitHint("");
        // An exit combination needing every modifier plus a rarely used key, so the usual Escape
        // exit does not apply. An empty hint hides the exit message.
        blocker.setFullScreenExitKeyCombination(new KeyCodeCombination(KeyCode.JAPANESE_HIRAGANA, KeyCombination.ALT_DOWN, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN, KeyCombination.META_DOWN));
                
        // Place the stage over the whole screen
        blocker.setX(screen.getBounds().getMinX());
        blocker.setY(screen.getBounds().getMinY());
        blocker.setWidth(screen.getBounds().getWidth());
        blocker.setHeight(screen.getBounds().getHeight());

        // Added before show so that isScreenBlocked on the watch thread sees the stage, though the
        // set is a plain HashSet shared between threads.
        blockingStages.add(blocker);
        
        // undecorated window covering the screen
        blocker.initStyle(StageStyle.UNDECORATED);
        blocker.show();
        blocker.setResizable(false);

    }

    private void startBlockingWatch() {
        // A new thread is started on each blocking pass and the field keeps only the latest, so
        // stopBlockingWatch can interrupt only that one.
        blockingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    try {
                        // Watch for any displays that are connected after blocking starts;
                        // skipped on Linux where querying the screens is expensive
                        if (!AppEnvironment.isLinux()) {
                            ObservableList<Screen> screens = Screen.getScreens();
                            for (final Screen screen : screens) {
                                // Blocking is posted to the FX thread and only lands after about 2
                                // seconds, so a screen can be queued twice if the next poll runs
                                // first.
                                if (!Screen.getPrimary().equals(screen) && !isScreenBlocked(screen)) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            blockSecondaryScreen(screen);
                                        }
                                    });
                                }
                            }
                        }
                        Thread.sleep(2000);
                    } catch (InterruptedException iex) {
                        // Interruption from stopBlockingWatch is the normal way this loop ends; an
                        // interrupt that comes while querying the screens ends it through the loop
                        // condition instead.
                        LOG.error("blocking screen monitor stopped : {}", iex.getMessage());
                        return;
                    }
                }
            }
        });
        blockingThread.start();
    }

    private boolean isScreenBlocked(final Screen screen) {
        boolean blocked = false;
        if (blockingStages.size() > 0) {
            // Find with stage
            Iterator stageIter = blockingStages.iterator();
            while (stageIter.hasNext()) {
                Stage stage = (Stage) stageIter.next();
                if (blockedScreenMatches(stage, screen)) {
                    blocked = true;
                    break;
                }
            }
        }

        return blocked;
    }

    // A stage blocks a screen when its center point lies on exactly that screen
    private boolean blockedScreenMatches(final Stage stage,
            final Screen screen) {
        Screen screenMatch = null;
        // A 1x1 rectangle at the stage center. For a 1920x1080 stage at (1920, 0), that is (2880,
        // 540).
        Rectangle2D stageRect = new Rectangle2D(
                stage.getX() + (stage.getWidth() / 2),
                stage.getY() + (stage.getHeight() / 2),
                1, 1);
        ObservableList<Screen> screens = Screen.getScreensForRectangle(stageRect);
        // A center on no screen or on overlapping screens counts as not matching, and the watcher
        // will then add another blocker.
        if (screens.size() == 1) {
            screenMatch = screens.get(0);
        }
        return screenMatch != null && screenMatch.equals(screen);
    }

    /**
     * Closes the stages blocking the secondary displays and stops watching
     * for newly connected displays.
     */
    private void unblockSecondaryDisplays() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.info("Unblocking secondary displays");
                    // Leaving fullscreen may fail; the stage is closed either way
                    Iterator iter = blockingStages.iterator();
                    while (iter.hasNext()) {
                        Stage stage = (Stage) iter.next();
                        try {
                            // Closing goes on even if leaving fullscreen throws, so no blocker
                            // stays on screen.
                            stage.setFullScreen(false);
                        } catch (Exception ex) {
                            LOG.info("failed in fullscreen {}", ex.getMessage());
                            // ignore and just close the stage
                        }
                        stage.close();
                    }
                } catch (Exception ex) {
                    LOG.error("Error while unblocking secondary displays : {}", ex.getMessage());
                }
                // Clearing and resetting the flag happen on the FX thread after the stages close;
                // waitForScreensUnblocked polls this flag.
                blockingStages.clear();
                screensBlocked = false;
                stopBlockingWatch();
            }
        });
    }

    private void stopBlockingWatch() {
        if (blockingThread != null) {
            blockingThread.interrupt();
        }
    }

    /**
     * Start the embedded browser runtime and application rendering
     */
    public final void start2() {
        // On failure the error page is shown and browserManager or nativeService may stay null, so
        // later calls into them would throw NullPointerException.
        try {
            nativeService = new NativeSession(NativeLibraryLoader.getProvider(), AppEnvironment.getInstance());
            browserManager = new EmbeddedBrowser();
            browserManager.setNetworkSettings(serverContext);
            browserManager.startInBackground();
        } catch (ApplicationException jxEx) {
            PageHelper page = new PageHelper();
            page.showError("3099", ErrorCodes.of(ErrorCodes.ErrorCode.fatalnativeerror));
            LOG.error("JXBrowserException in start of TestNav : {}", jxEx.getMessage());
        }
    }

    /**
     * Return the embedded browser for rendering/deployment
     *
     * @return the browser view
     */
    public final BrowserView getBrowserView() {
        return browserManager.getBrowserView();
    }

    // Navigate to a url
    public final void navigate(final String url) {
        // Only acts once a lock has been requested. The lock is marked lost and the browser is
        // told which URL caused it.
        if (lockRequested) {
            locked = false;
            browserManager.notifyFocusLost(url);
        }
    }

    // Setting lock mode for page helper scripts
    public final void setLockMode(final int port, final boolean secure) {
        browserManager.setScriptState(port, secure);
    }

    // Sending settings to the js engine
    public final void sendSettings(final Map configuration) {
        final Gson gson = new Gson();
        final String result = gson.toJson(configuration);

        browserManager.runProcessScript(result);

    }

    public final void clearCache() {
        try {
            browserManager.clearCache();
        } catch(Throwable plausibleFxThreadError) {
            LOG.error("Error while clearing cache", plausibleFxThreadError);
        }
    }

    /**
     * To see if the app is in fullscreen.
     *
     * @return true if it's fullscreen, false otherwise.
     */
    public final boolean isFullScreen() {
        try {
            return nativeService.isFullScreen();
        } catch (ApplicationException appEx) {
            // A failed check is reported as not fullscreen
            LOG.error("msg=\"Error checking if app is fullscreen.\"", appEx);
            // A failed native check reads as not fullscreen rather than throwing.
            return false;
        }
    }

    // Waits up to 10 seconds for the secondary displays to be blocked
    private boolean waitForBlockingScreens() {
        int multiplier = 100;
        int timeout = 10000; // 10 second

        
        int interrupts = 0;
        // 100 polls of 100 ms give the 10 second limit; an interrupted sleep still counts as a
        // poll, so interrupts cannot stretch the wait.
        int interruptMax = timeout / multiplier;

        while (!screensBlocked && interrupts < interruptMax) {
            try {
                interrupts++;
                Thread.sleep(multiplier);
            } catch (InterruptedException iex) {
                LOG.error("InterruptedException in waitForBlockingSecondaryScreens : {}", iex.getMessage());
            }
            // The loop condition stops at interruptMax, so this check never fires first; the loop
            // always ends on the condition.
            if (interrupts > interruptMax) {
                break;
            }
        }
        // Returns the flag as last seen, so a caller gets false after a timeout even if blocking
        // finishes a moment later.
        return screensBlocked;
    }
    
    // Waits up to 10 seconds for the secondary displays to be unblocked
    private boolean waitForScreensUnblocked() {
        int multiplier = 100;
        int timeout = 10000; // 10 second
        
        int interrupts = 0;
        int interruptMax = timeout / multiplier;

        while (screensBlocked && interrupts < interruptMax) {
            try {
                interrupts++;
                Thread.sleep(multiplier);
            } catch (InterruptedException iex) {
                LOG.error("InterruptedException in waitForBlockingSecondaryScreens : {}", iex.getMessage());
            }
            if (interrupts > interruptMax) {
                break;
            }
        }
        // Returns true when the displays are still blocked after the wait, the opposite sense of
        // waitForBlockingScreens.
        return screensBlocked;
    }

    // Waits up to 45 seconds for the app to go fullscreen
    private boolean waitForFullScreen() {
        int multiplier = 100;
        int timeout = 45000; // 45 second
        
        int interrupts = 0;
        // 450 polls of 100 ms give the 45 second limit.
        int interruptMax = timeout / multiplier;

        LOG.info("msg=\"Waiting for the app to go fullscreen.\"");

        while (!testNav.isFullscreen() && interrupts < interruptMax) {
            try {
                interrupts++;
                Thread.sleep(multiplier);
            } catch (InterruptedException iex) {
                LOG.error("InterruptedException in waitForFullScreen : {}", iex.getMessage());
            }
            if (interrupts > interruptMax) {
                break;
            }
        }
        return testNav.isFullscreen();
    }
    
    // Waits up to 45 seconds for the app to exit fullscreen
    private boolean waitForExitFullScreen() {
        int multiplier = 100;
        int timeout = 45000; // 45 second

        int interrupts = 0;
        int interruptMax = timeout / multiplier;

        LOG.info("msg=\"Waiting for the app to exit fullscreen.\"");
        
        while (testNav.isFullscreen() && interrupts < interruptMax) {
            try {
                interrupts++;
                Thread.sleep(multiplier);
            } catch (InterruptedException iex) {
                LOG.error("InterruptedException in waitForFullScreen : {}", iex.getMessage());
            }
            if (interrupts > interruptMax) {
                break;
            }
        }
        // Returns true if the app is still fullscreen after the wait.
        return testNav.isFullscreen();
    }
    
    private boolean waitForLock() {
        // The lock is only awaited in assessment mode on a minimum OS version; otherwise the lock
        // counts as held as soon as lockDesktop returns.
        if (this.assessmentMode && EmbeddedBrowser.isMinimumOsVersion()) {
            int multiplier = 100;
            int timeout = 45000; // 45 second

            int interrupts = 0;
            int interruptMax = timeout / multiplier;

            // locked is set from another thread through setAutomaticAssessmentMode or cleared by
            // navigate, and this loop only reads it.
            while (!locked && interrupts < interruptMax) {
                try {
                    interrupts++;
                    Thread.sleep(multiplier);
                } catch (InterruptedException iex) {
                    LOG.error("InterruptedException in waitForLock : {}", iex.getMessage());
                }
                if (interrupts > interruptMax) {
                    break;
                }
            }
            return locked;
        } else {
            return true;
        }
    }

    /**
     * Returns the windows list with details.
     *
     * @return a NativeWindowInfo array.
     */
    public final NativeWindowInfo[] getWindowInfo() {
        final NativeWindowInfo[] result = nativeService.getNativeWindows();
        return result;
    }

    /**
     * Locks down the devices by preventing the access to all apps except to our
     * process apps (Browser windows, process windows).
     *
     */
    public final void lockDevice() {
        // Cleared first so that navigate and refreshLock do nothing until lockDesktop has actually
        // been called below.
        lockRequested = false;
        boolean ready = false;
        boolean blockedSecondary = false;
        
        if (nativeService.isCloudClipboardSupported()) {
            clipboardMonitoring = true;
            clipboardThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LOG.info("Starting cloud clipboard settings monitoring");
                        boolean firstPass = true;
                        // Polls every 10 seconds until unlock clears the flag or interrupts the
                        // thread; an interrupt during the sleep ends the loop at once.
                        while (clipboardMonitoring) {
                            Map<String, Object> clipboardSettings = nativeService.getClipboardSettings();
                            if (!clipboardSettings.isEmpty()) {
                                // The first non-empty reading seeds the stored values, so a
                                // missing key leaves the field null and turns off that key's
                                // change check.
                                if (roamingEnabled == null) {
                                    roamingEnabled = (Boolean)clipboardSettings.get("isRoamingEnabled");
                                }
                                if (historyEnabled == null) {
                                    historyEnabled = (Boolean)clipboardSettings.get("isHistoryEnabled");
                                }
                                // Settings are sent on the first non-empty pass and afterwards
                                // only when a flag changes. If a key is present at first and later
                                // missing, the cast Boolean is null, equals throws, and monitoring
                                // stops through the generic catch.
                                if (firstPass || (roamingEnabled != null && !((Boolean)clipboardSettings.get("isRoamingEnabled")).equals(roamingEnabled)) || (historyEnabled != null && !((Boolean)clipboardSettings.get("isHistoryEnabled")).equals(historyEnabled))) {
                                    sendSettings(clipboardSettings);
                                    firstPass = false;
                                    roamingEnabled = (Boolean)clipboardSettings.get("isRoamingEnabled");
                                    historyEnabled = (Boolean)clipboardSettings.get("isHistoryEnabled");
                                }
                            }
                            Thread.sleep(10000);
                        }
                    } catch (InterruptedException iex) {
                        // monitoring was stopped
                    } catch (UnsatisfiedLinkError ule) {
                        LOG.error("Error while monitoring clipboard settings", ule);
                    } catch (Exception ex) {
                        LOG.error("Exception while monitoring clipboard settings", ex);
                    }
                }
            });
            clipboardThread.start();
        }

        // First set the window focus
        browserManager.setWindowFocus(true);
        // Next make sure we are in fullscreen mode
        if (waitForFullScreen()) {
            LOG.info("msg=\"The app successfully went fullscreen.\"");
            ready = true;
        }
        
        // Once in fullscreen, block the secondary displays unless anpd is enabled

        if (ready && !browserManager.isAnpdEnabled()) {
            // Skips building new blockers if a blocking pass already ran, but still waits on the
            // flag below.
            if (!screensBlocked) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        ObservableList<Screen> screens = Screen.getScreens();

                        // Block all secondary displays
                        if (screens.size() > 1) {
                            LOG.info("Blocking secondary displays");
                        }
                        for (Screen screen : screens) {
                            if (!Screen.getPrimary().equals(screen)) {
                                blockSecondaryScreen(screen);
                            }
                        }
                        // The flag is set on the FX thread after every blocker is shown, and the
                        // waiting thread polls it below.
                        screensBlocked = true;
                        startBlockingWatch();
                    }
                });
            }
            // Runs on the calling thread while the FX thread builds the blockers, so lockDevice
            // must not be called from the FX thread or this wait would always time out.
            blockedSecondary = waitForBlockingScreens();
        } else if (ready) {
            // No blocking needed, we are in anpd
            blockedSecondary = true;
        }

        // Lock the machine only when the secondary screens are blocked
        if (blockedSecondary) {
            try {
                // Short pause before locking on Mac
                if (AppEnvironment.isMac()) {
                    try {
                        // Only a Mac pauses 2 seconds before locking. An interrupt cuts the pause
                        // short and locking goes on.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                }        
                nativeService.lockDesktop();
                // Set only after lockDesktop returns without throwing, so navigate and refreshLock
                // only act on a requested lock.
                lockRequested = true;
                locked = waitForLock();
            } catch (ApplicationException appEx) {
                locked = false;
            }
            
            // On failure every step is undone before the throw, so the caller never sees a
            // half-locked state with displays still covered.
            if (!locked) {
                // Lock failed: release the focus, unblock the displays and report it
                browserManager.setWindowFocus(false);
                unblockSecondaryDisplays();
                throw new ApplicationException(4444, "Unable to lock device");
            } else {
                // After the lock, screens may have changed size or position, so each blocker is
                // moved back to cover the screen under its center.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LOG.info("resizing secondary displays");
                            for (Object stageObj : blockingStages){
                                Stage blocker = (Stage)stageObj;
                                // get(0) throws when the center lies on no screen, for example
                                // after a display is removed; the catch below logs it and skips
                                // the remaining blockers.
                                Screen screen = Screen.getScreensForRectangle(blocker.getX()
                                        + (blocker.getWidth() / 2),
                                        blocker.getY() + (blocker.getHeight() / 2), 1, 1).get(0);

                                if (blocker.getWidth() != screen.getBounds().getWidth() ||
                                    blocker.getHeight() != screen.getBounds().getHeight() ||
                                    blocker.getX() != screen.getBounds().getMinX() ||
                                    blocker.getY() != screen.getBounds().getMinY()) {
                                    LOG.debug("Relocating secondary blocking screen from {}, {} to {}, {} and resizing from {}, {} to {}, {}",
                                        blocker.getX(), blocker.getY(), screen.getBounds().getMinX(), screen.getBounds().getMinY(),
                                        blocker.getWidth(), blocker.getHeight(), screen.getBounds().getWidth(), screen.getBounds().getHeight());
                                    
                                    // The stage is made resizable for a moment, since
                                    // setResizable(false) is set when it is shown.
                                    blocker.setResizable(true);
                                    blocker.setX(screen.getBounds().getMinX());
                                    blocker.setY(screen.getBounds().getMinY());
                                    blocker.setWidth(screen.getBounds().getWidth());
                                    blocker.setHeight(screen.getBounds().getHeight());
                                    blocker.setResizable(false);
                                }
                           }
                        } catch (Exception ex) {
                           LOG.error("Error while resizing secondary displays : {}", ex.getMessage());
                        }
                    }
                });
            }
        }
        // These checks come after the lock attempt, so a fullscreen or blocking failure is
        // reported only when no lock was tried.
        if (!ready) {
            LOG.error("msg=\"The app was unable to go fullscreen.\"");
            throw new ApplicationException(1111, "Unable to go full screen");
        } else if (!blockedSecondary) {
            LOG.error("msg=\"The app was unable to block secondary screens.\"");
            throw new ApplicationException(2222, "Unable to block secondary displays");
        }
    }

    /**
     * Unlocks the device: stops the clipboard monitoring, unblocks the
     * secondary displays and leaves fullscreen.
     *
     * @return false when the response was dispatched to the client, true otherwise
     */
    public final boolean unlock(final int clientId, final boolean navigating) {
        clipboardMonitoring = false;
        if (clipboardThread != null) {
            LOG.info("Stopping cloud clipboard settings monitoring");
            clipboardThread.interrupt();
        }
        lockRequested = false;
        unblockSecondaryDisplays();
        // unblockSecondaryDisplays only queues work on the FX thread. This wait lets the stages
        // close before focus is released, and gives up after 10 seconds.
        waitForScreensUnblocked();
        browserManager.setWindowFocus(false);
        
        waitForExitFullScreen();
        
        locked = false;

        lockRequested = false;
        // When navigating, the desktop lock is left as is; setAutomaticAssessmentMode passes true
        // here.
        if (!navigating) {
            nativeService.unlockDesktop();
        }

        if (AppEnvironment.isMac()) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                //do nothing
            }
        }
        
        // On Linux with a real client id, the response is sent here and false tells the caller not
        // to respond again. A negative id, as in the internal call with -1, never dispatches.
        if (AppEnvironment.isLinux() && clientId >= 0) {
            BridgeResponse bridgeResponse = new BridgeResponse(true, clientId, "{\"success\":\"yes\",\"lock\":" + 0 + "}");
            // Dispatch the response to the client
            ((RequestRouter) INSTANCE.serverContext.getSessionCache()).dispatch(bridgeResponse);
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Re-Locks the device
     * This should executed when the lock is lost and must be regained.
     *
     */
    public final void refreshLock() {
        if (lockRequested) {
            nativeService.resetFocusHandler();
        }
    }

    /**
     * Set the blacklisted Processes.
     *
     * @param processNames is a collection of processes's names.
     */
    public final void setBlacklist(final String[] processNames) {
        LOG.info("msg=\"Setting the blacklist.\", blacklist=\"{}\"", String.join(", ", processNames));
        nativeService.setBlacklist(processNames);
    }

    /**
     * Gets the blacklist status as a bitmask.
     *
     * @return int bitmask, marking with a 1 (in the proper bit location) any
     * blacklisted apps that were found running.
     */
    public final int getBlacklistStatus() {
        LOG.info("msg=\"Checking the blacklist status.\"");
        return nativeService.getBlocklistBitmask();
    }

    /**
     * Set the blocklist
     * <p>
     * @param processNames collection of processes's names and paths
     */
    public final void setBlocklist(final List processNames) {
        LOG.info("msg=\"Setting the blocklist.\", blocklist=\"{}\"", String.join(", ", processNames));
        nativeService.setBlocklist(processNames);
    }
    
    /**
     * Returns the blocklisted applications found running
     * <p>
     *
     * @return List of blocklist applications found on the system
     */
    public final List getBlocklist() {
        LOG.info("msg=\"Checking the blocklist status.\"");
        return nativeService.getBlocklistedProcessesRunning();
    }

    /**
     * Check if any installed screen reader is found on the allowed array.
     * <p>
     *
     * @param processNames is an array of processes's names.
     * @return true if one of the apps in the parameter list is found present in
     * the system, false otherwise
     */
    public final boolean checkBlacklist(final String[] processNames) {
        return nativeService.detectAllowedScreenReaders(processNames);
    }

    /**
     * Get the current blacklist tag value.
     * <p>
     *
     * @return String blacklist tag value.
     */
    public final String getBlacklistTag() {
        final String result = nativeService.getWindowTitle();
        return result;
    }

    /**
     * To see if the blacklist is enabled.
     * <p>
     *
     * @return true if it is enabled and false otherwise.
     */
    public final boolean isBlacklistEnabled() {
        return nativeService.getScreenReaderClear();
    }

    /**
     * Flag the native side call trap to prevent locking.
     * <p>
     */
    public final void disableLockRequest() {
        lockRequested = false;
    }

    /**
     * Gets the local http endpoints as a JSON object with the keys
     * localUrl and secureLocalUrl.
     */
    public final String getLocalUrls() {
        if (!serverContext.getServerState().isTestMode()) {
            // The result of this call is not used.
            serverContext.getServerState().isProxyEnabled();
        }
        Gson gson = new Gson();

        Map<String,String> urls = new HashMap<String, String>();

        // localUrl gets the plain base URL and secureLocalUrl the secure one.
        urls.put("localUrl", this.serverContext.getBaseUrl());
        urls.put("secureLocalUrl", this.serverContext.getSecureBaseUrl());

        return gson.toJson(urls);
    }

    /**
     * Sets the starting URL for the debugging client
     * <p>
     */
    public final void setStartUrl(final String startUrl) {
        browserManager.applyUrlOverride(startUrl);
    }

    /**
     * Resets the browser back to default state and URL
     * <p>
     * This will navigate to the original start URL
     */
    public final void resetBrowser() {
        browserManager.resetUrlState();
    }
    
    /**
     * Passes the locale information to the browser
     */
    public final void setLocale(final String localeInfo) {
        browserManager.applyUrl(localeInfo);
    }

    /**
     * Clears the cached debug log
     * <p>
     */
    public final void reloadBrowser() {
        browserManager.deleteDebugLog();
    }

    /**
     * Is the debug mode runtime enabled
     *
     * @return true if the application is in debug mode
     */
    public final boolean isDebugMode() {
        return "debug".equals(browserManager.getMode());
    }

    /**
     * Kiosk mode determination... based on closeapp.js
     *
     * @return true if the application is in kiosk mode
     */
    public final boolean isKioskMode() {
        return browserManager.isCloseAppJsEnabled();
    }

    /**
     * Reloads the current page on a separate thread.
     */
    public final void reloadPage() {
        final Thread reloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                browserManager.fixProtocolMismatch();
            }
        });
        reloadThread.start();
    }

    /**
     * Get text currently in the clipboard
     *
     * @return clipboard text
     */
    public final String getClipboardText() {
        return nativeService.getOsBuildVersion();
    }

    /**
     * Restore the browser window
     */
    public final void restoreWindow() {
        browserManager.restoreWindow();
    }

    /**
     * Minimize the browser window
     */
    public final void minimizeWindow() {
        browserManager.zoomIn();
    }

    /**
     * Maximize the browser window
     */
    public final void maximizeWindow() {
        browserManager.zoomOut();
    }

    /**
     * Gets the current zoom value of the browser
     */
    public final double getWindowWidth() {
        return browserManager.getZoomValue();
    }

    /**
     * Gets the current zoom factor of the browser
     */
    public final double getWindowHeight() {
        return browserManager.getZoomFactor();
    }

    /**
     * Scale the browser to fit a given size
     *
     * @param size Size to again reset the browser to
     */
    public final double scaleBrowser(final double size) {
        return browserManager.applyZoomAtMost(size);
    }

    /** 
     * Checks if Mac Assessment Mode is enabled.
     */
    public final boolean isAssessmentMode() {
        return this.assessmentMode;
    }

    /**
     * Enables assessment mode on Macs.
     */
    public final void setAssessmentMode(final boolean useAssessmentMode) {
        LOG.info("Setting Mac Assessment Mode to {}", useAssessmentMode ? "enabled" : "disabled");
        this.assessmentMode = useAssessmentMode;
    }

    /**
     * Sets Mac Apple Assessment Mode.
     */
    public final void setAutomaticAssessmentMode(final Boolean aaMode) {
        // aaMode is unboxed here, so a null argument throws NullPointerException.
        if (this.locked && !aaMode) {
            try {
                // if the application is locked and automatic assessment mode
                // is turned off, unlock the session
                unlock(-1, true);
            } catch (ApplicationException appEx) {
                LOG.warn("Error while trying to unlock after AAC failed", appEx);
            }
            browserManager.notifyFocusLost("Automatic Assessment Mode");
        }

        // The flag follows the argument whether or not the unlock above succeeded, and a true
        // value ends a waitForLock poll.
        this.locked = aaMode;
    }
    
    public final com.melvivik.testnav.model.BlocklistStatus queryBlocklistStatus(Integer pollInterval, Boolean befileUpdate) {
        return nativeService.queryDesktopState(pollInterval, befileUpdate);
    }

    public final com.melvivik.testnav.model.BlocklistStatus getBlocklistInfo() {
        return nativeService.getDesktopState();
    }

    public final boolean isBlocklistEnabled() {
        return nativeService.isLockSupported();
    }

    public final void setBlockingEnabled(final boolean enabled) {
        this.nativeService.setAssessmentMode(enabled);
    }

    /**
     * Issue DNS requests
     */
    public final CompletableFuture resolveWhitelistHostnames() {
        final var urls = this.serverContext.getWhitelist().getEntries().stream()
            .map(e -> e.getUrl())
            .map((url) -> {
                try {
                    var uri = new URI(url);
                    var u = uri.toURL();
                    // Rebuilt as https with only the authority and path, so query and fragment are
                    // dropped. The set removes duplicates, so each host and path is resolved once.
                    return "https://" + u.getAuthority() + u.getPath();
                } catch (MalformedURLException | URISyntaxException | IllegalArgumentException ex) {
                    LOG.warn("msg=\"Invalid URL found when resolving whitelist hostnames.\", url=\"{}\"", url);
                    // Bad entries are logged and dropped, not failing the whole batch.
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        LOG.info("msg=\"Resolving whitelist hostnames with DNS.\", numberOfHostnames=\"{}\"", urls.size());
        // With no valid entries the returned future is already complete.
        return CompletableFuture.allOf(urls.stream().map(browserManager::resolveHostname).toArray(CompletableFuture[]::new));
    }

    public final boolean isClipboardSyncEnabled() throws ApplicationException {
        try {
            return this.nativeService.isTextSuggestionsEnabled();
        } catch (IOException ex) {
            // IO failures are rethrown with code 5000 for reads and 5001 for writes.
            throw new ApplicationException(5000, ex.getMessage());
        }
    }

    public final void setClipboardSync(final boolean setting) throws ApplicationException {
        try {
            this.nativeService.setTextSuggestionsEnabled(setting);
        } catch (IOException ex) {
            throw new ApplicationException(5001, ex.getMessage());
        }
    }
}
