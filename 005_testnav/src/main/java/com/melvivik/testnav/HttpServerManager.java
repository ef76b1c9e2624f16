/*
 * Starts, stops and reports on a pair of LocalHttpServer instances, one plain and one TLS, behind
 * the SessionState methods. isActive creates each server if it is missing or not alive and starts
 * it on its configured port; if that port cannot be bound, it tries the next five ports instead.
 * Only when both servers run does it copy the remote-blocking flag and the listener into them.
 * isReady stops whichever servers are alive. The other getters read base URLs, enabled flags and
 * liveness from the two server fields. setListener must run before isActive for its value to reach
 * the servers, while setEnabled also updates any servers that already exist.
 */
package com.melvivik.testnav;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages starting and stopping of multiple local http servers which provide http content
 * from remote hosts when called from the local host.
 */
public class HttpServerManager implements SessionState
{
    private static final Logger logger = LoggerFactory.getLogger(HttpServerManager.class);

    /**
     * Plain server; replaced by an instance on a higher port when the configured port cannot be
     * bound.
     */
    private LocalHttpServer httpServer;
    private LocalHttpServer httpsServer;
    /**
     * Content provider handed to both servers only at the end of a successful isActive.
     */
    private TestNavService listener;
    private int httpPort;
    private int httpsPort;
    /**
     * Keystore location and password used to build every TLS socket factory, for the main secure
     * server and for any secure fallback.
     */
    private String keystorePath;
    private String keystorePassword;
    /**
     * Starts true, so servers refuse non-loopback clients until setEnabled clears it.
     */
    private boolean blockRemote = true;

    public HttpServerManager(final int httpPort,
            final int httpsPort,
            final String keystorePath,
            final String keystorePassword)
    {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
    }

    /**
     * Starts the local http server on the default ports.
     */
    @Override
    public final boolean isActive()
    {
        // Each flag becomes true only once its server runs, on the configured port or a fallback;
        // both must be true before the servers are configured.
        boolean httpServerStarted = false;
        boolean httpsServerStarted = false;

        try
        {
            // A live server is kept, and start is called on it again.
            if (httpServer == null || !httpServer.isAlive())
            {
                httpServer = new LocalHttpServer(httpPort);
            }
            
            // start the server
            httpServer.start();
            httpServerStarted = true;
        }
        catch (IOException e)
        {
            // An IOException here means the port could not be bound; the failed instance still
            // reports the configured port, and ports httpPort+1 to httpPort+5 are tried next.
            logger.warn("Unable to start non secure http server on port {}, incrementing and trying again", httpServer.getPort());
            httpServer = startFallbackServer(httpPort, false);
            if (httpServer != null)
            {
                httpServerStarted = true;
                // A server on a fallback port is marked not enabled, which isClosed then reports
                // as false.
                httpServer.disable(false);
            }
        }
        catch (Exception e)
        {
            // Any other failure ends the call before the secure server is touched.
            logger.error("Error while starting non HTTP server : {}", e.getMessage());
            return false;
        }

        try
        {
            if (httpsServer == null || !httpsServer.isAlive())
            {
                // A new secure server gets its SSL socket factory before start; a live one kept
                // from an earlier call already has it.
                httpsServer = new LocalHttpServer(httpsPort);
                try
                {
                    httpsServer.makeSecure(NanoHTTPD.makeSSLSocketFactory(keystorePath, keystorePassword.toCharArray()), null);
                }
                catch (Exception e)
                {
                    logger.error("Unable to make secure HTTP server : {}", e.getMessage());
                    // On a keystore error the plain server started above is stopped, so it does
                    // not run without its secure partner.
                    httpServer.stop();
                    return false;
                }
            }

            // start the server
            httpsServer.start();
            httpsServerStarted = true;
        }
        catch (IOException e)
        {
            logger.warn("Unable to start secure http server on port {}, incrementing and trying again", httpsServer.getPort());
            // Same fallback search as for the plain server, but each candidate is made secure
            // before it starts.
            httpsServer = startFallbackServer(httpsPort, true);
            if (httpsServer != null)
            {
                httpsServerStarted = true;
                httpsServer.disable(false);
            }
        }
        catch (Exception e)
        {
            logger.error("Error while starting HTTP server : {}", e.getMessage());
            // The plain server is stopped here too, for the same reason as on a keystore error.
            httpServer.stop();
            return false;
        }

        // error starting one or more server
        if (!httpServerStarted || !httpsServerStarted)
        {
            // Reached when a fallback search returned null; the blocking flag and the listener are
            // then not applied.
            return false;
        }

        logger.debug("Started non secure http server on port {}, secure http server on port {}", httpServer.getPort(), httpsServer.getPort());
        // Copied only on success, so values set earlier through setEnabled or setListener take
        // effect here.
        httpServer.setBlockRemote(blockRemote);
        httpsServer.setBlockRemote(blockRemote);

        httpServer.setContentProvider(listener);
        httpsServer.setContentProvider(listener);

        return true;

    }

    /**
     * Starts the fallback http server. Fallback servers will try up to 5 increment of the starting port
     * when the specified port if in use.
     */
    private LocalHttpServer startFallbackServer(final int basePortNumber, final boolean secure)
    {
        // Example: basePortNumber 9004 tries 9005 through 9009 and returns the first instance that
        // starts.
        LocalHttpServer fallbackServer = null;

        // incremental count
        for (int i = 1; i <= 5; i++)
        {
            try
            {
                
                fallbackServer = new LocalHttpServer(basePortNumber + i);
                if (secure)
                {
                    try
                    {
                        fallbackServer.makeSecure(NanoHTTPD.makeSSLSocketFactory(keystorePath, keystorePassword.toCharArray()), null);
                    }
                    catch (Exception e)
                    {
                        logger.error("Unable to make secure HTTP server : {}", e.getMessage());
                        // A keystore failure moves on to the next port without starting this
                        // instance.
                        continue;
                    }
                }
                fallbackServer.start();
                return fallbackServer;
            }
            catch (IOException e)
            {
                logger.warn("Unable to start HTTP server on port : {}", basePortNumber + i);
                // Cleared so that a bind failure on the fifth port ends the loop with a null
                // result.
                fallbackServer = null;
            }
            catch (Exception e)
            {
                logger.error("Error while starting HTTP server off default port : {}", e.getMessage());
                // Any non-IO failure ends the whole search at once with null.
                return null;

            }
        }

        return fallbackServer;
    }

    /**
     * Stops the currently running http server.
     */
    @Override
    public final boolean isReady()
    {
        logger.debug("Stopping http server");

        // Each server is stopped only if it exists and is alive, so repeated calls stop only what
        // still runs; the result is true in every case.
        if (httpServer != null && httpServer.isAlive())
        {
            httpServer.stop();
        }

        if (httpsServer != null && httpsServer.isAlive())
        {
            httpsServer.stop();
        }

        return true;
    }

    @Override
    public final String getSessionId()
    {

        // Empty while no plain server exists; otherwise the base URL, which carries the port
        // actually bound, including a fallback port.
        if (this.httpServer == null)
        {
            return "";
        }

        return this.httpServer.getBaseUrl();
    }

    @Override
    public final String getToken()
    {
        if (this.httpsServer == null)
        {
            return "";
        }

        // Carries the https scheme, because makeSecure rewrote the secure server's base URL.
        return this.httpsServer.getBaseUrl();
    }

    /**
     * Sets the content provider that will be called by http server.
     * @param listener the content provider to set
     */
    @Override
    public final void setListener(final TestNavService listener)
    {
        this.listener = listener;
    }

    @Override
    public final boolean isClosed()
    {
        if (this.httpServer == null)
        {
            return true;
        }
        else
        {
            // True for a server on its configured port and false after a fallback was used; true
            // also when no server exists.
            return this.httpServer.isEnabled();
        }
    }

    @Override
    public final boolean isPaused()
    {
        if (this.httpsServer == null)
        {
            return true;
        }
        else
        {
            // Same rule as isClosed, applied to the secure server.
            return this.httpsServer.isEnabled();
        }
    }

    @Override
    public final boolean isComplete()
    {
        // True only when both servers exist and are alive.
        if (this.httpServer == null
                || this.httpsServer == null
                || !this.httpServer.isAlive() || !this.httpsServer.isAlive())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public final String getStatus()
    {
        // Fixed default URL, independent of the port actually bound.
        return LocalHttpServer.getDefaultHttpUrl();
    }

    @Override
    public final String getLabel()
    {
        return LocalHttpServer.getDefaultHttpsUrl();
    }

    @Override
    public final void setEnabled(boolean enabled)
    {
        // Turns off remote blocking here and on each existing server, so servers started later by
        // isActive also accept non-loopback clients.
        blockRemote = false;
        if(httpServer != null)
        {
            httpServer.setBlockRemote(blockRemote);
        }
        if(httpsServer != null)
        {
            httpsServer.setBlockRemote(blockRemote);
        }
    }
}
