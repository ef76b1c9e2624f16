/*
 * Wraps one JxBrowser Chromium browser and its JavaFX view, and holds the settings that decide how
 * it is built. launch starts StartupTask on a worker thread. That task calls configureChromium and
 * loadConfig to set Chromium switches, mode flags and the start and customer URLs, then has
 * initBrowser run on the JavaFX thread to create the browser and attach its listeners and
 * handlers. Page loads then drive SessionManager through the load listener. ZoomController and the
 * zoom methods share zoomIndex to step through zoomLevels. The mode, read once from
 * config.properties, gates debug-only options such as remote debugging and custom URLs.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.CertificateVerifier;
import com.teamdev.jxbrowser.chromium.CertificateVerifyParams;
import com.teamdev.jxbrowser.chromium.CertificateVerifyResult;
import com.teamdev.jxbrowser.chromium.DefaultLoadHandler;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.NetworkService;
import com.teamdev.jxbrowser.chromium.PermissionHandler;
import com.teamdev.jxbrowser.chromium.PermissionRequest;
import com.teamdev.jxbrowser.chromium.PermissionStatus;
import com.teamdev.jxbrowser.chromium.PermissionType;
import com.teamdev.jxbrowser.chromium.PluginFilter;
import com.teamdev.jxbrowser.chromium.PluginInfo;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FrameLoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.events.RenderAdapter;
import com.teamdev.jxbrowser.chromium.events.RenderEvent;
import com.teamdev.jxbrowser.chromium.javafx.BrowserView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserApp
{
	static final Logger log = LoggerFactory.getLogger(BrowserApp.class);
	/**
	 * Read once at class load; ZoomController uses it to pick Meta on macOS and Control elsewhere
	 * as the zoom modifier.
	 */
	static final boolean isMac = System.getProperty("os.name").toLowerCase().contains("mac");
	/**
	 * Zoom levels in ascending order; index 6 holds 0, the unzoomed level, and the zoom methods
	 * keep the index within 0 to 15.
	 */
	public static final double[] zoomLevels = { -10.0, -6.0, -3.75, -2.5, -1.75, -0.7, 0, 0.5, 1.0, 2.3, 3.0, 3.8, 5.0, 6.1, 7.65, 9.0 };

	private Browser browser;
	/**
	 * Receives page-load and load-failure events from the listener set up in initBrowser, and
	 * holds the customer and start page URLs chosen by loadConfig.
	 */
	SessionManager session = new SessionManager(this);
	/**
	 * Must be set through setNetConfig before loadConfig runs in debug mode with esslp enabled,
	 * and before checkConnection or syncProtocol, since all of them call into it.
	 */
	private ServerBridge netConfig;
	BrowserView view;
	private int zoomIndex = 6;
	/**
	 * Lowercased value of the mode property, prod when unset; only debug and test change behaviour
	 * here.
	 */
	private String mode = "prod";
	private boolean copyDebugUrl = false;
	private boolean anpdEnabled = false;
	private boolean closeAppJsEnabled = false;
	/**
	 * Filled in by StartupTask from the bundled keystore before initBrowser; it stays null if
	 * loading fails, which leaves every certificate to Chromium's own check.
	 */
	Certificate selfSignedCert;

	public final BrowserView getView()
	{
		return view;
	}
	
	public final void runScript(String script)
	{
		// The script is wrapped by AppEnvironment's lockdown builder before it runs; runRawScript
		// uses the raw builder instead.
		browser.executeJavaScript(AppEnvironment.getInstance().buildLockdownScript(script));
	}
	
	public final void runRawScript(String script)
	{
		browser.executeJavaScript(AppEnvironment.getInstance().buildRawScript(script));
	}
	
	public final void clearCache()
	{
		log.info("Clearing browser cache");
		browser.getCacheStorage().clearCache();
	}

	public final void loadURL(String url)
	{
		browser.loadURL(url);
	}

	public final void loadHTML(String html)
	{
		browser.loadHTML(html);
	}
	
	public final void stop()
	{
		browser.stop();
	}
	
	public final void navigate(String url)
	{
		session.navigate(url);
	}
	
	public final void startSession()
	{
		session.startSession();
	}
	
	public final void setNetConfig(ServerBridge netConfig)
	{
		this.netConfig = netConfig;
	}
	
	public final void deleteDebugLog()
	{
		// debug.log in the Chromium directory is removed only outside debug mode, and any error
		// while deleting is ignored.
		if (!mode.equals("debug"))
			try
			{
				File debugFile = new File(AppEnvironment.getInstance().getJxBrowserPath() + File.separator + "debug.log");
				if (debugFile.exists())
					debugFile.delete();
			}
			catch (Exception y)
			{
			}
	}
	
	public final String getMode()
	{
		return mode;
	}
	
	public final boolean isAnpdEnabled()
	{
		return anpdEnabled;
	}
	
	public final boolean isCloseAppJs()
	{
		return closeAppJsEnabled;
	}
	
	public final boolean validateEngine()
	{
		JSValue result;
		boolean ready = false;
		// Each try sleeps 500 ms, so 240 tries bound the wait; the engine counts as ready once
		// initialize returns a number, and the script's own try/catch turns a missing TestEngine
		// into a non-number rather than an error.
		for (int i = 0; i < 240; i++) // wait up to 2 minutes
		{
			result = browser.executeJavaScriptAndReturnValue("try{window.TestEngine._native.initialize()}catch(e){}");
			if (result != null && result.isNumber())
			{
				log.debug("Validated engine after {} tries", i);
				ready = true;
				break;
			}
			try
			{
				// An interrupt only cuts this pause short; polling goes on.
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
			}
		}
		log.info("Result of validateEngineNative is : {}", ready);
		return ready;
	}
	
	/**
	 * Keystore and config reading happen on this new thread; StartupTask hands browser creation
	 * back to the JavaFX thread.
	 */
	public final void launch()
	{
		(new Thread(new StartupTask(this))).start();
	}

	/**
	 * Returns false only on macOS 10.14 or later when accessibility permission is missing. It
	 * reports error 5049 in that case. Any major version above 10, such as 11.0, is also checked
	 * whatever its minor version. A version segment that is not
	 * numeric throws NumberFormatException.
	 */
	protected static boolean checkMacAccessibility()
	{
		boolean testNavOpen = true;
		if (AppEnvironment.isMac())
		{
			String osversion = AppEnvironment.getOsVersion();
			int major = 0;
			int minor = 0;

			String[] versions = osversion.split("\\.");
			if (versions.length > 0)
			{
				major = Integer.parseInt(versions[0]);
			}
			if (versions.length > 1)
			{
				minor = Integer.parseInt(versions[1]);
			}

			if (major > 10 || (major == 10 && minor >= 14))
			{
				// Check if System Preferences allows us to use accessiblity API
				AppContext appContext = AppContext.getInstance();
				if (!appContext.hasAccessibilityPermission())
				{
					// Without the accessibility permission the app does not start
					testNavOpen = false;
					ErrorReporter reporter = new ErrorReporter();
					reporter.reportError("5049", ErrorMessages.getMessage(ErrorMessages.ErrorKey.macaccessbilityerror));
					log.error("Cannot run app on this version of Mac with accessibility control granted");
				}
			}
		}
		return testNavOpen;
	}

	/**
	 * Reads mode, copyDebugUrl and selfSignedCert, so StartupTask loads the keystore and runs
	 * loadConfig before calling this.
	 */
	@SuppressWarnings("deprecation")
	protected final void initBrowser()
	{
		browser = new Browser(BrowserType.HEAVYWEIGHT);
		browser.getCacheStorage().clearCache(); // clear cache on startup
		view = new BrowserView(browser);

		// Handle Zooming ctrl +,- 0 and scroll wheel.
		view.setDragAndDropEnabled(false);

		// ZoomController runs later on the JavaFX thread, reading the view's first child and
		// attaching the scroll and key handlers.
		Platform.runLater(new ZoomController(this));

		browser.addLoadListener(new LoadAdapter()
		{
			@Override
			public void onFinishLoadingFrame(FinishLoadingEvent event)
			{
				if (event.isMainFrame())
				{
					// After each main-frame load the current zoom level is applied again, the view
					// gets focus, and only then is the session told the page is ready.
					applyZoom();
					focus();
					event.getValidatedURL();
					session.onPageLoaded();
				}
			}

			@Override
			public void onFailLoadingFrame(FailLoadingEvent event)
			{
				if (event.isMainFrame())
				{
					// Reported only when the session has not already handled a load error; the
					// session's failure mode decides what happens next.
					if (!session.isLoadErrorHandled())
					{
						log.error("Could not reach {} during load", event.getValidatedURL());
						session.handleLoadFailure(event.getValidatedURL(), session.getFailureMode());
					}
				}
			}

			@Override
			public void onDocumentLoadedInFrame(FrameLoadEvent event)
			{
				if (event.isMainFrame())
				{
					// The JavaScript bridge is injected into each main document once it has
					// loaded.
					JsBridgeDelegate.getInstance(browser).injectBridge();
				}
			}
		});
		browser.getPluginManager().setPluginFilter(new PluginFilter()
		{
			public boolean isPluginAllowed(PluginInfo pluginInfo)
			{
				log.info("disabling plugin: " + pluginInfo.getName() + " (" + pluginInfo.getDescription() + ")");
				// Every plugin is rejected, and each one's name is logged.
				return false;
			}
		});
		browser.addRenderListener(new RenderAdapter()
		{
			public void onRenderGone(RenderEvent event)
			{
				log.info("onRenderGone Event Fired");
				ErrorReporter reporter = new ErrorReporter();
				// A lost renderer is reported as error 3115; nothing here reloads the page.
				reporter.reportError("3115", ErrorMessages.getMessage(ErrorMessages.ErrorKey.restarttestnaverror));
			}
		});
		browser.setLoadHandler(new DefaultLoadHandler()
		{
			@Override
			public boolean canNavigateOnBackspace()
			{
				// Stops Backspace from navigating back in history.
				return false;
			}
		});

		NetworkService ns = browser.getContext().getNetworkService();
		ns.setCertificateVerifier(new CertificateVerifier()
		{
			public CertificateVerifyResult verify(CertificateVerifyParams params)
			{
				// Accepts only a certificate equal to the bundled self-signed one; any other
				// certificate gets Chromium's default verification.
				if(selfSignedCert != null && params.getCertificate().getX509Certificate().equals(selfSignedCert))
					return CertificateVerifyResult.OK;
				return CertificateVerifyResult.DEFAULT;
			}
		});
		browser.setPermissionHandler(new PermissionHandler()
				{
			public PermissionStatus onRequestPermission(PermissionRequest permissionRequest) 
			{
				// Audio capture is the only permission granted; every other request is denied.
				if (permissionRequest.getPermissionType().equals(PermissionType.AUDIO_CAPTURE)) 
				{
					return PermissionStatus.GRANTED;
				}
				return PermissionStatus.DENIED;
			}});

		// in debug mode log the remote debugging url and optionally copy it to the clipboard
		if (mode.equals("debug"))
		{
			// Available because loadConfig added the remote debugging port switch in debug mode.
			String debugUrl = browser.getRemoteDebuggingURL();
			log.debug("Remote debugging url: " + debugUrl);
			if (copyDebugUrl)
			{
				// The clipboard is written on the JavaFX thread through runLater.
				Platform.runLater(new Runnable()
				{
					public void run()
					{
						final Clipboard clipboard = Clipboard.getSystemClipboard();
						final ClipboardContent content = new ClipboardContent();
						content.putString(debugUrl);
						clipboard.setContent(content);
					}
				});
			}
		}
	}
	
	/**
	 * Maps config.properties onto the mode flags, Chromium switches and URLs; keys other than mode
	 * and the URL modes are read only in debug mode. StartupTask runs it before
	 * BrowserCore.initialize, so the switches it adds are in place when Chromium starts.
	 */
	protected final void loadConfig()
	{
		Properties props = readConfigFile();
		// Lowercased, so DEBUG and Debug both select debug mode.
		mode = props.getProperty("mode", "prod").toLowerCase(Locale.getDefault());
		if(mode.equals("debug"))
		{
			if (mode.equals("debug"))
			{
				// allow users to open debugger
				addChromiumSwitch("--remote-debugging-port=9222");
			}
			String debugUrlToClipboard = props.getProperty("debugurltoclipboard");
			if (debugUrlToClipboard != null && debugUrlToClipboard.equalsIgnoreCase("true"))
			{
				// on startup send the debug url to clipboard
				copyDebugUrl = true;
			}
			String closeAppJs = props.getProperty("closeappjs");
			if(closeAppJs != null && closeAppJs.equalsIgnoreCase("true"))
				closeAppJsEnabled = true;
			String jxLevel = props.getProperty("jxdebuglevel");
			if (jxLevel != null)
			{
				log.info("JX logging level set to {}", jxLevel);
				LogConfig.setLogLevel(jxLevel);
			}
			if (props.getProperty("enableconsolelog", "false").equals("true"))
			{
				LogConfig.addConsoleAppender();
			}
			// Entries are split on commas without trimming, so 80,443 gives two entries while 80,
			// 443 gives a second entry with a leading space; PortBlockTask starts a checker thread
			// for each.
			if (!props.getProperty("blockports", "").isEmpty())
			{
				log.info("Port blocking enabled via configuration");
				String[] ports = props.getProperty("blockports").split(",");
				Thread t = new Thread(new PortBlockTask(this, ports));
				t.start();
			}
			if (!props.getProperty("chromiumswitches", "").isEmpty())
			{
				// Each entry gets a double-dash prefix: foo becomes --foo, -foo becomes --foo, and
				// --foo stays as it is.
				String[] switches = props.getProperty("chromiumswitches").split(",");
				for (String item : switches)
				{
					if (!item.startsWith("--"))
					{
						if (item.startsWith("-"))
							item = "-" + item;
						else
							item = "--" + item;
					}
					addChromiumSwitch(item);
				}
			}
			if (props.getProperty("anpd", "false").equals("true"))
			{
				anpdEnabled = true;
			}

			if (props.getProperty("esslp", "false").equals("true"))
			{
				// Dereferences netConfig, so setNetConfig must have been called first.
				netConfig.setSslIgnored(true);
			}
		}
		// Outside test mode the customer URL comes from the EMBEDDED_URL launch parameter first,
		// then in debug custom mode from tn8url, otherwise from the saved URL; in test mode it is
		// not set here.
		if(!mode.equals("test"))
		{
			String customer = null;
			customer = AppContext.getInstance().mainWindow.getLaunchParam("EMBEDDED_URL");
			if(customer == null)
			{
				if ((mode.equals("debug") ))
				{
					String tn8UrlMode = props.getProperty("tn8urlmode", "default").toLowerCase(Locale.getDefault());
					if(tn8UrlMode.equals("custom"))
					{
						customer = props.getProperty("tn8url", null);
						session.setCustomerUrl(customer);
						if (customer != null)
						{
							log.info("Using debug configured testnav url");
							if (customer.endsWith("/"))
								customer = customer.substring(0, customer.length() - 1);
							else
								customer = customer + "/client/index.html";
						}
					}
					else
						customer = session.getSavedCustomerUrl();
				}
				else
					customer = session.getSavedCustomerUrl();
			}
			// Null is stored when custom mode has no tn8url value.
			session.setCustomerUrl(customer);
		}
		String startpage = null;
		if (mode.equals("debug"))
		{
			startpage = "https://start.portal.example/";
			String startPageMode = props.getProperty("appstartpageurlmode", "default").toLowerCase(Locale.getDefault());
			if(startPageMode.equals("custom"))
			{
				startpage = props.getProperty("appstartpageurl", null);
				if (startpage != null)
				{
					log.info("Using debug configured start page url");
					if (startpage.endsWith("/"))
					{
						startpage = startpage.substring(0, startpage.length() - 1);
					}
					startpage = startpage + "/index.html";
				}
			}
		}
		else if (mode.equals("test"))
		{
			startpage = "https://start-qa.portal.example/";
			log.info("Using test start page url");
		}
		// Reached in prod and any other unrecognized mode, and in debug custom mode when
		// appstartpageurl is missing, all of which get the same default as debug.
		if(startpage == null)
			startpage = "https://start.portal.example/";
		session.setStartPageUrl(startpage);
		if(!mode.equals("prod"))
			log.info("Running application in {} mode", mode);
	}

	protected final void configureChromium()
	{
		// The Chromium directory is changed only when AppEnvironment supplies a path; otherwise
		// the library's current setting is logged.
		String jxPath = AppEnvironment.getInstance().getJxBrowserPath();
		if(jxPath != null)
			BrowserPreferences.setChromiumDir(jxPath);
		log.info("Loading Chromium from : " + BrowserPreferences.getChromiumDir());
		BrowserPreferences.setUserAgent(AppEnvironment.getInstance().getUserAgent());
		log.info("User agent set to " + AppEnvironment.getInstance().getUserAgent());
		// Renderer accessibility is forced on macOS only; overscroll history navigation is turned
		// off on every platform.
		if (isMac)
		{
			addChromiumSwitch("--force-renderer-accessibility");
		}
		addChromiumSwitch("--overscroll-history-navigation=0");
	}

	/**
	 * Returns an empty Properties when config.properties is absent from the app data directory,
	 * and whatever loaded before the error when reading fails; close errors are ignored.
	 */
	private static Properties readConfigFile()
	{
		Properties configProps = null;
		InputStream in = null;
		try
		{
			configProps = new Properties();
			File configFile = new File(AppEnvironment.getInstance().getAppDataDir(), "config.properties");
			if(configFile.exists())
			{
				in = new FileInputStream(configFile);
				configProps.load(in);
			}
		}
		catch (Exception y)
		{
			log.error("Unable to read config.properties file : {}", y.getMessage());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException y)
			{
			}
		}
		return configProps;
	}

	// try to connect to customer url, handle proxy settings
	public final boolean checkConnection(final String customerUrl, int timeoutMS)
	{
		boolean connected = false;
		try
		{
			Proxy proxy = NetworkUtils.getProxyForUrl(customerUrl);
			log.debug("Performing connection check against {}, using proxy {}", customerUrl, proxy);
			// Up to three fetches are made, stopping at the first 200 response; any other code
			// just leads to the next try.
			for (int i = 0; i < 3; i++)
			{
				CachedResponse resp;
				if(mode.equals("debug"))
				{
					// Debug mode uses the client's debug fetch; both variants use the proxy chosen
					// for this URL.
					resp = netConfig.getHttpClient().fetchDebug(new URL(customerUrl), proxy);
				}
				else
				{
					resp = netConfig.getHttpClient().fetch(new URL(customerUrl), proxy);
				}
				// A proxy that worked is handed to netConfig; a direct connection leaves netConfig
				// unchanged.
				if (resp.getResponseCode() == 200)
				{
					connected = true;
					// set proxy for netConfig, if we succeeded with a proxy
					if (!proxy.equals(Proxy.NO_PROXY))
						netConfig.applyProxy(proxy);
					break;
				}
			}
		}
		catch (MalformedURLException y)
		{
			// A malformed URL ends the check at once with false.
			log.error("Bad url given in connection check : {}", customerUrl);
		}
		return connected;
	}

	// zoom
	
	private void applyZoom()
	{
		// Example: zoomIndex 7 sets level 0.5.
		browser.setZoomLevel(zoomLevels[zoomIndex]);
	}

	/**
	 * resetZoom, zoomIn and zoomOut apply a level only when the index actually moves, so zoomIn at
	 * 15, zoomOut at 0 and reset at 6 do nothing.
	 */
	public final void resetZoom()
	{
		if(zoomIndex != 6)
		{
			zoomIndex = 6;
			applyZoom();
		}
	}

	/**
	 * From the default index 6, two calls reach index 8 and level 1.0.
	 */
	public final void zoomIn()
	{
		if(zoomIndex != 15)
		{
			zoomIndex++;
			applyZoom();
		}
	}

	public final void zoomOut()
	{
		if(zoomIndex != 0)
		{
			zoomIndex--;
			applyZoom();
		}
	}

	public final double getZoom()
	{
		return zoomLevels[zoomIndex];
	}
	
	public final void setAppActive(boolean active)
	{
		// Both branches queue the fullscreen change on the JavaFX thread, whichever thread calls
		// this.
		if(active)
		{
			Platform.runLater(new Runnable(){public void run(){
				AppContext.getInstance().mainWindow.enterFullscreen();}});
		}
		else
		{
			Platform.runLater(new Runnable(){public void run(){
				AppContext.getInstance().mainWindow.exitFullscreen();}});
		}
	}
	
	public final void focus()
	{
		// The main window and then the browser view get focus, on the JavaFX thread.
		Platform.runLater(new Runnable()
		{
			public void run()
			{
				AppContext.getInstance().mainWindow.focus();
				view.requestFocus();
			}
		});
	}

	private static void addChromiumSwitch(String switchName)
	{
		// Appends to the switches already registered and writes the whole list back as an array,
		// so earlier switches are kept.
		List<String> switchList = BrowserPreferences.getChromiumSwitches();
		switchList.add(switchName);
		String[] chromiumSwitches = new String[switchList.size()];
		switchList.toArray(chromiumSwitches);
		BrowserPreferences.setChromiumSwitches(chromiumSwitches);
	}
	
	public final void syncProtocol()
	{
		String customerUrl = session.getSavedCustomerUrl();
		String newUrl = null;
		if(customerUrl != null && netConfig.getLocalMode() && customerUrl.startsWith("https:"))
		{
			newUrl = customerUrl.replace("https:", "http:");
		}
		else if(customerUrl != null && (!netConfig.getLocalMode() && customerUrl.startsWith("http:")))
		{
			newUrl = customerUrl.replace("http:", "https:");
		}
		if (newUrl != null)
		{
			log.debug("Protocol mismatch between saved customer and current customer, updating saved customer");
			session.setSavedCustomerUrl(newUrl);
		}
	}
}
