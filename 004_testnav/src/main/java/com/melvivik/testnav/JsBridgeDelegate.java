/*
 * Connects page JavaScript to Java handlers inside JxBrowser. getInstance builds the single
 * delegate and fills a shared map from bridge names to handler objects. injectBridge then puts
 * that delegate on window.jx_bridge and installs a jx_ wrapper function for each name. A page call
 * such as window.jx_getOSDetails(id, ok, err) packs its parameters into an array and calls invoke,
 * which looks up the handler by name and passes it the array. clean reaches into the same map to
 * reset the SRF loading handler's backup state.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSObject;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsBridgeDelegate {

	private static final Logger logger = LoggerFactory.getLogger(JsBridgeDelegate.class);
	/**
	 * Fixed pool of ten threads, created when the class loads and handed to every handler
	 * constructor in getInstance, so all handlers share it.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(10);
    /**
     * Maps each bridge name to its handler object. It is filled once, inside the locked block of
     * getInstance, and is only read after that, by invoke and clean. Until getInstance has run it
     * is empty.
     */
    private static Map handlers = new HashMap();
	/**
	 * volatile so that a thread which sees a non-null instance outside the lock also sees the
	 * handler map that was filled before the assignment.
	 */
	private static volatile JsBridgeDelegate instance = null;
	private static final Object lock = new Object();

	/**
	 * Browser given to the first getInstance call; every handler is built with this same browser.
	 */
	private Browser browser = null;

	/**
	 * JavaScript that defines window.initJXWrapper. Running the text only defines that function;
	 * calling it installs the wrappers. The text is built once, when the class loads.
	 */
	private static final String initScript;
	static {

        StringBuilder sb = new StringBuilder();

        // Each wrapper passes its own name to jx_bridge.invoke with its parameters in declaration
        // order, and the matching handler's parseArguments reads them back by index, so both sides
        // must keep the same order. For example, jx_postToServer(7,'ok','err','/a','cmd','b')
        // sends [7,'ok','err','/a','cmd','b'], and the handler reads url at index 3 and postBody
        // at index 5.
        sb.append("window.initJXWrapper=function(){");

        // jx_isJXBrowser and jx_closeApp take no parameters and send a one-element array holding
        // an empty string.
        sb.append("window.jx_isJXBrowser=function(){");
        sb.append("window.jx_bridge.invoke('jx_isJXBrowser',[''])");
        sb.append("};");

        sb.append("window.jx_setwhiteList=function(callbackId,successClbk,errorClbk,whiteListData){");
        sb.append("window.jx_bridge.invoke('jx_setwhiteList',[callbackId,successClbk,errorClbk,whiteListData])");
        sb.append("};");

        sb.append("window.jx_addwhiteList=function(callbackId,successClbk,errorClbk,whiteListData){");
        sb.append("window.jx_bridge.invoke('jx_addwhiteList',[callbackId,successClbk,errorClbk,whiteListData])");
        sb.append("};");
        
        sb.append("window.jx_clearwhiteList=function(callbackId,successClbk,errorClbk){");
        sb.append("window.jx_bridge.invoke('jx_clearwhiteList',[callbackId,successClbk,errorClbk])");
        sb.append("};");

        sb.append("window.jx_getFromServer=function(callbackId,successClbk,errorClbk,url,commandName){");
        sb.append("window.jx_bridge.invoke('jx_getFromServer',[callbackId,successClbk,errorClbk,url,commandName])");
        sb.append("};");

        sb.append("window.jx_postToServer=function(callbackId,successClbk,errorClbk,url,commandName,postBody){");
        sb.append("window.jx_bridge.invoke('jx_postToServer',[callbackId,successClbk,errorClbk,url,commandName,postBody])");
        sb.append("};");

        sb.append("window.jx_saveSRF=function(callbackId,successClbk,errorClbk,filename,key,fileContents){");
        sb.append("window.jx_bridge.invoke('jx_saveSRF',[callbackId,successClbk,errorClbk,filename,key,fileContents])");
        sb.append("};");

        sb.append("window.jx_loadSRF=function(callbackId,successClbk,errorClbk,filename,key){");
        sb.append("window.jx_bridge.invoke('jx_loadSRF',[callbackId,successClbk,errorClbk,filename,key])");
        sb.append("};");

        sb.append("window.jx_deleteSRF=function(callbackId,successClbk,errorClbk,fileName){");
        sb.append("window.jx_bridge.invoke('jx_deleteSRF',[callbackId,successClbk,errorClbk,fileName])");
        sb.append("};");

        sb.append("window.jx_setProxy=function(callbackId,successClbk,errorClbk,testdefurl,parsedurl){");
        sb.append("window.jx_bridge.invoke('jx_setProxy',[callbackId,successClbk,errorClbk,testdefurl,parsedurl])");
        sb.append("};");

        sb.append("window.jx_preloadResources=function(callbackId,successClbk,errorClbk,preloadArr){");
        sb.append("window.jx_bridge.invoke('jx_preloadResources',[callbackId,successClbk,errorClbk,preloadArr])");
        sb.append("};");

        sb.append("window.jx_testAndSetSRF=function(callbackId,successClbk,errorClbk,config){");
        sb.append("window.jx_bridge.invoke('jx_testAndSetSRF',[callbackId,successClbk,errorClbk,config])");
        sb.append("};");

        sb.append("window.jx_getLocalUrl=function(callbackId,successClbk,errorClbk){");
        sb.append("window.jx_bridge.invoke('jx_getLocalUrl',[callbackId,successClbk,errorClbk])");
        sb.append("};");

        sb.append("window.jx_getApiVersion=function(callbackId,successClbk,errorClbk){");
        sb.append("window.jx_bridge.invoke('jx_getApiVersion',[callbackId,successClbk,errorClbk])");
        sb.append("};");

        sb.append("window.jx_writeLog=function(callbackId,successClbk,errorClbk,fileName,inLogLevel,inLogMessage){");
        sb.append("window.jx_bridge.invoke('jx_writeLog',[callbackId,successClbk,errorClbk,fileName,inLogLevel,inLogMessage])");
        sb.append("};");

        sb.append("window.jx_exitApplication=function(callbackId,successClbk,errorClbk){");
        sb.append("window.jx_bridge.invoke('jx_exitApplication',[callbackId,successClbk,errorClbk])");
        sb.append("};");

        sb.append("window.jx_practiceTestEnd=function(callbackId,successClbk,errorClbk){");
        sb.append("window.jx_bridge.invoke('jx_practiceTestEnd',[callbackId,successClbk,errorClbk])");
        sb.append("};");

        // lock is the number LockDesktopHandler reads at index 3. A value of 1 selects its lock
        // branch; any other value selects the acquire branch.
        sb.append("window.jx_lockDesktop=function(callbackId,successClbk,errorClbk,lock){");
        sb.append("window.jx_bridge.invoke('jx_lockDesktop',[callbackId,successClbk,errorClbk,lock])");
        sb.append("};");

        sb.append("window.jx_logSysInfo=function(callbackId,successClbk,errorClbk,logInfo){");
        sb.append("window.jx_bridge.invoke('jx_logSysInfo',[callbackId,successClbk,errorClbk,logInfo])");
        sb.append("};");

        sb.append("window.jx_browseFile=function(callbackId,successClbk,errorClbk,folderName){");
        sb.append("window.jx_bridge.invoke('jx_browseFile',[callbackId,successClbk,errorClbk,folderName])");
        sb.append("};");

        sb.append("window.jx_uploadSRF=function(callbackId,successClbk,errorClbk,filepath,filename){");
        sb.append("window.jx_bridge.invoke('jx_uploadSRF',[callbackId,successClbk,errorClbk,filepath,filename])");
        sb.append("};");

        sb.append("window.jx_setSRFLocation=function(callbackId,successClbk,errorClbk,location){");
        sb.append("window.jx_bridge.invoke('jx_setSRFLocation',[callbackId,successClbk,errorClbk,location])");
        sb.append("};");

        sb.append("window.jx_isSRFLocationValid=function(callbackId,successClbk,errorClbk,location){");
        sb.append("window.jx_bridge.invoke('jx_isSRFLocationValid',[callbackId,successClbk,errorClbk,location])");
        sb.append("};");

        // jx_SelectCustomer sends only the url, with no callback id or callback names.
        sb.append("window.jx_SelectCustomer=function(url){");
        sb.append("window.jx_bridge.invoke('jx_SelectCustomer',[url])");
        sb.append("};");

        sb.append("window.jx_updatesAvailable=function(callbackId,successClbk,errorClbk){");
        sb.append("window.jx_bridge.invoke('jx_updatesAvailable',[callbackId,successClbk,errorClbk])");
        sb.append("};");

        // The page-facing name is jx_setSRFBakupPath, but it invokes the key jx_setSRFBackupPath,
        // which is the name registered in getInstance. Renaming only one side breaks the lookup.
        sb.append("window.jx_setSRFBakupPath=function(callbackId,successClbk,errorClbk,prim,alt,filename){");
        sb.append("window.jx_bridge.invoke('jx_setSRFBackupPath',[callbackId,successClbk,errorClbk,prim,alt,filename])");
        sb.append("};");

        sb.append("window.jx_verifyFullScreen=function(callbackId,successClbk,errorClbk){");
        sb.append("window.jx_bridge.invoke('jx_verifyFullScreen',[callbackId,successClbk,errorClbk])");
        sb.append("};");

        sb.append("window.jx_switchLogs=function(callbackId,successClbk,errorClbk,logFileUniqueName){");
        sb.append("window.jx_bridge.invoke('jx_switchLogs',[callbackId,successClbk,errorClbk,logFileUniqueName])");
        sb.append("};");

        sb.append("window.jx_setBlackList=function(callbackId,successClbk,errorClbk,blist){");
        sb.append("window.jx_bridge.invoke('jx_setBlackList',[callbackId,successClbk,errorClbk,blist])");
        sb.append("};");

        sb.append("window.jx_checkForBlackList=function(callbackId,successClbk,errorClbk){");
        sb.append("window.jx_bridge.invoke('jx_checkForBlackList',[callbackId,successClbk,errorClbk])");
        sb.append("};");

        sb.append("window.jx_getOSDetails=function(callbackId,successClbk,errorClbk){");
        sb.append("window.jx_bridge.invoke('jx_getOSDetails',[callbackId,successClbk,errorClbk])");
        sb.append("};");

        sb.append("window.jx_detectScreenReaders=function(callbackId,successClbk,errorClbk,screenReaders){");
        sb.append("window.jx_bridge.invoke('jx_detectScreenReaders',[callbackId,successClbk,errorClbk,screenReaders])");
        sb.append("};");

		sb.append("window.jx_getForegroundProcess=function(callbackId,successClbk,errorClbk){");
        sb.append("window.jx_bridge.invoke('jx_getForegroundProcess',[callbackId,successClbk,errorClbk])");
        sb.append("};");

		sb.append("window.jx_closeApp=function(){");
		sb.append("window.jx_bridge.invoke('jx_closeApp',[''])");
		sb.append("};");

		sb.append("window.jx_getWindowsOverAppWindow=function(callbackId,successClbk,errorClbk){");
		sb.append("window.jx_bridge.invoke('jx_getWindowsOverAppWindow',[callbackId,successClbk,errorClbk])");
		sb.append("};");

		// zoomLevel arrives at index 3; the space after errorClbk in the parameter list has no
		// effect in JavaScript.
		sb.append("window.jx_setZoom=function(callbackId,successClbk,errorClbk, zoomLevel){");
		sb.append("window.jx_bridge.invoke('jx_setZoom',[callbackId,successClbk,errorClbk,zoomLevel])");
		sb.append("};");

		// jx_resetZoom sends an empty array, so its handler receives no callback id.
		sb.append("window.jx_resetZoom=function(){");
		sb.append("window.jx_bridge.invoke('jx_resetZoom',[])");
		sb.append("};");

        sb.append("}");
        initScript = sb.toString();
	}
	

	/**
	 * Only getInstance calls this, and it does so at most once, so one delegate exists at most.
	 */
	private JsBridgeDelegate(Browser browser) {
		this.browser = browser;
	}

	/**
	 * Singleton
	 */
	public static JsBridgeDelegate getInstance(Browser browser) {
		// Double-checked locking. The outer check skips the lock once the delegate exists; the
		// inner check stops two racing threads from both building the map. Only the first call's
		// browser is used: later calls return the existing instance and ignore their argument.
		if (instance == null) {
	        synchronized (lock) {
	           if (instance == null) {
		            // Built in a local variable and published only after the map is filled, so no
		            // thread can obtain an instance whose handlers are still missing.
		            JsBridgeDelegate tempInstance = new JsBridgeDelegate(browser);

		            // Each bridge name gets one handler object, reused for every call to that
		            // name. The keys must match the names the wrapper script passes to invoke.
		            handlers.put("jx_isJXBrowser", new SuccessStubHandler(tempInstance.browser, executor));
		            handlers.put("jx_setwhiteList",new ReadFileCommand(tempInstance.browser, executor));
		            handlers.put("jx_addwhiteList", new CacheCheckTask(tempInstance.browser, executor));
		            handlers.put("jx_clearwhiteList", new ClearStateTask(tempInstance.browser, executor));
		            handlers.put("jx_getFromServer", new NavigationHandler(tempInstance.browser, executor));
		            handlers.put("jx_postToServer", new PostToServerHandler(tempInstance.browser, executor));
		            handlers.put("jx_saveSRF", new SaveFileCommand(tempInstance.browser, executor));
		            handlers.put("jx_loadSRF", new SrfLoadHandler(tempInstance.browser, executor));
		            handlers.put("jx_deleteSRF", new DeleteResponseFileTask(tempInstance.browser, executor));
		            handlers.put("jx_setProxy", new MoveFileCommand(tempInstance.browser, executor));
		            handlers.put("jx_preloadResources", new PreloadResourcesHandler(tempInstance.browser, executor));
		            handlers.put("jx_testAndSetSRF", new SrfLocationsCall(tempInstance.browser, executor));
		            handlers.put("jx_getLocalUrl", new MachineInfoHandler(tempInstance.browser, executor));
					handlers.put("jx_getApiVersion", new VersionHandler(tempInstance.browser, executor));
		            handlers.put("jx_writeLog", new DebugLogTask(tempInstance.browser, executor));
		            handlers.put("jx_exitApplication", new CleanUpTask(tempInstance.browser, executor));
		            handlers.put("jx_practiceTestEnd", new PracticeTestEndHandler(tempInstance.browser, executor));
		            handlers.put("jx_lockDesktop", new LockDesktopHandler(tempInstance.browser, executor));
					handlers.put("jx_logSysInfo", new SessionInfoHandler(tempInstance.browser, executor));
					handlers.put("jx_browseFile", new DirectoryListingHandler(tempInstance.browser, executor));
					handlers.put("jx_uploadSRF", new UploadSrfCall(tempInstance.browser, executor));
					handlers.put("jx_setSRFLocation", new QueueCommand(tempInstance.browser, executor));
					handlers.put("jx_isSRFLocationValid", new DeleteFileHandler(tempInstance.browser, executor));
					handlers.put("jx_SelectCustomer", new SelectCustomerCommand(tempInstance.browser, executor));
					handlers.put("jx_updatesAvailable", new UpdateCheckCall(tempInstance.browser, executor));
					handlers.put("jx_setSRFBackupPath", new SetBackupPathsCommand(tempInstance.browser, executor));
					handlers.put("jx_verifyFullScreen", new CheckSignedInCall(tempInstance.browser, executor));
					handlers.put("jx_switchLogs", new SwitchLogsCommand(tempInstance.browser, executor));
					handlers.put("jx_setBlackList", new SetOptionsCommand(tempInstance.browser, executor));
					handlers.put("jx_checkForBlackList", new BlacklistIndexTask(tempInstance.browser, executor));
					handlers.put("jx_getOSDetails", new OsInfoHandler(tempInstance.browser, executor));
					handlers.put("jx_detectScreenReaders", new ScreenReaderCheckTask(tempInstance.browser, executor));
					handlers.put("jx_getForegroundProcess", new ProcessNameHandler(tempInstance.browser, executor));
					handlers.put("jx_closeApp", new CloseAppTask(tempInstance.browser, executor));
					handlers.put("jx_getWindowsOverAppWindow", new WindowListHandler(tempInstance.browser, executor));
					handlers.put("jx_setZoom", new SetZoomCommand(tempInstance.browser, executor));
					handlers.put("jx_resetZoom", new AcknowledgeCommand(tempInstance.browser, executor));
		            // This volatile write comes last, so all the map puts happen-before any read
		            // of a non-null instance.
		            instance = tempInstance;
	            }
	        }
	    }
        
		return instance;
	}

	/**
	 * Inject JavaScript bridge into the page's window object
	 */
	public final void injectBridge() {
		// Fetches the page's window object so the delegate can be exposed to scripts as a
		// property.
		JSValue window = browser.executeJavaScriptAndReturnValue("window");
		JSObject windowObject = window.asObject();
		// Sets the static instance, which is this object because only one delegate is ever
		// constructed. This must happen before any wrapper runs, since each wrapper looks up
		// window.jx_bridge at call time.
		windowObject.setProperty("jx_bridge", instance);
		
		//Inject init method
		browser.executeJavaScriptAndReturnValue(initScript);
		
		//Execute init method
		browser.executeJavaScriptAndReturnValue("window.initJXWrapper()");

	}

	/**
	 * Invoke a Java method from the JavaScript bridge
	 * @param methodName name the handler is registered under
	 * @param arguments arguments passed from JavaScript
	 */
	public void invoke(String methodName, JSArray arguments) {
		// methodName must be a registered key. An unknown name gets null from the map, and the
		// next line then throws NullPointerException.
		JsCallbackTask task = (JsCallbackTask)handlers.get(methodName);
		// Passes the raw JavaScript array to the handler; parsing and replying happen there.
		task.scheduleCallback(arguments);
	}

	/**
	 * Resets the backup state of the jx_loadSRF handler. If getInstance has not run, the lookup
	 * gives null and the call throws. That exception, like any other here, is caught and logged,
	 * so callers such as PracticeTestEndHandler never see it.
	 */
	public static void clean() {
		try {
			SrfLoadHandler srfLoadHandler = (SrfLoadHandler) JsBridgeDelegate.handlers.get("jx_loadSRF");
			srfLoadHandler.clean();
		}
		catch (Exception e) {
			logger.error("Error while trying to clear SRF information from JSBridgeDelegate, message : {}", e.getMessage());
		}
	}
}
