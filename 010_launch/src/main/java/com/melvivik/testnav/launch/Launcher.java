/*
 * Runs a JavaFX application that allows one running instance at a time, brings a local set of
 * update archives in line with a remote config, and then starts the main application class through
 * a custom class loader. init reads the launch parameters, picks the update site and builds the
 * splash UI. start either launches at once, when a jxbrowser directory sits beside the working
 * directory, or shows the splash and runs the update pipeline on a worker thread. That pipeline
 * downloads and decrypts the config and parses it into a platform-filtered list. It then cleans,
 * reuses, downloads, MD5-verifies and extracts the archives, filling jarIndex and classCache for
 * the loader. Worker threads change the UI only through Platform.runLater, and the
 * updateInProgress flag is shared by the worker, the progress poller, showError and launchTestNav.
 */
package com.melvivik.testnav.launch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Launcher extends Application {
	public static enum OperatingSystem { WINDOWS, OSX, LINUX32, LINUX64 }
	/**
	 * Static so that the static helpers such as downloadTo, verifyFiles and createTempExtractDir
	 * can log. init points it at the error log directory and turns on console output only for
	 * custom configurations.
	 */
	protected static final FileLogger logger = new FileLogger();
	/**
	 * Set during init and returned by getInstance, so it is null until init has reached that step.
	 */
	private static Launcher instance;
	
	private OperatingSystem appEnvironment;
	public String appVersion;
	/**
	 * Holds the "update" value from the config's version section; parseConfig passes it on as
	 * APP_VERSION_UPDATE only when it is not "0".
	 */
	private String updateVersion = "0";
	/**
	 * The lock and its channel are kept as fields so the lock on the lock file stays held while
	 * the process runs; stop ends the process through System.exit.
	 */
	private FileLock instanceLock = null;
	private FileChannel lockChannel = null;
	/**
	 * Taken from the named "mode" parameter; "custom" and "test" pick other update sites, and any
	 * other value falls through to the default site.
	 */
	private String mode = "prod";
	private boolean verboseClassLoading = false;
	private boolean customConfig = false;
	private boolean forceLogToFile = false;
	private boolean packaged = false;
	/**
	 * Relative to the working directory. isPackaged replaces it with the canonical path when the
	 * directory exists, and start passes it on as STORE_PACKAGED_JXBROWSER_DIRECTORY.
	 */
	private String jxBrowserPath = "./../jxbrowser";
	private String reserved = null;
	private String platformName = "desktop";
	private String updateSubPath = "update";
	/**
	 * Starts as the site root. The update job then appends platformName and appVersion, so the
	 * config and file URLs sit under a versioned path such as <root>/desktop/1.8.2.
	 */
	private URL updateUrl = null;
	private URL configUrl = null;
	private Pane splashPane;
	private ProgressBar progressBar;
	private Label statusLabel;
	private Label percentLabel;
	private Label detailLabel;
	private Stage primaryStage;
	private GridPane footerGrid;
	private GridPane messageGrid;
	private StackPane buttonPane;
	private Button exitButton;
	/**
	 * Maps each non-directory entry name inside extracted jars, with backslashes turned into
	 * slashes, to the jar's canonical path, and the first jar that holds a name wins. Extracted
	 * files that are not jars are keyed by their own canonical path with a null value.
	 */
	private Map jarIndex = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Holds the class bytes read from extracted jars, keyed by the same entry name string that
	 * jarIndex uses. The keys are weak, so an entry can be dropped once its key string is no
	 * longer reachable elsewhere.
	 */
	private Map classCache = Collections.synchronizedMap(new WeakHashMap<String, byte[]>());
	private LauncherDirectories paths = null;
	/**
	 * Starts true. showError and launchTestNav clear it, and clearing it ends the download
	 * progress polling loop.
	 */
	private boolean updateInProgress = true;
	/**
	 * Every value put here reaches the launched application through its (Stage, Map) constructor.
	 */
	private Map launchArguments = new HashMap<String, String>();
	
	public static void main(String[] args) {
		System.setProperty("java.net.useSystemProxies", "true");					// Use the OS settings for internet protocols	
		System.setProperty("jxbrowser.jni.singleton.fix", "false");
		
		// JavaFX calls init on the launcher thread and then start on the JavaFX application
		// thread, so both system properties above are in place before either runs.
		Launcher.launch(args);
	}
	
	@Override
	public void init() throws Exception {
		// Detected first because LauncherDirectories is built from it, and acquireInstanceLock
		// needs those directories to find the lock file.
		appEnvironment = LauncherUtils.detectPlatform();
		paths = new LauncherDirectories(appEnvironment, this);

		// acquireInstanceLock returns true only when another process already holds the lock, and
		// Platform.exit then asks JavaFX to shut down.
		if(acquireInstanceLock()) {
			Platform.exit();
		}
		
		LauncherUtils.logSystemInfo();

		// APP_VERSION_MAJOR must agree with the "major" value in the config, which the update job
		// compares against "1.8".
		appVersion = "1.8.2";
        setLaunchArgument("APP_VERSION_MAJOR", "1.8");
        setLaunchArgument("APP_VERSION_INSTALLER", "2");
		
		instance = this;
		
		Parameters params = this.getParameters();
		String customUpdateUrl = null;
		
		// Named arguments indicate a custom configuration
		if(!params.getNamed().isEmpty()) {
			// Any named parameter marks the run as custom, even one that none of the checks below
			// read, and that also turns on console logging further down.
			customConfig = true;
			
			if(params.getNamed().containsKey("verbosecl"))
				verboseClassLoading = true;
			
			if(params.getNamed().containsKey("forcelogtofile")) {
				forceLogToFile = true;
			}
			
			mode = params.getNamed().get("mode") == null ? "prod" : params.getNamed().get("mode");
			
			if(mode.equals("custom")) {
				if(params.getNamed().get("updateuri") != null) {
					customUpdateUrl = params.getNamed().get("updateuri");
					
					// A file URL is used only if the path it names exists. Otherwise updateUrl
					// stays null and the default site is applied below.
					if(customUpdateUrl.startsWith("file")) {
						URL url = new URL(customUpdateUrl);
						Path path = Paths.get(url.toURI());

						File file = path.toFile();
						
						if(file.exists())
							this.updateUrl = url;
					} else if(customUpdateUrl.startsWith("http")) {
						// Any value starting with "http", which includes https, is kept if it
						// parses. A value with another scheme is ignored and the default site
						// applies.
						try {
							updateUrl = new URL(customUpdateUrl);
						} catch (MalformedURLException e) {
							logger.log("Invalid update url : " + e.getMessage());
						}
					}
				}
			} else if(mode.equals("test")) {
				// Test mode ignores any updateuri parameter.
				this.updateUrl = new URL("http://test-update.updates.example");
			}
		}
		
		// Check for default update URL, if no override has been found
		if(this.updateUrl == null)
			this.updateUrl = new URL("http://update.updates.example");
		
		// Set the filename for logging
		logger.setLogDirectory(paths.getErrorLogDir());
		
		// Log the custom configuration to the console
		if(customConfig) {
			logger.enableConsole(true);
			logger.log("Starting app with custom configuration.  Mode : " + mode + ", verbose classloading : " + verboseClassLoading + ", alternate update site : " + (customUpdateUrl == null ? "none" : customUpdateUrl) + ", forceLogToFile : " + forceLogToFile);
		}

		// Check for an embedded url
		if(params.getUnnamed().size() == 1) {
			// Only a single unnamed parameter is read as an embedded URL; zero or several are
			// ignored. new URL checks only the syntax, and a value that fails is logged and
			// dropped.
			String embeddedUrl = params.getUnnamed().get(0);
			
			try {
				new URL(embeddedUrl);
				
				this.setLaunchArgument("EMBEDDED_URL", embeddedUrl);
				
				logger.log("Starting with embedded url : " + embeddedUrl);
			} catch (MalformedURLException e) {
				logger.log("Invalid embedded url : " + e.getMessage());
			}
		}
		
		logger.log("Configuring JavaFX windows");
		
		// The splash stacks an image, the progress bar and a footer. The footer's two columns
		// split 90/10 between the status and detail labels and a slot that holds the percent
		// label, or the exit button after an error.
		this.splashPane = new VBox();
		this.progressBar = new ProgressBar();
		this.footerGrid = new GridPane();
		this.messageGrid = new GridPane();
		this.buttonPane = new StackPane();
		
		// getSystemResource resolves the path from the classpath root.
		ImageView imageView = new ImageView(new Image(ClassLoader.getSystemResource("splash/splash.png").toExternalForm()));
		
		// The 820 width matches the 410 half-width that start uses to centre the window.
		progressBar.setPrefWidth(820);
		progressBar.setStyle("-fx-background-color: #f2f2f2; -fx-color: #049cdb; -fx-border-color: #cccccc; -fx-border-width:0; -fx-padding: 0;");
		
		statusLabel = new Label(Messages.getMessage(Messages.MessageKey.startmessage));
		statusLabel.setFont(Font.font("Helvetica", FontWeight.BOLD, 16));
		statusLabel.setTextFill(Color.WHITE);
		
		detailLabel = new Label("");
		detailLabel.setFont(Font.font("Arial", FontWeight.BOLD, 14));
		detailLabel.setTextFill(Color.WHITE);
		
		ColumnConstraints columnConstraint0 = new ColumnConstraints();
		columnConstraint0.setHalignment(HPos.LEFT);
		RowConstraints rowConstraints = new RowConstraints();
		rowConstraints.setValignment(VPos.CENTER);
		
		messageGrid.getColumnConstraints().add(columnConstraint0);
		messageGrid.getRowConstraints().add(rowConstraints);
		messageGrid.add(statusLabel, 0, 0);
		messageGrid.add(detailLabel, 1, 0);
		messageGrid.setAlignment(Pos.CENTER_LEFT);
		messageGrid.setHgap(10);
		
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		
		percentLabel = new Label("0%");
		percentLabel.setFont(Font.font("Helvetica", FontWeight.BOLD, 16));
		percentLabel.setTextFill(Color.WHITE);

		exitButton = new Button(Messages.getMessage(Messages.MessageKey.exitbutton));
		exitButton.setFont(Font.font("Helvetica", FontWeight.BOLD, 16));
		exitButton.setTextFill(Color.WHITE);
		exitButton.setBackground(new Background(
		        new BackgroundFill(Color.web("#3B3B3B"), null, null)));
		// Hidden until showError reveals it. Platform.exit leads JavaFX to call stop, which ends
		// the process.
		exitButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Platform.exit();
			}
		});
		exitButton.setVisible(false);
		
		buttonPane.getChildren().addAll(percentLabel, exitButton);
		
		ColumnConstraints columnConstraint1 = new ColumnConstraints();
		columnConstraint1.setPercentWidth(90);
		columnConstraint1.setHalignment(HPos.LEFT);
		
		ColumnConstraints columnConstraint2 = new ColumnConstraints();
		columnConstraint2.setPercentWidth(10);
		columnConstraint2.setHalignment(HPos.RIGHT);
		
		RowConstraints rowConstraint2 = new RowConstraints();
		rowConstraint2.setValignment(VPos.CENTER);
		
		footerGrid.getColumnConstraints().addAll(columnConstraint1, columnConstraint2);
		footerGrid.getRowConstraints().add(rowConstraint2);
		footerGrid.add(messageGrid, 0, 0);
		footerGrid.add(buttonPane, 1, 0);
		
		footerGrid.setStyle("-fx-background-color: #666666;");
		footerGrid.setPadding(new Insets(5));
		
		this.splashPane.getChildren().addAll(imageView, progressBar, footerGrid);
		this.splashPane.setEffect(new DropShadow());
	}
	
	@Override
	public void start(final Stage primaryStage) {
		this.primaryStage = primaryStage;

		// If it is a Store packaged app, go directly to starting TestNav
		if(this.isPackaged()) {
			// On this path no splash is shown and no update runs. The launched application gets
			// the jxbrowser directory and, when the manifest yields one, a three-part display
			// version.
			this.setLaunchArgument("STORE_PACKAGED_MODE", "true");
			this.setLaunchArgument("STORE_PACKAGED_JXBROWSER_DIRECTORY", jxBrowserPath);
			String displayVersion = this.readStoreManifestVersion();
			
			if(displayVersion != null) {
				this.setLaunchArgument("DISPLAY_VERSION_OVERRIDE", displayVersion);
			}
			
			this.launchTestNav();
			return;
		}
		
		final Stage stage = primaryStage;
		final Launcher launcher = this;
		
		logger.log("Starting splash screen");

		splashPane.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
		final Scene splashScene = new Scene(splashPane);
	        // Drag-over events on the splash are consumed, so nothing can be dropped onto it.
	        splashScene.setOnDragOver(new EventHandler<javafx.scene.input.DragEvent>() {
	        public void handle(javafx.scene.input.DragEvent event) {
	                logger.log("Suppressed drag and drop on "+"splashScene");
	                event.consume();
	            }
	        });
		
		applyWindowIcon(stage);
		
		stage.initStyle(StageStyle.UNDECORATED);
		Rectangle2D bounds = Screen.getPrimary().getBounds();
		stage.setScene(splashScene);
		// The offsets 410 and 255 are half of an 820 by 510 window. On a 1920x1080 primary screen
		// at the origin, the stage lands at x = 960 - 410 = 550 and y = 540 - 255 = 285.
		stage.setX(bounds.getMinX() + bounds.getWidth() / 2 - 410);
		stage.setY(bounds.getMinY() + bounds.getHeight() / 2 - 255);
		stage.show();
		
		logger.log("Scene height :" + splashScene.getHeight() + ", width : " + splashScene.getWidth());
		logger.log("Stage height :" + stage.getHeight() + ", width : " + stage.getWidth());
		logger.log("Stage x :" + stage.getX() + ", y : " + stage.getY());
		
		// The whole update pipeline runs on this worker thread so the splash can keep repainting.
		// Each failure calls showError with its own code and returns, which leaves the splash
		// showing the error and the exit button.
		Thread updateJob = new Thread(new Runnable() {
			@Override
			public void run() {
				logger.log("Starting update processing");
				
				// Setup the update site URL based on the platform
				try {
					// <root> becomes <root>/desktop/1.8.2, and the config URL below becomes
					// <root>/desktop/1.8.2/config.
					updateUrl = new URL(updateUrl + "/" + platformName + "/" + appVersion);
				} catch (MalformedURLException e) {
					logger.log("Invalid update site url : " + e.getMessage());
					showError("12001");
					return;
				}
				
				// Setup the update site config file URL based on the update site URL
				try {
					configUrl = new URL(updateUrl + "/config");
				} catch (MalformedURLException e) {
					logger.log("Invalid config file url : " + e.getMessage());
					showError("12002");
					return;
				}

				// Download "config" file that details the update files
				boolean configDownloaded = true;
				// downloadConfig never returns null. An empty array means all three attempts
				// failed, and the copy cached by an earlier successful run is read instead.
				byte[] rawConfigBytes = downloadConfig();
				
				// Reading the cache clears configDownloaded, so that copy is not written back to
				// the cache later.
				if(rawConfigBytes.length == 0) {
					configDownloaded = false;
					rawConfigBytes = readCachedConfig();
				}
				
				// If neither the download nor the cache gave any bytes, the whole update block is
				// skipped and the application launches without EXTRACT_LOCATION.
				if(rawConfigBytes.length != 0) {
					// Decrypt config file
					String configText;
					try {
						byte[] configBytes = LauncherUtils.decryptBytes(rawConfigBytes);
						
						// An empty decrypt result triggers one more direct download, outside the
						// three-try loop, and then a fall back to the cache. Error 12003 is raised
						// only when all of these decrypt to nothing.
						if(configBytes.length == 0) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							downloadTo(configUrl,baos, null);
							byte[] retriedConfigBytes = baos.toByteArray();
							configBytes = LauncherUtils.decryptBytes(retriedConfigBytes);
							
							if(configBytes.length == 0) {
								rawConfigBytes = readCachedConfig();
								configBytes = LauncherUtils.decryptBytes(rawConfigBytes);
								configDownloaded = false;
							}
						}
						
						if(configBytes.length == 0) {
							logger.log("Unable to decrypt config file");
							showError("12003");
							return;
						}
						
						configText = new String(configBytes, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						logger.log("Unable to get config file as string : " + e.getMessage());
						showError("12004");
						return;
					}
					
					// Process the config file for files to download
					PlatformFilteredList updates = null;
					
					try {
						updates = parseConfig(configText);
					} catch (Exception e) {
						logger.log("Unable to parse config file : " + e.getMessage());
						showError("12005");
						return;
					}
					
					// The config's major name must equal the launcher's own major version "1.8";
					// otherwise none of its files are used.
					if(!updates.getName().equals("1.8")) {
						logger.log("Major version mismatch, launcher : 1.8, config : " + updates.getName());
						showError("12006");
						return;
					}
					
					logger.log("Config file retrieved and parsed");
					setProgress(Messages.getMessage(Messages.MessageKey.configdone), 0.05);
					
					// Validate that can write to local updates directory
					File tempDir = paths.getUpdateDir();
					
					// isWritableDirectory checks more than the flags logged below: it also creates
					// and deletes a probe file there.
					if(!isWritableDirectory(tempDir)) {
						StringBuilder sb = new StringBuilder();
						
						sb.append("Unable to create zip storage directory.  ");
						sb.append("Exists : ").append(tempDir.exists()).append(", ");
						sb.append("Directory : ").append(tempDir.isDirectory()).append(", ");
						sb.append("Writeable : ").append(tempDir.canWrite()).append(", ");
						sb.append("Readable : ").append(tempDir.canRead());
						
						logger.log(sb.toString());
						showError("12008");
						return;
					}
					
					// Clean up update directory before starting to download updates
					boolean cleanupSuccessful = cleanDirectory(updates, tempDir);
					
					// cleanDirectory has just removed every plain file whose name the config's
					// containsId does not match, keeping directories. Only a failed delete brings
					// the run here.
					if(!cleanupSuccessful) {
						logger.log("Unable to clean update file directory");
						showError("12009");
						return;
					}
					
					// Next, checkExistingFiles marks a file on disk as downloaded and verified
					// when its MD5 matches the config, and deletes it otherwise, so the steps
					// below skip it or fetch it again.
					logger.log("Local update directory cleaned");
					
					// Check for files already on local system, in case re-using config
					checkExistingFiles(updates, tempDir);
					
					// Download needed update files
					DownloadStats stats = summarize(updates);
					
					// summarize stores the byte total of the missing files through setStartTime,
					// and that value is read back below as the divisor. Both values zero means
					// everything is already on disk, so no download and no poller thread.
					if(!(stats.getStartTime() == 0 && stats.getCount() == 0)) {
						logger.log("Found " + stats.getCount() + " items to download, with a total size of " + stats.getStartTime());
						
						// Start tracking download progress in a separate thread
						final double progressStart = 0.05;
						// Downloads fill the bar from 5% to 89%. For example, half the bytes done
						// gives 0.05 + 0.5 * 0.84 = 0.47, shown as 47%.
						final double progressEnd = 0.89;
						Thread progressJob = new Thread(new Runnable() {
							@Override
							public void run() {
								// Polls every 100 ms until downloadFiles calls markDone, or until
								// showError clears updateInProgress.
								while(!stats.isDone() && updateInProgress) {
					
									BigDecimal completed = new BigDecimal(stats.getBytesDownloaded());
									BigDecimal total	 = new BigDecimal(stats.getStartTime());
									
									// The fraction is taken to six decimal places with HALF_UP.
									// While it is still zero, the bar keeps its previous value.
									BigDecimal percentComplete = completed.divide(total, 6, RoundingMode.HALF_UP);
									
									if(percentComplete.doubleValue() != 0) {
										BigDecimal progress = percentComplete.multiply(new BigDecimal(progressEnd - progressStart));
										StringBuffer progressText = new StringBuffer();
										progressText.append(Messages.getMessage(Messages.MessageKey.downloading));
										progressText.append(" ");
										
										setProgress(progressText.toString(), progress.doubleValue() + progressStart);
									}
									
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										logger.log("Error while tracking download status : " + e.getMessage());
									}
								}
							}
						});
						progressJob.start();
						
						// Runs on the worker thread while the poller reads the same stats object;
						// downloadTo adds each chunk to it as it arrives.
						if(!downloadFiles(updates, tempDir, updateUrl, stats)) {
							logger.log("Unable to download update files");
							showError("12010");
							return;
						}
						
						// getProgress here is the number of files that downloadFiles completed in
						// this run.
						setProgress(Messages.getMessage(Messages.MessageKey.updatesdownloaded) + " : " + stats.getProgress(), progressEnd);
					}
		
					// Verify that the files are not corrupt, missing or altered
					if(!verifyFiles(updates)) {
						logger.log("Update files are missing or have been altered");
						showError("12007");
						return;
					}
						
					logger.log("Update files available and verified");
					setProgress(Messages.getMessage(Messages.MessageKey.filesverified), 0.9);
					
					// Only a config fetched during this run is cached, and only after verifyFiles
					// has passed, so a config whose files failed never replaces the cache.
					if(configDownloaded) {
						// What gets cached are the bytes as fetched, before decryptBytes.
						// readCachedConfig later returns them, and they go through decryptBytes
						// again.
						final byte[] cachedConfig = rawConfigBytes;
						
						InputStream in = null;
						OutputStream out = null;
						
						try {
							// getConfigDir is used as the cache file itself, and createNewFile
							// makes it if absent. IOExceptions are ignored, so a failed write is
							// not reported.
							File cacheLocation = launcher.paths.getConfigDir();
							cacheLocation.createNewFile();
							cacheLocation.setWritable(true);
							
							in = new BufferedInputStream(new ByteArrayInputStream(cachedConfig));
							out = new FileOutputStream(cacheLocation);
							
							LauncherUtils.copyStream(in, out);
							out.flush();
						} catch (IOException e) {
						} finally {
							try {
								if(in != null)
									in.close();
							} catch (IOException e) {}
							
							try {
								if(out != null)
									out.close();
							} catch (IOException e) {}
						}
					}
					
					// With an empty list nothing is extracted and EXTRACT_LOCATION is not set.
					if(!updates.getItems().isEmpty()) {
						// Create temporary extraction location and set cleanup on exit to avoid leaving stray files
						File extractDirectory = createTempExtractDir();
						
						if(extractDirectory == null || !extractDirectory.canWrite()) {
							logger.log((extractDirectory == null) ? "Unable to create extract location" : "Unable to write to extract location");
							showError("12011");
							return;
						}
						
						if(customConfig)
							logger.log("Extracting update files to " + extractDirectory.getAbsolutePath());
						
						// The launched application receives this directory, the same one that the
						// jarIndex paths point into after extraction.
						setLaunchArgument("EXTRACT_LOCATION", extractDirectory.getAbsolutePath());
						
						if(!(extractFiles(updates, tempDir, extractDirectory))) {
							logger.log("Unable to extract update files");
							showError("12012");
							return;
						}
						
						// Pass the location of updated native libraries, if present
						File updatedNativeLocation = new File(extractDirectory + File.separator + "native");
						
						// The native directory exists only when an extracted archive held entries
						// under "native/".
						if(updatedNativeLocation.exists()) {
							setLaunchArgument("UPDATED_NATIVE_LOCATION", updatedNativeLocation.getAbsolutePath());
						}
						
						// A positive count means at least one file was downloaded in this run;
						// zero means every file was reused from disk.
						if(stats.getProgress() > 0)
							setProgress(Messages.getMessage(Messages.MessageKey.updated), 0.99);
						else
							setProgress(Messages.getMessage(Messages.MessageKey.noupdate), 0.99);
					}
				}
				
				// Launch application
				logger.log("Processing complete, launching TestNav");
				setProgress(Messages.getMessage(Messages.MessageKey.updatingcomplete), 1);
				
				try {
					// Gives the 100% state a moment on screen before the launch replaces the
					// splash.
					Thread.sleep(500);
				} catch (InterruptedException e) { }
				
				// launchTestNav creates a Stage, which JavaFX requires on its application thread,
				// so the call is queued there from this worker.
				Platform.runLater(new Runnable() {
					@Override 
					public void run() {
						launchTestNav();
					}
				});
			}
		});
		
		updateJob.start();		
	}
	
	/**
	 * The icon is read from the classpath root; both the splash stage and the launched window get
	 * it.
	 */
	private static void applyWindowIcon(Stage stage) {
		Image icon = new Image(ClassLoader.getSystemResourceAsStream("icon/testnav_32.png"));
		stage.getIcons().add(icon);
	}
	
	/**
	 * Returns true only when the directory passes all four flag checks and a probe file named
	 * "test" can be created, is readable and writable, and can be deleted. Any leftover probe is
	 * removed first so that createNewFile can succeed.
	 */
	private static boolean isWritableDirectory(File tempDir) {
		boolean isWritable = false;
		
		if(tempDir.exists() && tempDir.isDirectory() && tempDir.canWrite() && tempDir.canRead()) {
			File testEntry = new File(tempDir + File.separator + "test");
			if(testEntry.exists())
				testEntry.delete();
			
			try {
				if(testEntry.createNewFile()) {
					if(testEntry.exists() && testEntry.canRead() && testEntry.canWrite()) {
						if(testEntry.delete()) {
							isWritable = true;
						}
					}
				}
			} catch (IOException e) {
				// Do nothing because the return value will remain false
			}
		}
		
		return isWritable;
	}
	
	/**
	 * Tries up to three times and stops at the first non-empty body. Each attempt uses a fresh
	 * ByteArrayOutputStream, so after three failures the result is empty rather than null. Passing
	 * null stats keeps config bytes out of the download counters.
	 */
	private byte[] downloadConfig() {
		byte[] configBytes = null;
		int tries = 3;
		
		while(tries-- > 0) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			downloadTo(this.configUrl,baos, null);
			configBytes = baos.toByteArray();
			
			if(configBytes.length != 0) {
				break;
			}
		}
			
		return configBytes;
	}
	
	/**
	 * Callable from worker threads because the label, bar and percent updates are queued onto the
	 * JavaFX application thread. The percent is rounded, so 0.894 shows as 89% and 0.05 as 5%.
	 */
	private void setProgress(final String state, final double progress) {
		Platform.runLater(new Runnable() {
			@Override 
			public void run() {
				statusLabel.setText(state);
				progressBar.setProgress(progress);
				
				String percent = Integer.toString((int)Math.round(progress * 100)) + "%";
				percentLabel.setText(percent);
			}
		});
	}
	
	/**
	 * Clears updateInProgress first so the poller stops. It then queues the error view: the error
	 * message, the code in the detail label, a full bar, and the exit button in place of the
	 * percent label. logger.flush runs at once on the calling thread.
	 */
	private void showError(final String errorCode) {
		updateInProgress = false;
		
		Platform.runLater(new Runnable() {
			@Override 
			public void run() {
				statusLabel.setText(Messages.getMessage(Messages.MessageKey.errormessage));
				detailLabel.setText(Messages.getMessage(Messages.MessageKey.errorcodelabel) + ": " + errorCode);
				progressBar.setProgress(1.0);
				buttonPane.getChildren().remove(percentLabel);
				exitButton.setVisible(true);
			}
		});
		
		logger.flush();
	}
	
	/**
	 * Counts only files not yet marked downloaded. For example, three listed files with one reused
	 * from disk and reported sizes of 100 and 250 for the others give a count of 2 and a total of
	 * 350, stored through setStartTime.
	 */
	private static DownloadStats summarize(PlatformFilteredList updates) {
		DownloadStats stats = new DownloadStats();
		
		Long totalSize = 0L;
		Integer fileCount = 0;
		
		for(UpdateFile file : updates.getItems()) {
			UpdateFile updateFile = file;
			
			if(!updateFile.isDownloaded()) {
				totalSize += updateFile.getReportedFileSize();
				fileCount++;
			}
		}
		
		stats.setStartTime(totalSize);
		stats.setCount(fileCount);
		
		return stats;
	}
	
	private void launchTestNav() {
		// The loader is built on this class's loader together with the jarIndex and classCache
		// that extractFiles filled. try-with-resources closes it once the constructor call returns
		// or throws.
		try(UpdateClassLoader ucl = new UpdateClassLoader(this.getClass().getClassLoader(), jarIndex, classCache, verboseClassLoading)) {
			// The second argument asks for the class to be resolved as it is loaded.
			Class testNavInstaceClass = ucl.loadClass("com.melvivik.testnav.TestNav", true);
            
			// The target class needs a public constructor taking a Stage and a Map; it receives a
			// fresh decorated stage and launchArguments.
			Constructor instanceConstructor = testNavInstaceClass.getConstructor(Stage.class, Map.class);
			Stage testNavStage = new Stage(StageStyle.DECORATED);
			applyWindowIcon(testNavStage);
			// The splash, or in packaged mode the never-shown primary stage, closes only when the
			// new window starts showing. If construction fails before that, the splash stays up to
			// show error 12013.
			testNavStage.setOnShowing(new EventHandler<WindowEvent>() {
				@Override 
				public void handle(WindowEvent event) {
					primaryStage.close();
				}
			});

			instanceConstructor.newInstance(testNavStage, launchArguments);
		} catch (Throwable e) {
			StringBuilder sb = new StringBuilder();
			
			sb.append("Unable to start TestNav : ");
			
			// InvocationTargetException wraps whatever the constructor threw, so its target gives
			// the relevant message and type. Any other throwable, such as a class loading failure,
			// is reported directly.
			if(e instanceof InvocationTargetException) {
				sb.append(((InvocationTargetException) e).getTargetException().getMessage());
				sb.append(" - exception type : ").append(((InvocationTargetException) e).getTargetException().getClass().getSimpleName());
			} else {
				sb.append(e.getMessage());
				sb.append(" - exception type : ").append(e.getClass().getSimpleName());
			}
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.log(sw.toString());
			
			showError("12013");
		}
		
		// The forced flush happens only after a successful start; on failure showError has already
		// flushed and cleared updateInProgress.
		if(updateInProgress && forceLogToFile)
			logger.flush();
		
		// Clearing the flag also ends the progress poller if it is still looping.
		updateInProgress = false;
	}
	
	/**
	 * Keeps directories and files whose names containsId matches, and deletes every other file.
	 * The first failed delete returns false without trying the rest. A missing directory, or a
	 * null result from listFiles, counts as clean.
	 */
	private static boolean cleanDirectory(PlatformFilteredList config, File updateDir) {
		boolean isClean = true;
		File[] existingUpdateFiles;
		
		if(updateDir.exists() && (existingUpdateFiles = updateDir.listFiles()) != null) {
			for(File file : existingUpdateFiles) {
				if(file.isDirectory() || config.containsId(file.getName()))
					continue;
				
				if(!file.delete()) {
					isClean = false;
					break;
				}
			}
		}
		
		return isClean;
	}
	
	/**
	 * Returns an empty array, never null, when the cache file is absent or cannot be read, so
	 * callers only test the length.
	 */
	private byte[] readCachedConfig() {
		byte[] bytes = new byte[0];
		
		InputStream in = null;
		
		try {
			File cachedConfig = paths.getConfigDir();
			
			if(cachedConfig.exists()) {
				in = new BufferedInputStream(new FileInputStream(cachedConfig));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
		
				LauncherUtils.copyStream(in, out);
				
				bytes = out.toByteArray();
			}
		} catch (IOException e) {
		} finally {
			try {
				if(in != null)
					in.close();
			} catch (IOException e) {}
		}
		
		return bytes;
	}
	
	/**
	 * Checks every listed file, whether downloaded now or reused from disk. It stops at the first
	 * one that is not downloaded or whose MD5 did not match, and logs which of the two applied. An
	 * empty list passes.
	 */
	private static boolean verifyFiles(PlatformFilteredList updates) {
		boolean areOk = true;;
		
		for(UpdateFile file : updates.getItems()) {
			UpdateFile fileToVerify = file;
			
			if(!fileToVerify.isDownloaded() || !fileToVerify.isVerified()) {
				logger.log(fileToVerify.getFileName() + (fileToVerify.isDownloaded() ? " failed verification." : " was not downloaded"));
				areOk = false;
				break;
			}
		}
		
		return areOk;
	}
	
	/**
	 * Extracts each archive in list order into extractLocation, indexing jar contents along the
	 * way. It stops with false at the first archive that cannot be read or indexed. Deletion on
	 * exit is scheduled for the extracted tree in either case.
	 */
	private boolean extractFiles(PlatformFilteredList updates, File updateDir, File extractLocation) {
		boolean areOk = true;
		
		for(UpdateFile file : updates.getItems()) {
			UpdateFile fileToExtract = file;
			
			if(!areOk)
				break;
			
			File zipFile = null;
			
			try {
				// Archives are read from the update directory under the file name the config gave
				// them.
				zipFile = new File(updateDir.getCanonicalPath() + File.separator + fileToExtract.getFileName());
			} catch (IOException e1) {
				areOk = false;
				break;
			}
			
			ZipInputStream zis = null;
			
			try {
			    zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
			    ZipEntry ze;
			    final int BUFFER = 2048;
			    byte data[] = new byte[BUFFER];
			    
			    while((ze = zis.getNextEntry()) != null) {
			    	if(ze.isDirectory())
			    		continue;
			    	else {
			    		String extractRoot = extractLocation.getCanonicalPath();
			    		File extractedFile = new File(extractRoot + File.separator + ze.getName());
			    		
			    		// Entries whose canonical path would fall outside the root, such as one
			    		// named "../x", throw, and that archive fails.
			    		if(!extractedFile.getCanonicalPath().startsWith(extractRoot + File.separator))
			    			throw new IOException("Zip entry outside of extract location : " + ze.getName());
			    		
			    		// A file already written by an earlier archive is neither rewritten nor
			    		// indexed again, so for duplicate names the first archive in list order
			    		// wins.
			    		if(!extractedFile.exists()) {
			    			extractedFile.getParentFile().mkdirs();
			    			extractedFile.getParentFile().setWritable(true);
			    			extractedFile.createNewFile();
			    			extractedFile.setWritable(true);
			    			
				    	    int count;
				    	    BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(extractedFile));
				    	    
				    	    try {
				    	    	// zis.read returns bytes of the current entry only and reports end
				    	    	// at that entry's boundary.
				    	    	while ((count = zis.read(data)) > 0) {
				                    fos.write(data, 0, count);
				                }
				    	    } catch(Exception e) {
				    	    	e.printStackTrace();
				    	    	throw e;
				    	    } finally {
				    	    	try {
									fos.close();
								} catch (IOException e) { }
				    	    }
				    	    
				    	    // A jar is reopened from disk to build the index; the files inside
				    	    // jars are not extracted.
				    	    if(extractedFile.getCanonicalPath().toLowerCase().endsWith(".jar")) {
				    	    	// Add the jar's entries to the class loader index
								ZipInputStream zis2 = new ZipInputStream(new BufferedInputStream(new FileInputStream(extractedFile)));
								
				    	    	try {
									ZipEntry ze2 = null;
									
							    	while((ze2 = zis2.getNextEntry()) != null) {
							    		if(ze2.isDirectory())
							    			continue;
							    		
							    		String jarId = ze2.getName().replace("\\", "/");
							    		String jarPath = extractedFile.getCanonicalPath().replace("\\", "/");
							    		
							    		// An entry name already indexed from an earlier jar is
							    		// skipped entirely, class bytes included, so the first jar
							    		// keeps both its mapping and its cached class.
							    		if(!jarIndex.containsKey(jarId)) {
				    	    				jarIndex.put(jarId, jarPath);
							    		} else
							    			continue;
			    	    				
			    	    				if(ze2.getName().endsWith(".class")) {
			    	    					byte[] buffer = new byte[BUFFER];
			    	    					ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    	    					int count2 = 0;
				    	    				
				    	    				try {
				    	    		    	    while ((count2 = zis2.read(buffer)) > 0) {
				    	    		    	    	baos.write(buffer, 0, count2);
				    	    	                }
				    	    		    	} catch(Exception e) {
				    	    		    		// A read error is logged, and whatever bytes were
				    	    		    		// read before it are still cached.
				    	    		    		logger.log("Error precaching class : " + jarId + ", error : " + e.getMessage());
				    	    		    	} finally {
				    	    		    		try {
												baos.close();
											} catch (IOException e) { }
				    	    		    	}
				    	    		    	
				    	    		    	byte[] content = baos.toByteArray();
				    	    		    	
				    	    				classCache.put(jarId, content);
				    	    	    	}
							    	}
								} catch (Exception e) {
									logger.log("Error scanning jar file : " + e.getMessage());
									areOk = false;
									break;
								} finally {
									try {
										zis2.close();
									} catch (IOException e) { }
								}
				    	    } else {
				    	    	// Non-jar files are keyed by their canonical path with native
				    	    	// separators, because the slash replacement applies only to jar
				    	    	// entries.
				    	    	jarIndex.put(extractedFile.getCanonicalPath(), null);
				    	    }
			    		}
			    	}
			    }
			} catch (Exception e) {
				logger.log("Error extracting contents : " + e.getMessage());
				areOk = false;
			} finally {
				try {
					if(zis != null)
						zis.close();
				} catch (IOException e) { }
			}
		}
		
		// Schedule each file and folder in the temp location for deletion when exiting.
		scheduleDeleteOnExit(extractLocation);
		
		return areOk;
	}
	
	/**
	 * Registers every file and subdirectory depth first, each parent before its children.
	 * File.deleteOnExit deletes in reverse registration order, so children go before their
	 * directories. createTempExtractDir registered the root ahead of all of them, so the root goes
	 * last.
	 */
	private void scheduleDeleteOnExit(File topLevel) {
		File[] files;
		
		if((files = topLevel.listFiles()) != null) {
			for(File file : files) {
				file.deleteOnExit();
				
				if(file.isDirectory())
					scheduleDeleteOnExit(file);
			}
		}
	}
	
	/**
	 * A null prefix lets Files pick the name in the default temporary directory. Returns null when
	 * creation fails, and the caller treats that as error 12011.
	 */
	private static File createTempExtractDir() {
		File directory = null;
		
		try {
			directory = Files.createTempDirectory(null).toFile();
		} catch (IOException e) {
			logger.log("Unable to create temporary location to extract update files : " + e.getMessage());
		}
		
		if(directory != null) {
			directory.deleteOnExit();
			directory.setWritable(true);
		}
		
		return directory;
	}
	
	/**
	 * Downloads each file not yet on disk into updateDirectory, with up to three tries per file.
	 * Any returned digest marks the file downloaded, while only a match with the reported MD5
	 * marks it verified. A malformed URL stops the whole loop; three failed tries set the result
	 * to false but move on to the next file. markDone always runs at the end, which ends the
	 * poller.
	 */
	private boolean downloadFiles(PlatformFilteredList fileList, File updateDirectory, URL baseUrl, DownloadStats stats) {
		boolean allSuccessful = true;
		
		for(UpdateFile updateFile : fileList.getItems()) {
			if(!updateFile.isDownloaded()) {
				URL target = null;
				
				try {
					// For example, <updateUrl>/update/core.zip, where updateUrl already holds the
					// platform and version path.
					target = new URL(baseUrl.toString() + "/" + updateSubPath + "/" + updateFile.getFileName());
				} catch (MalformedURLException e) {
					allSuccessful = false;
					break;
				}

				int tries = 3;
				FileOutputStream fos = null;
				// Captured once per file and restored with setStartTime after each failed try.
				Long originalStartTime = stats.getStartTime();
				
				while(tries > 0) {
					try {
						// resetErrorCode opens each try, and setErrorCode(0) runs after a failed
						// one; in between, downloadTo adds each chunk's size to getErrorCode.
						stats.resetErrorCode(updateFile.getFileName());
						
						File localTarget = new File(updateDirectory.getCanonicalPath() + File.separator + updateFile.getFileName());
						// Any partial file from an earlier try is deleted and recreated empty
						// before the next download starts.
						localTarget.delete();
						localTarget.createNewFile();
						localTarget.setWritable(true);
						
						fos = new FileOutputStream(localTarget);
						
						// downloadTo returns null on the failures it catches, and this turns that
						// into an exception so the retry path runs.
						String md5String = downloadTo(target, fos, stats);
						if(md5String != null) {
							updateFile.setActualMd5(md5String);
							if(updateFile.getActualMd5().equals(updateFile.getReportedMd5()))
								updateFile.setVerified(true);
							
							updateFile.setDownloaded(true);
							
							fos.flush();
						} else
							throw new Exception("Unable to download file : " + target);
						
						stats.setProgress(stats.getProgress() + 1);
						
						break;
					} catch(Exception e){
						stats.setErrorCode(0);
						stats.setStartTime(originalStartTime);
						
						// Only the third failure marks the overall result false; tries is then 0
						// and the while loop ends.
						if(--tries == 0)
							allSuccessful = false;
					} finally {
						try {
							if(fos != null)
								fos.close();
						} catch (IOException e) { }
					}
				}
			}
		}
		stats.markDone(true);
		
		return allSuccessful;
	}
	
	/**
	 * Only files that exist are examined; others stay unmarked for downloadFiles. A file that
	 * cannot be opened gets a null digest and is deleted, just like one whose digest differs.
	 */
	private static void checkExistingFiles(PlatformFilteredList fileList, File updateDirectory) {
		for(UpdateFile updateFile : fileList.getItems()) {
			File fileTocheck = new File(updateDirectory + File.separator + updateFile.getFileName());
			
			if(fileTocheck.exists()) {
				String md5String = null;
				InputStream is = null;
				
				try {
					is = new BufferedInputStream(new FileInputStream(fileTocheck));
					md5String = LauncherUtils.computeMd5(is);
				} catch (FileNotFoundException e) {
					logger.log("Unable to find " + fileTocheck.getAbsolutePath() + " : " + e.getMessage());
				} finally {
					try {
						if(is != null)
							is.close();
					} catch (IOException e) { }
				}
				
				// The stored MD5 must equal the config's reported value exactly, in whatever
				// encoding computeMd5 returns.
				if(md5String == null || !md5String.equals(updateFile.getReportedMd5()))
					fileTocheck.delete();
				else {
					updateFile.setActualMd5(md5String);
					updateFile.setDownloaded(true);
					updateFile.setVerified(true);
				}
			}
		}
	}
	
	/**
	 * Copies a file: URL from disk, or an http(s) URL with 30-second connect and read timeouts,
	 * into os, feeding every byte through an MD5 digest, and returns the Base64 digest. It returns
	 * null when the file is missing, the copy fails or an exception is caught. If neither the
	 * local file exists nor the response code is 200, it logs, writes nothing, and returns the
	 * digest of zero bytes. When stats is given, each chunk is added to its counters for the
	 * poller.
	 */
	private static String downloadTo(URL resource, OutputStream os, DownloadStats stats) {
		HttpURLConnection con = null;
		InputStream is = null;
		String md5 = null;
		File localFile = null;
		
		try {
			if(resource.getProtocol().equals("file")) {
				localFile = Paths.get(resource.toURI()).toFile();
				
				if(localFile.exists()) {
					is = new FileInputStream(localFile);
				} else {
					logger.log("Given file url " + localFile.getAbsolutePath() + " not found");
					return null;
				}
			} else {
				// The connection uses whatever proxy LauncherUtils chooses for this URL.
				con = (HttpURLConnection) resource.openConnection(LauncherUtils.getProxyForUrl(resource));
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				
				is = con.getInputStream();
			}
			
		    MessageDigest md = MessageDigest.getInstance("MD5");      
		    is = new DigestInputStream(new BufferedInputStream(is), md);
			
			byte[] buffer = new byte[4096];
			int count;
			if ((localFile != null && localFile.exists()) || (con != null && con.getResponseCode() == HttpURLConnection.HTTP_OK)) {
				try {
					while((count = is.read(buffer)) != -1) {
						os.write(buffer, 0, count);
						
						if(stats != null) {
							stats.setErrorCode(stats.getErrorCode() + count);
							stats.addBytesDownloaded((long)count);
						}
					}
					
					os.flush();
				} catch (IOException e) {
					logger.log("Error writing to outputstream while downloading file : " + e.getMessage());
					return null;
				}
			} else {
				StringBuilder sb = new StringBuilder();
				
				sb.append("Error while downloading update file ").append(resource).append(". ");
				
				if(localFile == null)
					sb.append("File reference on local system is null");
				else if(!localFile.exists())
					sb.append("File does not exist on local system");
				else
					sb.append("Connection to remote server is null");
				
				logger.log(sb.toString());
			}
			
			byte[] md5bytes =  md.digest();
			// The 16-byte digest as Base64, the form that downloadFiles compares with
			// getReportedMd5.
			md5 = Base64.getEncoder().encodeToString(md5bytes);
		} catch(SocketTimeoutException e) {
			logger.log("SocketTimeoutException while downloading file : " + e.getMessage());
		} catch(IOException e) {
			logger.log("IOException while downloading file : " + e.getMessage());
		} catch (Exception e) {
			logger.log("Exception while downloading file : " + e.getMessage());
		} finally {
			try {
				if(is != null)
					is.close();
			} catch (IOException e) { }
			
			if(con != null)
				con.disconnect();
		}
		
		return md5;
	}
	
	/**
	 * Parses an INI-like text. Blank lines and lines starting with ";" are skipped, and "[name]"
	 * lines switch the section. Lines in the version section set the major name and the update
	 * number, and lines in other sections become UpdateFile entries.
	 */
	private PlatformFilteredList parseConfig(String configText) throws IOException {
		PlatformFilteredList updates = new PlatformFilteredList(appEnvironment);
		String currentSection = null;
		BufferedReader br = new BufferedReader(new StringReader(configText));
		String currentLine;
		
		while((currentLine = br.readLine()) != null) {
			if(currentLine.isEmpty() || currentLine.startsWith(";"))
				continue;
			
			if(currentLine.startsWith("[")) {
				// Only the six known labels change the section. An unknown label keeps the
				// previous section and causes an error only when no section has been seen yet.
				String label = currentLine.substring(1, currentLine.lastIndexOf("]"));
				
				switch(label) {
				case "version":
					currentSection = "version";
					break;
				case "common":
					currentSection = "common";
					break;
				case "windows":
					currentSection = "windows";
					break;
				case "osx":
					currentSection = "osx";
					break;
				case "linux32":
					currentSection = "linux32";
					break;
				case "linux64":
					currentSection = "linux64";
					break;
				}
				
				if(currentSection == null)
					throw new IOException("Unable to find current section in config file");
			}
			else {
				if(currentSection.equals("version")) {
					if(currentLine.startsWith("major")) {
						// For example, "major=1.8" sets the name compared against "1.8", and
						// "update=3" stores "3" and passes it on as APP_VERSION_UPDATE.
						updates.setName(currentLine.split("=")[1]);
					} else if(currentLine.startsWith("update")) {
						updateVersion = currentLine.split("=")[1];
						
						if(!updateVersion.equals("0"))
					        setLaunchArgument("APP_VERSION_UPDATE", updateVersion);
					}
				} else {
					// For example, "core.zip;X;1024" gives the name core.zip, the location X and a
					// reported size of 1024. A size that is not an integer is logged and left at
					// 0.
					String[] entries = currentLine.split(";");
					String fileName = entries[0];
					String location = entries[1];
					String fileSizeAsString = entries[2];
					
					Integer fileSize = 0;
					
					try {
						fileSize = Integer.parseInt(fileSizeAsString);
					} catch(NumberFormatException e) {
						logger.log("Invalide size of " + fileSizeAsString + " found when parsing config file.  File name is " + fileName);
					}
					
					// The section name goes with each entry, and addIfPlatformMatches decides
					// against appEnvironment whether it is kept.
					UpdateFile currentUpdate = new UpdateFile(fileName, location, fileSize, currentSection);
					
					updates.addIfPlatformMatches(currentUpdate);
				}
			}
		}
		
		return updates;
	}
	
	/**
	 * True when a jxbrowser directory exists beside the working directory. Once found, packaged
	 * stays true and jxBrowserPath holds the canonical path, so later calls return true as well.
	 */
	private boolean isPackaged() {
		boolean isStorePackaged = false;
		File jxBrowserDir = new File(jxBrowserPath);
		
		if(jxBrowserDir.isDirectory() && jxBrowserDir.exists()) {
			packaged = true;
			
			try {
				jxBrowserPath = jxBrowserDir.getCanonicalPath().toString();
			} catch (IOException e) {
				logger.log("Error while getting path for jxbrowser extracted path, error : " + e.getMessage());
			}
		}
		
		isStorePackaged = packaged;
		
		return isStorePackaged;
	}
	
	private String readStoreManifestVersion() {
		String version = null;
		File manifestFile = new File("./../AppxManifest.xml");
		
		if (manifestFile.exists()) {
			try {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// With this feature set, the parser rejects any document that contains a DOCTYPE
				// declaration, which ends in the catch below.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(manifestFile);
				doc.getDocumentElement().normalize();
				
				String manifestVersion = null;
				
				NodeList identityList = doc.getElementsByTagName("Identity");
				org.w3c.dom.Node versionNode = identityList.item(0);
				
				if(versionNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					Element identityElement = (Element) versionNode;
					manifestVersion = identityElement.getAttribute("Version");
				}
				
				if(manifestVersion != null) {
					String[] versionArray = manifestVersion.split(Pattern.quote("."));
					
					// getAttribute returns an empty string when the attribute is absent; splitting
					// that gives one part, so version stays null.
					if(versionArray.length == 4) {
						StringBuilder versionString = new StringBuilder();
						versionString.append(versionArray[0]).append(".").append(versionArray[1]).append(".").append(versionArray[2]);
						
						version = versionString.toString();
					}
				}
				
			} catch (Exception e) {
				logger.log("Error while getting store packaged manifest file, error : " + e.getMessage());
			}
		}
		
		return version;
	}
	
	/**
	 * Opens the lock file read-write and tries a non-blocking lock. The file and channel are left
	 * open so the lock lasts until the process exits. An IOException while opening is logged and
	 * counts as not running, and anything thrown by tryLock is ignored.
	 */
	private boolean acquireInstanceLock() {
		boolean alreadyRunning = false;
		
		File lock = null;
		
		try {
			lock = new File(paths.getPearsonDir() + File.separator + "lock");
			
			@SuppressWarnings("resource")
			RandomAccessFile raf = new RandomAccessFile(lock, "rw");
			// Get the channel for the locked object
			this.lockChannel = raf.getChannel();
			// Get a lock on the channel
			try  {
				// A null lock means another process holds it, so the method reports that an
				// instance is already running.
				this.instanceLock = this.lockChannel.tryLock();
				if(this.instanceLock == null) {
					alreadyRunning = true;
				}			
			} catch(Throwable e) { }
		} catch (IOException e) {
			logger.log("Unable to get access to lock file"+(lock == null ? "" : " located at " + lock.getAbsolutePath()));
		}		
		
		return alreadyRunning;
	}
	
	private void setLaunchArgument(String argName, String argValue) {
		this.launchArguments.put(argName, argValue);
	}
	
	/**
	 * JavaFX calls this on exit, including after Platform.exit from the exit button. System.exit
	 * also ends the worker threads and releases the file lock.
	 */
	@Override
	public void stop() {
		System.exit(0);
	}
	
	public static Launcher getInstance() {
		return instance;
	}
	
    /**
     * Reports whether any file listed in a freshly downloaded config is missing from the update
     * directory, comparing names only, with no download and no MD5 check. Packaged runs, an empty
     * config download and any exception all give false. It relies on configUrl, which the update
     * job in start sets.
     */
    public Boolean checkForUpdate() {
        boolean isUpdateAvailable = false;

        if (this.isPackaged()) {
            return isUpdateAvailable;
        }

        try {
            // Download config file
            byte[] rawConfigBytes = this.downloadConfig();
            if (rawConfigBytes.length == 0) {
                return isUpdateAvailable;
            }

            byte[] configBytes = LauncherUtils.decryptBytes(rawConfigBytes);

            String configText = new String(configBytes, "UTF-8");
            PlatformFilteredList updates = this.parseConfig(configText);

            // Check local update directory
            File updateDir = this.paths.getUpdateDir();
            Set<String> localFiles = new HashSet<>();

            File[] existing = updateDir.listFiles();
            if (existing != null) {
                for (File file : existing) {
                    if (file.isFile()) {
                        localFiles.add(file.getName());
                    }
                }
            }

            // Compare config with local files
            for (UpdateFile file : updates.getItems()) {
                // Compares names only, so a stale or altered file that has the right name counts
                // as present.
                if (!localFiles.contains(file.getFileName())) {
                    isUpdateAvailable = true;
                    break;
                }
            }

        } catch (Exception e) {
            // Errors here go to standard output, not to the file logger.
            System.out.println("Error checking for updates : " + e.getMessage());
        }

        return isUpdateAvailable;
    }
}
