// Stand-in for the embedded browser library (older API): decides whether a plugin may run.
package com.teamdev.jxbrowser.chromium;

public interface PluginFilter {

    boolean isPluginAllowed(PluginInfo pluginInfo);
}
