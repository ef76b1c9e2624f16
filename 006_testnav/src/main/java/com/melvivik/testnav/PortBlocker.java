/*
 * Holds a TCP port by binding a server socket to it and waiting on one accept, so run occupies its
 * thread until a connection arrives or the socket closes.
 */
package com.melvivik.testnav;

import java.io.IOException;
import java.net.ServerSocket;

final class PortBlocker implements Runnable {
    final String port;

    PortBlocker(Runnable owner, String port) {
        this.port = port;
    }

    @Override
    public final void run() {
        try {
            ServerSocket serverSocket = new ServerSocket(Integer.parseInt(port.trim()));
            // The close hook is registered before accept so the socket is released at JVM shutdown
            // even while accept is still waiting.
            Runtime.getRuntime().addShutdownHook(new PortCloser(this, serverSocket));
            TestNavBrowser.logger.info("Blocking port {}", port);
            serverSocket.accept();
        } catch (IOException e) {
            TestNavBrowser.logger.error("Unable to block port {}", port);
        } 
    }
}
