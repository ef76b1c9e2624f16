// Stand-in for the embedded browser library (older API): its java.util.logging loggers, which the stand-in leaves empty.
package com.teamdev.jxbrowser.chromium;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggerProvider {

    private static final Logger PROCESS = Logger.getLogger("standin.chromium.process");
    private static final Logger IPC = Logger.getLogger("standin.chromium.ipc");
    private static final Logger BROWSER = Logger.getLogger("standin.chromium.browser");

    private LoggerProvider() {
    }

    public static Logger getChromiumProcessLogger() {
        return PROCESS;
    }

    public static Logger getIPCLogger() {
        return IPC;
    }

    public static Logger getBrowserLogger() {
        return BROWSER;
    }

    public static void setLevel(Level level) {
        PROCESS.setLevel(level);
        IPC.setLevel(level);
        BROWSER.setLevel(level);
    }
}
