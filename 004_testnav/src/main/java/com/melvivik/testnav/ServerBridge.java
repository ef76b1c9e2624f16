package com.melvivik.testnav;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerBridge {

    private ResponseCacheStore testSession;
    private AccessContext crypto;
    private SrfStoreHolder fileStore;
    private HttpFetcher httpClient;
    private CookieStore settings;
    protected ResponseListener listener;
    protected RequestHandler requestHandler;
    private RemoteConfig serverConfig;

    private boolean localMode = false;
    private boolean sslIgnored = false;

    public ServerBridge(ResponseCacheStore testSession, AccessContext crypto, SrfStoreHolder fileStore, HttpFetcher httpClient, CookieStore settings,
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
        settings.setBridge(this);
    }

    public CommandResponse getFromServer(String url, String type, Integer callbackId) {
        Map params = new HashMap();
        params.put("url", url);
        Command command = new Command("getFromServer", type, callbackId, params);
        return requestHandler.getFromServer(command);
    }

    public CommandResponse postToServer(String url, String type, Integer callbackId, String postBody) {
        Map params = new HashMap();
        params.put("url", url);
        params.put("postBody", postBody);
        Command command = new Command("postToServer", type, callbackId, params);
        return requestHandler.postToServer(command);
    }

    public CommandResponse saveResponseFile(String fileName, String base64Key, String fileContents, Integer callbackId) {
        Map params = new HashMap();
        params.put("fileName", fileName);
        params.put("base64Key", base64Key);
        params.put("fileContents", fileContents);
        Command command = new Command("saveResponseFile", callbackId, params);
        return requestHandler.saveSRFFile(command);
    }

    public CommandResponse loadResponseFile(String fileName, String base64Key, Integer callbackId) {
        Map params = new HashMap();
        params.put("fileName", fileName);
        params.put("base64Key", base64Key);
        Command command = new Command("loadResponseFile", callbackId, params);
        return requestHandler.loadSRFFile(command);
    }

    public CommandResponse deleteResponseFile(String fileName, Integer callbackId) {
        Map params = new HashMap();
        params.put("fileName", fileName);
        Command command = new Command("deleteResponseFile", callbackId, params);
        return requestHandler.deleteSRFFile(command);
    }

    public CommandResponse setProxy(String proxyTestUrl, String proxyAddress, String proxyTestIgnoreSSLErrors, Integer callbackId) {
        Map params = new HashMap();
        params.put("testUrl", proxyTestUrl);
        params.put("proxyAddress", proxyAddress);
        params.put("proxyTestIgnoreSSLErrors", proxyTestIgnoreSSLErrors);
        Command command = new Command("setProxy", callbackId, params);
        CommandResponse response = requestHandler.setProxy(command);
        response.setCallbackId(callbackId);
        return response;
    }

    public CommandResponse preloadAll(PreloadBatch preloadBatch) {
        CommandResponse response = new CommandResponse();
        response.setCallbackId(preloadBatch.getBatchId());
        Iterator iter = preloadBatch.getPending().iterator();
        while (iter.hasNext()) {
            response = requestHandler.processPreloadItem((PreloadRequest) iter.next());
            if (response != null) {
                break;
            }
        }
        return response;
    }

    public final boolean startHttpServer() {
        return settings.startServer();
    }

    public final boolean isLocalReplaceEnabled() {
        return settings.isLocalReplace();
    }

    public final boolean isRemoteReplaceEnabled() {
        return settings.isRemoteReplace();
    }

    public final String getLocalBaseUrl() {
        return settings.getLocalBaseUrl();
    }

    public final String getRemoteBaseUrl() {
        return settings.getRemoteBaseUrl();
    }

    public final CommandResponse setWhitelist(String config, Integer callbackId) {
        Map params = new HashMap();
        params.put("whiteListJson", config);
        Command command = new Command("setWhitelist", null, callbackId, params);
        CommandResponse response = requestHandler.setWhiteList(command);
        response.setCallbackId(callbackId);
        return response;
    }

    public final CommandResponse addWhiteList(String config, Integer callbackId) {
        Map params = new HashMap();
        params.put("whiteListJson", config);
        Command command = new Command("addWhiteList", null, callbackId, params);
        CommandResponse response = requestHandler.addWhiteList(command);
        response.setCallbackId(callbackId);
        return response;
    }

    public final void resetWhitelist() {
        serverConfig.reset();
    }

    public final void applyProxy(Proxy proxy) {
        serverConfig.setSystemProxy(proxy);
    }

    public final void resetSession() {
        testSession.clearAll();
        serverConfig.reset();
        requestHandler.clearProxyAddress();
        requestHandler.cleanUp();
        localMode = false;
    }

    public void shutDown() {
        settings.stopServer();
    }

    public final boolean isServerRunning() {
        return settings.isServerRunning();
    }

    public final String getProxyAddress() {
        return serverConfig.getBaseUrl();
    }

    public final ResponseCacheStore getSession() {
        return testSession;
    }

    public final AccessContext getCrypto() {
        return crypto;
    }

    public final SrfStoreHolder getFileStore() {
        return fileStore;
    }

    public final HttpFetcher getHttpClient() {
        return httpClient;
    }

    public final CookieStore getSettings() {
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

    public static SrfDocument createFromBytes(byte[] srf) {
        SrfDocumentReader doc = new SrfDocumentReader();
        doc.read(srf);
        return doc;
    }

}
