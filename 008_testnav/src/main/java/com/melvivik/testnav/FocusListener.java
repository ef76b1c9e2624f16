package com.melvivik.testnav;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Watches the focus of the main window and runs the focus-lost task when the window loses it.
 */
final class FocusListener implements ChangeListener<Boolean> {

    /**
     * The main application window.
     */
    final TestNav nav;

    FocusListener(TestNav testNav) {
        nav = testNav;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (!newValue) {
            Platform.runLater(new FocusLostTask(this));
        }
    }
}
