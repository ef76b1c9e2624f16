package com.melvivik.testnav;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A {@code SocketCloser} runs in its own thread and closes a socket for a {@code PortBlocker}
 *
 */
final class SocketCloser extends Thread {

    private PortBlocker config;
    private ServerSocket socket;

    /**
     * Sets the blocker and socket of this object
     *
     * @param config  PortBlocker whose port is logged on failure
     * @param socket  the socket
     */
    SocketCloser( PortBlocker config, ServerSocket socket ) {
        this.config = config;
        this.socket = socket;
    }

    /**
     * Attempts to close related socket
     */
    public final void run() {

        try {

            socket.close();
        } catch ( IOException e ) {
            // A failed close is only logged. The socket is not retried and the error is not
            // rethrown.
            BrowserManager.log.error( "Unable to close socket on port {}", config.port );
        }

    }

}
