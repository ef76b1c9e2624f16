// Stand-in for the embedded browser library (older API): the render process ended; never fired, as no process runs here.
package com.teamdev.jxbrowser.chromium.events;

public interface RenderEvent {
}
