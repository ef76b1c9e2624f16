// Stand-in for the embedded browser library: the library's log levels.
package com.teamdev.jxbrowser.logging;

public enum Level {
    ALL,
    INFO,
    WARNING,
    ERROR
}
