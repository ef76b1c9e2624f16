/*
 * Sends GET, form POST and HEAD requests through OkHttp and turns each reply into an HttpResponse
 * holding the status code, a header map and, for GET and POST, the body bytes. One base client is
 * configured in the constructor with two network interceptors and 30-second connect and read
 * timeouts. Every public request method clones it before use, so a proxy set for one call stays on
 * that copy. GET consults the cache first, keyed by the URL string, and stores only 200 replies.
 * Exceptions inside the request helpers are caught, logged and mapped to 408 for socket timeouts,
 * 400 for other I/O errors and 500 otherwise.
 */
package com.melvivik.testnav;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Wrapper for the OkHttp library. The configured client is cloned for
 * every request.
 */
public class OkHttpFetcher implements HttpConnector {

    private static final Logger logger = LoggerFactory.getLogger(OkHttpFetcher.class);
    
    /**
     * Base client; it is configured only in the constructor and then copied for each call rather
     * than used directly.
     */
    private final OkHttpClient client = new OkHttpClient();
    
    /**
     * Holds GET replies keyed by url.toString(). If it is null, fetch's first containsKey call
     * throws inside the try, and the GET returns 500.
     */
    private Cache cache;

    /**
     * Constructs a Fetcher configured with provided cache
     *
     */
    public OkHttpFetcher(Cache cache) {
        this(null, cache);
    }

    private OkHttpFetcher(OkHttpClient httpClient, Cache cache) {
    	// Both interceptors go on the network list, so they act on the request as it is sent and
    	// on the reply as it arrives. A read running past 30000 ms raises SocketTimeoutException,
    	// which the helpers map to 408.
    	client.networkInterceptors().add(new RemoveAcceptEncodingInterceptor());
    	client.networkInterceptors().add(new RemoveContentEncodingInterceptor());
    	client.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
		client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
        this.cache = cache;
    }

	@Override
	public final HttpResponse request(URL url, Proxy proxy) {
		
		/*
		 * Copy the client for this request
		 */
		OkHttpClient _client = client.clone();
		
		// The clone carries the interceptors and timeouts. A proxy set inside fetch lands only on
		// this copy and not on the shared base client.
		return fetch(_client, url, proxy);
	}
    
    /* 
     * Retrieves content from the specified URL, serving it from the cache
     * when present and caching responses with a 200 status.
     */
    private HttpResponse fetch (final OkHttpClient _client, URL url, final Proxy proxy) 
    {
        // Created up front so the catch blocks always have an object to fill. On a cache miss it
        // is replaced by a fresh one below, and a failure after that keeps any fields already set
        // next to the error code and message.
        HttpResponse response = new HttpResponse();
        InputStream urlIS = null;
        
        try {
        	
        	logger.debug("Get called for url : {}", url);
        	
        	// Lookup and storage both use url.toString(), so URLs that differ only in query order
        	// are separate entries.
        	if( !cache.containsKey(url.toString()) )
            {
                logger.debug("{} not found in cache. Retrieving from upstream.", url);
            	
            	response = new HttpResponse();
        		Request request = new Request.Builder()
        			.url(url.toString())
        			.build();
            
                // Null and Proxy.NO_PROXY both mean a direct connection; only a real proxy is set
                // on the per-call copy.
                if( proxy != null && !proxy.equals(Proxy.NO_PROXY) ) {
                	_client.setProxy(proxy);
                } 
        		
                /*
                 * Execute the request and copy the response
                 */
            	com.squareup.okhttp.Response urlResp = _client.newCall(request).execute();
            	// The whole body is read into memory before headers and code are copied; the
            	// stream is closed in finally.
            	urlIS = new BufferedInputStream(urlResp.body().byteStream());
	            response.setBody(NetUtils.toBytes(urlIS));
	            response.setHeaders(toHeaderMap(urlResp.headers()));
	            response.setResponseCode(urlResp.code());
	            response.setFileName(url.getFile());
	            response.setUrl(url.toString());
	            
	            /*
	            * Cache a response with a 200 status, keyed by URL
	            */
	            if( urlResp.code() == 200 ) {        		
	            	// Only 200 replies are stored, so a 404 or 500 for the same URL goes to the
	            	// network again on the next call.
	            	cache.put(url.toString(), response);
	            	logger.debug("Successfully retrieved and cached to disk from url : {} with response code of {}", url, response.getResponseCode());
	            } else {
	            	logger.debug("Attempted to retrieve from url : {} with non-200 response code of {}", url, response.getResponseCode());
	            }
	            
            } else {
            	
            	// A hit returns the stored response with no network call and no freshness check.
            	response = cache.get(url.toString());
            	logger.debug("{} found in cache.", url);
            	
            }
        	
        } catch (SocketTimeoutException st) {
        	
        	// SocketTimeoutException is an IOException, so this catch must stay ahead of the
        	// IOException one, or timeouts would be reported as 400.
        	logger.error("Timeout in get while retrieving {} message : {}", url, st.getMessage());
        	
        	response.setResponseCode(408);
    		try {
				// A null message makes getBytes throw; the inner catch swallows that and the body
				// keeps its earlier value.
				response.setBody(st.getMessage().getBytes("UTF-8"));
			} catch (Exception e) {
				/* do not care */
			}
        	
		} catch( IOException e ) {
			
			logger.error("IO error in get while retrieving {} message : {}", url, e.getMessage());
			
			response.setResponseCode(400);
    		try {
				response.setBody(e.getMessage().getBytes("UTF-8"));
			} catch (Exception e1) {
				/* do not care */
			}
			
    	} catch (Exception e) {
			
    		logger.error("General error in get while retrieving {} message : {}", url, e.getMessage());

    		response.setResponseCode(500);
    		try {
				response.setBody(e.getMessage().getBytes("UTF-8"));
			} catch (Exception e1) {
				/* do not care */
			}

		} finally {
			
			// Closing the buffered wrapper also closes the OkHttp body stream under it. urlIS is
			// still null when the call failed before a reply arrived.
			try {
				if( urlIS != null )
					urlIS.close();
			} catch ( IOException ex ) {
				/* do not care */
			}
		}
        
        return response;
        
    }

	@Override
	public final HttpResponse requestWithBody(URL url, Proxy proxy, byte[] data) {
		
		/*
		 * Copy the client for this request
		 */
		OkHttpClient _client = client.clone();
		
		// POSTs skip the cache entirely, so each call goes to the network.
		return postRequest(_client, url, proxy, data);
	}
	
	/* 
     * Posts form-encoded content to the specified URL.
     */
    private HttpResponse postRequest (final OkHttpClient _client, URL url, final Proxy proxy, byte[] content) 
    {
        HttpResponse response = new HttpResponse();
        InputStream urlIS = null;
    	// One-byte placeholder, replaced by the full reply body once it is read.
    	byte[] buffer = new byte[1];
                
        try {
        	
        	logger.debug("Posting to url : {}", url);

        	response = new HttpResponse();
        	// Content-Length is set explicitly from content.length. A null content throws while
        	// this request is built, before any network call, and ends as a 500 reply.
        	Request request = new Request.Builder()
            	.url(url.toString())
            	.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), content))
            	.header("Content-Length", String.valueOf(content.length))
        		.build(); 
    		
            if( proxy != null && !proxy.equals(Proxy.NO_PROXY) ) {
                _client.setProxy(proxy);
            } 
    		
      		com.squareup.okhttp.Response urlResp = _client.newCall(request).execute();
      		urlIS = new BufferedInputStream(urlResp.body().byteStream());
      		// The body is read before headers and code are copied, so a read failure leaves only
      		// the error code and message on the response.
      		buffer = NetUtils.toBytes(urlIS);
      		response.setHeaders(toHeaderMap(urlResp.headers()));
            response.setResponseCode(urlResp.code());
            response.setBody(buffer);
      		
            // Reached for any status the server returns, 4xx and 5xx included; only thrown
            // exceptions take the error paths below.
            logger.debug("Successfully posted data to url : {}, response code is {}", url, response.getResponseCode());
        		
		} catch (SocketTimeoutException st) {
        	
        	logger.error("Timeout in post while posting to {} message : {}", url, st.getMessage());

	        response.setResponseCode(408);
    		try {
				response.setBody(st.getMessage().getBytes("UTF-8"));
			} catch (Exception e) {
				/* do not care */
			}
        	
		} catch( IOException e ) {

	        logger.error("IO error in post while posting to {} message : {}", url, e.getMessage());

	        response.setResponseCode(400);
    		try {
				response.setBody(e.getMessage().getBytes("UTF-8"));
			} catch (Exception e1) {
				/* do not care */
			}
	        
    	} catch (Exception e) {

    		logger.error("General error in post while posting to {} message : {}", url, e.getMessage());
    		
    		response.setResponseCode(500);
    		try {
				response.setBody(e.getMessage().getBytes("UTF-8"));
			} catch (Exception e1) {
				/* do not care */
			}
    		
		} finally {
			
			try {
				if( urlIS != null )
					urlIS.close();
			} catch ( IOException ex ) {
				/* do not care */
			}
		}
        
        return response;
        
    }

	@Override
	public final HttpResponse requestHead(URL url, Proxy proxy) {
		
		/*
		 * Copy the client for this request
		 */
		OkHttpClient _client = client.clone();
		
		// No caching on this path either; every HEAD goes to the network.
		return headRequest(_client, url, proxy);
	}

	@Override
	public final HttpResponse requestDelete(URL url, Proxy proxy) 
	{
		
		logger.debug("Sending HEAD request with SSL errors ignored");
		
		/*
		 * Copy the client for this request
		 */
		OkHttpClient _client = client.clone();
		
		// Create a trust manager that does not validate certificate chains
		final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
		        @Override
		        public final java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
		        }
		        @Override
		        public final void checkServerTrusted(X509Certificate[] certs, String authType) {
		        }
		        @Override
		        public final void checkClientTrusted(X509Certificate[] certs, String authType) {
		        }
		    }
		};

		// Install the all-trusting trust manager
		SSLContext sslContext = null;
		
		try {
		    sslContext = SSLContext.getInstance("TLS");
		    sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
		} catch (GeneralSecurityException e) {
			/* do not care that much */
		}
		
		try {
			_client.setHostnameVerifier(new HostnameVerifier() {  
			    @Override  
			    public final boolean verify(String s, SSLSession sslSession) {  
			        return true;
			    }
			});  
			_client.setSslSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
		    /* do not care that much */
		}
		
		return headRequest(_client, url, proxy);

	}
	
	private HttpResponse headRequest (final OkHttpClient _client, URL url, final Proxy proxy) 
    {
        // HEAD replies carry no body, so only headers and code are copied; on errors the body
        // holds the exception message.
        HttpResponse response = new HttpResponse();
        
        try {
        	
        	String host = url.getHost(), path = url.getPath();
        	// Returns -1 when the URL names no port, which the URL constructor below keeps as the
        	// protocol's default port.
        	int port = url.getPort();
        	
        	/*
        	 * Prefix "/" when the URL has an empty path
        	 */
        	path = ( path.isEmpty() ? "/" : "" ) + url.getFile();
            
            url = new URL(url.getProtocol(), host, port, path);
        	
        	logger.debug("Sending head request to url : {}", url);
        	
        	Request request = new Request.Builder()
        		.url(url.toString())
        		.head()
        		.build();
        	
        	if( proxy != null && !proxy.equals(Proxy.NO_PROXY) ) {
                _client.setProxy(proxy);
            }
        	
        	com.squareup.okhttp.Response urlResp = _client.newCall(request).execute();
        	response.setHeaders(toHeaderMap(urlResp.headers()));
            response.setResponseCode(urlResp.code());
        	
        } catch (SocketTimeoutException st) {
        	
    		logger.error("Timeout in head while sending request to {} message : {}", url, st.getMessage());
    		
    		response.setResponseCode(408);
    		try {
				response.setBody(st.getMessage().getBytes("UTF-8"));
			} catch (Exception e) {
				/* do not care */
			}
		
        } catch( IOException e ) {

        	logger.error("IO error in head while sending request to {} message : {}", url, e.getMessage());
        	
        	response.setResponseCode(400);
    		try {
				response.setBody(e.getMessage().getBytes("UTF-8"));
			} catch (Exception e1) {
				/* do not care */
			}
    		
    	} catch (Exception e) {
    		
    		logger.error("General error in head while sending request to {} message : {}", url, e.getMessage());
    		
    		response.setResponseCode(500);
    		try {
				response.setBody(e.getMessage().getBytes("UTF-8"));
			} catch (Exception e1) {
				/* do not care */
			}
			
		}
        
        return response;
        
    }
	
	/**
	 * Maps each header name to the list of all its values, so a header sent twice, such as two
	 * Set-Cookie lines, becomes one key with a two-element list.
	 */
	private static Map toHeaderMap(com.squareup.okhttp.Headers headers)
	{
		Map returnMap  = new HashMap();
		Set headerSet = headers.names();
		Iterator names = headerSet.iterator();
		while (names.hasNext())
		{
			String name = (String)names.next();
			List values = headers.values(name);
			returnMap.put(name, values);
		}
		return returnMap;
	}
	
	/**
	 * Interceptor that removes the Accept-Encoding header by rebuilding
	 * the request with the same URL, method and body.
	 */
	final class RemoveAcceptEncodingInterceptor implements Interceptor {
	  
		@Override public final com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
	    
			Request original = chain.request();
	    
			String method = original.method();
			RequestBody body = original.body();
			// Rebuilt with the same URL, method and body, so only the Accept-Encoding header
			// changes on the request that goes out.
			Request request = original.newBuilder()
					.removeHeader("Accept-Encoding")
					.url(original.url())
					.method(method, body)
					.build();

			return chain.proceed(request);
	    
		}
		
	}
	
	/**
	 * Interceptor that removes the Content-Encoding header from the response
	 * by rebuilding it.
	 */
	final class RemoveContentEncodingInterceptor implements Interceptor {
	  
		@Override public final com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
	    
			// Proceeds first and edits the reply afterwards. The body is untouched; only the
			// Content-Encoding header is dropped before the reply reaches the call and
			// toHeaderMap.
			com.squareup.okhttp.Response original = chain.proceed(chain.request());
	    
			com.squareup.okhttp.Response response = original.newBuilder()
					.removeHeader("Content-Encoding")
					.build();
			
			return response;
	    
		}
		
	}
    
}
