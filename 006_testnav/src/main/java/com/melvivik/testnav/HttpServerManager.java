/*
 * Creates, starts and restarts a secure content server and reports on it through the settings
 * interface. An https port given to the constructor marks https as requested. isLockdownEnabled
 * then checks the port range and starts or revives the server, falling back to a system-picked
 * port when the given port cannot be bound. After that it hands the server the dispatcher set
 * through applySettings, so applySettings should be called first. The other accessors report base
 * URLs, readiness flags and whether both servers are alive, with an empty string or true returned
 * while a server does not exist.
 */
package com.melvivik.testnav;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerManager implements SettingsSource {

    // Logger
    private static final Logger logger = LoggerFactory.getLogger(HttpServerManager.class);

    // Private members
    private ContentHttpServer httpServer;
    private ContentHttpServer httpsServer;
    private boolean httpRequested = false;
    private boolean httpsRequested = false;
    /**
     * A null port means https is not requested; the constructor sets httpsRequested only when a
     * port is given.
     */
    private Integer httpsPort;
    private RequestDispatcher contentResolver;
    private String keyStorePath;
    private String keyStorePassword;

    public HttpServerManager(Integer httpsPort, String keyStorePath, String keyStorePassword) {
        this.httpsPort = httpsPort;

        // Set keystore parameters
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;

        if (this.httpsPort != null) {
            httpsRequested = true;
        }
    }

    /**
     * Returns true when https was not requested, or when the https server is running after this
     * call; a port outside 0–65535, such as 70000, returns false without starting anything.
     */
    @Override
    public final boolean isLockdownEnabled() {

        boolean serverRequestsValid = true;
        boolean httpsReady = false;

        // Validate port values

        if (httpsRequested && (httpsPort < 0 || httpsPort > 65535)) {
            logger.error("Https port is out of the valid range of port values : {}", httpsPort);
            serverRequestsValid = false;
        }

        // Start the http servers if necessary
        if (serverRequestsValid) {
            if (httpsRequested) {
                httpsReady = ensureRunning(true);
            }

            // Update content resolver for running servers
            if (httpsRequested && httpsReady) {
                httpsServer.setContentResolver(contentResolver);
                logger.debug("Https server running on port {}", httpsServer.getPort());
            }
        }

        // With https requested, this reduces to httpsReady.
        return ((!httpsRequested || (httpsRequested && httpsReady)));
    }

    /**
     * Reuses a live server, restarts a stopped one with the same instance and port, and creates a
     * new one only when none exists yet.
     */
    private boolean ensureRunning(boolean secure) {

        boolean ready = false;
        ContentHttpServer server;
        Integer port;

        if (secure) {
            server = httpsServer;
            port = httpsPort;
        }
        else {
            server = httpServer;
            port = null;
        }

        if (server != null && server.isAlive()) {
            // Server already running
            ready = true;
        }
        else if (server != null && !server.isAlive()) {
            // Server has been stopped, let's start it again
            try {
                server.start();
                ready = true;
                logger.info("Restarted http server on port : {}", server.getPort());
            }
            catch (IOException iex) {
                logger.error("Unable to restart http server : {}", iex.getMessage());
            }
        }
        else {
            // Only this branch can fall back to a different port; a failed restart above just
            // returns false.
            ready = startServer(port, secure);
        }

        return ready;
    }

    /**
     *
     * @param port - port to listen on
     * @param secure - whether to start a secure server or not
     * @return boolean - whether server is running
     */
    private boolean startServer(Integer port, boolean secure) {
        boolean ready = false;

        try {
            ContentHttpServer server = new ContentHttpServer(port);
            if (secure) {
                try {
                    // Make server secure first
                    server.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStorePath, keyStorePassword.toCharArray()), null);
                }
                catch (Exception ex) {
                    logger.error("Unable to make secure http server : {}", ex.getMessage());
                    stopServers();
                    return false;
                }
            }

            server.start();

            // A server on a dynamically picked or non-default port is marked as not ready
            if (port.equals(0) || (secure && port != 9444) || (!secure && port != 9004)) {
                server.setReady(false);
            }

            if (secure) {
                httpsServer = server;
            }
            else {
                httpServer = server;
            }

            ready = true;
        }
        catch (IOException iox) {

            // A bind failure on a fixed port retries once on port 0; if port 0 also fails, false
            // is returned.
            if (!port.equals(0)) {
                // Try again with random port
                logger.warn("Unable to start http server on port {}, picking random port", port);
                ready = startServer(0, secure);

            }
        }
        catch (Exception ex) {
            logger.error("Error while starting http server : {}", ex.getMessage());
            stopServers();
            return false;
        }

        return ready;
    }

    @Override
    public final boolean stopServers() {
        if (httpServer != null && httpServer.isAlive()) {
            logger.debug("Stopping http server");
            httpServer.stop();
        }
        if (httpsServer != null && httpsServer.isAlive()) {
            logger.debug("Stopping https server");
            httpsServer.stop();
        }

        return true;
    }

    @Override
    public final String getServerName() {
        if (httpServer == null) {
            return "";
        }
        return httpServer.getBaseUrl();
    }

    @Override
    public final String getServerUrl() {
        if (httpsServer == null) {
            return "";
        }
        return httpsServer.getBaseUrl();
    }

    @Override
    public final void applySettings(RequestDispatcher contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public final boolean isSecureMode() {
        if (httpServer == null) {
            // No server started, treated as ready
            return true;
        }

        return httpServer.isReady();
    }

    @Override
    public final boolean isKioskMode() {
        // Reports the ready flag set in startServer, so false means the server runs on a
        // non-default or system-picked port.
        if (httpsServer == null) {
            // No server started, treated as ready
            return true;
        }

        return httpsServer.isReady();
    }

    @Override
    public final boolean isTestingMode() {
        // True only when both servers exist and are alive; since only the https server is created
        // in this class, this stays false unless the http field is set elsewhere.
        return (httpServer != null && httpsServer != null && httpServer.isAlive() && httpsServer.isAlive());
    }

    @Override
    public final String getLocale() {
        // Returns the fixed default http base URL and does not depend on any running server.
        return ContentHttpServer.getDefaultHttpBaseUrl();
    }

    @Override
    public final String getVersionString() {
        return ContentHttpServer.getDefaultHttpsBaseUrl();
    }
}
