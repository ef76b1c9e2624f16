/*
 * Connects page JavaScript to Java handlers. A single delegate, created lazily by getInstance,
 * fills a static map from bridge function names to handler objects, and injectBridge exposes it to
 * the page as window.jx_bridge. Calls from JS arrive at invoke, which looks up the handler by name
 * and passes the argument object on. Every handler is built once and shares one fixed pool of ten
 * threads, so handler fields persist between calls. getInstance must run before injectBridge or
 * invoke, since both depend on the static instance and map it populates.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsBridgeDelegate {

    private static final Logger logger = LoggerFactory.getLogger(JsBridgeDelegate.class);

    // pool used for asynchronous execution of requests from the JavaScript bridge
    private static ExecutorService threadPool = Executors.newFixedThreadPool(10);

    // a map of handlers, one for each function called from JS, populated on the first getInstance call
    private static Map handlers =
            new HashMap();

    /**
     * Volatile, so a thread that sees a non-null instance also sees the handlers written into the
     * map before it was published.
     */
    private static volatile JsBridgeDelegate instance = null;
    /**
     * Guards creation of the instance together with the filling of the handler map.
     */
    private static final Object lock = new Object();

    /**
     * This is the browser passed on the first getInstance call, and every handler is built with
     * it.
     */
    private Browser browser = null;

    // JavaScript wrapper script to inject into client window - defines wrapper functions for JS-to-Java bridge,
    // so the web app won't have to call jx_bridge.invoke ... directly
    private static final String wrapperScript;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private JsBridgeDelegate(Browser jxBrowser) {
        this.browser = jxBrowser;
    }

    /**
     * Gets a JS bridge delegate instance, creating it on first access.
     * @param browser the jx browser
     * @return the JsBridgeDelegate instance
     */
    public static JsBridgeDelegate getInstance(Browser browser) {
        // Double-checked: the outer test skips locking once the instance exists, and the inner
        // test stops two threads that both saw null from each building handlers. Later calls
        // return the first instance and ignore their browser argument.
        if(instance == null) {
            synchronized(lock) {
                if(instance == null) {
                    JsBridgeDelegate newInstance = new JsBridgeDelegate(browser);
                    // add functions to the single instance of the handlers map
                    handlers.put("jx_isJXBrowser", new IsJxBrowser(newInstance.browser, threadPool));
                    handlers.put("jx_setwhiteList", new WhiteListHosts(newInstance.browser, threadPool));
                    handlers.put("jx_addwhiteList", new AddWhiteList(newInstance.browser, threadPool));
                    handlers.put("jx_clearwhiteList", new ClearWhiteList(newInstance.browser, threadPool));
                    handlers.put("jx_getFromServer", new DataPairHandler(newInstance.browser, threadPool));
                    handlers.put("jx_postToServer", new PostToServer(newInstance.browser, threadPool));
                    handlers.put("jx_saveSRF", new SaveSrf(newInstance.browser, threadPool));
                    handlers.put("jx_loadSRF", new LoadSrf(newInstance.browser, threadPool));
                    handlers.put("jx_deleteSRF", new DeleteSrf(newInstance.browser, threadPool));
                    handlers.put("jx_setProxy", new SetProxy(newInstance.browser, threadPool));
                    handlers.put("jx_preloadResources", new PreloadResources(newInstance.browser, threadPool));
                    handlers.put("jx_testAndSetSRF", new SrfConfigStatus(newInstance.browser, threadPool));
                    handlers.put("jx_getLocalUrl", new ConfigHandler(newInstance.browser, threadPool));
                    handlers.put("jx_getApiVersion", new VersionHandler(newInstance.browser, threadPool));
                    handlers.put("jx_writeLog", new WriteLog(newInstance.browser, threadPool));
                    handlers.put("jx_exitApplication", new ResetHandler(newInstance.browser, threadPool));
                    handlers.put("jx_practiceTestEnd", new PracticeTestEnd(newInstance.browser, threadPool));
                    handlers.put("jx_lockDesktop", new LockDesktop(newInstance.browser, threadPool));
                    handlers.put("jx_logSysInfo", new LogSysInfo(newInstance.browser, threadPool));
                    handlers.put("jx_browseFile", new FileBrowserHandler(newInstance.browser, threadPool));
                    handlers.put("jx_uploadSRF", new UploadSrf(newInstance.browser, threadPool));
                    handlers.put("jx_setSRFLocation", new AddSrfPath(newInstance.browser, threadPool));
                    handlers.put("jx_isSRFLocationValid", new IsSrfLocationValid(newInstance.browser, threadPool));
                    handlers.put("jx_SelectCustomer", new SelectCustomer(newInstance.browser, threadPool));
                    handlers.put("jx_updatesAvailable", new UpdateCheck(newInstance.browser, threadPool));
                    handlers.put("jx_setSRFBackupPath", new SetSrfBackupPaths(newInstance.browser, threadPool));
                    handlers.put("jx_verifyFullScreen", new SrfAvailability(newInstance.browser, threadPool));
                    handlers.put("jx_switchLogs", new SwitchLogs(newInstance.browser, threadPool));
                    handlers.put("jx_setBlackList", new SetBlackList(newInstance.browser, threadPool));
                    handlers.put("jx_checkForBlackList", new CheckForBlackList(newInstance.browser, threadPool));
                    handlers.put("jx_setBlocklist", new SetBlocklist(newInstance.browser, threadPool));
                    handlers.put("jx_checkBlocklistStatus", new CheckBlocklistStatus(newInstance.browser, threadPool));
                    handlers.put("jx_getOSDetails", new OsInfoHandler(newInstance.browser, threadPool));
                    handlers.put("jx_detectScreenReaders", new ScreenReaderHandler(newInstance.browser, threadPool));
                    handlers.put("jx_getForegroundProcess", new ProcessNameHandler(newInstance.browser, threadPool));
                    handlers.put("jx_closeApp", new CloseApp(newInstance.browser, threadPool));
                    handlers.put("jx_getWindowsOverAppWindow", new GetWindowsOverAppWindow(newInstance.browser, threadPool));
                    handlers.put("jx_setZoom", new ZoomLevel(newInstance.browser, threadPool));
                    handlers.put("jx_resetZoom", new ResetZoom(newInstance.browser, threadPool));
                    handlers.put("jx_setEnableMacAssessmentMode", new SetEnableMacAssessmentMode(newInstance.browser, threadPool));
                    handlers.put("jx_setSystemVolume", new AudioLevel(newInstance.browser, threadPool));
                    handlers.put("jx_getSystemVolume", new AudioStateHandler(newInstance.browser, threadPool));
                    handlers.put("jx_isAudioControlSupported", new IsAudioControlSupported(newInstance.browser, threadPool));
                    handlers.put("jx_getScreenshot", new ScreenshotInfoHandler(newInstance.browser, threadPool));
                    handlers.put("jx_setRemoteUrl", new SetRemoteUrl(newInstance.browser, threadPool));
                    handlers.put("jx_getLogsForIds",new LogZipHandler((newInstance.browser), threadPool));
                    // Assigned last, after every handler is in the map, so no caller receives an
                    // instance whose map is still being filled.
                    instance = newInstance;
                }
            }
        }

        return instance;
    }

    public final void injectBridge() {
        // inject 'jx' bridge object into global 'window' object
        JsObject window = (JsObject)((this.browser.mainFrame()).get()).executeJavaScript("window");
        // The static instance is exposed here, not necessarily this. The order matters: jx_bridge
        // is set first, then the wrapper script defines window.initJXWrapper, and calling that
        // defines the page-facing functions. Each mainFrame().get() throws NoSuchElementException
        // if the browser has no main frame.
        window.putProperty("jx_bridge", JsBridgeDelegate.instance);
        ((this.browser.mainFrame()).get()).executeJavaScript(JsBridgeDelegate.wrapperScript);
        ((this.browser.mainFrame()).get()).executeJavaScript("window.initJXWrapper()");  // executes wrapper script
    }

    /**
     * Invokes a callable identified by its name and passes any specified arguments.
     * @param funcName the name of the function to invoke
     * @param args the arguments to pass to the function
     */
    @JsAccessible
    public void invoke(String funcName, JsObject args) {
        // The name from JS, such as 'jx_SelectCustomer', selects the handler, and the raw map
        // needs the cast. The JsObject passes through untouched, so each handler reads its own
        // numbered properties.
        BaseBridgeFunction script = (BaseBridgeFunction)handlers.get(funcName);
        script.invoke(args);
    }

    public static void clearSrfInfo() {
        try {
            // Resets the shared LoadSrf handler, clearing its backup flag, its saved primary and
            // alternate stores, and its key. Any exception, such as a missing entry before
            // getInstance has run, is logged and swallowed so the caller carries on.
            LoadSrf ls = (LoadSrf)handlers.get("jx_loadSRF");
            ls.reset();
        } catch (Exception e) {
            logger.error("Error while trying to clear SRF information from JSBridgeDelegate, message : {}", e.getMessage());
        }
    }

    static {
        // build JS wrapper code for invoking Java methods
        final StringBuilder buf = new StringBuilder();
        // The wrapper defines only jx_SelectCustomer. It packs its two arguments into an array, so
        // the handler finds url at property "0" and clearSavedCustomer at property "1".
        buf.append("window.initJXWrapper=function(){");
        buf.append("window.jx_SelectCustomer=function(url, clearSavedCustomer){window.jx_bridge.invoke('jx_SelectCustomer',[url, clearSavedCustomer])};");
        buf.append("}");

        // Built once at class load, before any injectBridge call can use it.
        wrapperScript = buf.toString();
    }

}
