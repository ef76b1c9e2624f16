/*
 * Returns the raw contents of /etc/os-release as the reply text on Linux, and an empty string,
 * still marked successful, on other systems. Any error while reading becomes a failed reply
 * carrying the exception message.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsInfoHandler extends BrowserFunction {

	private static final Logger LOG = LoggerFactory.getLogger(OsInfoHandler.class);
	
	@Override
	public final AgentResult buildResult() {
		AgentResult response = null;
		FileInputStream inputStream = null;

		try {
			String osInfo = "";

			if (RuntimeEnvironment.isLinux()) {
				inputStream = new FileInputStream(new File("/etc/os-release"));
				// Reads the whole file in 4096-byte chunks until read returns -1, so a file of any
				// length is copied in full.
				byte[] buffer = new byte[4096];

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}

				// Decoded as UTF-8 and sent as plain text, not wrapped in JSON.
				osInfo = new String(outputStream.toByteArray(), "UTF-8");
				LOG.info("OS Details: " + osInfo);
			}

			response = new AgentResult(true, requestId, osInfo);
		} catch (Throwable t) {
			LOG.error("Error in GetOSInfo : {}", t.getMessage());
			response = new AgentResult(false, requestId, "Error in GetOSInfo() : " + t.getMessage());
		} finally {
			// Close failures are ignored because the reply is already decided.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				// do nothing
			}
		}

		return response;
	}

	public OsInfoHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final void readParams(JsObject jsParams) {
		// there are no params
	}
}
