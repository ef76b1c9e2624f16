/*
 * Routes calls from page JavaScript to Java handler objects. getInstance builds a single bridge
 * and fills a static map from message name to one handler object per name. inject then exposes the
 * bridge as window.jx_bridge and defines the page wrapper functions. Each page call reaches invoke
 * with a message name and an argument object, and invoke passes it to the registered handler.
 * Handlers are created once and reused, so fields set from one request's arguments stay until the
 * next request overwrites them.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receive commands from java script and take appropriate action
 */
public class JsBridge
{
    private static final Logger logger = LoggerFactory.getLogger(JsBridge.class);
    /**
     * One pool of ten threads, shared by every handler and passed to each through its constructor.
     */
    private static  ExecutorService  executor = Executors.newFixedThreadPool(10);
    /**
     * Raw map keyed by message name; values come back as Object and are cast by type in invoke and
     * clearSrfInfo.
     */
    private static  Map         handlers = new HashMap(); // Map that will hold an instance of each available handler
    /**
     * Because the field is volatile, a thread that sees a non-null instance also sees the handler
     * map filled in before the assignment.
     */
    private static volatile JsBridge instance = null;

    /**
     * Guards the one-time construction in getInstance.
     */
    private static final Object lock = new Object();
    private Browser browser = null;

    private static final String initScript;

    // script that defines the page-side wrapper functions
    static
    {
        // The wrapper defines window.jx_SelectCustomer, which passes its two arguments as an array
        // to jx_bridge.invoke under the name jx_SelectCustomer; since this sits inside
        // initJXWrapper, nothing is defined until inject calls that function.
        final StringBuilder builder = new StringBuilder();
        builder.append("window.initJXWrapper=function(){");
        builder.append("window.jx_SelectCustomer=function(url, clearSavedCustomer){window.jx_bridge.invoke('jx_SelectCustomer',[url, clearSavedCustomer])};");
        builder.append("}");

        initScript = builder.toString();

    }

    // Constructor -- Private so the only way to have a JsBridge object is to call getInstance(...)
    private JsBridge(final Browser browser)
    {
         this.browser = browser;
    }

    public static JsBridge getInstance(final Browser browser)
    {
        // Double-checked locking: the unlocked test keeps later calls cheap, and the locked test
        // stops two first callers from both building handlers. Only the call that creates the
        // bridge uses its browser argument; later calls get the first bridge whatever browser they
        // pass.
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null)
                {
                    // Every handler is built with this bridge's browser and the shared pool.
                    final JsBridge theBridge = new JsBridge(browser);
                    // Create each handler and register it by message name
                    handlers.put("jx_isJXBrowser", new JxBrowserCheckHandler(theBridge.browser, executor));
                    handlers.put("jx_setwhiteList", new ExecuteFunction(theBridge.browser, executor));
                    handlers.put("jx_addwhiteList", new WhiteListAction(theBridge.browser, executor));
                    handlers.put("jx_clearwhiteList", new StartupCommand(theBridge.browser, executor));
                    handlers.put("jx_getFromServer", new ServerGetHandler(theBridge.browser, executor));
                    handlers.put("jx_postToServer", new SubmitCredentialsFunction(theBridge.browser, executor));
                    handlers.put("jx_saveSRF", new SubmitFunction(theBridge.browser, executor));
                    handlers.put("jx_loadSRF", new SrfLoadHandler(theBridge.browser, executor));
                    handlers.put("jx_deleteSRF", new EvaluateCommand(theBridge.browser, executor));
                    handlers.put("jx_setProxy", new SubmitWithFlagFunction(theBridge.browser, executor));
                    handlers.put("jx_preloadResources", new PreloadUrlsFunction(theBridge.browser, executor));
                    handlers.put("jx_testAndSetSRF", new SrfConfigCommand(theBridge.browser, executor));
                    handlers.put("jx_getLocalUrl", new LocalUrlHandler(theBridge.browser, executor));
                    handlers.put("jx_getApiVersion", new ApiVersionHandler(theBridge.browser, executor));
                    handlers.put("jx_writeLog", new EngineInfoCommand(theBridge.browser, executor));
                    handlers.put("jx_exitApplication", new ExitAppHandler(theBridge.browser, executor));
                    handlers.put("jx_practiceTestEnd", new ResetFunction(theBridge.browser, executor));
                    handlers.put("jx_lockDesktop", new LockFunction(theBridge.browser, executor));
                    handlers.put("jx_logSysInfo", new SessionParamsFunction(theBridge.browser, executor));
                    handlers.put("jx_browseFile", new BrowseFileHandler(theBridge.browser, executor));
                    handlers.put("jx_uploadSRF", new SrfUploadHandler(theBridge.browser, executor));
                    handlers.put("jx_setSRFLocation", new RegisterFunction(theBridge.browser, executor));
                    handlers.put("jx_isSRFLocationValid", new SrfLocationValidHandler(theBridge.browser, executor));
                    handlers.put("jx_SelectCustomer", new SelectCustomerFunction(theBridge.browser, executor));
                    handlers.put("jx_updatesAvailable", new UpdateCheckHandler(theBridge.browser, executor));
                    handlers.put("jx_setSRFBackupPath", new SetBackupPathsFunction(theBridge.browser, executor));
                    handlers.put("jx_verifyFullScreen", new SessionStatusHandler(theBridge.browser, executor));
                    handlers.put("jx_switchLogs", new SwitchLogsCommand(theBridge.browser, executor));
                    handlers.put("jx_setBlackList", new SetFocusListFunction(theBridge.browser, executor));
                    handlers.put("jx_checkForBlackList", new BlacklistIndexCommand(theBridge.browser, executor));
                    handlers.put("jx_getOSDetails", new OsDetailsHandler(theBridge.browser, executor));
                    handlers.put("jx_detectScreenReaders", new ScreenReaderCommand(theBridge.browser, executor));
                    handlers.put("jx_getForegroundProcess", new ForegroundProcessHandler(theBridge.browser, executor));
                    handlers.put("jx_closeApp", new CloseAppCommand(theBridge.browser, executor));
                    handlers.put("jx_getWindowsOverAppWindow", new WindowsOverAppHandler(theBridge.browser, executor));
                    handlers.put("jx_setZoom", new ZoomCommand(theBridge.browser, executor));
                    handlers.put("jx_resetZoom", new StartFunction(theBridge.browser, executor));
                    handlers.put("jx_setEnableMacAssessmentMode", new SetFlagFunction(theBridge.browser, executor));

                    //this must be assigned last so inequality check on above lines will succeed
                    instance = theBridge;
                }
            }
        }
        return instance;
    }

    /**
     * Injects window.jx_bridge object into document and initializes by calling the wrapper init function.
     */
    public final void inject()
    {
        // mainFrame() returns an Optional, so get throws if the browser has no main frame yet.
        final JsObject window = (JsObject) browser.mainFrame().get().executeJavaScript("window");
        // Exposes the static singleton, which is this object once getInstance has run.
        window.putProperty("jx_bridge", instance);
        // The definition has to run before the call on the next line, or initJXWrapper would be
        // undefined when it is called.
        browser.mainFrame().get().executeJavaScript(initScript);
        browser.mainFrame().get().executeJavaScript("window.initJXWrapper()");
    }

    // Turn the api entry point into a one-liner.
    @JsAccessible
    public void invoke(final String jsFuncName, final JsObject params)
    {
        // Dispatch to the handler registered for the requested name; three of them are built on BrowserFunction.
        Object handler = handlers.get(jsFuncName);
        // The BrowserFunction test picks the type to cast to. A name with no registered handler
        // gives null, which fails instanceof and then throws a NullPointerException when invoke is
        // called on the cast.
        if (handler instanceof BrowserFunction)
            ((BrowserFunction) handler).invoke(params);
        else
            ((BridgeAction) handler).invoke(params);
    }

    /**
     * Clears the SRF information held by the SRF load handler.
     */
    public static void clearSrfInfo()
    {
        try
        {
            // Any failure here, such as a missing entry or one that is not an SrfLoadHandler, is
            // logged and not rethrown, so callers such as ExitAppHandler carry on.
            SrfLoadHandler loader = (SrfLoadHandler) handlers.get("jx_loadSRF");
            loader.reset();
        } catch (Exception ex)
        {
            logger.error("Error while trying to clear SRF information from JSBridgeDelegate, message : {}", ex.getMessage());
        }
    }
}
