/*
 * Passes the page's selection to the application controller's setUrl and answers with a
 * default-constructed AgentResult.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectCustomerHandler extends ScriptCall {

	private static final Logger log = LoggerFactory.getLogger(SelectCustomerHandler.class);
	private String customerId;

	public SelectCustomerHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final AgentResult buildResult() {
		log.info("Select customer called with value " + this.customerId);
		AppController.getInstance().setUrl(this.customerId);
		AgentResult result = new AgentResult();
		return result;
	}

	public final void parseArgs(JSArray args) {
		log.debug("Came in SelectCustomer " + args.get(0).getClass());
		// The jx_SelectCustomer wrapper sends only its url, so index 0 holds the value. An
		// undefined value is stored as null, and that null is what setUrl then receives.
		if(!args.get(0).isUndefined()) {
			customerId = args.get(0).getStringValue();
		} else {
			customerId = null;
		}
	}

}
