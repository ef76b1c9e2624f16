/*
 * Wraps an embedded Chromium engine and its JavaFX BrowserView. initializeAsync reads a bundled
 * certificate and config.properties on a background thread, then on the JavaFX thread initBrowser
 * builds the engine and registers handlers for keys, wheel zoom, load events, plugins, crashes,
 * certificates and permissions. The mode field ("prod", "debug" or "test") is set by loadConfig
 * and decides which options, start page and certificate checks apply, so loadConfig must run
 * before initBrowser. Site choices go through the SiteLoader in settings and network checks
 * through the RequestDispatcher in host. Zoom is kept as an index into a fixed table of levels.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.input.MoveMouseWheelCallback;
import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.browser.event.RenderProcessTerminated;
import com.teamdev.jxbrowser.browser.event.TerminationStatus;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.net.MimeType;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.permission.PermissionType;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;
import com.teamdev.jxbrowser.plugin.callback.AllowPluginCallback;
import com.teamdev.jxbrowser.time.Timestamp;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.view.javafx.BrowserView;
import com.teamdev.jxbrowser.zoom.ZoomLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestNavBrowser {

	/**
	 * Loaded from the keystore in initializeAsync. If that fails it stays null, no certificate
	 * matches it, and the certificate callback falls back to the default check.
	 */
	Certificate selfSignedCert;

	
	 /**
	  * Null until initBrowser has run on the JavaFX thread.
	  */
	 public final BrowserView getBrowserView() {
 	    return view;
 	 }

 	 /**
 	  * Wraps the script with buildLockdownScript and runs it in the main frame, discarding the
 	  * result. If there is no main frame, nothing runs.
 	  */
 	 public final void executeJs(String js) {
 	    browser.mainFrame().ifPresent(frame -> {  
 	    	frame.executeJavaScript(RuntimeEnvironment.getInstance().buildLockdownScript(js));    
 	    });
 	 }

 	/**
 	 * Same flow as executeJs, but the script is wrapped with buildCloudClipboardScript.
 	 */
 	public final void executeJsWrapped(String js) {
	    browser.mainFrame().ifPresent(frame -> {  
	    	frame.executeJavaScript(RuntimeEnvironment.getInstance().buildCloudClipboardScript(js));    
	    });
	} 	 

 	
	 public final void clearCache() {
    	logger.info("Clearing browser cache");
    	// The flag is raised before the asynchronous clear starts, so isClearingCache reports true
    	// until the completion callback lowers it.
    	clearingCache = true;
	    try {
	    	engine.httpCache().clearDiskCache(
	    		   () -> {
	    			   clearingCache = false;
	    			   logger.info("Cache has been cleared");
	    			   });
	    } 
	    catch (Exception e) {
	    	// If starting the clear throws, the callback never runs, so the flag is lowered here
	    	// to keep pollers of isClearingCache from waiting forever.
	    	clearingCache = false;
	    }
	 }
	
	public final boolean isClearingCache() {
		return this.clearingCache;
	}

	/**
	 * Blocks the calling thread until the load finishes or the given number of seconds passes. The
	 * Long is unboxed, so it must not be null.
	 */
	public final void loadUrlWithTimeout(String url, Long seconds) {
		browser.navigation().loadUrlAndWait(url, Timestamp.fromSeconds(seconds));
	}

	public final void loadHtml(String Html) {
		browser.mainFrame().ifPresent(frame -> {  
	    	frame.loadHtml(Html);    
	    });
	}	
	
   public final void stopNavigation() {
    	browser.navigation().stop();
 	 } 	 
	 
   public final void setUrl(String url) {
	   settings.selectSite(url);   
   }
	 
   public final void reset() {
	   settings.clearSavedCustomer();
   }
	  
   /**
    * Called by initializeAsync right after initBrowser to show the start page.
    */
   public final void startSession() {
	   settings.showStartPage();
   }
 	 
   public final void setHost(RequestDispatcher dispatcher) {
	    host = dispatcher;
   }
     
   /**
    * Only outside debug mode, removes debug.log from the Chromium directory. Any failure is
    * swallowed, so this cleanup never stops the caller.
    */
   public final void deleteDebugLog() {
	 if (!this.mode.equals("debug")) {
	 	try {
	 		RuntimeEnvironment env = RuntimeEnvironment.getInstance();		
	 		File chromiumDebugLog;		
	 		if ( (chromiumDebugLog = new File(env.getJxBrowserPath() + File.separator + "debug.log" )).exists())
	 			chromiumDebugLog.delete();		
	 	}
	 	catch (Exception e) {}
	 }	   
   }
   
   public final String getMode() {
       return this.mode;
   }
   
	public final boolean isAnpdMode() {
		return this.anpdMode;
	}   
   
	public final boolean isCloseAppJsEnabled() {
		return closeAppJsEnabled;
	}	

	
	/**
	 * Polls the page until its native initialize call returns a number. Each try runs the script,
	 * and a non-null result counts as success. After a null result it pauses 500 ms, so 240 tries
	 * wait about two minutes before returning false.
	 */
	public final boolean validateEngine() {
		// The frame is fetched once. Each pass rechecks that it is still main, so a navigation
		// that replaced it ends polling early.
		Optional<Frame> ref = browser.mainFrame();
		int loopMax = 240;
		int i = 0;
		boolean result = false;
		Double validateResult = null;
		
		while (i < loopMax) {					
			if (!ref.isPresent() || !ref.get().isMain()) {
				logger.warn("Reference frame is no longer main, unable to validate engine");	
				break;
			}
			
			logger.debug("validating frame for {}, loading : {}", 
					ref.get().browser().url(), ref.get().browser().navigation().isLoading());
			
			// The script catches its own errors, so a missing window.TestEngine yields null
			// (meaning "not ready yet") instead of an exception.
			validateResult = (Double) ref.get().executeJavaScript("try{window.TestEngine._native.initialize()}" + "catch(e){}");
			i++;			

			if (validateResult == null) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ignored) {}
				continue;
			}
			else {
				logger.debug("Validated engine after {} tries", i);
				result = true;
				break;
			}		
		}
						
		logger.info("Result of validateEngineNative is : {}", result);
		return result;				
	}

    
	// for mac, cannot continue initialization if no accessibility control, init UI on main FX thread
	
   public final void initializeAsync() {

		// The keystore and config are read here, off the JavaFX thread. If canRunOnMac refuses,
		// the browser is never created and the window is never shown.
		Thread initTestNav = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// this is the self signed cert in our resources folder of JAR
					KeyStore keyStore = KeyStore.getInstance("JKS");
					InputStream ksStream = TestNavBrowser.this.getClass().getResourceAsStream("/META-INF/keystore.jks");
					keyStore.load(ksStream, "KEYSTORE_PASSWORD".toCharArray());
					// getCertificate returns null when the alias is absent, which leaves the
					// bundled-certificate check inert.
					selfSignedCert = keyStore.getCertificate("selfsigned");
				} catch (Exception e) {
					logger.error("Error when getting self signed cert", e);
				}

				// Must precede initBrowser, which reads mode and chromiumSwitches filled in here.
				loadConfig();

				if (canRunOnMac()) {

					Platform.runLater(new Runnable() {

						@Override
						public void run() {

							try {
								initBrowser();

							} catch (AppFailure e) {
								logger.error("JXBrowserException in start of TestNav : {}", e.getMessage());
							}

							// Runs even when initBrowser threw AppFailure, because the catch above
							// only logs.
							startSession();
							AppContext.getInstance().testNav.showWindow();
						}
					});
				}

			}
		});

		initTestNav.start();
	}
    
    
   /**
    * Always true off Mac. On Mac 10.14 or later it returns false and shows error dialog 5049 when
    * AppContext reports no support. For example, "10.14.6" gives o=10, m=14, so the check runs,
    * while "10.13.6" passes without it.
    */
   protected static boolean canRunOnMac() {	
		boolean allowRun = true;		
		
		if (RuntimeEnvironment.isMac()) {						
			int o = 0;
			int m = 0;			
			String ver = RuntimeEnvironment.getOsVersion();	
			String[] res = ver.split("\\.");	
							
			if (res.length > 0) o = Integer.parseInt(res[0]);
			if (res.length > 1) m = Integer.parseInt(res[1]);			
										
			if (o>10 || (o==10 && m>=14))  {															
				AppContext appContext = AppContext.getInstance();
				if (!appContext.isSupported()) {
					allowRun = false;
					PageLoader pgMsg = new PageLoader();
					pgMsg.showErrorDialog("5049", Messages.getMessage(Messages.MessageKey.macaccessbilityerror));
					logger.error("Cannot run app on this version of Mac with accessibility control granted"); // print to debug log
				}
			}
		}
			
		return allowRun;
	}   


   
   /**
    * True only on a Mac at 10.15.4 or later, false on any other OS. Missing parts count as 0. For
    * example, "10.15.3" fails, while "10.15.4", "10.16" and "11" (read as 11.0.0) pass.
    */
   public static boolean isMacVersionSupported() {	
		boolean isValid = false;

		if (RuntimeEnvironment.isMac()) {
			int o, m, p;
			o = m = p = 0;

			String ver = RuntimeEnvironment.getOsVersion();
			String[] res = ver.split("\\.");

			if (res.length > 0)
				o = Integer.parseInt(res[0]);
			if (res.length > 1)
				m = Integer.parseInt(res[1]);
			if (res.length > 2)
				p = Integer.parseInt(res[2]);

			// version must be at least 10.15.4
			if (o > 10 || (o == 10 && (m > 15 || (m == 15 && p >= 4))))
				isValid = true;
		}

		return isValid;
	}
	
	
	 /**
	  * Builds engine options, creates the engine, browser and view, then registers every handler.
	  * It reads mode and chromiumSwitches, so loadConfig must have run first.
	  */
	 protected final void initBrowser() throws AppFailure {
	    	 EngineOptions.Builder opts = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
		                .language(Language.ENGLISH_US);	    	 		                    

	    			String jxPath = RuntimeEnvironment.getInstance().getJxBrowserPath();	    		
		            // Without a configured path the option is left unset, so the library's default
		            // Chromium location applies.
		            if (jxPath != null) opts.chromiumDir(Paths.get(jxPath));
		            logger.info("Loading Chromium from : {}", jxPath);		            

		    // set user agent string		    
		            opts.userAgent(RuntimeEnvironment.getInstance().getUserAgent());
		    		logger.info("User agent set to {}", RuntimeEnvironment.getInstance().getUserAgent());		    		
            	
		    // enables accessibility api in chromium on mac
		            if (isMac) {
	            		opts.addSwitch("--force-renderer-accessibility");
		            }

		            // Turns off Chromium's overscroll gesture that navigates back and forward
		            // through history.
		            opts.addSwitch("--overscroll-history-navigation=0");
		            
		    // add configured extra chromium switches
		            for (Object f: chromiumSwitches) {
		            	// loadConfig has already normalised each entry to start with "--". The raw
		            	// List holds Strings, hence the cast.
		            	opts.addSwitch((String) f);
		            }    	 
            	
    		  if (mode.equals("debug")) {
    			  // Exposes DevTools on port 9222. The resulting URL is read near the end of this
    			  // method.
    			  opts.remoteDebuggingPort(9222);
    		  }
            	
                engine = Engine.newInstance(opts.build());                 
                browser = engine.newBrowser();  
                
                // Every new engine starts with an emptied disk cache. The clear is asynchronous
                // and its completion is only logged.
                engine.httpCache().clearDiskCache(
                   () -> {
                      logger.info("Cache has been cleared");
                });                         

                view = BrowserView.newInstance(browser);

                view.dragAndDrop().disable();
                
                // The command key is Cmd on Mac and Ctrl elsewhere. With it held, 0 resets zoom,
                // plus zooms in, minus zooms out, and Shift+Z clears the saved URL. The event
                // always proceeds, so the page still receives these keys.
                browser.set(PressKeyCallback.class, (params) -> {
                	
                	boolean commandKeyDown;
                
		            if (isMac)
		               commandKeyDown = params.event().keyModifiers().isMetaDown();             
		            else
		            	commandKeyDown = params.event().keyModifiers().isControlDown();		            
                   
		               
		            if (commandKeyDown) {
		            	if (params.event().keyCode().equals(KeyCode.KEY_CODE_0) || params.event().keyCode().equals(KeyCode.KEY_CODE_NUMPAD0)) {
		            		resetZoom();
		            	}		            
		            	else if (params.event().keyCode().equals(KeyCode.KEY_CODE_ADD) || params.event().keyCode().equals(KeyCode.KEY_CODE_OEM_PLUS)) {
		            		zoomIn();
		            	}
		            	else if (params.event().keyCode().equals(KeyCode.KEY_CODE_SUBTRACT) || params.event().keyCode().equals(KeyCode.KEY_CODE_OEM_MINUS)) {
		            		zoomOut();
		            	}
		            	else {
		            		if (params.event().keyModifiers().isShiftDown()) {
		            			if (params.event().keyCode().equals(KeyCode.KEY_CODE_Z)) { // reset saved urls
		            				settings.clearSavedUrl();
		            			}
		            		}
		            	}		            
		            }
		            return PressKeyCallback.Response.proceed();
				});           

                // With Cmd/Ctrl held, each wheel event zooms one step and the scroll is
                // suppressed, even when deltaY is 0 and no zoom happens. Without the key,
                // scrolling proceeds normally.
                browser.set(MoveMouseWheelCallback.class, (params) -> {
                	
                	boolean ctrlDown; 
                	
                	if (isMac)
		                ctrlDown = params.event().keyModifiers().isMetaDown();
		            else
		            	ctrlDown = params.event().keyModifiers().isControlDown();
                	
		            if (ctrlDown) {
		                if (params.event().deltaY() > 0) zoomIn();

		                if (params.event().deltaY() < 0) zoomOut();
		                
		                return MoveMouseWheelCallback.Response.suppress();
		               }   
		           
		               return MoveMouseWheelCallback.Response.proceed();
				});
                                                              
                browser.navigation().on(FrameLoadFinished.class, event -> {  
                	
                	try {
	                		
                	   // Only main-frame loads reapply the stored zoom index, focus the view and
                	   // start the splash. Exceptions are logged so they stay inside the listener.
                	   if (event.frame().isMain()) {		                		                	   				               	
	                      applyZoom(); 
	                      focusBrowser();
	                      event.url();
	                      settings.startSplash();
		                } 
                	}
                	catch (Exception ex) {
                		logger.error("FrameLoadFinished error", ex);
                	}	                	               	
                });

                // Each time the library asks for script injection, the JS bridge is injected
                // through JsBridgeDelegate and loading continues.
                browser.set(InjectJsCallback.class, params -> {
			       logger.info("handle InjectJsCallback");
			       JsBridgeDelegate.getInstance(browser).injectBridge();
			       return InjectJsCallback.Response.proceed();
			    });

                browser.navigation().on(FrameLoadFailed.class, event -> {                	
                	// Failures in subframes, or after the site URL was cleared, are ignored.
                	// Otherwise the connection error page is shown for the failed URL and the
                	// current site type.
                	if (event.frame().isMain() && !settings.isUrlCleared()) {
                		logger.error("Could not reach {} during load", event.url());
                		settings.showConnectionError(event.url(), settings.getSiteType());                	                	                
	                }
                });              
               

                // A plugin is allowed only if it declares one of the two PDF MIME types, and then
                // all its types are logged as enabled. Every other plugin is denied.
                engine.plugins().set(AllowPluginCallback.class, params -> {
                    
                    AllowPluginCallback.Response response = AllowPluginCallback.Response.deny();
                    
                    List<MimeType> pluginTypes = params.plugin().mimeTypes();
                    
                    if (pluginTypes.contains(MimeType.of("application/pdf")) || pluginTypes.contains(MimeType.of("application/x-google-chrome-pdf"))) {                        
                        for (MimeType m : pluginTypes) {
                            logger.info("enabling plugin with mime type : " + m.value());                          
                        }
                        response = AllowPluginCallback.Response.allow();
                    }
                    else {
                    	for (MimeType m : pluginTypes) {
                            logger.info("disabling plugin with mime type : " + m.value());
                        }
                    }                   
                    
                    return response;
                });
                
                
                // An engine crash shows error dialog 3115. Nothing here restarts the engine.
                engine.on(EngineCrashed.class, event -> {   
                     logger.info("EngineCrashed Event Fired, exitCode : {}", event.exitCode());
                     PageLoader pgMsg = new PageLoader();
                     pgMsg.showErrorDialog("3115", Messages.getMessage(Messages.MessageKey.restarttestnaverror));                     
                });  
                                
                                
                browser.on(RenderProcessTerminated.class, event -> {
                	logger.info("RenderProcessTerminated Event Fired, termination status : {}", event.status());                	
                    TerminationStatus status = event.status();
                    // Any end of the render process other than normal termination shows the same
                    // 3115 dialog.
                    if (!status.equals(TerminationStatus.NORMAL_TERMINATION)) {
                    	PageLoader pgMsg = new PageLoader();
                        pgMsg.showErrorDialog("3115", Messages.getMessage(Messages.MessageKey.restarttestnaverror));   
                    }                   
                });                                                
                                                                     
                engine.network().set(VerifyCertificateCallback.class, params -> {

					try {
						com.teamdev.jxbrowser.net.tls.Certificate cert = params.certificate();

						if (mode.equals("debug")) { // accept any certificate in debug mode
							return VerifyCertificateCallback.Response.valid();
						} 
						else {
							// check bundled self-signed cert
							if (selfSignedCert != null && cert.toX509Certificate().isPresent()
									&& cert.toX509Certificate().get().equals(selfSignedCert)) {
								return VerifyCertificateCallback.Response.valid();
							} 
							else {
								return VerifyCertificateCallback.Response.defaultAction();
							}
						}
					} catch (Exception e) {
						logger.error("Error validating cert", e);
					}

					return VerifyCertificateCallback.Response.defaultAction();
				});
                                                           
                engine.permissions().set(RequestPermissionCallback.class, (params, tell) -> {
                    PermissionType pt = params.permissionType();
                    // Microphone and camera requests are granted. Every other permission type is
                    // denied.
                    if (pt == PermissionType.AUDIO_CAPTURE || pt == PermissionType.VIDEO_CAPTURE) {
                        tell.grant();
                    } else {
                    	tell.deny();
                    }                
                });
             
	           		if (mode.equals("debug")) {    		  
	      		  		// remoteDebuggingUrl is present only because remoteDebuggingPort was set
	      		  		// above for debug mode.
	      		  		final String debugUrl = browser.devTools().remoteDebuggingUrl().get();
	      		  		logger.debug("Remote debugging url: " + debugUrl);
	      		  		if (copyDebugUrlToClipboard) {
	      		  		
	      		  		// Clipboard access is posted to the JavaFX thread.
	      		  		Platform.runLater(new Runnable() {

	      		  		     @Override
	      		  		     public void run() {
	      		  		    	 Clipboard clipboard = Clipboard.getSystemClipboard();
	      		  		         ClipboardContent content = new ClipboardContent();
	      		  		         content.putString(debugUrl);
	      		  		         clipboard.setContent(content);
	      		  		     }
	      		  		});       		 
	                  	}  		  
	           		}
	 }
	 
	 
	 /**
	  * Sets mode first, then in debug mode alone applies the optional flags, port blocking and
	  * extra switches. Next it picks the selected site, unless mode is test, and finally the
	  * default start page.
	  */
	 protected final void loadConfig() {
		 
		    // load configuration properly
		
		        Properties config = readConfigProperties();
		        
		        Properties prop = config;
		        
		        // A missing value means prod. Lowercasing makes "DEBUG" match "debug".
		        mode = config.getProperty("mode", "prod").toLowerCase(Locale.getDefault());
		        	    
		        if (mode.equals("debug")) {  // override any properties above with these
		        		
		        		String opt = prop.getProperty("debugurltoclipboard");        		
		        		if (opt != null && opt.equalsIgnoreCase("true")) {
		        			copyDebugUrlToClipboard = true;
		        		}
		        		
		        		opt = prop.getProperty("closeappjs");        		
		        		if (opt != null && opt.equalsIgnoreCase("true")) {
		        			closeAppJsEnabled = true;
		        		}
		        		
		        		opt = prop.getProperty("jxdebuglevel");
		        		if (opt != null) {
		        			logger.info("JX logging level set to {}", opt);
		        			LogConfig.setLogLevel(opt);
		        		}   
	        			
		        		if (prop.getProperty("enableconsolelog", "false").equals("true")) {
		        			LogConfig.addConsoleAppender();
		        		}
		        		
		        		// Deny specified ports here, that option should only be available in debug mode
		        		if (!prop.getProperty("blockports", "").isEmpty()) {
		        			logger.info("Port blocking enabled via configuration");
		        			
		        			// Each comma-separated entry gets its own PortBlocker thread, all
		        			// started from one outer thread so this method does not wait on them.
		        			final String[] ports = prop.getProperty("blockports").split(",");	        			

		        			Thread portDenyThread = new Thread(new Runnable() {

		        				@Override
		        				public void run() {
		        				        for(String port: ports) {
		        				        	Thread helperThread = new Thread(new PortBlocker(this, port));
		        				        	helperThread.start();  
		        				        } 
		        				}   				
		        			});
		        			
		        			portDenyThread.start();
		        		}		        		      		
		        		
		        		

		        		if (!prop.getProperty("chromiumswitches", "").isEmpty()) {			    			   				    				
		        			    String[] s = prop.getProperty("chromiumswitches").split(",");		        			    
		        			    for (String f: s) {
		        			    	
		        			       String opts;	
		        			    	
		        			       // Normalises to a double dash. For example, "disable-gpu" and
		        			       // "-disable-gpu" both become "--disable-gpu", and
		        			       // "--disable-gpu" is kept as is.
		        			       if (!f.startsWith("--")) {
		        			    	   if (f.startsWith("-"))
		        			           opts = "-" + f;
		        			    	   else
		        			    	   opts = "--" + f;
		        			       }
		        			       else
		        			    	   opts = f;   		                          
		                       		chromiumSwitches.add(opts);
		        			    }
		        		}		                    			
		        			    
		        			      		
		        		
			            if (prop.getProperty("anpd", "false").equals("true")) anpdMode = true;
			            if (prop.getProperty("resolvehostnames", "false").equals("true")) RuntimeEnvironment.setResolveHostnames(true);		            
			            // host must already be set through setHost when esslp is true.
			            if (prop.getProperty("esslp", "false").equals("true")) host.setHttpStarted(true);			
		        								        			
		        	} // end if mode == debug
			  
		        
    	    // Test mode skips site selection entirely. Otherwise an EMBEDDED_URL launch parameter
    	    // wins over config and the saved customer.
    	    if (!mode.equals("test")) {
    	    		    
    	    			String url = null;
    	    			if ((url = AppContext.getInstance().testNav.getLaunchParam("EMBEDDED_URL")) == null) {
		    			
	    	    			if (mode.equals("debug") ) {    	    				
		    					    if (prop.getProperty("tn8urlmode", "default").toLowerCase(Locale.getDefault()).equals("custom")) {	
		    					    	url = prop.getProperty("tn8url", null);	
		    					    	settings.setSelectedSite(url);		    					    	
		    					    	if (url != null) {    		    					    			    					    		
		    					    		logger.info("Using debug configured testnav url");
		    					    		url = url.endsWith("/") ? url.substring(0, url.length()-1) : url + "/client/index.html";	    							    					    		
		    					    	}
		    					    }
		    				        else 
		    				        	url = settings.loadSavedCustomer();						    	
	    	    			}
	    	    			else
	    	    				url = settings.loadSavedCustomer();
    	    			}	    						        
    	    		
    	               // Stores the final choice, which is null when nothing is launched,
    	               // configured or saved.
    	               settings.setSelectedSite(url);
   	    		}  	    			    		
   	   
    	   // set the customer start page
    	   String home = null;    	    			    
    	   
  		   if (mode.equals("debug")) { 
  			    home = "https://home.exam-client.example/";
  		    	if (prop.getProperty("appstartpageurlmode", "default").toLowerCase(Locale.getDefault()).equals("custom")) {	
  			        home = prop.getProperty("appstartpageurl", null);
  			        if (home != null) {
  			        	home = home.endsWith("/") ? home.substring(0, home.length()-1) : home;
  			        	home = home + "/index.html";
	  					logger.info("Using debug configured start page url");
		  			}
  		    	 }
  		   }
  		   else if (mode.equals("test")) {
  			    home = "https://test-home.exam-client.example/"; 
  			    logger.info("Using test start page url");
  		   }  			    				
  		
  		   // Covers prod mode, and debug mode set to custom without an appstartpageurl.
  		   if (home == null)
  			   home = "https://home.exam-client.example/";
  		   
		   settings.setDefaultSite(home);
    	    
    	   if (!mode.equals("prod"))
    		  logger.info("Running application in {} mode", mode);		        		  
	    }
	 	

	    /**
	     * Returns empty Properties when the file is missing or fails to load, so callers fall back
	     * to their defaults. The stream is closed in finally, and close errors are ignored.
	     */
	    private static Properties readConfigProperties() {
		
			Properties config = null;
			InputStream is = null;
			try {
				config = new Properties();
	
				File configFile = new File(RuntimeEnvironment.getInstance().getPearsonDir(),
						"config.properties");
	
				if (configFile.exists()) {
					is = new FileInputStream(configFile);
					config.load(is);
				}
			} catch (Exception ex) {
				logger.error("Unable to read config.properties file : {}", ex.getMessage());
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
				}
			}
	
			return config;
	    }
  
	    
	    /**
	     * Makes up to three GETs and returns true on the first 200. Debug mode ignores SSL errors.
	     * A malformed URL is logged and returns false.
	     */
	    public final boolean checkConnection(String pingUrl, int connectTimeoutMs) throws AppFailure {
	    	
	    	    boolean result = false;
	    	    
	    	 
		    	try {
		    		Proxy proxy = NetUtils.getProxyForUrl(pingUrl);
		    		
		    		logger.debug("Performing connection check against {}, using proxy {}", pingUrl, proxy); 		    		
		    		
		    		URL url = new URL(pingUrl);
		    		int tryCount = 0;
		    		CachedResource httpResult;
		    		boolean connectionFailed = false;
		    		
		    		while (tryCount < 3) {
		    			
			    			if (mode.equals("debug")) {
			    				httpResult = host.getHttpClient().getIgnoringSsl(url, proxy);
			    			}
			    			else {
			    				 httpResult = host.getHttpClient().get(url, proxy);
			    			}
			    			
			    			if (httpResult.getStatusCode() == 200) {
			    				result =  true; 
				    			connectionFailed = false;
				    			break;	
			    			} 
			    			else {
			    				tryCount++;
			    				connectionFailed = true;
			    			}
		    			}
		    		
			    		// A success through a real proxy applies that proxy to host. A success
			    		// with NO_PROXY changes nothing, and neither do three failures, since
			    		// connectionFailed is then true.
			    		if (!connectionFailed && !proxy.equals(Proxy.NO_PROXY)) { //don't bother setting if it doesn't resolve to a proxy, using DIRECT
		    				// proxy works, apply it
		    				host.applyProxy(proxy);
		    			}		    				    		
		    	}
				catch(MalformedURLException urle) {
					logger.error("Bad url given in connection check : {}", pingUrl);
				}		
	    	
		    return result;	    
	    }
	    
	
		/**
		 * Sixteen levels in ascending order. Index 6 is P_100 (the starting zoomIndex), 0 is the
		 * smallest and 15 the largest.
		 */
		public final static ZoomLevel[] zoomLevels = {ZoomLevel.P_25,  ZoomLevel.P_33, ZoomLevel.P_50, ZoomLevel.P_67, ZoomLevel.P_75, ZoomLevel.P_90, ZoomLevel.P_100, ZoomLevel.P_110, ZoomLevel.P_125, ZoomLevel.P_150, ZoomLevel.P_175, ZoomLevel.P_200, ZoomLevel.P_250, ZoomLevel.P_300, ZoomLevel.P_400, ZoomLevel.P_500};
		/**
		 * Parallel to zoomLevels, one factor per level, with 0 at the P_100 index. It is read only
		 * through getZoomFactor.
		 */
		private static double[] zoomFactors = {-10, -6, -3.75, -2.5, -1.75, -0.7, 0, .5, 1D, 2.3, 3D, 3.8, 5D, 6.1, 7.65, 9D};	    
	
		private void applyZoom() {		
			browser.zoom().level(zoomLevels[zoomIndex]);
		}
		
		public final void resetZoom() {
			// Index 6 is P_100, so nothing is reapplied when already there.
			if (zoomIndex != 6) {   
			   zoomIndex = 6;
			   applyZoom();
		   }
		}
		
		public final void zoomIn() {
			// 15 is the last index. For example, index 14 steps to 15, and further calls do
			// nothing.
			if (zoomIndex != 15) {  
			   zoomIndex++;
			   applyZoom();
		   }		
		}
		
		public final void zoomOut() {
			// Stops at index 0, the smallest level.
			if (zoomIndex != 0) {  
			   zoomIndex--;
			   applyZoom();
		   }
		}
		
		// Zooms to the largest step not above the value, or to the smallest step.
		public final double zoomTo(double zoomValue) {
			// Starting at 0 gives the smallest level when zoomValue is below them all. Because the
			// table ascends, the last match is the largest level not above the value. The level
			// actually applied is returned.
			zoomIndex = 0;
			for (int i = 0; i < zoomLevels.length; i++) {
				if (zoomLevels[i].value() <= zoomValue) zoomIndex = i;
			}
			applyZoom();
			return getZoomValue();
		}

		public final double getZoomValue() {
			return zoomLevels[zoomIndex].value();
		}
		
		public final double getZoomFactor() {
			return zoomFactors[zoomIndex];
		}

		/**
		 * Both branches post to the JavaFX thread: true enters full screen and false leaves it.
		 */
		public final void setWindowMode(boolean enabled) {
			if (enabled) {
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						AppContext.getInstance().testNav.enterFullScreen();
					}
				});
				return;
			}
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					AppContext.getInstance().testNav.exitFullScreen();
				}
			});
		}

		public final void focusBrowser() {
			// Runs on the JavaFX thread and focuses the window before the view inside it.
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					logger.info("requesting focus");
					AppContext.getInstance().testNav.requestFocus();
					view.requestFocus();
				}
			});
		}

		// align the saved customer url's protocol with the current http/https setting
		public final void syncSavedCustomerProtocol() {
			String savedUrl = settings.loadSavedCustomer();
			String updatedUrl = null;
			if (savedUrl != null && host.isTestActive() && savedUrl.startsWith("https:")) {
				updatedUrl = savedUrl.replace("https:", "http:");
			}
			else if (savedUrl != null && !host.isTestActive() && savedUrl.startsWith("http:")) {
				updatedUrl = savedUrl.replace("http:", "https:");
			}
			if (updatedUrl != null) {
				logger.debug("Protocol mismatch between saved customer and current customer, updating saved customer");
				settings.saveSelectedCustomer(updatedUrl);
			}
		}

	/**
	 * Set once in the static block below and used to choose Cmd or Ctrl and the accessibility
	 * switch.
	 */
	private static final boolean isMac;
	private Engine engine;   
	private Browser browser; 	
	/**
	 * Created with this instance during field initialisation, before any method can use it.
	 */
	private SiteLoader settings = new SiteLoader(this);
	private RequestDispatcher host;
	
	private BrowserView view;
    
    /**
     * Filled by loadConfig in debug mode and read by initBrowser.
     */
    private List chromiumSwitches = new ArrayList();

    /**
     * Index into zoomLevels and zoomFactors. It starts at 6, which is P_100.
     */
    private int zoomIndex = 6;

    private String mode = "prod"; // test, debug or prod mode
        
    private boolean copyDebugUrlToClipboard = false;

    private boolean anpdMode = false;

    private boolean closeAppJsEnabled = false;

    private boolean clearingCache = false;

    static final Logger logger = LoggerFactory.getLogger(TestNavBrowser.class);
		
	static { 
		   String os = System.getProperty("os.name");		
		   // True when os.name contains "mac" in any case, for example "Mac OS X".
		   isMac = os.toLowerCase().contains("mac");
	   }
}
