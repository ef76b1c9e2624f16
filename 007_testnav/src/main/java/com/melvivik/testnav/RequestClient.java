/*
 * Handles requests from the embedded page. Each request method puts its arguments into a string
 * map under fixed keys, wraps the map in a Request with an action name and correlation id, and
 * returns the BridgeResponse that RequestHandler produces. Status queries are passed to the
 * ResourceLoader, and cache and proxy operations go to the WhiteList. The constructor registers
 * this client as the context of both the handler and the loader, which can then reach the other
 * collaborators through the getters. shutdown clears the caches and the handler's proxy and URL
 * state, then marks the client closed.
 */
package com.melvivik.testnav;

import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestClient {
    
	private ResponseCache browserHost;
	private ConfigSource networkSettings;
	private StateStore eventBus;
	private HttpClient timer;
	
	private ResourceLoader connection;
	protected ResponseListener listener;
	protected RequestHandler dispatcher;
	
	private WhiteList cache;
	/**
	 * closed is set by shutdown and setClosed, initialized by markInitialized, and both are read
	 * through their getters.
	 */
	private boolean closed;
	private boolean initialized;
	
	/**
	 * whiteList may be null, in which case a new WhiteList is created. dispatcher and connection
	 * are used before the constructor returns, so neither may be null.
	 */
	public RequestClient(ResponseCache browserHost, ConfigSource config, StateStore eventBus, HttpClient timer,
			ResourceLoader connection, ResponseListener listener, RequestHandler dispatcher, WhiteList whiteList) {
		this.closed = false;
		this.initialized = false;
		this.browserHost = browserHost;
		this.networkSettings = config;
		this.eventBus = eventBus;
		this.timer = timer;
		
		this.connection = connection;
		this.listener = listener;
		this.dispatcher = dispatcher;
		if (whiteList == null) {
			whiteList = new WhiteList();
		}
		this.cache = whiteList;
		this.dispatcher.setContext(this);
		this.connection.setContext(this);
	}
	
	/**
	 * Sends a message id as well as the correlation id, and returns the handler's response without
	 * stamping the correlation id on it.
	 */
	public BridgeResponse fetchFromServer(String resource, String messageId, Integer correlationId) {
		Map<String,String> opts = new HashMap<>();
		opts.put("url", resource);
		Request req = new Request("getFromServer", messageId, correlationId, opts);
		return this.dispatcher.getFromServer(req);
	}
	
	public BridgeResponse postToServer(String url, String messageId, Integer correlationId, String postData) {
		Map<String,String> opts = new HashMap<>();
		opts.put("url", url);
		opts.put("postBody", postData);
		Request req = new Request("postToServer", messageId, correlationId, opts);
		return this.dispatcher.postToServer(req);
	}
	
	/**
	 * Uses the Request form without a message id. The key and contents strings go into the map
	 * unchanged.
	 */
	public BridgeResponse saveResponseFile(String fileName, String base64Key, String fileContents, Integer correlationId) {
		Map<String,String> opts = new HashMap<>();
		opts.put("fileName", fileName);
		opts.put("base64Key", base64Key);
		opts.put("fileContents", fileContents);
		Request req = new Request("saveResponseFile", correlationId, opts);
		return this.dispatcher.saveResponseFile(req);
	}
	
	public BridgeResponse loadResponseFile(String fileName, String base64Key, String version, Integer correlationId) {
		Map<String,String> opts = new HashMap<>();
		opts.put("fileName", fileName);
		opts.put("base64Key", base64Key);
		opts.put("version", version);
		Request req = new Request("loadResponseFile", correlationId, opts);
		return this.dispatcher.loadResponseFile(req);
	}
	
	public BridgeResponse deleteResponseFile(String fileName, Integer correlationId) {
		Map<String,String> opts = new HashMap<>();
		opts.put("fileName", fileName);
		Request req = new Request("deleteResponseFile", correlationId, opts);
		return this.dispatcher.deleteResponseFile(req);
	}
	
	// Returns the first non-null response produced by the preload items
	public BridgeResponse sendRequest(PreloadRequest request) {
		// The pre-filled response, with only the correlation id set, is returned only when the
		// item list is empty. Otherwise each item's result replaces it, so if every item yields
		// null the method returns null.
		BridgeResponse resp = new BridgeResponse();
		resp.setCorrelationId(request.getCorrelationId());
		for (PreloadItem itm : (List<PreloadItem>) request.getItems()) {
			resp = this.dispatcher.processPreloadItem(itm);
			if (resp != null) {
				break;
			}
		}
		return resp;
	}
	
	public final boolean isReady() {
		return this.connection.isReady();
	}
	
	public void refresh() {
		this.connection.refresh();
	}
	
	/**
	 * ignoreSslErrors is passed as a string. The handler's response is stamped with the caller's
	 * correlation id, so the handler must not return null.
	 */
	public BridgeResponse setProxyConfig(String testUrl, String proxyHostAndPort, String ignoreSslErrors, Integer correlationId) {
		Map<String,String> opts = new HashMap<>();
		opts.put("testUrl", testUrl);
		opts.put("proxyAddress", proxyHostAndPort);
		opts.put("proxyTestIgnoreSSLErrors", ignoreSslErrors);
		Request req = new Request("setProxy", correlationId, opts);
		BridgeResponse resp = this.dispatcher.setProxy(req);
		resp.setCorrelationId(correlationId);
		return resp;
    }
	
	public final BridgeResponse setWhitelist(String whitelistArray, Integer correlationId) {
		Map<String,String> opts = new HashMap<>();
		opts.put("whiteListJson", whitelistArray);
		// Passes a null message id explicitly and forwards the JSON string without parsing it.
		Request req = new Request("setWhitelist", null, correlationId, opts);
		BridgeResponse resp = this.dispatcher.setWhiteList(req);
		resp.setCorrelationId(correlationId);
		return resp;
    }
	
	public final BridgeResponse addWhitelistEntry(String whiteListIpJson, Integer correlationId) {
		Map<String,String> opts = new HashMap<>();
		opts.put("whiteListJson", whiteListIpJson);
		Request req = new Request("addWhiteList", null, correlationId, opts);
		BridgeResponse resp = this.dispatcher.addWhiteList(req);
		resp.setCorrelationId(correlationId);
		return resp;
    }
	
	public final boolean hasPendingRequests() {
		return this.connection.hasPendingRequests();
	}
	
	public final boolean isUsingProxy() {
		return this.connection.isUsingProxy();
	}
	
	public final String getLastError() {
		return this.connection.getLastError();
	}
	
	public final String getSessionId() {
		return this.connection.getSessionId();
	}
	
	/**
	 * clearCache and applyProxy act on the WhiteList held in the cache field.
	 */
	public final void clearCache() {
		this.cache.clear();
	}
	
	public final void applyProxy(Proxy proxy) {
		this.cache.applyProxy(proxy);
	}

	/**
	 * Clears the browser host, then the WhiteList, then the handler's proxy and loaded-URL state.
	 * The connection itself is not stopped here.
	 */
	public final void shutdown() {
		this.browserHost.clear();
		this.cache.clear();
		this.dispatcher.clearProxyCache();
		this.dispatcher.clearLoadedUrls();
		// Shutdown marks the client as closed.
		this.closed = true;
	}
	
	public final boolean isListening() {
		return this.connection.isListening();
	}
	
	public final String getCacheDirectory() {
		return this.cache.getCacheDirectory();
	}

	public final ResponseCache getBrowserHost() {
		return browserHost;
	}

	public final ConfigSource getNetworkSettings() {
		return networkSettings;
	}

	public final StateStore getEventBus() {
		return eventBus;
	}

	public final HttpClient getTimer() {
		return timer;
	}

	public final ResourceLoader getConnection() {
		return connection;
	}

	public final ResponseListener getListener() {
		return listener;
	}

	public final RequestHandler getDispatcher() {
		return dispatcher;
	}

	public final WhiteList getCache() {
		return cache;
	}

	public final boolean isClosed() {
		return closed;
	}

	public final void setClosed(boolean b) {
		this.closed = b;		
	}

	public final boolean isInitialized() {
		return initialized;
	}

	public final void markInitialized(boolean b) {
		this.initialized = true;
	}

}
