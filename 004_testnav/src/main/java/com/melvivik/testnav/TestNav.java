package com.melvivik.testnav;

import java.awt.DisplayMode;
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
 * Manages the main application stage.
 */
public class TestNav {
    private static final Logger logger = LoggerFactory.getLogger(TestNav.class);
    private double savedX = -1;
    private double savedY = -1;
    private double width;
    private double height;
    private Stage stage = null;
    private Map launchParams = null;
	Boolean fullscreen = null;
	final BrowserApp controller = BrowserApp.getInstance();

    /**
     * Method called from Launcher to initialize Application
     * 
     * @param stage Stage created automatically by JFX
     * @param par Map of all parameters passed by Launcher
     */
    public TestNav(final Stage stage, Map par) {
    	
        this.stage = stage;
        // File logging and ErrorReporter are set up before the launch parameters are read and
        // logged below.
        LogConfig.initFileLogging();
        ErrorReporter.init();
        ErrorReporter.start();
        // With a null map, launchParams stays null and getLaunchParam returns null for every key.
        if (par != null) {
            launchParams = par;

            // Log all parameters sent to us from launcher
            if (par.containsKey("APP_VERSION_UPDATE")) {
                AppEnvironment.setBuildId((String) par.get("APP_VERSION_UPDATE"));
                logger.info("APP_VERSION_UPDATE from Launcher : {}", par.get("APP_VERSION_UPDATE"));
            }
            if (par.containsKey("APP_VERSION_INSTALLER")) {
                AppEnvironment.setVersion((String) par.get("APP_VERSION_INSTALLER"));
                logger.info("APP_VERSION_INSTALLER from Launcher : {}", par.get("APP_VERSION_INSTALLER"));
            }
            if (par.containsKey("UPDATED_NATIVE_LOCATION")) {
                NativeClassLoader.setNativeDirectory((String) par.get("UPDATED_NATIVE_LOCATION"));
                logger.info("UPDATED_NATIVE_LOCATION from Launcher : {}", par.get("UPDATED_NATIVE_LOCATION"));
            }
            if (par.containsKey("EMBEDDED_URL")) {
                logger.info("EMBEDDED_URL from Launcher : {}", par.get("EMBEDDED_URL"));
            }
            if (par.containsKey("STORE_PACKAGED_MODE")) {
                // new Boolean(String) is true only for "true", in any letter case. Any other text,
                // including null, gives false.
                AppEnvironment.setStoreBuild(new Boolean((String) par.get("STORE_PACKAGED_MODE")));
                logger.info("STORE_PACKAGED_MODE from Launcher : {}", par.get("STORE_PACKAGED_MODE"));
            }
            if (par.containsKey("STORE_PACKAGED_JXBROWSER_DIRECTORY")) {
                AppEnvironment.setJxBrowserPath((String) par.get("STORE_PACKAGED_JXBROWSER_DIRECTORY"));
                logger.info("STORE_PACKAGED_JXBROWSER_DIRECTORY from Launcher : {}", par.get("STORE_PACKAGED_JXBROWSER_DIRECTORY"));
            }
            if (par.containsKey("DISPLAY_VERSION_OVERRIDE")) {
                AppEnvironment.setUserAgentOverride((String) par.get("DISPLAY_VERSION_OVERRIDE"));
                logger.info("DISPLAY_VERSION_OVERRIDE from Launcher : {}", par.get("DISPLAY_VERSION_OVERRIDE"));
            }
        }

        // Install close listener so we can shut down when TestNav closed
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public final void handle(WindowEvent we) {
                // Cleanup order: the cache, then the scheduler, then the command manager, then the
                // controller, and only after that the FX platform.
                logger.info("Cleaning up resources before shutdown");
                controller.clearCache();
                controller.getCommandManager().getScheduler().stop();
                controller.getCommandManager().shutDown();
                controller.dispose();
                Platform.exit();
                // Force the JVM to exit once the FX thread gets to it
                Platform.runLater(new Runnable() {
                    @Override
                    public final void run() {
                        System.exit(0);
                    }
                });
            }
        });

       // Install focus listener so we can react when focus is lost
        stage.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                Boolean focused = newValue;

                // Only losing focus triggers work. onFocusLost runs later on the FX thread, and a
                // CodedException from it is logged, not rethrown.
                if (!focused) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                controller.onFocusLost();
                            } catch (CodedException ce) {
                                logger.error(ce.getMessage());
                            }
                        }
                    });
                }
            }
        });
        // Keep the window pinned to the screen origin while fullscreen
		stage.xProperty().addListener(new ChangeListener<Number>() {
			  @Override
			  public final void changed(ObservableValue<? extends Number> value, Number oldValue, Number newValue) {

					// fullscreen stays null until enterFullscreen or exitFullscreen first runs, so
					// no pinning happens before then.
					if(fullscreen != null) {
						// setX(0) fires this listener again, and the != 0 check stops it from
						// looping.
						if(fullscreen && stage.getX() != 0) {
							stage.setX(0);
						}
					}
			  }
		});
		stage.yProperty().addListener(new ChangeListener<Number>() {
			  @Override
			  public final void changed(ObservableValue<? extends Number> value, Number oldValue, Number newValue) {

					if(fullscreen != null) {
						if(fullscreen && stage.getY() != 0) {
							stage.setY(0);
						}
					}
			  }
		});

    	// Screen bounds are scaled units, while DisplayMode gives physical pixels. Only the scaled
    	// size sets the window size; the physical size is only logged.
    	Rectangle2D rect = Screen.getPrimary().getBounds();
    	GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    	DisplayMode dm = gd.getDisplayMode(); //get the current mode
    	int physicalHeight = dm.getHeight();
    	int physicalWidth = dm.getWidth();
    	double scaledHeight = rect.getHeight();
    	double scaledWidth = rect.getWidth();
    	
        // Default width and height to 3/4 of the primary screen size
        this.height = (scaledHeight * 3) / 4;
        // For example, a 1920 by 1080 scaled screen gives a window 1440 wide and 810 high.
        this.width = (scaledWidth * 3) / 4;    	

    	
    	logger.info ("Physical screen height {}, width {} ",physicalHeight, physicalWidth);
    	logger.info ("Scaled screen height {}, width {} ", scaledHeight, scaledWidth);
    	logger.info ("Opening window with height of {} and width of {}", height, width);

        // The controller must hold this instance before launch is called.
        controller.setTestNav(this);

        controller.launch();
    }


    /**
     * Enter fullscreen mode.
     *
     * This saves the current size and position of the window
     * and resizes it to fill the primary screen.
     */
    public final void enterFullscreen() {
        logger.debug("Switching to fullscreen");
        
        // Check to see if the window was minimized when switching to full screen
        if (stage.isIconified()) {
        	logger.debug("window was minimized when switching to fullscreen");
        	stage.setIconified(false);
        }
        
        // This check runs after the un-minimize step, so a minimized window is restored even when
        // the method returns early.
        if (fullscreen != null && fullscreen == true) {
        	logger.debug("already fullscreen");
        	return;
        }
        fullscreen = true;
        // Size and position are saved only when entering fullscreen, so a repeated call cannot
        // overwrite them with the screen size. exitFullscreen restores these values.
        width = stage.getWidth();
        height = stage.getHeight();
        // save the current x, y so we can resume at that spot when we go back out of full screen
        savedX = stage.getX(); 
        savedY = stage.getY();
        // The stage is first sized to the primary screen bounds by hand. If setFullScreen then
        // throws, the window still covers the screen.
        stage.setX(Screen.getPrimary().getBounds().getMinX());
        stage.setY(Screen.getPrimary().getBounds().getMinY());
        stage.setHeight(Screen.getPrimary().getBounds().getHeight());
        stage.setWidth(Screen.getPrimary().getBounds().getWidth());
        stage.setAlwaysOnTop(controller.isAlwaysOnTop());
        
        // Toggle resizable back and forth; the final value is unchanged
        stage.setResizable(! stage.isResizable());
        stage.setResizable(! stage.isResizable());
        try {
        	// Set full screen to true
        	stage.setFullScreen(true);
        } catch (Exception e) {
        	logger.info("failed in fullscreen {}", e.getMessage());
        }
    }

    /**
     * Exit fullscreen mode
     * 
     * This restores the prior size and positioning of the window.
     *
     */
    public final void exitFullscreen() {
        // A null flag does not return here. On a first call savedX and savedY are -1, and width
        // and height are the 3/4 defaults.
        if(fullscreen != null && fullscreen == false)
            return;

        fullscreen = false;
        if(AppEnvironment.isLinux()) {
        	stage.setAlwaysOnTop(false);
        }
        stage.setFullScreen(false);
        stage.setTitle("TestNav");
        stage.setWidth(width);
        stage.setHeight(height);
        stage.toFront();
        stage.requestFocus();
        stage.setX(savedX);
        stage.setY(savedY);
        stage.setAlwaysOnTop(false);

    }

    /**
     * Decides by geometry, not by the fullscreen flag. The stage must sit at 0,0 and be at least
     * screen size after rounding, so a 1919.6-wide stage passes on a 1920 screen.
     */
    public final boolean isFullscreen() {
        Screen screen = Screen.getPrimary();
        int screenHeight = (int) Math.round(screen.getBounds().getHeight());
        int screenWidth = (int) Math.round(screen.getBounds().getWidth());
        int stageHeight = (int) Math.round(stage.getHeight());
        int stageWidth = (int) Math.round(stage.getWidth());

        if (screenHeight <= stageHeight && screenWidth <= stageWidth && stage.getX() == 0 && stage.getY() == 0) {
            return true;
        } else {
            logger.debug("App is not full screen, app screen height : {}, app screen width : {}, stage height : {}, stage width : {}, stage x : {}, stage y : {}", 
            		screenHeight, screenWidth, stageHeight, stageWidth, stage.getX(), stage.getY());
            return false;
        }
    }

   
    /**
     * Name of application
     *
     * @return the string name
     */
    public static String getAppName() {
        return "TestNav";
    }

    public final void openWindow() {
        // On the first call this applies the default size and the -1,-1 position. centerOnScreen
        // at the end then moves the window.
        exitFullscreen(); // exitFullscreen will set us to the saved x, y position
    	StackPane sp = new StackPane();
    	sp.getChildren().add(controller.getView());
    	final Scene scene = new Scene(sp);
    	// Swallow mouse presses that come within 150 ms of the previous one
    	scene.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {

    		// Each press resets the timer, even one that was swallowed. With clicks every 100 ms,
    		// every press after the first is dropped.
    		private long lastPressTime = 0;
            
            @Override
            public final void handle(MouseEvent event) {
                long now = System.currentTimeMillis();
                if ((now - lastPressTime) < 150) {
                  event.consume();
                }
                lastPressTime = now;
            }
    	});

		stage.setScene(scene);
		logger.info("Max memory : " + Long.toString(Runtime.getRuntime().maxMemory()));
		stage.setHeight(height);
		stage.setWidth(width);
        stage.setFullScreenExitHint(""); // disable the default full screen hint
        // hide full screen exit hint by setting your own key-combination here:
        stage.setFullScreenExitKeyCombination(new KeyCodeCombination(KeyCode.JAPANESE_HIRAGANA, KeyCombination.ALT_DOWN,
        		KeyCombination.CONTROL_DOWN,  KeyCombination.SHIFT_DOWN, KeyCombination.META_DOWN));

		stage.show();
        // Centering runs after show and replaces the position that exitFullscreen restored.
        stage.centerOnScreen();
    }
    
    public final boolean isFocused() {
    	return stage.isFocused();
    }

    /**
     * Values are cast to String, so each launch parameter must be a String or null.
     */
    public final String getLaunchParam(String key) {
        if (launchParams == null) {
            return null;
        }
        return (String) launchParams.get(key);
    }
    
    public final void focus() {
    	stage.requestFocus(); 
    }
    
    
    public final Stage getStage() {
    	return stage;
    }
    
    /**
     * getWidth and getHeight return the saved windowed size, which need not match the current
     * stage size.
     */
    public final double getWidth() {
    	return width;
    }
    
    public final double getHeight() {
    	return height;
    }
    
    /**
     * getX and getY return the position saved when entering fullscreen, not the current position.
     * They are -1 until the first entry.
     */
    public final double getX() {
    	return savedX;
    }
    
    public final double getY() {
    	return savedY;
    }
    
}
