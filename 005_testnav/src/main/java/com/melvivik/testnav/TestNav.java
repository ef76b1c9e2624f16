/*
 * Builds and manages the main window around the controller's browser view. The constructor records
 * launcher values and installs window listeners. It then has the AppController create the caches
 * and dispatcher (init) before starting the browser (start2). initWindow must run after that,
 * because it puts the controller's view into the scene. enterFullScreen saves the windowed bounds
 * that exitFullScreen restores, and the fullScreen flag turns a repeated call of either into a
 * no-op.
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

/**
 * Main window of the application; manages the stage and its full screen state.
 *
 */
public class TestNav {

	final static Logger logger = LoggerFactory.getLogger(TestNav.class);
	/**
	 * Windowed position and size, set by initWindow or enterFullScreen and restored by
	 * exitFullScreen.
	 */
	private double savedX;
	private double savedY;
	private double savedWidth;
	private double savedHeight;
	private Stage stage = null;
	private Map launchParams = null;

	final AppController controller;

	/**
	 * Null until the first enter or exit call, so the first call of either always proceeds.
	 */
	private Boolean fullScreen = null;

	/**
	 * Create a new view, given the latest stage
	 *
	 * @param paramStage
	 * @param launchParams 
	 */
	public TestNav(Stage paramStage, Map launchParams) {

		// Initialize
		stage = paramStage;
		controller = AppController.getInstance();

		// Initialize logging
		LogManager.initLogging();

		// Print system information
		PageUtils.logMacModel();
		PageUtils.logSystemInfo();

		// Only the two version values and the native directory are passed to other classes;
		// EMBEDDED_URL is just logged. All values stay readable through getLaunchParam.
		if (launchParams != null) {
			// Save launcher parameters
			this.launchParams = launchParams;
			// APP_VERSION_UPDATE
			if (launchParams.containsKey("APP_VERSION_UPDATE")) {
				AppEnvironment.setBuildTag((String)launchParams.get("APP_VERSION_UPDATE"));
				logger.info("APP_VERSION_UPDATE from Launcher : {}", launchParams.get("APP_VERSION_UPDATE"));
			}
			// APP_VERSION_INSTALLER
			if (launchParams.containsKey("APP_VERSION_INSTALLER")) {
				AppEnvironment.setVersion((String)launchParams.get("APP_VERSION_INSTALLER"));
				logger.info("APP_VERSION_INSTALLER from Launcher : {}", launchParams.get("APP_VERSION_INSTALLER"));
			}
			// UPDATED_NATIVE_LOCATION
			if (launchParams.containsKey("UPDATED_NATIVE_LOCATION")) {
				NativeLibLoader.setNativeDir((String)launchParams.get("UPDATED_NATIVE_LOCATION"));
				logger.info("UPDATED_NATIVE_LOCATION from Launcher : {}", launchParams.get("UPDATED_NATIVE_LOCATION"));
			}
			// EMBEDDED_URL
			if (launchParams.containsKey("EMBEDDED_URL")) {
				logger.info("EMBEDDED_URL from Launcher : {}", launchParams.get("EMBEDDED_URL"));
			}
		}

		// Stops the browser, saves settings and shuts the dispatcher down before exiting the
		// platform. It then queues System.exit to end the JVM.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent e) {
				logger.info("Cleaning up resources before shutdown");
				controller.stop();
				controller.getContext().getSettings().save();
				controller.getContext().shutdown();
				controller.reloadBrowser();
				Platform.exit();
				Platform.runLater(new Runnable() {
					public void run() {
						System.exit(0);
					}
				});
			}
		});
		// check window focus
		stage.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, final Boolean newValue) {
				// A change from false can only mean the window gained focus. The refresh is
				// deferred to the FX thread, and a JxBrowserException is only printed.
				if (!oldValue) {
					Platform.runLater(new Runnable() {
						public void run() {
							try {
								controller.refresh();
							} catch (JxBrowserException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});

		// keep the window at the origin while full screen
		stage.xProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
				// While full screen, any move off x 0 is undone at once; the y listener below does
				// the same for y.
				if (stage.isFullScreen() && stage.getX() != 0) {
					stage.setX(0);
				}
			}
		});

		stage.yProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
				if (stage.isFullScreen() && stage.getY() != 0) {
					stage.setY(0);
				}
			}
		});

		// Order matters: init creates the dispatcher that start2 hands to the browser manager.
		controller.init(this); // start cache and servers
		controller.start2(); // start the application
	}

	public void enterFullScreen() {
		logger.debug("Switching to fullscreen");
		if (fullScreen != null && fullScreen)
		{
			return;
		}
		fullScreen = true;

		savedWidth = stage.getWidth();
		savedHeight = stage.getHeight();
		savedX = stage.getX();
		savedY = stage.getY();
		// The window stays on top only when the controller reports the native session as unlocked.
		stage.setAlwaysOnTop(controller.isReady());
		try {
			stage.setFullScreen(true);
		} catch (Exception e) {
			logger.info("failed in fullscreen {}", e.getMessage());
		}
	}

	public void exitFullScreen() {
		if (fullScreen != null && !fullScreen)
		{
			return;
		}
		fullScreen = false;

		// Linux clears always-on-top before leaving full screen; every platform clears it again at
		// the end.
		if (AppEnvironment.isLinux())
			stage.setAlwaysOnTop(false);

		stage.setFullScreen(false);
		stage.setTitle("TestNav");
		stage.setWidth(savedWidth);
		stage.setHeight(savedHeight);
		stage.toFront();
		stage.requestFocus();
		stage.setX(savedX);
		stage.setY(savedY);
		stage.setAlwaysOnTop(false);
	}

	public boolean isCoveringScreen() {
		Screen primScreen = Screen.getPrimary();
		Rectangle2D primScreenBounds = primScreen.getBounds();
		// True only at position 0,0 with a size at least that of the primary screen's bounds; for
		// example, a 1920 by 1080 screen needs width 1920 or more and height 1080 or more.
		if (primScreenBounds.getHeight() <= stage.getHeight() && primScreenBounds.getWidth() <= stage.getWidth() && stage.getX() == 0 && stage.getY() == 0)
			return true;
		return false;
	}

	public void initWindow() {
		Screen scaledScreenInfo = Screen.getPrimary();
		Rectangle2D scaledScreenBounds = scaledScreenInfo.getBounds();
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

		int nativeHeight = gd.getDisplayMode().getHeight();
		int nativeWidth = gd.getDisplayMode().getWidth();
		double scaledHeight = scaledScreenBounds.getHeight();
		double scaledWidth = scaledScreenBounds.getWidth();

		// The first windowed size is three quarters of the scaled screen, so 1600 by 900 gives
		// 1200 by 675. exitFullScreen applies it, and it does not return early because fullScreen
		// is still null.
		savedHeight = scaledHeight * 3.0 / 4.0;
		savedWidth =  scaledWidth  * 3.0 / 4.0;
		exitFullScreen();

		StackPane stackPanel = new StackPane();
		stackPanel.getChildren().add(controller.getView()); // add browser view
        final Scene scene = new Scene(stackPanel);
		// drop mouse presses that follow the previous one within 150 ms
		scene.addEventFilter( MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>()
		{
			// Updated on every press, including dropped ones, so a steady run of fast presses
			// keeps being dropped.
			private long lastClickTime = 0;

			public void handle( MouseEvent event )
			{
				long currentClickTime = System.currentTimeMillis();
				// For presses at 0, 100 and 300 ms, the one at 100 is consumed and the one at 300
				// passes, since 200 ms have passed since the previous press.
				if( currentClickTime - lastClickTime < 150 )
				{
					( (MouseEvent) event ).consume();
				}
				lastClickTime = currentClickTime;
			}
		} );

		stage.setScene(scene);

		logger.info("Physical screen height {}, width {} ", nativeHeight, nativeWidth);
		logger.info("Scaled screen height {}, width {} ", scaledHeight, scaledWidth);
		logger.info("Opening window with height of {} and width of {}", savedHeight, savedWidth);
		logger.info("Max memory : " + Long.toString(Runtime.getRuntime().maxMemory()));

		stage.setHeight(savedHeight);
		stage.setWidth(savedWidth);
		stage.setFullScreenExitHint(""); // no exit hint when full screen
		// Full screen can only be left with this five-key combination, and no hint text is shown.
		stage.setFullScreenExitKeyCombination(new KeyCodeCombination(KeyCode.JAPANESE_HIRAGANA,
						KeyCombination.ALT_DOWN, KeyCombination.CONTROL_DOWN,
						KeyCombination.SHIFT_DOWN, KeyCombination.META_DOWN)); // exit key
		stage.show(); // show stage
		stage.centerOnScreen(); // center stage on the screen
	}

	/**
	 * Returns null when no launch map was given or the key is absent; values are cast to String.
	 */
	public String getLaunchParam(String name) {
		if (this.launchParams == null) {
			return null;
		}
		else {
			return (String) this.launchParams.get(name);
		}
	}

}
