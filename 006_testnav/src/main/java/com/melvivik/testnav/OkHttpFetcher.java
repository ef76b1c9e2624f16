/*
 * Implements HttpTransport with OkHttp. Each public request method picks either the shared client
 * or a per-call client that skips certificate and hostname checks, attaches the proxy if one is
 * given, and hands off to doGet, doPost or doHead. Only GET consults the ResponseCache, keyed by
 * the URL string, and it stores only replies with status 200. The do* methods turn exceptions into
 * results: a timeout becomes 504, any other I/O failure 400 and anything else 500, each with a
 * small JSON body. The shared client has fixed timeouts and two network interceptors, one
 * rewriting Accept-Encoding and one dropping Content-Encoding for .svgz files.
 */
package com.melvivik.testnav;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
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
 * Sends GET, POST and HEAD requests through the OkHttp client, caching
 * successful GET responses.
 * 
 */
public class OkHttpFetcher implements HttpTransport {
  
    private static final Logger log = LoggerFactory.getLogger(OkHttpFetcher.class);
    private OkHttpClient client;
    /**
     * Must be non-null before any GET, because doGet calls contains, get and put on it without a
     * check; POST and HEAD never use it.
     */
    private ResponseCache cache = null;
    /**
     * All three timeouts are 30 seconds and apply to the shared client and to every client derived
     * from it.
     */
    private static final Integer connectTimeoutMs = 30000;
    private static final Integer readTimeoutMs = 30000;
    private static final Integer writeTimeoutMs = 30000;

    /**
     * create a OkHttpFetcher instance
     */
    public OkHttpFetcher(ResponseCache cache) {
        this(null, cache);
    }
    
    // the client argument is ignored; a new client is always built
    private OkHttpFetcher(OkHttpClient client, ResponseCache cache) {
      // The interceptors are added as network interceptors in this order, so EncodingInterceptor
      // wraps SvgzContentEncodingInterceptor on each request.
      this.client = withInterceptors(
              newClient(connectTimeoutMs, readTimeoutMs, writeTimeoutMs),
              new Interceptor[]{
                  new EncodingInterceptor(),
                  new SvgzContentEncodingInterceptor()});
      this.cache = cache;
    }
    
    @Override
    public final CachedResource getIgnoringSsl(URL url, Proxy proxy) {
      log.debug("Sending GET request with SSL errors ignored");
      // A client with the checks disabled is built from the shared client on every call, so it
      // keeps the same timeouts and interceptors.
      return doGet(withProxy(clientIgnoringSsl(), proxy), url);
    }
    
    @Override
    public final CachedResource get(URL url, Proxy proxy) {
      return doGet(withProxy(client, proxy), url);
    }

  /**
    * Returns the cached response for the URL, or retrieves it and caches it
    * when the response code is 200.
    * 
    * @param client
    * @param url
    */
    private CachedResource doGet(OkHttpClient client, URL url) {
        CachedResource ret = new CachedResource();
        Response response = null;
        InputStream bis = null;
        try {
            log.debug("Get called for url : {}", url);
            // The lookup uses the full URL string, so the same resource with a different query
            // string or fragment is a separate entry.
            if (!cache.contains(url.toString())) {
              log.debug("{} not found in cache. Retrieving from upstream.", url);
              ret = new CachedResource();
              // Only the URL is set, so the GET carries OkHttp's default headers plus whatever the
              // interceptors add.
              Call call = client.newCall(new Request.Builder().url(url.toString()).build());
              response = call.execute();
              bis = new BufferedInputStream(response.body().byteStream());
              final byte[] responseBody = NetUtils.readAll(bis);
              ret.setData(responseBody);
              ret.addHeaders(toHeaderMap(response.headers()));
              ret.setStatusCode(response.code());
              ret.setResultPath(url.getFile());
              ret.setResultSourceUrl(url.toString());
              // Only status 200 is stored; a 404 or 500 is still returned to the caller but is
              // fetched again on the next call.
              if (response.code() == 200) {
                  cache.put(url.toString(), ret);
                  log.debug("Successfully retrieved and cached to disk from url : {} with response code of {}", url, ret.getStatusCode());
              } else {
                  log.debug("Attempted to retrieve from url : {} with non-200 response code of {}", url, ret.getStatusCode());
              }
          } else {
              // A hit is served without any request, whatever proxy or SSL mode the caller asked
              // for, since neither is part of the key.
              ret = cache.get(url.toString());
              log.debug("{} found in cache.", url);
          }
        } catch (SocketTimeoutException ste) { 
            log.error("Timeout in get while retrieving {} message : {}", url, ste.getMessage());
            ret.setStatusCode(504);
            try {
                // The timeout is reported as 504 with a JSON body carrying the exception message,
                // so callers read failures the same way as upstream replies.
                String errMessage = "{\"responseCode\":504,\"msg\":\"" + ste.getMessage() + "\"}";
                ret.setData(errMessage.getBytes("UTF-8"));
            } catch (Exception fileExc) { } 
        } catch (IOException ioe) { 
            log.error("IO error in get while retrieving {} message : {}", url, ioe.getMessage());
            // Other I/O failures, such as a refused connection or an unknown host, are mapped to
            // 400.
            ret.setStatusCode(400);
            try {
                String errMessage = "{\"responseCode\":400,\"msg\":\"" + ioe.getMessage() + "\"}";
                ret.setData(errMessage.getBytes("UTF-8"));
            } catch (Exception fileExc) { } 
        } catch (Exception generalExc) { 
            log.error("General error in get while retrieving {} message : {}", url, generalExc.getMessage());
            ret.setStatusCode(500);
            try {
                String errMessage = "{\"responseCode\":500,\"msg\":\"" + generalExc.getMessage() + "\"}";
                ret.setData(errMessage.getBytes("UTF-8"));
            } catch (Exception fileExc) { } 
        } finally {
            // Each close has its own try, so a failure while closing the response still lets the
            // stream be closed.
            try { if (response != null) response.close(); } catch (Exception e) { }
            try { if (bis != null) bis.close(); } catch (IOException ioe) { }
        }
        return ret;
    }
    
    @Override
    public final CachedResource postIgnoringSsl(URL url, Proxy proxy, byte[] body) {
        log.debug("Sending POST request with SSL errors ignored");
        return doPost(withProxy(clientIgnoringSsl(), proxy), url, body);
    }
    
    @Override
    public final CachedResource post(URL url, Proxy proxy, byte[] body) {
        return doPost(withProxy(client, proxy), url, body);
    }
    
  /**
   * Posts the body as form data to the URL and returns the reply.
   * 
   * @param client
   * @param url
   * @param body
   */
  private CachedResource doPost(OkHttpClient client, URL url, byte[] body) {
        CachedResource ret = new CachedResource();
        Response response = null;
        InputStream bis = null;
        try {
            log.debug("Posting to url : {}", url);
            ret = new CachedResource();
            // The content type is always form-urlencoded, whatever the body holds, and
            // Content-Length is set from the array length; a null body fails while building and
            // ends in the 500 branch.
            Call call = client.newCall(new Request.Builder()
                .url(url.toString())
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body))
                .header("Content-Length", String.valueOf(body.length))
                .build());
            response = call.execute();
            bis = new BufferedInputStream(response.body().byteStream());
            byte[] responseBody = NetUtils.readAll(bis);
            // POST replies are never cached, and unlike GET the result path and source URL are
            // left unset.
            ret.addHeaders(toHeaderMap(response.headers()));
            ret.setStatusCode(response.code());
            ret.setData(responseBody);
            log.debug("Successfully posted data to url : {}, response code is {}", url, ret.getStatusCode());
        } catch (SocketTimeoutException ste) { 
            log.error("Timeout in post while posting to {} message : {}", url, ste.getMessage());
            ret.setStatusCode(504);
            try {
                String errMessage = "{\"responseCode\":504,\"msg\":\"" + ste.getMessage() + "\"}";
                ret.setData(errMessage.getBytes("UTF-8"));
            } catch (Exception fileExc) { } 
        } catch (IOException ioe) { 
            log.error("IO error in post while posting to {} message : {}", url, ioe.getMessage());
            ret.setStatusCode(400);
            try {
                String errMessage = "{\"responseCode\":400,\"msg\":\"" + ioe.getMessage() + "\"}";
                ret.setData(errMessage.getBytes("UTF-8"));
            } catch (Exception fileExc) { } 
        } catch (Exception generalExc) { 
            log.error("General error in post while posting to {} message : {}", url, generalExc.getMessage());
            ret.setStatusCode(500);
            try {
                String errMessage = "{\"responseCode\":500,\"msg\":\"" + generalExc.getMessage() + "\"}";
                ret.setData(errMessage.getBytes("UTF-8"));
            } catch (Exception fileExc) { } 
        } finally {
            try { if (response != null) response.close(); } catch (Exception e) { }
            try { if (bis != null) bis.close(); } catch (IOException ioe) { }
        }
        return ret;
    }

    @Override
    public final CachedResource head(URL url, Proxy proxy) {
      return doHead(withProxy(client, proxy), url);
    }
    
    @Override
    public final CachedResource headIgnoringSsl(URL url, Proxy proxy) {
      log.debug("Sending HEAD request with SSL errors ignored");
      return doHead(withProxy(clientIgnoringSsl(), proxy), url);
    }
    
    /**
     * Sends a HEAD request to the URL and returns the headers and response code.
     * 
     * @param client
     * @param url
     */
    private CachedResource doHead(OkHttpClient client, URL url) {
        CachedResource ret = new CachedResource();
        Response response = null;
        try {
            // The URL is normalised before logging and sending; a MalformedURLException from that
            // step is an IOException, so it ends in the 400 branch.
            url = toTypicalUrl(url);
            log.debug("Sending head request to url : {}", url);
            Call call = client.newCall(new Request.Builder().url(url.toString()).head().build());
            response = call.execute();
            // A HEAD reply has no body, so only headers and status are copied and data stays unset
            // unless an error occurs.
            ret.addHeaders(toHeaderMap(response.headers()));
            ret.setStatusCode(response.code());
        } catch (SocketTimeoutException ste) { 
            log.error("Timeout in head while sending request to {} message : {}", url, ste.getMessage());
            ret.setStatusCode(504);
            try {
                String errMessage = "{\"responseCode\":504,\"msg\":\"" + ste.getMessage() + "\"}";
                ret.setData(errMessage.getBytes("UTF-8"));
            } catch (Exception fileExc) { } 
        } catch (IOException ioe) { 
            log.error("IO error in head while sending request to {} message : {}", url, ioe.getMessage());
            ret.setStatusCode(400);
            try {
                String errMessage = "{\"responseCode\":400,\"msg\":\"" + ioe.getMessage() + "\"}";
                ret.setData(errMessage.getBytes("UTF-8"));
            } catch (Exception fileExc) { } 
        } catch (Exception generalExc) { 
            log.error("General error in head while sending request to {} message : {}", url, generalExc.getMessage());
            ret.setStatusCode(500);
            try {
                String errMessage = "{\"responseCode\":500,\"msg\":\"" + generalExc.getMessage() + "\"}";
                ret.setData(errMessage.getBytes("UTF-8"));
            } catch (Exception fileExc) { } 
        } finally {
            try { if (response != null) response.close(); } catch (Exception e) { }
        }
        return ret;
    }
    
    /**
     * @param url
     * @return the url with a "/" prepended to its file part when its path is empty
     * @throws MalformedURLException
     */
    private static URL toTypicalUrl(URL url) throws MalformedURLException {
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        String file = url.getFile();
        if (url.getPath().isEmpty()) {
            file = "/" + file;
        }
        
        return new URL(protocol, host, port, file); 
    }
    
    final class EncodingInterceptor implements Interceptor {
      /**
       * Replaces the Accept-Encoding header with "tnav".
       */
      @Override
      public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // As a network interceptor it runs after OkHttp's own header handling, so this value
        // replaces the one OkHttp added and is what the server receives.
        return chain.proceed(
            request.newBuilder()
              .removeHeader("Accept-Encoding")
              .addHeader("Accept-Encoding", "tnav")
              .url(request.url())
              .method(request.method(), request.body())
              .build());
      }
    }
    
    final class SvgzContentEncodingInterceptor implements Interceptor {
      /**
       * Drops the Content-Encoding header from responses for .svgz files.
       */
      @Override
      public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Response.Builder builder = response.newBuilder();
        // The check uses the request URL's file part, which includes the query, so a.svgz matches
        // but a.svgz?v=1 does not.
        if (chain.request().url().url().getFile().toLowerCase().endsWith(".svgz")) {
          // With Content-Encoding gone, OkHttp's transparent gzip decoding, which keys on that
          // header, is not applied, and the .svgz bytes reach the caller as sent.
          builder.removeHeader("Content-Encoding");
        }
        return builder.build();
      }
    }

    /**
     * @param client
     * @param proxy
     * @return the client or a new instance with the proxy attached.
     */
    private static OkHttpClient withProxy(OkHttpClient client, Proxy proxy) {
      OkHttpClient ret = null;
      // A null proxy and Proxy.NO_PROXY both return the given client unchanged; any other proxy
      // yields a derived client used for this call only.
      if (proxy != null && !proxy.equals(Proxy.NO_PROXY)) {
        ret = client.newBuilder().proxy(proxy).build();
      } else {
        ret = client;
      }
      return ret;
    }
    
    /**
     * @param client
     * @param interceptors
     * @return a new client with the given network interceptors added.
     */
    private static OkHttpClient withInterceptors(OkHttpClient client, Interceptor[] interceptors) {
      OkHttpClient.Builder clientBuilder = client.newBuilder();
      for (Interceptor interceptor : interceptors) {
        // Null entries are skipped instead of being passed to the builder.
        if (interceptor != null) {
          clientBuilder.addNetworkInterceptor(interceptor);
        }
      }
      return clientBuilder.build();
    }
    
    /**
     * @param headers
     * @return the Headers as a standard map (string keys and lists of string values)
     */
    private static Map toHeaderMap(Headers headers) {
      Map ret = new HashMap();
      // names() lists each header name once and values() returns every value, so a repeated header
      // such as Set-Cookie becomes one key with a list of several strings.
      for (String name : headers.names()) {
        ret.put(name, headers.values(name));
      }
      return ret;
    }
    
    /**
     * Creates a new client using default options for OkHttpClient with the ability to override the 
     * timeout values in parameters. Note we do accept nulls and the defaults will be used in their place.
     * @param connectTimeout value in ms to pass as the timeout for the a connection request
     * @param readTimeout the value in ms to pass to the inbound read timeout
     * @param writeTimeout the value in ms to pass to the outbound write timeout
     * @return a new client with the given timeouts
     */
    private static OkHttpClient newClient(Integer connectTimeout, Integer readTimeout, Integer writeTimeout) {
      OkHttpClient client = new OkHttpClient();
      OkHttpClient.Builder builder = client.newBuilder();
      // Each null timeout leaves OkHttp's own default in place.
      if (connectTimeout != null) {
        builder.connectTimeout(connectTimeout.intValue(), TimeUnit.MILLISECONDS);
      }
      if (readTimeout != null) {
        builder.readTimeout(readTimeout.intValue(), TimeUnit.MILLISECONDS);
      }
      if (writeTimeout != null) {
        builder.writeTimeout(writeTimeout.intValue(), TimeUnit.MILLISECONDS);
      }
      return builder.build();
    }
    
    /**
     * @return an OkHttpClient that ignores SSL errors, or the regular client if it cannot be built
     */
    private OkHttpClient clientIgnoringSsl() {
      // Starting from the shared client keeps its timeouts and interceptors; the caller adds the
      // proxy, if any, afterwards.
      OkHttpClient ret = client;
      // Create a trust manager that does not validate certificate chains
      X509TrustManager x509TrustManager = new X509TrustManager() {
        @Override
        public final X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
        
        @Override
        public final void checkServerTrusted(X509Certificate[] chain, String authType) {}
        
        @Override
        public final void checkClientTrusted(X509Certificate[] chain, String authType) {}
      };
      
      final TrustManager[] trustAllCerts = new TrustManager[] { x509TrustManager };
      
      SSLContext sslContext = null;
      // Install the all-trusting trust manager
      try {
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustAllCerts, new SecureRandom());
      } catch (GeneralSecurityException gse) {
        // If this fails, sslContext stays null, so getSocketFactory below throws, the second catch
        // logs it, and the shared client is returned instead.
        log.debug("Error initializing SSL context : {}", gse.getMessage());
      }
      
      try {
        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
          @Override
          public final boolean verify(String hostname, SSLSession session) {
              // Every hostname is accepted, whatever the certificate names.
              return true; 
          } 
        };
        
        ret = client.newBuilder()
            .hostnameVerifier(hostnameVerifier)
            .sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager)
            .build();
      } catch (Exception e) {
        log.debug("Error building client with SSL bypass : {}", e.getMessage());
      }
      return ret;
    }
}
