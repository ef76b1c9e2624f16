// Stand-in for the embedded browser library: the rendering modes the program picks from (nothing is rendered).
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
    HARDWARE_ACCELERATED,
    OFF_SCREEN
}
