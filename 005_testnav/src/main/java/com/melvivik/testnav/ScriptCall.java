/*
 * Base class for calls from the page. handleCall queues work on the executor and returns at once.
 * The queued task parses the arguments, builds a result and passes it to one of the two JavaScript
 * callbacks named by the page.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

public abstract class ScriptCall implements Runnable {
	public String successCallback;
	public String errorCallback;
	private Browser browser;
	private ExecutorService executor;
	public int requestId;

	public abstract void parseArgs(JSArray paramJSArray);

	public abstract AgentResult buildResult();

	public void sendResult(AgentResult result) {
		if (result.isResult()) {
			if (this.successCallback != null) {
				// Runs the named function on the result's JSON, so a callback named done becomes
				// done(<json>); a null name sends nothing.
				this.browser.executeJavaScript(this.successCallback + "(" + result.toJson(false) + ")");
			}
		} else if (this.errorCallback != null) {
			this.browser.executeJavaScript(this.errorCallback + "(" + result.toJson(false) + ")");
		}
	}

	public ScriptCall(Browser browser, ExecutorService executor) {
		this.browser = browser;
		this.executor = executor;
	}

	public String handleCall(JSArray args) {
		this.executor.execute(() -> {
			// Holding the instance lock keeps two queued calls on the same object from
			// interleaving their writes to the shared argument fields.
			synchronized (this) {
				parseArgs(args);
				run();
			}
		});
		return "success";
	}

	public void run() {
		AgentResult result = buildResult();
		sendResult(result);
	}
}
