package com.melvivik.testnav;

import java.io.IOException;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestNavMacProvider implements LockProvider {
  private static final Logger log = LoggerFactory.getLogger(TestNavMacProvider.class);
  private static String[] killNotificationCenterCmd = { "killall", "NotificationCenter" };
  private static String[] unloadNotificationCenterCmd = { "launchctl", "unload", "", "/System/Library/LaunchAgents/com.apple.notificationcenterui.plist"};
  private static String[] loadNotificationCenterCmd = { "launchctl", "load", "", "/System/Library/LaunchAgents/com.apple.notificationcenterui.plist"};
  private static String[] disableDictationCmd = { "defaults", "write", "com.apple.assistant.support", "Dictation Enabled", "0"};
  private static String[] enableDictationCmd = { "defaults", "write", "com.apple.assistant.support", "Dictation Enabled", "1"};
  public static String[] readDictationCmd = { "defaults", "read", "com.apple.assistant.support", "Dictation Enabled"};
  private long browserHandle = 0L;
  private boolean notificationCenterKilled = false;
  private boolean needNotificationCenterCheck = true;
  private boolean securityEnabled = false;
  private boolean dictationWasEnabled = false;
  private boolean dictationWatchRunning = false;
  private static boolean appSwitchingAllowed = true;
  
  static {
	  String arch = System.getProperty("os.arch");
	  if (arch.indexOf("64") != -1) {
		  System.loadLibrary("");
	  } else {
		  System.loadLibrary("");
	  }
  }
  
  /**
   * Start the TestNav browser
   * @param testNavParam Sets the mode param for the TestNav Agent
   * @return 0 always
   */
  @Override
  public int showTNWindow(String testNavParam) {
    browserHandle = launchBrowser(testNavParam);
    return 0;
  }
  /**
   * Close the TestNav browser
   * @return 0 always
   */
  @Override
  public int closeTNWindow() {
	  if (!appSwitchingAllowed) {
		  setAppSwitchingEnabled(true);
		  appSwitchingAllowed = true;
	  }
	  try {
		  if (notificationCenterKilled) {
			  Runtime.getRuntime().exec(loadNotificationCenterCmd).waitFor();
		  }
	  } catch (InterruptedException ie) {
		  log.error("InterruptedException in reenableNotificationCenter in MacOSXProvider : {}", ie.getMessage());
	  } catch (IOException ioe) {
		  log.error("IOException in reenableNotificationCenter in MacOSXProvider : {}", ioe.getMessage());
	  }
	  try {
		  if (dictationWasEnabled) {
			  dictationWasEnabled = false;
			  Runtime.getRuntime().exec(enableDictationCmd);
		  }
	  } catch (IOException ioe) {
		  log.error("IOException in reenableDictationService in MacOSXProvider : {}", ioe.getMessage());
	  }
    killBrowswer(browserHandle);
    return 0;
  }
  

  /**
   * Launch the TestNav Browser
   * @param param Sets the mode param for the TestNav Agent
   * @return Handle to the browser window.
   */
  public final native static long launchBrowser(String param);
  /**
   * Close the TestNav Browser, given handle to window.
   * @param win Handle to the window.
   */
  public final native static void killBrowswer(long win);
  /**
   * Set whether secure mode is enabled in the native layer.
   * @param securityOn If true, secure mode is enabled.
   * @param secKey Identifier passed to the native layer
   */
  public static native void setSecurityEnabled(boolean securityOn, String secKey);
  /**
   * Set the list of client-side blacklisted applications.
   * @param list Array of Strings, where each string is a module to block
   * @return 0 if successful, non-zero otherwise
   */
  @Override
  public native int setBlackList(Object[] list);
  
  /**
   * Check running applications against the blacklist.
   * @return 0 if successful, non-zero otherwise
   */
  @Override
  public native int checkForBlackList();
  /**
   * Control whether Alt-tab and similar actions are allowed.
   * @param allow if true, switching allowed, if false, not allowed.
   */
  public native void setAppSwitchingEnabled(boolean allow);
  /**
   * @param msg
   * If notified that dictation service is enabled, pass this message to the AppController and re-enable app switching
   */
  public static void notifyDictationEnabled(String msg) {
	  AppController.getInstance().evaluate(msg);
	  TestNavMacProvider instance = (TestNavMacProvider)NativeClassLoader.getProvider();
	  instance.setAppSwitchingEnabled(true);
	  appSwitchingAllowed = true;
  }
  /**
   * Nothing to do on this platform.
   */
  @Override
  public final void startHttpServer() {
  }
  
  /**
   * Set the use of https in this LockProvider.  Turning this to true signals that we are entering secure mode, and the client-side lock should be enabled.
   * @param use Use secure mode?
   */
  @Override
  public final synchronized void setUseHttps(boolean use) { 
	  if (securityEnabled == use) { return; }
	  securityEnabled = use;
	  setSecurityEnabled(securityEnabled, ClassIdentifier.identify(getClass()));
	  new Timer();
	  if (securityEnabled) {
		  setAppSwitchingEnabled(false);
		  appSwitchingAllowed = false;
	      if (needNotificationCenterCheck) {
	    	  try {
	    		  needNotificationCenterCheck = false;
	    		  Process p = Runtime.getRuntime().exec(killNotificationCenterCmd);
	    		  notificationCenterKilled = (p.waitFor() == 0) ? true : false;
	    		  if (notificationCenterKilled) {
	    			  Runtime.getRuntime().exec(unloadNotificationCenterCmd).waitFor();
	    			  Runtime.getRuntime().exec(killNotificationCenterCmd).waitFor();
	    		  }
	    	  } catch (InterruptedException ie) {
	    		  log.error("InterruptedException in setSecurity (needToCheckNotificationCenter) in MacOSXProvider : {}", ie.getMessage());
	    	  } catch (IOException ioe) {
	    		  log.error("IOException in setSecurity in MacOSXProvider : {}", ioe.getMessage());
	    	  }
	      }
	      //Also disable dictation if it is enabled
	      try {
	    	  Process p = Runtime.getRuntime().exec(readDictationCmd);
	    	  //dictation counts as enabled only if the preference reads "1" and nothing was written to the error stream
	    	  String m;
	    	  if ((m = PageUtils.readStream(p.getErrorStream())) == null || m.trim().length() <= 0) { 
	    		  if ((m = PageUtils.readStream(p.getInputStream())).trim().length() > 0) {
	    			  if (m.trim().equals("1")) {
	    				  dictationWasEnabled = true;
	    			  }
	    		  }
	    	  }
	    	  //disable it, and watch the preference
	    	  if (dictationWasEnabled) {
	    		  Runtime.getRuntime().exec(disableDictationCmd);
	    		  Runnable siriRunnable = new Runnable() {
	    			  public final void run() {
	    				  dictationWatchRunning = true;
	    				  while (dictationWasEnabled) {
	    					  try {
		    					  //If the preference reads "1" again, the setting has been changed
		    					  Process p = Runtime.getRuntime().exec(readDictationCmd);
		    					  String m;
		    					  if ((m = PageUtils.readStream(p.getErrorStream())) != null && m.trim().length() > 0) {
		    						  Thread.sleep(1000L);
		    						  continue;
		    					  }
		    					  m = PageUtils.readStream(p.getInputStream());
		    					  if (m.trim().equals("1")) {
		    						  //Setting has been changed, notify the app, then the watch stops
		    						  notifyDictationEnabled("Dictation Service Enabled");
		    						  break;
		    					  } else {
		    						  Thread.sleep(1000L);
		    					  }
	    					  } catch (Exception e) {
	    						  log.error("Exception in disableDictationService : {}", e.getMessage());
	    					  }
	    				  }
	    				  dictationWatchRunning = false;
	    			  }
	    		  };
	    		  new Thread(siriRunnable).start();
	    	  }
	      } catch (Exception e) {}
	  } else {
		  try {
			  Thread.sleep(1000L);
		  } catch (InterruptedException ie) {
			  log.error("InterruptedException in setSecurity (not enabled) in MacOSXProvider : {}", ie.getMessage());
		  }
		  if (!appSwitchingAllowed) {
			  setAppSwitchingEnabled(true);
			  appSwitchingAllowed = true;
		  }
	  }
  }
  
	/**
	 * Do the given URLs need security on this platform?
	 * @param list Array of Strings, where each string represents a URL
	 * @return false always
   */
  @Override
  public final boolean checkUrls(String[] list) { return false; }
  /**
   * @return "NULL" always.
   */
  @Override
  public final String getVersion() { return "NULL"; }
  /**
   * @see LockProvider#isHttpsEnabled()
   */
  @Override
  public final boolean isHttpsEnabled() { return true; }
}
