package com.melvivik.testnav;

import com.google.gson.Gson;
import com.melvivik.testnav.natives.NativeWindowLock;
import com.teamdev.jxbrowser.chromium.javafx.BrowserView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This AppController will bind the UI elements to app code
 */

public class AppController {
	/**
	 * Singleton that wires caches, servers and the browser together, and drives the screen lock
	 * for each OS.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AppController.class);
	private static final Integer httpPort = 9004;		// Default http port
	private static final Integer httpsPort = 9444;		// Default https port
	private static AppController instance = new AppController();
	/**
	 * The disk store is effectively unbounded, while memory is capped at 128 MiB (134,217,728
	 * bytes).
	 */
	private Integer maxStoreSize = Integer.MAX_VALUE; // maximum sized used for disk store
	private Integer maxMemorySize = 1024 * 1024 * 128; // maximum sized used for memory

	private BrowserManager browserManager; // the browser manager
	private NativeWindowLock session;
	private RequestDispatcher context; // the context object

	public TestNav testNav; // the view

	/**
	 * Set only once the lock window is in place. While false, evaluate() drops scripts and
	 * refresh() does nothing.
	 */
	private boolean unlocked = false;

	private AppController() {
	}

	public static AppController getInstance() {
		return instance;
	}

	// add everything else related to cache and server
	public void init(TestNav view) {
		this.testNav = view;
		File cacheLocation;
		// If the cache directory cannot be resolved or created, the cache falls back to the base
		// directory.
		try {
			String cachePath = AppEnvironment.getInstance().getCacheDirPath();
			cacheLocation = new File(cachePath);
			cacheLocation.mkdirs();
		} catch (Exception e) {
			cacheLocation = AppEnvironment.getInstance().getVendorDir();
		}
		DiskCache diskCache = new DiskCache(cacheLocation, maxStoreSize); // create a new disk cache with given path
																				// and size
		MemoryCache memoryCache = new MemoryCache(maxMemorySize); // create a new memory cache with given size
		// The disk and memory caches are combined into one tiered cache, which the fetcher and the
		// dispatcher both share.
		TieredCache finalCache = new TieredCache(diskCache, memoryCache); // create a new tiered cache with the
																			// previous two

		OkHttpFetcher go = new OkHttpFetcher(finalCache); // create new fetcher with generated cache
		KeyedCryptor crypto = new KeyedCryptor();
		MessageDispatcher callback = new MessageDispatcher();
		SrfServiceImpl store = new SrfServiceImpl();
		HttpServerManager manager = new HttpServerManager(httpsPort, "/META-INF/keystore.jks", "localhost");
		RequestProcessor browserCallback = new RequestProcessor();
		ServerConfig passList = new ServerConfig();
		passList.setBaseUrl("");

		// create the dispatcher from the parts above
		context = CommandDispatcher.create(finalCache, crypto, store, go, manager, callback, browserCallback, passList,
				2, 2);
	}

	/**
	 * Returns null until init() has run.
	 */
	public RequestDispatcher getContext() {
		return context;
	}

	/**
	 * Must follow init(), because the browser manager is handed the context that init() builds.
	 */
	public void start2() {
		this.session = new NativeWindowLock();
		this.browserManager = new BrowserManager(); // create a new new browser manager
		browserManager.setNetConfig(context); // start the engine
		try {
			this.browserManager.start3(); // start the window with the engine
		} catch (RuntimeException e) {
			logger.error("JXBrowserException in start of TestNav : {}", e.getMessage());
		}
	}

	public BrowserView getView() {
		return this.browserManager.getBrowserView(); // get the view
	}

	public void evaluate(String script) {
		if (unlocked) {
			browserManager.executeScript(script);
		}
	}

	public void stop() {
		// Any Throwable is swallowed so that shutdown can go on.
		try {
			browserManager.stop();
		} catch (Throwable e) {
		} // gracefully stop the browser
	}

	/**
	 * Each OS locks differently. Linux and Mac set unlocked from a background thread, so lock()
	 * returns before it is true.
	 */
	public void lock() throws JxBrowserException {
		if (AppEnvironment.isLinux()) {
			unlocked = false;
			session.lock();
			browserManager.setSecurity(true);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						// On Linux, scripts stay blocked for a fixed 3 s after the lock window
						// opens.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						logger.error("Thread interrupted in lock : {}", e.getMessage());
					}
					unlocked = true;
				}
			});
			t.start();
		} else {
			if (AppEnvironment.isMac()) {
				unlocked = false;
				try {
					session.loadNative();
				} catch (RuntimeException m) {
					throw m;
				}
				browserManager.setSecurity(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						int attempt = 1;
						try {
							// wait up to about 45 seconds for the window to cover the screen
							while (!testNav.isFullScreen() && attempt <= 450) {
								try {
									attempt += 1;
									Thread.sleep(100);
								} catch (InterruptedException e) {
									logger.error("InterruptedException in lock : {}", e.getMessage());
								}
							}
							Thread.sleep(2000);
							session.lock();
						} catch (RuntimeException e) {
							logger.error("JXBrowserException in lock : {}", e.getMessage());
						} catch (InterruptedException e) {
							logger.error("InterruptedException during lock : {}", e.getMessage());
						}
						// This is reached even when opening the window failed, so unlocked becomes
						// true either way.
						unlocked = true;
					}
				});
				t.start();
			} else {
				browserManager.setSecurity(true);
				try {
					session.lock();
					unlocked = true;
				} catch (RuntimeException exc) {
					// If the window fails to open, security is rolled back so the browser is not
					// left secured without a lock.
					browserManager.setSecurity(false);
					throw exc;
				}
			}
		}
	}

	/**
	 * Returns true only on the synchronous path. On Linux it returns false at once, and the result
	 * is sent later through the dispatcher under requestId.
	 */
	public boolean releaseLock(int requestId) {
		if (AppEnvironment.isLinux()) {
			browserManager.setSecurity(false);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(3000);
						session.unlock();
						((MessageDispatcher) AppController.getInstance().getContext().getListener())
								.onResponse(new AgentResult(true, Integer.valueOf(requestId),
										"{\"success\":\"yes\",\"lock\":0}"));
					} catch (InterruptedException e) {
						logger.error("Thread interrupted in lock : {}", e.getMessage());
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					// This runs even if closing failed, so scripts are allowed again afterward.
					unlocked = true;
				}
			});
			t.start();
		} else {
			session.unlock();
			browserManager.setSecurity(false);
			return true;
		}
		return false;
	}

	public void refresh() throws JxBrowserException {
		if (unlocked) {
			session.releaseOnLinux();
		}
	}

	public void initParams(Object[] blacklist) throws JxBrowserException {
		session.loadNative();
		session.setProcessNames((String[]) blacklist);
	}

	public int getBlacklistIndex() throws JxBrowserException {
		return session.getMatchBitmask();
	}

	public boolean checkParams(String[] whitelist) throws JxBrowserException {
		session.loadNative();
		return session.tryLockMatching(whitelist);
	}

	public String getSessionId() {
		return session.getNativeStatus();
	}

	public boolean isReady() {
		return session.isUnlocked();
	}

	public void reset() {
		session.releaseOnLinux();
		unlocked = false;
	}

	public String getUrls() {
		// Starts the server on first use. Its servers answer every host, so debug mode opens nothing more.
		if (!context.getEnvironment().isTestingMode()) {
			context.getEnvironment().isLockdownEnabled();
		}
		Gson gson = new Gson();
		Map<String, String> localBaseUrls = new HashMap<>();
		localBaseUrls.put("localUrl", this.context.getBaseUrl());
		localBaseUrls.put("secureLocalUrl", this.context.getSecureBaseUrl());
		String jsonLocalUrls = gson.toJson(localBaseUrls);
		return jsonLocalUrls;

	}

	public void setUrl(String url) {
		this.browserManager.saveUrl(url);

	}

	public void reloadBrowser() {

		this.browserManager.deleteDebugLog();
	}

	public void shutdownAsync() {

		// syncProtocol runs off the caller's thread, and nothing waits for it to finish.
		Thread t = new Thread(new Runnable() {
			public void run() {
				browserManager.syncProtocol();
			}
		});
		t.start();
	}
}
