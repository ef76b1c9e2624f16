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
 * Uploads SRF and writes it to Primary and Secondary locations.
 */
public class UploadSrfHandler extends ScriptCall {
  private static final Logger logger =
     LoggerFactory.getLogger(UploadSrfHandler.class);
  private String srfPath;
  private String srfFileName;

  public UploadSrfHandler(final Browser browser,
                          final ExecutorService execService) {
    super(browser, execService);
  }

  /**
   * Reads the whole file at srfPath into memory, then writes it under srfFileName to the alternate
   * and primary stores.
   */
  @Override
  public final AgentResult buildResult() {
    AgentResult result;
    FileInputStream is = null;
    try {
      final File srfFile = new File(srfPath);
      is = new FileInputStream(srfFile);
      final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int nRead;
      final byte[] data = new byte[4096];
      // read returns -1 at end of file. A FileInputStream blocks rather than return 0 for a
      // non-empty buffer, so > 0 ends the loop only at end of file.
      while ((nRead = is.read(data)) > 0) {
        buffer.write(data, 0, nRead);
      }

      // A bad target name, or a failure of every write, surfaces as MessageException and gives
      // success "no".
      copySrfFile(buffer.toByteArray(), srfFileName);

      result = new AgentResult(true, requestId, "{\"success\":\"yes\"}");

    } catch (final FileNotFoundException fex) {
      logger.error("FileNotFoundException in call to UploadSRF from JS bridge"
         + " : {}", fex.getMessage());
      // TODO: confirm error case sends back this JSON.
      result = new AgentResult(false, requestId, "{\"success\":\"no\"}");
    } catch (final IOException iex) {
      logger.error("IOException in call to UploadSRF from JS bridge"
         + " : {}", iex.getMessage());
      // TODO: confirm error case sends back this JSON.
      result = new AgentResult(false, requestId, "{\"success\":\"no\"}");
    } catch (final MessageException testNavException) {
      // TODO: confirm error case sends back this JSON.
      logger.error("TestNavException in call to UploadSRF from JS bridge"
         + " : {}", testNavException.getMessage());
      result = new AgentResult(false, requestId, "{\"success\":\"no\"}");
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (final IOException ignoreMe) {
        // not unexpected
      }
    }



    return result;
  }

  @Override
  public final void parseArgs(final JSArray args) {
    requestId = (int) args.get(0).getNumberValue();
    successCallback = args.get(1).getStringValue();
    errorCallback = args.get(2).getStringValue();
    srfPath = args.get(3).getStringValue();
    srfFileName = args.get(4).getStringValue();
  }


  /**
   * Copies the downloaded SRF file (as contents) to primary and alternate
   * locations. Only when both copies fail is an exception thrown.
   *
   * @param contents
   *          contents to write to out location.
   * @param fileName
   *          file name to write (excluding path).
   * @return always true.
   * @throws MessageException
   *           if the file name includes a path, or if both copies fail.
   */
  private static boolean copySrfFile(final byte[] contents,
                                     final String fileName)
     throws MessageException {
    // Validated before any write, so a bad name leaves both stores untouched.
    if (!isPlainFileName(fileName)) {
      logger.error("SRF file name is not a plain file name : {}", fileName);
      throw new MessageException("1023", "SRF Copy failed");
    }
    final SrfStore altLocation = AppController.getInstance().getContext()
       .getResponseFiles().getAltStore();
    final SrfStore primaryLocation = AppController.getInstance().getContext()
       .getResponseFiles().getPrimaryStore();

    // ok tracks only the alternate write. The primary write is attempted either way.
    boolean ok = true;
    try {
      // A missing store is skipped. If both stores are null, nothing is written and no exception
      // is thrown.
      if (altLocation != null) {
        altLocation.writeContent(contents, fileName);
      }
    } catch (ErrorCodeException testNavException) {
      ok = false;
      logger.warn("Error while copying SRF file to alternate location: {}",
         testNavException.getMessage());
    }
    try {
      if (primaryLocation != null) {
        primaryLocation.writeContent(contents, fileName);
      }
    } catch (ErrorCodeException testNavException) {
      logger.warn("Error while copying SRF file to primary location: {}",
         testNavException.getMessage());
      // Only a warning, since the alternate copy may have succeeded.
      if (!ok || altLocation == null) {
        // No copy was written.
        throw new MessageException("1023", "SRF Copy failed");
      }
    }

    // Returns true whenever no exception was thrown. The caller ignores the value.
    return true;
  }

  private static boolean isPlainFileName(final String name) {
    // Rejects null, empty, "." and "..", any name containing / or \, and any name the platform's
    // File parser would split into a parent and a base name.
    return name != null && !name.isEmpty()
       && !".".equals(name) && !"..".equals(name)
       && name.indexOf('/') < 0 && name.indexOf('\\') < 0
       && new File(name).getName().equals(name);
  }


}
