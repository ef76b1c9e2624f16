/*
 * Fetches, posts and probes HTTP resources through OkHttp, turning every outcome into a
 * CachedResource. The constructor builds one client with fixed timeouts and two network
 * interceptors. Each public call uses that client, or one derived from it with a proxy or with
 * replaced certificate and host name checks, and hands it to doGet, doPost or doHead. GETs consult
 * the response cache first and store only 200 responses, while POSTs and HEADs always go upstream.
 * Failures are not thrown to the caller: they become status 504, 400 or 500 with a small JSON body
 * carrying the exception message.
 */
package com.melvivik.testnav;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http client for getting and posting
 */
public class CachingHttpClient implements HttpTransport {

    private static final Logger log = LoggerFactory.getLogger(CachingHttpClient.class);

    // Connect timeout in milliseconds
    private static final Integer connectTimeoutMs = 30_000;

    // Timeout used for HEAD requests in milliseconds
    private static final Integer headConnectTimeoutMs = 5_000;

    // Read timeout in milliseconds
    private static final Integer readTimeoutMs = 30_000;

    // Write timeout in milliseconds
    private static final Integer writeTimeoutMs = 30_000;

    /**
     * Read and written only by doGet, with the full URL string as the key.
     */
    private ResponseCache diskCache;

    /**
     * Base client for every request; proxy and TLS variants are derived from it with newBuilder,
     * which in OkHttp shares its connection pool and dispatcher.
     */
    private OkHttpClient httpClient;

    /**
     * Creates a new HttpTransport backed by the given cache
     */
    public CachingHttpClient(TieredCache cache) {

        // The given cache becomes the ResponseCache, and the private constructor creates the HTTP
        // client itself.
        this(null, cache);
    }

    /**
     * Builds the shared client in stages, each newBuilder/build pass starting from the previous
     * result. The three timeouts are set first, then the network interceptors in array order, so
     * AcceptEncodingInterceptor handles the request before SvgzContentEncodingInterceptor, and the
     * response after it.
     */
    private CachingHttpClient(OkHttpClient httpClient, ResponseCache diskCache) {

        Integer connectTimeout;
        Integer readTimeout;
        Integer writeTimeout;
        Interceptor[] networkInterceptors;
        OkHttpClient client2;

        client2 = new OkHttpClient();

        connectTimeout = connectTimeoutMs;
        readTimeout = readTimeoutMs;
        writeTimeout = writeTimeoutMs;

        OkHttpClient.Builder timeoutBuilder = client2.newBuilder();
        // A null timeout would leave OkHttp's default in place for that setting.
        if (connectTimeout != null) {
            timeoutBuilder.connectTimeout(connectTimeout.intValue(), TimeUnit.MILLISECONDS);
        }
        if (readTimeout != null) {
            timeoutBuilder.readTimeout(readTimeout.intValue(), TimeUnit.MILLISECONDS);
        }
        if (writeTimeout != null) {
            timeoutBuilder.writeTimeout(writeTimeout.intValue(), TimeUnit.MILLISECONDS);
        }
        client2 = timeoutBuilder.build();

        networkInterceptors = new Interceptor[] {new AcceptEncodingInterceptor(),
                                                 new SvgzContentEncodingInterceptor()};
        OkHttpClient.Builder interceptorBuilder = client2.newBuilder();
        for (Interceptor interceptor : networkInterceptors) {
            if (interceptor != null) {
                interceptorBuilder.addNetworkInterceptor(interceptor);
            }
        }
        client2 = interceptorBuilder.build();

        this.httpClient = client2;

        this.diskCache = diskCache;
    }

    /**
     * Implements {@link HttpTransport#getIgnoringSsl(URL, Proxy)}
     */
    @Override
    public final CachedResource getIgnoringSsl(URL url,
                                     Proxy proxy) {

        log.debug("Sending GET request with SSL errors ignored");
        // A new client with replaced checks is built on every call, and the proxy, if any, is
        // layered on top of it.
        return doGet(withProxy(createUnverifiedClient(), proxy), url);
    }

    /**
     * Implements {@link HttpTransport#get(URL, Proxy)}
     */
    @Override
    public final CachedResource get(URL url,
                           Proxy proxy) {

        // With no proxy, or Proxy.NO_PROXY, the shared client is used as is.
        return doGet(withProxy(httpClient, proxy), url);
    }

    /**
     * On a cache hit the stored resource is returned without any network call. On a miss it runs a
     * plain GET and copies the body, headers, status, path and source URL into a fresh
     * CachedResource. The result is cached only on status 200, so a 404 or a redirect status is
     * fetched again on the next call.
     */
    private CachedResource doGet(OkHttpClient okclient,
                             URL url) {

        CachedResource response = new CachedResource();
        BufferedInputStream is;
        Response okResponse = null;

        InputStream inputReader = null;

        try {
            log.debug("Get called for url : {}", url);

            // The key is url.toString(), so two spellings of the same address, such as with and
            // without a trailing slash, are separate entries.
            if (diskCache.contains(url.toString())) {
                response = diskCache.get(url.toString());
                log.debug("{} found in cache.", url);
            } else {
                log.debug("{} not found in cache. Retrieving from upstream.", url);
                response = new CachedResource();
                Call call = okclient.newCall(new Request.Builder()
                        .url(url.toString())
                        .build());


                okResponse = call.execute();
                is = new BufferedInputStream(okResponse.body().byteStream());
                // Kept in inputReader so the finally block can close the stream even if reading
                // fails part way.
                inputReader = is;

                //Get the response
                response.setData(NetUtils.readAll(is));

                response.addHeaders(toHeaderMap(okResponse.headers()));
                response.setStatusCode(okResponse.code());
                response.setResultPath(url.getFile());
                response.setResultSourceUrl(url.toString());

                // Only 200 is cached; any other code is returned to the caller but leaves the
                // cache untouched.
                if (okResponse.code() == 200) {
                    diskCache.put(url.toString(), response);
                    log.debug("Successfully retrieved and cached to disk from url : {} with response code of {}", url, response.getStatusCode());
                } else {
                    log.debug("Attempted to retrieve from url : {} with non-200 response code of {}", url, response.getStatusCode());
                }
            }

        } catch (SocketTimeoutException ex) {

            // SocketTimeoutException is a subclass of IOException, so this catch must stay above
            // the IOException one or timeouts would be reported as 400.
            log.error("Timeout in get while retrieving {} message : {}", url, ex.getMessage());

            response.setStatusCode(504);

            String errorHtml = "{\"responseCode\":504,\"msg\":\"" + ex.getMessage() + "\"}";

            try {
                response.setData(errorHtml.getBytes("UTF-8"));
            } catch (Exception ex2) {
                //shouldn't need to do anything
            }


        } catch (IOException ex) {

            // Other I/O failures, such as a refused connection or an unknown host, are reported as
            // 400.
            log.error("IO error in get while retrieving {} message : {}", url, ex.getMessage());

            response.setStatusCode(400);

            String errorHtml = "{\"responseCode\":400,\"msg\":\"" + ex.getMessage() + "\"}";

            try {
                response.setData(errorHtml.getBytes("UTF-8"));
            } catch (Exception ex2) {
                //shouldn't need to do anything
            }

        } catch (Exception ex) {

            // Runtime errors, including a null diskCache or a failure inside the cache, end up
            // here as 500.
            log.error("General error in get while retrieving {} message : {}", url, ex.getMessage());

            response.setStatusCode(500);

            String errorHtml = "{\"responseCode\":500,\"msg\":\"" + ex.getMessage() + "\"}";

            try {
                response.setData(errorHtml.getBytes("UTF-8"));
            } catch (Exception ex2) {
                //shouldn't need to do anything
            }

        } finally {
            try {
                // Closing the Response releases its connection; the stream is closed separately
                // below, each in its own try so that one failing close does not skip the other.
                if (okResponse != null)
                    okResponse.close();
            } catch (Exception ex) {
                //shouldn't need to do anything
            }

            try {
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
                //shouldn't need to do anything
            }

        }
        return response;
    }

    /**
     * Implements {@link HttpTransport#postIgnoringSsl(URL, Proxy, byte [])}
     */
    @Override
    public final CachedResource postIgnoringSsl(URL url,
                                     Proxy proxy,
                                     byte[] postData) {

        log.debug("Sending POST request with SSL errors ignored");
        // As with the GET variant, the client with replaced checks is rebuilt for each call before
        // the proxy is applied.
        return doPost(withProxy(createUnverifiedClient(), proxy), url, postData);
    }

    /**
     * Implements {@link HttpTransport#post(URL, Proxy, byte [])}
     */
    @Override
    public final CachedResource post(URL url,
                           Proxy proxy,
                           byte[] postData) {

        return doPost(withProxy(httpClient, proxy), url, postData);
    }

    /**
     * Sends postData as an application/x-www-form-urlencoded body with an explicit Content-Length
     * equal to its byte count, e.g. 12 for a 12-byte array. The response is returned without
     * touching diskCache. A null postData fails while the request is being built and is reported
     * as 500.
     */
    private CachedResource doPost(OkHttpClient okclient,
                          URL url,
                          byte[] postData) {

        CachedResource response = new CachedResource();

        InputStream is = null;
        Response okResponse = null;

        try {
            log.debug("Posting to url : {}", url);
            response = new CachedResource();
            okResponse = okclient.newCall(new Request.Builder()
                    .url(url.toString())
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postData))
                    .header("Content-Length", String.valueOf(postData.length))
                    .build()).execute();

            BufferedInputStream tempIs = new BufferedInputStream(okResponse.body().byteStream());

            is = tempIs;

            //Create a byte array into which to store the response
            byte[] respBytes;

            //Get the response
            respBytes = NetUtils.readAll(is);
            response.addHeaders(toHeaderMap(okResponse.headers()));
            response.setStatusCode(okResponse.code());
            response.setData(respBytes);

            log.debug("Successfully posted data to url : {}, response code is {}", url, response.getStatusCode());
        } catch (SocketTimeoutException ex) {

            // The timeout catch must stay above the IOException catch here as well, since the more
            // specific type has to come first.
            log.error("Timeout in post while posting to {} message : {}", url, ex.getMessage());

            response.setStatusCode(504);

            String errorHtml = "{\"responseCode\":504,\"msg\":\"" + ex.getMessage() + "\"}";

            try {
                response.setData(errorHtml.getBytes("UTF-8"));
            } catch (Exception ex2) {
                //shouldn't need to do anything
            }

        } catch (IOException ex) {

            log.error("IO error in post while posting to {} message : {}", url, ex.getMessage());

            response.setStatusCode(400);

            String errorHtml = "{\"responseCode\":400,\"msg\":\"" + ex.getMessage() + "\"}";

            try {
                response.setData(errorHtml.getBytes("UTF-8"));
            } catch (Exception ex2) {
                //shouldn't need to do anything
            }

        } catch (Exception ex) {

            log.error("General error in post while posting to {} message : {}", url, ex.getMessage());

            response.setStatusCode(500);

            String errorHtml = "{\"responseCode\":500,\"msg\":\"" + ex.getMessage() + "\"}";

            try {
                response.setData(errorHtml.getBytes("UTF-8"));
            } catch (Exception ex2) {
                //shouldn't need to do anything
            }

        } finally {
            try {
                // Closing the Response first releases the connection; the buffered stream is
                // closed afterwards in its own try.
                if (okResponse != null) {
                    okResponse.close();
                }
            } catch (Exception ex) {
                //shouldn't need to do anything
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                //shouldn't need to do anything
            }

        }

        return response;
    }

    /**
     * Implements {@link HttpTransport#head(URL, Proxy)}
     */
    @Override
    public final CachedResource head(URL url,
                           Proxy proxy) {

        return doHead(withProxy(httpClient, proxy), url);
    }

    /**
     * Implements {@link HttpTransport#headIgnoringSsl(URL, Proxy)}
     */
    @Override
    public final CachedResource headIgnoringSsl(URL url,
                                     Proxy proxy) {

        log.debug("Sending HEAD request with SSL errors ignored");
        return doHead(withProxy(createUnverifiedClient(), proxy), url);
    }

    /**
     * Replaces only the connect timeout, lowering it from 30 to 5 seconds; read and write timeouts
     * are inherited from the given client. Only headers and status are recorded, so a successful
     * result carries no data.
     */
    private CachedResource doHead(OkHttpClient okclient,
                          URL url) {

        CachedResource response = new CachedResource();

        Response okResponse = null;

        // The shorter timeout and the URL rebuild both run inside the try, so a failure while
        // rebuilding the URL is reported through the catches below.
        try {

            //Set head-specific connect timeout
            okclient = okclient.newBuilder()
                    .connectTimeout(headConnectTimeoutMs, TimeUnit.MILLISECONDS)
                    .build();

            // Use "/" as the path when the url has an empty path
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), (url.getPath().isEmpty() ? "/" : "") + url.getFile());
            log.debug("Sending head request to url : {}", url);

            okResponse = okclient.newCall(new Request.Builder()
                    .url(url.toString())
                    .head()
                    .build()).execute();

            response.addHeaders(toHeaderMap(okResponse.headers()));
            response.setStatusCode(okResponse.code());

        } catch (SocketTimeoutException ex) {

            // A server that accepts the connection but never answers still reaches the inherited
            // 30-second read timeout and lands here.
            log.error("Timeout in head while sending request to {} message : {}", url, ex.getMessage());

            response.setStatusCode(504);

            String errorHtml = "{\"responseCode\":504,\"msg\":\"" + ex.getMessage() + "\"}";

            try {
                response.setData(errorHtml.getBytes("UTF-8"));
            } catch (Exception ex2) {
                //shouldn't need to do anything
            }


        } catch (IOException ex) {

            log.error("IO error in head while sending request to {} message : {}", url, ex.getMessage());

            response.setStatusCode(400);

            String errorHtml = "{\"responseCode\":400,\"msg\":\"" + ex.getMessage() + "\"}";

            try {
                response.setData(errorHtml.getBytes("UTF-8"));
            } catch (Exception ex2) {
                //shouldn't need to do anything
            }

        } catch (Exception ex) {

            log.error("General error in head while sending request to {} message : {}", url, ex.getMessage());

            response.setStatusCode(500);

            String errorHtml = "{\"responseCode\":500,\"msg\":\"" + ex.getMessage() + "\"}";

            try {
                response.setData(errorHtml.getBytes("UTF-8"));
            } catch (Exception ex2) {
                //shouldn't need to do anything
            }

        } finally {
            try {
                // A HEAD response opens no body stream here, so closing the Response is the only
                // cleanup needed.
                if (okResponse != null)
                    okResponse.close();
            } catch (Exception ex) {
                //shouldn't need to do anything
            }
        }
        return response;
    }

    /**
     * Returns the given client unchanged for null or Proxy.NO_PROXY. Any other proxy yields a
     * derived client that routes through it, leaving the passed-in client as it was.
     */
    private static OkHttpClient withProxy(OkHttpClient client,
                                          Proxy proxy) {

        if (proxy != null && !proxy.equals(Proxy.NO_PROXY)) {
            client = client.newBuilder()
                    .proxy(proxy)
                    .build();
        }
        return client;
    }

    /**
     * Maps each header name to the list of all its values in arrival order, so two Set-Cookie
     * lines become one key with a two-element list. OkHttp's names() compares names
     * case-insensitively, so repeats that differ only in case collapse into one key.
     */
    private static Map toHeaderMap(Headers headers) {

        HashMap headerMap = new HashMap();
        Set headerSet = headers.names();
        Iterator it = headerSet.iterator();
        while (it.hasNext()) {
            String headerKey = (String) it.next();
            List headerValues = headers.values(headerKey);
            headerMap.put(headerKey, headerValues);
        }
        return headerMap;
    }

    /**
     * Derives the client from httpClient, so timeouts and interceptors carry over, and installs
     * the trust manager and host name verifier defined below. If the TLS context cannot be
     * created, sslContext stays null and getSocketFactory throws inside the second try, so the
     * shared httpClient is returned instead.
     */
    private OkHttpClient createUnverifiedClient() {

        SSLContext sslContext;
        X509TrustManager trustManager;

        OkHttpClient unverifiedClient = httpClient;

        // Accepts every certificate chain
        trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // The null first argument supplies no key managers, so no client certificate is
            // offered.
            sslContext.init(null, new TrustManager[] {trustManager}, new SecureRandom());
        } catch (GeneralSecurityException ex1) {
            log.debug("Error initializing SSL context : {}", ex1.getMessage());
        }

        try {
            HostnameVerifier hostnameVerifier;

            // Accepts every host name
            hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            unverifiedClient = httpClient.newBuilder()
                    .hostnameVerifier(hostnameVerifier)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();
        } catch (Exception ex) {
            log.debug("Error building client with SSL bypass : {}", ex.getMessage());
        }

        return unverifiedClient;
    }

    // Replaces the Accept-Encoding header of each request with a "tnav" value.
    final class AcceptEncodingInterceptor implements Interceptor {

        /**
         * As a network interceptor it sees the request after OkHttp has added its own
         * Accept-Encoding, so the value set here is the one the server actually receives. The URL,
         * method and body are copied into the new request unchanged.
         */
        public final Response intercept(Chain chain) throws IOException {

            Request request;

            Response result;

            // Grab original request.
            request = chain.request();

            // Modify the request to remove the existing encoding and add "tnav" encoding.
            String encoding = "tnav";
            Request modified = request.newBuilder()
                    .removeHeader("Accept-Encoding")
                    .addHeader("Accept-Encoding", encoding)
                    .url(request.url())
                    .method(request.method(), request.body())
                    .build();

            // Attach it to the chain and return the response.
            result = chain.proceed(modified);

            return result;
        }
    }

    // Removes the Content-Encoding header from responses to requests for .svgz files.
    final class SvgzContentEncodingInterceptor implements Interceptor {

        /**
         * The request is examined after the response has come back. getFile includes the query, so
         * /img/a.svgz matches but /img/a.svgz?v=1 does not, and toLowerCase makes A.SVGZ match as
         * well.
         */
        public final Response intercept(Chain chain) throws IOException {

            Response response;

            Response.Builder builder;

            Request request;
            String fileName;
            boolean svgzFix;

            Response result;

            response = chain.proceed(chain.request());
            builder = response.newBuilder();

            // Detect if .svgz file was requested.
            request = chain.request();
            fileName = request.url().url().getFile().toLowerCase();
            svgzFix = fileName.endsWith(".svgz");

            // If it was requested, then remove the "Content-Encoding" header.
            if (svgzFix) {
                // With the header gone, later stages see no content encoding to undo, so the body
                // is passed on as the bytes the server sent.
                builder.removeHeader("Content-Encoding");
            }

            result = builder.build();
            return result;
        }
    }
}
