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
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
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
import java.util.List;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Launcher extends Application
{
    public enum OperatingSystem {WINDOWS, MACOS, LINUX32, LINUX64}

    public static final String appVersion = System.getProperty("com.melvivik.testnav.app.version");
    protected static final JxLogger log = new JxLogger();

    private static Launcher instance;

    private OperatingSystem updateContext;

    /**
     * "0" means the config did not announce an update version.
     */
    private String updateVersion = "0";

    /**
     * The lock and its channel are kept in fields so the lock stays held while this process runs.
     * A second launch sees it as taken.
     */
    private FileLock instanceLock = null;
    private FileChannel lockChannel = null;
    
    private String mode = "prod";
    private boolean verboseClassLoading = false;
    private boolean customConfig = false;
    private boolean forceLogToFile = false;

    private boolean packagedMode = false;
    private String jxBrowserPath = "./../jxbrowser";

    /**
     * null unless set elsewhere. readStoreVersion returns it when no manifest version can be read.
     */
    private String packagedVersion = null;

    private String platform = "desktop";
    /**
     * The path segment between the versioned update URL and each file name, as in
     * ".../update/<name>".
     */
    private String updatePath = "update";

    private URL updateUrl = null;
    private URL configUrl = null;

    private Pane rootPane;
    private ProgressBar progressBar;
    private Label statusLabel;
    private Label percentLabel;
    private Label detailLabel;

    private Stage primaryStage;
    private GridPane footerGrid;
    private GridPane messageGrid;
    private StackPane exitPane;
    private Button exitButton;

    /**
     * Maps jar entry names to the jar's canonical path, or extracted file paths to null. It is
     * filled on the update thread and read by the class loader, hence the synchronized wrapper.
     */
    private Map classPathMap = Collections.synchronizedMap(new HashMap());
    private Map classBytesCache = Collections.synchronizedMap(new WeakHashMap());

    private AppDirectories paths = null;

    // Used to shutdown loop that calculates percentage done
    private boolean updating = true;

    private Map launchArgs = new HashMap();


    /**
     * Proxy use is enabled before launch() so that later connections use the system proxy
     * settings.
     */
    public static void main(String[] args)
    {
        // Allow use/override of system proxy settings
        System.setProperty("java.net.useSystemProxies", "true");

        // Both properties are set before launch() so they are already visible to any code loaded
        // later.
        System.setProperty("jxbrowser.jni.singleton.fix", "false");

        launch(args);
    }

    @Override
    public void start(Stage primaryStage)
    {
        Rectangle2D primScreenBounds;
        Scene scene;
        this.primaryStage = primaryStage;
        primaryStage.setTitle("TestNav");

        // Do not display splash screen nor update if this is a packaged instance
        if (detectPackaged())
        {
            // Alert packaged instance of current jxbrowser directory
            putLaunchArg("STORE_PACKAGED_MODE", "true");
            putLaunchArg("STORE_PACKAGED_JXBROWSER_DIRECTORY", jxBrowserPath);

            // Get version from the manifest file
            String tmpVersion = readStoreVersion();
            // Without a manifest or a four-part version, no display version override is passed on.
            if (tmpVersion != null)
            {
                putLaunchArg("DISPLAY_VERSION_OVERRIDE", tmpVersion);
            }

            // In packaged mode the splash is never shown and no update runs. The main application
            // starts directly on the JavaFX thread.
            launchTestNav();
        }
        else
        {
            // Create the Update Processing Thread
            Thread upThread = new Thread(new Runnable()
            {
                @Override
                public final void run()
                {
                    processUpdates();
                }
            });

            // Add the splash screen graphic and start the update processor
            log.write("Starting splash screen");
            // rootPane is built in init(), which JavaFX calls before start().
            rootPane.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));

            scene = new Scene(rootPane);
            // Consuming drag-over events without accepting a transfer mode means nothing can be
            // dropped on the splash window.
            scene.setOnDragOver(new EventHandler<DragEvent>()
            {
                @Override
                public void handle(DragEvent event)
                {
                    event.consume();
                }
            });

            applyWindowIcon(primaryStage);

            // initStyle must be called before the stage is first shown.
            primaryStage.initStyle(StageStyle.UNDECORATED);
            primScreenBounds = Screen.getPrimary().getBounds();
            primaryStage.setScene(scene);
            // The window is centred assuming it is about 820 by 510. For example, a 1920x1080
            // primary screen at the origin gives x = 550 and y = 285.
            primaryStage.setX(primScreenBounds.getMinX() + primScreenBounds.getWidth() / 2 - 410);
            primaryStage.setY(primScreenBounds.getMinY() + primScreenBounds.getHeight() / 2 - 255);
            primaryStage.show();

            // The sizes are logged after show() so they reflect the laid-out window.
            log.write("Scene height :" + scene.getHeight() + ", width : " + scene.getWidth());
            log.write("Stage height :" + primaryStage.getHeight() + ", width : " + primaryStage.getWidth());
            log.write("Stage x :" + primaryStage.getX() + ", y : " + primaryStage.getY());

            // Start the update thread
            upThread.start();
        }
    }

    @Override
    public void init() throws Exception
    {
        log.write("init()");

        // Detect the platform
        updateContext = AppUtil.detectPlatform();

        // Get the paths to the various directories used
        paths = new AppDirectories(updateContext, this);

        // Get the parameters and try to parse an embedded url
        Parameters args = getParameters();
        String embeddedUrl = "";
        // An embedded URL is taken only when there is exactly one unnamed argument. With two or
        // more, none is used.
        if (args.getUnnamed().size() == 1)
        {
            // Validate the embedded url
            try
            {
                embeddedUrl = args.getUnnamed().get(0).replaceFirst("tnav://","https://");
                URI uri = new URI(embeddedUrl);
                uri.toURL();

                putLaunchArg("EMBEDDED_URL", embeddedUrl);
                log.write("Starting with embedded url : " + embeddedUrl);
            }
            catch (MalformedURLException | URISyntaxException e)
            {
                log.write("Invalid embedded url : " + e.getMessage());
            }
            catch (Exception e)
            {
                log.write("Exception reading embedded url : " + e.getMessage());
            }
        }

        // Determine if this is first instance running
        if (!acquireLock())
        {
            // The lock is held by an already running instance,
            // pass the embedded url to it through the server socket
            try (Socket socket = new Socket(InetAddress.getByName(null), 9445))
            {
                socket.getOutputStream().write(embeddedUrl.getBytes());
                socket.getOutputStream().flush();
                socket.close();
            }
            catch (IOException e)
            {
                log.write("Exception in embedded url: " + e);
            }


            // No need to start up, exit now
            Platform.exit();
        }

        // Display some system info at start up
        AppUtil.logSystemInfo();

        // Save the instance
        Launcher.instance = this;

        // If any arguments are passed check for a custom configuration
        // as well as the first optional log entries
        String configUriRef = null;
        // Any named parameter, even an unrecognised one, counts as a custom configuration and
        // turns on debug logging.
        if (!args.getNamed().isEmpty())
        {
            customConfig = true;

            // Check for verbose class loading flag
            if (args.getNamed().containsKey("verbosecl"))
            {
                verboseClassLoading = true;
            }

            // Check for parameter to force logging to file
            if (args.getNamed().containsKey("forcelogtofile"))
            {
                forceLogToFile = true;
            }

            // Check if a mode has been specified, if not this is a run to production
            // there are 3 possible modes : prod, test, custom
            mode = (args.getNamed().get("mode") == null) ? "prod" : args.getNamed().get("mode");

            // If mode is custom see if an explicit update sight has been set
            if (mode.equals("custom"))
            {
                // A custom update site is used only when it is a file URL to an existing path or a
                // URL starting with "http". Anything else falls back to production below.
                if (args.getNamed().get("updateuri") != null)
                {
                    configUriRef = args.getNamed().get("updateuri");

                    // Check if this is supposed to be a local update site
                    if (configUriRef.startsWith("file"))
                    {
                        URL fileUrl = new URI(configUriRef).toURL();
                        File updateDir = Paths.get(fileUrl.toURI()).toFile();
                        // A file update site whose path does not exist is ignored, and the
                        // production site is used instead.
                        if (updateDir.exists())
                        {
                            updateUrl = fileUrl;
                        }
                    }
                    else if (configUriRef.startsWith("http"))
                    {
                        // Validate the http update site
                        try
                        {
                            updateUrl = new URI(configUriRef).toURL();
                        }
                        catch (MalformedURLException e)
                        {
                            log.write("Invalid update url : " + e.getMessage());
                        }
                    }
                }
            }
            else if (mode.equals("test"))
            {
                // Set update url to the test site
                updateUrl = new URI("https://test-update.example").toURL();
            }
        }

        // If no update url is set then set it to the standard production situs
        if (updateUrl == null)
        {
            updateUrl = new URI("https://update.example").toURL();
        }

        log.write(paths.getErrorLogDir());

        // Start to log if custom configuration is set
        if (customConfig)
        {
            log.setDebug(true);
            log.write("Starting app with custom configuration.  Mode : "
                    + mode + ", verbose classloading : "
                    + verboseClassLoading + ", alternate update site : "
                    + ((configUriRef == null) ? "none" : configUriRef)
                    + ", forceLogToFile : " + forceLogToFile);
        }

        // Configure the various JavaFX windows
        log.write("Configuring JavaFX windows");
        // The splash layout is built here rather than in start(), and start() only attaches it to
        // a scene.
        rootPane = new VBox();
        progressBar = new ProgressBar();
        footerGrid = new GridPane();
        messageGrid = new GridPane();
        exitPane = new StackPane();

        // The splash image and icon are loaded through the system class loader, so they must be on
        // the launcher's own class path.
        ImageView imageView = new ImageView(new Image(ClassLoader.getSystemResource("splash/splash.png").toExternalForm()));

        // The 820 width sets the splash width that the centring offset in start() relies on.
        progressBar.setPrefWidth(820);
        progressBar.setStyle("-fx-background-color: #f2f2f2; " +     // Most background is rgb(242,242,242)
                "-fx-color: #049cdb; " +                   // Bar color is rgb(4,156,219)
                "-fx-border-color: #cccccc; " +
                "-fx-border-width:0; " +
                "-fx-padding: 0;");

        // Set the status text Helvetica 16px Bold
        statusLabel = new Label(Messages.get(Messages.Key.startmessage));
        statusLabel.setFont(Font.font("Helvetica", FontWeight.BOLD, 16));
        statusLabel.setTextFill(Color.WHITE);

        // Set the detail text Arial 14px Bold
        detailLabel = new Label("");
        detailLabel.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        detailLabel.setTextFill(Color.WHITE);

        // Arrange the status labels in the footer grid
        // Status text first, then one space and then detail label text
        ColumnConstraints statusCol = new ColumnConstraints();
        statusCol.setHalignment(HPos.LEFT);
        RowConstraints statusRow = new RowConstraints();
        statusRow.setValignment(VPos.CENTER);
        messageGrid.getColumnConstraints().add(statusCol);
        messageGrid.getRowConstraints().add(statusRow);
        messageGrid.add(statusLabel, 0, 0);
        messageGrid.add(detailLabel, 1, 0);
        messageGrid.setAlignment(Pos.CENTER_LEFT);
        messageGrid.setHgap(10.0);

        // Add the percent label
        exitPane.setAlignment(Pos.CENTER_RIGHT);
        percentLabel = new Label("0%");
        percentLabel.setFont(Font.font("Helvetica", FontWeight.BOLD, 16));
        percentLabel.setTextFill(Color.WHITE);

        // Add the exit button
        exitButton = new Button(Messages.get(Messages.Key.exitbutton));
        exitButton.setFont(Font.font("Helvetica", FontWeight.BOLD, 16));
        exitButton.setTextFill(Color.WHITE);
        exitButton.setBackground(new Background(new BackgroundFill(Color.web("#3B3B3B"), null, null)));
        exitButton.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent e)
            {
                Platform.exit();
            }
        });
        // The exit button shares its stack pane with the percent label and appears only after
        // showError.
        exitButton.setVisible(false);
        exitPane.getChildren().addAll(percentLabel, exitButton);

        // Set up the footer grid rows
        ColumnConstraints fill = new ColumnConstraints();
        // The footer is 90% message columns and 10% for the percent label or the exit button.
        fill.setPercentWidth(90);
        fill.setHalignment(HPos.LEFT);
        ColumnConstraints percent = new ColumnConstraints();
        percent.setPercentWidth(10);
        percent.setHalignment(HPos.RIGHT);
        RowConstraints row = new RowConstraints();
        row.setValignment(VPos.CENTER);
        footerGrid.getColumnConstraints().addAll(fill, percent);
        footerGrid.getRowConstraints().add(row);
        footerGrid.add(messageGrid, 0, 0);
        footerGrid.add(exitPane, 1, 0);
        footerGrid.setStyle("-fx-background-color: #666666;");
        footerGrid.setPadding(new Insets(5, 5, 5, 5));

        // Add the elements to the root pane
        rootPane.getChildren().addAll(imageView, progressBar, footerGrid);
        rootPane.setEffect(new DropShadow());
    }

    private static void applyWindowIcon(Stage primaryStage)
    {
        Image im = new Image(ClassLoader.getSystemResourceAsStream("icon/testnav_32.png"));
        primaryStage.getIcons().add(im);
    }


    /**
     *  Routine called in a background thread to check
     *  for updates and handle the splash screen display
     */
    private void processUpdates()
    {
        File updateDir;
        File fil;
        boolean allVerified;
        boolean isLocalConfig = false;
        byte[] configBytes = new byte[0];

        log.write("Starting update processing");

        // Get the updated path based on current platform
        try
        {
            // The update URL becomes <update site>/<platform>/<appVersion>, for example
            // ".../desktop/3.1.4". The field is overwritten, so this must run only once per
            // launch.
            updateUrl = new URI(updateUrl + "/" + platform + "/" + appVersion).toURL();
        }
        catch (URISyntaxException | MalformedURLException e)
        {
            log.write("Invalid update site url : " + e.getMessage());
            showError("12001");
            return;
        }

        // Set up the config file url now that we have verified we have an update site
        try
        {
            // The config is read from the versioned site root, for example
            // ".../desktop/3.1.4/config". fetchConfig and checkForUpdate depend on this field
            // being set here.
            configUrl = new URI(updateUrl + "/config").toURL();
        }
        catch (URISyntaxException | MalformedURLException e)
        {
            log.write("Invalid config file url : " + e.getMessage());
            showError("12002");
            return;
        }

        // Get the config file, retry 3 times
        configBytes = fetchConfig();

        // If the remote config cannot be fetched after three attempts, the local copy saved by an
        // earlier run is used instead.
        if (configBytes.length == 0)
        {
            configBytes = readLocalConfig();
            isLocalConfig = true;
        }

        // Only proceed with the update when a configuration file is available
        if (configBytes.length != 0)
        {
            // Get the decrypted config file
            PlatformFilter pf;
            String strConfig;

            try
            {
                // First try to decrypt the bytes already obtained
                byte[] decryptedConfig = AppUtil.decryptBytes(configBytes);

                // Unable to decrypt, download the config again and retry
                if (decryptedConfig.length == 0)
                {
                    // Decryption failure is recognised by an empty result. One fresh download is
                    // tried before falling back to the local file.
                    ByteArrayOutputStream tmpStrm = new ByteArrayOutputStream();
                    downloadTo(configUrl, tmpStrm, null);
                    decryptedConfig = AppUtil.decryptBytes(tmpStrm.toByteArray());

                    // Still unable to decrypt, fall back to the local config file
                    if (decryptedConfig.length == 0)
                    {
                        configBytes = readLocalConfig();
                        decryptedConfig = AppUtil.decryptBytes(configBytes);
                        isLocalConfig = true;
                    }
                }

                // Give up, probably a bad config file
                if (decryptedConfig.length == 0)
                {
                    log.write("Unable to decrypt config file");
                    showError("12003");
                    return;
                }

                strConfig = new String(decryptedConfig, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                log.write("Unable to get config file as string : " + e.getMessage());
                showError("12004");
                return;
            }

            // Parse the config file into the PlatformFilter class
            try
            {
                pf = parseConfig(strConfig);
            }
            catch (Exception ex)
            {
                log.write("Unable to parse config file : " + ex.getMessage());
                showError("12005");
                return;
            }

            // Check if the compatible version
            String currentVersion = "";
            try
            {
                String[] vParts = appVersion.split(Pattern.quote("."));
                if (vParts.length < 2)
                {
                    throw new IllegalArgumentException("Invalid version number: " + appVersion);
                }

                currentVersion = vParts[0] + "." + vParts[1];
            }
            catch (IllegalArgumentException ex)
            {
                // The version stays empty and will not match the config
                log.write("Unable to get major and minor version numbers: " + ex.getMessage());
            }

            // The config "major" value must equal the launcher's major.minor version. For example,
            // an appVersion of "3.1.4" requires "major=3.1". If the version cannot be split, the
            // empty string never matches.
            if (!pf.getLabel().equals(currentVersion))
            {
                log.write("Major version mismatch, launcher : " + currentVersion + ", config : " + pf.getLabel());
                showError("12006");
                return;
            }

            // Configuration file retrieved and parsed ok
            log.write("Config file retrieved and parsed");
            setProgress(Messages.get(Messages.Key.configdone), 0.05);

            // Path to update file cache id OK
            updateDir = paths.getUpdateDir();
            if (!canUseDirectory(updateDir))
            {
                StringBuilder b = new StringBuilder();
                b.append("Unable to create zip storage directory.  ");
                b.append("Exists : ");
                b.append(updateDir.exists());
                b.append(", ");
                b.append("Directory : ");
                b.append(updateDir.isDirectory());
                b.append(", ");
                b.append("Writeable : ");
                b.append(updateDir.canWrite());
                b.append(", ");
                b.append("Readable : ");
                b.append(updateDir.canRead());
                log.write(b.toString());
                showError("12008");
                return;
            }

            // Start with a fresh cache
            boolean cleanUpdateDir = true;
            // Only plain files not listed in the config are deleted. Directories and listed files
            // are kept, so files listed in the config can be reused if their hash still matches.
            if (updateDir.exists())
            {
                File[] filList;
                filList = updateDir.listFiles();
                if (filList != null)
                {
                    for (File f : filList)
                    {
                        if (f.isDirectory() || pf.containsEntry(f.getName()) || f.delete())
                        {
                            continue;
                        }

                        // Get here, unable to delete a file
                        cleanUpdateDir = false;
                        break;
                    }
                }
            }

            // Exit with an error if unable to initialize update location
            if (!cleanUpdateDir)
            {
                log.write("Unable to clean update file directory");
                showError("12009");
                return;
            }

            // Initialize the update download
            log.write("Local update directory cleaned");

            // Used to keep track of files left to download
            DownloadProgress dp;

            // Check the files that were already downloaded
            for (UpdateFile dFile : (List<UpdateFile>) pf.getSortedEntries())
            {
                // A file that was already cached counts as downloaded only when its hash equals
                // the expected hash. Otherwise it is deleted and downloaded again below.
                fil = new File(updateDir + File.separator + dFile.getName());

                // Simply skip if given file is not there
                if (fil.exists())
                {
                    InputStream in = null;
                    String fileHash = null;

                    try
                    {
                        in = new BufferedInputStream(new FileInputStream(fil));
                        // The cached-file hash is compared as a string with the config hash, so
                        // computeMd5 must produce the same encoding as downloadTo.
                        fileHash = AppUtil.computeMd5(in);
                    }
                    catch (FileNotFoundException ex)
                    {
                        log.write("Unable to find " + fil.getAbsolutePath() + " : " + ex.getMessage());
                    }
                    finally
                    {
                        // Close the file
                        if (in != null)
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException ex)
                            {
                                // Give up
                            }
                        }
                    }

                    // Check for a good match with current file,
                    // if ok mark it verified, otherwise delete it
                    if ((fileHash != null) && (fileHash.equals(dFile.getExpectedHash())))
                    {
                        // Save the actual hash for information
                        dFile.setActualHash(fileHash);

                        // Verified and downloaded
                        dFile.setDownloaded(true);
                        dFile.setVerified(true);
                    }
                    else
                    {
                        // Not a good file, get rid of it
                        fil.delete();
                    }
                }
            }

            // Obtain the progress object and view the progress
            dp = new DownloadProgress();
            // Only files not yet downloaded are counted. If both totals are zero, the download
            // step and the percentage thread are skipped entirely.
            Long bytesToDownload = 0L;
            Integer filesToDownload = 0;

            // Calculate the bytes and the number of files to download
            for (UpdateFile dFile : (List<UpdateFile>) pf.getSortedEntries())
            {
                if (!dFile.isDownloaded())
                {
                    bytesToDownload = bytesToDownload + dFile.getSize();
                    filesToDownload++;
                }
            }
            dp.setTotalBytes(bytesToDownload);
            dp.setFileCount(filesToDownload);

            // Download any needed files
            if ((dp.getTotalBytes() != 0L) || (dp.getFileCount() != 0))
            {
                log.write("Found " + dp.getFileCount() + " items to download, with a total size of "
                        + dp.getTotalBytes());

                final double progressStart = 0.05;
                final DownloadProgress progress = dp;

                // Create a thread to calculate percent complete amount
                Thread dlThread = new Thread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // The loop stops when the downloads report finished, or when showError or
                        // launchTestNav clears updating.
                        while (!progress.isFinished() && updating)
                        {
                            BigDecimal dlDecimal;
                            dlDecimal = new BigDecimal(progress.getBytesDone());
                            // The bytes done are divided by the total bytes, rounded to 6 decimal
                            // places.
                            dlDecimal = dlDecimal.divide(new BigDecimal(progress.getTotalBytes()), 6, RoundingMode.HALF_UP);

                            if (dlDecimal.doubleValue() != 0)
                            {
                                // Downloading fills the bar from 0.05 to 0.89. For example, half
                                // the bytes done gives 0.05 + 0.84 * 0.5 = 0.47, shown as "47%".
                                BigDecimal decimalProgress = new BigDecimal(0.89 - progressStart);
                                decimalProgress = decimalProgress.multiply(dlDecimal);
                                StringBuffer progressString = new StringBuffer();
                                progressString.append(Messages.get(Messages.Key.downloading));
                                progressString.append(" ");
                                setProgress(progressString.toString(), progressStart + decimalProgress.doubleValue());
                            }

                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e)
                            {
                                // Unable to pause for updated progress
                                log.write("Error while tracking download status : " + e.getMessage());
                            }
                        }
                    }
                });

                // Start the download percentage thread
                dlThread.start();

                // Start the file download processing, it is synchronous
                boolean downloadSucceeded;
                downloadSucceeded = downloadFiles(pf, updateDir, updateUrl, dp);

                // Bail if unable to download update components
                if (!downloadSucceeded)
                {
                    log.write("Unable to download update files");
                    showError("12010");
                    return;
                }
                setProgress(Messages.get(Messages.Key.updatesdownloaded) + " : " + dp.getDoneCount(), 0.89);
            }

            // Verify all files, stopping at the first failure
            allVerified = true;
            for (UpdateFile dFile : (List<UpdateFile>) pf.getSortedEntries())
            {
                // Every listed file, whether reused from the cache or freshly downloaded, must be
                // both downloaded and verified. The first failure stops the check.
                if (!dFile.isDownloaded() || !dFile.isVerified())
                {
                    log.write(dFile.getName() + (dFile.isDownloaded() ? " failed verification." : " was not downloaded"));
                    allVerified = false;
                    break;
                }
            }

            // Exit with an error if unable to verify a file
            if (!allVerified)
            {
                log.write("Update files are missing or have been altered");
                showError("12007");
                return;
            }

            log.write("Update files available and verified");

            // Update the progress bar
            setProgress(Messages.get(Messages.Key.filesverified), 0.90);

            // If this was a remote config save it locally
            if (!isLocalConfig)
            {
                // Write the remote config file to the local config directory
                InputStream in = null;
                OutputStream out = null;
                try
                {
                    // The File returned by getConfigDir() is written to directly as the config
                    // file.
                    fil = paths.getConfigDir();
                    fil.createNewFile();
                    fil.setWritable(true);

                    // Save the local config file
                    in = new BufferedInputStream(new ByteArrayInputStream(configBytes));
                    out = new FileOutputStream(fil);

                    // copy the file from the stream to the file system
                    AppUtil.copyStream(in, out);

                    // Flush the contents to ensure it's written
                    out.flush();
                }
                catch (IOException e)
                {
                    // Unable to save config, continue without it
                }
                finally
                {
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException e)
                        {
                            // Just give up
                        }
                    }
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {
                            // Just give up
                        }
                    }
                }
            }

            // Extract the zip files
            if (!pf.getSortedEntries().isEmpty())
            {
                File tempUpdateLocation;
                // Each run extracts into a new temporary directory that is marked for deletion at
                // exit. Its path is handed on as EXTRACT_LOCATION.
                tempUpdateLocation = createTempDir();
                if (tempUpdateLocation == null || !tempUpdateLocation.canWrite())
                {
                    log.write((tempUpdateLocation == null) ? "Unable to create extract location" : "Unable to write to extract location");
                    showError("12011");
                    return;
                }

                if (customConfig)
                {
                    log.write("Extracting update files to " + tempUpdateLocation.getAbsolutePath());
                }

                // Save the location of the update
                putLaunchArg("EXTRACT_LOCATION", tempUpdateLocation.getAbsolutePath());

                // Extract all the update files
                boolean extractionCompleted;
                extractionCompleted = extractArchives(pf, updateDir, tempUpdateLocation);

                // Bail if unable to divvy up files
                if (!extractionCompleted)
                {
                    log.write("Unable to extract update files");
                    showError("12012");
                    return;
                }

                // If a native sub directory was created, use it
                fil = new File(tempUpdateLocation + File.separator + "native");
                // UPDATED_NATIVE_LOCATION is only set when an extracted archive contained a
                // top-level "native" directory.
                if (fil.exists())
                {
                    putLaunchArg("UPDATED_NATIVE_LOCATION", fil.getAbsolutePath());
                }

                // The status text tells the user whether anything was actually downloaded in this
                // run.
                if (dp.getDoneCount() > 0)
                {
                    setProgress(Messages.get(Messages.Key.updated), 0.99);
                }
                else
                {
                    setProgress(Messages.get(Messages.Key.noupdate), 0.99);
                }
            }
        }

        // Update generally a success if we make it this far
        log.write("Processing complete, launching TestNav");
        setProgress(Messages.get(Messages.Key.updatingcomplete), 1.0);

        // Pause for 0.5 seconds so the user has a sense of progress
        try
        {
            // This is only a pause so the user sees the bar reach 100%. An interrupt shortens it
            // but still launches.
            Thread.sleep(500);
        }
        catch (InterruptedException ex)
        {
            // Launch anyway
        }

        // Launch regular TestNav app
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The main application must be created on the JavaFX thread, so the launch is
                // posted there from this background thread.
                launchTestNav();
            }
        });
    }


    /**
     * A directory counts as usable only if it already exists and a probe file named "test" can be
     * created, read, written and deleted in it. Any leftover probe file is removed first.
     */
    private static boolean canUseDirectory(File dir)
    {
        boolean dirConfirmed = false;
        File testFile;

        if (!dir.exists() || !dir.isDirectory() || !dir.canWrite() || !dir.canRead())
        {
            return dirConfirmed;
        }

        // Now try to write a test file
        testFile = new File(dir + File.separator + "test");

        // Remove a test file if one exists before proceeding
        if (testFile.exists())
        {
            testFile.delete();
        }

        // Now try to write a file and delete it
        try
        {
            if (testFile.createNewFile() && testFile.exists() && testFile.canRead() && testFile.canWrite() && testFile.delete())
            {
                // Successfully created a file and deleted, directory is useable
                dirConfirmed = true;
            }
        }
        catch (IOException e)
        {
            dirConfirmed = false;
        }

        return dirConfirmed;
    }


    /**
     * Retrieve the config file from the remote server
     * @return A <code>byte</code> array encoding the config file
     */
    private byte[] fetchConfig()
    {
        int tryCount;
        ByteArrayOutputStream configStream;
        byte[] configBytes = new byte[0];

        // Retry config download 3 times
        for (tryCount = 3; tryCount > 0; tryCount--)
        {
            // Each of the three attempts uses a fresh stream with no pause in between. An empty
            // result after all three means no config. A null configUrl also yields empty output,
            // because downloadTo catches the failure.
            configStream = new ByteArrayOutputStream();
            downloadTo(configUrl, configStream, null);
            configBytes = configStream.toByteArray();
            if (configBytes.length != 0)
            {
                break;
            }
        }

        return configBytes;
    }


    /**
     * Safely update the display and Label components
     * @param msg The information message text
     * @param dbl The decimal progress value
     */
    private void setProgress(final String msg, final double dbl)
    {
        // Labels and the progress bar may only be changed on the JavaFX thread, so the update is
        // posted there.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                statusLabel.setText(msg);
                progressBar.setProgress(dbl);
                // The progress is rounded to a whole percent. For example, 0.47 shows "47%" and
                // 0.895 shows "90%".
                String perString = Integer.toString((int) Math.round(dbl * 100)) + "%";
                percentLabel.setText(perString);
            }
        });
    }


    /**
     * Display an error on the splash screen
     * @param errorCode Error code identifying
     *  where during processing the issue was encountered.
     */
    private void showError(final String errorCode)
    {
        // Instruct the background processing thread to exit
        updating = false;

        // The UI change is posted to the JavaFX thread because showError is called from the update
        // thread.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Update the display message for the TestNav splash screen
                statusLabel.setText(Messages.get(Messages.Key.errormessage));
                detailLabel.setText(Messages.get(Messages.Key.errorcodelabel) + ": " + errorCode);
                progressBar.setProgress(1.0);
                // Removing the percent label lets the exit button take its place in the same stack
                // pane.
                exitPane.getChildren().remove(percentLabel);
                exitButton.setVisible(true);
            }
        });

        log.dumpToFile();
    }

    /**
     * Loads the main class through PackagedClassLoader, which is given the class paths and cached
     * bytes gathered during extraction, and builds it with (Stage, Map). Any Throwable is logged
     * and shown as error 12013.
     */
    private void launchTestNav()
    {
        // Obtain the access to start TestNav
        try (PackagedClassLoader urlcl = new PackagedClassLoader(this.getClass().getClassLoader(), classPathMap, classBytesCache, verboseClassLoading))
        {
            // Load the TestNav class
            Class testnav = urlcl.loadClass("com.melvivik.testnav.TestNav", true);

            // Start TestNav
            Constructor options = testnav.getConstructor(Stage.class, Map.class);

            // Make TestNav app full size - no undecorated in main app
            Stage s = new Stage(StageStyle.DECORATED);
            applyWindowIcon(s);

            // Close the window once the TestNav window is showing
            s.setOnShowing(new EventHandler()
            {
                /**
                 * Invoked when a specific event of the type for which this handler is
                 * registered happens.
                 *
                 * @param event the event which occurred
                 */
                @Override
                public void handle(Event event)
                {
                    WindowEvent windowEvent = (WindowEvent) event;
                    // The splash stage is closed once the new main window starts showing. In
                    // packaged mode the splash was never shown, so closing it does nothing
                    // visible.
                    primaryStage.close();
                }
            });
            // launchArgs is passed as the same map, with keys such as EXTRACT_LOCATION,
            // STORE_PACKAGED_MODE and APP_VERSION_UPDATE that were set earlier.
            options.newInstance(s, launchArgs);
        }
        catch (Throwable th)
        {
            StringBuilder errorBuf = new StringBuilder();
            errorBuf.append("Unable to start TestNav : ");

            // InvocationTargetException wraps exceptions thrown inside the constructor, so the
            // wrapped exception gives the useful name and message.
            if (th instanceof InvocationTargetException)
            {
                errorBuf.append(((InvocationTargetException)th).getTargetException().getMessage());
                errorBuf.append(" - exception type : ");
                errorBuf.append(((InvocationTargetException) th).getTargetException().getClass().getSimpleName());
            }
            else
            {
                errorBuf.append(th.getMessage());
                errorBuf.append(" - exception type : ");
                errorBuf.append(th.getClass().getSimpleName());
            }

            StringWriter sw = new StringWriter();
            th.printStackTrace(new PrintWriter(sw));
            log.write(sw.toString());

            showError("12013");
        }

        // updating is still true here only if neither showError nor an earlier step cleared it, so
        // the log is not dumped a second time after a launch error.
        if (updating && forceLogToFile)
        {
            log.dumpToFile();
        }

        // No longer updating, just starting/started
        updating = false;
    }


    /**
     * Returns an empty array when the file is missing or cannot be read, which is the same signal
     * fetchConfig uses for failure.
     */
    private byte[] readLocalConfig()
    {
        InputStream in = null;
        OutputStream out = null;
        byte[] configBytes = new byte[0];

        // Read the local config file
        try
        {
            // Access the local file
            File fil = paths.getConfigDir();

            // Open the local config file
            if (fil.exists())
            {
                in = new BufferedInputStream(new FileInputStream(fil));
                out = new ByteArrayOutputStream();
                AppUtil.copyStream(in, out);
                configBytes = ((ByteArrayOutputStream) out).toByteArray();
            }
        }
        catch (IOException e)
        {
            // Just give up reading from the local file
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ex)
            {
                // Give up on the input stream
            }
        }

        return configBytes;
    }


    private void deleteOnExitRecursive(File fil)
    {
        File[] filList;

        filList = fil.listFiles();
        if (filList != null)
        {
            for (File recFile : filList)
            {
                // File.deleteOnExit deletes in the reverse order of registration. Registering each
                // directory before its contents lets the contents go first, so the directory is
                // empty when its own turn comes.
                recFile.deleteOnExit();
                if (recFile.isDirectory())
                {
                    deleteOnExitRecursive(recFile);
                }
            }
        }
    }


    private static File createTempDir()
    {
        File tempDir = null;

        try
        {
            // A null prefix gives a randomly named directory in the default temporary location.
            tempDir = Files.createTempDirectory(null).toFile();
        }
        catch (IOException e)
        {
            log.write("Unable to create temporary location to extract update files : " + e.getMessage());
        }

        if (tempDir != null)
        {
            // The directory is registered for deletion before its contents, so it is removed after
            // them at exit.
            tempDir.deleteOnExit();
            tempDir.setWritable(true);
        }

        return tempDir;
    }


    private boolean extractArchives(PlatformFilter pf, File updateDir, File tempMasterDir)
    {
        boolean isExtracting = true;

        zipExtractor:
        {
            for (UpdateFile upFile : (List<UpdateFile>) pf.getSortedEntries())
            {
                if (!isExtracting)
                {
                    // We ran into an error, don't continue to try and process
                    break zipExtractor;
                }
                else
                {
                    // Make sure we're only trying to grab files
                    // that are defined for the current context
                    File fil;
                    ZipInputStream zin = null;
                    try
                    {
                        // Archives are read from the update directory by the name given in the
                        // config.
                        fil = new File(updateDir.getCanonicalPath() + File.separator + upFile.getName());
                    }
                    catch (IOException ex)
                    {
                        isExtracting = false;
                        deleteOnExitRecursive(tempMasterDir);
                        break zipExtractor;
                    }

                    try
                    {
                        // Open the zip input stream
                        zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(fil)));

                        // Read the local file
                        byte[] buffer = new byte[2048];
                        int read = -1;
                        ZipEntry entry;

                        do
                        {
                            entry = zin.getNextEntry();
                            if (entry != null && !entry.isDirectory())
                            {
                                // Prepare it for writing
                                String extractRoot = tempMasterDir.getCanonicalPath();
                                File f = new File(extractRoot + File.separator + entry.getName());
                                // Zip entries whose canonical path falls outside the extract root,
                                // such as names with "../", abort the whole extraction instead of
                                // being written.
                                if (!f.getCanonicalPath().startsWith(extractRoot + File.separator))
                                {
                                    throw new IOException("Zip entry is outside of the extract location : " + entry.getName());
                                }

                                // Only write the file if it does not exist
                                if (!f.exists())
                                {
                                    // Make sure the parent directory exists
                                    f.getParentFile().mkdirs();
                                    f.getParentFile().setWritable(true);

                                    // Create the file and make writeable
                                    f.createNewFile();
                                    f.setWritable(true);

                                    OutputStream fout = new BufferedOutputStream(new FileOutputStream(f));
                                    try
                                    {
                                        while ((read = zin.read(buffer)) > 0)
                                        {
                                            // Write the file
                                            fout.write(buffer, 0, read);
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    finally
                                    {
                                        try
                                        {
                                            fout.close();
                                        }
                                        catch (IOException ex)
                                        {
                                            // Give up here
                                        }
                                    }

                                    // Scan the jar file for classes to
                                    // pre-load into the cache
                                    if (f.getCanonicalPath().toLowerCase().endsWith(".jar"))
                                    {
                                        ZipInputStream jarin = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
                                        try
                                        {
                                            // Read the jar file
                                            ZipEntry jarEntry;
                                            do
                                            {
                                                jarEntry = jarin.getNextEntry();
                                                if (jarEntry != null && !jarEntry.isDirectory())
                                                {
                                                    // Prepare it for writing
                                                    String entryName = jarEntry.getName().replace("\\", "/");
                                                    String entryPath = f.getCanonicalPath().replace("\\","/");

                                                    // Save paths to all jar elements
                                                    if (!classPathMap.containsKey(entryName))
                                                    {
                                                        classPathMap.put(entryName, entryPath);

                                                        // Pre-cache all classes
                                                        if (entryName.endsWith(".class"))
                                                        {
                                                            // Each class gets its own buffer and byte stream.
                                                            // The bytes read until the end of the entry are the
                                                            // whole class body.
                                                            buffer = new byte[2048];
                                                            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                                                            try
                                                            {
                                                                while ((read = jarin.read(buffer)) > 0)
                                                                {
                                                                    bOut.write(buffer, 0, read);
                                                                }
                                                            }
                                                            catch (Exception ex)
                                                            {
                                                                log.write("Error precaching class : " + entryName + ", error : " + ex.getMessage());
                                                            }
                                                            finally
                                                            {
                                                                try
                                                                {
                                                                    bOut.close();
                                                                }
                                                                catch (IOException ex)
                                                                {
                                                                    // Give up here
                                                                }
                                                            }

                                                            // Save the class bytes
                                                            byte[] classBytes = bOut.toByteArray();
                                                            classBytesCache.put(entryName, classBytes);
                                                        }
                                                    }
                                                }
                                            } while (jarEntry != null);
                                        }
                                        catch (Exception ex)
                                        {
                                            log.write("Error scanning jar file : " + ex.getMessage());
                                            isExtracting = false;
                                            break zipExtractor;
                                        }
                                        finally
                                        {
                                            try
                                            {
                                                jarin.close();
                                            }
                                            catch (IOException ex)
                                            {
                                                // Give up here
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Save the path withOUT caching the bytes here
                                        classPathMap.put(f.getCanonicalPath(), null);
                                    }
                                }
                            }
                        } while (entry != null);
                    }
                    catch (Exception ex)
                    {
                        log.write("Error extracting contents : " + ex.getMessage());
                        isExtracting = false;
                        break zipExtractor;
                    }
                    finally
                    {
                        // Close the zip file
                        try
                        {
                            if (zin != null)
                            {
                                zin.close();
                            }
                        }
                        catch (IOException ex)
                        {
                            // Give up here
                        }
                    }
                }
            }
        }

        // This runs after extraction so that every extracted file already exists and can be listed
        // for deletion at exit.
        deleteOnExitRecursive(tempMasterDir);

        return isExtracting;
    }


    private boolean downloadFiles(PlatformFilter pf, File updateDir, URL rootUrl, DownloadProgress progress)
    {
        int tryCount;
        URL dlUrl;
        boolean isSuccessful = true;

        for (UpdateFile upFile : (List<UpdateFile>) pf.getSortedEntries())
        {
            if (!upFile.isDownloaded())
            {
                // Get a handle on the download location
                try
                {
                    StringBuilder urlConnect = new StringBuilder();
                    urlConnect.append(rootUrl.toString());
                    urlConnect.append("/");
                    urlConnect.append(updatePath);
                    urlConnect.append("/");
                    urlConnect.append(upFile.getName());
                    dlUrl = new URI(urlConnect.toString()).toURL();
                }
                catch (URISyntaxException | MalformedURLException e)
                {
                    isSuccessful = false;
                    // Setting finished stops the percentage thread in processUpdates, which
                    // otherwise loops while the update is running.
                    progress.setFinished(true);
                    return isSuccessful;
                }

                // Retry download 3 times
                tryCount = 3;

                // Remember the total bytes to restore them after a failed attempt
                final Long bytesAtStart = progress.getTotalBytes();
                // Each attempt deletes and recreates the target, so bytes left by a failed earlier
                // attempt are discarded.
                while (tryCount > 0)
                {
                    OutputStream fout = null;
                    try
                    {
                        String currentHash;
                        progress.setCurrentFile(upFile.getName());
                        upFile.getSize();
                        File newFile = new File(updateDir.getCanonicalPath() + File.separator + upFile.getName());

                        newFile.delete();
                        newFile.createNewFile();
                        newFile.setWritable(true);
                        fout = new FileOutputStream(newFile);

                        // Attempt to download file, if at first without success, try, try again
                        currentHash = downloadTo(dlUrl, fout, progress);
                        if (currentHash == null)
                        {
                            // The download failed
                            throw new Exception("Unable to download file : " + dlUrl);
                        }
                        else
                        {
                            upFile.setActualHash(currentHash);
                            // A file whose hash does not match is still marked downloaded and
                            // counted as done, but it stays unverified. The verification pass
                            // later fails the update with 12007.
                            if (upFile.getActualHash().equals(upFile.getExpectedHash()))
                            {
                                upFile.setVerified(true);
                            }
                        }

                        // Mark as downloaded
                        upFile.setDownloaded(true);

                        // Flush the file output stream to see any errors
                        fout.flush();

                        // Inform the launcher progress of the download
                        progress.setDoneCount(progress.getDoneCount() + 1);
                        break;
                    }
                    catch (Exception e)
                    {
                        // The current-file byte count and the total are put back to their values
                        // from before this attempt, so a retry does not distort the total used for
                        // the percentage.
                        progress.setCurrentBytes(0);
                        progress.setTotalBytes(bytesAtStart);
                        // A file that fails all three attempts marks the whole run as failed, but
                        // the loop still tries the remaining files.
                        if (--tryCount == 0)
                        {
                            isSuccessful = false;
                        }
                    }
                    finally
                    {
                        // Close the output file
                        if (fout != null)
                        {
                            try
                            {
                                fout.close();
                            }
                            catch (IOException ioe)
                            {
                                // Can't close the file
                            }
                        }
                    }
                }
            }
        }

        // Finished is always set before returning, so the progress thread in processUpdates can
        // end.
        progress.setFinished(true);
        return isSuccessful;
    }


    /**
     * Returns null on any exception, on a missing file, or on a write error. The output stream is
     * flushed here but never closed here.
     */
    private static String downloadTo(URL url, OutputStream out, DownloadProgress progress)
    {
        HttpURLConnection http = null;
        String hashString = null;
        InputStream in = null;
        File fil = null;

        try
        {
            // If this is a file system reference, obtain the file
            if (url.getProtocol().equals("file"))
            {
                fil = Paths.get(url.toURI()).toFile();
                if (fil.exists())
                {
                    in = new FileInputStream(fil);
                }
                else
                {
                    log.write("Given file url " + fil.getAbsolutePath() + " not found");
                    return null;
                }
            }
            else
            {
                // Open a connection on the backing server
                http = (HttpURLConnection) url.openConnection(AppUtil.getProxyFor(url));
                // Connect and read timeouts are 30 seconds each, so a stalled server fails one
                // attempt rather than hanging the update thread.
                http.setConnectTimeout(30000);
                http.setReadTimeout(30000);
                in = http.getInputStream();
            }

            // Make digest encoding from the raw bytes
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new DigestInputStream(new BufferedInputStream(in), md);

            // Check for http status code
            if ((((fil != null) && fil.exists()) || ((http != null) && (http.getResponseCode() == HttpURLConnection.HTTP_OK))))
            {
                byte[] buffer = new byte[4096];
                int read;
                try
                {
                    for (; (read = in.read(buffer)) != -1; )
                    {
                        out.write(buffer, 0, read);
                        if (progress != null)
                        {
                            progress.setCurrentBytes(progress.getCurrentBytes() + read);
                            progress.addBytesDone((long) read);
                        }
                    }

                    // Flush the output stream before returning
                    out.flush();
                }
                catch (IOException e)
                {
                    // Error writing out to file
                    log.write("Error writing to outputstream while downloading file : " + e.getMessage());
                    return null;
                }
            }
            else
            {
                StringBuilder errMsg = new StringBuilder();
                errMsg.append("Error while downloading update file ");
                errMsg.append(url);
                errMsg.append(". ");

                // On a non-200 response nothing is written, but a hash is still computed and
                // returned below. Callers notice this through empty output (config) or a hash
                // mismatch (update files).
                if (http == null)
                {
                    errMsg.append("Connection to remote server is null");
                }
                else if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errMsg.append("Non 200 response received from remote server.  HTTP code : ");
                    errMsg.append(http.getResponseCode());
                }
                else
                {
                    errMsg.append("File reference on local system is null");
                }

                log.write(errMsg.toString());
            }

            // Get the raw MD5 hash bytes for this file
            byte[] digest = md.digest();
            // The result is the Base64 text of the MD5 digest of every byte read. Expected hashes
            // in the config must use the same form, because they are compared as strings.
            hashString = Base64.getEncoder().encodeToString(digest);
        }
        catch (SocketTimeoutException s)
        {
            hashString = null;
            log.write("SocketTimeoutException while downloading file : " + s.getMessage());
        }
        catch (IOException ei)
        {
            hashString = null;
            log.write("IOException while downloading file : " + ei.getMessage());
        }
        catch (Exception e)
        {
            hashString = null;
            log.write("Exception while downloading file : " + e.getMessage());
        }
        finally
        {
            // Close the input stream
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                    // Can't close the input stream
                }
            }

            // Dispose of the connection
            if (http != null)
            {
                http.disconnect();
            }
        }

        return hashString;
    }


    /**
     * The config is line based. Empty lines and lines starting with ";" are skipped, "[section]"
     * lines switch the section, and other lines are entries or version settings.
     */
    private PlatformFilter parseConfig(String config) throws IOException
    {
        PlatformFilter pFilter = new PlatformFilter(updateContext);
        // This local variable shadows the platform field and holds the current section name. It is
        // null until the first header is seen.
        String platform = null;
        String name;
        String hash;
        String strSize;
        Integer size;
        BufferedReader reader = new BufferedReader(new StringReader(config));

        String line;
        while ((line = reader.readLine()) != null)
        {
            // Ignore blank/empty lines and comment lines
            if (line.isEmpty() || line.startsWith(";"))
            {
                continue;
            }

            // Determine if this is a platform identifier
            if (line.startsWith("["))
            {
                // A section header is the text between "[" and the last "]", for example
                // "[windows]" gives "windows". An unknown name keeps the previous section, but an
                // unknown first section throws.
                String section = line.substring(1, line.lastIndexOf("]"));
                switch (section)
                {
                    case "version":
                        platform = "version";
                        break;

                    case "common":
                        // Common to all platforms
                        platform = "common";
                        break;

                    case "windows":
                        platform = "windows";
                        break;

                    case "osx":
                        platform = "osx";
                        break;

                    case "linux32":
                        platform = "linux32";
                        break;

                    case "linux64":
                        platform = "linux64";
                        break;
                }

                // Throw an exception if current section can't be identified
                if (platform == null)
                {
                    throw new IOException("Unable to find current section in config file");
                }
            }
            else
            {
                // Read from one of the platforms
                if (!platform.equals("version"))
                {
                    // Get the file information
                    String[] fileNode = line.split(";");
                    // Entry lines are "name;hash;size". Fewer than three fields throws, and the
                    // caller reports that as error 12005.
                    name = fileNode[0];
                    hash = fileNode[1];
                    strSize = fileNode[2];

                    // Default to size equal zero
                    size = Integer.valueOf(0);
                    try
                    {
                        // A size that is not a number is logged and counted as 0, which lowers the
                        // byte total used for progress.
                        size = Integer.parseInt(strSize);
                    }
                    catch (NumberFormatException nfe)
                    {
                        log.write("Invalide size of " + strSize + " found when parsing config file.  File name is " + name);
                    }

                    // Add the file for its platform
                    pFilter.addForPlatform(new UpdateFile(name, hash, size, platform));
                }
                else
                {
                    if (line.startsWith("major"))
                    {
                        // In the version section, "major=3.1" sets the label that is checked
                        // against the launcher version. The value is everything between the first
                        // and second "=".
                        pFilter.setLabel(line.split("=")[1]);
                    }
                    else if (line.startsWith("update"))
                    {
                        // The value "update=0" means no update version, and only a non-zero value
                        // is passed on as APP_VERSION_UPDATE. Any line starting with "update" is
                        // read here.
                        updateVersion = line.split("=")[1];
                        if (!updateVersion.equals("0"))
                        {
                            putLaunchArg("APP_VERSION_UPDATE", updateVersion);
                        }
                    }
                }
            }
        }

        // Return a freshly created PlatformFilter
        return pFilter;
    }

    /**
     * Returns the parent of the directory that holds the launcher code, or "." on failure. For
     * example, a jar at /opt/app/lib/launcher.jar gives /opt/app.
     */
    private String getAppRoot()
    {
        String retVal = ".";
        Path rootPath = null;
        try
        {
            // Retrieve the location of the application source
            rootPath = Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            rootPath = rootPath.getParent();
            retVal = rootPath.toString();
        }
        catch (Exception ex)
        {
            log.write("Error while getting path for application root directory, error : " + ex.getMessage());
        }

        return retVal;
    }

    private boolean detectPackaged()
    {
        // Check for a packaged environment - JxBrowser is accessed directly
        File jxBrowserDir = new File(getAppRoot() + File.separator + "jxbrowser");
        // A jxbrowser directory under the app root marks a packaged install. Once detected,
        // packagedMode stays true.
        if (jxBrowserDir.isDirectory() && jxBrowserDir.exists())
        {
            packagedMode = true;

            // Get the extracted path to JxBrowser
            try
            {
                // The relative default path is replaced by the canonical path only when it can be
                // resolved.
                jxBrowserPath = jxBrowserDir.getCanonicalPath().toString();
            }
            catch (IOException ex)
            {
                log.write("Error while getting path for jxbrowser extracted path, error : " + ex.getMessage());
            }
        }

        return packagedMode;
    }

    private String readStoreVersion()
    {
        // Allow for an incoming override
        String retVal = packagedVersion;

        // Access the application manifest file
        File manifestFile = new File(getAppRoot() + File.separator + "AppxManifest.xml");
        if (!manifestFile.exists())
        {
            return retVal;
        }

        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            // Do not process document type declarations or external entities
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(manifestFile);
            doc.getDocumentElement().normalize();

            // Find the identity element
            NodeList identList = doc.getElementsByTagName("Identity");
            // If there is no Identity element, item(0) is null. The resulting exception is caught
            // below, and the override value is returned.
            Node identNode = identList.item(0);
            String appVersion = null;
            if (identNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element identElement = (Element) identNode;
                appVersion = identElement.getAttribute("Version");
            }

            // Determine if a usable version number is available
            String[] vParts;
            if ((appVersion != null) && ((vParts = appVersion.split(Pattern.quote("."))).length == 4))
            {
                StringBuilder packVersion = new StringBuilder();

                // Drop the trailing element
                packVersion.append(vParts[0]);
                packVersion.append(".");
                packVersion.append(vParts[1]);
                packVersion.append(".");
                packVersion.append(vParts[2]);
                retVal = packVersion.toString();
            }
        }
        catch (Exception e)
        {
            log.write("Error while getting store packaged manifest file, error : " + e.getMessage());
        }

        return retVal;
    }

    /**
     * Try to lock the instance lock file
     * @return <code>false</code> only when the lock is held by another instance
     */
    private boolean acquireLock()
    {
        // Starting as true means any failure to check the lock lets this process run as the first
        // instance.
        boolean acquired = true;
        File lockFile = null;

        try
        {
            // Attempt to lock a file in the data directory
            lockFile = new File(paths.getDataDir() + File.separator + "lock");
            lockChannel = (new RandomAccessFile(lockFile, "rw")).getChannel();
            try
            {
                // tryLock returns null when another process holds the lock. Any exception from
                // tryLock is swallowed and leaves acquired true, and so does failure to open the
                // file.
                instanceLock = lockChannel.tryLock();
                if (instanceLock == null)
                {
                    // File is locked, probably another instance running from this user
                    acquired = false;
                }
            }
            catch(Throwable e) {}
        }
        catch (IOException e)
        {
            log.write("Unable to get access to lock file" + ((lockFile == null) ? "" : " located at " + lockFile.getAbsolutePath()));
        }

        return acquired;
    }


    /**
     * Saves the launch argument in an internal hash map
     * for passing to the main build
     *
     * @param key Parameter name
     * @param value Parameter value
     */
    private void putLaunchArg(String key, String value)
    {
        // Values are collected here and handed to the main application as one map in
        // launchTestNav.
        launchArgs.put(key, value);
    }


    /**
     * System.exit also ends the update and progress threads, which are not daemon threads.
     */
    @Override
    public void stop()
    {
        // Exit the JVM
        System.exit(0);
    }

    public static Launcher getInstance()
    {
        return Launcher.instance;
    }

    /**
     * Returns TRUE only when a file listed in the config is missing from the update directory.
     * Hashes are not compared. Packaged installs, a missing config, or errors give FALSE.
     */
    public Boolean checkForUpdate()
    {
        Boolean retVal = Boolean.FALSE;
        byte[] configBytes;
        String strConfig;
        PlatformFilter pf;
        File updateDir;
        File[] filList;

        // If this is a packaged version, there is no update
        if (detectPackaged())
        {
            return retVal;
        }

        try
        {
            // Retrieve and parse the config file
            configBytes = fetchConfig();
            if (configBytes.length != 0)
            {
                // Decryption is not checked here. An empty result parses to an empty config, which
                // reports no update.
                strConfig = new String(AppUtil.decryptBytes(configBytes), "UTF-8");
                pf = parseConfig(strConfig);

                // Access the latest updates directory
                updateDir = paths.getUpdateDir();

                // Get the list of saved files
                Set<String> curFiles = new HashSet<>();
                filList = updateDir.listFiles();
                if (filList != null)
                {
                    for (File f : filList)
                    {
                        if (f.isFile())
                        {
                            curFiles.add(f.getName());
                        }
                    }
                }

                // If one of the files in the parsed config file is missing, there is an update
                for (UpdateFile dFile : (List<UpdateFile>) pf.getSortedEntries())
                {
                    if (!curFiles.contains(dFile.getName()))
                    {
                        retVal = Boolean.TRUE;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Error checking for updates : " + e.getMessage());
        }

        return retVal;
    }
}
