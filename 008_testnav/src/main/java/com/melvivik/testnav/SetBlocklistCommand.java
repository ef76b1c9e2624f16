/*
 * Replaces the process blocklist for jx_setBlocklist. readParams copies a JS array of strings into
 * a Java list, and buildResult passes it to AppContext.setBlocklist. The response has a boolean
 * success field, which is false only when that call throws AppFailure.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsArray;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetBlocklistCommand extends BrowserFunction {
	private static final Logger logger = LoggerFactory.getLogger(SetBlocklistCommand.class);
	private static final Gson gson = new Gson();
	private List blockList;

	public SetBlocklistCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public AgentResult buildResult() {
		boolean success = true;
		if (this.blockList != null) {
			try {
				AppContext.getInstance().setBlocklist(this.blockList);
			} catch (AppFailure e) {
				success = false;
			}
		}
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("success", success);
		AgentResult rv = new AgentResult(success, this.requestId, gson.toJson(jsonObject));
		return rv;
	}

	@Override
	public void readParams(JsObject jso) {
		// A fresh list is built on every call, so an absent array yields an empty list that
		// buildResult still passes on; the null check there applies only if readParams never ran.
		this.blockList = new ArrayList();
		JsArray jsa = (JsArray)jso.property("3").orElse(null);
		if (jsa != null) {
			for (int i = 0; i < jsa.length(); i++) {
				this.blockList.add((String)jsa.get(i));
			}
		}
	}
}
