/*
 * Turns agent commands into HTTP work against whitelisted remote servers and packs each outcome
 * into an AgentResult. Each request URL is matched to a UrlRule from the bridge's RemoteConfig,
 * and its path is grafted onto the rule's base URL. Bodies are encrypted or decoded with the
 * rule's replacement key whenever that key is non-empty. getContentItem is the shared fetch path
 * for getFromServer and processPreloadItem; it retries recursively and records fetched URLs in
 * loadedUrls, which setWhiteList and the bridge's resetSession empty through cleanUp. setBridge
 * must run before the request methods, since they read every collaborator from the bridge.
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

public class RequestHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(RequestHandler.class);
    /**
     * Passed as the retries argument to getContentItem, so a fetch that never returns 200 is tried
     * three times: the first call with 2, then recursive calls with 1 and 0, where the 0 call
     * returns its response.
     */
    private int maxRetries = 2;
    private ServerBridge bridge;
    /**
     * URLs whose fetch returned 200 and, for .par URLs, whose extraction also succeeded; it
     * decides whether a .par file still needs extracting. Backed by a ConcurrentHashMap, so
     * concurrent calls can add and test entries without external locking.
     */
    private Set loadedUrls;
    
    public RequestHandler() {
        loadedUrls = Collections.newSetFromMap(new ConcurrentHashMap());
    }

    public final void setBridge(ServerBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Fetches the "url" parameter through the matching rule and returns the body as a UTF-8
     * message, plus the response headers. The result flag is set true only on a final 200. Any
     * exception, including a missing rule or URL, is logged and the result is returned with
     * whatever was set before the failure.
     */
    public final AgentResult getFromServer(AgentCommand command) {
        logger.debug("Inside getFromServer");
        AgentResult response = new AgentResult();
        String url = (String) command.getParams().get("url");
        try {
            response.setCallbackId(command.getCallbackId());
            UrlRule rule = bridge.getServerConfig().findRule(url);
            URL uri = new URL(url);
            // Only the path of the requested URL survives: a request whose path is /x/item.html,
            // under a rule whose base URL is B, is fetched from B + "/x/item.html", and host and
            // query string are dropped.
            CachedResponse cached = getContentItem(new URL(rule.getBaseUrl() + uri.getPath()).toString(), rule, maxRetries);
            // A null body becomes an empty string, so the replacement step and setMessage always
            // receive text.
            String content = new String(cached.getBody()==null?"".getBytes():cached.getBody(), "UTF-8");
            //Pre-process local replace
            if (command.getType() != null && command.getType().equals("getItemFlavor")) {
                // Only for getItemFlavor commands, and only when the replacement flag for the
                // current mode is off, one settings value is swapped for another. replaceAll
                // treats its first argument as a regular expression, so special characters in that
                // value change what matches.
                if (bridge.getLocalMode() && !bridge.isLocalReplaceEnabled()) {
                    String out = content.replaceAll(bridge.getSettings().getProxyHost(), bridge.getSettings().getStartPage());
                    content = out;
                }
                else if (!bridge.getLocalMode() && !bridge.isRemoteReplaceEnabled()) {
                    String out = content.replaceAll(bridge.getSettings().getUserAgent(), bridge.getSettings().getLaunchUrl());
                    content = out;
                }
            }

            response.setMessage(content);
            // Headers are stored under the caller's original URL rather than the rewritten
            // base-URL form.
            response.putResultHeaders(url, cached.getHeaders());
            if (cached.getResponseCode() == 200) {
                response.setResult(true);
            }
        }
        catch (Exception e) {
            logger.error("Error in getFromServer", e);
        }
        return response;
    }

    /**
     * Posts "postBody" as UTF-8 to the rule's base URL plus the request path, encrypting it first
     * when the rule key is non-empty, and decoding the reply with that key only on a 200. There is
     * no retry, and the system proxy is used instead of the proxy that fetches use. A 200 reply to
     * an exitTest or submitTest command also resets the bridge session, clearing the cache, rules,
     * custom proxy and loadedUrls.
     */
    public final AgentResult postToServer(AgentCommand command) {
        logger.debug("Inside postToServer");
        AgentResult response = new AgentResult();
        String url = (String) command.getParams().get("url");
        String postBody = (String) command.getParams().get("postBody");
        try {
            response.setCallbackId(command.getCallbackId());
            // A missing postBody throws here; the catch below returns a result with only the
            // callback id set.
            byte[] requestBody = postBody.getBytes("UTF-8");
            UrlRule rule = bridge.getServerConfig().findRule(url);
            if (!rule.getReplacement().equals("")) {
                requestBody = bridge.getCrypto().encrypt(requestBody, rule.getReplacement());
            }
            URL originalUrl = new URL(url);
            URL encryptedUrl = new URL(rule.getBaseUrl() + originalUrl.getPath());
            CachedResponse connection;
            if (bridge.getSslIgnored()) {
                connection = bridge.getHttpClient().postIgnoringSsl(encryptedUrl, bridge.getServerConfig().getSystemProxy(), requestBody);
            }
            else {
                connection = bridge.getHttpClient().post(encryptedUrl, bridge.getServerConfig().getSystemProxy(), requestBody);
            }
            response.putResultHeaders(url, connection.getHeaders());
            if (!rule.getReplacement().equals("") && connection.getResponseCode() == 200) {
                connection.decodeBody(bridge.getCrypto(), rule.getReplacement());
            }
            // A non-200 body is passed through undecoded, since decoding happens only on 200.
            String returnPostBody = new String(connection.getBody(), "UTF-8");
            response.setMessage(returnPostBody);
            if (connection.getResponseCode() == 200) {
                response.setResult(true);
                if (command.getType() != null && (command.getType().equals("exitTest") || command.getType().equals("submitTest"))) {
                    bridge.resetSession();
                }
            }
        }
        catch (Exception e) {
            logger.error("Error in postToServer", e);
        }
        return response;
    }

    /**
     * Reports through the item's command type: null when the command type is already completed,
     * markItemDone's result on 200, and a fail result otherwise. ServerBridge.preloadAll returns
     * the first non-null value it gets back from this method.
     */
    public final AgentResult processPreloadItem(AgentEnvelope request) {
        AgentResult failed = new AgentResult();
        if (request.getCommandType().isCompleted()) {
            return null;
        }
        URL url = null;
        try {
            // The agent id carries the item URL; its path is rebased on the local or remote base
            // URL from the settings, chosen by local mode.
            url = new URL(request.getAgentId());
            if (bridge.getLocalMode()) {
                url = new URL(bridge.getLocalBaseUrl() + url.getPath());
            }
            else {
                url = new URL(bridge.getRemoteBaseUrl() + url.getPath());
            }
        }
        catch (MalformedURLException e) {
            logger.error("Invalid url in processPreloadItem.  Provided : {}, constructed : {}, error : {}", new Object[]{request.getAgentId(), (bridge.getLocalMode() ? bridge.getLocalBaseUrl() : bridge.getRemoteBaseUrl()) + (url == null ? "Invalid" : url.getPath()), e.getMessage()});
            failed = request.getCommandType().fail(request, "Invalid url : " + request.getAgentId());
            return failed;
        }
        // The rule is matched against the rebased URL, while getContentItem is given the agent id
        // exactly as received.
        UrlRule rule = bridge.getServerConfig().findRule(url.toString());
        CachedResponse cached = this.getContentItem(request.getAgentId(), rule, maxRetries);
        // Headers are attached to the request whatever the status, before success or failure is
        // reported.
        request.setData(cached.getHeaders());
        if (cached.getResponseCode() == 200) {
            return request.getCommandType().markItemDone(request);
        }
        // If the body cannot be turned into a string, for example when it is null, the failure
        // message stays "General error".
        String preloadContent = "General error";
        try {
            preloadContent = new String(cached.getBody(), "UTF-8");
        }
        catch (Exception e) {
        }
        return request.getCommandType().fail(request, preloadContent);
    }

    /**
     * Fetches through the configured proxy, recursing with retries - 1 until a 200 arrives or
     * retries is at most zero, then returning the last response as is. A malformed URL yields code
     * 400 and any other exception 500, with no retry in either case. On a 200 not yet loaded, a
     * non-empty rule key decodes the body and stores the response in the session cache under its
     * result source URL; with an empty key it is only marked loaded.
     */
    public final CachedResponse getContentItem(String url, UrlRule rule, int retries) {
        CachedResponse cached = new CachedResponse();
        try {
            if (bridge.getSslIgnored()) {
                cached = bridge.getHttpClient().getIgnoringSsl(new URL(url), bridge.getServerConfig().getProxy());
            }
            else {
                cached = bridge.getHttpClient().fetch(new URL(url), bridge.getServerConfig().getProxy());
            }
            if (cached.getResponseCode() == 200) {
                if (!cached.isLoaded()) {
                    if (!rule.getReplacement().equals("")) {
                        cached.decodeBody(bridge.getCrypto(), rule.getReplacement());
                        bridge.getSession().put(cached.getResultSourceUrl(), cached);
                    }
                    else {
                        cached.setLoaded(true);
                    }
                }
                //A .par file is extracted only the first time its URL is loaded
                if (url.endsWith(".par")) {
                    // extracted starts true so a .par URL already in loadedUrls passes straight
                    // through. A failed first extraction keeps the URL out of loadedUrls, so the
                    // next fetch tries again, and turns this response into a 500.
                    boolean extracted = true;
                    if (!loadedUrls.contains(url)) {
                        extracted = cached.extractParFile(bridge);
                    }
                    if (extracted) {
                        loadedUrls.add(url);
                    }
                    else {
                        cached.setResponseCode(500);
                    }
                }
                else {
                    // Non-.par URLs are added on every successful fetch; the set ignores
                    // duplicates.
                    loadedUrls.add(url);
                }
                return cached;
            }
            else if (retries <= 0) {
                // "Unknown" is kept only for an unsupported encoding; a null body throws
                // NullPointerException, which the outer catch turns into a 500.
                String content = "Unknown";
                try {
                    content = new String(cached.getBody(), "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                }
                logger.error("Ran out of retries in getContentItem : {}.  HTTP code on last try : {}, HTTP response on last try : {}", new Object[]{url, cached.getResponseCode(), content});
                return cached;
            }
            logger.debug("Inside getContentItem, retries left : {}", retries - 1);
            // Recursion depth equals the starting retries value, so it stays small with
            // maxRetries.
            return this.getContentItem(url, rule, retries - 1);
        }
        catch (MalformedURLException e) {
            cached.setResponseCode(400);
            logger.error("Invalid url in getContentItem : {}", e.getMessage());
            return cached;
        }
        catch (Exception e) {
            cached.setResponseCode(500);
            logger.error("General error in getContentItem : {}", e.getMessage());
            return cached;
        }
    }

    /**
     * Replaces the whole rule set: resets the RemoteConfig, clears the session cache and
     * loadedUrls, then adds one rule per element of the "whiteListJson" array. Each element needs
     * urlKey and remoteUrl strings and a base64Key member, which may be JSON null. After the loop
     * the server start hook runs when isServerRunning is false. Because the reset runs first, an
     * error partway leaves only the rules added before it.
     */
    public final AgentResult setWhiteList(AgentCommand command) {
        logger.debug("Inside setWhiteList");
        AgentResult response = new AgentResult();
        RemoteConfig config = bridge.getServerConfig();
        Gson gson = new Gson();
        try {
            config.reset();
            bridge.getSession().clearAll();
            this.cleanUp();
            JsonParser parser = new JsonParser();
            JsonArray jsonArray = parser.parse((String) command.getParams().get("whiteListJson")).getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); ++i) {
                String urlKey;
                JsonObject obj = gson.fromJson(jsonArray.get(i), JsonObject.class);
                // contains matches the literal text, not a pattern. A matching key sets remote
                // mode when it holds "https:" in any letter case and local mode otherwise; a later
                // matching element overrides an earlier one.
                if ((urlKey = obj.get("urlKey").getAsString()).contains("/test/)(.*)/testdef")) {
                    if (urlKey.toLowerCase().contains("https:")) {
                        bridge.setLocalMode(false);
                    }
                    else {
                        bridge.setLocalMode(true);
                    }
                }
                String remoteUrl = obj.get("remoteUrl").getAsString();
                // A JSON null key becomes "", which the fetch and post paths treat as no
                // encryption.
                String base64Key = obj.get("base64Key").isJsonNull() ? "" : obj.get("base64Key").getAsString();
                config.addRule(urlKey, remoteUrl, base64Key);
                logger.debug("Added whitelist entry for {} with remote url {}, base64key was {}", new Object[]{urlKey, remoteUrl, base64Key.equals("null") ? "not set" : "set"});
            }
            if (!bridge.isServerRunning()) {
                logger.debug("Inside setWhiteList, http server being started");
                bridge.startHttpServer();
            }
            response.setResult(true);
            response.setMessage("Successfully set the whitelist");
        }
        catch (Exception e) {
            response.setResult(false);
            response.setMessage("General Error");
            logger.error("General error in setWhiteList : {}", (Object) e.getMessage());
        }
        return response;
    }

    /**
     * The result flag mirrors the boolean from the file store's checkPermission; an
     * ErrorCodeException is logged with its code and reported as a failure.
     */
    public final AgentResult saveSRFFile(AgentCommand command) {
        logger.debug("Inside saveSRFFile");
        AgentResult response = new AgentResult();
        boolean saved = false;
        String fileName = (String) command.getParams().get("fileName");
        String base64Key = (String) command.getParams().get("base64Key");
        String fileContents = (String) command.getParams().get("fileContents");
        try {
            saved = bridge.getFileStore().checkPermission(fileName, base64Key, fileContents, bridge.getCrypto());
        }
        catch (ErrorCodeException ex) {
            logger.error("Unable to save SRF file. Code : {}", ex.getCode());
        }
        if (saved) {
            response.setResult(true);
            response.setMessage("Successfully saved response file");
        }
        else {
            response.setResult(false);
            response.setMessage("Failed to save response file");
        }
        return response;
    }

    /**
     * Success means resolveName returned non-null text, which becomes the message; an
     * ErrorCodeException leaves it null and reports failure.
     */
    public final AgentResult loadSRFFile(AgentCommand command) {
        logger.debug("Inside loadSRFFile");
        AgentResult response = new AgentResult();
        String contents = null;
        String fileName = (String) command.getParams().get("fileName");
        String base64Key = (String) command.getParams().get("base64Key");
        try {
            contents = bridge.getFileStore().resolveName(fileName, base64Key, bridge.getCrypto());
        }
        catch (ErrorCodeException ex) {
            logger.error("Unable to load SRF file. Code : {}", ex.getCode());
        }
        if (contents != null) {
            response.setResult(true);
            response.setMessage(contents);
        }
        else {
            response.setResult(false);
            response.setMessage("Unable to load SRF file");
        }
        return response;
    }

    /**
     * Always reports success; the file store call's return value is not consulted.
     */
    public final AgentResult deleteSRFFile(AgentCommand command) {
        logger.debug("Inside deleteSRFFile");
        AgentResult response = new AgentResult();
        String fileName = (String) command.getParams().get("fileName");
        bridge.getFileStore().isCached(fileName);
        response.setResult(true);
        response.setMessage("Successfully deleted response file");
        return response;
    }

    /**
     * Static, so it needs no bridge; writes the "logMessage" parameter at debug level.
     */
    public static void logMessage(AgentCommand command) {
        String message = (String) command.getParams().get("logMessage");
        logger.debug(message);
    }

    /**
     * Empty test URL and empty proxy address together clear the custom proxy. Otherwise the proxy
     * is kept only if it is not NO_PROXY and a HEAD request through it returns 200; any other
     * outcome clears it and reports failure. If only one of the two is empty the test path still
     * runs, and an empty test URL throws MalformedURLException.
     */
    public final AgentResult setProxy(AgentCommand command) {
        logger.debug("Inside setProxy");
        AgentResult response = new AgentResult();
        String testUrl = (String) command.getParams().get("testUrl");
        String proxyAddress = (String) command.getParams().get("proxyAddress");
        String ignoreSSL = (String) command.getParams().get("proxyTestIgnoreSSLErrors");
        try {
            boolean result = false;
            if (!(testUrl.equals("") && proxyAddress.equals(""))) {
                URL url = new URL(testUrl);
                Proxy proxy = NetworkUtils.parseProxy(proxyAddress);
                if (!proxy.equals(Proxy.NO_PROXY)) {
                    result = this.testProxy(url, proxy, ignoreSSL);
                }
                if (result) {
                    bridge.getServerConfig().setCustomProxy(proxy);
                    response.setResult(true);
                    response.setMessage("Successfully set proxy");
                    logger.info("Successfully set proxy address to {}", proxyAddress);
                }
                else {
                    response.setResult(false);
                    bridge.getServerConfig().setCustomProxy(null);
                    response.setMessage("Failed to set proxy, defaulting to no proxy");
                    logger.error("Failed to set proxy");
                }
            }
            else {
                bridge.getServerConfig().setCustomProxy(null);
                response.setResult(true);
                response.setMessage("Cleared proxy address");
                logger.info("Cleared proxy address");
            }
        }
        catch (MalformedURLException e) {
            response.setResult(false);
            response.setMessage("Invalid test URL provided : " + testUrl);
            logger.error("Invalid test URL provided in setProxy : {}, message : {}", testUrl, e.getMessage());
        }
        catch (Exception e) {
            response.setResult(false);
            response.setMessage("General error");
            logger.error("General error in setProxy : {}", (Object) e.getMessage());
        }
        return response;
    }

    /**
     * HEAD request through the given proxy, using the SSL-ignoring variant when ignoreSSL is
     * "true" in any letter case. Only a 200 gives true; any exception, including a null ignoreSSL,
     * gives false.
     */
    private boolean testProxy(URL url, Proxy proxy, String ignoreSSL) {
        boolean result = false;
        try {
            CachedResponse testResult;
            if (ignoreSSL.toLowerCase().equals("true")) {
                testResult = bridge.getHttpClient().headIgnoringSsl(url, proxy);
            }
            else {
                testResult = bridge.getHttpClient().head(url, proxy);
            }
            if (testResult.getResponseCode() == 200) {
                result = true;
            }
        }
        catch (Exception e) {
            logger.error("Error trying to test proxy address : {} with test url : {}.  Error : {}", new Object[]{proxy.toString(), url.toString(), e.getMessage()});
        }
        return result;
    }

    /**
     * Same element handling as setWhiteList, but rules are appended without resetting config,
     * session or loadedUrls, local mode is never changed and the server hook is not called. A bad
     * element stops the loop with earlier elements already added.
     */
    public final AgentResult addWhiteList(AgentCommand command) {
        logger.debug("Inside addWhiteList");
        AgentResult response = new AgentResult();
        RemoteConfig config = bridge.getServerConfig();
        Gson gson = new Gson();
        try {
            JsonParser parser = new JsonParser();
            JsonArray jsonArray = parser.parse((String) command.getParams().get("whiteListJson")).getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); ++i) {
                String urlKey;
                JsonObject obj = gson.fromJson(jsonArray.get(i), JsonObject.class);
                urlKey = obj.get("urlKey").getAsString();
                String remoteUrl = obj.get("remoteUrl").getAsString();
                String base64Key = obj.get("base64Key").isJsonNull() ? "" : obj.get("base64Key").getAsString();
                config.addRule(urlKey, remoteUrl, base64Key);
                logger.debug("Added whitelist entry for {} with remote url {}, base64key was {}", new Object[]{urlKey, remoteUrl, base64Key.equals("null") ? "not set" : "set"});
            }
            response.setResult(true);
            response.setMessage("Successfully updated the whitelist");
        }
        catch (Exception e) {
            response.setResult(false);
            response.setMessage("General Error");
            logger.error("General error in addWhiteList : {}", (Object) e.getMessage());
        }
        return response;
    }

    /**
     * Drops the custom proxy; ServerBridge.resetSession calls this.
     */
    public final void clearProxyAddress() {
        bridge.getServerConfig().setCustomProxy(null);
        logger.info("Cleared proctor cache proxy address");
    }

    /**
     * After this every .par URL is extracted again on its next successful fetch.
     */
    public final void cleanUp() {
        loadedUrls.clear();
    }
}
