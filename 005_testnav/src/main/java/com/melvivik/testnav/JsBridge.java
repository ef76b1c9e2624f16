/*
 * Exposes a Java object to page scripts in the embedded Chromium browser and routes their calls to
 * handler objects looked up by name. A static initializer builds one script that defines
 * window.initJXWrapper. That function installs one window.jx_* function per call name, and each of
 * those forwards its arguments as a single array to window.jx_bridge.invoke. getInstance builds
 * the single bridge and fills the shared name-to-handler map. inject then publishes that bridge as
 * window.jx_bridge and runs the script, and invoke finds the handler by name and hands it the
 * array.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds callback responses from agent internals to a javascript interface.  The interface is
 * exposed so that if the content running in the (jxBrowser) wrapper wants to respond to various
 * actions, it has a 'window.jx_bridge' object to work with.  For every method that we intend to call from
 * the javascript environment, it must be represented in this class.  As a developer, you need to not only provide
 * a javascript function here to interact with the bridge, you need to also define a handler class to designate an expected
 * behaviour for the method.
 *
 */
public class JsBridge {
    /**
     * Set only by the first getInstance call. Every registered handler receives this same Browser,
     * and inject runs its scripts in it.
     */
    private Browser browser = null; 
    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(JsBridge.class);
    
	/**
	 * Ten worker threads shared by all handlers registered in getInstance, since each one is built
	 * with this same executor.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(10);
	
	/**
	 * Maps the name a wrapper passes to invoke to the one handler object that serves every call of
	 * that name. Keys must match the quoted strings inside the wrapper bodies, not the window
	 * function names. A handler instance is reused, so fields it sets in parseArgs persist from
	 * one call to the next.
	 */
	private static Map handlers = new HashMap();
	/**
	 * volatile so that a thread that sees a non-null value in the unsynchronized first check of
	 * getInstance also sees the handlers map filled before this field was written.
	 */
	private volatile static JsBridge instance = null;
	/**
	 * Private monitor guarding the second check and the handler registration in getInstance.
	 */
	private static final Object lock = new Object();
	/**
	 * The JavaScript text, built once when the class loads and run by inject.
	 */
	private static final String bridgeScript;
	
	static {
				
		// This is what we extend the window object with, these are wrappers for
		// window.jx_bridge.*
		
		StringBuilder script = new StringBuilder();
		
		// Every wrapper is defined inside this one function, so nothing is attached to window
		// until inject calls window.initJXWrapper(). Most wrappers send the call name plus an
		// array whose first three entries are a numeric request id and the success and error
		// callback names. Call-specific values follow, in the index order the handlers' parseArgs
		// methods read them.
		script.append("window.initJXWrapper=function(){");	
		
		// Script methods 
		// we add extra parameters for requestid, the success callback, and the error callback
		
		script.append("window.jx_isJXBrowser=function(){window.jx_bridge.invoke('jx_isJXBrowser',[''])};");
		script.append("window.jx_setwhiteList=function(callbackId,successClbk,errorClbk,whiteListData){window.jx_bridge.invoke('jx_setwhiteList',[callbackId,successClbk,errorClbk,whiteListData])};");
		script.append("window.jx_addwhiteList=function(callbackId,successClbk,errorClbk,whiteListData){window.jx_bridge.invoke('jx_addwhiteList',[callbackId,successClbk,errorClbk,whiteListData])};");
		script.append("window.jx_clearwhiteList=function(callbackId,successClbk,errorClbk){window.jx_bridge.invoke('jx_clearwhiteList',[callbackId,successClbk,errorClbk])};");		
		script.append("window.jx_getFromServer=function(callbackId,successClbk,errorClbk,url,commandName){window.jx_bridge.invoke('jx_getFromServer',[callbackId,successClbk,errorClbk,url,commandName])};");
		script.append("window.jx_postToServer=function(callbackId,successClbk,errorClbk,url,commandName,postBody){window.jx_bridge.invoke('jx_postToServer',[callbackId,successClbk,errorClbk,url,commandName,postBody])};");
		script.append("window.jx_saveSRF=function(callbackId,successClbk,errorClbk,filename,key,fileContents){window.jx_bridge.invoke('jx_saveSRF',[callbackId,successClbk,errorClbk,filename,key,fileContents])};");
		script.append("window.jx_loadSRF=function(callbackId,successClbk,errorClbk,filename,key){window.jx_bridge.invoke('jx_loadSRF',[callbackId,successClbk,errorClbk,filename,key])};");
		script.append("window.jx_deleteSRF=function(callbackId,successClbk,errorClbk,fileName){window.jx_bridge.invoke('jx_deleteSRF',[callbackId,successClbk,errorClbk,fileName])};");
		script.append("window.jx_setProxy=function(callbackId,successClbk,errorClbk,testdefurl,parsedurl){window.jx_bridge.invoke('jx_setProxy',[callbackId,successClbk,errorClbk,testdefurl,parsedurl])};");
		script.append("window.jx_preloadResources=function(callbackId,successClbk,errorClbk,preloadArr){window.jx_bridge.invoke('jx_preloadResources',[callbackId,successClbk,errorClbk,preloadArr])};");
		script.append("window.jx_testAndSetSRF=function(callbackId,successClbk,errorClbk,config){window.jx_bridge.invoke('jx_testAndSetSRF',[callbackId,successClbk,errorClbk,config])};");
		script.append("window.jx_getLocalUrl=function(callbackId,successClbk,errorClbk){window.jx_bridge.invoke('jx_getLocalUrl',[callbackId,successClbk,errorClbk])};");
		script.append("window.jx_getApiVersion=function(callbackId,successClbk,errorClbk){window.jx_bridge.invoke('jx_getApiVersion',[callbackId,successClbk,errorClbk])};");
		script.append("window.jx_writeLog=function(callbackId,successClbk,errorClbk,fileName,inLogLevel,inLogMessage){window.jx_bridge.invoke('jx_writeLog',[callbackId,successClbk,errorClbk,fileName,inLogLevel,inLogMessage])};");
		
		script.append("window.jx_exitApplication=function(callbackId,successClbk,errorClbk){window.jx_bridge.invoke('jx_exitApplication',[callbackId,successClbk,errorClbk])};");
		script.append("window.jx_practiceTestEnd=function(callbackId,successClbk,errorClbk){window.jx_bridge.invoke('jx_practiceTestEnd',[callbackId,successClbk,errorClbk])};");
		script.append("window.jx_lockDesktop=function(callbackId,successClbk,errorClbk,lock){window.jx_bridge.invoke('jx_lockDesktop',[callbackId,successClbk,errorClbk,lock])};");
		
		script.append("window.jx_logSysInfo=function(callbackId,successClbk,errorClbk,logInfo){window.jx_bridge.invoke('jx_logSysInfo',[callbackId,successClbk,errorClbk,logInfo])};");
		script.append("window.jx_browseFile=function(callbackId,successClbk,errorClbk,folderName){window.jx_bridge.invoke('jx_browseFile',[callbackId,successClbk,errorClbk,folderName])};");
		script.append("window.jx_uploadSRF=function(callbackId,successClbk,errorClbk,filepath,filename){window.jx_bridge.invoke('jx_uploadSRF',[callbackId,successClbk,errorClbk,filepath,filename])};");
		script.append("window.jx_setSRFLocation=function(callbackId,successClbk,errorClbk,location){window.jx_bridge.invoke('jx_setSRFLocation',[callbackId,successClbk,errorClbk,location])};");
		script.append("window.jx_isSRFLocationValid=function(callbackId,successClbk,errorClbk,location){window.jx_bridge.invoke('jx_isSRFLocationValid',[callbackId,successClbk,errorClbk,location])};");
		
		// Unlike most wrappers, this one sends only its url. Its handler therefore reads the value
		// from index 0 and gets no request id or callback names.
		script.append("window.jx_SelectCustomer=function(url){window.jx_bridge.invoke('jx_SelectCustomer',[url])};");
		
		script.append("window.jx_updatesAvailable=function(callbackId,successClbk,errorClbk){window.jx_bridge.invoke('jx_updatesAvailable',[callbackId,successClbk,errorClbk])};");
		
		// The window function is spelled setSRFBakupPath, but it forwards 'jx_setSRFBackupPath',
		// the key getInstance registers. Changing either quoted string alone would make the lookup
		// in invoke miss.
		script.append("window.jx_setSRFBakupPath=function(callbackId,successClbk,errorClbk,prim,alt,filename){window.jx_bridge.invoke('jx_setSRFBackupPath',[callbackId,successClbk,errorClbk,prim,alt,filename])};");
		
		script.append("window.jx_verifyFullScreen=function(callbackId,successClbk,errorClbk){window.jx_bridge.invoke('jx_verifyFullScreen',[callbackId,successClbk,errorClbk])};");
		
		script.append("window.jx_switchLogs=function(callbackId,successClbk,errorClbk,logFileUniqueName){window.jx_bridge.invoke('jx_switchLogs',[callbackId,successClbk,errorClbk,logFileUniqueName])};");
		script.append("window.jx_setBlackList=function(callbackId,successClbk,errorClbk,blist){window.jx_bridge.invoke('jx_setBlackList',[callbackId,successClbk,errorClbk,blist])};");
		script.append("window.jx_checkForBlackList=function(callbackId,successClbk,errorClbk){window.jx_bridge.invoke('jx_checkForBlackList',[callbackId,successClbk,errorClbk])};");
		
		script.append("window.jx_getOSDetails=function(callbackId,successClbk,errorClbk){window.jx_bridge.invoke('jx_getOSDetails',[callbackId,successClbk,errorClbk])};");
        script.append("window.jx_detectScreenReaders=function(callbackId,successClbk,errorClbk,screenReaders){window.jx_bridge.invoke('jx_detectScreenReaders',[callbackId,successClbk,errorClbk,screenReaders])};");
        script.append("window.jx_getForegroundProcess=function(callbackId,successClbk,errorClbk){window.jx_bridge.invoke('jx_getForegroundProcess',[callbackId,successClbk,errorClbk])};");
		
		// Closes the body of initJXWrapper opened at the start of the script.
		script.append("}");
		bridgeScript = script.toString();
	}
	
	/**
	 * Private, so getInstance is the only way to obtain a bridge.
	 */
	private JsBridge(Browser browser) {
		this.browser = browser;
	}
	
	/**
	 * Double-checked lazy creation. The first caller builds the bridge and registers one handler
	 * per call name. Later callers get that same object, and their browser argument is ignored.
	 */
	public static JsBridge getInstance(Browser browser) {
		if (instance == null) {
			
			synchronized(lock) {
				if (instance == null) {
					// the instance is published only after all handlers are registered
					JsBridge bridge = new JsBridge(browser);
					
					// Each handler gets the bridge's browser and the shared executor. The map key,
					// not the handler's class name, decides which page call reaches it.
					handlers.put("jx_isJXBrowser", new StubHandler(bridge.browser,executor));
					handlers.put("jx_setwhiteList", new ValidateSession(bridge.browser,executor));
					handlers.put("jx_addwhiteList", new LockScript(bridge.browser,executor));
					handlers.put("jx_clearwhiteList", new FlushLogsHandler(bridge.browser,executor));
					handlers.put("jx_getFromServer", new CredentialSubmitHandler(bridge.browser,executor));
					handlers.put("jx_postToServer", new PostToServerHandler(bridge.browser,executor));
					handlers.put("jx_saveSRF", new SaveSrfHandler(bridge.browser,executor));
					handlers.put("jx_loadSRF", new LoadSrfHandler(bridge.browser,executor));
					handlers.put("jx_deleteSRF", new ProcessStopHandler(bridge.browser,executor));
					handlers.put("jx_setProxy", new SetProxyHandler(bridge.browser,executor));
					handlers.put("jx_preloadResources", new PreloadResourcesHandler(bridge.browser,executor));
					handlers.put("jx_testAndSetSRF", new ConfigureSrf(bridge.browser,executor));
					handlers.put("jx_getLocalUrl", new ConfigHandler(bridge.browser,executor));
					handlers.put("jx_getApiVersion", new VersionHandler(bridge.browser,executor));
					handlers.put("jx_writeLog", new VersionScript(bridge.browser,executor));
					
					handlers.put("jx_exitApplication", new ResetHandler(bridge.browser,executor));
					handlers.put("jx_practiceTestEnd", new PracticeTestEndHandler(bridge.browser,executor));
					handlers.put("jx_lockDesktop", new LockDesktopHandler(bridge.browser,executor));
					
					handlers.put("jx_logSysInfo", new LogSysInfoHandler(bridge.browser,executor));
					handlers.put("jx_browseFile", new DirectoryListHandler(bridge.browser,executor));
					handlers.put("jx_uploadSRF", new UploadSrfHandler(bridge.browser,executor));
					handlers.put("jx_setSRFLocation", new SubmitLogs(bridge.browser,executor));
					handlers.put("jx_isSRFLocationValid", new FileActionHandler(bridge.browser,executor));
					handlers.put("jx_SelectCustomer", new SelectCustomerHandler(bridge.browser,executor));
					handlers.put("jx_updatesAvailable", new CheckUpdates(bridge.browser,executor));
					handlers.put("jx_setSRFBackupPath", new SetSrfBackupPathHandler(bridge.browser,executor));

					handlers.put("jx_verifyFullScreen", new FocusStatusHandler(bridge.browser,executor));
					handlers.put("jx_switchLogs", new SwitchLogs(bridge.browser,executor));
					handlers.put("jx_setBlackList", new SetBlackListHandler(bridge.browser,executor));
					handlers.put("jx_checkForBlackList", new BlacklistScript(bridge.browser,executor));
					handlers.put("jx_getOSDetails", new OsInfoHandler(bridge.browser,executor));
					handlers.put("jx_detectScreenReaders", new ScreenReaderCheck(bridge.browser,executor));
					handlers.put("jx_getForegroundProcess", new ProcessNameHandler(bridge.browser,executor));
					instance = bridge;
				}
			}
		}
		return instance;
	}

	/**
	 * The steps must run in this order: the Java object becomes window.jx_bridge, the script
	 * defines window.initJXWrapper, and calling that function installs the wrappers. initJXWrapper
	 * cannot be called until the script defining it has run. Running inject again redefines the
	 * same names.
	 */
	public final void inject() {
		//Expose the bridge as window.jx_bridge
		JSValue window = browser.executeJavaScriptAndReturnValue("window");
		// Publishes the static instance rather than this. They are the same object, because the
		// constructor is private and getInstance returns only that instance.
		window.asObject().setProperty("jx_bridge", instance);
		//Add initJXWrapper() to window object.
		browser.executeJavaScriptAndReturnValue(bridgeScript);
		//Call the initJXWrapper to bind all the defined methods to window object 
		browser.executeJavaScriptAndReturnValue("window.initJXWrapper()");
	}

	/**
	 * Called from JavaScript through window.jx_bridge with the name and array a wrapper built. It
	 * does no work beyond dispatching to the registered handler.
	 */
	public void invoke(String funName, JSArray args) {
	  // A name with no registered handler gets null from the map, and the following call then
	  // throws NullPointerException.
	  ScriptCall method = (ScriptCall) handlers.get(funName);
	  method.handleCall(args);
	}

}
