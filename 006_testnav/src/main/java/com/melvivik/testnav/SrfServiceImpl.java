/*
 * Keeps session text in up to two stores, a primary and an alternate, encrypted with a supplied
 * TextCipher and key. Writes go to every configured store and succeed if at least one of them
 * succeeds. Reads try both stores; when both return data, the copy with the later modification
 * time is used, and a tie goes to the alternate. Either store may be null, meaning it is not
 * configured.
 */
package com.melvivik.testnav;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrfServiceImpl implements SessionRepository {

  private static final Logger log = LoggerFactory.getLogger(SrfServiceImpl.class);

  private SrfStore primaryStore, alternateStore;

  @Override
  public final SrfStore getPrimaryStore() {
    return primaryStore;
  }

  @Override
  public final void setPrimaryStore(SrfStore store) {
    primaryStore = store;
  }

  @Override
  public final SrfStore getAltStore() {
    return alternateStore;
  }

  @Override
  public final void setAltStore(SrfStore store) {
    alternateStore = store;
  }

  /**
   * Synchronized on the instance, so two calls to this method never overlap. The text is encoded
   * as UTF-8 and encrypted separately for each store. A primary failure is logged and does not
   * stop the alternate write. Only when no store accepted the data, including when both are null,
   * does it throw code 1001.
   */
  @Override
  public final synchronized boolean startSession(String path, String key, String session, TextCipher textCipher)
      throws ErrorCodeException {
    log.info("TN8SRFService.storeInSRF file={}", path);
    boolean success = false;
    try {

      if (this.primaryStore != null) {
        log.info("Writing to primary SRF location");
        try {
          final byte[] data = textCipher.encrypt(session.getBytes("UTF-8"), key);
          this.primaryStore.writeContent(data, path);
          log.info("SRF saved in primary location");
          success = true;
        } catch (UnsupportedEncodingException e) {
          // Wrapping the encoding error lets the shared catch log it like any other store failure.
          throw new ErrorCodeException(e.getMessage(), e.getMessage());
        }
      }
    } catch (ErrorCodeException e) {
      log.warn("Unable to write to primary SRF location : {}", e.getMessage());
    }
    try {
      if (alternateStore != null) {
        log.info("Writing to alternate SRF location");
        try {
          alternateStore.writeContent(textCipher.encrypt(session.getBytes("UTF-8"), key), path);
          log.debug("SRF saved in alternate location");
          success = true;
        } catch (UnsupportedEncodingException e) {
          throw new ErrorCodeException(e.getMessage(), e.getMessage());
        }
      }
    } catch (ErrorCodeException e1) {
      log.warn("Unable to write to alternate SRF location : {}", e1.getMessage());
    }
    if (!success) {
      throw new ErrorCodeException("1001",
          "SRF file write failed for both primary and alternate location.");
    }
    return true;
  }

  /**
   * Deletes the path from the alternate store first and then from the primary. It builds a summary
   * that is only logged at debug level, and an ErrorCodeException from one store does not stop the
   * other. Any normal return is true.
   */
  @Override
  public final boolean checkCustomer(String path) {
    String returnVal = "Results from deleting SRF - ";
    try {
      returnVal += "alternate : ";
      if (alternateStore != null) {
        alternateStore.deleteContent(path);
        returnVal += "deleted";
      } else {
        returnVal += "not set";
      }
    } catch (ErrorCodeException e1) {
      returnVal += "failed to delete";
      log.error("Error deleting from alternate SRF location : {}", e1.getMessage());
    }
    try {
      returnVal += ", primary : ";
      if (primaryStore != null) {
        primaryStore.deleteContent(path);
        returnVal += "deleted";
      } else {
        returnVal += "not set";
      }
    } catch (ErrorCodeException e) {
      returnVal += "failed to delete";
      log.error("Error deleting from primary SRF location : {}", e.getMessage());
    }
    log.debug(returnVal);
    return true;
  }

  /**
   * Load session from SRF, return null if nothing could be loaded.
   */
  @Override
  public final SrfResult loadSession(String path, String key, TextCipher textCipher) throws ErrorCodeException {

    // load SRF
    boolean loadedFromPrimary = false;
    boolean loadedFromAlternate = false;

    byte[] buffer = null;
    boolean primarySRF = true;
    ErrorCodeException lastException = null;
    // A primary failure is kept in lastException and does not stop the alternate read.
    try {
      if (primaryStore != null) {
        buffer = primaryStore.readContent(path);
        // A null result from decrypt is treated as corrupt content with code 1006.
        buffer = textCipher.decrypt(buffer, key);

        if (buffer == null) {
          ErrorCodeException e = new ErrorCodeException("1006", "SRF corrupted");
          throw e;
        }
        loadedFromPrimary = true;
      }
    } catch (ErrorCodeException e) {
      log.error("Error while loading SRF file from primary : {}", e.getMessage());
      lastException = e; // save for return if alternate not set
    }
    try {
      if (alternateStore != null) {
        byte[] tempBuffer = alternateStore.readContent(path);
        tempBuffer = textCipher.decrypt(tempBuffer, key);

        if (tempBuffer == null) {
          ErrorCodeException e = new ErrorCodeException("1006", "SRF corrupted");
          throw e;
        } else {
          loadedFromAlternate = true;
          // Example: both reads succeed, the primary time is 7000 and the alternate time is 5000,
          // so the primary buffer is kept. With equal times, or after a failed primary read, the
          // alternate buffer replaces it.
          if (lastException == null &&
              primaryStore != null &&
              primaryStore.getLastModified() > alternateStore.getLastModified()) {
            //both loaded and primary is more recent, keep primary
          } else {
            //load from alternate (could be most recent, or could be  the only one successfully read)
            buffer = tempBuffer;
            primarySRF = false;
          }
        }
      } else {
        // With no alternate store, only a primary failure with code 1006 becomes a result carrying
        // its message. Other primary failures fall through to the null return.
        if (lastException != null) {
          //only primary set, and its SRF could not be loaded
          if (lastException.getCode().equals("1006"))
            return new SrfResult(lastException.getMessage(), false, false, null);
        }
      }
    } catch (ErrorCodeException e) {
      log.error("Error while loading SRF file from alternate : {}", e.getMessage());

      // When both stores failed, a 1006 from either one returns a result with the alternate's
      // message; otherwise the method throws 1021. If the primary read had succeeded, the
      // alternate error is only logged and the primary buffer is used.
      if (lastException != null) {
        if (lastException.getCode().equals("1006") ||
            e.getCode().equals("1006"))
          //if either SRF failed to load, report the alternate error, else SRF not found
          return new SrfResult(e.getMessage(), false, false, null);
        else
          throw new ErrorCodeException("1021", "SRF Not Found");
      }
    }

    // A null buffer means no store is configured, or the only configured store failed without an
    // earlier return or throw.
    if (buffer != null) {
      String s;
      try {
        s = new String(buffer, "UTF-8");
        log.info("Loading state from {} SRF file", (primarySRF ? "primary" : "alternate"));
        return new SrfResult(s, loadedFromPrimary, loadedFromAlternate, primarySRF ? "primary" : "alternate");
      } catch (UnsupportedEncodingException e) {
        return new SrfResult("1006", false, false, null);
      }
    }
    return null;

  }

}
