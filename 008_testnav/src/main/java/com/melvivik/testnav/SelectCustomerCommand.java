/*
 * Records a customer selection: the value is logged, the application context is optionally
 * reloaded first, and the value is then stored with setMessage.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**     
*    Serves as 1:1 Java implementation of  the
*      jx_SelectCustomer(customerId, clearSaved)
*    JS-to-Java bridge call on
*    {@link JsBridgeDelegate#invoke(String, JsObject)} 
*
*/
public class SelectCustomerCommand extends BrowserFunction {
	private static final Logger logger = LoggerFactory.getLogger(SelectCustomerCommand.class);
	private String customerId; 
	private boolean clearSaved = false; 

	public SelectCustomerCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public AgentResult buildResult() {
		logger.info("Select customer called with value " + customerId);
		if (clearSaved) { 
			logger.info("Clearing saved customer value");
			AppContext.getInstance().reload();
		}
		AppContext.getInstance().setMessage(this.customerId);
		return new AgentResult();
	}

	@Override
	public void readParams(JsObject jso) {
		// Indices 0 and 1 match the two-element array [url, clearSavedCustomer] built by the
		// jx_SelectCustomer wrapper script in JsBridgeDelegate, unlike the commands that read from
		// index 3.
		this.customerId = (String) jso.property("0").orElse(null);
		// A missing flag defaults to false, so no reload happens.
		this.clearSaved = (Boolean) jso.property("1").orElse(Boolean.FALSE);
	}

}
