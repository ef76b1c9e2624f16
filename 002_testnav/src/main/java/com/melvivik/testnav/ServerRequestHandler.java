/*
 * Carries out bridge commands: it forwards GET and POST requests to whitelisted remote servers,
 * fetches preload items, rebuilds or extends the route whitelist, sets the proxy override and
 * handles response files. Each incoming URL is matched to a route from the bridge's whitelist
 * config, and its path is appended to that route's base URL. A non-empty route label is used with
 * the bridge cipher to encrypt request bodies and decrypt responses. getContentItem is the shared
 * fetch path for GETs and preloads. It retries non-200 answers and records fetched URLs in a
 * concurrent set, so .par files are validated only once. setBridge must be called before any
 * command, because every lookup goes through the bridge.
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

public class ServerRequestHandler
{
	private static final Logger log = LoggerFactory.getLogger(ServerRequestHandler.class);

	private RequestDispatcher bridge;

	/**
	 * Backed by a ConcurrentHashMap so concurrent fetches can add to it; emptied by setWhiteList
	 * and clearProcessedUrls.
	 */
	private Set processedUrls;

	/**
	 * Number of retries after the first attempt, so a failing GET is requested up to three times
	 * in total.
	 */
	private int maxRetries = 2;

	public ServerRequestHandler()
	{
		processedUrls = Collections.newSetFromMap(new ConcurrentHashMap<>());
	}

	public final void setBridge(RequestDispatcher b)
	{
		this.bridge = b;
	}

	public final AgentResult getFromServer(AgentCommand c)
	{
		log.debug("Inside getFromServer");

		AgentResult internalResponse = new AgentResult();
	    String url = (String) c.getParams().get("url");
	    CachedResource item = null;
		try
		{
			// The callback id is set before anything that can throw, so even a failed response can
			// be matched by the caller.
			internalResponse.setCallbackId(c.getCallbackId());

			UrlRoute target = bridge.getWhitelistConfig().findRoute(url);

			URL sourceUrl = new URL(url);
			URL testUrl = new URL(target.getRouteBaseUrl() + sourceUrl.getFile());

			item = getContentItem(testUrl.toString(), target, maxRetries);

			// A null body yields an empty message instead of failing.
			String message = new String(item.getData() == null ? "".getBytes() : item.getData(), "UTF-8");

			// Text substitution applies only to the getItemFlavor type, and replaceAll treats its
			// first argument as a regular expression. If neither branch's condition holds, the
			// message passes through unchanged.
			if (c.getType() != null && c.getType().equals("getItemFlavor"))
			{
				if (bridge.isTestActive() && !bridge.isSecureMode())
				{

					message = message.replaceAll(bridge.getEnvironment().getLocale(), bridge.getEnvironment().getServerName());

				}
				else if (!bridge.isTestActive() && !bridge.isReadOnlyMode())
				{
					message = message.replaceAll(bridge.getEnvironment().getVersionString(), bridge.getEnvironment().getServerUrl());
				}
			}

			internalResponse.setMessage(message);
			// Headers are recorded whatever the status; the result is set to true only on a 200.
			internalResponse.putResultHeaders(url, item.getHeaders());

			if (item.getStatusCode() == 200)
			{
				internalResponse.setResult(true);
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged, and the partly filled response is still returned, not thrown.
			log.error("Error in getFromServer", ex);
		}

		return internalResponse;
	}

	public final AgentResult postToServer(AgentCommand c)
	{
		log.debug("Inside postToServer");

		AgentResult internalResponse = new AgentResult();
		String url = (String) c.getParams().get("url");
		String postBody = (String) c.getParams().get("postBody");

		try
		{
			internalResponse.setCallbackId(c.getCallbackId());
			byte[] body = postBody.getBytes("UTF-8");

			UrlRoute target = bridge.getWhitelistConfig().findRoute(url);

			// if there is a key, encrypt
			if (!target.getLabel().equals(""))
			{
				// When the route has a label, the body is encrypted with that label before
				// sending.
				body = bridge.getCipher().encrypt(body, target.getLabel());
			}

			CachedResource item;
			URL serverUrl = new URL(url);
			URL targetUrl = new URL(target.getRouteBaseUrl() + serverUrl.getFile());

			// Once the HTTP server is running, the SSL-ignoring client call is used. POSTs go
			// through the config's system proxy, while GETs use getProxy.
			if (bridge.isHttpStarted())
			{
				item = bridge.getHttpClient().postIgnoringSsl(targetUrl, bridge.getWhitelistConfig().getSystemProxy(), body);
			}
			else
			{
				item = bridge.getHttpClient().post(targetUrl, bridge.getWhitelistConfig().getSystemProxy(), body);
			}

			internalResponse.putResultHeaders(url, item.getHeaders());

			// Only successful labelled responses are decrypted; error bodies are returned as
			// received.
			if (!target.getLabel().equals("") && item.getStatusCode() == 200)
			{
				item.load(bridge.getCipher(), target.getLabel());
			}

			internalResponse.setMessage(new String(item.getData(), "UTF-8"));

			if (item.getStatusCode() == 200)
			{
				internalResponse.setResult(true);

				// A successful exitTest or submitTest post also resets the bridge session.
				if (c.getType() != null && (c.getType().equals("exitTest") || c.getType().equals("submitTest")))
				{
					bridge.resetSession();
				}
			}
		}
		catch (Exception ex)
		{
			log.error("Error in postToServer", ex);
		}

		return internalResponse;
	}

	/**
	 * Fetches a single preload item and reports the result to the entry's handler.
	 */
	public final AgentResult processPreloadItem(AgentEnvelope entry)
	{
		AgentResult response = new AgentResult();

		// don't process if option is disabled
		if (entry.getCommandType().isCompleted()) return null;

		// Reaching this point means the entry is still pending; the null returned above tells
		// ServerBridge.preloadItems to move on to the next entry.
		URL url = null;
		try
		{
			url = new URL(entry.getAgentId());
			if (bridge.isTestActive())
			{
				url = new URL(bridge.getSecureBaseUrl() + url.getPath());
			}
			else
			{
				url = new URL(bridge.getBaseUrl() + url.getPath());
			}
		}
		catch (MalformedURLException ex)
		{
			// The url variable is still null when the agent id itself is malformed, which is why
			// the log shows "Invalid" in that case.
			log.error(
					"Invalid url in processPreloadItem.  Provided : {}, constructed : {}, error : {}",
					new Object[] {
							entry.getAgentId(),
							((bridge.isTestActive() ? bridge.getSecureBaseUrl() : bridge.getBaseUrl())
									+ (url == null ? "Invalid" : url.getPath())), ex.getMessage() });
			response = entry.getCommandType().fail(entry, "Invalid url : " + entry.getAgentId());
			return response;
		}
		// The route is looked up with the rebuilt URL, while the fetch below requests the entry's
		// original agent id.
		UrlRoute target = bridge.getWhitelistConfig().findRoute(url.toString());

		CachedResource item = getContentItem(entry.getAgentId(), target, maxRetries);
		// Response headers are attached to the entry whether or not the fetch succeeded.
		entry.setData(item.getHeaders());

		if (item.getStatusCode() == 200)
		{
			response = entry.getCommandType().markItemDone(entry);
		}
		else
		{
			String errorMessage;
			try
			{
				// If decoding fails, including when the body is null, the failure reason falls
				// back to "General error".
				errorMessage = new String(item.getData(), "UTF-8");
			}
			catch (Exception e)
			{
				errorMessage = "General error";
			}
			response = entry.getCommandType().fail(entry, errorMessage);
		}
		return response;
	}

	/**
	 * Fetches a URL, decrypts and caches labelled results, checks .par files, and retries any
	 * non-200 answer by calling itself with retryCount lowered by one. A malformed URL returns
	 * status 400 and any other exception returns status 500, and neither of these is retried.
	 */
	public final CachedResource getContentItem(String url, UrlRoute target, int retryCount)
	{
	   CachedResource item = new CachedResource();
		try
		{
			if (bridge.isHttpStarted())
			{
				item = bridge.getHttpClient().getIgnoringSsl(new URL(url), bridge.getWhitelistConfig().getProxy());
			}
			else
			{
			   item = bridge.getHttpClient().get(new URL(url), bridge.getWhitelistConfig().getProxy());
			}

			if (item.getStatusCode() == 200)
			{
				// Items already marked loaded skip this step. A labelled item is decrypted and
				// stored in the bridge cache under its source URL, while an unlabelled item is
				// only marked loaded.
				if (!item.isLoaded())
				{
					if (!target.getLabel().equals(""))
					{
						item.load(bridge.getCipher(), target.getLabel());
						// if not from cache, then decrypt and store
						bridge.getCache().put(item.getResultSourceUrl(), item);
					}
					else
					{
						// in this case, end server is not secure
						item.markLoaded(true);
					}
				}

				// if par file, check validity before returning cache item
				if (url.endsWith(".par"))
				{
					// A .par URL is validated only the first time; once it is in processedUrls,
					// later fetches return it without checking again. An invalid file gets status
					// 500 and is not recorded, so the next fetch validates it again.
					boolean valid = true;

					if (!processedUrls.contains(url))
					{
						valid = item.processParFile(bridge);
					}

					if (valid)
					{
						processedUrls.add(url);
						return item;
					}
					else
					{
						// mark 500 status code to indicate
						// couldn't retrieve.
						item.setStatusCode(500);
						return item;
					}
				}
				// store url as processed
				processedUrls.add(url);
				return item;
			}
			else
			{
				// With maxRetries 2, the calls run with retryCount 2, 1 and 0; after the third
				// non-200 answer the last item is logged and returned as is.
				if (retryCount <= 0)
				{
					String response = "Unknown";
					try
					{
						response = new String(item.getData(), "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
					}
					log.error(
							"Ran out of retries in getContentItem : {}.  HTTP code on last try : {}, HTTP response on last try : {}",
							new Object[] { url, item.getStatusCode(), response });
					return item;
				}
				log.debug("Inside getContentItem, retries left : {}", retryCount - 1);
				return getContentItem(url, target, retryCount - 1);
			}
		}
		catch (MalformedURLException ex)
		{
			item.setStatusCode(400);
			log.error("Invalid url in getContentItem : {}", ex.getMessage());
			return item;
		}
		catch (Exception e1)
		{
			item.setStatusCode(500);
			log.error("General error in getContentItem : {}", e1.getMessage());
			return item;
		}
	}

	public final AgentResult setWhiteList(AgentCommand c)
	{
		log.debug("Inside setWhiteList");
		AgentResult internalResponse = new AgentResult();

		ServerConfig w = bridge.getWhitelistConfig();
		Gson gson = new Gson();

		try
		{
			// The old routes, the cache and the processed URLs are cleared before parsing, so a
			// malformed JSON array leaves the whitelist empty.
			w.reset();
			bridge.getCache().clear();
			clearProcessedUrls();
			JsonArray jarray = new JsonParser().parse((String) c.getParams().get("whiteListJson")).getAsJsonArray();
			for (int i = 0; i < jarray.size(); i++)
			{
				JsonObject targetObject = gson.fromJson(jarray.get(i), JsonObject.class);

				// A missing urlKey, remoteUrl or base64Key member throws, and the whole call
				// reports General Error; routes added before the failing entry stay in place.
				String urlKey = targetObject.get("urlKey").getAsString();

				// proxy mode to remote is only triggered if urlKey contains
				// test url
				if (urlKey.contains("/test/)(.*)/testdef"))
				{
					// Only keys containing the literal test pattern change the test-active flag:
					// https turns it off and anything else turns it on. If several keys match, the
					// last one decides.
					if (urlKey.toLowerCase().contains("https:"))
					{
						bridge.setTestActive(false);

					}
					else
					{
						bridge.setTestActive(true);

					}
				}
				String remoteUrl = targetObject.get("remoteUrl").getAsString();
				// A JSON null key is stored as an empty string.
				String base64Key = targetObject.get("base64Key").isJsonNull() ? "" : targetObject.get("base64Key").getAsString();

				w.addRoute(urlKey, remoteUrl, base64Key);
				log.debug("Added whitelist entry for {} with remote url {}, base64key was {}", new Object[] {
						urlKey,
						remoteUrl,
						(!base64Key.equals("null") ? "set" : "not set") });
			}

			// one time startup of HTTPD server
			if (!bridge.isHttpServerRunning())
			{
				// The HTTP server is started only if it is not already running, so repeated
				// whitelist updates do not start it again.
				log.debug("Inside setWhiteList, http server being started");
				bridge.startHttpServer();
			}
			internalResponse.setResult(true);
			internalResponse.setMessage("Successfully set the whitelist");
		}
		catch (Exception ex)
		{
			internalResponse.setResult(false);
			internalResponse.setMessage("General Error");
			log.error("General error in setWhiteList : {}", ex.getMessage());
		}

		return internalResponse;
	}

	public final AgentResult saveSRFFile(AgentCommand c)
	{
		log.debug("Inside saveSRFFile");
		AgentResult internalResponse = new AgentResult();
		boolean saved = false;

		String filename = (String) c.getParams().get("fileName");
		String base64Key = (String) c.getParams().get("base64Key");
		String response = (String) c.getParams().get("fileContents");
		try
		{
			// Only ErrorCodeException is caught here; in that case saved stays false and a failure
			// message is returned.
			saved = bridge.getResponseFiles().startSession(filename, base64Key, response, bridge.getCipher());
		}
		catch (ErrorCodeException re)
		{
			log.error("Unable to save SRF file. Code : {}", re.getCode());
		}

		if (saved)
		{
			internalResponse.setResult(true);
			internalResponse.setMessage("Successfully saved response file");
		}
		else
		{
			internalResponse.setResult(false);
			internalResponse.setMessage("Failed to save response file");
		}

		return internalResponse;
	}

	public final AgentResult loadSRFFile(AgentCommand c)
	{
		log.debug("Inside loadSRFFile");
		AgentResult internalResponse = new AgentResult();
		SrfResult response = null;
		String responseFilemsg = null;
		String filename = (String) c.getParams().get("fileName");
		String base64Key = (String) c.getParams().get("base64Key");
		String version = (String) c.getParams().get("version");

		// Version "1" returns the raw SRF contents, and any other version returns the whole
		// SrfResult serialised by Gson.
		if (version == null)
		{
			// default version is 1
			version = "1";
		}

		try
		{
			response = bridge.getResponseFiles().loadSession(filename, base64Key, bridge.getCipher());
			if (response != null)
			{
				Gson gson = new Gson();
				responseFilemsg = gson.toJson(response);
			}
		}
		catch (ErrorCodeException re)
		{
			log.error("Unable to load SRF file. Code : {}", re.getCode());
		}

		// The JSON string is non-null exactly when loadSession returned a result.
		if (responseFilemsg != null)
		{
			internalResponse.setResult(true);
			if (version.equals("1"))
			{
				internalResponse.setMessage(response.getSrfContents());
			}
			else
			{
				internalResponse.setMessage(responseFilemsg);
			}
		}
		else
		{
			internalResponse.setResult(false);
			internalResponse.setMessage("Unable to load SRF file");
		}

		return internalResponse;
	}

	public final AgentResult deleteSRFFile(AgentCommand c)
	{
		log.debug("Inside deleteSRFFile");
		AgentResult internalResponse = new AgentResult();

		String filename = (String) c.getParams().get("fileName");
		// Success is reported whatever this call does, as long as it does not throw.
		bridge.getResponseFiles().checkCustomer(filename);
		internalResponse.setResult(true);
		internalResponse.setMessage("Successfully deleted response file");

		return internalResponse;
	}

	public static void logMessage(AgentCommand c)
	{
		String logMsg = (String) c.getParams().get("logMessage");
		log.debug(logMsg);
	}

	/**
	 * Set proxy address and tests it using the <code>testUrl</code> provided.
	 */
	public final AgentResult setProxy(AgentCommand c)
	{
		log.debug("Inside setProxy");
		AgentResult internalResponse = new AgentResult();

		String testUrl = (String) c.getParams().get("testUrl");
		String proxyAddress = (String) c.getParams().get("proxyAddress");
		String proxyTestIgnoreSSLErrors = (String) c.getParams().get("proxyTestIgnoreSSLErrors");

		try
		{
			// The override proxy is cleared only when both values are empty. An empty test URL
			// with a proxy address fails in the URL parse below and is reported as an invalid test
			// URL.
			if (testUrl.equals("") && proxyAddress.equals(""))
			{
				bridge.getWhitelistConfig().setOverrideProxy(null);
				internalResponse.setResult(true);
				internalResponse.setMessage("Cleared proxy address");
				log.info("Cleared proxy address");
			}
			else
			{
				URL proxyTestUrl = new URL(testUrl);
				boolean proxyTested = false;
				Proxy proxy = NetUtils.parseProxy(proxyAddress);

				// An address that parses to NO_PROXY is never tested, so it ends in the failure
				// branch, which clears the override.
				if (!proxy.equals(Proxy.NO_PROXY))
				{
					proxyTested = testProxy(proxyTestUrl, proxy, proxyTestIgnoreSSLErrors);
				}

				if (proxyTested)
				{
					bridge.getWhitelistConfig().setOverrideProxy(proxy);
					internalResponse.setResult(true);
					internalResponse.setMessage("Successfully set proxy");
					log.info("Successfully set proxy address to {}", proxyAddress);
				}
				else
				{
					internalResponse.setResult(false);
					bridge.getWhitelistConfig().setOverrideProxy(null);
					internalResponse.setMessage("Failed to set proxy, defaulting to no proxy");
					log.error("Failed to set proxy");
				}
			}
		}
		catch (MalformedURLException e)
		{
			internalResponse.setResult(false);
			internalResponse.setMessage("Invalid test URL provided : " + testUrl);
			log.error("Invalid test URL provided in setProxy : {}, message : {}", testUrl, e.getMessage());
		}
		catch (Exception ex)
		{
			internalResponse.setResult(false);
			internalResponse.setMessage("General error");
			log.error("General error in setProxy : {}", ex.getMessage());
		}

		return internalResponse;
	}

	private boolean testProxy(URL testUrl, Proxy proxy, String proxyTestIgnoreSSLErrors)
	{
		CachedResource item;

		boolean succeeded = false;
		try
		{
			// SSL errors are ignored only when the flag is "true" in any case; a null flag throws
			// inside the try, and the test counts as failed.
			if (proxyTestIgnoreSSLErrors.toLowerCase().equals("true"))
			{
				item = bridge.getHttpClient().headIgnoringSsl(testUrl, proxy);
			}
			else
			{
				item = bridge.getHttpClient().head(testUrl, proxy);
			}

			// Only an exact 200 on the HEAD request counts as a working proxy.
			if ((item.getStatusCode() == 200))
			{
				succeeded = true;

			}
		}
		catch (Exception ex)
		{
			log.error("Error trying to test proxy address : {} with test url : {}.  Error : {}", new Object[] {
					proxy.toString(),
					testUrl.toString(),
					ex.getMessage() });
		}
		return succeeded;
	}

	/**
	 * Adds routes to the existing whitelist without clearing it, and leaves the cache, the
	 * processed URLs, the test-active flag and the HTTP server untouched. Entries parsed before a
	 * failing one stay added.
	 */
	public final AgentResult addWhiteList(AgentCommand c)

	{
		log.debug("Inside addWhiteList");
		AgentResult internalResponse = new AgentResult();

		ServerConfig w = bridge.getWhitelistConfig();
		Gson gson = new Gson();

		try
		{
			JsonArray jarray = new JsonParser().parse((String) c.getParams().get("whiteListJson")).getAsJsonArray();
			for (int i = 0; i < jarray.size(); i++)
			{
				JsonObject targetObject = gson.fromJson(jarray.get(i), JsonObject.class);
				String urlKey = targetObject.get("urlKey").getAsString();

				String remoteUrl = targetObject.get("remoteUrl").getAsString();
				String base64Key = targetObject.get("base64Key").isJsonNull() ? "" : targetObject.get("base64Key").getAsString();

				w.addRoute(urlKey, remoteUrl, base64Key);
				log.debug("Added whitelist entry for {} with remote url {}, base64key was {}", new Object[] {
						urlKey,
						remoteUrl,
						(!base64Key.equals("null") ? "set" : "not set") });

			}

			internalResponse.setResult(true);
			internalResponse.setMessage("Successfully updated the whitelist");
		}
		catch (Exception ex)
		{
			internalResponse.setResult(false);
			internalResponse.setMessage("General Error");
			log.error("General error in addWhiteList : {}", ex.getMessage());
		}

		return internalResponse;
	}

	public final void clearProxyAddress()
	{
		// A null override makes later requests use the config's own proxy settings.
		bridge.getWhitelistConfig().setOverrideProxy(null);
		log.info("Cleared proctor cache proxy address");
	}

	public final void clearProcessedUrls()
	{
		// Emptying the set makes every .par file get validated again on its next fetch.
		processedUrls.clear();
	}
}
