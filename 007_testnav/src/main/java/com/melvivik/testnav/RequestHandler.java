/*
 * Carries out the queued bridge commands against a context RequestClient: fetching and posting
 * through the remote server mapped by the whitelist, preloading, saving, loading and deleting
 * response files, setting the proxy and rebuilding the whitelist. getFromServer, postToServer,
 * setProxy and both whitelist methods catch every exception and report failure through the
 * BridgeResponse success flag and body. getContentItem is the shared fetch path; it retries
 * non-200 results and decrypts bodies when the whitelist entry has a key. loadedUrls records URLs
 * fetched with status 200 so .par resources are validated only once, and setWhiteList clears it
 * along with the whitelist. setContext must be called before any command.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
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

    private final static Logger logger = LoggerFactory.getLogger(RequestHandler.class);
    private RequestClient context;
    /**
     * Number of extra GET attempts: with 2, getContentItem tries up to three times.
     */
    private int maxRetries = 2;

    /**
     * Backed by a ConcurrentHashMap, so it can be updated from several threads at once.
     */
    private Set loadedUrls;

    public RequestHandler() {
        loadedUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    }

    public final void setContext(RequestClient context) {
        this.context = context;
    }

    public final BridgeResponse getFromServer(Request request) {

        logger.debug("Inside getFromServer");

        BridgeResponse result = new BridgeResponse();
        WhiteListEntry entry;
        String url = (String)request.getParameters().get("url");

        try {
            result.setRequestId(request.getRequestId());

            // find the server (whitelist)
            entry = context.getCache().findEntry(url);

            URL tmpUrl = new URL(url);
            // getFile keeps the path and query of the requested URL, so a request for /a/b?x=1
            // becomes the entry's remote URL followed by /a/b?x=1.
            tmpUrl = new URL(entry.getRemoteUrl() + tmpUrl.getFile());

            CacheItem ci = getContentItem(tmpUrl.toString(), entry, maxRetries);

            // A null body is treated as an empty string.
            String responseStr = new String(ci.getData() == null ? "".getBytes() : ci.getData(), "UTF-8");
            // For the getItemFlavor action the body is rewritten with a regex pattern and
            // replacement from the connection: the secure pair when closed with nothing pending,
            // the plain pair when open and not using a proxy, otherwise no change.
            if (request.getAction() != null && request.getAction().equals("getItemFlavor")) {
                if (context.isClosed() && !context.hasPendingRequests()) {
                    responseStr = responseStr.replaceAll(context.getConnection().getSecurePattern(), context.getConnection().getSecureReplacement());
                } else if (!context.isClosed() && !context.isUsingProxy()) {
                    responseStr = responseStr.replaceAll(context.getConnection().getPlainPattern(), context.getConnection().getPlainReplacement());
                }
            }
            result.setBody(responseStr);
            result.setHeaders(url, ci.getHeaders());

            // Status codes other than 200 still return the body and headers, but success is not
            // set.
            if (ci.getStatusCode() == 200)
                result.setSuccess(true);

        } catch (Exception e) {
            logger.error("Error in getFromServer", e);
        }

        return result;
    }

    public final BridgeResponse postToServer(Request request) {
        logger.debug("Inside postToServer");

        BridgeResponse result = new BridgeResponse();
        WhiteListEntry entry;
        String url = (String)request.getParameters().get("url");
        String postBody = (String)request.getParameters().get("postBody");

        try {
            result.setRequestId(request.getRequestId());

            // The body is UTF-8 encoded before any encryption, so the key applies to bytes rather
            // than to the string.
            byte[] buf = postBody.getBytes("UTF-8");

            // find server (whitelist)
            entry = context.getCache().findEntry(url);

            // check if has base64key, if so encrypt
            if (!entry.getBase64Key().equals(""))
                buf = context.getNetworkSettings().encrypt(buf, entry.getBase64Key());

            // make post request to server
            URL tmpUrl = new URL(url);
            tmpUrl = new URL(entry.getRemoteUrl() + tmpUrl.getFile());
            CacheItem ci;

            // The context's initialized state selects postAlternate or post; both use the proxy
            // held by the whitelist.
            if (context.isInitialized()) {
                ci = context.getTimer().postAlternate(tmpUrl, context.getCache().getProxyForPost(), buf);
            } else {
                ci = context.getTimer().post(tmpUrl, context.getCache().getProxyForPost(), buf);
            }

            result.setHeaders(url, ci.getHeaders());

            // if has encryption key, decrypt response
            if (!entry.getBase64Key().equals("") && ci.getStatusCode() == 200) {
                ci.decrypt(context.getNetworkSettings(), entry.getBase64Key());
            }

            result.setBody(new String(ci.getData(), "UTF-8"));

            if (ci.getStatusCode() == 200) {
                result.setSuccess(true);

                // if submit or exit, shut the session down
                if (request.getAction() != null && (request.getAction().equals("exitTest") || request.getAction().equals("submitTest")))
                    context.shutdown();
            }

        } catch (Exception e) {
            logger.error("Error in postToServer", e);
        }

        return result;
    }

    public final BridgeResponse processPreloadItem(PreloadItem preloadItem) {

        BridgeResponse result = new BridgeResponse();
        // An expired callback stops the work before any fetch, and null is returned instead of a
        // response.
        if (preloadItem.getCallback().isExpired())
            return null;

        String url = preloadItem.getUrl();
        URL ref = null;
        try {
            ref = new URL(url);
            // Only the path of the preload URL is kept; the base becomes lastError when closed or
            // sessionId when open, and the query string is dropped.
            if (context.isClosed())
                ref = new URL(context.getLastError() + ref.getPath());
            else
                ref = new URL(context.getSessionId() + ref.getPath());

        } catch (MalformedURLException e) {
            // A malformed URL is reported to the callback, and whatever the callback returns is
            // the result.
            logger.error("Invalid url in processPreloadItem.  Provided : {}, constructed : {}, error : {}",
                    url, (context.isClosed() ? context.getLastError() : context.getSessionId()) + (ref == null ?
                                "Invalid" : ref.getPath()), e.getMessage());
            result = preloadItem.getCallback().onFailure(
                    preloadItem, "Invalid url : " + preloadItem.getUrl());
            return result;
        }

        // get the associated whitelist server
        WhiteListEntry entry = context.getCache().findEntry(ref.toString());

        // get the data from the server
        CacheItem ci = getContentItem(preloadItem.getUrl(), entry, maxRetries);

        preloadItem.setHeaders(ci.getHeaders());
        if (ci.getStatusCode() == 200) {
            result = preloadItem.getCallback().onSuccess(preloadItem);
        } else {
            String errorMsg;
            try {
                // A non-200 body becomes the error message, and if it cannot be decoded the text
                // "General error" is used.
                errorMsg = new String(ci.getData(), "UTF-8");
            } catch (Exception e) {
                errorMsg = "General error";
            }
            result = preloadItem.getCallback().onFailure(preloadItem, errorMsg);
        }

        return result;
    }

    /**
     * Retries by recursion: called with 2, a failing fetch calls itself with 1 and then 0, so at
     * most three requests are made and the last attempt's item is returned with its status.
     */
    public final CacheItem getContentItem(String url, WhiteListEntry entry,
                                            int retriesRemaining) {

        CacheItem result = new CacheItem();
        InputStream is = null;

        try {
            CacheItem ci;

            // The initialized state selects getAlternate or get, in the same way as postToServer.
            if (context.isInitialized()) {
                ci = context.getTimer().getAlternate(new URL(url), context.getCache().getProxy());
            } else {
                ci = context.getTimer().get(new URL(url), context.getCache().getProxy());
            }
            result = ci;

            if (ci.getStatusCode() == 200) {
                // Items already marked cached were decrypted earlier and are not decrypted again.
                if (!ci.isCached()) {
                    // if has key, decrypt and put in cache
                    if (!entry.getBase64Key().equals("")) {
                        ci.decrypt(context.getNetworkSettings(), entry.getBase64Key());

                        // add the decrypted content to the cache
                        context.getBrowserHost().put(ci.getKey(), ci);
                    } else {
                        // no key, nothing to decrypt
                        ci.setCached(true);
                    }
                }

                // .par resources are validated once per url
                if (url.endsWith(".par")) {
                    // A .par URL that is already in loadedUrls passes without checking; otherwise
                    // isValid decides.
                    boolean addToLoadedUrls = true;

                    // if url was already validated and added to loadedUrls, won't recheck
                    if (!loadedUrls.contains(url)) {
                        addToLoadedUrls = ci.isValid(context);
                    }

                    if (addToLoadedUrls) {
                        loadedUrls.add(url);
                    } else {
                        // Failed validation turns the 200 into 500 and leaves the URL out of
                        // loadedUrls, so the next fetch validates it again.
                        ci.setStatusCode(500);
                    }
                } else {
                    // Any other URL fetched with status 200 is recorded without a check.
                    loadedUrls.add(url);
                }

            } else {
                if (retriesRemaining > 0) {
                    logger.debug("Inside getContentItem, retries left : {}", retriesRemaining - 1);

                    final CacheItem item = getContentItem(url, entry, retriesRemaining - 1);
                    return item;
                } else {
                    String errorResponse = "Unknown";
                    try {
                        errorResponse = new String(ci.getData(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    logger.error("Ran out of retries in getContentItem : {}.  HTTP code on last try : {}, HTTP response on last try : {}",
                            url, ci.getStatusCode(), errorResponse);
                }
            }
        } catch (MalformedURLException e) {
            // new URL is the first call in the try, so a malformed URL returns the empty CacheItem
            // with status 400; an exception after the fetch sets 500 on the fetched item.
            result.setStatusCode(400);
            logger.error("Invalid url in getContentItem : {}", e.getMessage());
        } catch (Exception e) {
            result.setStatusCode(500);
            logger.error("General error in getContentItem : {}", e.getMessage());
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * The whitelist, the browser host cache and loadedUrls are all cleared before the JSON is
     * parsed, so a parse failure leaves the whitelist empty.
     */
    public final BridgeResponse setWhiteList(Request request) {
        logger.debug("Inside setWhiteList");

        BridgeResponse result = new BridgeResponse();
        WhiteList urlCache = context.getCache();
        Gson gson = new Gson();

        try {
            // empty the whitelist
            urlCache.clear();

            // Also drop any pre-decrypted items
            context.getBrowserHost().clear();

            // Empty the loadedUrls set
            clearLoadedUrls();

            JsonParser parser = new JsonParser();
            JsonArray wrapper =
                    parser.parse((String) request.getParameters().get("whiteListJson")).getAsJsonArray();

            for (int i = 0; i < wrapper.size(); i++) {
                JsonObject entry = gson.fromJson(wrapper.get(i), JsonObject.class);
                String key = entry.get("urlKey").getAsString();

                // the test definition key sets closed mode from its scheme
                if (key.contains("/test/)(.*)/testdef")) {
                    if (key.toLowerCase().contains("https:")) {
                        context.setClosed(false);
                    } else {
                        context.setClosed(true);
                    }
                }

                String url = entry.get("remoteUrl").getAsString();

                // A JSON null key becomes an empty string, which the fetch and post paths treat as
                // no encryption.
                String base64Key = entry.get("base64Key").isJsonNull() ? "" : entry.get("base64Key").getAsString();
                urlCache.addEntry(key, url, base64Key);
                Object[] whiteLists = new Object[] { key, url, base64Key.equals("null") ? "not set" : "set" };
                logger.debug("Added whitelist entry for {} with remote url {}, base64key was {}", whiteLists);
            }

            // start the http server if it is not listening
            if (!context.isListening()){
                logger.debug("Inside setWhiteList, http server being started");
                context.isReady();
            }

            result.setSuccess(true);
            result.setBody("Successfully set the whitelist");
        } catch (Exception e) {
            result.setSuccess(false);
            result.setBody("General Error");
            logger.error("General error in setWhiteList : {}", e.getMessage());
        }

        return result;
    }

    public final BridgeResponse saveSRFFile(Request request) {
        logger.debug("Inside saveSRFFile");

        BridgeResponse result = new BridgeResponse();

        boolean success = false;

        String fileName = (String) request.getParameters().get("fileName");
        String base64Key = (String) request.getParameters().get("base64Key");
        String fileContents = (String) request.getParameters().get("fileContents");

        try {
            // save returns a success flag; an SrfException is logged with its code and counts as
            // failure.
            success = context.getEventBus().save(fileName, base64Key, fileContents, context.getNetworkSettings());
        }
        catch(SrfException ex) {
            logger.error("Unable to save SRF file. Code : {}", ex.getCode());
        }

        if (success) {
            result.setSuccess(true);
            result.setBody("Successfully saved response file");
        } else {
            result.setSuccess(false);
            result.setBody("Failed to save response file");
        }

        return result;
    }

    public final BridgeResponse loadSRFFile(Request request) {
        logger.debug("Inside loadSRFFile");
        BridgeResponse response = new BridgeResponse();

        String key = null;
        String fileName = (String) request.getParameters().get("fileName");
        String base64Key = (String) request.getParameters().get("base64Key");
        String version = (String) request.getParameters().get("version");

        // Default SRF version is 1
        if (version == null)
            version = "1";

        SrfFile2 file = null;

        try {
            file = context.getEventBus().load(fileName, base64Key, context.getNetworkSettings());

            // The loaded file is serialized to JSON; a non-null key is what marks the load as
            // successful.
            if (file != null)
                key = new Gson().toJson(file);

        }
        catch(SrfException ex) {
            logger.error("Unable to load SRF file. Code : {}", ex.getCode());
        }

        if (key != null) {
            response.setSuccess(true);
            // Version "1" returns only the SRF contents; any other value returns the whole file as
            // JSON.
            if (version.equals("1")) {
                response.setBody(file.getSrfContents());
            } else {
                response.setBody(key);
            }
        } else {
            response.setSuccess(false);
            response.setBody("Unable to load SRF file");
        }

        return response;
    }

    public final BridgeResponse deleteSRFFile(Request request) {
        logger.debug("Inside deleteSRFFile");
        BridgeResponse result = new BridgeResponse();

        String fileName = (String) request.getParameters().get("fileName");
        // The result of delete is not checked, so success is reported unless delete throws, and
        // that exception is not caught here.
        context.getEventBus().delete(fileName);

        result.setSuccess(true);
        result.setBody("Successfully deleted response file");
        return result;
    }

    /**
     * Logs the message at debug level and produces no response, which is why dispatchCommand does
     * not assign a result for writeLog.
     */
    public static void writeLog(Request request) {

        String logMessage = (String) request.getParameters().get("logMessage");
        logger.debug(logMessage);
    }

    public final BridgeResponse setProxy(Request request) {
        logger.debug("Inside setProxy");

        BridgeResponse result = new BridgeResponse();

        String testUrl = (String) request.getParameters().get("testUrl");
        String proxyStr = (String) request.getParameters().get("proxyAddress");
        String ignoreSslErrors = (String) request.getParameters().get("proxyTestIgnoreSSLErrors");

        boolean proxyIsValid;

        try {
            // A test URL and a proxy address that are both empty clear the proxy without any test
            // request.
            if (testUrl.equals("") && proxyStr.equals("")) {
                // clear any proxy
                context.getCache().setProxy(null);
                result.setSuccess(true);
                result.setBody("Cleared proxy address");
                logger.info("Cleared proxy address");
            } else {
                URL url = new URL(testUrl);
                Proxy proxy = ProxyUtil.parse(proxyStr);
                proxyIsValid = false;
                // When ProxyUtil.parse yields NO_PROXY, no test is made and proxyIsValid stays
                // false, so the proxy ends up cleared.
                if (!proxy.equals(Proxy.NO_PROXY))
                    proxyIsValid = testProxy(url, proxy, ignoreSslErrors);

                if (proxyIsValid) {
                    context.getCache().setProxy(proxy);
                    result.setSuccess(true);
                    result.setBody("Successfully set proxy");
                    logger.info("Successfully set proxy address to {}", proxyStr);
                } else {
                    result.setSuccess(false);
                    // A failed test clears the proxy rather than keeping the previous one.
                    context.getCache().setProxy(null);
                    result.setBody("Failed to set proxy, defaulting to no proxy");
                    logger.error("Failed to set proxy");
                }
            }

        } catch (MalformedURLException e) {
            result.setSuccess(false);
            result.setBody("Invalid test URL provided : " + testUrl);
            logger.error("Invalid test URL provided in setProxy : {}, message : {}", testUrl, e.getMessage());
        } catch (Exception e) {
            result.setSuccess(false);
            result.setBody("General error");
            logger.error("General error in setProxy : {}", e.getMessage());
        }

        return result;
    }

    private boolean testProxy(URL url, Proxy proxy, String ignoreSslErrors) {

        boolean result = false;

        try {
            CacheItem ci;
            // Only the text "true", in any case, selects the test that ignores SSL errors; any
            // other value uses the normal test.
            if (ignoreSslErrors.toLowerCase().equals("true"))
                ci = context.getTimer().testGetIgnoringSslErrors(url, proxy);
            else
                ci = context.getTimer().testGet(url, proxy);

            // Only a 200 response counts as a working proxy; an exception leaves the result false.
            if (ci.getStatusCode() == 200) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("Error trying to test proxy address : {} with test url : {}.  Error : {}",
                    proxy.toString(), url.toString(), e.getMessage());
        }

        return result;
    }

    /**
     * Unlike setWhiteList, this appends entries without clearing the whitelist, the browser host
     * cache or loadedUrls, and without changing closed mode.
     */
    public final BridgeResponse addWhiteList(Request request) {
        logger.debug("Inside addWhiteList");

        BridgeResponse result = new BridgeResponse();
        WhiteList urlCache = context.getCache();
        Gson gson = new Gson();

        try {
            JsonParser parser = new JsonParser();
            JsonArray wrapper =
                    parser.parse((String) request.getParameters().get("whiteListJson")).getAsJsonArray();

            for (int i = 0; i < wrapper.size(); i++) {
                JsonObject entry = gson.fromJson(wrapper.get(i), JsonObject.class);
                String key = entry.get("urlKey").getAsString();
                String url = entry.get("remoteUrl").getAsString();

                String base64Key = entry.get("base64Key").isJsonNull() ? "" : entry.get("base64Key").getAsString();
                urlCache.addEntry(key, url, base64Key);
                Object[] whiteLists = new Object[] { key, url, base64Key.equals("null") ? "not set" : "set" };
                logger.debug("Added whitelist entry for {} with remote url {}, base64key was {}", whiteLists);
            }

            result.setSuccess(true);
            result.setBody("Successfully updated the whitelist");
        } catch (Exception e) {
            result.setSuccess(false);
            result.setBody("General Error");
            logger.error("General error in addWhiteList : {}", e.getMessage());
        }

        return result;
    }

    /**
     * Removes the proxy held by the whitelist cache, so later requests use no proxy.
     */
    public final void clearProxyCache() {
        context.getCache().setProxy(null);
        logger.info("Cleared proctor cache proxy address");
    }

    /**
     * Forces every .par URL to be validated again on its next fetch.
     */
    public final void clearLoadedUrls() {
        loadedUrls.clear();
    }
}
