/*
 * Reports operating system details for a script call. On Linux, buildResult reads all of
 * /etc/os-release as UTF-8 text and returns it in a successful AgentResult; on other systems the
 * text is empty. Any error while reading becomes a failed result whose text carries the error
 * message. parseArgs reads only the id and the callback names.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsInfoHandler extends ScriptCall {

	private static final Logger log = LoggerFactory.getLogger(OsInfoHandler.class);
	
	public OsInfoHandler(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
				
    	AgentResult result;
    	FileInputStream inStream = null;
    	
    	try
    	{
    		String orientation = "";
    		if (AppEnvironment.isLinux()  ){
        		inStream = new FileInputStream(new File("/etc/os-release"));
                // The file is read in 4096-byte chunks until read returns -1. Only nread bytes are
                // appended each time, so a short final read adds no leftover bytes from the
                // buffer.
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                int nread;
                while ((nread = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, nread);
                }
                orientation = new String(outStream.toByteArray(),"UTF-8");
                log.info("OS Details: " + orientation);
    		}
    		result = new AgentResult(true, this.requestId,orientation);
    	}
    	catch (Throwable t)
    	{
    		// Catching Throwable turns even errors into a failed reply instead of letting them
    		// leave the call.
    		log.error("Error in GetOSInfo : {}", t.getMessage());
       		result = new AgentResult(false, this.requestId,"Error in GetOSInfo() : " + t.getMessage());
    	}
    	finally{
    		// The stream is closed in finally whether or not reading failed, and a failure to
    		// close is ignored so it cannot replace the result.
    		try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {}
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
	}
}
