/*
 * Checks a file path from a script call by building an SrfLocation from it and calling
 * validateLocation. If validation returns normally, the reply is a true AgentResult whose JSON
 * says success yes. If it throws MessageException, the reply is a false AgentResult whose JSON
 * says success no. parseArgs must fill the path first.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileActionHandler extends ScriptCall {
	
	private static final Logger log = LoggerFactory.getLogger(FileActionHandler.class);
	private String filePath;
	
	public FileActionHandler(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}
	
	
	
	@Override
	public final AgentResult buildResult()
	{
		AgentResult result = null;
		try {
			new SrfLocation(filePath).validateLocation();
			result = new AgentResult(true, this.requestId,"{\"success\":\"yes\"}");
		} 
		catch (MessageException me)
		{
			// Only MessageException maps to the failure reply; any other runtime exception leaves
			// buildResult.
			result = new AgentResult(false, this.requestId,"{\"success\":\"no\"}");
		}
		return result;
	}
	
	@Override
	public final void parseArgs(JSArray args) {
    	JSValue p;

        p = args.get(0);
        this.requestId = (int) p.getNumberValue();
        
    	p = args.get(1);
    	this.successCallback = p.getStringValue();
    	p = args.get(2);
    	this.errorCallback = p.getStringValue();
    	p =  args.get(3);
       	
    	this.filePath = p.getStringValue();

	}
}
