// Stand-in for the embedded browser library: the UI language the program sets (recorded only).
package com.teamdev.jxbrowser.engine;

public enum Language {
    ENGLISH_US
}
