/*
 * Saves a response file for jx_saveSRF. readParams reads the path, name and content from
 * properties 3, 4 and 5, and buildResult hands them with the request id to the server's
 * saveResponseFile.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class is the 1:1 Java Method equivalent of the jx_saveSRF JS method in JXBrowser
 * 
 * 
 */
public class SaveSrfCommand extends AsyncBrowserCommand {

	private String srfPath;
	private String srfName;
	private String srfContent;

	private static final Logger log = LoggerFactory.getLogger(SaveSrfCommand.class);

	public SaveSrfCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public AgentResult buildResult() {
		return AppContext.getInstance().getServer().saveResponseFile(this.srfPath, this.srfName, this.srfContent, this.requestId);
	}

	@Override
	public void readParams(JsObject jso) {
		// All three values are required; Optional.get on a missing property throws
		// NoSuchElementException.
		this.srfPath = (String)jso.property("3").get();
		this.srfName = (String)jso.property("4").get();
		this.srfContent = (String)jso.property("5").get();
	}

}
