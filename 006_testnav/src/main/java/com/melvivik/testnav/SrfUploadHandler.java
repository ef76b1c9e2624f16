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

/**
 * This class is used to support the UploadSRF function from main JS.
 * It copies the local SRF file to the alternate and primary SRF locations.
 */
public class SrfUploadHandler extends BridgeAction
{
    /** Logging. */
    private static final Logger logger = LoggerFactory.getLogger(SrfUploadHandler.class);

    /** parameters to pass in. */
    private String filePath;
    private String fileName;

    /**
     *  Constructor to create message handler.
     *
     * @param browser    the browser instance.
     * @param execService the executor service to post the response to.
     */
    public SrfUploadHandler(final Browser browser, final ExecutorService execService)
    {
        super(browser, execService);
    }

    /**
     * Answers "yes" only when writeSrf returns. The whole file is held in memory before it is
     * written.
     */
    @Override
    public final AgentResult buildResult()
    {
        AgentResult result = null; 
        FileInputStream in = null;

        try
        {
            // First, read file from file system into byte array
            final File srfFile = new File(this.filePath);
            in = new FileInputStream(srfFile);            
            byte[] data;
            
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] fileBuffer = new byte[4096];
            int numRead = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((numRead = in.read(fileBuffer)) > 0)
            	output.write(fileBuffer, 0, numRead);
            data = output.toByteArray();

            writeSrf(data, this.fileName);
            result = new AgentResult(true, this.callbackId, "{\"success\":\"yes\"}");
        }
        catch (FileNotFoundException fnfe)
        {    
            logger.error("FileNotFoundException in call to UploadSRF from JS bridge : {}", fnfe.getMessage());
            result = new AgentResult(false, this.callbackId, "{\"success\":\"no\"}");
        }
        catch (IOException ioe)
        {    
            logger.error("IOException in call to UploadSRF from JS bridge : {}", ioe.getMessage());
            result = new AgentResult(false, this.callbackId, "{\"success\":\"no\"}");
        }
        catch (ErrorCodeException tne)
        {    
            logger.error("TestNavException in call to UploadSRF from JS bridge : {}", tne.getMessage());
            result = new AgentResult(false, this.callbackId, "{\"success\":\"no\"}");
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ioe)
            {
                // Ignored
            }
        }

        return result;
    }

    /**
     * Gets called when there are parameters. The parameters are the file path
     * and name.
     */
    @Override
    public final void readArgs(final JsObject params)
    {
        // Arguments arrive as properties "3" and "4" of the JS object. A value that is not a
        // String throws ClassCastException here.
        this.filePath = (String) params.property("3").get();
        this.fileName = (String) params.property("4").get();
    }
    
    /**
     * Try to write the SRF data to the alternate and the primary location.
     * 
     * @param content the SRF file content
     * @param location the name to store the content under
     * @return true when no failure was reported
     * @throws ErrorCodeException when the copy to both locations failed
     */
    private static boolean writeSrf(final byte[] content, final String location) throws ErrorCodeException
    {
    	// The alternate store is written first. A null store is skipped without counting as a
    	// failure.
    	boolean alternateFailed = false; 
    	SrfStore srfStore1 = AppContext.getInstance().getServer().getResponseFiles().getAltStore();
    	SrfStore srfStore2 = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore();
    	
    	try 
    	{
	    	if (srfStore1 != null)
			{
				srfStore1.writeContent(content, location);
			}
    	} 
    	catch (ErrorCodeException ex) 
    	{
    		logger.warn("Error while copying SRF file to alternate location: {}", ex.getMessage());
    		alternateFailed = true;
    	}
    	
    	try
    	{
			if (srfStore2 != null)
			{
				srfStore2.writeContent(content, location);
			}
    	}
    	catch (ErrorCodeException ex)
    	{
    		// We only want this to fail if no copy was written.
    		logger.warn("Error while copying SRF file to primary location: {}", ex.getMessage());
    		// A primary failure is fatal only when there is no alternate copy, either because that
    		// write failed or because the store does not exist.
    		if (alternateFailed || srfStore1 == null)
    			throw new ErrorCodeException("1023", "SRF Copy failed");
    	}
    	// Always true when it returns; failure is signalled only by the exception.
    	return true;
    }
}
