/*
 * Turns each call into a Command and passes it to the shared ServerRequestHandler, returning that
 * handler's response. Each command-building method puts its arguments into a string-keyed
 * parameter map, adds a command name and the caller's request id, and picks the handler method
 * that matches. The constructor links both ways by registering this bridge with the handler and
 * with the config object, so both can call back into it. The remaining methods either pass
 * straight through to the config object or the whitelist, or expose the injected collaborators and
 * two flags that are set from outside.
 */
package com.melvivik.testnav;

import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerBridge
{

	/**
	 * Only changed through setProxyMode, and forced back to false by resetAll.
	 */
	private boolean proxyMode = false;

	private CacheStore settings;

	private CryptoService crypto;

	private SrfStorage srfStorage;

	private HttpClient httpClient;

	private TestNavConfig serverState;


	protected ClientOptions sessionCache;

	protected ServerRequestHandler requestHandler;

	private DeviceSettings whitelist;
   /**
    * Only written through setStarted; within this class it is read only by isStarted.
    */
   private boolean started = false;

	public ServerBridge(CacheStore settings, CryptoService crypto, SrfStorage srfStorage, HttpClient httpClient,
			TestNavConfig serverState, ClientOptions sessionCache, ServerRequestHandler requestHandler,
			DeviceSettings deviceSettings)

	{

		this.settings = settings;
		this.crypto = crypto;
		this.srfStorage = srfStorage;
		this.httpClient = httpClient;
		this.serverState = serverState;
		this.sessionCache = sessionCache;
		this.requestHandler = requestHandler;
	   // A null argument is replaced with a fresh instance, so whitelist is never null and
	   // clearWhitelist, applyProxy, getProxyAddress and resetAll can call it without checks.
	   if (deviceSettings == null) deviceSettings = new DeviceSettings();
		this.whitelist = deviceSettings;
		// The back-references are registered only after every field is assigned, so the handler
		// and config see a fully populated bridge if they call back during or after construction.
		requestHandler.setBridge(this);
		serverState.setService(this);
	}

	public BridgeResponse getFromServer(String url, String action, Integer requestId)
	{

		// The map keys must match the names the handler reads back; for a GET that is only "url".
		Map<String, Object> params = new HashMap<>();
		params.put("url", url);
		Command command = new Command("getFromServer", action, requestId, params);
		return requestHandler.getFromServer(command);
	}

	public BridgeResponse postToServer(String url, String action, Integer requestId, String postBody)
	{
		Map<String, Object> params = new HashMap<>();
		params.put("url", url);
		params.put("postBody", postBody);
		Command command = new Command("postToServer", action, requestId, params);
		return requestHandler.postToServer(command);
	}

	public BridgeResponse saveResponseFile(String fileName, String base64Key, String fileContents, Integer requestId)
	{

		Map<String, Object> params = new HashMap<>();
		params.put("fileName", fileName);
		params.put("base64Key", base64Key);
		params.put("fileContents", fileContents);

		// Response-file commands use the constructor form without an action argument.
		Command command = new Command("saveResponseFile", requestId, params);
		return requestHandler.saveSRFFile(command);
	}

	public BridgeResponse loadResponseFile(String fileName, String base64Key, String version, Integer requestId)
	{
		Map<String, Object> params = new HashMap<>();
		params.put("fileName", fileName);
		params.put("base64Key", base64Key);
		params.put("version", version);
		Command command = new Command("loadResponseFile", requestId, params);
		return requestHandler.loadSRFFile(command);
	}

	public BridgeResponse deleteResponseFile(String fileName, Integer requestId)
	{

		Map<String, Object> params = new HashMap<>();
		params.put("fileName", fileName);
		Command command = new Command("deleteResponseFile", requestId, params);
		return requestHandler.deleteSRFFile(command);
	}

	public BridgeResponse setProxy(String testUrl, String proxyAddress, String proxyTestIgnoreSSLErrors,
			Integer requestId)
	{
		Map<String, Object> params = new HashMap<>();
		params.put("testUrl", testUrl);
		params.put("proxyAddress", proxyAddress);
		params.put("proxyTestIgnoreSSLErrors", proxyTestIgnoreSSLErrors);
		Command command = new Command("setProxy", requestId, params);
		BridgeResponse result = requestHandler.setProxy(command);
		// The handler's result is stamped with the caller's request id here, so the caller can
		// match the reply to its request.
		result.setRequestId(requestId);
		return result;
	}

	/**
	 * Entries are handled in list order, and the first non-null response is returned without
	 * processing the rest. The handler returns null for entries whose command type is already
	 * completed, so those are skipped. Example: with entries [completed, pending A, pending B],
	 * the first is skipped, A is fetched and its response returned, and B is never fetched.
	 */
	public BridgeResponse preloadItems(PreloadList preloadList)
	{
		BridgeResponse internalResponse = new BridgeResponse();
		// If the list is empty or every entry is skipped, this blank response is returned,
		// carrying only the list's request id.
		internalResponse.setRequestId(preloadList.getRequestId());

		for (ResultEntry entry : (List<ResultEntry>) preloadList.getEntries())
		{
			BridgeResponse itemResponse = requestHandler.processPreloadItem(entry);

			if (itemResponse == null) continue;

			internalResponse = itemResponse;
			break;
		}

		return internalResponse;
	}

	/**
	 * Start the HTTP server.
	 **/
	public final boolean startHttpServer()
	{
		return serverState.isProxyEnabled();
	}

	public final boolean isSecureHostSet()
	{
		return serverState.isCacheEnabled();
	}

	public final boolean isInsecureHostSet()
	{
		return serverState.isOffline();
	}

	public final String getSecureBaseUrl()
	{
		return serverState.getProxyHost();
	}

	public final String getBaseUrl()
	{
		return serverState.getProxyPort();
	}

	public final BridgeResponse setWhitelist(String whiteListJson, Integer requestId)
	{
		Map<String, Object> params = new HashMap<>();
		params.put("whiteListJson", whiteListJson);
		// Whitelist commands pass a null action.
		Command command = new Command("setWhitelist", null, requestId, params);
		BridgeResponse result = requestHandler.setWhiteList(command);
		result.setRequestId(requestId);
		return result;
	}

	public final BridgeResponse addWhitelistEntries(String whiteListJson, Integer requestId)
	{
		Map<String, Object> params = new HashMap<>();
		params.put("whiteListJson", whiteListJson);
		Command command = new Command("addWhiteList", null, requestId, params);
		BridgeResponse result = requestHandler.addWhiteList(command);
		result.setRequestId(requestId);
		return result;
	}

	public final void clearWhitelist()
	{
		whitelist.clear();
	}

	public final void applyProxy(Proxy proxy)
	{
		whitelist.setProxy(proxy);
	}

	/**
	 * Clears the settings store and the whitelist, drops the handler's proxy override and its set
	 * of processed URLs, then turns proxy mode off, returning the bridge to its initial routing
	 * state.
	 */
	public final void resetAll()
	{
		settings.clear();
		whitelist.clear();
		requestHandler.clearProxyAddress();
		requestHandler.clearProcessedUrls();
		proxyMode = false;
	}

	public void stopHttpServer()
	{
		serverState.stopServer();
	}

	public final boolean isHttpServerRunning()
	{
		return serverState.isTestMode();
	}

	public final String getProxyAddress()
	{
		return whitelist.getProxyAddress();
	}

	public final CacheStore getSettings()
	{
		return settings;
	}

	public final CryptoService getCrypto()
	{
		return crypto;
	}

	public final SrfStorage getSrfStorage()
	{
		return srfStorage;
	}

	public final HttpClient getHttpClient()
	{
		return httpClient;
	}

	public final TestNavConfig getServerState()
	{
		return serverState;
	}

	public final ClientOptions getSessionCache()
	{
		return sessionCache;
	}

	public final ServerRequestHandler getRequestHandler()
	{
		return requestHandler;
	}

	public final DeviceSettings getWhitelist()
	{
		return whitelist;
	}

	public final boolean isProxyMode()
	{
		return proxyMode;
	}

	public final void setProxyMode(boolean newState)
	{
		this.proxyMode=newState;
	}

	public final boolean isStarted()
	{
		return started;
	}

	public final void setStarted(boolean newState)
	{
		this.started = newState;
	}

}
