/*
 * Produces the application's internal HTML pages and some diagnostic logging. Error pages are
 * assembled from classpath templates by inlining script and style into placeholders. They are then
 * shown either as a separate JavaFX window or in the browser's main frame, where a
 * window.reportResult call fills in the title, message, error code, button labels and mode once
 * the document finishes loading. The splash page is built the same way, with the logo inlined as
 * Base64, and is cached in a static field. The static helpers log the Mac hardware model and the
 * Java and OS properties.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javafx.application.Platform;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstracts/accepts tasks related to loading of web pages
 */
public class PageLoader
{

    /**
     * Package-visible so that other classes such as CloseHandler log through the same logger.
     */
    static final Logger log = LoggerFactory.getLogger(PageLoader.class);
    private static String splashHtml = null;

    /**
     * Error codes picked by showErrorPageForMode: the first for mode "testing", the second for
     * every other mode.
     */
    private static String testingErrorCode = "8027";
    private static String defaultErrorCode = "8033";

    private void showErrorPage(String title, String bodyMsg, String errorCode, String mode, boolean doReport, boolean showAsWindow)
    {

        log.info(new StringBuilder("Error ").append(errorCode).append(" : ").append(bodyMsg).toString());
        // The template's {jstoken}, {csstoken} and {csstoketn} placeholders are replaced in turn
        // by the contents of the matching resources; if a read fails, html keeps the substitutions
        // done so far, or stays empty if the template itself could not be read.
        InputStream errorPageContents = getClass().getClassLoader().getResourceAsStream("internalpages/errorPage/error.html");
        String html = "";
        try
        {
            html = new String(NetUtils.readAll(errorPageContents), "UTF-8");
            InputStream errorPageJs = getClass().getClassLoader().getResourceAsStream("internalpages/errorPage/errorReport.js");
            html = html.replace("{jstoken}", new String(NetUtils.readAll(errorPageJs), "UTF-8"));
            InputStream errorPageCss = getClass().getClassLoader().getResourceAsStream("internalpages/errorPage/bootstrap-2.3.min.css");
            html = html.replace("{csstoken}", new String(NetUtils.readAll(errorPageCss), "UTF-8"));
            InputStream errorPageCssTn = getClass().getClassLoader().getResourceAsStream("internalpages/errorPage/tn.css");
            html = html.replace("{csstoketn}", new String(NetUtils.readAll(errorPageCssTn), "UTF-8"));
        } catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }

        Subscription sub;
        String errorString = "";

        // Example: with error code 8027 this is the localized errorcodelabel text followed by ":
        // 8027".
        errorString = Messages.getMessage(Messages.MessageKey.errorcodelabel) + ": " + errorCode;

        // A separate variable is needed because html is reassigned above and so cannot be captured
        // by the lambdas below.
        String newHtml = html;
        // Values are escaped before being put inside single-quoted JS strings.
        String jsCall = new StringBuilder("window.reportResult('").append(escapeJs(title)).append("','").append(escapeJs(bodyMsg)).append("','").append(escapeJs(errorString)).append("','").
                append(escapeJs(Messages.getMessage(Messages.MessageKey.errorpageretrybutton))).append("','").append(escapeJs(Messages.getMessage(Messages.MessageKey.errorpagehomebutton))).append("','").append(escapeJs(mode)).append("',").append(doReport).append(");").toString();

        // In window mode the JavaFX thread gets an ErrorStageRunnable carrying the body message
        // and errorString, so the window shows the message above the error code.
        if (showAsWindow)
        {
            Platform.runLater(new ErrorStageRunnable(this, bodyMsg, errorString));
        } else
        {
            // The listener is registered before loadHtml so that the load-finished event of the
            // new page is not missed; events from child frames are ignored.
            sub = AppContext.getInstance().getBrowserView().getBrowser().navigation().on(FrameDocumentLoadFinished.class, event -> {
                if (event.frame().isMain())
                {
                    AppContext.getInstance().getBrowserView().getBrowser().mainFrame().ifPresent(frame -> {
                        frame.executeJavaScript(jsCall);
                    });
                }
            });

            AppContext.getInstance().getBrowserView().getBrowser().mainFrame().ifPresent(frame -> {
                frame.loadHtml(newHtml);
            });

            // A background thread removes the listener after about one second, so later
            // navigations do not run jsCall again; an interrupt only cuts the wait short.
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(1000);
                    } catch (InterruptedException e)
                    {
                    }
                    sub.unsubscribe();
                }
            });
            t.start();
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value)
    {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not escaped again; for example it's becomes it\'s, and a null value becomes the text
        // null inside the quotes.
        if (value == null)
            return "null";
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Error handler for generic errors
     */
    public final void showErrorDialog(String errorCode, String bodyMsg)
    {
        // Generic errors always use the separate window, with reporting on and an empty title and
        // mode.
        showErrorPage("", bodyMsg, errorCode, "", true, true);
    }

    public final void showErrorPageForMode(String titleMsg, String bodyMsg, String mode)
    {
        String errorCode = null;

        // A switch on a String throws NullPointerException when mode is null.
        switch (mode)
        {
        case "testing":
            errorCode = testingErrorCode;
            break;
        default:
            errorCode = defaultErrorCode;
            break;

        }
        // Mode errors load into the browser view with reporting off.
        showErrorPage(titleMsg, bodyMsg, errorCode, mode, false, false);
    }

    public final String getSplashHtml()
    {
        // Built once and kept in the static field; if any step fails, the field stays null, this
        // call returns null and the next call tries again.
        if (splashHtml == null)
            {
        InputStream logoFile = null;
        InputStream cssFile = null;
        InputStream htmlFile = null;
        InputStream jsFile = null;
            try
            {
                logoFile = getClass().getClassLoader().getResourceAsStream("internalpages/splash/logo_hdpi.png");
                String logoEncoded = Base64.encodeBase64String(NetUtils.readAll(logoFile));
                cssFile = getClass().getClassLoader().getResourceAsStream("internalpages/splash/splash.css");
                String css = new String(NetUtils.readAll(cssFile), "UTF-8");
                // The logo is Base64-encoded into the CSS's {imagetoken}, that CSS goes into the
                // HTML's {csstoken}, and splash.js goes into {jstoken}.
                String splashCssAndImage = css.replace("{imagetoken}", logoEncoded);
                htmlFile = getClass().getClassLoader().getResourceAsStream("internalpages/splash/splash.html");
                String html = new String(NetUtils.readAll(htmlFile), "UTF-8");
                String splashHtmlAndCss = html.replace("{csstoken}", splashCssAndImage);
                jsFile = getClass().getClassLoader().getResourceAsStream("internalpages/splash/splash.js");
                String js = new String(NetUtils.readAll(jsFile), "UTF-8");
                splashHtml = splashHtmlAndCss.replace("{jstoken}", js);
            } catch (Exception ex)
            {
                log.error("Unable to load splash screen html : {}", ex.getMessage());
            } finally
            {
                // Each stream opened before a failure is closed; errors while closing are ignored.
                try
                {
                    if (logoFile != null)
                        logoFile.close();
                    if (cssFile != null)
                        cssFile.close();
                    if (htmlFile != null)
                        htmlFile.close();
                    if (jsFile != null)
                        jsFile.close();
                } catch (IOException e)
                {
                }
            }
            }

        return splashHtml;
    }

    public static void logMacModelInfo()
    {

        if (RuntimeEnvironment.isMac())
        {
            Process proc;
            try
            {
                // Reads the whole standard output of sysctl into memory before logging it, decoded
                // with the platform default charset.
                proc = Runtime.getRuntime().exec("/usr/sbin/sysctl -n hw.model");
                InputStream in = proc.getInputStream();
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
                int read = 0;
                while ((read = in.read(buffer)) != -1)
                {
                    readBuffer.write(buffer, 0, read);
                }
                log.info("Mac Model Info: {}", new String(readBuffer.toByteArray()));

            } catch (IOException e)
            {
                e.printStackTrace();
                log.error(" Error while extracting Mac Model Info: {}", e.getMessage());
            }

        }
    }

    public static void logSystemProperties()
    {

        String javaArch;
        String javaArchitectureValue = System.getProperty("sun.arch.data.model");
        // Any value containing 64 is reported as 64 and everything else as 32; the other
        // properties fall back to unknown.
        if (javaArchitectureValue.contains("64"))
        {
            javaArch = "64";
        } else
        {
            javaArch = "32";
        }

        String javaVendor = System.getProperty("java.vendor", "unknown");
        String javaVersion = System.getProperty("java.version", "unknown");
        String osName = System.getProperty("os.name", "unknown");
        String osArch = System.getProperty("os.arch", "unknown");
        String osVersion = System.getProperty("os.version", "unknown");

        StringBuilder builder = new StringBuilder();
        builder.append("javaArch : ").append(javaArch).append(", ").append("javaVendor : ").append(javaVendor).append(", ").append("javaVersion : ").append(javaVersion).append(", ").append("osName : ").append(osName).append(", ").append("osArch : ").append(osArch).append(", ").append("osVersion : ").append(osVersion);

        log.info(builder.toString());
    }

}
