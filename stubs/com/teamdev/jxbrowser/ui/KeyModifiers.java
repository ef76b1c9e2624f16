// Stand-in for the embedded browser library: the modifier keys held during an input event.
package com.teamdev.jxbrowser.ui;

public interface KeyModifiers {

    boolean isMetaDown();

    boolean isControlDown();

    boolean isShiftDown();
}
