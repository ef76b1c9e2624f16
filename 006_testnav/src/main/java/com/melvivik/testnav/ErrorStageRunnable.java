/*
 * Shows a separate fatal-error window on the JavaFX thread and retires the main window. It makes
 * sure the main stage is visible and builds a new stage sized from the saved dimensions. The new
 * stage is placed over the main stage or centred. It is filled with a wrapping label of the
 * message followed by the title. The main stage is closed once the error stage is up, and closing
 * the error window ends the application through CloseHandler.
 */
package com.melvivik.testnav;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

final class ErrorStageRunnable implements Runnable {

    private String title;
    private String message;

    ErrorStageRunnable(PageLoader pageLoader, String bodyMsg, String t) {
        this.title = t;
        this.message = bodyMsg;
    }

    @Override
    public final void run() {
        Stage mainStage = AppContext.getInstance().testNav.getStage();
        if (!mainStage.isShowing()) {
            mainStage.show();
        }
        final Stage errorStage = new Stage();
        errorStage.setHeight(AppContext.getInstance().testNav.getSavedHeight());
        errorStage.setWidth(AppContext.getInstance().testNav.getSavedWidth());
        // When either saved coordinate differs from -1.0, the window takes the main stage's
        // current position; it is centred only when both are -1.0.
        if (AppContext.getInstance().testNav.getSavedX() != -1.0 || AppContext.getInstance().testNav.getSavedY() != -1.0) {
            errorStage.setX(mainStage.getX());
            errorStage.setY(mainStage.getY());
        } else {
            errorStage.centerOnScreen();
        }
        errorStage.setOnCloseRequest(new CloseHandler(this));
        final Label label = new Label();
        label.setWrapText(true);
        label.setText(message + "\n\n" + title);
        label.setTextFill(Color.web("#333333"));
        label.setFont(Font.font("Helvetica", 26));
        label.setTextAlignment(TextAlignment.CENTER);
        final StackPane pane = new StackPane();
        pane.getChildren().add(label);
        pane.widthProperty().addListener(new ChangeListener<Object>() {
            private double widthCache;
            private Label labelView;
            private StackPane paneView;

            {
                labelView = label;
                paneView = pane;
            }

            public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                // remember the label's natural width and wrap it once the pane gets narrower
                if (labelView.getWidth() > 0.0 && widthCache == 0.0) {
                    // Captured only once, at the first change after the label has a laid-out
                    // width.
                    widthCache = labelView.getWidth();
                }
                // Example: a label whose natural width was 600, in a pane shrunk to 400, gets
                // prefWidth 400 and wraps; once the pane grows back past 600, prefWidth returns to
                // -1 (USE_COMPUTED_SIZE).
                if (widthCache > 0.0 && widthCache > paneView.getWidth()) {
                    labelView.setPrefWidth(paneView.getWidth());
                    return;
                }
                labelView.setPrefWidth(-1.0);
            }
        });
        final Scene scene = new Scene(pane, Color.web("#f1f1f1"));
        errorStage.setScene(scene);
        errorStage.setTitle(TestNav.getAppName());
        final Image image = new Image(ClassLoader.getSystemResourceAsStream("icon/testnav_32.png"));
        errorStage.getIcons().add(image);
        errorStage.show();
        mainStage.close();
    }
}
