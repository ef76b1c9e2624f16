/*
 * Serves content to a local browser over HTTP by relaying each request to a remote storage
 * location. serve rejects non-loopback clients while localOnly is set and answers OPTIONS with
 * permissive CORS headers. For GET it maps the request path onto the base URL of the rule that the
 * provider's server config finds, fetches the item through the provider's request handler, and
 * returns it whole or as a byte range. The provider must be set before the first GET, since both
 * lookups go through it. The start overloads and makeSecure keep port and baseUrl in step with the
 * bound socket and the scheme in use.
 */
package com.melvivik.testnav;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local HTTP server used for content requests.
 */
public class LocalContentServer extends NanoHTTPD
{
    /**
     * Starts as the constructor argument and is replaced by the bound port after each start.
     */
    private int port;
    /**
     * Prefix added to relative request URIs to rebuild an absolute address before the rule lookup;
     * its scheme follows secure.
     */
    private String baseUrl;

    /**
     * Source of the server config and request handler used by serve; null until setProvider is
     * called.
     */
    private ServerBridge prov;

	private boolean cacheEnabled = true;

    private boolean localOnly = true;

    /**
     * Set by makeSecure; decides whether refreshPort writes an https or an http base URL.
     */
    private boolean secure = false;

    private static final Logger LOG = LoggerFactory.getLogger(LocalContentServer.class);

    /**
     * Integrity headers copied from the fetched item onto full 200 responses when present; ranged
     * responses do not get them.
     */
    private static final String[] VERSION_HEADERS = { "Content-Version", "x-amz-meta-content-version", "Content-MD5", "x-amz-meta-content-md5", "tn-native-generated-md5" };


    /**
     * Binds to the given port on start; baseUrl stays http until makeSecure is called.
     */
    public LocalContentServer(int port) {

        super( port );

        this.port = port;
        this.baseUrl = "http://localhost:" + port;
    }

    /**
     * Every start overload refreshes port and baseUrl from the bound socket, so getPort and
     * getBaseUrl reflect the real values only after start returns.
     */
    @Override
    public void start() throws IOException {
        super.start(5000);

        refreshPort();
    }


    /**
     * Passes daemon as true.
     */
    @Override
    public void start(int timeout) throws IOException {
        super.start(timeout, true);

        refreshPort();
    }

    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        super.start(timeout, daemon);

        refreshPort();
    }

    /**
     * Updates the port and base url from the actual listening port after a start.
     */
    private void refreshPort() {

        // The bound port can differ from the requested one, as when 0 asks the system for any free
        // port.
        this.port = this.getListeningPort();

        // Reads secure as it is now, so makeSecure must come before start for the https scheme to
        // survive this refresh.
        String baseUrl = secure ? "https://localhost" : "http://localhost";

        this.baseUrl = baseUrl + ":" + this.port;
    }


	/**
	 * Order of checks: loopback, then OPTIONS, then GET, then 405 for any other method; any
	 * exception thrown along the way becomes an empty 500.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public Response serve( IHTTPSession session) {

        URL url = null;
        try {

            Method method = session.getMethod();

            Map<String, String> headers = session.getHeaders();

            // A missing remote address becomes an empty string, which fails the loopback check.
            String remoteAddrIp = session.getRemoteIpAddress()==null?"":session.getRemoteIpAddress();

            // do not allow non localhost requests
            if ( (this.localOnly == true) && (remoteAddrIp.equals("127.0.0.1") == false) ) {

                LOG.warn( "Http request received from remote client : {} ", remoteAddrIp);

                Response response = newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "");
                return response;
            }

            if ( method.equals(Method.OPTIONS ) ) {

                LOG.debug( "Http server handling OPTIONS request : {}", session.getUri() );

                Response response = newFixedLengthResponse(Response.Status.OK, "text/plain", "");
                response.addHeader( "Allow", "GET, OPTIONS" );

                // Inspect the headers that were in the request.  If there were access control requested headers, simply pass them through
                String requestHeaders = "";
                // Header names are compared case-insensitively; if none matches, the
                // allowed-headers value sent back is empty.
                for(String headerName: headers.keySet()) {
                    if (headerName.equalsIgnoreCase( "Access-Control-Request-Headers" ) == true) {
                        requestHeaders = headers.get(headerName);
                    }
                }
                response.addHeader( "Access-Control-Allow-Headers", requestHeaders != null ? requestHeaders : "" );
                response.addHeader( "Access-Control-Allow-Origin", "*" );

                return response;
            }

            if ( (method.equals(Method.GET ) == true)) {

                LOG.debug( "Http server handling GET request : {}", session.getUri() );

                String uriAddress = null;

                if (session.getUri().startsWith("http") == true) {
                    uriAddress = session.getUri();
                } else {
                    uriAddress = this.baseUrl + session.getUri();
                }

                // The root path and favicon requests get 404 without consulting the provider.
                if ( (uriAddress.endsWith("favicon.ico" ) == true) ||
                        (session.getUri().equals("/") == true)) {

                    Response response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                    return response;
                }

                // The rule is chosen from the full local address; its base URL then replaces the
                // scheme, host and port.
                UrlRule storageRoot = prov.getServerConfig().findRule( uriAddress );

                try {
                    url = new URL(uriAddress );

                    // Only the path is kept, so any query string on the request is dropped.
                    String path = url.getPath();

                    if (storageRoot.getBaseUrl().endsWith("/")) {

                        if (path.startsWith("/")) {
                            path = path.substring(1, path.length());
                        }
                    } else {
                        if (!path.startsWith("/")) {
                            path = "/" + path;
                        }
                    }

                    url = new URL( storageRoot.getBaseUrl() + path );

                    LOG.debug( "URL in http server to be retreived : {}", url.toString() );

                }
                catch (MalformedURLException mue) {

                    LOG.error("Invalid url for content in http server request, url : {}", (url == null ? "null" : url.toString()) + ", original uri : + " + session.getUri() + ", message : " + mue.getMessage());

                    Response response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "");
                    return response;
                }

                Response response = null;
                CachedResponse content = prov.getRequestHandler().getContentItem( url.toString(), storageRoot, 0);

                // Maps the numeric code onto the NanoHTTPD status enum by scanning all its values;
                // a code with no enum entry is reported as 500, while the body is still passed
                // through.
                Response.Status matchedStatus = Response.Status.INTERNAL_ERROR;
                for (Response.Status s : EnumSet.allOf(Response.Status.class)) {
                    if (s.getRequestStatus() == content.getResponseCode()) {
                        matchedStatus = s;
                        break;
                    }
                }
                // Any non-200 result is relayed with its body as text/plain and returned here,
                // before range handling and before the shared headers added at the end.
                if (content.getResponseCode() != 200) {
                    response = newFixedLengthResponse(matchedStatus, "text/plain", new ByteArrayInputStream(content.getBody()), content.getContentLength());

                    LOG.error("Non 200 response when handling GET, url : {}, code : {}", session.getUri(), matchedStatus.getRequestStatus());

                    return response;
                }

                // now handle the range header
                String contentType = (String) content.getHeaders().get("Content-Type" );

                // totalRead holds the range start and rangeEndPos the inclusive end; -1 means no
                // end was given.
                long totalRead = 0;
                long rangeEndPos = -1;
                String rangeValue = headers.get( "range" );
                if ( rangeValue != null )
                {
                    if ( rangeValue.startsWith( "bytes=" ) == true )
                    {
                        // Parses bytes=start-end. A value such as bytes=-500 has offset 0 and is
                        // not parsed, leaving start 0 and end -1; for bytes=100- the start is set,
                        // then the empty end throws, is ignored, and end stays -1.
                        rangeValue = rangeValue.substring( 6 );
                        final int offset = rangeValue.indexOf( '-' );

                        try {
                            if ( offset > 0 ) {

                                totalRead = Long.parseLong( rangeValue.substring( 0, offset ));          // start pos of range
                                rangeEndPos = Long.parseLong( rangeValue.substring( offset+1 ) );     // end pos of range header
                            }
                        } catch (NumberFormatException nfe) {
                            // do nothing, do not return an error
                        }
                    }
                }

                // remaining is the full body length, used both for clamping and as the total in
                // Content-Range. Any Range header takes the partial branch, because totalRead
                // starts at 0, so an unparsed one yields the whole body as 206.
                long remaining = content.getContentLength();
                // partial request
                if ( ( rangeValue != null ) && ( totalRead >= 0 )) {
                    // Range start too high, invalid
                    if ( totalRead >= remaining ) {

                        // A start at or past the body length yields 416, e.g. bytes=1000- on a
                        // 1000-byte body.
                        response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                        response.addHeader("Content-Range", "bytes 0-0/" + remaining);
                    }
                    else {
                        // An open or oversize end is clamped to the last byte: bytes=100- on 1000
                        // bytes becomes 100-999, which is 900 bytes.
                        if ( ( rangeEndPos < 0 ) || ( rangeEndPos >= remaining ) )
                        {
                            rangeEndPos = remaining - 1;
                        }

                        // Inclusive span: 100-199 gives 100 bytes; an end before the start would
                        // go negative and is floored at 0.
                        long partialRemaining = rangeEndPos - totalRead + 1;   // actual number of bytes to read

                        if ( partialRemaining < 0 ) {
                            partialRemaining = 0;
                        }

                        final long partialRemainingBuf = partialRemaining;
                        // The second argument is the end position plus one, one past the last byte
                        // wanted.
                        byte[] partialRenderContent = content.getBodyRange((int)totalRead, (int)rangeEndPos + 1);

                        final ByteArrayInputStream partialData = new ByteArrayInputStream( partialRenderContent ) {

                            // Reports the fixed range length instead of the stream's own remaining
                            // count.
                            @Override
                            public int available()
                            {
                                return (int)partialRemainingBuf;
                            }
                        };

                        response = newFixedLengthResponse( Response.Status.PARTIAL_CONTENT, contentType, partialData, partialRemainingBuf );
                        response.addHeader("Content-Length", "" + partialRemainingBuf);
                        // Reports start, inclusive end and full length, e.g. bytes 100-199/1000.
                        response.addHeader("Content-Range", "bytes " + totalRead + "-" + rangeEndPos + "/" + remaining);
                    }

                }  else {

                    if ( content.getResponseCode() != 200) {

                        LOG.error("Error when handling GET, url : {}, code : {}", session.getUri(), matchedStatus.getRequestStatus());

                        response = newFixedLengthResponse(matchedStatus, "text/plain", new ByteArrayInputStream(content.getBody()), content.getContentLength());
                    } else {

                        LOG.debug( "Successfully handled GET request for url : {}", session.getUri() );

                        final ByteArrayInputStream data = new ByteArrayInputStream(content.getBody());

                        response = newFixedLengthResponse(Response.Status.OK, contentType, data, content.getContentLength());

                        // .svgz files are gzip-compressed SVG, so they are labelled with
                        // Content-Encoding gzip for the browser to inflate.
                        if ( session.getUri().endsWith(".svgz") == true ) {
                            response.addHeader("Content-Encoding", "gzip");
                        }

                        // add integrity headers
                        for (String field : VERSION_HEADERS) {
                            if (content.getHeaders().containsKey(field)) {
                                response.addHeader( field, (String) content.getHeaders().get(field));
                            }
                        }
                    }
                }

                // These go on 200, 206 and 416 responses alike; no-store keeps the browser from
                // caching relayed content, and Connection close ends each exchange.
                response.addHeader("Cache-Control", "no-store");
                response.addHeader("Connection", "close");
                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("ETag", content.getEtag());
                response.addHeader("Last-Modified", content.getLastModified());

                response.addHeader( "Access-Control-Allow-Origin", "*" );

                return response;
            }      // if get options


            // Reached for any method other than OPTIONS and GET; url is still null here, so the
            // log shows null.
            Response response = newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "");

            LOG.error( "Unsupported http method {}, url : {}", session.getMethod(), url == null ? "null" : url.toString() );

            response.addHeader( "Access-Control-Allow-Origin", "*" );
            return response;
        }
        catch ( Exception e) {

            // Covers unexpected failures, such as a null provider, rule or content item.
            Response response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "");

            LOG.error( "General error handling http request {}, url : {}" + e.getMessage(), url == null ? "null" : url.toString() );

            return response;
        }
    }


    /**
     * Switches baseUrl to https using the port known now; a later start rewrites it with the bound
     * port and, since secure is set, keeps https.
     */
    @Override
    public void makeSecure(SSLServerSocketFactory sslServerSocketFactory, String[] doubles) {

        super.makeSecure( sslServerSocketFactory, doubles );

        this.secure = true;

        this.baseUrl = "https://localhost:" + port;
    }



    /**
     * Fixed addresses, independent of any instance's configured or bound port.
     */
    public static String getHttpBaseUrl() {

        return "http://localhost:9004" ;
    }


    public static String getHttpsBaseUrl() {

        return "https://localhost:9444" ;
    }
    public final int getPort() {
        return port;
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

	public final void setProvider(ServerBridge prov) {
		this.prov = prov;
	}

	public final boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public final void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

    /**
     * Turning this off lets non-loopback clients reach serve.
     */
    public final void setLocalOnly( boolean localOnly) {

        this.localOnly = localOnly;
    }

}
