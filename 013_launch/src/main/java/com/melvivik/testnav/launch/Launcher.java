/*
 * Starts the desktop client. The JavaFX init and start callbacks take a single-instance lock, turn
 * launch arguments into an update site and a parameter map, and build a splash window. Unless an
 * app-root jxbrowser directory marks a packaged install, a background thread builds the config URL
 * from the site, platform and version, then downloads (or reads from cache), decrypts and parses
 * the config into an UpdateConfig. That config drives cleaning, hash checking, downloading and
 * verifying of the update directory, while a second thread turns byte counts into progress.
 * Verified archives are unpacked to a temporary directory and indexed into shared maps, and
 * com.melvivik.testnav.TestNav is loaded through an UpdateClassLoader on the JavaFX thread and
 * given a new stage and the parameter map; most failed steps stop the flow and show a numbered
 * error code.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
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
import javafx.scene.input.DragEvent;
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

/**
 * This class provides the initialization of the TestNav software.  It is responsible for downloading updates, setting up the splash screen, and
 * launching the com.melvivik.testnav.TestNav class through reflection.  The main method of this class is the TestNav application entry point.
 * <br>
 * The basic processing flow is to:
 * <ol>
 * <li>Build the update url from the installer version as follows:
 *     <ul>
 *     <li>Update Url = (mode dependent url) + "/" + platform + "/" + version</li>
 *     <li>Update Config = Update Url + "/config"</li>
 *     </ul></li>
 * <li>Download, decrypt, and parse the config file to see what updates are available, falling back to the cached config file when needed.</li>
 * <li>Check that the major version of the config file matches the launcher.</li>
 * <li>The existing update directory is then cleaned out.</li>
 * <li>All missing update files are downloaded and verified against the config file.</li>
 * <li>The update files are then extracted into a temporary location.</li>
 * <li>The class "com.melvivik.testnav.TestNav" is loaded with a class loader built from the extracted files and its constructor is called through reflection.</li>
 * </ol>
 */
public class Launcher extends Application {
    /**
     * Shared logger used by the static helpers as well as by instance code; showError and
     * launchTestNav flush it.
     */
    protected static final Log LOG = new Log();

    /**
     * Set to this object in init and returned by getInstance, so it is null until init has reached
     * that point.
     */
    private static Launcher instance;
    /**
     * Operating system family from LaunchUtils.detectOs, passed to AppDataLocator and to each
     * UpdateConfig built by parseConfig.
     */
    private OperatingSystem appDataRoot;

    /**
     * Specifier for the known supported operating system families.
     */
    public enum OperatingSystem {
        WINDOWS, OSX, LINUX32, LINUX64
    }

    /**
     * The installer version of the app, built from the major and minor version below.
     */
    public String version;

    // APP VERSION
    // These values are used to build the installer version, for example 1.11.1.
    private static final String APP_VERSION_MAJOR = "1.11";
    /**
     * Joined with the major part in init to form version, so "1.11" and "1" give "1.11.1", which
     * becomes the last path segment of the update URL.
     */
    private static final String APP_VERSION_MINOR = "1";
    /**
     * Overwritten by the update value from the config's version section during parsing; any value
     * other than "0" is passed on as APP_VERSION_UPDATE.
     */
    private String updateVersion = "0";
    // APP VERSION

    private FileLock lock = null;
    /**
     * The lock and its channel are kept in fields so that they stay open, and the lock stays held,
     * for as long as the launcher runs; see isAlreadyRunning.
     */
    private FileChannel lockChannel = null;

    /**
     * Ends init as "prod", "test", "custom" or any other given value; only "test" and "custom"
     * change the update site.
     */
    private String mode = "prod";
    /**
     * Set by the verbosecl argument and handed to the UpdateClassLoader.
     */
    private boolean verboseClassLoading = false;
    private boolean customConfig = false;
    /**
     * Set by forcelogtofile; launchTestNav flushes the log after a start without errors only when
     * this is set.
     */
    private boolean forceLogToFile = false;
    /**
     * Set by isPackaged when the app root has a jxbrowser directory; the path below is then
     * replaced by that directory's canonical path and passed on as
     * STORE_PACKAGED_JXBROWSER_DIRECTORY.
     */
    private boolean jxbrowserPackaged = false;
    private String jxbrowserPath = "./../jxbrowser";
    
    private String storeVersionCache = null;
    
    // Platform part of the update url.
    private String platform = "desktop";
	// The directory name on the update site where the update files will be looked for.
	private String updateDirectory = "update";
    
    /**
     * Holds the bare update site after init; processUpdates appends the platform and version
     * segments to this same field, so it must run only once per instance.
     */
    private URL updateUrl = null;
    /**
     * Assigned only in processUpdates as updateUrl plus "/config"; downloadConfig reads it, which
     * makes checkForUpdate depend on processUpdates having run first.
     */
    private URL configUrl = null;

    // UI components
    private Pane splashPane;
    private ProgressBar progressBar; // Progress bar for updating status
    private Label statusLabel; // Text content update for the splashPane for startup status
    private Label percentLabel;
    /**
     * Stays empty until showError fills it with the error code.
     */
    private Label errorCodeLabel;
    private Stage primaryStage; // Initial stage for the splash screen
    private GridPane outerGrid, innerGrid;
    private StackPane buttonPane;
    /**
     * Hidden until showError, which also removes the percent label from the shared StackPane so
     * the button takes its place.
     */
    private Button exitButton; // Button displayed on error screen allowing user to exit
    // UI components

    private Map resourcePaths = Collections.synchronizedMap(new HashMap()); // Mapping of jar entries and extracted files to their paths
    /**
     * Both maps are filled by extractArchives and handed to UpdateClassLoader. resourcePaths maps
     * a jar entry path to the path of its jar, or an extracted non-jar file's canonical path to
     * null; classBytes holds the bytes of each class entry. Both are synchronized wrappers because
     * the update thread fills them.
     */
    private Map classBytes = Collections.synchronizedMap(new WeakHashMap()); // Cache of the bytes for each class file
    /**
     * Gives the data, update and config file locations for the detected OS; it is created at the
     * start of init because the lock check already needs its data directory.
     */
    private AppDataLocator installPaths = null;

    /**
     * Cleared by showError and at the end of launchTestNav; the progress thread polls it so it
     * stops redrawing once an error is shown or the app has started.
     */
    private boolean keepRunning = true; // Flag used to stop splash screen progress bar from updating since it is running inside a separate thread.

    // Parameters for the loaded TestNav class file that get passed into its constructor
    private Map launchParameters = new HashMap();

    /**
     * Entry point for the application.
     */
    public static void main(String[] args) {
        // Both properties are set before launch, so they are in place before the JavaFX toolkit
        // and any network connection start; the first makes java.net use the operating system's
        // proxy settings.
        System.setProperty("java.net.useSystemProxies", "true");
        System.setProperty("jxbrowser.jni.singleton.fix", "false");

        // Application.launch creates the Launcher, calls init on the launcher thread and then
        // start on the JavaFX thread.
        launch(args);
    }

    /**
     * Takes the single-instance lock, records the version parameters, picks the update site from
     * the named arguments, checks an optional embedded URL and builds the splash nodes; start is
     * what shows them.
     */
    @Override
    public void init() throws Exception {
        appDataRoot = LaunchUtils.detectOs();

        // Locations of the TestNav specific files
        installPaths = new AppDataLocator(appDataRoot, this);

        // When another process holds the lock, the JavaFX toolkit is asked to exit.
        if (isAlreadyRunning()) {
            Platform.exit();
        }

        LaunchUtils.logSystemInfo();

        // For example 1.11.1; the separate major and installer parts go into the launch parameters
        // for the loaded app.
        version = APP_VERSION_MAJOR + "." + APP_VERSION_MINOR;
        putParameter("APP_VERSION_MAJOR", APP_VERSION_MAJOR);
        putParameter("APP_VERSION_INSTALLER", APP_VERSION_MINOR);
        instance = this;

        Parameters args = getParameters();
        String alternateUpdateSite = null;
        // Any named argument at all, even an unknown one, counts as a custom configuration and
        // turns on verbose logging further down.
        if (!args.getNamed().isEmpty()) {
            customConfig = true;
            if (args.getNamed().containsKey("verbosecl")) {
                verboseClassLoading = true;
            }

            if (args.getNamed().containsKey("forcelogtofile")) {
                forceLogToFile = true;
            }

            // A missing mode keeps prod; an unknown mode leaves updateUrl null, so the default
            // site below is used.
            mode = args.getNamed().get("mode") == null ? "prod" : args.getNamed().get("mode");

            if (mode.equals("custom")) {
                if (args.getNamed().get("updateuri") != null) {
                    alternateUpdateSite = args.getNamed().get("updateuri");
                    // A file URL is accepted only when its path exists, and an http or https URL
                    // is accepted once it parses; other schemes and missing files fall back to the
                    // default site. A malformed file URL or URI throws out of init.
                    if (alternateUpdateSite.startsWith("file")) {
                        URL url = new URL(alternateUpdateSite);
                        File testFile = Paths.get(url.toURI()).toFile();
                        if (testFile.exists()) {
                            updateUrl = url;
                        }
                    } else if (alternateUpdateSite.startsWith("http")) {
                        try {
                            updateUrl = new URL(alternateUpdateSite);
                        } catch (MalformedURLException e) {
                            LOG.log("Invalid update url : " + e.getMessage());
                        }
                    }
                }
            } else if (mode.equals("test")) {
                updateUrl = new URL("http://test-update.app.example");
            }
        }

        // Default site, used for prod, for unknown modes and when a custom update URI was
        // rejected.
        if (updateUrl == null) {
            updateUrl = new URL("http://update.app.example");
        }

        LOG.log(installPaths.getErrorLogFile());

        if (customConfig) {
            LOG.setVerbose(true);
            LOG.log("Starting app with custom configuration.  Mode : " + mode + ", verbose classloading : " + verboseClassLoading + ", alternate update site : "
                    + (alternateUpdateSite == null ? "none" : alternateUpdateSite) + ", forceLogToFile : " + forceLogToFile);
        }

        // Pass any embedded url into TestNav
        if (args.getUnnamed().size() == 1) {
            try {
                String embeddedUrl = args.getUnnamed().get(0).replaceFirst("tnav://", "https://");
                new URL(embeddedUrl); // Just to validate the url.
                putParameter("EMBEDDED_URL", embeddedUrl);
                LOG.log("Starting with embedded url : " + embeddedUrl);
            } catch (MalformedURLException e) {
                LOG.log("Invalid embedded url : " + e.getMessage());
            } catch (Exception e) {
                LOG.log("Exception reading embedded url : " + e.getMessage());
            }
        }

        LOG.log("Configuring JavaFX windows");
        // Splash screen components
        splashPane = new VBox();
        progressBar = new ProgressBar();
        outerGrid = new GridPane();
        innerGrid = new GridPane();
        buttonPane = new StackPane();

        // The splash image must be on the system class path; getSystemResource returns null
        // otherwise and this line throws.
        ImageView imageView = new ImageView(new Image(ClassLoader.getSystemResource("splash/splash.png").toExternalForm()));

        // 820 pixels matches the splash width assumed by the centering offsets in start.
        progressBar.setPrefWidth(820);
        progressBar.setStyle(
                "-fx-background-color: #f2f2f2; "
                        + "-fx-color: #049cdb; "
                        + "-fx-border-color: #cccccc; "
                        + "-fx-border-width:0; "
                        + "-fx-padding: 0;");

        statusLabel = new Label(Messages.getMessage(Messages.MessageKey.startmessage));
        statusLabel.setFont(Font.font("Helvetica", FontWeight.BOLD, 16));
        statusLabel.setTextFill(javafx.scene.paint.Color.WHITE);

        errorCodeLabel = new Label("");
        errorCodeLabel.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        errorCodeLabel.setTextFill(Color.WHITE);

        ColumnConstraints statusColumnConstraints = new ColumnConstraints();
        statusColumnConstraints.setHalignment(HPos.LEFT);

        RowConstraints statusRowConstraints = new RowConstraints();
        statusRowConstraints.setValignment(VPos.CENTER);

        innerGrid.getColumnConstraints().add(statusColumnConstraints);
        innerGrid.getRowConstraints().add(statusRowConstraints);

        innerGrid.add(statusLabel, 0, 0);
        innerGrid.add(errorCodeLabel, 1, 0);
        innerGrid.setAlignment(Pos.CENTER_LEFT);
        innerGrid.setHgap(10);

        buttonPane.setAlignment(Pos.CENTER_RIGHT);

        percentLabel = new Label("0%");
        percentLabel.setFont(Font.font("Helvetica", FontWeight.BOLD, 16));
        percentLabel.setTextFill(javafx.scene.paint.Color.WHITE);

        exitButton = new Button(Messages.getMessage(Messages.MessageKey.exitbutton));
        exitButton.setFont(Font.font("Helvetica", FontWeight.BOLD, 16));
        exitButton.setTextFill(Color.WHITE);
        exitButton.setBackground(new Background(new BackgroundFill(Color.web("#3B3B3B"), null, null)));

        exitButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                Platform.exit();
            }
        });
        exitButton.setVisible(false);

        // The percent label and exit button share one StackPane cell; showError removes the label
        // and shows the button.
        buttonPane.getChildren().addAll(percentLabel, exitButton);

        ColumnConstraints outerGridStatusColumnConstraints = new ColumnConstraints();
        outerGridStatusColumnConstraints.setPercentWidth(90);
        outerGridStatusColumnConstraints.setHalignment(HPos.LEFT);

        ColumnConstraints outerGridPercentColumnConstraints = new ColumnConstraints();
        outerGridPercentColumnConstraints.setPercentWidth(10);
        outerGridPercentColumnConstraints.setHalignment(HPos.RIGHT);

        RowConstraints outerGridRowConstraints = new RowConstraints();
        outerGridRowConstraints.setValignment(VPos.CENTER);

        outerGrid.getColumnConstraints().addAll(outerGridStatusColumnConstraints, outerGridPercentColumnConstraints);
        outerGrid.getRowConstraints().add(outerGridRowConstraints);

        outerGrid.add(innerGrid, 0, 0);
        outerGrid.add(buttonPane, 1, 0);

        outerGrid.setStyle("-fx-background-color: #666666;");
        outerGrid.setPadding(new Insets(5));

        splashPane.getChildren().addAll(imageView, progressBar, outerGrid);
        splashPane.setEffect(new DropShadow());
    }

    /**
     * On a packaged install the update flow and splash are skipped, and the app is launched
     * straight away on the JavaFX thread with the packaged flags. Otherwise the splash is shown
     * and processUpdates runs on a new thread, so downloads do not block the UI.
     */
    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        if (isPackaged()) {
        	putParameter("STORE_PACKAGED_MODE", "true");
        	putParameter("STORE_PACKAGED_JXBROWSER_DIRECTORY", jxbrowserPath);
        	String display = null;
        	// DISPLAY_VERSION_OVERRIDE is set only when the manifest yields a three-part version.
        	if ((display = getStorePackagedVersion()) != null) {
        		putParameter("DISPLAY_VERSION_OVERRIDE", display);
        	}
            launchTestNav();
            return;
        }
        
        LOG.log("Starting splash screen");

        splashPane.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));

        Scene splashScene = new Scene(splashPane);

        // Drag-over events are consumed and logged, so nothing can be dropped onto the splash.
        splashScene.setOnDragOver(new EventHandler<Event>() {
            @Override
            public void handle(Event ev) {
                DragEvent de = (DragEvent) ev;
                LOG.log("Suppressed drag and drop on splashScene");
                de.consume();
            }
        });

        applyIcon(primaryStage);
        primaryStage.initStyle(StageStyle.UNDECORATED);

        Rectangle2D screenBounds = Screen.getPrimary().getBounds();

        primaryStage.setScene(splashScene);
        // Center the splash screen on the primary screen.
        primaryStage.setX((screenBounds.getMinX() + screenBounds.getWidth() / 2.0) - 410);
        // The offsets are half of an 820 by 510 window. On a 1920 by 1080 primary screen at the
        // origin, the stage lands at x 550, y 285.
        primaryStage.setY((screenBounds.getMinY() + screenBounds.getHeight() / 2.0) - 255);
        primaryStage.show();

        LOG.log("Scene height :" + splashScene.getHeight() + ", width : " + splashScene.getWidth());
        LOG.log("Stage height :" + primaryStage.getHeight() + ", width : " + primaryStage.getWidth());
        LOG.log("Stage x :" + primaryStage.getX() + ", y : " + primaryStage.getY());

        // This thread does all blocking network and file work. Whatever it shows goes through
        // Platform.runLater in updateProgress and showError, and it hands the final launch back to
        // the JavaFX thread.
        Thread splashThread = new Thread(new Runnable() {
            public void run() {
                processUpdates();
            }
        });
        splashThread.start();

    }

    /**
     * Loads the 32-pixel icon from the system class path and adds it to the given stage; both the
     * splash stage and the app stage use it.
     */
    private static void applyIcon(Stage primaryStage) {
        Image image = new Image(ClassLoader.getSystemResourceAsStream("icon/testnav_32.png"));
        primaryStage.getIcons().add(image);
    }

    /**
     * System.exit ends the JVM even while the update thread, the progress thread or the launched
     * app still has threads running.
     */
    @Override
    public void stop() {
        System.exit(0);
    }

    /**
     * Runs the whole update pipeline on the splash thread. It builds the URLs, obtains and
     * decrypts the config, checks the major version, prepares the update directory, downloads and
     * verifies files, caches the config, extracts the archives and then launches. Each failure
     * logs, shows its error code and returns without launching.
     */
    private void processUpdates() {

        LOG.log("Starting update processing");

        try {
        	updateUrl = new URL(updateUrl + "/" + platform + "/" + version);
        } catch (MalformedURLException e) {
            LOG.log("Invalid update site url : " + e.getMessage());
            showError("12001");
            return;
        }

        byte[] configBytes = null;
        boolean fromWeb = false;

        try {
            configUrl = new URL(updateUrl + "/config");
        } catch (MalformedURLException e) {
            LOG.log("Invalid config file url : " + e.getMessage());
            showError("12002");
            return;
        }

        // downloadConfig returns an empty array only after three failed tries, and only then is
        // the cached copy read. fromWeb records which source is in use, so that only a fresh
        // download is cached later.
        configBytes = downloadConfig();
        if (configBytes.length != 0) {
            fromWeb = true;
        } else {
            configBytes = readCachedConfig();
        }

        // Without any config file, TestNav is launched without processing updates.
        if (configBytes.length != 0) {
            // When neither download nor cache produced bytes, this block is skipped and the loader
            // gets empty resource and class maps.
            String config = null;
            try {
                byte[] decryptedBytes = LaunchUtils.decrypt(configBytes);
                // An empty result counts as a failed decrypt. The config is fetched once more,
                // without retries; if that also fails, the cached copy is decrypted instead and
                // fromWeb is cleared so the cached bytes are not written back.
                if (decryptedBytes.length == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    downloadToStream(configUrl, baos, null);
                    byte[] latestBytes = baos.toByteArray();
                    decryptedBytes = LaunchUtils.decrypt(latestBytes);
                    if (decryptedBytes.length == 0) {
                        configBytes = readCachedConfig();
                        decryptedBytes = LaunchUtils.decrypt(configBytes);
                        fromWeb = false;
                    }
                }

                // Still empty after both fallbacks, so no usable config exists.
                if (decryptedBytes.length == 0) {
                    LOG.log("Unable to decrypt config file");
                    showError("12003");
                    return;
                }

                config = new String(decryptedBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOG.log("Unable to get config file as string : " + e.getMessage());
                showError("12004");
                return;
            }

            UpdateConfig updateConfig;
            try {
                // Any exception from parsing, including index errors from malformed lines, maps to
                // error 12005.
                updateConfig = parseConfig(config);
            } catch (Exception e) {
                LOG.log("Unable to parse config file : " + e.getMessage());
                showError("12005");
                return;
            }

            // Verify major version compatibility
            String configMajorVersion = updateConfig.getMajorVersion();

            // The two values must match exactly as strings, so a config major of "1.11" passes but
            // "1.11.0" does not.
            if (!configMajorVersion.equals(APP_VERSION_MAJOR)) {
                LOG.log("Major version mismatch, launcher : " + APP_VERSION_MAJOR + ", config : " + configMajorVersion);
                showError("12006");
                return;
            }
                
            LOG.log("Config file retrieved and parsed");
            updateProgress(Messages.getMessage(Messages.MessageKey.configdone), 0.05);

            File updateDir = null;

            updateDir = installPaths.getUpdateDir();
            // The directory must already exist, be readable and writable, and accept a real test
            // file; nothing here creates it.
            if (!isWritableDirectory(updateDir)) {
                StringBuilder line = new StringBuilder();
                line.append("Unable to create zip storage directory.  ");
                line.append("Exists : " + updateDir.exists() + ", ");
                line.append("Directory : " + updateDir.isDirectory() + ", ");
                line.append("Writeable : " + updateDir.canWrite() + ", ");
                line.append("Readable : " + updateDir.canRead());
                LOG.log(line.toString());
                showError("12008");
                return;
            }
            
            boolean cleaned = false;
            // Runs before verifyLocalFiles, so the hash check only sees the files that
            // cleanDirectory left in place.
            cleaned = cleanDirectory(updateConfig, updateDir);

            if (!cleaned) {
                LOG.log("Unable to clean update file directory");
                showError("12009");
                return;
            } else {
                LOG.log("Local update directory cleaned");
            }

            // Verify contents of directory - mark currently available files as downloaded
            verifyLocalFiles(updateConfig, updateDir);

            // Download new versions
            UpdateSummary summary = summarize(updateConfig);

            // Both totals are zero when every listed file was already verified locally; the
            // progress thread and the download step are then skipped.
            if (summary.getTotalSize() != 0 || summary.getFileCount() != 0) {
                LOG.log("Found " + summary.getFileCount() + " items to download, with a total size of " + summary.getTotalSize());
                // Downloads fill the bar from 5% to 89%. The thread maps the fraction of
                // downloaded bytes into that span: 50 of 200 bytes gives 0.25 × 0.84 + 0.05 =
                // 0.26, shown as 26%.
                final double startProgress = 0.05;
                final double endProgress = 0.89;

                final UpdateSummary finalSummary = summary;

                // Use a separate thread to use the updated bytes to update the progress bar.  Will stop when the download is done or an error is shown.
                Thread progressUpdateThread = new Thread(new Runnable() {
                    public void run() {
                        // Polls every 100 ms until downloadFiles marks the summary finished or
                        // showError clears keepRunning. A zero fraction is skipped, so the
                        // configdone text stays until the first bytes arrive.
                        while (!finalSummary.isFinished() && keepRunning) {
                            BigDecimal progress = (new BigDecimal(finalSummary.getDownloadedBytes()).divide(new BigDecimal(finalSummary.getTotalSize()), 6, RoundingMode.HALF_UP));
                            if (progress.doubleValue() != 0) {
                                BigDecimal relativeProgress = progress.multiply(new BigDecimal(endProgress - startProgress));

                                StringBuffer updateMessage = new StringBuffer();
                                updateMessage.append(Messages.getMessage(Messages.MessageKey.downloading)).append(" ");
                                updateProgress(updateMessage.toString(), relativeProgress.doubleValue() + startProgress);
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                LOG.log("Error while tracking download status : " + e.getMessage());
                            }
                        }
                    }
                });
                progressUpdateThread.start();

                // Blocks this thread until every missing file has been tried. It marks the summary
                // finished on return, which ends the progress thread.
                boolean downloadResult = downloadFiles(updateConfig, updateDir, updateUrl, summary);
                if (!downloadResult) {
                    LOG.log("Unable to download update files");
                    showError("12010");
                    return;
                }
                updateProgress(Messages.getMessage(Messages.MessageKey.updatesdownloaded) + " : " + summary.getCompletedCount(), 0.89);
            }

            boolean verified = false;

            // Fails on the first listed file that is not both downloaded and verified. A
            // downloaded file whose hash differed therefore ends here with error 12007.
            verified = allFilesVerified(updateConfig);

            if (!verified) {
                LOG.log("Update files are missing or have been altered");
                showError("12007");
                return;
            } else {
                LOG.log("Update files available and verified");
                updateProgress(Messages.getMessage(Messages.MessageKey.filesverified), 0.90);
            }

            // Cache the downloaded (still encrypted) config file
            if (fromWeb) {
            	// Only a freshly downloaded config is cached, and only after every file verified,
            	// so a config whose files failed does not replace the cached one. The bytes are
            	// written still encrypted, and a write failure is ignored.
            	InputStream in = null;
            	OutputStream out = null;
            	try {
            		File configFile = installPaths.getConfigFile();
            		if (!configFile.exists()) {
            			configFile.createNewFile();
            		}
            		// Makes an existing cache file writable before FileOutputStream truncates and
            		// rewrites it.
            		configFile.setWritable(true);
            		in = new BufferedInputStream(new ByteArrayInputStream(configBytes));
            		out = new FileOutputStream(configFile);
            		LaunchUtils.copyStream(in, out);
            		out.flush();
            	} catch (IOException ioe) {
            		
            	} finally {
            		 try { 
            			 if (in != null) {
            				 in.close();
            			 }
            		 } catch (IOException ioe) {}
            		 
            		 try { 
            			 if (out != null) {
            				 out.close();
            			 }
            		 } catch (IOException ioe) {}
            	}
            }

            // Extract the update files to a temporary location
            if (!updateConfig.getFiles().isEmpty()) {
                // A new temporary directory for each run; its path is passed on as
                // EXTRACT_LOCATION, and the tree is registered for deletion at exit.
                File extractDir = createTempDir();
                if (extractDir == null || !extractDir.canWrite()) {
                    LOG.log(extractDir == null ? "Unable to create extract location" : "Unable to write to extract location");
                    showError("12011");
                    return;
                }
                if (customConfig) {
                    LOG.log("Extracting update files to " + extractDir.getAbsolutePath());
                }
                putParameter("EXTRACT_LOCATION", extractDir.getAbsolutePath());

                boolean extracted = extractArchives(updateConfig, updateDir, extractDir);
                if (!extracted) {
                    LOG.log("Unable to extract update files");
                    showError("12012");
                    return;
                }
                // A native folder inside the extracted archives is passed on as
                // UPDATED_NATIVE_LOCATION.
                File nativeDir = new File(extractDir + File.separator + "native");
                if (nativeDir.exists()) {
                    putParameter("UPDATED_NATIVE_LOCATION", nativeDir.getAbsolutePath());
                }

                // The completed count only grows in downloadFiles, so a run that found everything
                // already verified shows the noupdate text.
                if (summary.getCompletedCount() > 0) {
                    updateProgress(Messages.getMessage(Messages.MessageKey.updated), 0.99);
                } else {
                    updateProgress(Messages.getMessage(Messages.MessageKey.noupdate), 0.99);
                }
            }
        }

        LOG.log("Processing complete, launching TestNav");
        updateProgress(Messages.getMessage(Messages.MessageKey.updatingcomplete), 1);
        try {
            // The half-second pause leaves the 100% state visible before the app starts.
            // launchTestNav is then run on the JavaFX thread because it creates a Stage.
            Thread.sleep(500);
        } catch (InterruptedException e) {}
        Platform.runLater(new Runnable() {
            public void run() {
                launchTestNav();
            }
        });
    }

    /**
     * Besides checking the permission flags, proves write access by creating and deleting a file
     * named test inside the directory; a file already using that name is deleted first. Returns
     * false for a missing directory or on any IOException.
     */
    private static boolean isWritableDirectory(File directory) {
        boolean result = false;
        if (directory.exists() && directory.isDirectory() && directory.canWrite() && directory.canRead()) {
            File tempFile = new File(directory + File.separator + "test");
            if (tempFile.exists()) {
                tempFile.delete();
            }

            try {
                boolean created = tempFile.createNewFile();
                if (created && tempFile.exists() && tempFile.canRead() && tempFile.canWrite()) {
                    boolean deleted = tempFile.delete();
                    if (deleted) {
                        result = true;
                    }
                }
            } catch (IOException e) {}
        }

        return result;
    }

    /**
     * Fetches configUrl into memory up to three times and returns the first non-empty result, or
     * an empty array when all tries fail. A null digest from downloadToStream marks a failed try
     * even if some bytes were written, and a successful but empty response also counts as a
     * failure.
     */
    private byte[] downloadConfig() {
        byte[] configBytes = null;
        int attempts = 3;

        // Try getting the correct config file a few times before giving up
        while (attempts > 0) {
            ByteArrayOutputStream configStream = new ByteArrayOutputStream();
            String configDigest = downloadToStream(configUrl, configStream, null);
            configBytes = configDigest == null ? new byte[0] : configStream.toByteArray();

            if (configBytes.length == 0) {
                attempts--;
            } else {
                break;
            }
        }
        return configBytes;
    }

    /**
     * Can be called from the update and progress threads because every label and bar change is
     * posted with Platform.runLater. The percent text is the rounded progress, so 0.05 shows 5%
     * and 0.89 shows 89%.
     */
    private void updateProgress(final String statusText, final double progress) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                statusLabel.setText(statusText);
                progressBar.setProgress(progress);
                String percentText = Integer.toString((int) Math.round(progress * 100.0)) + "%";
                percentLabel.setText(percentText);
            }
        });
    }

    /**
     * keepRunning is cleared before the UI change is posted, so the progress thread stops drawing
     * over the error. The bar is filled to 100%, the percent label is swapped for the exit button,
     * and the log is flushed at once from the calling thread.
     */
    private void showError(final String errorCode) {
        keepRunning = false;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                statusLabel.setText(Messages.getMessage(Messages.MessageKey.errormessage));
                errorCodeLabel.setText(Messages.getMessage(Messages.MessageKey.errorcodelabel) + ": " + errorCode);
                progressBar.setProgress(1);
                buttonPane.getChildren().remove(percentLabel);
                exitButton.setVisible(true);
            }
        });
        LOG.flush();
    }

    /**
     * Counts only the files that verifyLocalFiles did not mark as downloaded, so the totals cover
     * just what still has to be fetched. For example, sizes 100 and 300 with the first one
     * verified give a total of 300 and a count of 1.
     */
    private static UpdateSummary summarize(UpdateConfig config) {
        UpdateSummary summary = new UpdateSummary();
        Long totalSize = 0L;
        Integer totalCount = 0;

        for (Iterator iterator = config.getFiles().iterator(); iterator.hasNext();) {
            UpdateFile file = (UpdateFile) iterator.next();

            if (!file.isDownloaded()) {
                totalSize += file.getSize();
                totalCount += 1;
            }
        }

        summary.setTotalSize(totalSize);
        summary.setFileCount(totalCount);

        return summary;
    }

    /**
     * Builds an UpdateClassLoader over this class's loader and the maps from extractArchives,
     * loads com.melvivik.testnav.TestNav and calls its public (Stage, Map) constructor with a new
     * decorated stage and the launch parameters. The splash stage closes when the new stage starts
     * showing. Any throwable is logged with its stack trace and shown as error 12013.
     */
    private void launchTestNav() {
        try (UpdateClassLoader updateLoader = new UpdateClassLoader(this.getClass().getClassLoader(), resourcePaths, classBytes, verboseClassLoading);) {            
            Class testNav = updateLoader.loadClass("com.melvivik.testnav.TestNav", true);
            Constructor constructor = testNav.getConstructor(Stage.class, Map.class);
            Stage stage = new Stage(StageStyle.DECORATED);
            applyIcon(stage);
            stage.setOnShowing(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent e) {
                    primaryStage.close();
                }
            });
            constructor.newInstance(stage, launchParameters);
        } catch (Throwable e) {
            StringBuilder message = new StringBuilder();
            message.append("Unable to start TestNav : ");
            // Reflection wraps exceptions thrown by the constructor, so in that case the message
            // and type are taken from the wrapped cause.
            if (e instanceof InvocationTargetException) {
                message.append(((InvocationTargetException) e).getTargetException().getMessage());
                message.append(" - exception type : ");
                message.append(((InvocationTargetException) e).getTargetException().getClass().getSimpleName());
            } else {
                message.append(e.getMessage());
                message.append(" - exception type : ");
                message.append(e.getClass().getSimpleName());
            }
            StringWriter sw = new StringWriter();
            PrintWriter printWriter = new PrintWriter(sw);
            e.printStackTrace(printWriter);
            LOG.log(sw.toString());
            showError("12013");
        }

        // keepRunning is still true here only when no error was shown, so the forced flush happens
        // only after a successful start; showError already flushes on failure.
        if (keepRunning && forceLogToFile) {
            LOG.flush();
        }

        keepRunning = false;
    }

    /**
     * Deletes each top-level file for which config.isKeptFile is false and leaves subdirectories
     * alone. Stops and returns false at the first failed delete; a missing directory or a null
     * listing counts as success.
     */
    private static boolean cleanDirectory(UpdateConfig config, File updateDir) {
        boolean success = true;
        File[] fileList;

        if (updateDir.exists()) {
            fileList = updateDir.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    if (file.isDirectory() || config.isKeptFile(file.getName())) {
                        // Directories and kept files are left in place.
                        continue;
                    } else {
                        success = file.delete();
                    }

                    if (!success) {
                        break;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Returns the cached config file's bytes, or an empty array when the file is missing or cannot
     * be read, so callers treat both cases like a failed download.
     */
    private byte[] readCachedConfig() {
    	byte[] cached = new byte[0];
    	InputStream in = null;
    	try {
    		File configFile = installPaths.getConfigFile();
    		if (configFile.exists()) {
    			in = new BufferedInputStream(new FileInputStream(configFile));
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			LaunchUtils.copyStream(in, baos);
    			cached = baos.toByteArray();
    		}
    	} catch (IOException ioe) {
    		
    	} finally {
    		try { 
    			if (in != null) {
    				in.close();
    			}
    		} catch (IOException ioe) {}
    	}
    	
    	return cached;
    }

    /**
     * True only when every listed file is both downloaded and verified; it logs and stops at the
     * first file that is not. A config that lists no files counts as verified.
     */
    private static boolean allFilesVerified(UpdateConfig config) {
        boolean verified = true;

        for (Iterator iterator = config.getFiles().iterator(); iterator.hasNext();) {
            UpdateFile file = (UpdateFile) iterator.next();
            if (!file.isDownloaded() || !file.isVerified()) {
                verified = false;
                LOG.log(file.getName() + (file.isDownloaded() ? " failed verification." : " was not downloaded"));
                break;
            }
        }

        return verified;
    }

    /**
     * Unzips each listed update file into extractDir in config order. Entries that resolve outside
     * extractDir are skipped, and an existing destination is not overwritten, so the first archive
     * to supply a path keeps it. Extracted jars are scanned to fill resourcePaths and classBytes,
     * and other extracted files are recorded by path with a null value. Returns false after the
     * first archive that cannot be opened or scanned.
     */
    private boolean extractArchives(UpdateConfig config, File updateDir, File extractDir) {
        boolean extractSucceeded = true;

        for (Iterator iterator = config.getFiles().iterator(); iterator.hasNext();) {
            UpdateFile file = (UpdateFile) iterator.next();
            if (!extractSucceeded) {
                break;
            }

            File updateFile;
            try {
                // If the update directory's canonical path cannot be resolved, the whole
                // extraction stops.
                updateFile = new File(updateDir.getCanonicalPath() + File.separator + file.getName());
            } catch (IOException e) {
                extractSucceeded = false;
                break;
            }

            // Open file as a zip and extract to extraction folder
            ZipInputStream zipStream = null;
            try {
                zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(updateFile)));
                ZipEntry entry;
                byte data[] = new byte[2048];
                int count;

                String extractRoot = extractDir.getCanonicalPath();

                while ((entry = zipStream.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        File destFile = new File(extractRoot + File.separator + entry.getName());

                        // Canonical paths resolve .. and links, so an entry named ../x lands
                        // outside the root and is skipped. The trailing separator keeps a sibling
                        // such as root2 from passing the prefix test.
                        if (!destFile.getCanonicalPath().startsWith(extractRoot + File.separator)) {
                            LOG.log("Skipping archive entry outside of extract location : " + entry.getName());
                            continue;
                        }

                        if (!destFile.exists()) {
                            destFile.getParentFile().mkdirs(); 
                            destFile.getParentFile().setWritable(true);
                            destFile.createNewFile();
                            destFile.setWritable(true);

                            BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(destFile));

                            try {
                                // ZipInputStream.read returns only the current entry's bytes and
                                // then -1, so this loop copies exactly one entry.
                                while ((count = zipStream.read(data)) > 0) {
                                    fos.write(data, 0, count);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                try {
                                    fos.close();
                                } catch (IOException e) {}
                            }

                            // Jars are recognised by a .jar suffix on the extracted file, in any
                            // letter case.
                            if (destFile.getCanonicalPath().toLowerCase().endsWith(".jar")) {
                                ZipInputStream jarStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(destFile)));

                                try {
                                    ZipEntry jarEntry;
                                    while ((jarEntry = jarStream.getNextEntry()) != null) {
                                        if (!jarEntry.isDirectory()) {
                                            // Record the jar for this entry only if no earlier jar provided it.
                                            String entryPath = jarEntry.getName().replace("\\", "/");
                                            // Entry keys and jar paths both use forward slashes,
                                            // so they look the same on every OS.
                                            String filePath = destFile.getCanonicalPath().replace("\\", "/");
                                           

                                            if (!resourcePaths.containsKey(entryPath)) {
                                                resourcePaths.put(entryPath, filePath);
                                                if (entryPath.endsWith(".class")) {
                                                    byte[] classData;
                                                    byte jarData[] = new byte[2048];
                                                    int jarCount;
                                                    ByteArrayOutputStream bais = new ByteArrayOutputStream();
                                                    try {
                                                        // jarStream is positioned on the current entry, so
                                                        // this reads just that class file's bytes before
                                                        // getNextEntry moves on.
                                                        while ((jarCount = jarStream.read(jarData)) > 0) {
                                                            bais.write(jarData, 0, jarCount);
                                                        }
                                                    } catch (Exception bae) {
                                                        LOG.log("Error precaching class : " + entryPath + ", error : " + bae.getMessage());
                                                    } finally {
                                                        try {
                                                            bais.close();
                                                        } catch (IOException ae) {}
                                                    }
                                                    classData = bais.toByteArray();
                                                    // The key is the same String object as the one just
                                                    // put into resourcePaths, which keeps this
                                                    // weak-keyed entry reachable while resourcePaths
                                                    // holds it.
                                                    classBytes.put(entryPath, classData);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception jae) {
                                    LOG.log("Error scanning jar file : " + jae.getMessage());
                                    // A scan failure marks the run as failed; the break below
                                    // stops this archive, and the outer loop stops before the next
                                    // one.
                                    extractSucceeded = false;
                                } finally {
                                    try {
                                        jarStream.close();
                                    } catch (IOException e) {}
                                }

                                if (!extractSucceeded) {
                                    // Stop extracting this archive
                                    break;
                                }
                            } else {
                                // Non-jar files are keyed by their own canonical path with a null
                                // jar, without the slash conversion used for jar entries.
                                resourcePaths.put(destFile.getCanonicalPath(), null);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                LOG.log("Error extracting contents : " + ex.getMessage());
                extractSucceeded = false;
            } finally {
                try {
                    if (zipStream != null) {
                        zipStream.close();
                    }
                } catch (IOException e) {}
            }
        }

        // Remove the extracted files when the application exits
        deleteOnExitRecursive(extractDir);

        return extractSucceeded;
    }

    /**
     * Registers every file and directory below the given one for deletion at JVM exit. A parent is
     * registered before its children, and the JVM deletes in reverse order of registration, so
     * children go first and each directory is empty by its turn. Files created after this call are
     * not covered.
     */
    private void deleteOnExitRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                child.deleteOnExit();
                if (child.isDirectory()) {
                    deleteOnExitRecursive(child);
                }
            }
        }
    }

    /**
     * Creates a new directory with a generated name in the system temp location, or logs and
     * returns null on failure. Registering it for deletion here, before deleteOnExitRecursive
     * registers its contents, makes it the last thing removed at exit.
     */
    private static File createTempDir() {
        File tempDir = null;

        try {
            // Try creating an empty directory at the system's temp location
            Path tempDirPath = Files.createTempDirectory(null);
            tempDir = tempDirPath.toFile();
        } catch (IOException e) {
            LOG.log("Unable to create temporary location to extract update files : " + e.getMessage());
        }

        if (tempDir != null) {
            tempDir.deleteOnExit();
            tempDir.setWritable(true);
        }

        return tempDir;
    }

    private boolean downloadFiles(UpdateConfig updateConfig, File updateDir, URL updateUrl, UpdateSummary summary) {
        boolean status = true;

        for (Iterator iterator = updateConfig.getFiles().iterator(); iterator.hasNext();) {
            UpdateFile file = (UpdateFile) iterator.next();

            if (!file.isDownloaded()) {
                URL url;
                try {
                    url = new URL(updateUrl.toString() + "/" + this.updateDirectory + "/" + file.getName());
                } catch (MalformedURLException e) {
                    status = false;
                    summary.setFinished(true);
                    return status;
                }

                int attempts = 3;
                Long saveTotalSize = summary.getTotalSize();
                while (attempts > 0) {
                    FileOutputStream fos = null;
                    try { 
                        summary.setCurrentFile(file.getName());
                        file.getSize();
                        File localFile = new File(updateDir.getCanonicalPath() + File.separator + file.getName());
                        // Deleting and recreating the file on every try means each try writes into
                        // an empty file.
                        localFile.delete();
                        localFile.createNewFile();
                        localFile.setWritable(true);
                        fos = new FileOutputStream(localFile);
                        // The returned value is the Base64 MD5 of the streamed bytes, compared as
                        // it is with the hash from the config line.
                        String computedHash = downloadToStream(url, fos, summary);
                        if (computedHash == null) {
                            throw new Exception("Unable to download file : " + url);
                        }
                        file.setComputedHash(computedHash);
                        if (file.getComputedHash().equals(file.getExpectedHash())) {
                            file.setVerified(true);
                        }
                        file.setDownloaded(true);
                        fos.flush();
                        summary.setCompletedCount(summary.getCompletedCount() + 1);
                        break;
                    } catch (Exception e) {
                        summary.setFileBytes(0);
                        summary.setTotalSize(saveTotalSize);
                        attempts--;
                        if (attempts == 0) {
                            status = false;
                        }
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {}

                    }

                }
            }
        }
        summary.setFinished(true);
        return status;
    }

    /**
     * For each listed file already in updateDir, computes its MD5 with LaunchUtils.computeMd5 and
     * compares it with the config's hash. A match marks the file downloaded and verified, so
     * summarize and downloadFiles skip it. A mismatch or a missing hash deletes the local copy so
     * it is fetched again. Files not present locally stay unmarked.
     */
    private static void verifyLocalFiles(UpdateConfig config, File updateDir) {
        for (Iterator iterator = config.getFiles().iterator(); iterator.hasNext();) {
            UpdateFile file = (UpdateFile) iterator.next();

            File localFile = new File(updateDir + File.separator + file.getName());
            if (localFile.exists()) {
                // Compute hash and compare with the config file
                InputStream is = null;
                String hash = null;
                try {
                    is = new BufferedInputStream(new FileInputStream(localFile));
                    hash = LaunchUtils.computeMd5(is);
                } catch (FileNotFoundException e) {
                    LOG.log("Unable to find " + localFile.getAbsolutePath() + " : " + e.getMessage());
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {}
                }

                if (hash == null || !hash.equals(file.getExpectedHash())) {
                    // Delete local file since hash doesn't match config file
                    localFile.delete();
                } else {
                    // Mark as downloaded and verified
                    file.setComputedHash(hash);
                    file.setDownloaded(true);
                    file.setVerified(true);
                }
            }
        }
    }

    /**
     * Copies everything from a file or HTTP URL into destination and returns the Base64-encoded
     * MD5 of those bytes, or null on any failure. The destination is flushed but not closed; the
     * caller owns it. With a summary, each chunk is added to the per-file and total byte counts
     * that the progress thread reads; config downloads pass null so they leave progress alone.
     */
    private static String downloadToStream(URL sourceUrl, OutputStream destination, UpdateSummary summary) {
        HttpURLConnection connection = null;
        InputStream connectionStream = null;
        String md5Digest = null; // the final result of the digest calculation
        File localFile = null;

        try {
            // Start by getting a handle to the connection for http, or a file or error will be thrown
            if (sourceUrl.getProtocol().equals("file")) {
                localFile = Paths.get(sourceUrl.toURI()).toFile();
                if (!localFile.exists()) {
                    LOG.log("Given file url " + localFile.getAbsolutePath() + " not found");
                    return md5Digest;
                }
                connectionStream = new FileInputStream(localFile);
            } else {
                // Any scheme other than file is opened as an HTTP connection through
                // LaunchUtils.getProxyForUrl, with 30-second connect and read limits; a scheme
                // that does not give an HttpURLConnection fails the cast and ends in the generic
                // catch with null.
                connection = (HttpURLConnection) sourceUrl.openConnection(LaunchUtils.getProxyForUrl(sourceUrl));
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                connectionStream = connection.getInputStream();
            }

            MessageDigest md = MessageDigest.getInstance("MD5");
            // DigestInputStream hashes the bytes as they are copied, so no second pass over the
            // data is needed.
            connectionStream = new DigestInputStream(new BufferedInputStream(connectionStream), md);

            // File URLs were already checked for existence above; for HTTP, only a 200 response is
            // copied, and other codes are logged and give null.
            if ((localFile != null && localFile.exists()) || (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                // Read from connection stream or localFile stream and write to destination stream
                byte byteChunk[] = new byte[4096];
                int n;

                try {
                    while ((n = connectionStream.read(byteChunk)) != -1) {
                        destination.write(byteChunk, 0, n);
                        if (summary != null) {
                            summary.setFileBytes(summary.getFileBytes() + n);
                            summary.addDownloadedBytes((long) n);
                        }
                    }
                    destination.flush();
                } catch (IOException e) {
                    LOG.log("Error writing to outputstream while downloading file : " + e.getMessage());
                    return md5Digest;
                }
            } else {
                StringBuilder message = new StringBuilder();
                message.append("Error while downloading update file ");
                message.append(sourceUrl);
                message.append(". ");
                if (connection == null) {
                    message.append("Connection to remote server is null");
                } else if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    message.append("Non 200 response received from remote server.  HTTP code : ");
                    message.append(connection.getResponseCode());
                } else if (localFile == null) {
                    message.append("File reference on local system is null");
                } else if (!localFile.exists()) {
                    message.append("File does not exist on local system");
                }
                LOG.log(message.toString());
                return md5Digest;
            }

            byte[] digest = md.digest();
            // An MD5 digest is 16 bytes, so the Base64 text is 24 characters ending in ==.
            md5Digest = Base64.getEncoder().encodeToString(digest);
        } catch (SocketTimeoutException e) {
            LOG.log("SocketTimeoutException while downloading file : " + e.getMessage());
        } catch (IOException e) {
            LOG.log("IOException while downloading file : " + e.getMessage());
        } catch (Exception e) {
            LOG.log("Exception while downloading file : " + e.getMessage());
        } finally {
            try {
                if (connectionStream != null) {
                    connectionStream.close();
                }
            } catch (IOException e) {}

            if (connection != null) {
                connection.disconnect();
            }
        }
        return md5Digest;
    }

    /**
     * Reads the decrypted config line by line. Blank lines and lines starting with ; are skipped,
     * [name] lines switch the current section, version lines set the major and update versions,
     * and lines in any other section become UpdateFile entries. Besides building the config, it
     * stores the update version in a field and may add APP_VERSION_UPDATE to the launch
     * parameters, so each call, checkForUpdate's included, updates those too.
     */
    private UpdateConfig parseConfig(String configFile) throws IOException {
        UpdateConfig config = new UpdateConfig(this.appDataRoot);

        String section = null;
        String currentLine;

        BufferedReader reader = new BufferedReader(new StringReader(configFile));
        while ((currentLine = reader.readLine()) != null) {
            if (currentLine.isEmpty() || currentLine.startsWith(";")) {
                continue;
            }

            if (currentLine.startsWith("[")) {
                // Takes the text between the first character and the last ]; a header with no ]
                // throws, and the caller reports that as a parse failure.
                String sectionName = currentLine.substring(1, currentLine.lastIndexOf("]"));
                // Unknown section names keep the current section
                switch (sectionName) {
                case "common":
                case "version":
                case "linux32":
                case "linux64":
                case "windows":
                case "osx":
                    section = sectionName;
                    break;
                default:
                    break;
                }

                // An unknown section name before any known one leaves section null and fails here.
                if (section == null) {
                    throw new IOException("Unable to find current section in config file");
                }
            } else {
                if (section.equals("version")) {
                    if (currentLine.startsWith("major")) {
                        // Takes the text after the first =, e.g. major=1.11 gives 1.11; any text
                        // after a second = is dropped.
                        config.setMajorVersion(currentLine.split("=")[1]);
                    } else if (currentLine.startsWith("update")) {
                        updateVersion = currentLine.split("=")[1];
                        if (!updateVersion.equals("0")) {
                            putParameter("APP_VERSION_UPDATE", updateVersion);
                        }
                    }
                } else {
                    // File lines are name;hash;size, e.g. app.jar;H;1024 gives name app.jar, hash
                    // H and size 1024. Fewer than three fields throw; an unreadable size is logged
                    // and left at 0, which lowers the progress total.
                    String[] items = currentLine.split(";");
                    String fileName = items[0];
                    String hash = items[1];
                    String sizeString = items[2];
                    Integer size = 0;
                    try {
                        size = Integer.parseInt(sizeString);
                    } catch (NumberFormatException e) {
                        LOG.log("Invalide size of " + sizeString + " found when parsing config file.  File name is " + fileName);
                    }

                    UpdateFile file = new UpdateFile(fileName, hash, size, section);
                    config.addFile(file);
                }
            }
        }

        return config;
    }

    /**
     * Goes up two levels from the launcher's code source, so /opt/app/lib/launcher.jar yields
     * /opt/app; falls back to . when the location cannot be resolved.
     */
    private String getAppRoot() {
    	String root = ".";
    	try {
    		Path jarFilePath = Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
    		Path jarDir = jarFilePath.getParent();
    		Path programRoot = jarDir.getParent();
    		root = programRoot.toString();
    	} catch(Exception e) {
    		LOG.log("Error while getting path for application root directory, error : " + e.getMessage());
    	}
    	return root;
    }
    
    /**
     * Treats the install as packaged when the app root contains a jxbrowser directory, and then
     * records that directory's canonical path. Once set, jxbrowserPackaged is never cleared.
     */
    private boolean isPackaged() {
        File jxbrowser = new File(getAppRoot() + File.separator + "jxbrowser");
        if (jxbrowser.isDirectory() && jxbrowser.exists()) {
        	jxbrowserPackaged = true;
        	try {
        		jxbrowserPath = jxbrowser.getCanonicalPath().toString();
        	} catch (IOException ioe) {
        		LOG.log("Error while getting path for jxbrowser extracted path, error : " + ioe.getMessage());
        	}
        }
        return jxbrowserPackaged;
    }
    
    private String getStorePackagedVersion() {
    	if (storeVersionCache != null) {
    		return storeVersionCache;
    	}
    	String version = null;
    	File manifest = new File(getAppRoot() + File.separator + "AppxManifest.xml");
    	if (manifest.exists()) {
    		try {
    			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    			// Reject doctype declarations so no external entities are resolved
    			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    	        Document document = (Document)dBuilder.parse(manifest);
    	        document.getDocumentElement().normalize();
    	        String appVersion = null;
    	        NodeList identityNodeList = document.getElementsByTagName("Identity");
    	        org.w3c.dom.Node identityNode = identityNodeList.item(0);
    	        if (identityNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
    	        	Element identityElement = (Element) identityNode;
    	            appVersion = identityElement.getAttribute("Version");
    	        }
    	        String[] versionParts;
    	        // Pattern.quote is needed because split takes a regular expression, in which a
    	        // bare . would match any character.
    	        if (appVersion != null && (versionParts = appVersion.split(Pattern.quote("."))).length == 4) {
    	        	StringBuilder versionBuilder = new StringBuilder();
    	        	versionBuilder.append(versionParts[0]).append(".");
    	        	versionBuilder.append(versionParts[1]).append(".");
    	        	versionBuilder.append(versionParts[2]);
    	        	version = versionBuilder.toString();
    	        }
    		} catch (Exception e) {
    			LOG.log("Error while getting store packaged manifest file, error : " + e.getMessage());
    		}
    	}
    	return version;
    }

    /**
     * Opens or creates a lock file in the data directory and tries to take an exclusive lock
     * without waiting; a null lock means another process holds it. Errors from tryLock, such as a
     * lock already held inside this JVM, are ignored and count as not running, as does failing to
     * open the file.
     */
    private boolean isAlreadyRunning() {
        boolean appAlreadyRunning = false;
        File lockFile = null;

        try {
            lockFile = new File(installPaths.getDataDir() + File.separator + "lock");
            lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
            try {
                lock = lockChannel.tryLock();
                if (lock == null) {
                    appAlreadyRunning = true;
                }
            } catch (Throwable th) {}
        } catch (IOException e) {
            LOG.log("Unable to get access to lock file" + (lockFile == null ? "" : " located at " + lockFile.getAbsolutePath()));
        }

        return appAlreadyRunning;
    }

    /**
     * Adds to the map passed to the loaded app's constructor; a later put with the same key
     * replaces the earlier value.
     */
    private void putParameter(String inputKey, String inputValue) {
        launchParameters.put(inputKey, inputValue);
    }

    /**
     * @return singleton instance of the Launcher class
     */
    public static Launcher getInstance() {
        return instance;
    }

    /**
     * Reports whether the current remote config lists any file name missing from the update
     * directory; only names are compared, not hashes. Packaged installs get FALSE at once.
     * configUrl is set by processUpdates, so before that every download try fails and FALSE is
     * returned; any other error is printed to standard output and also gives FALSE.
     */
    public Boolean checkForUpdate() {
        Boolean updateAvailable = Boolean.FALSE;
        if (isPackaged()) {
        	return updateAvailable;
        }
        try {
            byte[] remoteConfigBytes = downloadConfig();
            if (remoteConfigBytes.length != 0) {
                byte[] configBytes = LaunchUtils.decrypt(remoteConfigBytes);
                String configString = new String(configBytes, "UTF-8");
                // parseConfig also refreshes updateVersion and APP_VERSION_UPDATE as a side
                // effect.
                UpdateConfig updateConfig = parseConfig(configString);
                File updateDir = installPaths.getUpdateDir();        
                Set<String> updateFiles = new HashSet<>();
    
                File[] fileList = updateDir.listFiles();
                if (fileList != null) {
                    for (File file : fileList) {
                        if (file.isFile()) {
                            updateFiles.add(file.getName());
                        }
                    }
                }
    
                for (Iterator iterator = updateConfig.getFiles().iterator(); iterator.hasNext();) {
                    UpdateFile updateFile = (UpdateFile) iterator.next();
                    if (!updateFiles.contains(updateFile.getName())) {
                        updateAvailable = Boolean.TRUE;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Error checking for updates : " + e.getMessage());
        }
        return updateAvailable;
    }
    
}
