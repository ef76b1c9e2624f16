// Stand-in for the embedded browser library: the library's log level; the stand-in has no engine log, so a change is only logged.
package com.teamdev.jxbrowser.logging;

import org.slf4j.LoggerFactory;

public final class Logger {

    private Logger() {
    }

    public static void level(Level level) {
        LoggerFactory.getLogger("jxbrowser.standin").info("library log level {}", level);
    }
}
