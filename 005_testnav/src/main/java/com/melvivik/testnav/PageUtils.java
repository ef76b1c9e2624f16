/*
 * Loads bundled HTML, CSS, JavaScript and image resources from the classpath and joins them into
 * single-string pages by replacing brace-delimited tokens; it also logs facts about the host. The
 * splash page and the connection-check template are built once and cached in static fields shared
 * by all instances. On each call, the error page fills a copy of the cached template with
 * localized messages, the default locale's language and the caller's message, code and URL.
 * readStream and the logging methods are static helpers, and sneakyThrow lets readStream rethrow a
 * checked exception without declaring it.
 */
package com.melvivik.testnav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.melvivik.testnav.Messages.MessageKey;

/**
 * Utility class that builds the splash screen and connection error pages and logs system information.
 */
@SuppressWarnings("javadoc")
public class PageUtils
{
    private static final Logger logger = LoggerFactory.getLogger(PageUtils.class);

    /**
     * Both caches are set only on a successful load and stay null after a failure, so the next
     * call tries to load again.
     */
    private static String splashPage = null;
    private static String connectionCheckPage = null;

    public static String readStream(final InputStream stream)
    {
        // Each byte is appended as the char with the same code, 0 to 255, so multi-byte text
        // encodings are not decoded.
        StringBuffer output = new StringBuffer();
        int readVal;
        try
        {
            while ((readVal = stream.read()) != -1)
            {
                output.append((char) readVal);
            }
        }
        catch (final IOException e)
        {
            logger.error("IOException in getOutputFromInputStream in Utility : {}", e.getMessage());
            // thrown unchecked without declaring it
            throw sneakyThrow(new Exception("Exception :" + e.getMessage()));
        }

        return output.toString();
    }

    public String buildConnectionErrorPage(final String url, final String errorCode, final String msg)
    {
        // The template is loaded only on the first call, or on the first call after a failed load.
        if (connectionCheckPage == null)
        {
            InputStream html = null;
            InputStream js = null;
            try
            {
                html = getClass().getClassLoader().getResourceAsStream("internalpages/connectioncheckerror/connectioncheck.html");
                String htmlString = new String(NetUtils.readAll(html), "UTF-8");

                js = getClass().getClassLoader().getResourceAsStream("internalpages/connectioncheckerror/connectioncheck.js");
                // The script replaces {jstoken}, so the cached page holds its script inline.
                connectionCheckPage = htmlString.replace("{jstoken}", new String(NetUtils.readAll(js), "UTF-8"));
            }
            catch (Exception e)
            {
                logger.error("Unable to load connection check html : {}", e.getMessage());
            }
            finally
            {
                // Close errors are ignored; both closes share one try.
                try
                {
                    if (html != null)
                    {
                        html.close();

                    }
                    if (js != null)
                    {
                        js.close();
                    }
                }
                catch (IOException e)
                {
                }
            }
        }

        // Tokens are replaced in this order on a fresh copy, leaving the cached template
        // unchanged. A later token that appears inside earlier inserted text, such as msg, is
        // replaced too.
        String errorPage = connectionCheckPage
                .replace("{titletoken}", Messages.getMessage(MessageKey.errorpagetitle))
                .replace("{retrybuttontoken}", Messages.getMessage(MessageKey.errorpageretrybutton))
                .replace("{languagetoken}", Locale.getDefault().getLanguage())
                .replace("{msgtexttoken}", msg)
                .replace("{msgcodetoken}", Messages.getMessage(MessageKey.errorcodelabel) + ": " + errorCode)
                .replace("{urltoken}", url);
        return errorPage;

    }

    public final String getSplashPage()
    {
        if (splashPage == null)
        {
            InputStream image = null;
            InputStream css = null;
            InputStream html = null;
            InputStream js = null;
            try
            {

                image = getClass().getClassLoader().getResourceAsStream("internalpages/splash/logo_hdpi.png");
                // The logo must be Base64-encoded and put into the CSS before the CSS goes into
                // the HTML, because {imagetoken} sits in the CSS.
                String imageString = Base64.encodeBase64String(NetUtils.readAll(image));

                css = getClass().getClassLoader().getResourceAsStream("internalpages/splash/splash.css");
                String cssString = new String(NetUtils.readAll(css), "UTF-8");
                cssString = cssString.replace("{imagetoken}", imageString);

                html = getClass().getClassLoader().getResourceAsStream("internalpages/splash/splash.html");
                String htmlString = new String(NetUtils.readAll(html), "UTF-8");
                htmlString = htmlString.replace("{csstoken}", cssString);

                js = getClass().getClassLoader().getResourceAsStream("internalpages/splash/splash.js");
                // The script is inlined last, completing the cached single-string page.
                splashPage = htmlString.replace("{jstoken}", new String(NetUtils.readAll(js), "UTF-8"));
            }
            catch (Exception e)
            {
                logger.error("Unable to load splash screen html : {}", e.getMessage());
            }
            finally
            {
                try
                {
                    if (image != null)
                    {
                        image.close();
                    }
                    if (css != null)
                    {
                        css.close();
                    }

                    if (html != null)
                    {
                        html.close();

                    }

                    if (js != null)
                    {
                        js.close();
                    }
                }
                catch (IOException e)
                {
                }
            }
        }
        // Null if loading failed and nothing has been cached yet.
        return splashPage;
    }

    public static void logMacModel()
    {
        if (AppEnvironment.isMac())
        {
            try
            {
              // Runs sysctl for the hw.model key and logs its standard output, only when
              // AppEnvironment reports macOS.
              Process process = Runtime.getRuntime().exec("/usr/sbin/sysctl -n hw.model");
              InputStream reader = process.getInputStream();
              byte[] buffer = new byte[4096];
              ByteArrayOutputStream output = new ByteArrayOutputStream();
              int readAmount = 0;
              // Reads standard output in chunks of up to 4096 bytes until end of stream.
              while ((readAmount = reader.read(buffer)) != -1) 
              {
                  output.write(buffer, 0, readAmount); 
              }
              // Bytes are decoded with the platform default charset.
              logger.info("Mac Model Info: {}", new String(output.toByteArray()));

            }
            catch (IOException e)
            {
                 e.printStackTrace();
                 // A failure to launch or read is logged, not rethrown.
                 logger.error(" Error while extracting Mac Model Info: {}", e.getMessage());
            }
        }
    }

    public static void logSystemInfo()
    {
        String javaArch = System.getProperty("sun.arch.data.model");
        // Any data-model value containing 64 is reported as 64; every other value is reported as
        // 32.
        if (javaArch.contains("64"))
        {
            javaArch = "64";
        }
        else 
        {
            javaArch = "32";
        }
        // The remaining properties fall back to unknown when unset.
        String javaVendor = System.getProperty("java.vendor", "unknown");
        String javaVersion = System.getProperty("java.version", "unknown");
        String osName = System.getProperty("os.name", "unknown");
        String osArch = System.getProperty("os.arch", "unknown");
        String osVersion = System.getProperty("os.version", "unknown");
        StringBuilder b = new StringBuilder();
        b.append("javaArch : ").append(javaArch).append(", ");
        b.append("javaVendor : ").append(javaVendor).append(", ");
        b.append("javaVersion : ").append(javaVersion).append(", ");
        b.append("osName : ").append(osName).append(", ");
        b.append("osArch : ").append(osArch).append(", ");
        b.append("osVersion : ").append(osVersion);
        // All values are written as one info line of name : value pairs separated by commas.
        logger.info(b.toString());
    }

    /**
     * The cast to the type parameter is unchecked and erased, so the checked exception leaves
     * without a throws clause. The RuntimeException return type only lets callers write throw
     * before the call; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
