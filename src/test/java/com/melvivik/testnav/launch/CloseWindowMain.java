package com.melvivik.testnav.launch;

import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/** Starts the launcher, then asks the program's window to close once it shows its browser, as a window manager does. */
public final class CloseWindowMain {
	public static void main(String[] args) throws Exception {
		new Thread(() -> LauncherMain.main(args)).start();
		while (true) {
			Thread.sleep(500);
			FutureTask<Window> browserWindow = new FutureTask<>(() -> Window.getWindows().stream().filter(window -> {
				Parent root = window.getScene() == null ? null : window.getScene().getRoot();
				return root != null && !root.getChildrenUnmodifiable().isEmpty() && root.getChildrenUnmodifiable().get(0) instanceof BrowserView;
			}).findFirst().orElse(null));
			try {
				Platform.runLater(browserWindow);
			} catch (IllegalStateException notStartedYet) {
				continue;
			}
			Window window = browserWindow.get(10, TimeUnit.SECONDS);
			if (window != null) {
				System.out.println("Closing the program's window");
				Platform.runLater(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
				return;
			}
		}
	}
}
