// Stand-in for the embedded browser library: the event of the engine crashing; never fired, as no engine process runs here.
package com.teamdev.jxbrowser.engine.event;

public interface EngineCrashed {

    int exitCode();
}
