/*
 * Common base for commands called from page JavaScript. invoke hands the work to the executor and
 * returns at once. On the executor thread it reads the request id from argument 0 and the success
 * and error callback names from 1 and 2, lets the subclass read its own arguments, and then runs.
 * run computes a response, and sendResult calls the matching callback in the browser's main frame
 * with the response as JSON.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BrowserFunction implements Runnable {
	protected static final Logger LOG = LoggerFactory.getLogger(BrowserFunction.class);
	private ExecutorService executor;
	public Browser browser;
	private String successCallback;
	private String errorCallback;
	public int requestId;

	public abstract BridgeResponse compute();

	public abstract void readArguments(JsObject args);

	/**
	 * The callback is chosen by the response's success flag. Nothing is sent when that callback
	 * was never supplied or the browser has no main frame. A callback named done, for example,
	 * yields the script done(<json>).
	 */
	public final void sendResult(BridgeResponse bridgeResponse) {
		if (bridgeResponse.isSuccess()) {
			if (successCallback != null) {
				Optional<Frame> mainFrame = browser.mainFrame();
				if (mainFrame.isPresent()) {
					Frame frame = mainFrame.get();
					frame.executeJavaScript(successCallback + "(" + bridgeResponse.toJson(false) + ")");
				}
			}
		} else {
			if (errorCallback != null) {
				Optional<Frame> mainFrame = browser.mainFrame();
				if (mainFrame.isPresent()) {
					Frame frame = mainFrame.get();
					frame.executeJavaScript(errorCallback + "(" + bridgeResponse.toJson(false) + ")");
				}
			}
		}
	}

	public BrowserFunction(Browser browser, ExecutorService executor) {
		this.browser = browser;
		this.executor = executor;
	}

	public String invoke(JsObject args) {
		executor.execute(() -> {
		// Locking on the instance serializes calls to the same function object, since those calls
		// share the id and callback fields.
		synchronized (this) {
		Optional<Object> idOpt = args.property("0");
		Optional<Object> successOpt = args.property("1");
		Optional<Object> errOpt = args.property("2");
		// Each slot is optional. A missing or wrongly typed value is ignored and leaves the field
		// as the previous call set it.
		if (idOpt.isPresent()) {
			try {
				this.requestId = ((Number) idOpt.get()).intValue();
			} catch (Exception ex) {

			}
		}
		if (successOpt.isPresent()) {
			try {
				this.successCallback = (String) successOpt.get();
			} catch (Exception ex) {

			}
		}
		if (errOpt.isPresent()) {
			try {
				this.errorCallback = (String) errOpt.get();
			} catch (Exception ex) {

			}
		}
		this.readArguments(args);
		run();
		}
		});
		// This value is returned before the work runs, so it only means the call was queued; the
		// real outcome reaches the page through the callbacks.
		return "success";
	}

	@Override
	public void run() {
		try {
			BridgeResponse result = compute();
			sendResult(result);
		} catch (Exception e) {
			LOG.error("msg=\"An error occurred while running a browser function.\"", e);
		}
	}
}
