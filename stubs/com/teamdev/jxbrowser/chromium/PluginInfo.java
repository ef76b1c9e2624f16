// Stand-in for the embedded browser library (older API): describes a plugin.
package com.teamdev.jxbrowser.chromium;

public interface PluginInfo {

    String getName();

    String getDescription();
}
