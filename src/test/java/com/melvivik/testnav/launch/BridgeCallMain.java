package com.melvivik.testnav.launch;

import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Window;

/**
 * Starts the launcher, then calls the bridge function named on each input line as the page calls it, [id, "ok"+id, "fail"+id],
 * on the bridge object that the program put on its page's window.
 */
public final class BridgeCallMain {
	public static void main(String[] args) throws Exception {
		new Thread(() -> LauncherMain.main(args)).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		int id = 0;
		for (String name; (name = in.readLine()) != null; ) {
			JsObject params = new JsObject();
			params.putProperty("0", (double) ++id);
			params.putProperty("1", "ok" + id);
			params.putProperty("2", "fail" + id);
			Object bridge = pageBridge();
			bridge.getClass().getMethod("invoke", String.class, JsObject.class).invoke(bridge, name, params);
		}
	}

	private static Object pageBridge() throws Exception {
		CompletableFuture<Object> bridge = new CompletableFuture<>();
		Platform.runLater(() -> {
			for (Window window : Window.getWindows()) {
				if (window.getScene() != null && window.getScene().getRoot().getChildrenUnmodifiable().stream().anyMatch(BrowserView.class::isInstance)) {
					BrowserView view = (BrowserView) window.getScene().getRoot().getChildrenUnmodifiable().get(0);
					bridge.complete(view.getBrowser().mainFrame().get().<JsObject>executeJavaScript("window").property("jx_bridge").get());
				}
			}
		});
		return bridge.get(10, TimeUnit.SECONDS);
	}
}
