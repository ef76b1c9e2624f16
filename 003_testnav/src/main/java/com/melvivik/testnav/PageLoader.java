/*
 * Builds the application's internal HTML pages from classpath resources by inlining scripts,
 * styles and images into template tokens, and logs platform details. An error page is either shown
 * in a new JavaFX window that replaces the primary stage and exits the application when closed, or
 * loaded inline into the shared browser view. In both cases a reportResult call carrying the
 * message, detail, code and retry label runs once the page has loaded. The splash page is
 * assembled once and cached in a static field shared by all instances.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FrameLoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal web page support util class
 */
public class PageLoader {

    static final Logger LOG = LoggerFactory.getLogger(PageLoader.class);
    /**
     * Cached splash page shared by all instances; stays null until a build succeeds.
     */
    private static String splashHtml  = null;

    /**
     * Kept in a field so the anonymous listener can remove itself by reference after its one use.
     */
    private LoadAdapter loadListener;


    /**
     * Builds the page HTML first, then opens a window or loads inline depending on showWindow;
     * isCriticalError is only passed through to the page script.
     */
    private void showErrorPage(String message,  String detail, String errorCode, boolean isCriticalError, boolean showWindow) {

        LOG.info( "Error " + errorCode + " : " + detail);

        // Reads error.html and fills {jstoken}, {csstoken} and {csstoketn} with the contents of
        // three more resources.
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream( "internalpages/errorPage/error.html");

        String fileData = "";
        try {
            fileData = new String(StreamUtil.toByteArray(inputStream), "UTF-8");
            InputStream inputJs = this.getClass().getClassLoader().getResourceAsStream( "internalpages/errorPage/errorReport.js");
            fileData = fileData.replace("{jstoken}", new String(StreamUtil.toByteArray(inputJs), "UTF-8"));
            InputStream inputCss = this.getClass().getClassLoader().getResourceAsStream( "internalpages/errorPage/bootstrap-2.3.min.css");
            fileData = fileData.replace("{csstoken}", new String(StreamUtil.toByteArray(inputCss), "UTF-8"));
            InputStream inputCssTn = this.getClass().getClassLoader().getResourceAsStream( "internalpages/errorPage/tn.css");
            fileData = fileData.replace("{csstoketn}", new String(StreamUtil.toByteArray(inputCssTn), "UTF-8"));
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        final String pageHtml = fileData;

        // Each string argument goes through escapeJs so quotes or line breaks cannot end the
        // literal; the flag is written as a bare true or false.
        final String script = "window.reportResult('" + escapeJs(message) + "','" + escapeJs(detail) + "','" + escapeJs(errorCode) + "','" + escapeJs(Messages.get(Messages.Key.errorpageretrybutton)) + "'," + isCriticalError + ");";

        if (showWindow) {

            // Window work runs on the JavaFX application thread, since stages may only be created
            // and shown there.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                    TestNav testnav = AppContext.getInstance().testNav;
                    final Stage primaryStage = testnav.getPrimaryStage();
                    if (!primaryStage.isShowing()) {
                        primaryStage.show();
                    }

                    final Stage errorStage = new Stage();

                    final WebView webView = new WebView();
                    Scene errorScene = new Scene(webView);

                    errorStage.setScene(errorScene);

                    // The error window takes the main window's recorded size.
                    errorStage.setHeight(AppContext.getInstance().testNav.getWindowHeight());
                    errorStage.setWidth(AppContext.getInstance().testNav.getWindowWidth());

                    // When both recorded coordinates are -1.0 the window is centred; otherwise it
                    // is placed at the primary stage's position.
                    if ( (AppContext.getInstance().testNav.getWindowX() == -1.0)  && (AppContext.getInstance().testNav.getWindowY() == -1.0)) {
                        errorStage.centerOnScreen();
                    } else {
                        errorStage.setX(primaryStage.getX());
                        errorStage.setY(primaryStage.getY());
                    }

                    // Closing the error window shuts down the whole application.
                    errorStage.setOnCloseRequest(new ShutdownOnCloseHandler());

                    //Set content of web view here
                    WebEngine webEngine = webView.getEngine();
                    webEngine.loadContent(pageHtml);

                    // The script calls the page's reportResult function, so it runs only once
                    // loading has SUCCEEDED.
                    webEngine.getLoadWorker().stateProperty().addListener(
                            new ChangeListener<Worker.State>() {
                                @Override public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
                                    if (newState == Worker.State.SUCCEEDED) {
                                        webView.getEngine().executeScript(script);
                                    }
                                }
                            }
                    );

                    // icon
                    String imagePathExtension = "icon/testnav_32.png" ;
                    TestNav testNav = AppContext.getInstance().testNav;
                    errorStage.setTitle(TestNav.getWindowTitle());

                    Image image = new Image(ClassLoader.getSystemResourceAsStream(imagePathExtension));
                    errorStage.getIcons().add(image);

                    errorStage.show();

                    // The primary stage is closed only after the error window is visible.
                    primaryStage.close();
                }
            });

        }  else {
            // Inline case: the script runs on the first main-frame document load, then the
            // listener removes itself so later loads are unaffected; sub-frame loads are ignored.
            this.loadListener = new LoadAdapter() {
                @Override public void onFinishLoadingFrame(FinishLoadingEvent event) {}

                @Override public void onDocumentLoadedInFrame(FrameLoadEvent event) {
                    if (event.isMainFrame()) {


                        AppContext.getInstance().getBrowserView().getBrowser().executeJavaScript(script);


                        AppContext.getInstance().getBrowserView().getBrowser().removeLoadListener(loadListener);

                    }
                }

                @Override public void onFailLoadingFrame(FailLoadingEvent event) {}
            };

            // Registered before loadHTML so that the load events of this page reach it.
            AppContext.getInstance().getBrowserView().getBrowser().addLoadListener(loadListener);
            AppContext.getInstance().getBrowserView().getBrowser().loadHTML(pageHtml);

        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // A null value becomes the bare text null, which inside the quotes reads as the string
        // 'null'.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first, so the escapes added for quotes and line breaks are not
        // doubled again; e.g. it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Fatal form: empty message, critical flag set, shown in its own window. Its argument order
     * differs from showErrorInline.
     */
    public final void showError(String errorCode, String detail) {
        showErrorPage("", detail, errorCode, true, true);
    }

    /**
     * Non-critical form, loaded into the existing browser view.
     */
    public final void showErrorInline (String message, String errorCode, String detail) {
        showErrorPage(message, detail, errorCode, false, false);
    }

    public final String getSplashHtml() {

        // Built lazily; after a failure the field stays null, so this call returns null and the
        // next call tries again.
        if ( splashHtml == null ) {

            InputStream imagefis = null;
            InputStream cssfis = null;
            InputStream basefis = null;
            InputStream jsInputStream = null;

            try {
                // The logo is Base64-encoded into the CSS at {imagetoken}, the CSS goes into the
                // HTML at {csstoken} and the script at {jstoken}, giving one self-contained page.
                imagefis = this.getClass().getClassLoader().getResourceAsStream( "internalpages/splash/logo_hdpi.png");
                String image64 = Base64.encodeBase64String(StreamUtil.toByteArray(imagefis));

                cssfis = this.getClass().getClassLoader().getResourceAsStream( "internalpages/splash/splash.css");
                String css = new String(StreamUtil.toByteArray(cssfis), "UTF-8");
                css = css.replace( "{imagetoken}", image64 );

                basefis = this.getClass().getClassLoader().getResourceAsStream( "internalpages/splash/splash.html");
                String base = new String(StreamUtil.toByteArray(basefis), "UTF-8");
                base = base.replace( "{csstoken}", css );

                jsInputStream = this.getClass().getClassLoader().getResourceAsStream( "internalpages/splash/splash.js");
                base = base.replace( "{jstoken}", new String(StreamUtil.toByteArray(jsInputStream), "UTF-8") );

                splashHtml = base;

            } catch(Exception e) {

                LOG.error("Unable to load splash screen html : {}", e.getMessage());

            } finally {

                // All closes share one try, so an exception closing one stream skips the closes
                // after it.
                try {
                    if (imagefis != null) {
                        imagefis.close();
                    }
                    if (cssfis != null) {
                        cssfis.close();
                    }
                    if (basefis != null) {
                        basefis.close();
                    }
                    if (jsInputStream != null) {
                        jsInputStream.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        return splashHtml;

    }

    public static void logMacModelInfo() {

        if(OsUtil.isMac() == true) {
            try{
                // Runs sysctl to read the hardware model and logs its standard output, read in 4
                // KB chunks until end of stream.
                Process test2 = Runtime.getRuntime().exec("/usr/sbin/sysctl -n hw.model");
                InputStream in = test2.getInputStream();
                byte[] re = new byte[4096];


                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int bytesRead;
                while((bytesRead = in.read(re)) != -1) {
                    bos.write(re, 0, bytesRead);
                }
                LOG.info("Mac Model Info: {}", new String(bos.toByteArray()));

            } catch (IOException e) {
                e.printStackTrace();
                LOG.error(" Error while extracting Mac Model Info: {}", e.getMessage());
            }
        }
    }


    public static void logSystemInfo() {

        String javaArch = "64";
        // Reports 32 whenever sun.arch.data.model does not contain 64.
        if ((System.getProperty("sun.arch.data.model")).contains("64") == false) {
            javaArch = "32";
        }

        String javaVendor = System.getProperty("java.vendor", "unknown");
        String javaVersion = System.getProperty("java.version", "unknown");

        String osName = System.getProperty("os.name", "unknown");
        String osArch = System.getProperty("os.arch", "unknown");
        String osVersion = System.getProperty("os.version", "unknown");

        // Logged as one comma-separated line; absent properties appear as unknown.
        StringBuilder sb = new StringBuilder();
        sb.append("javaArch : ").append(javaArch).append(", ");
        sb.append("javaVendor : ").append(javaVendor).append(", ");
        sb.append("javaVersion : ").append(javaVersion).append(", ");
        sb.append("osName : ").append(osName).append(", ");
        sb.append("osArch : ").append(osArch).append(", ");
        sb.append("osVersion : ").append(osVersion);

        LOG.info(sb.toString());
    }
}
