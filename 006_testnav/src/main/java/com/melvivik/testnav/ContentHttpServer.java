/*
 * Serves content to local clients over HTTP or HTTPS on the loopback address. Each GET is
 * rewritten from the local URL onto the base URL of a matching route. The body is fetched as a
 * cached resource through the request dispatcher and returned whole, or as a byte range when a
 * Range header is present. OPTIONS requests get a preflight-style answer, and any other method is
 * refused with 405. The base URL is rebuilt from the secure flag and the real listening port after
 * each start, so makeSecure has to be called before start for the https scheme to appear.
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

public class ContentHttpServer extends NanoHTTPD {

    // Logger
    private static final Logger logger = LoggerFactory.getLogger(ContentHttpServer.class);

    // Private members
    private int port;
    /**
     * Kept in step with the scheme and the actual port by refreshAddress and makeSecure, and used
     * to turn a relative request URI into a full URL.
     */
    private String baseUrl;
    private RequestDispatcher contentResolver;
    /**
     * Starts true and is only changed or read through the accessors at the bottom; nothing in this
     * class reacts to it.
     */
    private boolean ready = true;
    private boolean secure = false;

    // Static strings
    private static final String[] contentHeaders = {"Content-Version", "x-amz-meta-content-version", "Content-MD5", "x-amz-meta-content-md5", "tn-native-generated-md5"};

    // Default URLs
    public static String getDefaultHttpBaseUrl() {
        return "http://localhost:" + 9004;
    }
    public static String getDefaultHttpsBaseUrl() {
        return "https://localhost:" + 9444;
    }

    // Constructors
    public ContentHttpServer(int port) {
        super("127.0.0.1", port);
        this.port = port;
        this.baseUrl = "http://localhost:" + port;
    }

    // Public methods
    public void start() throws IOException {
        // Uses a 5000 ms socket read timeout, then refreshes the address so a system-picked port
        // shows up in getPort and getBaseUrl.
        super.start(5000);
        refreshAddress();
    }

    @Override
    public void start(int timeout) throws IOException {
        super.start(timeout, true);
        refreshAddress();
    }

    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        super.start(timeout, daemon);
        refreshAddress();
    }

    /**
     * Must run after the socket is bound: for a requested port 0 the field would otherwise keep 0
     * instead of the real port.
     */
    private void refreshAddress() {
        port = this.getListeningPort();

        baseUrl = secure ? "https://localhost" : "http://localhost";
        baseUrl += ":" + port;
    }

    /**
     * Every failure inside is turned into a response, so no exception escapes to the server loop;
     * the outer catch answers with an empty 500.
     */
    public Response serve(IHTTPSession session) {
        URL url = null;
        try {
            Map<String, String> headers = session.getHeaders();
            Response response = null;

            if (session.getMethod().equals(Method.OPTIONS)) {
                logger.debug("Http server handling OPTIONS request : {}", session.getUri());
                response = newFixedLengthResponse(Response.Status.OK, "text/plain", "");
                response.addHeader("Allow", "GET, OPTIONS");

                // Header names are matched case-insensitively, and the last match wins; with no
                // such header the allowed list is sent empty.
                String requestHeaders = "";
                for (String header : headers.keySet()) {
                    if (header.equalsIgnoreCase("Access-Control-Request-Headers")) {
                        requestHeaders = headers.get(header);
                    }
                }
                response.addHeader("Access-Control-Allow-Headers", (requestHeaders != null ? requestHeaders : ""));
            }
            else if (session.getMethod().equals(Method.GET)) {
                logger.debug("Http server handling GET request : {}", session.getUri() + (session.getQueryParameterString() != null ? "?" + session.getQueryParameterString() : ""));

                // Construct content url from uri
                String originalUrl = (session.getUri().startsWith("http") ? session.getUri() : baseUrl + session.getUri());
                originalUrl += (session.getQueryParameterString() != null ? "?" + session.getQueryParameterString() : "");

                // Not found for favicon and root requests
                if (originalUrl.endsWith("favicon.ico") || session.getUri().equals("/")) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }

                // Find content profile
                UrlRoute profile = contentResolver.getWhitelistConfig().findRoute(originalUrl);
                String parsedPath;

                try {
                    // Parse original url
                    url = new URL(originalUrl);
                    parsedPath = url.getPath();

                    // Make sure to handle proper prefixes
                    if (profile.getRouteBaseUrl().endsWith("/")) {
                        if (parsedPath.startsWith("/")) {
                            parsedPath = parsedPath.substring(1, parsedPath.length());
                        }
                    }
                    else {
                        if (!parsedPath.startsWith("/")) {
                            parsedPath = "/" + parsedPath;
                        }
                    }

                    // Construct updated url
                    url = new URL(profile.getRouteBaseUrl() + parsedPath + (url.getQuery() != null ? "?" + url.getQuery() : ""));
                    logger.debug("URL in http server to be retreived : {}", url.toString());
                }
                catch (MalformedURLException mex) {
                    logger.error("Invalid url for content in http server request, url : {}", (url == null ? "null" : url.toString()) + ", original uri : + " + session.getUri() + ", message : " + mex.getMessage());
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "");
                }

                // A non-200 status from the fetch is passed through to the client with the fetched
                // bytes as the body.
                CachedResource cres = contentResolver.getProcessor().getContentItem(url.toString(), profile, 0);
                if (cres.getStatusCode() != 200) {
                    // Return appropriate error code
                    Response.Status code = Response.Status.INTERNAL_ERROR;
                    for (Response.Status status : EnumSet.allOf(Response.Status.class)) {
                        if (status.getRequestStatus() == cres.getStatusCode()) {
                            code = status;
                            break;
                        }
                    }

                    response = newFixedLengthResponse(code, "text/plain", new ByteArrayInputStream(cres.getData()), cres.getDataLength());
                    logger.error("Non 200 response when handling GET, url : {}, code : {}", session.getUri(), code.getRequestStatus());
                    return response;
                } else {
                    String contentType = (String) cres.getHeaders().get("Content-Type");

                    // Range parsing traces: "bytes=100-199" gives start 100 and end 199;
                    // "bytes=500-" sets start 500, then the empty end fails to parse and end stays
                    // -1; "bytes=-500" has its dash at index 0, so start 0 and end -1 remain.
                    String range = headers.get("range");
                    long start = 0;
                    long end = -1;
                    if (range != null) {
                        if (range.startsWith("bytes=")) {
                            range = range.substring(6);
                            int minus = range.indexOf('-');
                            try {
                                if (minus > 0) {
                                    start  = Long.parseLong(range.substring(0, minus));
                                    end = Long.parseLong(range.substring(minus+1));
                                }
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }

                    long dataLen = cres.getDataLength();
                    if (range == null || start < 0) {
                        if (cres.getStatusCode() != 200) {
                            // Return appropriate error code
                            Response.Status code = Response.Status.INTERNAL_ERROR;
                            for (Response.Status status : EnumSet.allOf(Response.Status.class)) {
                                if (status.getRequestStatus() == cres.getStatusCode()) {
                                    code = status;
                                    break;
                                }
                            }

                            logger.error("Error when handling GET, url : {}, code : {}", session.getUri(), code.getRequestStatus());
                            response = newFixedLengthResponse(code, "text/plain", new ByteArrayInputStream(cres.getData()), cres.getDataLength());
                        } else {
                            logger.debug("Successfully handled GET request for url : {}", session.getUri());
                            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(cres.getData());
                            response = newFixedLengthResponse(Response.Status.OK, contentType, arrayInputStream, cres.getDataLength());

                            // Compressed SVG bytes are served unchanged, with a gzip encoding
                            // header so the client inflates them.
                            if (session.getUri().endsWith(".svgz")) {
                                response.addHeader("Content-Encoding", "gzip");
                            }

                            for (String header : contentHeaders) {
                                if (cres.getHeaders().containsKey(header)) {
                                    response.addHeader(header, (String) cres.getHeaders().get(header));
                                }
                            }
                        }

                    } else {
                        // A start at or past the data length, for example start 1000 on 1000
                        // bytes, gets 416 with "bytes 0-0/1000".
                        if (start >= dataLen) {
                            response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                            response.addHeader("Content-Range", "bytes 0-0/" + dataLen);
                        } else {
                            // An open or oversized end is clamped to the last byte, so
                            // "bytes=500-" on 1000 bytes covers 500 to 999, which is 500 bytes.
                            if (end < 0 || end >= dataLen) {
                                end = dataLen - 1;
                            }

                            long newLen = end - start + 1;
                            if (newLen < 0) {
                                newLen = 0;
                            }

                            final long dataLenFinal = newLen;

                            // Positions are cast to int and the exclusive bound end + 1 is passed,
                            // so start 100 and end 199 request 100 bytes.
                            byte[] ba    = cres.getDataRange((int) start, (int) end + 1);
                            // The stream reports the slice length as available, matching the
                            // length given to the response.
                            final ByteArrayInputStream inputStream = new ByteArrayInputStream(ba) {
                                @Override
                                public final int available()
                                {
                                    return (int)dataLenFinal;
                                }
                            };

                            response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, contentType, inputStream, dataLenFinal);
                            response.addHeader("Content-Length", "" + dataLenFinal);
                            // For example, "bytes 100-199/1000" gives the served span and the full
                            // resource size.
                            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + dataLen);
                        }
                    }
                }

                // Add headers to prevent caching
                response.addHeader("Cache-Control", "no-store");
                response.addHeader("Connection", "close");

                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("ETag", cres.getEtag());
                response.addHeader("Last-Modified", cres.getDateHeader());
            }
            else {
                // Do not support other methods
                response = newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "");
                String uri = (url == null ? "null" : url.toString());
                logger.error("Unsupported http method {}, url : {}", session.getMethod(), uri);
            }

            // Only OPTIONS, served GET and 405 replies carry this header; the 404, 400,
            // upstream-error and 500 returns leave without it.
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }
        catch (Exception ex) {
            Response response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "");
            String uri = (url == null ? "null" : url.toString());
            logger.error("General error handling http request {}, url : {}", ex.getMessage(), uri);

            return response;
        }
    }

    @Override
    public void makeSecure(SSLServerSocketFactory factory, String[] supportedSSLProtocols) {
        // Switches the base URL to https right away, using the port known so far; start later
        // refreshes it with the real port.
        super.makeSecure(factory, supportedSSLProtocols);
        secure = true;
        baseUrl = "https://localhost:" + port;
    }


    // Getters and setters
    public final int getPort() {
        return port;
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    public final void setContentResolver(RequestDispatcher contentResolver) {
        this.contentResolver = contentResolver;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }
}
