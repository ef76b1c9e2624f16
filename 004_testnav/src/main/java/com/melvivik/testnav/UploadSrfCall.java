package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the UploadSrf call from the JS bridge. Reads the selected SRF file and copies
 * it to the configured SRF locations.
 *
 */
public class UploadSrfCall extends JsCallbackTask {
	   
	   private static final Logger logger = LoggerFactory.getLogger(UploadSrfCall.class);
	   
	   private String filePath;
	   private String fileName;

	public UploadSrfCall(Browser browser, ExecutorService pool) {
		super(browser, pool);
	}

	@Override
	public final AgentResult buildResponse() {
		AgentResult response;
		 FileInputStream inputStream = null;

	      // fileName becomes the stored name, so it is checked to hold no directory part before
	      // anything is read.
	      if (!isPlainFileName(fileName)) {
	         logger.error("Invalid SRF file name in call to UploadSRF from JS bridge : {}", fileName);
	         return new AgentResult(false, callbackId, "{\"success\":\"no\"}");
	      }

	      try {
	    	 File srfFile = new File(filePath);
	         inputStream = new FileInputStream(srfFile);
	         ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
	         byte[] buffer = new byte[4096];
	         int rc;
	         // read returns -1 at end of file; a zero return cannot occur with a non-empty buffer,
	         // so the loop ends only at end of file.
	         while ((rc = inputStream.read(buffer)) > 0) {
	        	 byteOutputStream.write(buffer, 0, rc);
	         }
	         byte[] srfInBytes = byteOutputStream.toByteArray();
	         // Throws ErrorCodeException only when both stores fail; a single failing store still yields
	         // success.
	         copySrfToLocations(srfInBytes, fileName);
	         response = new AgentResult(true, callbackId, "{\"success\":\"yes\"}");
	      }
	      catch (FileNotFoundException e) {
	         logger.error("FileNotFoundException in call to UploadSRF from JS bridge : {}", e.getMessage());
	         response = new AgentResult(false, callbackId, "{\"success\":\"no\"}");
	      }
	      catch (IOException e) {
	         logger.error("IOException in call to UploadSRF from JS bridge : {}", e.getMessage());
	         response = new AgentResult(false, callbackId, "{\"success\":\"no\"}");
	      } catch (ErrorCodeException e) {
	    	  logger.error("TestNavException in call to UploadSRF from JS bridge : {}", e.getMessage());
	          response = new AgentResult(false, callbackId, "{\"success\":\"no\"}");
		}
	      // Close the file.
	      finally {
	          try {
	             if (inputStream != null) {
	                inputStream.close();
	             }
	          }
	          catch (IOException e) {
	             // Not much we can do
	          }
	       }

		return response;
	}

	@Override
	public final void parseArguments(JSArray args) {
		callbackId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		// filePath is the source to read, while fileName is the name used at the destination; they
		// are checked separately.
		filePath = args.get(3).getStringValue();
		fileName = args.get(4).getStringValue();

	}

	/**
	 * Checks that the name is a bare file name without any directory part.
	 *
	 * @param name The file name to check
	 * @return True if the name contains no path information
	 */
	private static boolean isPlainFileName(String name) {
	   // Rejects separators of both platforms and the dot entries, so "..", "a/b" and "a\b" all
	   // fail.
	   if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
	         || name.equals(".") || name.equals("..")) {
	      return false;
	   }
	   // Catches any remaining form that File would split into a directory and a name.
	   return new File(name).getName().equals(name);
	}

	/**
	 * Convenience method to copy the SRF file to the alternate and primary locations, where configured.
	 *
	 * @param srf The SRF file contents (as a byte array)
	 * @param srfName The name of the SRF file
	 * @return True; a problem with one of the locations only causes a warning.
	 * @throws ErrorCodeException If the copy fails for both locations
	 */
	private static boolean copySrfToLocations(byte[] srf, String srfName) throws ErrorCodeException {
	   boolean retval = true;
	   boolean alternateLocationError = false;
	   SrfStore alternateLocation = AppContext.getInstance().getServer().getResponseFiles().getAltStore();
	   SrfStore primaryLocation = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore();

	   // The alternate store is written first; its failure is only recorded so the primary store
	   // is still tried.
	   try {
	      if (alternateLocation != null) {
	         alternateLocation.writeContent(srf, srfName);
	      }
	   }
	   catch (ErrorCodeException e) {
	      alternateLocationError = true;
	      logger.warn("Error while copying SRF file to alternate location: {}", e.getMessage());
	   }

	   try {
	      if (primaryLocation != null) {
	         primaryLocation.writeContent(srf, srfName);
	      }
	   }
	   catch (ErrorCodeException e) {
	      logger.warn("Error while copying SRF file to primary location: {}", e.getMessage());
	      // Fails when the alternate store failed too or is absent.
	      if (alternateLocationError == true || alternateLocation == null) {
	         throw new ErrorCodeException("1023", "SRF Copy failed");
	      }
	   }

	   return retval;
	}

}
