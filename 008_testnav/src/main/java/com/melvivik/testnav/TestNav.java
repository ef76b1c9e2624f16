package com.melvivik.testnav;


import java.awt.Desktop;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main window for TestNav.
 *
 */

public class TestNav {

    /**
     * Logger for tracking app performance and debugging.
     */
    final static Logger logger = LoggerFactory.getLogger(TestNav.class);

    /**
     * Location of top left corner of window prior to fullscreen.
     */
    private double savedX = -1;
    /**
     * Both stay -1 until enterFullScreen saves the position. showWindow calls exitFullScreen first
     * and then re-centres the stage, so -1 is never kept there.
     */
    private double savedY = -1;

    /**
     * Size of window prior to fullscreen.
     */
    private double savedWidth;
    /**
     * Width and height start at 75% of the scaled screen and are overwritten by each
     * enterFullScreen.
     */
    private double savedHeight;

    /**
     * State of fullscreen display.
     */
    Boolean fullScreen = null;

    /**
     * The system primary stage.
     */
    private Stage stage = null;

    /**
     * Parameters passed in from the launcher application.
     */
    private Map launchParams = null;

    /**
     * Reference to app controller contains state.
     */
    final AppContext controller = AppContext.getInstance();

    /**
     * Whether the app is running or has been told to shut down.
     */
    private volatile Boolean running = true;

    /**
     * Order matters here: logging is set up before the first log call, and controller.init runs
     * before start2, so the controller holds this window when the browser starts.
     */
    public TestNav(Stage stage, Map launchParams) {

        // Set the jxbrowser license before any browser is created
        System.setProperty("jxbrowser.license.key", "YOUR_JXBROWSER_LICENSE_KEY");

        this.stage = stage;

        LogConfig.initLogging();

        PageLoader.logMacModelInfo();

        PageLoader.logSystemProperties();

        try {
            // Setup desktop utilities only if on a supported desktop
            if (Desktop.isDesktopSupported()) {

                // Open custom url function
                Desktop.getDesktop().setOpenURIHandler(
                    // @formatter:off
                    event -> {
                        String openURI = event.getURI().toString().replaceFirst("tnav://", "https://");

                        logger.info("msg=\"Handling open URI event.\", originalUri=\"{}\", modifiedUri=\"{}\"", event.getURI(), openURI);
                        controller.setMessage(openURI);
                    }
                    // @formatter:on
                );

            } else {
                logger.info("Desktop util class not supported on this platform");
            }
        } catch (Exception e) {
            // Desktop calls throw UnsupportedOperationException where the open-URI action is
            // unsupported. Any exception is logged and startup continues.
            logger.info("Desktop util class not supported on this platform");
        }

        // Check for launchParams
        if (launchParams != null) {

            // Kept only when non-null. Otherwise getLaunchParam returns null for every key.
            this.launchParams = launchParams;
            if (launchParams.containsKey("APP_VERSION_UPDATE")) {
                // Check for Version update. Store it in AppConfig.
                RuntimeEnvironment.setBuild((String) launchParams.get("APP_VERSION_UPDATE"));
                logger.info("APP_VERSION_UPDATE from Launcher : {}", launchParams.get("APP_VERSION_UPDATE"));
            }

            if (launchParams.containsKey("UPDATED_NATIVE_LOCATION")) {
                // Pass the updated native location on to the native library.
                NativeClassLoader.setNativeDir((String) launchParams.get("UPDATED_NATIVE_LOCATION"));
                logger.info("UPDATED_NATIVE_LOCATION from Launcher : {}", launchParams.get("UPDATED_NATIVE_LOCATION"));
            }

            if (launchParams.containsKey("EMBEDDED_URL")) {
                // Only logged here.
                logger.info("EMBEDDED_URL from Launcher : {}", launchParams.get("EMBEDDED_URL"));
            }

            // Boolean.valueOf is true only for "true", ignoring case. Any other value gives false.
            if (launchParams.containsKey("STORE_PACKAGED_MODE")) {
                // Check for app running in store packaged mode. Store it in AppConfig.
                RuntimeEnvironment.setStoreBuild(Boolean.valueOf((String) launchParams.get("STORE_PACKAGED_MODE")));
                logger.info("STORE_PACKAGED_MODE from Launcher : {}", launchParams.get("STORE_PACKAGED_MODE"));
            }

            if (launchParams.containsKey("STORE_PACKAGED_JXBROWSER_DIRECTORY")) {
                // Store the packaged JxBrowser directory in AppConfig.
                RuntimeEnvironment.setStorePath((String) launchParams.get("STORE_PACKAGED_JXBROWSER_DIRECTORY"));
                logger.info("STORE_PACKAGED_JXBROWSER_DIRECTORY from Launcher : {}", launchParams.get("STORE_PACKAGED_JXBROWSER_DIRECTORY"));
            }

            if (launchParams.containsKey("DISPLAY_VERSION_OVERRIDE")) {
                // Override the displayed version, saving in AppConfig.
                RuntimeEnvironment.setVersionOverride((String) launchParams.get("DISPLAY_VERSION_OVERRIDE"));
                logger.info("DISPLAY_VERSION_OVERRIDE from Launcher : {}", launchParams.get("DISPLAY_VERSION_OVERRIDE"));
            }

        }

        // Caches and servers are released before Platform.exit, then System.exit(0) is posted to
        // the FX thread.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent t) {
                logger.info("Cleaning up resources before shutdown");
                controller.clearCache();
                controller.getServer().getEnvironment().stopServers();
                controller.getServer().shutdown();
                controller.closeWindow();
                Platform.exit();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }

                });
            }
        });

        // Handle gain focus, lose focus, and focus moved outside sandbox.
        stage.focusedProperty().addListener(new FocusListener(this));
        // Keep the window at the origin while full screen
        stage.xProperty().addListener(new PositionXListener(this, stage));
        // Both position listeners pin the stage to the origin, but only while fullScreen is true.
        stage.yProperty().addListener(new PositionYListener(this, stage));

        TestNav nav = this;
        Rectangle2D bounds = Screen.getPrimary().getBounds();

        // Print Physical screen bounds
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        DisplayMode display = gd.getDisplayMode();
        // The physical AWT size is only logged. Window sizes use the scaled JavaFX bounds.
        int physicalScreenHeight = display.getHeight();
        int physicalScreenWidth = display.getWidth();

        // Scaled screen bounds.
        double scaledHeight = bounds.getHeight();
        double scaledWidth = bounds.getWidth();

        // Start with a window of 75% of the screen size.
        nav.savedHeight = scaledHeight * 3 / 4;
        // For example, a 1920x1080 scaled screen gives a 1440x810 window.
        nav.savedWidth = scaledWidth * 3 / 4;

        logger.info("Physical screen height {}, width {} ", physicalScreenHeight, physicalScreenWidth);
        logger.info("Scaled screen height {}, width {} ", scaledHeight, scaledWidth);
        logger.info("Opening window with height of {} and width of {}", savedHeight, savedWidth);

        // Hand this window to the controller before the browser is started.
        controller.init(this);

        // Start up the BrowserView and load secure browser
        controller.start2();

        // Start up a thread that listens on the loopback port for embedded urls.
        new Thread(() -> {
            // Listens on loopback port 9445 with a backlog of 1. accept blocks, so the running
            // flag is checked only after a connection arrives.
            try (ServerSocket serverSocket = new ServerSocket(9445, 1, InetAddress.getByName(null))) {
                while (running) {
                    Socket serverConnection = serverSocket.accept();
                    // Each connection is read on its own daemon thread, so a slow client does not
                    // hold up accept and cannot keep the JVM alive.
                    Thread reader = new Thread(() -> {
                        try (Socket connection = serverConnection) {
                            byte[] data = new byte[1024];
                            int bytesRead;
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            // Reads until the client closes its side. The whole payload, decoded
                            // with the platform charset, is taken as the URL.
                            while ((bytesRead = connection.getInputStream().read(data)) != -1) {
                                output.write(data, 0, bytesRead);
                            }
                            String line = new String(output.toByteArray());
                            if (!line.isEmpty()) {
                                try {
                                    // The URL is built only to validate it: an unknown protocol or
                                    // bad syntax throws MalformedURLException.
                                    new URL(line); // do this to check if it's a valid URL
                                    logger.info("Launching embedded url: " + line);
                                    controller.setMessage(line);
                                } catch (MalformedURLException e) {
                                    logger.error("Invalid embedded url : " + e.getMessage());
                                } catch (Exception e) {
                                    logger.error("Exception reading embedded url : " + e.getMessage());
                                }
                            }
                        } catch (IOException e) {
                            logger.error("Exception in reading embedded url: " + e);
                        }
                    });
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException e) {
                logger.error("Exception in reading embedded url: " + e);
            }
        }).start();
        
        // Clears running at JVM shutdown, stopping the accept loop after its next connection.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> running = false));
    }

    /**
     * Make the app take over the screen.
     *
     */
    public final void enterFullScreen() {

        logger.debug("Switching to fullscreen");

        // A minimised stage is restored first, even when already full screen.
        if (stage.isIconified()) {
            logger.debug("window was minimized when switching to fullscreen");
            stage.setIconified(false);
        }

        // Repeated calls return here, so the geometry saved by the first call is kept for
        // exitFullScreen.
        if (fullScreen != null && fullScreen) {
            logger.debug("already fullscreen");
            return;
        }

        // Save location and size in order to return stage to where it was before on full screen exit.
        fullScreen = true;
        savedWidth = stage.getWidth();
        savedHeight = stage.getHeight();
        savedX = stage.getX();
        savedY = stage.getY();

        // The stage is placed over the primary screen before setFullScreen, so it covers the
        // screen even if setFullScreen fails.
        stage.setX(Screen.getPrimary().getBounds().getMinX());
        stage.setY(Screen.getPrimary().getBounds().getMinY());
        stage.setHeight(Screen.getPrimary().getBounds().getHeight());
        stage.setWidth(Screen.getPrimary().getBounds().getWidth());

        // Set Always on Top if anchor preference is configured
        stage.setAlwaysOnTop(controller.isNativeReady());

        // Toggle resizable twice; the setting ends up unchanged.
        stage.setResizable(!stage.isResizable());
        stage.setResizable(!stage.isResizable());

        try {
            stage.setFullScreen(true);
        } catch (Exception e) {
            // setFullScreen is allowed to fail
            logger.info("failed in fullscreen {}", e.getMessage());
        }

    }

    /**
     * Make the app exit taking over the screen.
     *
     */

    public final void exitFullScreen() {

        // A null fullScreen, never entered, still runs every exit step and restores the saved
        // geometry.
        if (fullScreen != null && !fullScreen) {
            // Already exited
            return;
        }
        fullScreen = false;

        // Remove always on top mode if application is always anchored
        if (RuntimeEnvironment.isLinux()) {
            // On Linux always-on-top is cleared before leaving full screen. It is cleared again
            // below on every platform.
            stage.setAlwaysOnTop(false);
        }

        stage.setFullScreen(false);
        stage.setTitle(TestNav.getAppName());
        stage.setWidth(savedWidth);
        stage.setHeight(savedHeight);

        stage.toFront();
        stage.requestFocus();
        stage.setX(savedX);
        stage.setY(savedY);

        stage.setAlwaysOnTop(false);

    }

    /**
     * Check if we are in full screen mode.
     *
     * @return true if in full screen mode
     *
     */
    public final boolean isFullScreen() {

        // On macOS the answer comes from AppContext, not from the stage geometry.
        if (RuntimeEnvironment.isMac()) {
            // Load fullScreenState from saved context.
            return AppContext.getInstance().isFullScreenState();
        } else {
            // Fullscreen only if the stage covers the screen and sits at the origin.

            Screen screen = Screen.getPrimary();
            Rectangle2D bounds = screen.getBounds();
            // Sizes are rounded to whole pixels, so 1079.6 and 1080.4 both count as 1080. Because
            // the test uses <=, a stage larger than the screen also counts, but x and y must be
            // exactly 0.
            int screenHeight = (int) Math.round(bounds.getHeight());
            int screenWidth = (int) Math.round(bounds.getWidth());

            int stageHeight = (int) Math.round(stage.getHeight());
            int stageWidth = (int) Math.round(stage.getWidth());

            if (screenHeight <= stageHeight && screenWidth <= stageWidth && stage.getX() == 0 && stage.getY() == 0) {
                logger.debug(
                    // @formatter:off
                    "msg=\"App is fullscreen.\", screenHeight=\"{}\", screenWidth=\"{}\", stageHeight=\"{}\", stageWidth=\"{}\", stageX=\"{}\", stageY=\"{}\"",
                    screenHeight, screenWidth, stageHeight, stageWidth, stage.getX(), stage.getY()
                    // @formatter:on
                );
                return true;
            } else {
                logger.debug(
                    // @formatter:off
                    "msg=\"App is not fullscreen.\", screenHeight=\"{}\", screenWidth=\"{}\", stageHeight=\"{}\", stageWidth=\"{}\", stageX=\"{}\", stageY=\"{}\"",
                    screenHeight, screenWidth, stageHeight, stageWidth, stage.getX(), stage.getY()
                    // @formatter:on
                );

                return false;
            }
        }
    }

    /**
     * Display screen.
     *
     * Add the browser view to the stage and show it.
     */
    public final void showWindow() {

        // Resets fullScreen to false and applies the saved size before the scene is built.
        exitFullScreen();

        StackPane stackPane = new StackPane();
        stackPane.getChildren().add(controller.getBrowserView());
        Scene scene = new Scene(stackPane);

        // Drop presses that follow the previous one too quickly.
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            private long lastClickMillis = 0;

            @Override
            public void handle(MouseEvent mouseEvent) {
                // Exclude repeated click events that happen within a 150 millisecond window.
                long milliseconds = System.currentTimeMillis();
                // For example, presses at 1000 ms and 1120 ms drop the second one. The time is
                // updated even for dropped presses, so a steady burst under 150 ms apart keeps
                // only its first press.
                if (milliseconds - lastClickMillis < 150) {
                    // Consume event so that underlying widgets cannot handle it
                    mouseEvent.consume();
                }
                lastClickMillis = milliseconds;
            }
        });
        stage.setScene(scene);

        // Log the maximum available memory.
        logger.info("Max memory : " + Long.toString(Runtime.getRuntime().maxMemory()));

        stage.setHeight(savedHeight);
        stage.setWidth(savedWidth);

        // An empty hint means no exit message is shown when full screen starts.
        stage.setFullScreenExitHint("");

        // Dummy combination-- never pressed at the same time, so this keystroke shouldn't ever silently cause a fulls-screen-exit within the app.
        stage.setFullScreenExitKeyCombination(new KeyCodeCombination(KeyCode.JAPANESE_HIRAGANA, KeyCombination.ALT_DOWN, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN,
            KeyCombination.META_DOWN));

        // The stage is shown before centring, so centerOnScreen overrides the -1 or saved position
        // set by exitFullScreen.
        stage.show();

        // Position the Stage at the center of the screen.
        stage.centerOnScreen();

    }

    /**
     * Check if application is focused.
     *
     * @return true if focused
     *
     */
    public final boolean hasFocus() {
        return stage.isFocused();
    }

    /**
     * Get the value from the launch parameters.
     *
     * @param key launch parameter
     *
     * @return value of the launch parameter
     */
    public final String getLaunchParam(final String key) {
        if (launchParams == null) {
            return null;
        }
        // A non-String value throws ClassCastException; an absent key returns null.
        return (String) launchParams.get(key);
    }

    /**
     * Request focus for the application window.
     */
    public final void requestFocus() {
        stage.requestFocus();
    }

    public final Stage getStage() {
        return stage;
    }

    public final double getSavedWidth() {
        return savedWidth;
    }

    public final double getSavedHeight() {
        return savedHeight;
    }

    public final double getSavedX() {
        return savedX;
    }

    public final double getSavedY() {
        return savedY;
    }

    public static String getAppName() {
        return "TestNav";
    }

}
