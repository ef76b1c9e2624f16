/*
 * Serves GET requests by mapping each request path onto a remote base URL, chosen by the content
 * provider's whitelist route. It fetches the bytes through the provider's processor and returns
 * them with range, CORS and caching headers. serve first refuses non-loopback clients while
 * blockRemote is set, answers OPTIONS preflights and returns 405 for other methods. The base URL
 * starts with http and switches to https once makeSecure is called; relative request paths are
 * resolved against it before the route lookup. setContentProvider must run before the first GET,
 * because every GET reads the provider.
 */
package com.melvivik.testnav;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An http server that will provide content retrieved from a remote location as though it was being served locally.
 */
public class LocalHttpServer extends NanoHTTPD
{
    private static final Logger logger = LoggerFactory.getLogger(LocalHttpServer.class);

    /**
     * Headers of the fetched resource that are copied onto full 200 replies, carrying content
     * version and checksum values.
     */
    private static final String[] versionHeaders = new String[] { "Content-Version", "x-amz-meta-content-version", "Content-MD5", "x-amz-meta-content-md5", "tn-native-generated-md5" };

    private String baseUrl;

    /**
     * Kept so makeSecure can rebuild baseUrl with the same port.
     */
    private int port;

    private RequestDispatcher contentProvider;

    /**
     * Starts true and is only ever cleared, by disable.
     */
    private boolean enabled = true;

    private boolean blockRemote = true;

    /**
     * @param port the port to listen on
     */
    public LocalHttpServer(final int port)
    {
        super(port);
        this.port = port;
        baseUrl = "http://localhost:" + port;
    }

    @Override
    public Response serve(final IHTTPSession session)
    {
        // Declared outside the try so the error logs can show the resolved URL, or null when the
        // failure came before it was built.
        URL url = null;

        try
        {
            Map<String, String> headers = session.getHeaders();

            String httpClientIP = session.getRemoteIpAddress() == null ? "" : session.getRemoteIpAddress();

            if (blockRemote && !httpClientIP.equals("127.0.0.1"))
            {
                logger.warn("Http request received from remote client : {} ", httpClientIP);
                // Returned before CORS headers are added, so this reply carries none.
                return newFixedLengthResponse(Status.UNAUTHORIZED, "text/plain", "");
            }

            Response response = null;

            if (session.getMethod().equals(Method.OPTIONS))
            {
                logger.debug("Http server handling OPTIONS request : {}", session.getUri());
                response = newFixedLengthResponse(Status.OK, "text/plain", "");
                response.addHeader("Allow", "GET, OPTIONS");

                String corsHeadersString = "";
                // Header names are compared case-insensitively, and the last match wins. Its value
                // is echoed back as the allowed headers; without the header the list is empty.
                for (String key : headers.keySet())
                {
                    if (key.equalsIgnoreCase("Access-Control-Request-Headers"))
                    {
                        corsHeadersString = headers.get(key);
                    }
                }
                response.addHeader("Access-Control-Allow-Headers", corsHeadersString != null ? corsHeadersString : "");
            }
            // handle get request
            else if (session.getMethod().equals(Method.GET))
            {
                logger.debug("Http server handling GET request : {}", session.getUri());

                String modifiedUrl = session.getUri().startsWith("http") ? session.getUri() : baseUrl + session.getUri();

                // handle unsupported get requests
                if (modifiedUrl.endsWith("favicon.ico") || session.getUri().equals("/"))
                {
                    // The root path and favicon get a 404 without a route lookup and without CORS
                    // headers.
                    response = newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "");
                    return response;
                }

                // A null route, like an unset provider, throws a NullPointerException that the
                // outer catch turns into a 500.
                UrlRoute rule = contentProvider.getWhitelistConfig().findRoute(modifiedUrl);

                try
                {
                    url = new URL(modifiedUrl);
                    // getPath drops any query string and fragment, so only the path is carried
                    // over to the remote URL.
                    String urlPath = url.getPath();

                    // appens url path to to the new path extracted from the whitelist
                    if (rule.getRouteBaseUrl().endsWith("/"))
                    {
                        if (urlPath.startsWith("/"))
                        {
                            urlPath = urlPath.substring(1, urlPath.length());
                        }

                    }
                    else if (!urlPath.startsWith("/"))
                    {
                        urlPath = "/" + urlPath;
                    }

                    url = new URL(rule.getRouteBaseUrl() + urlPath);
                    logger.debug("URL in http server to be retreived : {}", url.toString());
                }
                catch (MalformedURLException e)
                {
                    logger.error("Invalid url for content in http server request, url : {}",
                            (url == null ? "null" : url.toString()) + ", original uri : + " + session.getUri() + ", message : " + e.getMessage());
                    response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", "");
                    return response;
                }

                // get response from the request handler
                CachedResource serveResponse = contentProvider.getProcessor().getContentItem(url.toString(), rule, 0);

                // if not 200 response then report error and populate response from handler response
                if (serveResponse.getStatusCode() != 200)
                {
                    // Maps the upstream code to the NanoHTTPD status with the same number, for
                    // example 404 to NOT_FOUND. When no status matches it stays INTERNAL_ERROR
                    // (500); the upstream body is passed through as plain text.
                    Response.Status status = Response.Status.INTERNAL_ERROR;
                    for (Response.Status childStatus : EnumSet.allOf(Response.Status.class))
                    {
                        if (childStatus.getRequestStatus() == serveResponse.getStatusCode())
                        {
                            status = childStatus;
                            break;
                        }
                    }
                    response = newFixedLengthResponse(status, "text/plain",
                            new ByteArrayInputStream(serveResponse.getData()), serveResponse.getDataLength());
                    logger.error("Non 200 response when handling GET, url : {}, code : {}", session.getUri(), status.getRequestStatus());

                    return response;
                }

                // The upstream Content-Type is reused for both partial and full replies; a missing
                // header gives null.
                String mime = (String) serveResponse.getHeaders().get("Content-Type");

                // handle byte range requests
                String rangeStartString = null;
                long start = 0;
                long end = -1;
                // Looked up under the lower-case name "range".
                String rangeHeader = headers.get("range");
                if (rangeHeader != null && rangeHeader.startsWith("bytes="))
                {
                    rangeHeader = rangeHeader.substring("bytes=".length());
                    int minus = rangeHeader.indexOf('-');
                    try
                    {
                        // Example: bytes=100-199 gives start 100 and end 199. With bytes=100-,
                        // start is set to 100, then parsing the empty end throws and end stays -1.
                        // With bytes=-500 the dash is at index 0, so start stays 0 and end stays
                        // -1.
                        if (minus > 0)
                        {
                            rangeStartString = rangeHeader.substring(0, minus);
                            start = Long.parseLong(rangeStartString);
                            end = Long.parseLong(rangeHeader.substring(minus + 1));
                        }
                    }
                    catch (NumberFormatException ignored)
                    {
                    }
                }

                // Full length of the fetched resource, used for clamping and for the total in
                // Content-Range.
                final long dataLen = serveResponse.getDataLength();

                // is range request valid?
                if (rangeHeader != null && start >= 0)
                {
                    // Example: a 1000-byte resource requested with bytes=1000- gets 416; so does
                    // any ranged request for an empty resource.
                    if (start >= dataLen)
                    {
                        // range start was after EOF, not satisfiable
                        response = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                        response.addHeader("Content-Range", "bytes 0-0/" + dataLen);
                    }

                    else
                    {
                        // if end not specified, set to max byte
                        if (end < 0 || end >= dataLen)
                        {
                            // Example: dataLen 1000 with bytes=900-2000 clamps end to 999, so
                            // newLen is 100 and Content-Range reads bytes 900-999/1000.
                            end = dataLen - 1;
                        }

                        long newLen = end - start + 1;
                        // An end before the start, such as bytes=500-100, gives a negative length,
                        // which is raised to 0.
                        if (newLen < 0)
                        {
                            newLen = 0;
                        }

                        final long dataLength = newLen;
                        // The offsets are cast to int, and end + 1 turns the inclusive end into an
                        // exclusive one for getDataRange.
                        byte[] body = serveResponse.getDataRange((int) start, (int) end + 1);

                        ByteArrayInputStream bytes = new ByteArrayInputStream(body)
                        {
                            @Override
                            public final int available()
                            {
                                // Reports the computed range length as the available byte count.
                                return (int) dataLength;
                            }
                        };

                        response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, bytes, dataLength);
                        // Content-Length is also set explicitly to the range length.
                        response.addHeader("Content-Length", "" + dataLength);

                        response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + dataLen);
                    }
                }
                else
                {
                    // if not 200 response then report error and populate response from handler response
                    if (serveResponse.getStatusCode() != 200)
                    {
                        Response.Status status = Response.Status.INTERNAL_ERROR;
                        for (Response.Status childStatus : EnumSet.allOf(Response.Status.class))
                        {
                            if (childStatus.getRequestStatus() == serveResponse.getStatusCode())
                            {
                                status = childStatus;
                                break;
                            }
                        }
                        logger.error("Error when handling GET, url : {}, code : {}", session.getUri(), status.getRequestStatus());
                        response = newFixedLengthResponse(status, "text/plain",
                                new ByteArrayInputStream(serveResponse.getData()), serveResponse.getDataLength());
                    }
                    else
                    {
                        // Full 200 replies send the whole body with the upstream Content-Type.
                        logger.debug("Successfully handled GET request for url : {}", session.getUri());
                        ByteArrayInputStream input = new ByteArrayInputStream(serveResponse.getData());
                        response = newFixedLengthResponse(Response.Status.OK, mime, input, serveResponse.getDataLength());

                        // if svgz then add gzip headers
                        if (session.getUri().endsWith(".svgz"))
                        {
                            // .svgz files are gzip-compressed SVG, so this header lets the browser
                            // inflate them.
                            response.addHeader("Content-Encoding", "gzip");
                        }

                        // add header that we need to check for content
                        for (String versionHeader : versionHeaders)
                        {
                            // Copied only onto full 200 replies; 206 replies do not get these
                            // headers.
                            if (serveResponse.getHeaders().containsKey(versionHeader))
                            {
                                response.addHeader(versionHeader, (String) serveResponse.getHeaders().get(versionHeader));
                            }
                        }
                    }
                }

                // add headers required for cors, html5, caching, etc
                response.addHeader("Cache-Control", "no-store");
                // These headers go on every GET reply that reaches this point, including 206 and
                // 416, but not on the earlier 404, 400 and non-200 returns.
                response.addHeader("Connection", "close");
                response.addHeader("Accept-Ranges", "bytes");
                // ETag and Last-Modified come from the cached resource, not from the request.
                response.addHeader("ETag", serveResponse.getEtag());
                response.addHeader("Last-Modified", serveResponse.getDateHeader());
            }
            else
            {
                // Any method other than OPTIONS and GET gets a 405; url is still null at this
                // point, so the log shows null.
                response = newFixedLengthResponse(Status.METHOD_NOT_ALLOWED, "text/plain", "");
                logger.error("Unsupported http method {}, url : {}", session.getMethod(), (url == null ? "null" : url.toString()));
            }

            // allows cross origin requests from javascript
            response.addHeader("Access-Control-Allow-Origin", "*");

            // Only replies that reach this return carry Access-Control-Allow-Origin: OPTIONS
            // replies, completed GETs and 405s.
            return response;
        }
        catch (Exception e)
        {
            // Any exception, including a missing provider or route, becomes an empty 500 without
            // CORS headers.
            Response response = newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "");
            logger.error("General error handling http request {}, url : {}" + e.getMessage(), (url == null ? "null" : url.toString()));
            return response;
        }
    }

    public static String getDefaultHttpUrl()
    {
        // Fixed default; a server bound to a fallback port does not change it.
        return "http://localhost:9004";
    }

    public static String getDefaultHttpsUrl()
    {
        // Fixed default, like the http one, independent of any instance's port.
        return "https://localhost:9444";
    }

    /**
     * @return the port
     */
    public final int getPort()
    {
        return port;
    }

    /**
     * @return the baseUrl
     */
    public final String getBaseUrl()
    {
        return baseUrl;
    }

    @Override
    public void makeSecure(final SSLServerSocketFactory sslServerSocketFactory, final String[] sslProtocols)
    {
        super.makeSecure(sslServerSocketFactory, sslProtocols);
        // Relative request URIs then resolve with https, so the route lookup sees https URLs for
        // this server.
        baseUrl = "https://localhost:" + port;
    }

    /**
     * @param contentProvider the contentProvider to set
     */
    public final void setContentProvider(final RequestDispatcher contentProvider)
    {
        // Must be set before the first GET; serve reads both the whitelist config and the
        // processor from it.
        this.contentProvider = contentProvider;
    }

    /**
     * @return the enabled
     */
    public final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Disables this server; the argument is ignored.
     */
    public final void disable(final boolean enabled)
    {
        // Only ever lowers the flag; nothing in this class sets it back to true.
        this.enabled = false;
    }

    /**
     * @param blockRemote the blockRemote to set
     */
    public final void setBlockRemote(final boolean blockRemote)
    {
        // Read on each request, so a change takes effect on a running server at once.
        this.blockRemote = blockRemote;
    }

}
