/*
 * Asks a new LauncherBridge whether an update exists and returns the answer to the page in a JSON
 * reply; it reads no parameters.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CheckForUpdates extends BrowserFunction {

private static final Logger logger = LoggerFactory.getLogger(SetSessionInfoCommand.class);

private boolean updatesAvailable = false;

public CheckForUpdates(Browser browser, ExecutorService executorService) {
	super(browser, executorService);
}

@Override
public final AgentResult buildResult() {
	updatesAvailable = new LauncherBridge().checkForUpdate();
	// The boolean is concatenated without quotes, so the reply looks like
	// {"success":"yes","updatesAvailable":true}, with a JSON boolean rather than a string.
	AgentResult b = new AgentResult(true, Integer.valueOf(this.requestId), "{\"success\":\"yes\",\"updatesAvailable\":" + updatesAvailable +"}");
	return b;
}

@Override
public final String invoke(JsObject params) {
	return super.invoke(params);
}

@Override
public final void readParams(JsObject params) {
}
}
