/*
 * Installs whitelist entries from the page on the server, then runs the application's startup
 * tasks. When hostname resolution is enabled, it waits for that resolution before replying. The
 * server's own result is returned unless that wait fails.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhitelistHostnames extends BrowserFunction {

private static final Logger logger = LoggerFactory.getLogger(WhitelistHostnames.class);
private static final Gson gson = new Gson();
private String whitelistEntries;

public WhitelistHostnames(Browser browser, ExecutorService executorService) {
super(browser, executorService);
}

@Override
public final AgentResult buildResult() {
AgentResult b = AppContext.getInstance().getServer().setWhitelist(this.whitelistEntries, Integer.valueOf(this.requestId));
AppContext.getInstance().runStartupTasks();

if (RuntimeEnvironment.isResolveHostnames()) {
try {
// This blocks for up to 60 seconds. Any exception from the wait, including a timeout, replaces the
// reply with {"success":false}, even though the whitelist and startup tasks have already run.
AppContext.getInstance().startHostnameResolution().get(60L, TimeUnit.SECONDS);
}
catch (Exception e) {
logger.error("msg=\"An error occurred while resolving hostnames for white list entries.\"", e);
JsonObject jobj;
(jobj = new JsonObject()).addProperty("success", Boolean.valueOf(false));
AgentResult failure = new AgentResult(false, Integer.valueOf(this.requestId), gson.toJson(jobj));
return failure;
}
}

return b;
}

@Override
public final void readParams(JsObject params) {
this.whitelistEntries = (String)params.property("3").get();
}
}
