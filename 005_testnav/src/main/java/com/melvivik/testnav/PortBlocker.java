/*
 * Holds a port open by binding a ServerSocket on it, registering a SocketCloser shutdown hook and
 * waiting for one connection; a bind failure is only logged.
 */
package com.melvivik.testnav;

import java.io.IOException;
import java.net.ServerSocket;

final class PortBlocker implements Runnable {
    final String port;
    PortBlocker(Runnable r, String s) {
        this.port = s;
    }

    @Override
    public final void run() {
        try {
            // The port string is trimmed first, so entries such as " 9000" from a comma list still
            // parse.
            ServerSocket s = new ServerSocket(Integer.parseInt(port.trim()));
            Runtime.getRuntime().addShutdownHook(new SocketCloser(this, s));
            BrowserManager.log.info("Blocking port {}", port);
            s.accept();
        }catch(IOException f) {
            BrowserManager.log.error("Unable to block port {}", port);
            return;
        }

    }
}
