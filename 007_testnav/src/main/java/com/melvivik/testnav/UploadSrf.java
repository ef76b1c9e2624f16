/*
 * Copies a file chosen in JavaScript into the server's SRF stores. readParams takes a source path
 * and a target file name. buildResult checks that the name is a bare file name, reads the whole
 * source into memory, and writes the bytes under that name to the alternate store and then the
 * primary store. Any read or copy failure becomes a plain success-no reply, and the input stream
 * is closed in finally.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadSrf extends BrowserFunction {

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UploadSrf.class);

    private String srfSourcePath = null;
    private String srfFileName = null;

    public UploadSrf(final Browser browser, final ExecutorService service) {
        super(browser, service);
    }

    @Override
    public final AgentResult buildResult() {
        AgentResult response = null;

        FileInputStream fileInputStream = null;

        try {
            // The name is checked before the source is opened, so a rejected name never opens a
            // file.
            if (!isPlainFileName(srfFileName)) {
                LOG.error("Invalid SRF file name in call to UploadSRF from JS bridge");
                return new AgentResult(false, requestId,
                        "{\"success\":\"no\"}");
            }

            File bfile = new File(srfSourcePath);

            // initialize file input stream
            fileInputStream = new FileInputStream(bfile);

            // create a buffer to read the data
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1 at end of file; a 10000-byte file
            // takes reads of 4096, 4096 and 1808 bytes.
            byte[] buf = new byte[1024 * 4];

            // read the data from file input stream to buffer
            for (int readNum; (readNum = fileInputStream.read(buf)) > 0;) {
                bos.write(buf, 0, readNum);
            }

            // Only a thrown ErrorCodeException counts as a copy failure here.
            copyToSrfLocations(bos.toByteArray(), srfFileName);

            response = new AgentResult(true, requestId,
                    "{\"success\":\"yes\"}");

        } catch (FileNotFoundException fileNotFoundException) {
            LOG.error(
                    "FileNotFoundException in call to UploadSRF from JS bridge : {}",
                    fileNotFoundException.getMessage());

            response = new AgentResult(false, requestId,
                    "{\"success\":\"no\"}");
        } catch (IOException ioException) {
            LOG.error("IOException in call to UploadSRF from JS bridge : {}",
                    ioException.getMessage());
            response = new AgentResult(false, requestId,
                    "{\"success\":\"no\"}");
        } catch (ErrorCodeException testNavException) {
            LOG.error(
                    "TestNavException in call to UploadSRF from JS bridge : {}",
                    testNavException.getMessage());
            response = new AgentResult(false, requestId,
                    "{\"success\":\"no\"}");
        } finally {
            // Errors on close are swallowed so they cannot replace the reply already chosen.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException ex) {

            }
        }

        return response;
    }

    @Override
    public final void readParams(final JsObject input) {
        srfSourcePath = input.<String> property("3").get();
        srfFileName = input.<String> property("4").get();
    }

    /**
     * Accepts only a non-empty name that is not "." or "..", has no slash, backslash or NUL, and
     * is left unchanged by File.getName; srf.zip passes, while ../srf.zip and a/b fail.
     */
    private static boolean isPlainFileName(final String name) {
        return name != null && !name.isEmpty()
                && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0
                && new File(name).getName().equals(name);
    }

    /**
     * The alternate store is written first; a failure there is only logged. Code 1023 is thrown
     * only when the primary write also fails, or fails when there is no alternate store. A primary
     * failure after a good alternate write still counts as success. With neither store set,
     * nothing is written and no error is raised.
     */
    private static boolean copyToSrfLocations(final byte[] srfz, final String srfFileName)
            throws ErrorCodeException {
        // Stays true when there is no alternate store; it turns false only on an alternate write
        // failure.
        boolean successFlag = true;

        final SrfStore alternateSrf = AppContext.getInstance().getServer().getResponseFiles().getAltStore();
        final SrfStore primarySrf = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore();
        try {
            if (alternateSrf != null) {
                alternateSrf.writeContent(srfz, srfFileName);
            }
        } catch (ErrorCodeException e) {
             successFlag = false;
            LOG.warn("Error while copying SRF file to alternate location: {}",
                    e.getMessage());
        }

        try {
            if (primarySrf != null) {
                primarySrf.writeContent(srfz, srfFileName);
            }
        } catch (ErrorCodeException e) {
            LOG.warn("Error while copying SRF file to primary location: {}",
                    e.getMessage());
            if (!successFlag || alternateSrf == null) {
                throw new ErrorCodeException("1023", "SRF Copy failed");
            }
        }

        return true;
    }
}
