/*
 * Wires the session cache, cryptor, file store, HTTP client, settings, listener and RequestHandler
 * together and exposes agent operations as methods with plain arguments. Most of them pack their
 * arguments into a params map under the keys RequestHandler reads, wrap them in an AgentCommand
 * and return the handler's AgentResult. The constructor registers this instance with both the
 * handler and the settings, so the handler's calls to getServerConfig, getLocalMode and the other
 * accessors reach it. localMode and sslIgnored live here and steer the handler's fetch paths; the
 * handler's setWhiteList sets localMode and resetSession clears it.
 */
package com.melvivik.testnav;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerBridge {

    /**
     * Session cache filled by getContentItem with decoded responses and cleared by resetSession
     * and the handler's setWhiteList.
     */
    private ResponseCacheStore testSession;
    private Cryptor crypto;
    private SrfStoreHolder fileStore;
    private ContentFetcher httpClient;
    private AppSettings settings;
    protected ResponseListener listener;
    protected RequestHandler requestHandler;
    private RemoteConfig serverConfig;

    /**
     * false selects the remote branch in getFromServer's getItemFlavor replacement and the remote
     * base URL in processPreloadItem.
     */
    private boolean localMode = false;
    /**
     * When true, the handler's GET, POST and fetch paths use the client's SSL-ignoring variants.
     */
    private boolean sslIgnored = false;

    /**
     * A null customConfig is replaced with a fresh RemoteConfig, so serverConfig is never null.
     * Registration runs last, after every field is assigned, so the handler and settings see a
     * complete bridge.
     */
    public ServerBridge(ResponseCacheStore testSession, Cryptor crypto, SrfStoreHolder fileStore, ContentFetcher httpClient, AppSettings settings,
            ResponseListener callback, RequestHandler requestHandler, RemoteConfig customConfig) {
        this.testSession = testSession;
        this.crypto = crypto;
        this.fileStore = fileStore;
        this.httpClient = httpClient;
        this.settings = settings;
        this.listener = callback;
        this.requestHandler = requestHandler;
        if (customConfig == null) {
            customConfig = new RemoteConfig();
        }
        this.serverConfig = customConfig;
        requestHandler.setBridge(this);
        settings.setProvider(this);
    }

    /**
     * type becomes the command type, which the handler checks for getItemFlavor.
     */
    public AgentResult getFromServer(String url, String type, Integer callbackId) {
        Map params = new HashMap();
        params.put("url", url);
        AgentCommand command = new AgentCommand("getFromServer", type, callbackId, params);
        return requestHandler.getFromServer(command);
    }

    /**
     * type is checked by the handler for exitTest and submitTest, which reset the session after a
     * 200.
     */
    public AgentResult postToServer(String url, String type, Integer callbackId, String postBody) {
        Map params = new HashMap();
        params.put("url", url);
        params.put("postBody", postBody);
        AgentCommand command = new AgentCommand("postToServer", type, callbackId, params);
        return requestHandler.postToServer(command);
    }

    public AgentResult saveResponseFile(String fileName, String base64Key, String fileContents, Integer callbackId) {
        Map params = new HashMap();
        params.put("fileName", fileName);
        params.put("base64Key", base64Key);
        params.put("fileContents", fileContents);
        AgentCommand command = new AgentCommand("saveResponseFile", callbackId, params);
        return requestHandler.saveSRFFile(command);
    }

    public AgentResult loadResponseFile(String fileName, String base64Key, Integer callbackId) {
        Map params = new HashMap();
        params.put("fileName", fileName);
        params.put("base64Key", base64Key);
        AgentCommand command = new AgentCommand("loadResponseFile", callbackId, params);
        return requestHandler.loadSRFFile(command);
    }

    public AgentResult deleteResponseFile(String fileName, Integer callbackId) {
        Map params = new HashMap();
        params.put("fileName", fileName);
        AgentCommand command = new AgentCommand("deleteResponseFile", callbackId, params);
        return requestHandler.deleteSRFFile(command);
    }

    public AgentResult setProxy(String proxyTestUrl, String proxyAddress, String proxyTestIgnoreSSLErrors, Integer callbackId) {
        Map params = new HashMap();
        params.put("testUrl", proxyTestUrl);
        params.put("proxyAddress", proxyAddress);
        params.put("proxyTestIgnoreSSLErrors", proxyTestIgnoreSSLErrors);
        AgentCommand command = new AgentCommand("setProxy", callbackId, params);
        // The callback id is set again here because the handler's setProxy never sets it on its
        // result.
        AgentResult response = requestHandler.setProxy(command);
        response.setCallbackId(callbackId);
        return response;
    }

    /**
     * Walks the pending items in order and returns the first non-null result from
     * processPreloadItem, stopping there. If every item returns null, or there are none, the
     * result carries only the batch id as its callback id.
     */
    public AgentResult preloadAll(PreloadBatch preloadBatch) {
        AgentResult response = new AgentResult();
        response.setCallbackId(preloadBatch.getBatchId());
        Iterator iter = preloadBatch.getPendingItems().iterator();
        while (iter.hasNext()) {
            AgentResult itemResponse = requestHandler.processPreloadItem((AgentEnvelope) iter.next());
            if (itemResponse != null) {
                response = itemResponse;
                break;
            }
        }
        return response;
    }

    public final boolean startHttpServer() {
        return settings.isEnabled();
    }

    public final boolean isLocalReplaceEnabled() {
        return settings.isTestMode();
    }

    public final boolean isRemoteReplaceEnabled() {
        return settings.isStrict();
    }

    public final String getLocalBaseUrl() {
        return settings.getStartPage();
    }

    public final String getRemoteBaseUrl() {
        return settings.getLaunchUrl();
    }

    public final AgentResult setWhitelist(String config, Integer callbackId) {
        Map params = new HashMap();
        params.put("whiteListJson", config);
        AgentCommand command = new AgentCommand("setWhitelist", null, callbackId, params);
        // The handler's setWhiteList does not set a callback id, so it is added on the next line.
        AgentResult response = requestHandler.setWhiteList(command);
        response.setCallbackId(callbackId);
        return response;
    }

    public final AgentResult addWhiteList(String config, Integer callbackId) {
        Map params = new HashMap();
        params.put("whiteListJson", config);
        AgentCommand command = new AgentCommand("addWhiteList", null, callbackId, params);
        AgentResult response = requestHandler.addWhiteList(command);
        response.setCallbackId(callbackId);
        return response;
    }

    public final void resetWhitelist() {
        serverConfig.reset();
    }

    public final void applyProxy(Proxy proxy) {
        serverConfig.setSystemProxy(proxy);
    }

    /**
     * Clears the session cache, whitelist rules, custom proxy and loadedUrls, and sets localMode
     * back to false.
     */
    public final void resetSession() {
        testSession.clearAll();
        serverConfig.reset();
        requestHandler.clearProxyAddress();
        requestHandler.cleanUp();
        localMode = false;
    }

    public void shutDown() {
        settings.isOffline();
    }

    public final boolean isServerRunning() {
        return settings.isLocalOnly();
    }

    public final String getProxyAddress() {
        return serverConfig.getBaseUrl();
    }

    public final ResponseCacheStore getSession() {
        return testSession;
    }

    public final Cryptor getCrypto() {
        return crypto;
    }

    public final SrfStoreHolder getFileStore() {
        return fileStore;
    }

    public final ContentFetcher getHttpClient() {
        return httpClient;
    }

    public final AppSettings getSettings() {
        return settings;
    }

    public final ResponseListener getListener() {
        return listener;
    }

    public final RequestHandler getRequestHandler() {
        return requestHandler;
    }

    public final RemoteConfig getServerConfig() {
        return serverConfig;
    }

    public final boolean getLocalMode() {
        return localMode;
    }

    public final void setLocalMode(boolean newMode) {
        localMode = newMode;
    }

    public final boolean getSslIgnored() {
        return sslIgnored;
    }

    public final void setSslIgnored(boolean newFlag) {
        sslIgnored = newFlag;
    }

    /**
     * Builds an AesCipher keyed with the given bytes; it uses no bridge state, which is why it can
     * be static.
     */
    public static CipherProvider createFromBytes(byte[] srf) {
        AesCipher doc = new AesCipher();
        doc.setKey(srf);
        return doc;
    }

}
