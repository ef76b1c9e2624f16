/*
 * Creates and manages the main application window. The constructor sets up logging, an OS open-URI
 * handler, settings passed in by the launcher, the close handler, and focus and move listeners
 * that pin the window's position. It also sets a starting size of three quarters of the primary
 * screen, starts the controller and runs a loopback socket thread that accepts URLs to open.
 * enterFullscreen saves the window bounds and exitFullscreen restores them, and the fullscreen
 * field records the last requested state. The x listener acts only when that field is false, and
 * the y listener only when it is true.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.natives.NativeLibraryLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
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
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestNav {

	static final Logger LOG = LoggerFactory.getLogger(TestNav.class);

	/**
	 * -1 means no windowed position has been saved yet. showWindow calls exitFullscreen before any
	 * save, so the window first moves to -1,-1 and is then centered.
	 */
	private double savedX = -1;
	private double savedY = -1;
	private double savedWidth;
	private double savedHeight;
	/**
	 * Stage height minus scene height, measured in the y listener while in fullscreen; it stays
	 * null until then.
	 */
	Double decorationHeight;
	/**
	 * Used only on Mac in the y listener: lastYValue and fixedY track the y value the system
	 * reports twice in a row, and the window is held at that value.
	 */
	double lastYValue=0;
	double fixedY=0 ;

	private Stage stage = null;
	private Map launchParams = null;
	/**
	 * Null until the first enter or exit call, then true or false for the last requested state.
	 */
	Boolean fullscreen = null;
	final TestNavController context = TestNavController.getInstance();

	/**
	 * Cleared by the shutdown hook to stop the socket loop; it is volatile so the socket thread
	 * sees the change.
	 */
	private volatile Boolean running = true;

	public TestNav(Stage primaryStage, Map launchParams) {

		System.setProperty("jxbrowser.license.key","YOUR_JXBROWSER_LICENSE_KEY");

		stage = primaryStage;
		LogManager.initLogging();

		PageHelper.logMacModel();
		PageHelper.logSystemInfo();

		try {
			if (java.awt.Desktop.isDesktopSupported()) {
				java.awt.Desktop.getDesktop().setOpenURIHandler(e -> {
					String originalUri = e.getURI().toString();
					String modifiedUri = originalUri.replaceFirst("tnav://", "https://");
					LOG.info("msg=\"Handling open URI event.\", originalUri=\"{}\", modifiedUri=\"{}\"", e.getURI(), modifiedUri);
					context.setLocale(modifiedUri);
				});
			} else {
				LOG.info("Desktop util class not supported on this platform");
			}
		} catch (Exception e) {
			LOG.info("Desktop util class not supported on this platform");
		}

		
		// Every launcher key is optional and is applied only when present. The map is kept only
		// when non-null, which is what getLaunchParam relies on.
		if (launchParams != null) {
			this.launchParams = launchParams;

			if(launchParams.containsKey("APP_VERSION_UPDATE")) {
				AppEnvironment.appendVersionSuffix((String) launchParams.get("APP_VERSION_UPDATE"));
				LOG.info("APP_VERSION_UPDATE from Launcher : {}", launchParams.get("APP_VERSION_UPDATE"));
			}
				
			if(launchParams.containsKey("UPDATED_NATIVE_LOCATION")) {
				NativeLibraryLoader.setUpdatePackagePath((String) launchParams.get("UPDATED_NATIVE_LOCATION"));
				LOG.info("UPDATED_NATIVE_LOCATION from Launcher : {}", launchParams.get("UPDATED_NATIVE_LOCATION"));
			}
				
			if(launchParams.containsKey("EMBEDDED_URL"))
				LOG.info("EMBEDDED_URL from Launcher : {}", launchParams.get("EMBEDDED_URL"));

			if(launchParams.containsKey("STORE_PACKAGED_MODE")) {
				AppEnvironment.setStoreBuild(Boolean.valueOf((String) launchParams.get("STORE_PACKAGED_MODE")));
				LOG.info("STORE_PACKAGED_MODE from Launcher : {}", launchParams.get("STORE_PACKAGED_MODE"));
			}

			if(launchParams.containsKey("STORE_PACKAGED_JXBROWSER_DIRECTORY")) {
				AppEnvironment.setStorePath((String) launchParams.get("STORE_PACKAGED_JXBROWSER_DIRECTORY"));
				LOG.info("STORE_PACKAGED_JXBROWSER_DIRECTORY from Launcher : {}", launchParams.get("STORE_PACKAGED_JXBROWSER_DIRECTORY"));
			}

			if(launchParams.containsKey("DISPLAY_VERSION_OVERRIDE")) {
				AppEnvironment.setVersionOverride((String) launchParams.get("DISPLAY_VERSION_OVERRIDE"));
				LOG.info("DISPLAY_VERSION_OVERRIDE from Launcher : {}", launchParams.get("DISPLAY_VERSION_OVERRIDE"));
			}
		}


		// On close, the cache is cleared, the background worker stopped, the app context disposed
		// and the browser reloaded before JavaFX exits. System.exit is then queued with runLater.
		primaryStage.setOnCloseRequest( new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent e) {
				// Clean up resources, free resources
				LOG.info("Cleaning up resources before shutdown");
				context.clearCache();
				context.getAppContext().getBackgroundWorker().stop();

				context.getAppContext().dispose();
				context.reloadBrowser();

				Platform.exit();
			
				Platform.runLater( new Runnable() {
			            @Override 
			            public void run()
			            {
			            	System.exit(0);
			            }
				});
			}
		});

		/**
		* Add a change listener for lose and gain of focus.
        */
		primaryStage.focusedProperty().addListener(new FocusChangeListener(this));

        /**
         * Add a change listener for horizontal window moves.
         */
        primaryStage.xProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
				final double windowPosX = newValue.doubleValue();
				
				// Returns when the state is null or true, so the rest runs only after
				// exitFullscreen has set it false.
				if(fullscreen == null || fullscreen) {
					return;
				}
				// For a white-listed title, the shared fullscreen flag is refreshed from
				// isFullscreen. When the window still measures as fullscreen, x is recorded as the
				// screen width, and a resizable stage whose x differs from currentDesktopWidth is
				// moved to that value.
				if(XeSubnetwork.isTestNavWhiteList(stage.getTitle())) {
					context.windowInfo.fullScreen = isFullscreen();
					if (context.windowInfo.fullScreen) {
						context.windowInfo.screenWidth = windowPosX;
					}
					if(context.windowInfo.fullScreen && context.windowInfo.currentDesktopWidth() != windowPosX) {
						if(stage.isResizable())
							stage.setX((double) context.windowInfo.currentDesktopWidth());
					}
				}
			}
         });

		primaryStage.yProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
				// Runs only while fullscreen is requested and y has moved off 0. For example, a
				// stage height of 1080 and a scene height of 1052 give a decoration height of 28,
				// and on Linux the stage is then held at y = -28.
				if(fullscreen != null && fullscreen && stage.getY() != 0) {
					decorationHeight = stage.getHeight() - stage.getScene().getHeight();
					if(AppEnvironment.isLinux() && -decorationHeight != stage.getY()) {
						stage.setY(-decorationHeight);
					} else if(!AppEnvironment.isLinux()){
						// On Mac, when the same y value arrives twice in a row, it becomes fixedY.
						// Every non-Linux move is forced back to fixedY, which starts at 0; for
						// example, y events of 25 and then 25 set fixedY to 25.
						if(AppEnvironment.isMac() && fullscreen  && (lastYValue == newValue.doubleValue())  && fixedY != newValue.doubleValue()){
							fixedY = newValue.doubleValue();
						}
						stage.setY(fixedY);
						lastYValue = newValue.doubleValue();
					}
				}
			}
		});

		// JavaFX bounds are in scaled units, while the AWT display mode gives physical pixels.
		// Both are logged, but only the scaled size sets the starting window size.
		Rectangle2D primScreenBounds = Screen.getPrimary().getBounds();
		int screenWidth = 0;
		int screenHeight = 0;

		screenHeight = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getHeight();
		screenWidth = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getWidth();
		
		double scaledScreenHeight = primScreenBounds.getHeight();
		double scaledScreenWidth = primScreenBounds.getWidth();
		
		// For example, a scaled screen of 1920 by 1080 gives a starting window of 1440 by 810.
		savedHeight = scaledScreenHeight * 3/4; 	// medium size
		savedWidth = scaledScreenWidth * 3/4;
		
		LOG.info("Physical screen height "+screenHeight+", width "+screenWidth+" ");
		LOG.info("Scaled screen height "+scaledScreenHeight+", width "+scaledScreenWidth+" ");
		LOG.info("Opening window with height of {} and width of {}", savedHeight, savedWidth);

		context.init(this);
		context.start2();

		new Thread(() -> {
			// Listens on port 9445, bound to the loopback address, with a backlog of 1. Everything
			// a client sends until it closes its side is read as one URL.
			try (ServerSocket serverSocket = new ServerSocket(9445, 1, InetAddress.getByName(null))) {

				while (running) {
					Socket socket = serverSocket.accept();
					int count;
					byte buffer[] = new byte[1024];
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					InputStream inputStream = socket.getInputStream();
					while ((count = inputStream.read(buffer)) != -1) {
						byteArrayOutputStream.write(buffer, 0, count);
					}
					// The bytes are decoded with the platform default charset.
					String embeddedUrl = new String(byteArrayOutputStream.toByteArray());

					// Empty input is ignored. Other text must parse as a URI and convert to a URL
					// before it goes to setLocale, and a bad value is only logged.
					if(!embeddedUrl.isEmpty()) {
						try {
							new URI(embeddedUrl).toURL();
							LOG.info("Launching embedded url: " + embeddedUrl);
							context.setLocale(embeddedUrl);
						}catch (URISyntaxException | MalformedURLException e) {
							LOG.error("Invalid embedded url : " + e.getMessage());
						} catch (Exception e) {
							LOG.error("Exception reading embedded url : " + e.getMessage());
						}

					}
					// After this the loop waits for the next connection; any IOException,
					// including one thrown by accept, ends the listener thread.
					socket.close();
				}
			} catch (IOException e) {
				LOG.error("Exception in reading embedded url: " + e);
			}
		}).start();

		// The loop checks running only between connections.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			running = false;
		}));

	}
	
	public final void enterFullscreen() {
		LOG.debug("Switching to fullscreen");
		
		// A minimized window is restored first, even when it is already fullscreen.
		if (stage.isIconified()) {
			LOG.debug("window was minimized when switching to fullscreen");
			stage.setIconified(false);
		}
		
		// don't do anything if we're already fullscreen
		if (fullscreen!= null && fullscreen.booleanValue()) {
			LOG.debug("already fullscreen");
			return;
		}
		fullscreen = true;
		
		// Bounds are saved before the stage is resized, so exitFullscreen can restore the windowed
		// size and position.
		savedWidth = stage.getWidth();
		savedHeight = stage.getHeight();
		savedX = stage.getX();
		savedY = stage.getY();
		
		stage.setX(Screen.getPrimary().getBounds ().getMinX());
		stage.setY(Screen.getPrimary().getBounds ().getMinY());
		stage.setHeight(Screen.getPrimary().getBounds ().getHeight());
		stage.setWidth(Screen.getPrimary().getBounds ().getWidth());
		
		// The window stays on top only when the controller reports that the blacklist is enabled.
		stage.setAlwaysOnTop(context.isBlacklistEnabled());
		
		// toggle the window stage
		stage.setResizable(!stage.isResizable());
		// The two flips cancel out, so resizable ends as it started.
		stage.setResizable(!stage.isResizable());
		stage.toFront();
		stage.requestFocus();
		
		try {
			// The stage has already been sized to the primary screen by hand, so a failed
			// setFullScreen is only logged and leaves a window that still covers the screen.
			stage.setFullScreen(true);
		} catch(Exception fe) {
			LOG.info("failed in fullscreen {}",fe.getMessage());
		}
	}
	
	public final void exitFullscreen() {
	
		// don't do anything if we're already out of fullscreen
		if ((fullscreen != null) && (!fullscreen.booleanValue())) return;
		
		// A null state also passes the guard above, so the first call, made from showWindow, runs
		// the full restore.
		fullscreen = false;
		
		if (AppEnvironment.isLinux())
			stage.setAlwaysOnTop(false);
		
		stage.setFullScreen(false);
		stage.setTitle(getAppTitle());
		// Size is restored before position. Before any enterFullscreen, the saved values are the
		// three-quarter size and -1,-1.
		stage.setWidth(savedWidth);
		stage.setHeight(savedHeight);
		
		stage.toFront();
		stage.requestFocus();
		
		stage.setX(savedX);
		stage.setY(savedY);
		stage.setAlwaysOnTop(false);
		
	}
	
	public final boolean isFullscreen() {
		// On Mac the controller's flag is returned directly. Elsewhere the window counts as
		// fullscreen when its rounded size is at least the primary screen's and it sits at x 0
		// with y 0, or on Linux with y at minus the decoration height.
		if(AppEnvironment.isMac()) {
			Boolean tmpBool = TestNavController.getInstance().isFullScreen();
			
			return tmpBool;
		}
		
		// get the height of the virtual screen and that of stage
		// these two should normally be equal when we're in fullscreen
		Screen srn = Screen.getPrimary();
		Rectangle2D screenBounds = srn.getBounds();
		// Example: a 1920 by 1080 screen and a 1920.4 by 1080 stage round to equal sizes and pass
		// the size test.
		int screenRealHeight = (int) Math.round(screenBounds.getHeight());
		int screenRealWidth = (int) Math.round(screenBounds.getWidth());
		int vh = (int) Math.round(stage.getHeight());
		int vw = (int) Math.round(stage.getWidth());
		// On Linux, in fullscreen mode, the stage's Y position may be negative by the height of the window decoration.
		if (screenRealHeight <= vh && screenRealWidth <= vw && stage.getX() == 0 && 
				(stage.getY() == 0 || (AppEnvironment.isLinux() && stage.getY() == -decorationHeight))) {
			LOG.debug("msg=\"App is fullscreen.\", screenHeight=\"{}\", screenWidth=\"{}\", stageHeight=\"{}\", stageWidth=\"{}\", stageX=\"{}\", stageY=\"{}\"",
					screenRealHeight,
					screenRealWidth,
					vh,
					vw,
					stage.getX(),
					stage.getY());
			return true;
		}
		
		LOG.debug("msg=\"App is not fullscreen.\", screenHeight=\"{}\", screenWidth=\"{}\", stageHeight=\"{}\", stageWidth=\"{}\", stageX=\"{}\", stageY=\"{}\"",
				screenRealHeight,
				screenRealWidth,
				vh,
				vw,
				stage.getX(),
				stage.getY());
		return false;
	}

	/**
	 * Builds the scene around the browser view and shows the window.
	 */
	public final void showWindow() {
		// Leaves the state false, which makes the x listener active and the y listener idle.
		exitFullscreen();

		StackPane root = new StackPane();
		root.getChildren().add(context.getBrowserView());

		Scene scene = new Scene(root);
		scene.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				// Back presses are consumed in the scene's filter, so the browser view below never
				// receives them.
				if (e.getButton() == MouseButton.BACK)		// Swallow the back button silently
					e.consume();
			}
		});
		stage.setScene(scene);

		LOG.info("Max memory : " + Long.toString(java.lang.Runtime.getRuntime().maxMemory()));

		stage.setHeight(savedHeight);
		stage.setWidth(savedWidth);

		// The empty hint hides the exit message. The exit key is replaced by Alt, Ctrl, Shift and
		// Meta with the Hiragana key, so Escape no longer leaves fullscreen.
		stage.setFullScreenExitHint("");
		stage.setFullScreenExitKeyCombination(new KeyCodeCombination(KeyCode.JAPANESE_HIRAGANA, KeyCombination.ALT_DOWN, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN, KeyCombination.META_DOWN));
		stage.show();
		// Centering after show places the window mid-screen regardless of the saved -1,-1
		// position.
		stage.centerOnScreen();
	}
	
	public final boolean isFocused() {
		return stage.isFocused();
	}
	
	public final String getLaunchParam(String param) {
		// Returns null when the launcher gave no map or the key is absent; values are cast to
		// String.
		if (launchParams == null) {
			return null;
		}
		else {
			return (String) launchParams.get(param);
		}
	}
		
	public final void focus() {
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
	
	public static String getAppTitle() {
		// exitFullscreen also uses this title when it leaves fullscreen.
		return "TestNav";
	}
	
}
