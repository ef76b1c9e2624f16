/*
 * Returns operating-system details to the browser: on Linux the full text of /etc/os-release, read
 * and decoded as UTF-8, and on other systems an empty string flagged as success. Any failure,
 * including a missing or unreadable file, is reported as an unsuccessful response that carries the
 * error message.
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

public class OsInfoHandler extends BaseBridgeFunction  {
        private static final Logger logger = LoggerFactory.getLogger(OsInfoHandler.class);

        public OsInfoHandler(Browser browser, ExecutorService callbackThreadpool) {
            super(browser, callbackThreadpool);
        }

        @Override
        public final BridgeResponse execute() {
            FileInputStream inputStream = null;
            try {
                String osDetails = "";
                if(AppContext2.isLinux()) {
                    inputStream = new FileInputStream(new File("/etc/os-release"));
                    byte[] buffer = new byte[4096];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int noOfBytesRead;
                    // The whole file is collected in 4096-byte chunks before decoding, so a
                    // multi-byte character split across two chunks still decodes correctly.
                    while ((noOfBytesRead = inputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, noOfBytesRead);
                    }
                    byte[] fileContentInBytes = baos.toByteArray();
                    String fileContentInString = new String(fileContentInBytes, "UTF-8");
                    osDetails = fileContentInString;
                    logger.info("OS Details: "+osDetails);
                }
                return new BridgeResponse(true, requestId, osDetails);
            } catch (Throwable ex) {
                logger.error("Error in GetOSInfo : {}", ex.getMessage());
                // Return false response in case of any failure
                return new BridgeResponse(false, requestId, "Error in GetOSInfo() : " + ex.getMessage());
            } finally {
                // The stream is closed here whether reading succeeded or not; a failure to close
                // is ignored and does not change the response.
                try {
                    if(inputStream!=null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    //ignored.
                }
            }
        }

        @Override
        public final void readInput(JsObject input) {
        }
    }
