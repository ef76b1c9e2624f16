/*
 * Deletes a stored response file. readArgs takes the key from property "3", and buildResult passes
 * it with the callback id to the server's deleteResponseFile, returning the result that call
 * builds.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluateCommand extends ResponseBridgeAction{
  private static final Logger logger = LoggerFactory.getLogger(EvaluateCommand.class);

  private String key;

  public EvaluateCommand(Browser fromBrowser, ExecutorService threadpool) {
    super(fromBrowser, threadpool);
  }

  @Override
  public final AgentResult buildResult() {
		return AppContext.getInstance().getServer().deleteResponseFile(key, callbackId);
	}
  
  @Override
  public final void readArgs(JsObject args) {
	  // Optional.get() throws NoSuchElementException when property "3" is missing.
	  key = (String) args.property("3").get();
  }

}
