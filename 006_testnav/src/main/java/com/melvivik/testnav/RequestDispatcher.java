/*
 * Packs each request's arguments into an AgentCommand (action name, optional type, callback id,
 * parameter map) and passes it to the shared RequestProcessor, returning the processor's
 * AgentResult to the caller. processPreloadBatch instead hands envelopes to the processor one at a
 * time. The class also holds the collaborators the processor reaches back through: cipher,
 * response file store, HTTP client, settings, cache and route config. It also keeps two session
 * flags, testActive and httpStarted, which decide which base URLs and HTTP client variants the
 * processor uses. The constructor registers this object with the processor first and with the
 * settings source second.
 */
package com.melvivik.testnav;

import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Responsible for making HTTP calls and acting as the glue between the various components
 */
public class RequestDispatcher 
{
	// class variables
	private ResponseCache         preloadCache;

	private TextCipher            cipher;
	private SessionRepository              responseFiles;
	private HttpTransport              httpClient;
	private SettingsSource           environment;
	protected RequestProcessor            processor;

	/**
	 * Route table and proxy state shared with the processor. It is never null after construction,
	 * because a missing one is replaced with a fresh ServerConfig.
	 */
	private ServerConfig             whitelistConfig;

	/**
	 * Set by the processor when a whitelist contains the test definition key, and cleared by
	 * resetSession. It chooses the secure base URL for preload items and the branch of the
	 * getItemFlavor rewrite.
	 */
	private boolean testActive = false;
	/**
	 * When true, the processor calls the HTTP client variants that ignore SSL errors for GET and
	 * POST.
	 */
	private boolean httpStarted = false;

	protected ResponseListener listener;

	/**
	 * Constructor for the class.  Sets up the passed in interfaces with our local variables.
	 * @param preloadCache
	 * @param cipher
	 * @param responseFiles
	 * @param httpClient
	 * @param environment
	 * @param listener
	 * @param processor
	 * @param whitelistConfig
	 */
	public RequestDispatcher(ResponseCache preloadCache, 
						  TextCipher cipher, 
						  SessionRepository responseFiles,
						  HttpTransport httpClient, 
						  SettingsSource environment,
						  ResponseListener listener,
						  RequestProcessor processor,
						  ServerConfig whitelistConfig) 
	{
		this.preloadCache = preloadCache;
		this.cipher = cipher;
		this.responseFiles = responseFiles;
		this.httpClient = httpClient;
		this.environment = environment;
		this.listener = listener;
		this.processor = processor;

		if (whitelistConfig == null) 
		{
			whitelistConfig = new ServerConfig();
		}
		this.whitelistConfig = whitelistConfig;

		// The processor reads every collaborator through this bridge, so it must be set before
		// anything is dispatched. applySettings comes last so it receives a fully wired
		// dispatcher.
		processor.setBridge(this);
		environment.applySettings(this);
				
	}

	
	/**
	 * The type is passed through so the processor can rewrite getItemFlavor content.
	 */
	public AgentResult fetchFromServer(String url, String type, Integer callbackId)
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("url", url);

		AgentCommand command = new AgentCommand("getFromServer", type, callbackId, params);

		return processor.getFromServer(command);
	}
	
		
	/**
	 * If the type is exitTest or submitTest and the reply is 200, the processor calls
	 * resetSession.
	 */
	public AgentResult postToServer(String url, String type, Integer callbackId, String postBody) 
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("url", url);
		params.put("postBody", postBody);

		AgentCommand command = new AgentCommand("postToServer", type, callbackId, params);

		return processor.postToServer(command);
	}
	
	
	public AgentResult saveResponseFile(String fileName, String base64Key, String fileContents, Integer callbackId)
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("fileName", fileName);
		params.put("base64Key", base64Key);
		params.put("fileContents", fileContents);

		AgentCommand command = new AgentCommand("saveResponseFile", callbackId, params);

		return processor.saveSRFFile(command);
	}
	
	
	/**
	 * In the processor, a null version or "1" returns the raw SRF contents, and any other version
	 * returns the JSON of the whole result.
	 */
	public AgentResult loadResponseFile(String fileName, String base64Key, String version, Integer callbackId)
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("fileName", fileName);
		params.put("base64Key", base64Key);
		params.put("version", version);

		AgentCommand command = new AgentCommand("loadResponseFile", callbackId, params);

		return processor.loadSRFFile(command);
	}
	
	
	public AgentResult deleteResponseFile(String fileName, Integer callbackId)
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("fileName", fileName);

		AgentCommand command = new AgentCommand("deleteResponseFile", callbackId, params);

		return processor.deleteSRFFile(command);
	}
	
	
	public AgentResult setProxy(String testUrl, String proxyAddress, String proxyTestIgnoreSSLErrors, Integer callbackId)
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("testUrl", testUrl);
		params.put("proxyAddress", proxyAddress);
		params.put("proxyTestIgnoreSSLErrors", proxyTestIgnoreSSLErrors);

		AgentCommand command = new AgentCommand("setProxy", callbackId, params);

		AgentResult results = processor.setProxy(command);
		// The callback id is set again because the processor's setProxy does not copy it from the
		// command.
		results.setCallbackId(callbackId);

		return results;
	}
	

	/**
	 * Processes pending items in order and stops at the first item that yields a non-null result.
	 * Completed items return null and are passed over, so with an empty or fully completed list
	 * the caller gets an empty result tagged with the batch id.
	 */
	public AgentResult processPreloadBatch(PreloadBatch batch)
	{
		AgentResult results = new AgentResult();
		results.setCallbackId(batch.getBatchId());
		
		for (AgentEnvelope item : (List<AgentEnvelope>) batch.getPendingItems())
		{
			AgentResult itemResult = processor.processPreloadItem(item);
			if (itemResult != null) {results = itemResult; break;}
		}
		
		return results;
	}


	public final boolean startHttpServer() 
	{
		return this.environment.isLockdownEnabled();
	}


	public final boolean isSecureMode() 
	{
		return environment.isSecureMode();
	}


	public final boolean isReadOnlyMode()
	{
		return environment.isKioskMode();
	}


	public final String getSecureBaseUrl() 
	{
		String baseURL = "";
		baseURL = environment.getServerName();
		return baseURL;
	}


	public final String getBaseUrl()
	{
		String baseURL = "";
		baseURL = environment.getServerUrl();
		return baseURL;
	}


	/**
	 * Replaces the whole route table. The processor clears the cache and loaded paths first and
	 * may change testActive.
	 */
	public final AgentResult setWhitelist(String whiteListJson, Integer callbackId)
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("whiteListJson", whiteListJson);
		AgentCommand command = new AgentCommand("setWhitelist", null, callbackId, params);

		AgentResult result = processor.setWhiteList(command);
		result.setCallbackId(callbackId);

		return result;
	}


    /**
     * Adds routes on top of the current table without clearing it or the cache.
     */
    public final AgentResult addWhiteList(String whiteListJson, Integer callbackId)
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("whiteListJson", whiteListJson);
		AgentCommand command = new AgentCommand("addWhiteList", null, callbackId, params);

		AgentResult result = processor.addWhiteList(command);
		result.setCallbackId(callbackId);

		return result;
	}


	/**
	 * Resets only the route config, leaving the cache, override proxy and loaded paths in place,
	 * unlike resetSession.
	 */
	public final void clearWhitelist()
	{
		this.whitelistConfig.reset();
	}
	
	/**
	 * Setter for the proxy attribute.  This value is used to determine if we are using a proxy server
	 * @param proxy Proxy
	 */
	public final void applyProxy(Proxy proxy)
	{
		this.whitelistConfig.setSystemProxy(proxy);
	}
	

	/**
	 * Clears all session state so the next whitelist starts fresh: cached responses, routes,
	 * override proxy and the processor's record of loaded paths. httpStarted is left unchanged.
	 */
	public final void resetSession()
	{
		preloadCache.clear();
		whitelistConfig.reset();
		processor.clearProxy();
		processor.clearLoadedPaths();

		this.testActive = false;
	}
	
	
	public void shutdown() 
	{
		environment.stopServers();
	}

	
	public final boolean isHttpServerRunning()
	{
		return environment.isTestingMode();
	};

	public final ResponseCache getCache() 
	{
		return preloadCache;
	}

	/**
	 * Static and stateless: it builds a new AesCipher keyed with the given bytes.
	 */
	public static CipherProvider wrapBytesResponse(byte[] result)
	{
		AesCipher aesCipher = new AesCipher();
		aesCipher.setKey(result);
		return aesCipher;
	}
	
	public final TextCipher getCipher() 
	{
		return cipher;
	}
	
	public final SessionRepository getResponseFiles() 
	{
		return responseFiles;
	}
	
	public final HttpTransport getHttpClient()
	{
		return httpClient;
	}
	
	public final SettingsSource getEnvironment() 
	{
		return environment;
	}
	
	
	public final ResponseListener getListener()
	{
		return listener;
	}

	public final String getProxyAddress() 
	{
		return whitelistConfig.getBaseUrl();
	}
	
	public final RequestProcessor getProcessor()
	{
		return processor;
	}

	public final ServerConfig getWhitelistConfig() 
	{
		return whitelistConfig;
	}

	public final boolean isTestActive() 
	{
		return testActive;
	}

	public final void setTestActive(boolean testActive) 
	{
		this.testActive = testActive;
	}

	public final boolean isHttpStarted() 
	{
		return httpStarted;
	}
	
	public final void setHttpStarted(boolean started)
	{
		this.httpStarted = started;
	}
}
