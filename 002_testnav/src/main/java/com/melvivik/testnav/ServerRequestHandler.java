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

	private ServerBridge bridge;

	private Set processedUrls;

	private int maxRetries = 2;

	public ServerRequestHandler()
	{
		processedUrls = Collections.newSetFromMap(new ConcurrentHashMap<>());
	}

	public final void setBridge(ServerBridge b)
	{
		this.bridge = b;
	}

	public final BridgeResponse getFromServer(Command c)
	{
		log.debug("Inside getFromServer");

		BridgeResponse internalResponse = new BridgeResponse();
	    String url = (String) c.getParams().get("url");
	    CacheEntry item = null;
		try
		{
			internalResponse.setRequestId(c.getRequestId());

			RouteTarget target = bridge.getWhitelist().lookup(url);

			URL sourceUrl = new URL(url);
			URL testUrl = new URL(target.getBaseUrl() + sourceUrl.getFile());

			item = getContentItem(testUrl.toString(), target, maxRetries);

			String message = new String(item.getBody() == null ? "".getBytes() : item.getBody(), "UTF-8");

			if (c.getAction() != null && c.getAction().equals("getItemFlavor"))
			{
				if (bridge.isProxyMode() && !bridge.isSecureHostSet())
				{

					message = message.replaceAll(bridge.getServerState().getUserAgent(), bridge.getServerState().getProxyHost());

				}
				else if (!bridge.isProxyMode() && !bridge.isInsecureHostSet())
				{
					message = message.replaceAll(bridge.getServerState().getBaseUrl(), bridge.getServerState().getProxyPort());
				}
			}

			internalResponse.setMessage(message);
			internalResponse.setSource(url, item.getHeaders());

			if (item.getStatusCode() == 200)
			{
				internalResponse.setSuccess(true);
			}
		}
		catch (Exception ex)
		{
			log.error("Error in getFromServer", ex);
		}

		return internalResponse;
	}

	public final BridgeResponse postToServer(Command c)
	{
		log.debug("Inside postToServer");

		BridgeResponse internalResponse = new BridgeResponse();
		String url = (String) c.getParams().get("url");
		String postBody = (String) c.getParams().get("postBody");

		try
		{
			internalResponse.setRequestId(c.getRequestId());
			byte[] body = postBody.getBytes("UTF-8");

			RouteTarget target = bridge.getWhitelist().lookup(url);

			// if there is a key, encrypt
			if (!target.getKey().equals(""))
			{
				body = bridge.getCrypto().encrypt(body, target.getKey());
			}

			CacheEntry item;
			URL serverUrl = new URL(url);
			URL targetUrl = new URL(target.getBaseUrl() + serverUrl.getFile());

			if (bridge.isStarted())
			{
				item = bridge.getHttpClient().postSecure(targetUrl, bridge.getWhitelist().getPostHeaders(), body);
			}
			else
			{
				item = bridge.getHttpClient().post(targetUrl, bridge.getWhitelist().getPostHeaders(), body);
			}

			internalResponse.setSource(url, item.getHeaders());

			if (!target.getKey().equals("") && item.getStatusCode() == 200)
			{
				item.decrypt(bridge.getCrypto(), target.getKey());
			}

			internalResponse.setMessage(new String(item.getBody(), "UTF-8"));

			if (item.getStatusCode() == 200)
			{
				internalResponse.setSuccess(true);

				if (c.getAction() != null && (c.getAction().equals("exitTest") || c.getAction().equals("submitTest")))
				{
					bridge.resetAll();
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
	public final BridgeResponse processPreloadItem(ResultEntry entry)
	{
		BridgeResponse response = new BridgeResponse();

		// don't process if option is disabled
		if (entry.getHandler().isDisabled()) return null;

		URL url = null;
		try
		{
			url = new URL(entry.getUrl());
			if (bridge.isProxyMode())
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
			log.error(
					"Invalid url in processPreloadItem.  Provided : {}, constructed : {}, error : {}",
					new Object[] {
							entry.getUrl(),
							((bridge.isProxyMode() ? bridge.getSecureBaseUrl() : bridge.getBaseUrl())
									+ (url == null ? "Invalid" : url.getPath())), ex.getMessage() });
			response = entry.getHandler().fail(entry, "Invalid url : " + entry.getUrl());
			return response;
		}
		RouteTarget target = bridge.getWhitelist().lookup(url.toString());

		CacheEntry item = getContentItem(entry.getUrl(), target, maxRetries);
		entry.setHeaders(item.getHeaders());

		if (item.getStatusCode() == 200)
		{
			response = entry.getHandler().succeed(entry);
		}
		else
		{
			String errorMessage;
			try
			{
				errorMessage = new String(item.getBody(), "UTF-8");
			}
			catch (Exception e)
			{
				errorMessage = "General error";
			}
			response = entry.getHandler().fail(entry, errorMessage);
		}
		return response;
	}

	public final CacheEntry getContentItem(String url, RouteTarget target, int retryCount)
	{
	   CacheEntry item = new CacheEntry();
		try
		{
			if (bridge.isStarted())
			{
				item = bridge.getHttpClient().getSecure(new URL(url), bridge.getWhitelist().getGetHeaders());
			}
			else
			{
			   item = bridge.getHttpClient().get(new URL(url), bridge.getWhitelist().getGetHeaders());
			}

			if (item.getStatusCode() == 200)
			{
				if (!item.isFromCache())
				{
					if (!target.getKey().equals(""))
					{
						item.decrypt(bridge.getCrypto(), target.getKey());
						// if not from cache, then decrypt and store
						bridge.getSettings().put(item.getCacheKey(), item);
					}
					else
					{
						// in this case, end server is not secure
						item.setCacheable(true);
					}
				}

				// if par file, check validity before returning cache item
				if (url.endsWith(".par"))
				{
					boolean valid = true;

					if (!processedUrls.contains(url))
					{
						valid = item.isValid(bridge);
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
				if (retryCount <= 0)
				{
					String response = "Unknown";
					try
					{
						response = new String(item.getBody(), "UTF-8");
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

	public final BridgeResponse setWhiteList(Command c)
	{
		log.debug("Inside setWhiteList");
		BridgeResponse internalResponse = new BridgeResponse();

		DeviceSettings w = bridge.getWhitelist();
		Gson gson = new Gson();

		try
		{
			w.clear();
			bridge.getSettings().clear();
			clearProcessedUrls();
			JsonArray jarray = new JsonParser().parse((String) c.getParams().get("whiteListJson")).getAsJsonArray();
			for (int i = 0; i < jarray.size(); i++)
			{
				JsonObject targetObject = gson.fromJson(jarray.get(i), JsonObject.class);

				String urlKey = targetObject.get("urlKey").getAsString();

				// proxy mode to remote is only triggered if urlKey contains
				// test url
				if (urlKey.contains("/test/)(.*)/testdef"))
				{
					if (urlKey.toLowerCase().contains("https:"))
					{
						bridge.setProxyMode(false);

					}
					else
					{
						bridge.setProxyMode(true);

					}
				}
				String remoteUrl = targetObject.get("remoteUrl").getAsString();
				String base64Key = targetObject.get("base64Key").isJsonNull() ? "" : targetObject.get("base64Key").getAsString();

				w.addEntry(urlKey, remoteUrl, base64Key);
				log.debug("Added whitelist entry for {} with remote url {}, base64key was {}", new Object[] {
						urlKey,
						remoteUrl,
						(!base64Key.equals("null") ? "set" : "not set") });
			}

			// one time startup of HTTPD server
			if (!bridge.isHttpServerRunning())
			{
				log.debug("Inside setWhiteList, http server being started");
				bridge.startHttpServer();
			}
			internalResponse.setSuccess(true);
			internalResponse.setMessage("Successfully set the whitelist");
		}
		catch (Exception ex)
		{
			internalResponse.setSuccess(false);
			internalResponse.setMessage("General Error");
			log.error("General error in setWhiteList : {}", ex.getMessage());
		}

		return internalResponse;
	}

	public final BridgeResponse saveSRFFile(Command c)
	{
		log.debug("Inside saveSRFFile");
		BridgeResponse internalResponse = new BridgeResponse();
		boolean saved = false;

		String filename = (String) c.getParams().get("fileName");
		String base64Key = (String) c.getParams().get("base64Key");
		String response = (String) c.getParams().get("fileContents");
		try
		{
			saved = bridge.getSrfStorage().save(filename, base64Key, response, bridge.getCrypto());
		}
		catch (ResourceException re)
		{
			log.error("Unable to save SRF file. Code : {}", re.getCode());
		}

		if (saved)
		{
			internalResponse.setSuccess(true);
			internalResponse.setMessage("Successfully saved response file");
		}
		else
		{
			internalResponse.setSuccess(false);
			internalResponse.setMessage("Failed to save response file");
		}

		return internalResponse;
	}

	public final BridgeResponse loadSRFFile(Command c)
	{
		log.debug("Inside loadSRFFile");
		BridgeResponse internalResponse = new BridgeResponse();
		SrfFile response = null;
		String responseFilemsg = null;
		String filename = (String) c.getParams().get("fileName");
		String base64Key = (String) c.getParams().get("base64Key");
		String version = (String) c.getParams().get("version");

		if (version == null)
		{
			// default version is 1
			version = "1";
		}

		try
		{
			response = bridge.getSrfStorage().load(filename, base64Key, bridge.getCrypto());
			if (response != null)
			{
				Gson gson = new Gson();
				responseFilemsg = gson.toJson(response);
			}
		}
		catch (ResourceException re)
		{
			log.error("Unable to load SRF file. Code : {}", re.getCode());
		}

		if (responseFilemsg != null)
		{
			internalResponse.setSuccess(true);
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
			internalResponse.setSuccess(false);
			internalResponse.setMessage("Unable to load SRF file");
		}

		return internalResponse;
	}

	public final BridgeResponse deleteSRFFile(Command c)
	{
		log.debug("Inside deleteSRFFile");
		BridgeResponse internalResponse = new BridgeResponse();

		String filename = (String) c.getParams().get("fileName");
		bridge.getSrfStorage().delete(filename);
		internalResponse.setSuccess(true);
		internalResponse.setMessage("Successfully deleted response file");

		return internalResponse;
	}

	public static void logMessage(Command c)
	{
		String logMsg = (String) c.getParams().get("logMessage");
		log.debug(logMsg);
	}

	/**
	 * Set proxy address and tests it using the <code>testUrl</code> provided.
	 */
	public final BridgeResponse setProxy(Command c)
	{
		log.debug("Inside setProxy");
		BridgeResponse internalResponse = new BridgeResponse();

		String testUrl = (String) c.getParams().get("testUrl");
		String proxyAddress = (String) c.getParams().get("proxyAddress");
		String proxyTestIgnoreSSLErrors = (String) c.getParams().get("proxyTestIgnoreSSLErrors");

		try
		{
			if (testUrl.equals("") && proxyAddress.equals(""))
			{
				bridge.getWhitelist().setProxyAddress(null);
				internalResponse.setSuccess(true);
				internalResponse.setMessage("Cleared proxy address");
				log.info("Cleared proxy address");
			}
			else
			{
				URL proxyTestUrl = new URL(testUrl);
				boolean proxyTested = false;
				Proxy proxy = ProxyResolver.resolve(proxyAddress);

				if (!proxy.equals(Proxy.NO_PROXY))
				{
					proxyTested = testProxy(proxyTestUrl, proxy, proxyTestIgnoreSSLErrors);
				}

				if (proxyTested)
				{
					bridge.getWhitelist().setProxyAddress(proxy);
					internalResponse.setSuccess(true);
					internalResponse.setMessage("Successfully set proxy");
					log.info("Successfully set proxy address to {}", proxyAddress);
				}
				else
				{
					internalResponse.setSuccess(false);
					bridge.getWhitelist().setProxyAddress(null);
					internalResponse.setMessage("Failed to set proxy, defaulting to no proxy");
					log.error("Failed to set proxy");
				}
			}
		}
		catch (MalformedURLException e)
		{
			internalResponse.setSuccess(false);
			internalResponse.setMessage("Invalid test URL provided : " + testUrl);
			log.error("Invalid test URL provided in setProxy : {}, message : {}", testUrl, e.getMessage());
		}
		catch (Exception ex)
		{
			internalResponse.setSuccess(false);
			internalResponse.setMessage("General error");
			log.error("General error in setProxy : {}", ex.getMessage());
		}

		return internalResponse;
	}

	private boolean testProxy(URL testUrl, Proxy proxy, String proxyTestIgnoreSSLErrors)
	{
		CacheEntry item;

		boolean succeeded = false;
		try
		{
			if (proxyTestIgnoreSSLErrors.toLowerCase().equals("true"))
			{
				item = bridge.getHttpClient().testProxySecure(testUrl, proxy);
			}
			else
			{
				item = bridge.getHttpClient().testProxy(testUrl, proxy);
			}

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

	public final BridgeResponse addWhiteList(Command c)

	{
		log.debug("Inside addWhiteList");
		BridgeResponse internalResponse = new BridgeResponse();

		DeviceSettings w = bridge.getWhitelist();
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

				w.addEntry(urlKey, remoteUrl, base64Key);
				log.debug("Added whitelist entry for {} with remote url {}, base64key was {}", new Object[] {
						urlKey,
						remoteUrl,
						(!base64Key.equals("null") ? "set" : "not set") });

			}

			internalResponse.setSuccess(true);
			internalResponse.setMessage("Successfully updated the whitelist");
		}
		catch (Exception ex)
		{
			internalResponse.setSuccess(false);
			internalResponse.setMessage("General Error");
			log.error("General error in addWhiteList : {}", ex.getMessage());
		}

		return internalResponse;
	}

	public final void clearProxyAddress()
	{
		bridge.getWhitelist().setProxyAddress(null);
		log.info("Cleared proctor cache proxy address");
	}

	public final void clearProcessedUrls()
	{
		processedUrls.clear();
	}
}
