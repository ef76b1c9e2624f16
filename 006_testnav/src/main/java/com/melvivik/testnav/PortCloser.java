/*
 * Shutdown-hook thread that closes the server socket a PortBlocker opened, ending its pending
 * accept; the blocker is kept only to name its port in the error log.
 */
package com.melvivik.testnav;

import java.io.IOException;
import java.net.ServerSocket;

final class PortCloser extends Thread {
    private ServerSocket serverSocket;
    private PortBlocker owner;

    PortCloser(PortBlocker owner, ServerSocket serverSocket) {
        this.owner = owner;
        this.serverSocket = serverSocket;
    }

    @Override
    public final void run() {
        try {
            serverSocket.close();
        } catch (IOException e) { 
            TestNavBrowser.logger.error("Unable to close socket on port {}", owner.port);
        }
    }
}
