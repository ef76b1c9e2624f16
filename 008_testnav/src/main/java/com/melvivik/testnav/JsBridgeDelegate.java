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

/*
 * This class contains 1:1 mappings for JS to Java Bridge method names. All method
 * names should be update here if anything changes within the bridge itself.
 *
 */
public class JsBridgeDelegate {
	
	/**
	 * Shared by every browser that calls getInstance, because the instance and its mappings are
	 * static.
	 */
	private static final Logger logger = LoggerFactory.getLogger(JsBridgeDelegate.class);

	/**
	 * One pool of 10 threads is handed to every mapped command, so all bridge calls share it.
	 */
	private static ExecutorService ex = Executors.newFixedThreadPool(10);

	// Maybe this should be in config?
	private static Map methodMappings = new HashMap();
	
	// Singleton bits 
	private static volatile JsBridgeDelegate instance = null;
	/**
	 * Lock for the double-checked creation in getInstance; instance is volatile so other threads
	 * see the map filled before they see the instance.
	 */
	private static final Object mutex = new Object();
	
	// For controlling JS functions on a per page basis. 
	private Browser browser = null;
	

	/**
	 * Built once per class load and run in each page by injectBridge.
	 */
	private static final String wrapperScript;	
	
	static {
		StringBuilder wrapperScriptBuilder = new StringBuilder();
		wrapperScriptBuilder.append("window.initJXWrapper=function(){");
		// Passes [url, clearSavedCustomer] as the params array, so the handler reads indexes "0"
		// and "1", not "3" onwards.
		wrapperScriptBuilder.append("window.jx_SelectCustomer=function(url, clearSavedCustomer){window.jx_bridge.invoke('jx_SelectCustomer',[url, clearSavedCustomer])};");
		wrapperScriptBuilder.append("}");
		wrapperScript = wrapperScriptBuilder.toString();
	}
	
	/**
	 * Private so that getInstance is the only way to create one.
	 */
	private JsBridgeDelegate(Browser browser) {
		this.browser = browser;
	}

	/**
	 * Only the first call builds the instance and the mappings; later calls return that same
	 * instance and ignore their browser argument.
	 */
	public static JsBridgeDelegate getInstance(Browser browser) {
		if (JsBridgeDelegate.instance == null) {
			synchronized (mutex) {
				
				// Second check under the lock, so two threads racing past the first check do not
				// both fill methodMappings.
				if (JsBridgeDelegate.instance == null) {
					
					// If you add dynamic resources to the constructor
					// you need to update clearSrfInfo, below

					JsBridgeDelegate bi = new JsBridgeDelegate(browser);

					// WARNING! If you change the names below make sure you implament clearing of the state in the JsBridgeDelegate.clearSrfInfo method
					methodMappings.put("jx_isJXBrowser", new SuccessHandler(bi.browser, ex));
					methodMappings.put("jx_setwhiteList", new WhitelistHostnames(bi.browser, ex));
					methodMappings.put("jx_addwhiteList", new AddWhiteListEntryCommand(bi.browser, ex));
					methodMappings.put("jx_clearwhiteList", new ResetStateCommand(bi.browser, ex));
					methodMappings.put("jx_getFromServer", new JsNameValueBridge(bi.browser, ex));
					methodMappings.put("jx_postToServer", new PostToServerCommand(bi.browser, ex));
					methodMappings.put("jx_saveSRF", new SaveSrfCommand(bi.browser, ex));
					methodMappings.put("jx_loadSRF", new LoadSrfCommand(bi.browser, ex));
					methodMappings.put("jx_deleteSRF", new ListFilesMethod(bi.browser, ex));
					methodMappings.put("jx_setProxy", new SessionValuesSetter(bi.browser, ex));
					methodMappings.put("jx_preloadResources", new PreloadResourcesCommand(bi.browser, ex));
					methodMappings.put("jx_testAndSetSRF", new ConfigureSrf(bi.browser, ex));
					methodMappings.put("jx_getLocalUrl", new StatusBridge(bi.browser, ex));
					methodMappings.put("jx_getApiVersion", new VersionMethod(bi.browser, ex));
					methodMappings.put("jx_writeLog", new EngineLogCommand(bi.browser, ex));
					methodMappings.put("jx_exitApplication", new ResetStateMethod(bi.browser, ex));
					methodMappings.put("jx_practiceTestEnd", new PracticeTestEndCommand(bi.browser, ex));
					methodMappings.put("jx_lockDesktop", new LockDeviceCommand(bi.browser, ex));
					methodMappings.put("jx_logSysInfo", new SetSessionInfoCommand(bi.browser, ex));
					methodMappings.put("jx_browseFile", new BrowseDirectoryMethod(bi.browser, ex));
					methodMappings.put("jx_uploadSRF", new UploadSrf(bi.browser, ex));
					methodMappings.put("jx_setSRFLocation", new AddSrfEntry(bi.browser, ex));
					methodMappings.put("jx_isSRFLocationValid", new SessionHandler(bi.browser, ex));
					methodMappings.put("jx_SelectCustomer", new SelectCustomerCommand(bi.browser, ex));
					methodMappings.put("jx_updatesAvailable", new CheckForUpdates(bi.browser, ex));
					methodMappings.put("jx_setSRFBackupPath", new SetSrfBackupPaths(bi.browser, ex));
					methodMappings.put("jx_verifyFullScreen", new SessionStatusHandler(bi.browser, ex));
					methodMappings.put("jx_switchLogs", new SwitchLogs(bi.browser, ex));
					methodMappings.put("jx_setBlackList", new SetBlackListCommand(bi.browser, ex));
					methodMappings.put("jx_checkForBlackList", new BlacklistIndexCommand(bi.browser, ex));
					methodMappings.put("jx_setBlocklist", new SetBlocklistCommand(bi.browser, ex));
					methodMappings.put("jx_checkBlocklistStatus", new BlocklistedProcessesCommand(bi.browser, ex));
					methodMappings.put("jx_getOSDetails", new OsInfoHandler(bi.browser, ex));
					methodMappings.put("jx_detectScreenReaders", new ScreenReaderMethod(bi.browser, ex));
					methodMappings.put("jx_getForegroundProcess", new ProcessNameMethod(bi.browser, ex));
					methodMappings.put("jx_closeApp", new CloseAppCommand(bi.browser, ex));
					methodMappings.put("jx_getWindowsOverAppWindow", new WindowListHandler(bi.browser, ex));
					methodMappings.put("jx_setZoom", new SetZoom(bi.browser, ex));
					methodMappings.put("jx_resetZoom", new ResetZoomCommand(bi.browser, ex));
					methodMappings.put("jx_setEnableMacAssessmentMode", new SetMacAssessmentModeCommand(bi.browser, ex));
					methodMappings.put("jx_setSystemVolume", new SetVolume(bi.browser, ex));
					methodMappings.put("jx_getSystemVolume", new AudioLevelHandler(bi.browser, ex));
					methodMappings.put("jx_isAudioControlSupported", new AudioSupportHandler(bi.browser, ex));
					methodMappings.put("jx_getScreenshot", new ScreenshotInfoHandler(bi.browser, ex));
					methodMappings.put("jx_setRemoteUrl", new ClearDataKey(bi.browser, ex));
					methodMappings.put("jx_getLogsForIds", new LogArchiveHandler(bi.browser, ex));
					methodMappings.put("jx_setNavigationAllowedDomains", new NavigationAllowlist(bi.browser, ex));
					methodMappings.put("jx_getNavigationAllowedDomains", new NavAllowlistHandler(bi.browser, ex));
					methodMappings.put("jx_setNavigationForbiddenUrls", new NavigationBlocklist(bi.browser, ex));
					methodMappings.put("jx_getNavigationForbiddenUrls", new NavBlocklistHandler(bi.browser, ex));
					// Published only after every mapping is in place, so a caller that sees a
					// non-null instance finds a complete map.
					JsBridgeDelegate.instance = bi;
				}
			}
		}
		
		return JsBridgeDelegate.instance;
	}
	
	/**
	 * Order matters: jx_bridge must be on window before the wrapper runs, and initJXWrapper must
	 * be defined before it is called.
	 */
	public final void injectBridge() {
		// Injecting the JXBridge into the page
		((JsObject)((Frame)browser.mainFrame().get()).executeJavaScript("window")).putProperty("jx_bridge", instance);
		
		// Setting up regular functions so they can be called directly *and* referenced w/out the invocation overhead
		((Frame)browser.mainFrame().get()).executeJavaScript(JsBridgeDelegate.wrapperScript);
		
		// Initializing the named functions
		((Frame)browser.mainFrame().get()).executeJavaScript("window.initJXWrapper()");
	}
	
	/**
	 * Do not change the name of this method, or you'll break the JS side of the
	 * bridge.
	 * 
	 * @param name
	 * @param params
	 * */
	@JsAccessible
	public void invoke(String name, JsObject params) {
		// The name must be a registered key; an unknown name gives null here and the next line
		// throws.
		BrowserFunction bl = (BrowserFunction) methodMappings.get(name);
		bl.invoke(params);
	}
	
	/**
	 * This clears all the local state for the C2 bridge (commands mapped above). Only use this if you need to ensure no data is leaking from previous calls
	 * (like the LoadSrfCommand). This is extremly heavy handed way to manage data, this should be managed higher up the call chain, but, it's simple to do
	 * this way. Once the simple support goes away we can correct it.
	 */
	public static void clearSrfInfo() {
		// Failures are only logged, so callers such as PracticeTestEndCommand continue even if the
		// reset could not run.
		try {
			// Rest the internal LoadSrfCommand so that the API doesn't return SRF data from a past session.
			LoadSrfCommand srfc = (LoadSrfCommand)methodMappings.get("jx_loadSRF");
			srfc.reset();
		} catch (Exception iexc) {
			logger.error("Error while trying to clear SRF information from JSBridgeDelegate, message : {}", iexc.getMessage());
		}
	}
}
