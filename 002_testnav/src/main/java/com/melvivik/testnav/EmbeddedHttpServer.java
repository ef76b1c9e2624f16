/*
 * A local NanoHTTPD server bound to the loopback address that answers GET requests by mapping the
 * requested path onto a route base URL from the dispatcher's whitelist config. It fetches the
 * content through the dispatcher's processor and returns it either whole or as a byte range.
 * OPTIONS requests get a CORS preflight answer, and other methods get 405. Each start override
 * re-reads the bound port into the base URL, and makeSecure switches that URL to https. setContext
 * must be called before any GET is served, because serve reads the dispatcher from that field.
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

public class EmbeddedHttpServer extends NanoHTTPD {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedHttpServer.class);

    /**
     * Headers copied from the cached resource onto full 200 responses when present;
     * partial-content responses do not receive them.
     */
    private static final String[] cachedHeaderNames = {"Content-Version", "x-amz-meta-content-version",
            "Content-MD5", "x-amz-meta-content-md5", "tn-native-generated-md5"};

    private int port;
    private String baseUrl;
    /**
     * Supplies the whitelist routes and the content processor used by serve; stays null until
     * setContext is called.
     */
    private RequestDispatcher context;
    /**
     * Starts true and is flipped to false by clearDefaultPort; ServerManager makes that call when
     * the server is not on its default port.
     */
    private boolean defaultPort = true;
    /**
     * Set by makeSecure; selects the scheme that refreshBaseUrl writes into baseUrl.
     */
    private boolean secure = false;

    public EmbeddedHttpServer(int port) {
        // Listens on loopback only; this baseUrl holds the requested port until a start method
        // replaces it with the bound one.
        super("127.0.0.1", port);
        this.port = port;
        this.baseUrl = "http://localhost:" + port;
    }

    public void start() throws IOException {
        // Uses NanoHTTPD's default socket read timeout.
        super.start(NanoHTTPD.SOCKET_READ_TIMEOUT);
        refreshBaseUrl();
    }

    @Override
    public void start(int timeout) throws IOException {
        // Runs the server threads as daemons.
        super.start(timeout, true);
        refreshBaseUrl();
    }

    @Override
    public void start(final int timeout, boolean daemon) throws IOException {
        super.start(timeout, daemon);
        refreshBaseUrl();
    }

    // The listening port may differ from the requested one (e.g. port 0)
    private void refreshBaseUrl() {
        port = this.getListeningPort();
        baseUrl = (secure ? "https://localhost" : "http://localhost") + ":" + port;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Declared outside the try so the catch-all handler can log whatever URL was resolved so
        // far.
        URL url = null;
        try {
            Map<String, String> headers = session.getHeaders();
            Response response;
            if (!session.getMethod().equals(Method.OPTIONS)) {
                if (session.getMethod().equals(Method.GET)) {
                    logger.debug("Http server handling GET request : {}", session.getUri() + ((session.getQueryParameterString() != null) ? "?" + session.getQueryParameterString() : ""));
                    String queryAppendedUri = ((session.getUri().startsWith("http")) ? session.getUri() : this.baseUrl + session.getUri()) + ((session.getQueryParameterString() != null) ? "?" + session.getQueryParameterString() : "");
                    // Favicon and root requests get an empty 404 without any route lookup.
                    if (queryAppendedUri.endsWith("favicon.ico") || session.getUri().equals("/")) {
                        response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                        return response;
                    }
                    // A null route leads to an exception inside the outer try, which produces the
                    // catch-all 500 response.
                    UrlRoute rt = context.getWhitelistConfig().findRoute(queryAppendedUri);
                    try {
                        url = new URL(queryAppendedUri);
                        String resultPath = url.getPath();
                        // Joins the path onto the route base with exactly one slash: a base ending
                        // in /x/ plus /a.js gives /x/a.js, and a base ending in /x gets a slash
                        // inserted before a.js.
                        if (rt.getRouteBaseUrl().endsWith("/")) {
                            if (resultPath.startsWith("/")) {
                                resultPath = resultPath.substring(1, resultPath.length());
                            }
                        } else {
                            if (!resultPath.startsWith("/")) {
                                resultPath = "/" + resultPath;
                            }
                        }
                        // The incoming query string is carried over to the rewritten upstream URL.
                        url = new URL(rt.getRouteBaseUrl() + resultPath + ((url.getQuery() != null) ? "?" + url.getQuery() : ""));
                        logger.debug("URL in http server to be retreived : {}", url.toString());
                    } catch (MalformedURLException mue) {
                        logger.error("Invalid url for content in http server request, url : {}", (url == null ? "null" : url.toString()) + ", original uri : + " + session.getUri() + ", message : " + mue.getMessage());
                        response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "");
                        return response;
                    }
                    CachedResource ce = context.getProcessor().getContentItem(url.toString(), rt, 0);
                    // An upstream status other than 200 is mapped to the NanoHTTPD Status with the
                    // same code, defaulting to 500 when no constant matches, and the upstream body
                    // is passed through unchanged.
                    if (ce.getStatusCode() != 200) {
                        Response.Status httpStatus = Response.Status.INTERNAL_ERROR;
                        for (Response.Status status : EnumSet.allOf(Response.Status.class)) {
                            if (status.getRequestStatus() == ce.getStatusCode()) {
                                httpStatus = status;
                                break;
                            }
                        }
                        response = newFixedLengthResponse(httpStatus, "text/plain", new ByteArrayInputStream(ce.getData()), ce.getDataLength());
                        logger.error("Non 200 response when handling GET, url : {}, code : {}", session.getUri(), httpStatus.getRequestStatus());
                        return response;
                    }
                    String mimetype = (String) ce.getHeaders().get("Content-Type");
                    logger.debug("mimetype before the check: {}", mimetype);
                    // If the cached headers lack a Content-Type, it is derived from the original
                    // request URL; when that URL fails to parse, the mimetype stays null or empty.
                    if (mimetype == null || mimetype.isEmpty()) {
                        try {
                            URL url2 = new URL(queryAppendedUri);
                            mimetype = UrlUtils.resolveUrl(url2);
                            logger.debug("Determined MIME type for {} as {}", session.getUri(), mimetype);
                        } catch (MalformedURLException e) {
                            logger.warn("Could not determine MIME type for URL: {}", e.getMessage());
                        }
                    }
                    // The lowercase key matches NanoHTTPD, which stores request header names in
                    // lowercase.
                    String rangeHeader = headers.get("range");
                    long start = 0;
                    long end = -1;
                    // Only the bytes= form is parsed. For bytes=100-, start parses to 100 but the
                    // empty end throws, leaving end at -1. bytes=-500 has the minus at index 0, so
                    // it keeps start 0 and end -1.
                    if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                        rangeHeader = rangeHeader.substring("bytes=".length());
                        int minus = rangeHeader.indexOf('-');
                        try {
                            if (minus > 0) {
                                start = Long.parseLong(rangeHeader.substring(0, minus));
                                end = Long.parseLong(rangeHeader.substring(minus + 1));
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    long contentLength = ce.getDataLength();
                    // With no Range header the full body is sent; any Range header, even an
                    // unrecognised one, takes the partial-content branch.
                    if (rangeHeader == null || start < 0) {
                        if (ce.getStatusCode() != 200) {
                            Response.Status httpStatus = Response.Status.INTERNAL_ERROR;
                            for (Response.Status status : EnumSet.allOf(Response.Status.class)) {
                                if (status.getRequestStatus() == ce.getStatusCode()) {
                                    httpStatus = status;
                                    break;
                                }
                            }
                            logger.error("Error when handling GET, url : {}, code : {}", session.getUri(), httpStatus.getRequestStatus());
                            response = newFixedLengthResponse(httpStatus, "text/plain", new ByteArrayInputStream(ce.getData()), ce.getDataLength());
                        } else {
                            logger.debug("Successfully handled GET request for url : {}", session.getUri());
                            ByteArrayInputStream bais = new ByteArrayInputStream(ce.getData());
                            response = newFixedLengthResponse(Response.Status.OK, mimetype, bais, ce.getDataLength());
                            // Marks .svgz bodies as gzip-encoded so clients inflate them.
                            if (session.getUri().endsWith(".svgz")) {
                                response.addHeader("Content-Encoding", "gzip");
                            }
                            for (String ch : cachedHeaderNames) {
                                if (ce.getHeaders().containsKey(ch)) {
                                    response.addHeader(ch, (String) ce.getHeaders().get(ch));
                                }
                            }
                        }
                    } else {
                        // For a 1000-byte body, bytes=1000-1200 starts past the end and gets 416
                        // with Content-Range bytes 0-0/1000.
                        if (start >= contentLength || (end >= 0 && end < start)) {
                            response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                            response.addHeader("Content-Range", "bytes 0-0/" + contentLength);
                        } else {
                            // Clamps an open or oversized end: bytes=900-1500 on 1000 bytes gives
                            // end 999, length 100 and Content-Range bytes 900-999/1000.
                            if (end < 0 || end >= contentLength) {
                                end = contentLength - 1;
                            }
                            long newLen = end - start + 1;
                            if (newLen < 0) {
                                newLen = 0;
                            }
                            final long dataLen = newLen;
                            // Passes end + 1, one past the last requested byte; both offsets are
                            // narrowed to int.
                            byte[] contentBytes = ce.getDataRange((int) start, (int)end + 1);
                            RangeInputStream bais = new RangeInputStream(contentBytes, dataLen);
                            response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimetype, bais, dataLen);
                            response.addHeader("Content-Length", "" + dataLen);
                            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + contentLength);
                        }
                    }
                    // Prevent browser from caching
                    response.addHeader("Cache-Control", "no-store");
                    // Each response closes its connection.
                    response.addHeader("Connection", "close");
                    response.addHeader("Accept-Ranges", "bytes");
                    // ETag and Last-Modified come from the cached resource and are set on both
                    // full and partial responses.
                    response.addHeader("ETag", ce.getEtag());
                    response.addHeader("Last-Modified", ce.getDateHeader());
                } else {
                    // Any method other than GET or OPTIONS is refused with 405.
                    response = newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "");
                    logger.error("Unsupported http method {}, url : {}", session.getMethod(), "null");
                }
            } else {
                logger.debug("Http server handling OPTIONS request : {}", session.getUri());
                response = newFixedLengthResponse(Response.Status.OK, "text/plain", "");
                response.addHeader("Allow", "GET, OPTIONS");
                String acrh = "";
                // Finds the preflight's requested headers case-insensitively and echoes them back;
                // if absent, an empty value is sent.
                for (String hdr : headers.keySet()) {
                    if (hdr.equalsIgnoreCase("Access-Control-Request-Headers")) {
                        acrh = headers.get(hdr);
                    }
                }
                response.addHeader("Access-Control-Allow-Headers", (acrh == null) ? "" : acrh);
            }
            // Every response that reaches this line allows any origin; the early 404, 400 and
            // non-200 returns skip this header.
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        } catch (Exception e) {
            // Any exception raised while handling becomes an empty 500.
            Response response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "");
            logger.error("General error handling http request {}, url : {}" + e.getMessage(), url == null ? "null" : url.toString());
            return response;
        }
    }

    @Override
    public void makeSecure(SSLServerSocketFactory sslServerSocketFactory, String[] sslProtocols) {
        super.makeSecure(sslServerSocketFactory, sslProtocols);
        this.secure = true;
        // Uses the port known at this point; if this runs before start, refreshBaseUrl later
        // replaces it with the bound port.
        this.baseUrl = "https://localhost:" + port;
    }

    /**
     * Fixed default URLs that do not reflect the port actually bound.
     */
    public static String getDefaultHttpUrl() {
        return "http://localhost:9004";
    }

    public static String getDefaultHttpsUrl() {
        return "https://localhost:9444";
    }


    public final int getPort() {
        return port;
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    public final void setContext(RequestDispatcher context) {
        this.context = context;
    }

    public final boolean isDefaultPort() {
        return defaultPort;
    }

    /**
     * The argument is not read; any call marks the server as not on a default port.
     */
    public final void clearDefaultPort(boolean clear) {
        defaultPort = false;
    }

}
