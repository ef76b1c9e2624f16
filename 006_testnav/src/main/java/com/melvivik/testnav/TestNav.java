/*
 * Owns the JavaFX stage of the desktop app. The constructor configures logging and setup, copies
 * launcher parameters into RuntimeEnvironment and NativeLoader, and wires the stage listeners. It
 * then sizes the window to three quarters of the primary screen and hands itself to AppContext
 * through init and start2. createWindow places the AppContext browser view in a scene and shows
 * it, while enterFullScreen and exitFullScreen swap between the saved windowed geometry and the
 * screen bounds through the shared x, y, width, height and fullScreen fields. A close request
 * tears down the cache, session store, server and window before the JVM exits.
 */
package com.melvivik.testnav;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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

public class TestNav {
  static final Logger logger = LoggerFactory.getLogger(TestNav.class);
  private static final String JXBROWSER_KEY = "YOUR_JXBROWSER_LICENSE_KEY";
  /**
   * x and y start at -1 and later hold the windowed position saved by enterFullScreen. Until a
   * position has been saved, exitFullScreen moves the stage to (-1, -1).
   */
  private double x = -1, y = -1;
  /**
   * Set to three quarters of the primary screen bounds in the constructor. enterFullScreen later
   * overwrites them with the windowed size.
   */
  private double width, height;
  private Stage stage = null;
  private Map params = null;
  /*
   * null until the window has been switched into or out of fullscreen
   */
  Boolean fullScreen = null;

  final AppContext controller = AppContext.getInstance();

  public TestNav(Stage stage, Map params) {
    // The key goes into the jxbrowser.license.key system property before the setup calls and
    // before controller.start2 runs.
    System.setProperty("jxbrowser.license.key", JXBROWSER_KEY);
    this.stage = stage;

    LogConfig.configure();
    AppSetup.prepare();
    AppSetup.initialize();

    if (params != null) {
      this.params = params;
      if (params.containsKey("APP_VERSION_UPDATE")) {
        RuntimeEnvironment.setAppVersionUpdate((String) params.get("APP_VERSION_UPDATE"));
        logger.info("APP_VERSION_UPDATE from Launcher : {}",
            params.get("APP_VERSION_UPDATE"));
      }
      if (params.containsKey("APP_VERSION_INSTALLER")) {
        RuntimeEnvironment.setAppVersionInstaller((String) params.get("APP_VERSION_INSTALLER"));
        logger.info("APP_VERSION_INSTALLER from Launcher : {}",
            params.get("APP_VERSION_INSTALLER"));
      }
      if (params.containsKey("UPDATED_NATIVE_LOCATION")) {
        NativeLoader.setUpdatedLocation((String) params.get("UPDATED_NATIVE_LOCATION"));
        logger.info("UPDATED_NATIVE_LOCATION from Launcher : {}",
            params.get("UPDATED_NATIVE_LOCATION"));
      }
      if (params.containsKey("EMBEDDED_URL")) {
        logger.info("EMBEDDED_URL from Launcher : {}",
            params.get("EMBEDDED_URL"));
      }

      if (params.containsKey("STORE_PACKAGED_MODE")) {
        // new Boolean(String) is true only for "true", ignoring case. Any other text, including a
        // null value, gives false.
        RuntimeEnvironment.setStorePackagedMode(new Boolean((String) params.get("STORE_PACKAGED_MODE")));
        logger.info("STORE_PACKAGED_MODE from Launcher : {}",
            params.get("STORE_PACKAGED_MODE"));
      }
      if (params.containsKey("STORE_PACKAGED_JXBROWSER_DIRECTORY")) {
        RuntimeEnvironment.setJxBrowserDirectory((String) params.get("STORE_PACKAGED_JXBROWSER_DIRECTORY"));
        logger.info("STORE_PACKAGED_JXBROWSER_DIRECTORY from Launcher : {}",
            params.get("STORE_PACKAGED_JXBROWSER_DIRECTORY"));
      }

      if (params.containsKey("DISPLAY_VERSION_OVERRIDE")) {
        RuntimeEnvironment.setDisplayVersionOverride((String) params.get("DISPLAY_VERSION_OVERRIDE"));
        logger.info("DISPLAY_VERSION_OVERRIDE from Launcher : {}",
            params.get("DISPLAY_VERSION_OVERRIDE"));
      }
    }

    // Session data is flushed before the server shuts down. System.exit(0) is queued with
    // runLater, so it runs after this handler returns rather than inside it.
    stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
      public final void handle(WindowEvent event) {
        logger.info("Cleaning up resources before shutdown");
        controller.clearCache();
        controller.getServer().getSessionStore().flush();
        controller.getServer().shutdown();
        controller.closeWindow();
        Platform.exit();
        Platform.runLater(new Runnable() {
          public final void run() {
            System.exit(0);
          }
        });
      }
    });
    stage.focusedProperty().addListener(new ChangeListener<Boolean>() {
      public final void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue,
          Boolean newPropertyValue) {
        // Only a loss of focus (new value false) triggers checkSecurity, deferred with runLater.
        // An AppFailure from it is only logged.
        if (!newPropertyValue) {
          Platform.runLater(new Runnable() {
            public final void run() {
              try {
                controller.checkSecurity();
              } catch (AppFailure p) {
                logger.error(p.getMessage());
              }
            }
          });
        }
      }
    });
    stage.xProperty().addListener(new ChangeListener<Number>() {
      public final void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
        // While fullScreen is TRUE, any horizontal move away from 0 is snapped back. The null
        // check comes first because unboxing a null Boolean would throw before the first switch.
        if (fullScreen != null && fullScreen && stage.getX() != 0.0) {
          stage.setX(0);
        }
      }
    });
    stage.yProperty().addListener(new ChangeListener<Number>() {
      public final void changed(final ObservableValue<? extends Number> ov, final Number oldValue,
          final Number newValue) {
        if (fullScreen != null && fullScreen && stage.getY() != 0.0) {
          stage.setY(0.0);
        }
      }
    });

    // Window size comes from the JavaFX scaled bounds, while the physical AWT display mode is only
    // logged. For example, a 1920x1080 screen gives 1920*3/4 = 1440 by 1080*3/4 = 810.
    final Rectangle2D bounds = Screen.getPrimary().getBounds();
    final GraphicsDevice device =
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    int physicalheight = device.getDisplayMode().getHeight();
    int physicalwidth = device.getDisplayMode().getWidth();
    double heightScaling = bounds.getHeight();
    double widthScaling = bounds.getWidth();
    this.height = heightScaling * 3 / 4;
    this.width = widthScaling * 3 / 4;

    logger.info("Physical screen height {}, width {} ", physicalheight, physicalwidth);
    logger.info("Scaled screen height {}, width {} ", heightScaling, widthScaling);
    logger.info("Opening window with height of {} and width of {}", height, width);

    // init receives this instance after all fields and listeners are set, and start2 follows it.
    controller.init(this);
    controller.start2();
  }

  /**
   * Enters Fullscreen
   */
  public final void enterFullScreen() {
    logger.debug("Switching to fullscreen");

    // A minimized stage is restored even when it is already fullscreen, because this check runs
    // before the early return.
    if (stage.isIconified()) {
      logger.debug("window was minimized when switching to fullscreen");
      stage.setIconified(false);
    }

    if (fullScreen != null && fullScreen) {
      logger.debug("already fullscreen");
      return;
    }

    // The current windowed geometry is saved before the stage is stretched to the primary screen
    // bounds, so exitFullScreen can restore it.
    fullScreen = Boolean.TRUE;
    this.width = stage.getWidth();
    this.height = stage.getHeight();
    this.x = stage.getX();
    this.y = stage.getY();
    stage.setX(Screen.getPrimary().getBounds().getMinX());
    stage.setY(Screen.getPrimary().getBounds().getMinY());
    stage.setHeight(Screen.getPrimary().getBounds().getHeight());
    stage.setWidth(Screen.getPrimary().getBounds().getWidth());
    // The stage stays on top only when AppContext reports native support as ready.
    stage.setAlwaysOnTop(controller.isNativeReady());

    // Toggles resizable twice, which leaves it unchanged but makes the stage update its state.
    stage.setResizable(!stage.isResizable());
    stage.setResizable(!stage.isResizable());

    // If setFullScreen fails, the error is only logged. The stage keeps the manual screen-sized
    // geometry and fullScreen stays TRUE.
    try {
      stage.setFullScreen(true);
    } catch (Exception ex) {
      logger.info("failed in fullscreen {}", ex.getMessage());
    }
  }

  /**
   * Exits Fullscreen
   */
  public final void exitFullScreen() {
    // Returns early only when the state is explicitly windowed. A null state (never switched)
    // falls through and applies the saved geometry.
    if (fullScreen != null && !fullScreen) {
      return;
    }

    fullScreen = Boolean.FALSE;

    // On Linux, always-on-top is dropped before leaving fullscreen. On every platform it is
    // cleared again at the end.
    if (RuntimeEnvironment.isLinux()) {
      stage.setAlwaysOnTop(false);
    }
    stage.setFullScreen(false);
    stage.setTitle("TestNav");
    stage.setWidth(width);
    stage.setHeight(height);
    stage.toFront();
    stage.requestFocus();
    // Position is restored after size and focus, using the x and y saved by enterFullScreen, or -1
    // if none were saved.
    stage.setX(x);
    stage.setY(y);
    stage.setAlwaysOnTop(false);
  }

  /**
   * Judges by geometry rather than the fullScreen field. Sizes are rounded to whole pixels, and
   * the stage must be at least as large as the primary bounds and sit at (0, 0). For example, with
   * bounds of 1920x1080, a stage of 1919.6x1080 at (0, 0) rounds to 1920 and counts as fullscreen.
   */
  public final boolean isFullScreen() {
    final Rectangle2D bounds = Screen.getPrimary().getBounds();
    int appHeight = (int) Math.round(bounds.getHeight());
    int appWidth = (int) Math.round(bounds.getWidth());
    int stageHeight = (int) Math.round(stage.getHeight());
    int stageWidth = (int) Math.round(stage.getWidth());
    if (appHeight > stageHeight || appWidth > stageWidth || stage.getX() != 0
        || stage.getY() != 0) {
      logger.debug(
          "App is not full screen, app screen height : {}, app screen width : {}, "
              + "stage height : {}, stage width : {}, stage x : {}, stage y : {}",
          appHeight, appWidth, stageHeight, stageWidth, stage.getX(), stage.getY());
      return false;
    }
    return true;
  }

  public final void createWindow() {
    // On the first call, fullScreen is still null, so exitFullScreen runs in full. It sets the
    // state to FALSE and applies the saved size and the (-1, -1) position, which centerOnScreen
    // below replaces.
    exitFullScreen();

    StackPane root = new StackPane();

    root.getChildren().add(controller.getBrowserView());
    Scene scene = new Scene(root);
    // Drops a mouse press that follows the previous one within 150 ms
    scene.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
      @Override
      public final void handle(MouseEvent event) {
        long clickTime = System.currentTimeMillis();
        long diff = clickTime - lastClickTime;
        if (diff < 150)
          event.consume();
        lastClickTime = clickTime;
      }

      // This timestamp belongs to the filter and starts at 0, so the first press always passes. It
      // is updated on dropped presses too, so in a run of presses each under 150 ms apart, every
      // press after the first is dropped.
      private long lastClickTime = 0l;
    });
    stage.setScene(scene);

    /*
     * Memory info
     */
    logger.info("Max memory : " + Long.toString(Runtime.getRuntime().maxMemory()));
    // Applies the size held in width and height: either the initial three-quarter size or the
    // windowed size saved by enterFullScreen.
    stage.setHeight(this.height);
    stage.setWidth(this.width);

    // An empty hint suppresses the on-screen fullscreen exit message.
    stage.setFullScreenExitHint("");

    // Leaving fullscreen by keyboard requires Hiragana with Alt, Ctrl, Shift and Meta all held.
    stage.setFullScreenExitKeyCombination(new KeyCodeCombination(KeyCode.JAPANESE_HIRAGANA,
        KeyCombination.ALT_DOWN, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN,
        KeyCombination.META_DOWN));

    stage.show();
    // Centering after show replaces the position applied by exitFullScreen.
    stage.centerOnScreen();
  }

  public final boolean isWindowFocused() {
    return stage.isFocused();
  }

  /**
   * Returns null when the launcher passed no map or the key is absent. Values are cast to String.
   */
  public final String getParameter(String key) {
    if (params == null) {
      return null;
    } else {
      return (String) params.get(key);
    }
  }

  public final void requestFocus() {
    stage.requestFocus();
  }

  public final Stage getStage() {
    return stage;
  }

  /**
   * These getters return the saved windowed geometry, not the live stage size.
   */
  public final double getWidth2() {
    return width;
  }

  public final double getHeight2() {
    return height;
  }

  public final double getX() {
    return x;
  }

  public final double getY() {
    return y;
  }

  /**
   * The name of the TestNav Application
   * 
   * @return the name of the application
   */
  public static String getAppName() {
    return "TestNav";
  }

}
