/*
 * Sends GET, POST and HEAD requests through OkHttp and packs each outcome into a CachedResource,
 * with GET results read from and stored in a ResponseCache keyed by the full URL string. Each
 * public method picks a client and passes it through withProxy before handing off to doGet, doPost
 * or doHead. The client is either the shared one built in the constructor or a per-call copy from
 * createSslBypassClient that accepts any certificate and host name. The three helpers catch every
 * Exception and turn timeouts, I/O failures and other errors into status 504, 400 or 500 with a
 * small JSON body. The shared client carries two network interceptors, one rewriting
 * Accept-Encoding on requests and one dropping Content-Encoding on .svgz responses.
 */
package com.melvivik.testnav;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslBypassHttpClient implements HttpTransport {
    /** Configure http client settings */
    private static final Integer CONNECT_TIMEOUT_MS = 30_000;
    /**
     * Used only by doHead, which overrides just the connect timeout on its copy of the client, so
     * HEAD requests still get the 30 second read and write timeouts.
     */
    private static final Integer HEAD_CONNECT_TIMEOUT_MS = 5_000;
    private static final Integer READ_TIMEOUT_MS = 30_000;
    private static final Integer WRITE_TIMEOUT_MS = 30_000;

    private static final Logger LOG = LoggerFactory.getLogger(SslBypassHttpClient.class);
    /**
     * Shared by every GET call; only doGet reads or writes it, so POST and HEAD results never
     * touch the cache.
     */
    private ResponseCache cache;
    /**
     * Base client from which every per-call variant (proxy, SSL bypass, HEAD timeout) is derived
     * with newBuilder, so those variants inherit its timeouts and interceptors.
     */
    private OkHttpClient client;

    /**
     * Always passes a null client, so the private constructor builds the default client with
     * timeouts and interceptors.
     */
    public SslBypassHttpClient(ResponseCache config) {
        this(null, config);
    }

    /**
     * Builds the client in two passes, timeouts first and then network interceptors.
     * AcceptEncodingInterceptor is added first, so it wraps ContentEncodingInterceptor: requests
     * pass through it before the svgz check, and responses reach it after the header is removed.
     */
    private SslBypassHttpClient(OkHttpClient client, ResponseCache cache) {
        if (client == null) {
            client = new OkHttpClient();
            Integer connectTimeout = CONNECT_TIMEOUT_MS;
            Integer readTimeout = READ_TIMEOUT_MS;
            Integer writeTimeout = WRITE_TIMEOUT_MS;

            // Apply each setting to the client
            OkHttpClient.Builder clientBuilder = client.newBuilder();

            if (connectTimeout != null)
                clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            if (readTimeout != null)
                clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            if (writeTimeout != null)
                clientBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);

            client = clientBuilder.build();

            // Add network interceptors
            Interceptor[] interceptors = new Interceptor[] {
                    new AcceptEncodingInterceptor(), new ContentEncodingInterceptor()
            };

            OkHttpClient.Builder httpClientBuilder = client.newBuilder();
            if (interceptors != null) {
                for (Interceptor interceptor : interceptors) {
                    if (interceptor != null)
                        httpClientBuilder.addNetworkInterceptor(interceptor);
                }
            }

            client = httpClientBuilder.build();
        }

        // A non-null client passed here is kept exactly as given, without the default timeouts or
        // interceptors.
        this.client = client;
        this.cache = cache;
    }

    /**
     * A new bypass client is built on every call, derived from the shared client, so it keeps the
     * shared timeouts and interceptors.
     */
    @Override
    public CachedResource getIgnoringSsl(URL url, Proxy proxy) {
        LOG.debug("Sending GET request with SSL errors ignored");
        return doGet(withProxy(createSslBypassClient(), proxy), url);
    }

    @Override
    public CachedResource get(URL url, Proxy proxy) {
        return doGet(withProxy(client, proxy), url);
    }

    private CachedResource doGet(OkHttpClient client, URL url) {
        CachedResource result = new CachedResource();
        Response okResponse = null;
        InputStream is = null;

        try {
            LOG.debug("Get called for url : {}", url);

            /** Check if this url has alredy been cached */
            // Cache path now the whole url, i.e. http://server/path/file.2.3.4.js
            boolean isInCache = this.cache.contains(url.toString());

            if(!isInCache) {
                LOG.debug("{} not found in cache. Retrieving from upstream.", url);
                // The result is replaced before the request, but the catch blocks write into
                // whichever object result holds when the failure happens.
                result = new CachedResource();

                /** Perform the get */
                okResponse = client.newCall(new Request.Builder()
                        .url(url.toString())
                        .build()).execute();

                /** Map response values */
                is = new BufferedInputStream(okResponse.body().byteStream());
                // The whole body is read into memory before headers and status are set, so a read
                // failure leaves the result with only the error status and JSON body from the
                // catch.
                byte[] ba = NetUtils.readAll(is);
                result.setData(ba);
                result.addHeaders(headersToMap(okResponse.headers()));
                result.setStatusCode(okResponse.code());
                result.setResultPath(url.getFile());
                result.setResultSourceUrl(url.toString());

                // Cache it only if the response code is 200
                if(okResponse.code() == HttpURLConnection.HTTP_OK) {
                    // Stores the same object that is returned to the caller. Non-200 results are
                    // returned but not stored, so the next call for that URL goes upstream again.
                    this.cache.put(url.toString(), result);
                    LOG.debug("Successfully retrieved and cached to disk from url : {} with response code of {}", url, result.getStatusCode());
                } else {
                    LOG.debug("Attempted to retrieve from url : {} with non-200 response code of {}", url, result.getStatusCode());
                }
            } else {
                // On a hit the response and stream stay null, so the finally block closes nothing.
                result = this.cache.get(url.toString());
                LOG.debug("{} found in cache.", url);
            }
        } catch (SocketTimeoutException ste) {
            // This catch must come before the IOException one because SocketTimeoutException
            // extends IOException. A read timeout yields status 504 and a body such as
            // {"responseCode":504,"msg":"Read timed out"}.
            LOG.error("Timeout in get while retrieving {} message : {}", url, ste.getMessage());
            result.setStatusCode(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
            String msg = "{\"responseCode\":" + HttpURLConnection.HTTP_GATEWAY_TIMEOUT + ",\"msg\":\"" + ste.getMessage() + "\"}";
            // getBytes with a charset name declares UnsupportedEncodingException, hence the inner
            // try; the status code is already set even if this step fails.
            try {
                result.setData(msg.getBytes("UTF-8"));
            }
            catch (Exception e) { }
        } catch (IOException ioe) {
            // Other I/O failures, such as an unknown host or a refused connection, are reported as
            // 400 rather than a gateway error.
            LOG.error("IO error in get while retrieving {} message : {}", url, ioe.getMessage());
            result.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
            String msg = "{\"responseCode\":" + HttpURLConnection.HTTP_BAD_REQUEST + ",\"msg\":\"" + ioe.getMessage() + "\"}";
            try {
                result.setData(msg.getBytes("UTF-8"));
            }
            catch (Exception e) { }
        } catch (Exception e) {
            // Any remaining exception, such as a runtime exception from the cache, becomes 500
            // with its message in the JSON body.
            LOG.error("General error in get while retrieving {} message : {}", url, e.getMessage());
            result.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            String msg = "{\"responseCode\":" + HttpURLConnection.HTTP_INTERNAL_ERROR + ",\"msg\":\"" + e.getMessage() + "\"}";
            try {
                result.setData(msg.getBytes("UTF-8"));
            }
            catch (Exception ex) { }
        } finally {
            // Each close has its own try so that a failure closing the response does not skip
            // closing the stream. Both run on success and on failure.
            try { if (okResponse != null) okResponse.close(); } catch (Exception e) {}
            try { if (is != null) is.close(); } catch (IOException ioe) { }
        }

        return result;
    }

    @Override
    public CachedResource postIgnoringSsl(URL url, Proxy proxy, byte[] data) {
        LOG.debug("Sending POST request with SSL errors ignored");
        return doPost(withProxy(createSslBypassClient(), proxy), url, data);
    }

    @Override
    public CachedResource post(URL url, Proxy proxy, byte[] data) {
        return doPost(withProxy(client, proxy), url, data);
    }

    /**
     * POST results are never cached, and each call goes upstream. The body is sent as
     * form-urlencoded with Content-Length set from the array length.
     */
    private CachedResource doPost(OkHttpClient client, URL url, byte[] data) {
        CachedResource result = new CachedResource();
        InputStream is = null;
        Response okResponse = null;

        try {
            LOG.debug("Posting to url : {}", url);

            result = new CachedResource();

            okResponse = client.newCall(new Request.Builder()
                    .url(url.toString())
                    .post(RequestBody.create(
                            MediaType.parse("application/x-www-form-urlencoded"), data))
                    .header("Content-Length", String.valueOf(data.length))
                    .build()).execute();

            is = new BufferedInputStream(okResponse.body().byteStream());
            // As in doGet, the body is read fully before headers and status are recorded, so a
            // failed read leaves only what the catch blocks set.
            byte[] bar = NetUtils.readAll(is);
            result.addHeaders(headersToMap(okResponse.headers()));
            result.setStatusCode(okResponse.code());
            result.setData(bar);

            LOG.debug("Successfully posted data to url : {}, response code is {}", url, result.getStatusCode());
        } catch (SocketTimeoutException ste) {
            LOG.error("Timeout in post while posting to {} message : {}", url, ste.getMessage());
            result.setStatusCode(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
            String msg = "{\"responseCode\":" + HttpURLConnection.HTTP_GATEWAY_TIMEOUT + ",\"msg\":\"" + ste.getMessage() + "\"}";
            try {
                result.setData(msg.getBytes("UTF-8"));
            }
            catch (Exception e) { }
        } catch (IOException ioe) {
            LOG.error("IO error in post while posting to {} message : {}", url, ioe.getMessage());
            result.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
            String msg = "{\"responseCode\":" + HttpURLConnection.HTTP_BAD_REQUEST + ",\"msg\":\"" + ioe.getMessage() + "\"}";
            try {
                result.setData(msg.getBytes("UTF-8"));
            }
            catch (Exception e) { }
        } catch (Exception e) {
            LOG.error("General error in post while posting to {} message : {}", url, e.getMessage());
            result.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            String msg = "{\"responseCode\":" + HttpURLConnection.HTTP_INTERNAL_ERROR + ",\"msg\":\"" + e.getMessage() + "\"}";
            try {
                result.setData(msg.getBytes("UTF-8"));
            }
            catch (Exception ex) { }
        } finally {
            try { if (okResponse != null) okResponse.close(); } catch (Exception e) {}
            try { if (is != null) is.close(); } catch (IOException ioe) { }
        }

        return result;
    }

    @Override
    public CachedResource head(URL url, Proxy proxy) {
        return doHead(withProxy(client, proxy), url);
    }

    @Override
    public CachedResource headIgnoringSsl(URL url, Proxy proxy) {
        LOG.debug("Sending HEAD request with SSL errors ignored");
        return doHead(withProxy(createSslBypassClient(), proxy), url);
    }

    /**
     * A successful HEAD fills only headers and status and leaves the data unset; data is set only
     * on the error paths. There is no stream to close, only the response.
     */
    private CachedResource doHead(OkHttpClient client, URL url) {
        CachedResource result = new CachedResource();
        Response okResponse = null;

        try {
            // Set up network settings.
            OkHttpClient headClient = client.newBuilder()
                    // Use a short connection timeout so that unresponsive requests are closed
                    .connectTimeout(HEAD_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();

            // If the path is empty, a slash is put in front of the file part of the url,
            // so that a url without a path gets the root path "/".
            String newPath = (url.getPath().isEmpty() ? "/" : "") + url.getFile();

            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), newPath);

            // url now holds the rebuilt value, so log lines from this point and from the catch
            // blocks show it with the added slash.
            LOG.debug("Sending head request to url : {}", url);

            okResponse = headClient.newCall(new Request.Builder()
                    .url(url.toString())
                    .head()
                    .build()).execute();

            result.addHeaders(headersToMap(okResponse.headers()));
            result.setStatusCode(okResponse.code());
        } catch (SocketTimeoutException ste) {
            LOG.error("Timeout in head while sending request to {} message : {}", url, ste.getMessage());
            result.setStatusCode(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
            String msg = "{\"responseCode\":" + HttpURLConnection.HTTP_GATEWAY_TIMEOUT + ",\"msg\":\"" + ste.getMessage() + "\"}";
            try {
                result.setData(msg.getBytes("UTF-8"));
            }
            catch (Exception e) { }
        } catch (IOException ioe) {
            LOG.error("IO error in head while sending request to {} message : {}", url, ioe.getMessage());
            result.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
            String msg = "{\"responseCode\":" + HttpURLConnection.HTTP_BAD_REQUEST + ",\"msg\":\"" + ioe.getMessage() + "\"}";
            try {
                result.setData(msg.getBytes("UTF-8"));
            }
            catch (Exception e) { }
        } catch (Exception e) {
            LOG.error("General error in head while sending request to {} message : {}", url, e.getMessage());
            result.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            String msg = "{\"responseCode\":" + HttpURLConnection.HTTP_INTERNAL_ERROR + ",\"msg\":\"" + e.getMessage() + "\"}";
            try {
                result.setData(msg.getBytes("UTF-8"));
            } catch (Exception ex) { }
        } finally {
            try { if (okResponse != null) okResponse.close(); } catch (Exception e) {}
        }

        return result;
    }

    /**
     * A null proxy or Proxy.NO_PROXY returns the given client unchanged. Any other proxy gets a
     * copy, so the shared client is never modified.
     */
    private static OkHttpClient withProxy(OkHttpClient client, Proxy proxy) {
        if (proxy != null && !proxy.equals(Proxy.NO_PROXY)) {
            return client.newBuilder()
                    .proxy(proxy)
                    .build();
        } else
            return client;
    }

    /**
     * Maps each header name to the list of all its values, so a header repeated in the response,
     * such as Set-Cookie, keeps every value.
     */
    private static Map headersToMap(Headers headers) {
        Map map = new HashMap();

        for (String h : headers.names()) {
            map.put(h, headers.values(h));
        }
        return map;
    }



    /**
     * Replaces the Accept-Encoding header of each request with "tnav".
     */
    final class AcceptEncodingInterceptor implements Interceptor {
        /**
         * As a network interceptor it sees the request after OkHttp has added its default headers,
         * so the "tnav" value it sets is the one sent to the server. The request method and body
         * are carried over unchanged.
         */
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();

            // Create a new request
            Request rewrittenRequest =
                    // Manipulate rewritten request headers
                    originalRequest.newBuilder().removeHeader("Accept-Encoding")
                            .addHeader("Accept-Encoding", "tnav")
                            // Keep the original URL and method, then send the request
                            .url(originalRequest.url())
                            .method(originalRequest.method(), originalRequest.body())
                            .build();

            return chain.proceed(rewrittenRequest);
        }
    }



    /**
     * Removes the Content-Encoding header from responses for svgz files.
     */
    final class ContentEncodingInterceptor implements Interceptor {
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse =
                    chain.proceed(chain.request());

            // If the file extension is "svgz", the "Content-Encoding" header is removed
            // from the response.
            Response.Builder modifiedResponseBuilder =
                    originalResponse.newBuilder();

            // The check uses getFile, which includes the query, and is lower-cased first.
            // "/img/a.SVGZ" matches, but "/img/a.svgz?v=1" does not, and its header is kept.
            if(chain.request().url().url().getFile().toLowerCase().endsWith(".svgz")) {
                modifiedResponseBuilder.removeHeader("Content-Encoding");
            }

            return modifiedResponseBuilder.build();
        }
    }



    /**
     * Allows http connections to retain existing security settings while ignoring SSL errors
     */
    private OkHttpClient createSslBypassClient() {
        // Starts from the shared client so that, if either step below fails, the shared client
        // with its normal certificate and host checks is returned instead.
        OkHttpClient customClient = client;

        // Accepts every client and server certificate chain without checking it, and advertises no
        // accepted issuers.
        X509TrustManager trustManager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        TrustManager[] certs = new TrustManager[] {
                trustManager
        };

        SSLContext ctx = null;

        try {
            // If creating or initialising the context fails, ctx stays null or uninitialised and
            // the error is only logged at debug level.
            ctx = SSLContext.getInstance("TLS");
            ctx.init(null, certs, new SecureRandom());
        } catch (GeneralSecurityException gse) {
            LOG.debug("Error initializing SSL context : {}", gse.getMessage());
        }

        try {
            // Accept any host name.
            HostnameVerifier verifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            // If ctx is null, getSocketFactory throws. The catch below then keeps customClient as
            // the shared client, so the request goes out with the default checks.
            customClient = client.newBuilder()
                    .hostnameVerifier(verifier)
                    .sslSocketFactory(ctx.getSocketFactory(), trustManager)
                    .build();
        } catch (Exception e) {
            // Failures here are logged at debug level only, so a caller of an IgnoringSsl method
            // cannot tell the bypass was not applied.
            LOG.debug("Error building client with SSL bypass : {}", e.getMessage());
        }

        return customClient;
    }



}
