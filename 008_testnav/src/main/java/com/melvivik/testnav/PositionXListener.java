package com.melvivik.testnav;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.stage.Stage;

/**
 * Registered on the stage's x property. It acts only while nav.fullScreen is true; a null value
 * counts as not full screen.
 */
final class PositionXListener implements ChangeListener {

    /**
     * The stage being listened to.
     */
    private Stage stage;
    private TestNav nav;

    /**
     * Construct a new listener.
     *
     * @param testNav the main application window
     * @param s the stage to be listened to
     */
    PositionXListener(TestNav testNav, Stage s) {
        nav = testNav;
        stage = s;
    }

    /**
     * The listener method. When the position changes and if the app is in fullscreen mode then ensure the position is always at x=0.
     *
     * @see javafx.beans.value.ChangeListener#changed(javafx.beans.value.ObservableValue, java.lang.Object, java.lang.Object)
     */
    @Override
    public void changed(final ObservableValue observable, final Object oldValue, final Object newValue) {
        if (nav.fullScreen != null && nav.fullScreen) {
            if (stage.getX() != 0.0) {
                // Setting x fires this listener again, but the nested call sees 0 and stops.
                stage.setX(0);
            }
        }
    }
}
