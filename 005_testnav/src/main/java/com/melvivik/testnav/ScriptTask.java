package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;

import java.util.concurrent.ExecutorService;

/**
 * Unlike ScriptCall, run() does not send a result itself. The result comes later through onResult
 * after the dispatcher calls back.
 */
public abstract class ScriptTask extends ScriptCall implements ResultListener {
	public ScriptTask(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	public abstract AgentResult buildResult();

	/*
	 * Called with the result once it is available; sends it to the page callbacks
	 */
	public void onResult(AgentResult result) {
		sendResult(result);
	}

	public void run() {
		((MessageDispatcher) AppController.getInstance().getContext().getListener()).register(this, requestId);
		buildResult();
	}
}
