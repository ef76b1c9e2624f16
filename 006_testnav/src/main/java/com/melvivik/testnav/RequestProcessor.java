/*
 * Carries out the commands built by RequestDispatcher and reaches every collaborator back through
 * that dispatcher, so setBridge must run before any other method. Each fetch first matches the
 * incoming URL to a UrlRoute and moves its path and query onto the route's base URL. When the
 * route has a non-empty label, the shared cipher encrypts the POST body and decrypts a successful
 * reply with that label. getContentItem retries non-200 replies and records finished URLs in
 * loadedPaths, which keeps a .par file from being processed twice until the whitelist is replaced
 * or the session is reset. Handlers report their outcome through the AgentResult they build.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives agent requests and processes them
 */
public class RequestProcessor 
{
	private static final Logger log = LoggerFactory.getLogger(RequestProcessor.class);

	private RequestDispatcher bridge;

	/**
	 * Extra attempts allowed after a non-200 reply: calls run with counts 2, 1 and 0, so there are
	 * at most three requests per item.
	 */
	private int retryLimit = 2;

	/**
	 * Item URLs already fetched successfully. It is backed by a ConcurrentHashMap, so concurrent
	 * fetches can share it.
	 */
	private Set loadedPaths;

	public RequestProcessor()
	{
		loadedPaths = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	}

	/**
	 * Setter for the bridge class (provides access to the system code)
	 * @param bridge Bridge
	 */
	public final void setBridge(RequestDispatcher bridge)
	{
		this.bridge = bridge;
	}


	/**
	 * Fetches through the route with retries and returns the body as UTF-8 text, with headers
	 * keyed by the URL as requested. The result flag is set only on status 200. Any exception,
	 * such as a malformed URL, is logged, and the result is returned as built so far.
	 */
	public final AgentResult getFromServer(AgentCommand agentMessage)
	{
		log.debug("Inside getFromServer");

		AgentResult result = new AgentResult();
		String contentUrl = (String)agentMessage.getParams().get("url");

		URL url;
		UrlRoute urlRoute;
		CachedResource urlRet;
		String content;

		try 
		{
			result.setCallbackId(agentMessage.getCallbackId());
			urlRoute = bridge.getWhitelistConfig().findRoute(contentUrl);
			url = new URL(contentUrl);
			urlRet = this.getContentItem(new URL(urlRoute.getRouteBaseUrl() + url.getFile()).toString(), urlRoute, retryLimit);

			// A null body becomes an empty string, so the message is never null here.
			content = new String((urlRet.getData() == null ? "".getBytes() : urlRet.getData()), "UTF-8");

			// Re-map the ItemFlavor config depending on whether the test is active
			if (agentMessage.getType() != null && agentMessage.getType().equals("getItemFlavor"))
			{
				if (bridge.isTestActive() && !bridge.isSecureMode())
				{
					// replaceAll treats its first argument as a regular expression, so the locale
					// value is matched as a pattern rather than as literal text.
					content = content.replaceAll(bridge.getEnvironment().getLocale(), bridge.getEnvironment().getServerName());
				}
				else if (!bridge.isTestActive() && !bridge.isReadOnlyMode())
				{
					content = content.replaceAll(bridge.getEnvironment().getVersionString(), bridge.getEnvironment().getServerUrl());
				}
			}

			result.setMessage(content);
			result.putResultHeaders(contentUrl, urlRet.getHeaders());

			if (urlRet.getStatusCode() == 200) 
			{
				result.setResult(true);
			}

		} 
		catch (Exception e) 
		{
			log.error("Error in getFromServer", e);
		}

		return result;
	}

	
	/**
	 * Posts the UTF-8 body to the rewritten URL using the system proxy, with no retries. The body
	 * is encrypted first if the route has a label, and a 200 reply is decrypted with the same
	 * label.
	 */
	public final AgentResult postToServer(AgentCommand agentMessage)
	{
		log.debug("Inside postToServer");

		AgentResult result = new AgentResult();

		String contentUrl = (String)agentMessage.getParams().get("url");
		String data = (String)agentMessage.getParams().get("postBody");

		URL url;
		UrlRoute urlRoute;
		CachedResource urlRet;

		try 
		{
			result.setCallbackId(agentMessage.getCallbackId());

			// A null postBody throws here, and the catch returns the result with only its callback
			// id set.
			byte[] requestBodyBytes = data.getBytes("UTF-8");
			urlRoute = bridge.getWhitelistConfig().findRoute(contentUrl);
			if (!urlRoute.getLabel().equals(""))
				requestBodyBytes = bridge.getCipher().encrypt(requestBodyBytes, urlRoute.getLabel());
			url = new URL(contentUrl);

			urlRet = (bridge.isHttpStarted() ? bridge.getHttpClient().postIgnoringSsl(new URL(urlRoute.getRouteBaseUrl() + url.getFile()), bridge.getWhitelistConfig().getSystemProxy(), requestBodyBytes) : bridge.getHttpClient().post(new URL(urlRoute.getRouteBaseUrl() + url.getFile()), bridge.getWhitelistConfig().getSystemProxy(), requestBodyBytes));
			result.putResultHeaders(contentUrl, urlRet.getHeaders());

			if (!urlRoute.getLabel().equals("") && urlRet.getStatusCode() == 200) 
			{
				urlRet.load(bridge.getCipher(), urlRoute.getLabel());
			}

			// The body is read after any decryption, so labelled routes yield plaintext. A null
			// body throws and is logged.
			result.setMessage(new String(urlRet.getData(), "UTF-8"));
			if (urlRet.getStatusCode() == 200) 
			{
				result.setResult(true);

				// Leaving or submitting a test wipes the session, but only after a successful
				// post.
				if (agentMessage.getType() != null && (agentMessage.getType().equals("exitTest") || agentMessage.getType().equals("submitTest"))) 
				{
					bridge.resetSession();
				}
			}
		} 
		catch (Exception e) 
		{
			log.error("Error in postToServer", e);
		}

		return result;
	}
	

	/**
	 * Returns null for an item whose command type is already completed, which processPreloadBatch
	 * treats as a skip. Otherwise the item is fetched and its command type either marks it done on
	 * 200 or fails it with the response body as the message.
	 */
	public final AgentResult processPreloadItem(AgentEnvelope item)
	{
		AgentResult result = new AgentResult();

		if (item.getCommandType().isCompleted()) 
		{
			return null;
		}

		CachedResource cachedResult;
		URL url = null;
		try 
		{
			url = new URL(item.getAgentId());

			// The path of the item id is put onto the secure or plain base URL according to
			// testActive. This rebuilt URL is used only to choose the route.
			if (bridge.isTestActive()) 
			{
				url = new URL(bridge.getSecureBaseUrl() + url.getPath());
			} 
			else 
			{
				url = new URL(bridge.getBaseUrl() + url.getPath());
			}
		} 
		catch (MalformedURLException e) 
		{
			// url is still null only when the item id itself was malformed, hence the Invalid
			// placeholder.
			log.error("Invalid url in processPreloadItem.  Provided : {}, constructed : {}, error : {}", item.getAgentId(), (bridge.isTestActive() ? bridge.getSecureBaseUrl() : bridge.getBaseUrl()) + (url == null ? "Invalid" : url.getPath()), e.getMessage());
			return item.getCommandType().fail(item, "Invalid url : " + item.getAgentId());
		}

		UrlRoute urlRoute = bridge.getWhitelistConfig().findRoute(url.toString());

		cachedResult = this.getContentItem(item.getAgentId(), urlRoute, retryLimit);
		// The item's data is replaced with the response headers whatever the status.
		item.setData(cachedResult.getHeaders());

		if (cachedResult.getStatusCode() == 200) 
		{
			result = item.getCommandType().markItemDone(item);
		} 
		else 
		{
			String message = null;
			try         
			{
				// A null body makes this throw, and the message falls back to General error.
				message = new String(cachedResult.getData(), "UTF-8");
			} 
			catch (Exception e) 
			{
				message = "General error";
			}
			result = item.getCommandType().fail(item, message);
		}

		return result;
	}

	
	/**
	 * Fetches with the current proxy, unwraps a 200 reply once and handles .par files. A non-200
	 * reply recurses with retryCount - 1 until the count reaches zero, immediately and without
	 * delay. A malformed URL sets status 400 and any other exception sets 500, both on the result
	 * object assigned most recently.
	 */
	public final CachedResource getContentItem(String itemUrl, UrlRoute urlRoute, int retryCount) 
	{
		URL url;
		CachedResource urlRet = new CachedResource();

		try 
		{
			if (bridge.isHttpStarted()) 
			{
				url = new URL(itemUrl);
				urlRet = bridge.getHttpClient().getIgnoringSsl(url, bridge.getWhitelistConfig().getProxy());
			} 
			else 
			{
				urlRet = bridge.getHttpClient().get(new URL(itemUrl), bridge.getWhitelistConfig().getProxy());
			}

			if (urlRet.getStatusCode() == 200) 
			{
				// Only try to load the item if it is not loaded already 
				if (!urlRet.isLoaded()) 
				{
					// A labelled route means encrypted content, which is decrypted and stored in
					// the preload cache under its source URL. Unlabelled content is only marked
					// loaded and is not cached.
					if (!urlRoute.getLabel().equals("")) 
					{
						urlRet.load(bridge.getCipher(), urlRoute.getLabel());
						bridge.getCache().put(urlRet.getResultSourceUrl(), urlRet);
					} 
					else 
					{
						urlRet.markLoaded(true);
					}
				}

				// Check for parfile
				if (itemUrl.endsWith(".par"))
				{
					boolean loaded = false;
					if (!loadedPaths.contains(itemUrl))
					{
						loaded = urlRet.processParFile(bridge);
					}
					else
					{
						loaded = true; // already loaded
					}

					if (loaded)
					{
						loadedPaths.add(itemUrl);
					}
					else
					{
						// issue loading the file from the server
						urlRet.setStatusCode(500);
					}
				}
				else // add the item to the loaded list
				{
					loadedPaths.add(itemUrl);
				}
			} 
			else 
			{
				if (retryCount > 0) 
				{
					log.debug("Inside getContentItem, retries left : {}", (retryCount - 1));
					// The result of the last attempt is what is returned to the caller.
					urlRet = getContentItem(itemUrl, urlRoute, retryCount - 1);
				} 
				else 
				{
					String message;
					try 
					{
						message = new String(urlRet.getData(), "UTF-8");
					} 
					catch (UnsupportedEncodingException e) 
					{
						message = "Unknown";
					}
					log.error("Ran out of retries in getContentItem : {}.  HTTP code on last try : {}, HTTP response on last try : {}", itemUrl, urlRet.getStatusCode(), message);
				}
			}

		} 
		catch (MalformedURLException e) 
		{
			urlRet.setStatusCode(400);
			log.error("Invalid url in getContentItem : {}", e.getMessage());
		} 
		catch (Exception e) 
		{
			urlRet.setStatusCode(500);
			log.error("General error in getContentItem : {}", e.getMessage());
		}

		return urlRet;
	}
	
	
	/**
	 * Config, cache and loaded paths are cleared before parsing, so a parse error leaves an empty
	 * table and a false result. Each entry needs string urlKey and remoteUrl fields. A JSON null
	 * base64Key becomes an empty label, meaning no encryption, while a missing base64Key field
	 * throws and fails the whole call.
	 */
	public final AgentResult setWhiteList(AgentCommand agentMessage)
	{
		log.debug("Inside setWhiteList");

		AgentResult result = new AgentResult();
		ServerConfig whitelistConfig = bridge.getWhitelistConfig();
		Gson gson = new Gson(); 

		try 
		{
			whitelistConfig.reset();
			bridge.getCache().clear();
			this.clearLoadedPaths();

			JsonArray list = new JsonParser().parse((String)agentMessage.getParams().get("whiteListJson")).getAsJsonArray();

			for (int i = 0; i < list.size(); i++)
			{
				JsonObject oneJSon = gson.fromJson(list.get(i), JsonObject.class);

				String urlKey = oneJSon.get("urlKey").getAsString();
				// contains compares literal text, not a pattern. Only a urlKey holding exactly
				// this character sequence affects testActive, and if several do, the last one
				// wins.
				if (urlKey.contains("/test/)(.*)/testdef"))
				{
					// the test definition key decides whether the test is active
					if (urlKey.toLowerCase().contains("https:"))
						bridge.setTestActive(false);
					else
						bridge.setTestActive(true);
				}

				String remoteUrl = oneJSon.get("remoteUrl").getAsString();
				String base64Key = (oneJSon.get("base64Key").isJsonNull() ? "" : oneJSon.get("base64Key").getAsString());
				whitelistConfig.addRoute(urlKey, remoteUrl, base64Key);
				log.debug("Added whitelist entry for {} with remote url {}, base64key was {}", urlKey, remoteUrl, (base64Key.equals("null") ? "not set" : "set"));
			}

			if (!bridge.isHttpServerRunning()) // If the http server is not started, set up the HTTP server
			{
				log.debug("Inside setWhiteList, http server being started");
				bridge.startHttpServer();
			}		  

			result.setResult(true);
			result.setMessage("Successfully set the whitelist");
		} 
		catch (Exception e) 
		{			
			result.setResult(false);
			result.setMessage("General Error");
			log.error("General error in setWhiteList : {}", e.getMessage());
		}

		return result;
	}
	
	
	/**
	 * An ErrorCodeException is logged with its code and reported as failure. Any other exception
	 * propagates to the caller.
	 */
	public final AgentResult saveSRFFile(AgentCommand agentMessage)
	{
		log.debug("Inside saveSRFFile");

		AgentResult result = new AgentResult();
		boolean success = false;

		String fileName = (String)agentMessage.getParams().get("fileName");
		String base64Key = (String)agentMessage.getParams().get("base64Key");
		String fileContents = (String)agentMessage.getParams().get("fileContents");

		try 
		{
			success = bridge.getResponseFiles().startSession(fileName, base64Key, fileContents, bridge.getCipher());
		} 
		catch (ErrorCodeException y) 
		{
			log.error("Unable to save SRF file. Code : {}", y.getCode());
		}

		if (success) 
		{
			result.setResult(true);
			result.setMessage("Successfully saved response file");
		} 
		else 
		{
			result.setResult(false);
			result.setMessage("Failed to save response file");
		}

		return result;
	}
	
	
	/**
	 * A null load result or an ErrorCodeException gives a false result. On success, version "1"
	 * (also the default when version is absent) returns just the SRF contents, and any other
	 * version returns the Gson JSON of the whole SrfResult.
	 */
	public final AgentResult loadSRFFile(AgentCommand agentMessage)
	{
		log.debug("Inside loadSRFFile");

		AgentResult result = new AgentResult();

		SrfResult contents = null;
		String json = null;

		String fileName = (String)agentMessage.getParams().get("fileName");
		String base64Key = (String)agentMessage.getParams().get("base64Key");
		String version = (String)agentMessage.getParams().get("version"); 
		if (version == null)
		{
			version = "1"; // fall back to the default version
		}

		try
		{
			contents = bridge.getResponseFiles().loadSession(fileName, base64Key, bridge.getCipher());
			if (contents != null)
			{
				json = new Gson().toJson(contents);				
			}
		} 
		catch (ErrorCodeException y)     
		{
			log.error("Unable to load SRF file. Code : {}", y.getCode());
		}

		if (json != null)
		{
			result.setResult(true);

			if (version.equals("1")) 
			{
				result.setMessage(contents.getSrfContents());
			} 
			else 
			{ 
				// Send the json back
				result.setMessage(json);
			}
		} 
		else 
		{
			result.setResult(false);
			result.setMessage("Unable to load SRF file");
		}

		return result;
	}
	
	
	/**
	 * Reports success whenever the repository call returns, and an exception from that call
	 * propagates to the caller.
	 */
	public final AgentResult deleteSRFFile(AgentCommand agentMessage)
	{
		log.debug("Inside deleteSRFFile");

		AgentResult result = new AgentResult();
		String fileName = (String)agentMessage.getParams().get("fileName");
		bridge.getResponseFiles().checkCustomer(fileName);

		result.setResult(true);
		result.setMessage("Successfully deleted response file");

		return result;
	}


	/**
	 * Static, so it needs no bridge.
	 */
	public static void logDebug(AgentCommand agentMessage)
	{
		String logMessage = (String)agentMessage.getParams().get("logMessage");
		log.debug(logMessage);
	}


	/**
	 * Two empty strings clear the override proxy. Otherwise the test URL must parse and the
	 * address becomes a Proxy, which is kept only if a HEAD request through it returns 200. A
	 * NO_PROXY result skips the test and counts as failure, which also clears any override. A null
	 * testUrl or proxyAddress ends as General error.
	 */
	public final AgentResult setProxy(AgentCommand agentMessage)
	{
		log.debug("Inside setProxy");

		AgentResult result = new AgentResult();

		String testUrl = (String)agentMessage.getParams().get("testUrl");
		String proxyAddress = (String)agentMessage.getParams().get("proxyAddress");
		String proxyTestIgnoreSSLErrors = (String)agentMessage.getParams().get("proxyTestIgnoreSSLErrors");

		URL url;

		Proxy proxy;
		boolean testResult;

		try 
		{
			// Check for clearing the proxy address
			if (testUrl.equals("") && proxyAddress.equals("")) 
			{
				bridge.getWhitelistConfig().setOverrideProxy(null);
				result.setResult(true);
				result.setMessage("Cleared proxy address");
				log.info("Cleared proxy address");
			} 
			else // New proxy address given
			{
				url = new URL(testUrl); // throws exception if invalid url

				proxy = NetUtils.parseProxy(proxyAddress);
				testResult = false;

				if (!proxy.equals(Proxy.NO_PROXY)) 
				{
					testResult = testProxy(url, proxy, proxyTestIgnoreSSLErrors);
				}

				if (testResult) 
				{
					bridge.getWhitelistConfig().setOverrideProxy(proxy);
					result.setResult(true);
					result.setMessage("Successfully set proxy");
					log.info("Successfully set proxy address to {}", proxyAddress);
				} 
				else         
				{
					result.setResult(false);
					bridge.getWhitelistConfig().setOverrideProxy(null);
					result.setMessage("Failed to set proxy, defaulting to no proxy");
					log.error("Failed to set proxy");
				}
			}
		} 
		catch (MalformedURLException e) 
		{
			result.setResult(false);
			result.setMessage("Invalid test URL provided : " + testUrl);
			log.error("Invalid test URL provided in setProxy : {}, message : {}", testUrl, e.getMessage());
		} 
		catch (Exception e) 
		{
			result.setResult(false);
			result.setMessage("General error");
			log.error("General error in setProxy : {}", e.getMessage());
		}

		return result;
	}
	
	
	/**
	 * Only a 200 reply to HEAD counts as success. The flag is compared with "true"
	 * case-insensitively, and any exception, including one from a null flag, yields false.
	 */
	private boolean testProxy(URL url, Proxy proxy, String ignoreInvalidSSL)
	{
		boolean result = false;

		try 
		{
			CachedResource urlRet;
			if (ignoreInvalidSSL.toLowerCase().equals("true"))
			{
				urlRet = bridge.getHttpClient().headIgnoringSsl(url, proxy);
			}
			else
			{
				urlRet = bridge.getHttpClient().head(url, proxy);
			}

			if (urlRet.getStatusCode() == 200) 
			{
				result = true;
			}
		} 
		catch (Exception e) 
		{
			log.error("Error trying to test proxy address : {} with test url : {}.  Error : {}", proxy.toString(), url.toString(), e.getMessage());
		}

		return result;
	}

	/**
	 * Adds routes without resetting the table, cache or loaded paths, and without touching
	 * testActive or the HTTP server. A bad entry partway through leaves the entries before it in
	 * place.
	 */
	public final AgentResult addWhiteList(AgentCommand agentMessage)
	{
		log.debug("Inside addWhiteList");

		AgentResult result = new AgentResult();
		ServerConfig whitelistConfig = bridge.getWhitelistConfig();

		Gson gson = new Gson(); 

		try 
		{
			JsonArray list = new JsonParser().parse((String)agentMessage.getParams().get("whiteListJson")).getAsJsonArray();

			for (int i = 0; i < list.size(); i++) 
			{
				JsonObject oneJSon = gson.fromJson(list.get(i), JsonObject.class);
				String urlKey = oneJSon.get("urlKey").getAsString();

				String remoteUrl = oneJSon.get("remoteUrl").getAsString();
				String base64Key = (oneJSon.get("base64Key").isJsonNull() ? "" : oneJSon.get("base64Key").getAsString());
				whitelistConfig.addRoute(urlKey, remoteUrl, base64Key);
				log.debug("Added whitelist entry for {} with remote url {}, base64key was {}", urlKey, remoteUrl, (base64Key.equals("null") ? "not set" : "set"));
			}

			result.setResult(true);
			result.setMessage("Successfully updated the whitelist");

		} 
		catch (Exception e) 
		{
			result.setResult(false);
			result.setMessage("General Error");
			log.error("General error in addWhiteList : {}", e.getMessage());
		}
		return result;
	}
	
	
	/**
	 * Drops only the override proxy. The system proxy set through applyProxy stays.
	 */
	public final void clearProxy()
	{
		bridge.getWhitelistConfig().setOverrideProxy(null);
		log.info("Cleared proctor cache proxy address");
	}
	
	
	/**
	 * Lets the next fetch of a .par file process it again.
	 */
	public final void clearLoadedPaths()
	{
		loadedPaths.clear();
	}
}
