package com.melvivik.testnav;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one response body with its status, headers, ETag and date; the status defaults to 500
 * until set.
 */
public class CachedResource implements Serializable {
  
  private static final Logger log = LoggerFactory.getLogger(CachedResource.class);
  
  /**
   * SimpleDateFormat is not thread-safe, so every use of this shared instance must lock on it.
   */
  private static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

  
  private byte[] data;
  private int statusCode = 500;
  private Map headers;
  
  private int dataLength = 0;
  private String resultPath;
  private String resultSourceUrl;
  private boolean loaded = false;
  private boolean pending = true;
  private boolean extracted = false;
  private String etag;
  
  private String dateHeader;
  
  private String md5 = null;
  
  public CachedResource() {
    headers = new HashMap();
  }
  
  /**
   * Replaces the stored bytes with their decrypted form, which also recomputes the ETag and date
   * header.
   */
  public final void load(TextCipher cipher, String key) {
    
    byte[] decryptedBytes = cipher.decrypt(this.data, key);
    
    this.setData(decryptedBytes);
    
    markLoaded(true);

  }
  
  public final byte[] getData() {
    return data;
  }
  
  /**
   * On an out-of-range start or end the write fails and is ignored, giving an empty array; for
   * start 2 and end 5 the result holds 3 bytes.
   */
  public final byte[] getDataRange(int start, int end) {
    ByteArrayOutputStream boas = new ByteArrayOutputStream();
    
    try {
      boas.write(data, start, (end-start));
    } catch (Exception e) {
      // Ignoring...
    } finally {
      try {
        boas.close();
      } catch (IOException ioe) {
        // Ignoring...
      }
    }
    
    return boas.toByteArray();
  }
  
  public final void setData(byte[] data) {
    this.data = data;
    // A null array throws here, after the field has already been assigned.
    this.dataLength = data.length;
    
    // When the data is set, generate an ETag from the data and a date header from the current time
    this.etag = "\"" + NetUtils.sha1(data) + "\"";
    
    // The date format is shared by all instances, so guard it on itself
    synchronized(httpDateFormat) {
      dateHeader = httpDateFormat.format(new Date());
    }
    
    // The MD5 is computed only on the first setData, so after load decrypts the data the stored
    // MD5 still belongs to the earlier bytes.
    if (md5 == null) {
      
      md5 = NetUtils.md5(data);
      
      headers.put("tn-native-generated-md5", md5);
    }
  }
  
  public final int getStatusCode() {
    return statusCode;
  }

  public final void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public final Map getHeaders() {
    return this.headers;
  }
  
  /**
   * Each incoming value must be a List of Strings; values are joined with commas, e.g. ["a","b"]
   * becomes "a,b".
   */
  @SuppressWarnings("unchecked")
  public final void addHeaders(Map headers) {
    
    Set headerKeys = headers.keySet();
    
    for (Object keyObj : headerKeys) {
      
      String name = (String)keyObj;
      String combinedValue = "";
      
      //Skip null names and the locally generated tn-native-generated-md5 header.
      if (name == null || name.equals("tn-native-generated-md5")) {
        // Keeps the locally computed MD5 header from being overwritten by a copied one.
        continue;
      }
      
      List headerValues = (List)headers.get(name);
      
      // A null value list for a name throws here and aborts the remaining headers.
      int numValues = headerValues.size();
      
      for (int i=0;i<numValues;i++) {
        combinedValue += (String)headerValues.get(i);
        
        //Do not add a comma after the last value...
        if (i+1 < numValues) {
          combinedValue += ",";
        }
        
      }
      
      this.headers.put(name, combinedValue);
      
    }
    
  }
  
  public final int getDataLength() {
    return dataLength;
  }
  
  /**
   * The argument is ignored; this always sets the flag to true.
   */
  public final void markExtracted(boolean extracted) {
    this.extracted = true;
  }

  public final String getResultSourceUrl() {
    return resultSourceUrl;
  }

  public final void setResultSourceUrl(String resultSourceUrl) {
    this.resultSourceUrl = resultSourceUrl;
    
    // The path is derived only once, so an earlier setResultPath or URL keeps priority over later
    // URLs.
    if (resultPath == null) {
      try {
        URL url = new URL(resultSourceUrl);
        
        resultPath = url.getPath();
        
      } catch (MalformedURLException e) {
        log.warn("Malformed URL ({}) given for setResultSourceUrl : {}", resultSourceUrl, e.getMessage());
      }
    }
  }
  
  public final void setResultPath(String resultPath) {
    this.resultPath = resultPath;
  }
  
  public final boolean isLoaded() {
    return loaded;
  }
  
  /**
   * The argument is ignored; the resource always becomes loaded and no longer pending.
   */
  public final void markLoaded(boolean loaded) {
    this.loaded = true;
    this.pending = false;
  }
  
  public final String getEtag() {
    return etag;
  }
  
  public final String getDateHeader() {
    return dateHeader;
  }
  
  public final boolean isPending() {
    return pending;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (pending ? 1231 : 1237);
    result = prime * result + dataLength;
    result = prime * result + (loaded ? 1231 : 1237);
    result = prime * result + ((etag == null) ? 0 : etag.hashCode());
    result =
        prime * result + ((resultPath == null) ? 0 : resultPath.hashCode());
    result =
        prime * result
            + ((dateHeader == null) ? 0 : dateHeader.hashCode());
    result = prime * result + ((md5 == null) ? 0 : md5.hashCode());
    result = prime * result + statusCode;
    result = prime * result + (extracted ? 1231 : 1237);
    result =
        prime * result
            + ((resultSourceUrl == null) ? 0 : resultSourceUrl.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    CachedResource other = (CachedResource) obj;
    if (pending != other.pending)
      return false;
    if (dataLength != other.dataLength)
      return false;
    if (loaded != other.loaded)
      return false;
    if (etag == null) {
      if (other.etag != null)
        return false;
    } else if (!etag.equals(other.etag))
      return false;
    if (resultPath == null) {
      if (other.resultPath != null)
        return false;
    } else if (!resultPath.equals(other.resultPath))
      return false;
    if (dateHeader == null) {
      if (other.dateHeader != null)
        return false;
    } else if (!dateHeader.equals(other.dateHeader))
      return false;
    if (md5 == null) {
      if (other.md5 != null)
        return false;
    } else if (!md5.equals(other.md5))
      return false;
    if (statusCode != other.statusCode)
      return false;
    if (extracted != other.extracted)
      return false;
    if (resultSourceUrl == null) {
      if (other.resultSourceUrl != null)
        return false;
    } else if (!resultSourceUrl.equals(other.resultSourceUrl))
      return false;
    return true;
  }

  /**
   * Unpacks each file in the zipped data into its own cache entry under the proxy address plus
   * "/client/"; returns false if any entry fails to read or store.
   */
  public final boolean processParFile(RequestDispatcher dispatcher) {
    
    ZipInputStream zis = null;
    BufferedInputStream bis = null;
    boolean success = true;
    
    // Buffer used to read from the zip stream.
    byte[] harvesterData = new byte[2048];
    
    try {
      
      log.debug("Inside processParFile");
      
      // Create the zip input stream loaded with the data from the cached
      // resource
      zis =
          new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(
              this.data)));
      
      ZipEntry entry = null;
      
      // Loop through each entry in the zip input stream and parse each entry
      // and store the data in the cache
      while (((entry = zis.getNextEntry()) != null)) {
        
        // Skip directory structures
        if (entry.isDirectory())
          continue;
        
        // Load each entry into a new CachedResource
        CachedResource cr = new CachedResource();
        
        String resName = entry.getName();
        String resultUrl =
            dispatcher.getProxyAddress() + "/client/" + resName;
        
        // Test the cache for an existing entry in the same location
        boolean cacheContainsEntry = dispatcher.getCache().contains(resultUrl);
        
        // If the cache does not contain this entry in the same location, load
        // the latest copy
        if (!cacheContainsEntry) {
          
          ByteArrayOutputStream baos = null;
          
          try {
            
            // Create the ByteArrayOutputStream and place the data from the
            // zipinput stream
            baos = new ByteArrayOutputStream();
            
            int numRead = 0;
            
            // read returns -1 at the end of the current entry, which ends this loop before the
            // next entry.
            while ((numRead = zis.read(harvesterData)) > 0) {
              baos.write(harvesterData, 0, numRead);
            }
            
            // Set the data on the CachedResource object
            bis =
                new BufferedInputStream(new ByteArrayInputStream(
                    baos.toByteArray()));
            cr.setData(NetUtils.readAll(bis));
            
            cr.setStatusCode(200);
            
            // Set the result source URL
            cr.setResultSourceUrl(resultUrl);
            
            String mimeType = null;
            
            // Attempt to resolve the mime type and add as an HTTP header
            // response if possible
            try {
              URL url = new URL(resultUrl);
              
              mimeType = UrlUtils.resolveUrl(url);
              
            } catch (MalformedURLException mue) {
              // Ignore...
            }
            
            if (mimeType != null) {
              cr.getHeaders().put("Content-Type", mimeType);
            }
            
            // Mark the resource as extracted
            cr.markExtracted(true);
            
            log.info(
                "Extracted {} from par file with cache path of {}, mime type of {}",
                new Object[] {resName, resultUrl, mimeType});
          } catch (Exception e) {
            log.error("Error in processParFile : {}", e.getMessage());
            // Returning here skips success tracking but the outer finally still closes the zip
            // stream.
            return false;
          } finally {
            try {
              if (baos != null) {
                baos.close();
              }
            } catch (IOException ioex) {
              // Ignore...
            }
            
            try {
              if (bis != null) {
                bis.close();
              }
            } catch (IOException ioex) {
              // Ignore...
            }
          }
          
          // Try storing the entry a second time before giving up
          if (!dispatcher.getCache().put(resultUrl, cr)) {
            // A failed second store stops processing, so later entries are not extracted.
            if (!dispatcher.getCache().put(resultUrl, cr)) {
              success = false;
              break;
            } else {
              // Successful entry
              continue;
            }
          }
          
        } else {
          log.debug(
            "Par contains file we already have cached, skipping extraction of : {}",
            resultUrl);
        }
      }
      
    } catch (Exception e) {
      log.error("Error in processParFile : {}", e.getMessage());
      success = false;
    } finally {
      try {
        if (zis != null) {
          zis.close();
        }
      } catch (IOException e) {
        // Ignore...
      }
    }
    
    return success;
  }
  
}
