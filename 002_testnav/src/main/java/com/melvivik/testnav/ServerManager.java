/*
 * Owns the embedded servers and reports their state through TestNavConfig. When an HTTPS port is
 * given, it builds an HTTPS server from the keystore, starts it, and falls back to an OS-chosen
 * port when binding fails. isProxyEnabled performs the start and hands the dispatcher stored by
 * setService to the running HTTPS server, so setService must come first. isLoggingEnabled stops
 * whichever servers are alive. The getters read the live servers' base URLs and default-port
 * flags, or return fixed defaults.
 */
package com.melvivik.testnav;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerManager implements TestNavConfig {

    private static final Logger logger = LoggerFactory.getLogger(ServerManager.class);

    private EmbeddedHttpServer httpServer;
    private EmbeddedHttpServer httpsServer;
    private RequestDispatcher context;
    private Integer httpPort;
    private Integer httpsPort;
    private boolean running = false;
    private boolean httpsEnabled = false;
    private String keyStorePath;
    private String keyStorePassword;

    public ServerManager(Integer httpsPort, String keyStorePath, String keyStorePassword) {
        this.httpsPort = httpsPort;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        // HTTPS is enabled exactly when a port is supplied; a null port leaves it disabled.
        if (this.httpsPort != null) {
            httpsEnabled = true;
        }
    }

    @Override
    public final boolean isProxyEnabled() {
        boolean started = false;

        boolean httpOk = true;
        // Accepts ports 0 to 65535, where 0 lets the OS choose.
        if (httpsEnabled && ((httpsPort < 0) || (httpsPort > 65535))) {
            httpOk = false;
            logger.error("Https port is out of the valid range of port values : {}", httpsPort);
        }

        if (httpOk) {
            if (httpsEnabled) {
                started = startServer(true);
            }
            if (httpsEnabled && started) {
                httpsServer.setContext(context);
                logger.debug("Https server running on port {}", httpsServer.getPort());
            }
        }
        // Equivalent to !httpsEnabled || started: true when HTTPS is disabled, otherwise whether
        // the HTTPS server is running.
        return !(httpsEnabled && !(httpsEnabled && started));
    }

    private boolean startServer(boolean secure) {
        boolean started = false;
        // Picks the server field and port for the requested scheme.
        EmbeddedHttpServer usingServer = httpServer;
        Integer usingPort = httpPort;
        if (secure) {
            usingServer = httpsServer;
            usingPort = httpsPort;
        }
        // A live server is reused, a stopped one is restarted on its own port, and only when none
        // exists is a new one created.
        if ((usingServer != null) && (usingServer.isAlive())) {
            started = true;
        } else if ((usingServer != null) && (!usingServer.isAlive())) {
            try {
                usingServer.start();
                started = true;
                logger.info("Restarted http server on port : {}", usingServer.getPort());
            } catch (IOException ioe) {
                logger.error("Unable to restart http server : {}", ioe.getMessage());
            }
        } else {
            started = startOnPort(usingPort, secure);
        }
        return started;
    }

    private boolean startOnPort(Integer httpPort, boolean secure) {
        boolean started = false;
        try {
            EmbeddedHttpServer es = new EmbeddedHttpServer(httpPort);
            if (secure) {
                try {
                    // Loads the keystore through NanoHTTPD; on failure, any live servers are
                    // stopped and false is returned.
                    es.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStorePath, keyStorePassword.toCharArray()), null);
                } catch (Exception e) {
                    logger.error("Unable to make secure http server : {}", e.getMessage());
                    isLoggingEnabled();
                    return started;
                }
            }
            es.start();
            // Compares with the defaults 9004 for HTTP and 9444 for HTTPS used by the static URL
            // getters; port 0 or any other port clears the default flag.
            if ((httpPort == 0)
                    || ((secure == true) && (httpPort != 9444))
                    || ((secure == false) && (httpPort != 9004))) {
                es.clearDefaultPort(false);
            }
            if (secure) {
                httpsServer = es;
            } else {
                httpServer = es;
            }
            started = true;
        } catch (IOException ioe) {
            // A bind failure on a specific port retries once on port 0; a failure on port 0
            // returns false without logging.
            if (httpPort != 0) {
                logger.warn("Unable to start http server on port {}, picking random port", httpPort);
                started = startOnPort(0, secure); // If port 0, OS will pick port
            }
        } catch (Exception e) {
            logger.error("Error while starting http server : {}", e.getMessage());
            isLoggingEnabled();
            return started;
        }
        return started;
    }

    @Override
    public final boolean isLoggingEnabled() {
        // Stops each server that is alive, then returns true.
        if ((httpServer != null) && (httpServer.isAlive())) {
            logger.debug("Stopping http server");
            httpServer.stop();
        }
        if ((httpsServer != null) && (httpsServer.isAlive())) {
            logger.debug("Stopping https server");
            httpsServer.stop();
        }
        return true;
    }

    @Override
    public final String getProxyHost() {
        // Empty until an HTTP server exists, then its base URL including the bound port.
        if (httpServer == null) {
            return "";
        } else {
            return httpServer.getBaseUrl();
        }
    }

    @Override
    public final String getProxyPort() {
        if (httpsServer == null) {
            return "";
        } else {
            return httpsServer.getBaseUrl();
        }
    }

    @Override
    public final void setService(RequestDispatcher context) {
        this.context = context;
    }

    @Override
    public final boolean isCacheEnabled() {
        // Reports true when no server exists, otherwise that server's default-port flag.
        if (httpServer == null) {
            return true;
        } else {
            return httpServer.isDefaultPort();
        }
    }

    @Override
    public final boolean isOffline() {
        if (httpsServer == null) {
            return true;
        } else {
            return httpsServer.isDefaultPort();
        }
    }

    @Override
    public final boolean isTestMode() {
        // True only when HTTPS is live and the HTTP server is either absent or also live.
        if ((httpsServer != null) && (httpsServer.isAlive()) &&
                ((httpServer == null) || (httpServer.isAlive()))) {
            return true;
        }
        return false;
    }

    @Override
    public final String getUserAgent() {
        // Returns fixed default URLs rather than the running servers' addresses.
        return EmbeddedHttpServer.getDefaultHttpUrl();
    }

    @Override
    public final String getBaseUrl() {
        return EmbeddedHttpServer.getDefaultHttpsUrl();
    }
}
