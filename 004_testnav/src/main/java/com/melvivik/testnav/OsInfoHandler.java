/*
 * Answers the GetOSInfo call with the raw text of /etc/os-release on Linux and an empty string on
 * other systems. Any failure, including a missing or unreadable file, becomes a failed
 * CommandResponse carrying the error message.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Handles the GetOSInfo JS bridge call
 * 
 *
 */
public class OsInfoHandler extends JsCallbackTask {

	private static final Logger log = LoggerFactory.getLogger(OsInfoHandler.class);

	public OsInfoHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final CommandResponse buildResponse() {
		CommandResponse response = null;
		FileInputStream stream = null;
		try {
			String osinfo = "";
			if (AppEnvironment.isLinux()) {
				// The file is read in 4096-byte chunks until read returns -1, then decoded as
				// UTF-8 all at once, so a multi-byte character split across two chunks still
				// decodes correctly.
				stream = new FileInputStream(new File("/etc/os-release"));
				byte[] b = new byte[4096];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int result;
				while ((result = stream.read(b)) != -1) {
					baos.write(b, 0, result);
				}

				osinfo = new String(baos.toByteArray(), "UTF-8");
				log.info("OS Details: " + osinfo);
			}

			response = new CommandResponse(true, callbackId, osinfo);

		} catch (Throwable e) {
			log.error("Error in GetOSInfo : {}", e.getMessage());
			response = new CommandResponse(false, callbackId, "Error in GetOSInfo() : " + e.getMessage());
		} finally {
			// The stream is closed on every path; a failure to close is swallowed so it cannot
			// replace the response.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ex) {}
		}
		return response;
	}

	@Override
	public final void parseArguments(JSArray arguments) {
		callbackId = (int) arguments.get(0).getNumberValue();
		successCallback = arguments.get(1).getStringValue();
		errorCallback = arguments.get(2).getStringValue();
	}

}
