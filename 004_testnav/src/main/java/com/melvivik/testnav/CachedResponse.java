/*
 * Holds one HTTP-style response body with its derived metadata (length, quoted SHA-1 etag,
 * last-modified stamp, MD5) and a header map, and can unpack a zip body into many such responses
 * stored in a ServerBridge session. setBody is the only place that derives that metadata, so
 * decodeBody and extractParFile both go through it. A new instance starts pending, unloaded and
 * with code 500 until setLoaded or setResponseCode changes it. filePath is filled from the first
 * source URL unless it was set before. The shared date formatter is guarded by locking on it.
 */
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedResponse implements Serializable
{
   private static final Logger LOG = LoggerFactory.getLogger(CachedResponse.class);
   private int contentLength;
   private String lastModified;
   private String etag;
   private String filePath;
   private int responseCode;
   private boolean cached;
   private boolean loaded;
   private byte body[];
   private boolean pending;
   /**
    * Plain map of header name to single string value; it also carries the generated MD5 under the
    * tn-native-generated-md5 key.
    */
   private Map headers;
   private String resultSourceUrl;
   /**
    * HTTP date pattern in the US locale, shared by all instances.
    */
   private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
   /**
    * Set by the first setBody only; later bodies keep the first digest.
    */
   private String md5;

   /**
    * Response code stays 500 until a real code is set.
    */
   public CachedResponse()
   {
       loaded = false;
       pending = true;
       responseCode = 500;
       contentLength = 0;
       cached = false;
       md5 = null;
       headers = new HashMap();
   }

   /**
    * Replaces body with its decrypted bytes and marks the response loaded; setBody recomputes
    * length, etag and timestamp for the decrypted bytes, but the MD5 stays that of the earlier
    * body.
    */
   public final void decodeBody(Cryptor accesscontext, String s)
   {
       setBody(accesscontext.decrypt(body, s));
       setLoaded(true);
   }

   public final byte[] getBody()
   {
       return body;
   }

   /**
    * Copies bytes from index i up to but not including j, e.g. i=2, j=5 gives body[2..4], three
    * bytes; a bad range, j below i or a null body throws inside write, is swallowed, and an empty
    * array comes back.
    */
   public final byte[] getBodyRange(int i, int j)
   {
       ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
       try
       {
           bytearrayoutputstream.write(body, i, j - i);
       }
       catch(Exception exception) { }
       finally
       {
           try
           {
               bytearrayoutputstream.close();
           }
           catch(IOException ioexception) { }
       }
       return bytearrayoutputstream.toByteArray();
   }

   /**
    * Stores the array as given and recomputes length, the quoted SHA-1 etag and a last-modified
    * stamp of the current time; a null array is stored and then throws at body.length, leaving the
    * other fields as they were.
    */
   public final void setBody(byte abyte0[])
   {
       body = abyte0;
       contentLength = body.length;
       etag = (new StringBuilder("\"")).append(NetworkUtils.computeSha1(body)).append("\"").toString();
       // the shared formatter is not thread-safe
       synchronized(dateFormat)
       {
           lastModified = dateFormat.format(new Date());
       }
       // So after decodeBody the MD5 and its header still describe the body set before decryption.
       if(md5 == null)
       {
           md5 = NetworkUtils.computeMd5(body);
           headers.put("tn-native-generated-md5", md5);
       }
   }

   public final int getResponseCode()
   {
       return responseCode;
   }

   public final void setResponseCode(int i)
   {
       responseCode = i;
   }

   public final Map getHeaders()
   {
       return headers;
   }

   /**
    * Flattens a map of name to List of String values into single strings joined by commas, e.g.
    * ["gzip", "br"] becomes "gzip,br" and an empty list becomes "".
    */
   public final void addHeaders(Map map)
   {
       for(java.util.Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
       {
           String s = (String)iterator.next();
           // Null keys and the locally generated MD5 key are skipped, so incoming headers can
           // never replace the computed digest.
           if(s == null || s.equals("tn-native-generated-md5"))
               continue;
           String s1 = "";
           List list;
           for(int i = 0; i < (list = (List)map.get(s)).size(); i++)
           {
               s1 = s1 + (String)list.get(i);
               if(i + 1 < list.size())
                   s1 = s1 + ",";
           }
           // An existing entry under the same name is overwritten.
           headers.put(s, s1);
       }

   }

   public final int getContentLength()
   {
       return contentLength;
   }

   /**
    * Sets cached to true; within this class the field is read only by equals and hashCode.
    */
   public final void markCached(boolean flag)
   {
       cached = true;
   }

   public final String getResultSourceUrl()
   {
       return resultSourceUrl;
   }

   public final void setResultSourceUrl(String s)
   {
       resultSourceUrl = s;
       if(filePath == null)
           try
           {
               filePath = (new URL(s)).getPath();
           }
           catch(MalformedURLException malformedurlexception)
           {
               LOG.warn("Malformed URL ({}) given for setResultSourceUrl : {}", s, malformedurlexception.getMessage());
           }
   }

   public final void setFilePath(String s)
   {
       filePath = s;
   }

   public final boolean isLoaded()
   {
       return loaded;
   }

   /**
    * Sets loaded and clears pending together, so a loaded response is never reported pending.
    */
   public final void setLoaded(boolean flag)
   {
       loaded = true;
       pending = false;
   }

   public final String getEtag()
   {
       return etag;
   }

   public final String getLastModified()
   {
       return lastModified;
   }

   public final boolean isPending()
   {
       return pending;
   }

   /**
    * Mixes every field except body and headers, matching equals; 1231 and 1237 are the values
    * Boolean.hashCode uses for true and false.
    */
   public int hashCode()
   {
       int i = 1;
       i = 31 * i + (pending ? 1231 : 1237);
       i = 31 * i + contentLength;
       i = 31 * i + (loaded ? 1231 : 1237);
       i = 31 * i + (etag != null ? etag.hashCode() : 0);
       i = 31 * i + (filePath != null ? filePath.hashCode() : 0);
       i = 31 * i + (lastModified != null ? lastModified.hashCode() : 0);
       i = 31 * i + (md5 != null ? md5.hashCode() : 0);
       i = 31 * i + responseCode;
       i = 31 * i + (cached ? 1231 : 1237);
       i = 31 * i + (resultSourceUrl != null ? resultSourceUrl.hashCode() : 0);
       return i;
   }

   /**
    * Compares the same fields as hashCode, so bodies count only through contentLength, etag and
    * md5.
    */
   public boolean equals(Object obj)
   {
       if(this == obj)
           return true;
       if(obj == null)
           return false;
       if(getClass() != obj.getClass())
           return false;
       CachedResponse cachedresponse = (CachedResponse)obj;
       if(pending != cachedresponse.pending)
           return false;
       if(contentLength != cachedresponse.contentLength)
           return false;
       if(loaded != cachedresponse.loaded)
           return false;
       if(etag == null)
       {
           if(cachedresponse.etag != null)
               return false;
       } else
       if(!etag.equals(cachedresponse.etag))
           return false;
       if(filePath == null)
       {
           if(cachedresponse.filePath != null)
               return false;
       } else
       if(!filePath.equals(cachedresponse.filePath))
           return false;
       if(lastModified == null)
       {
           if(cachedresponse.lastModified != null)
               return false;
       } else
       if(!lastModified.equals(cachedresponse.lastModified))
           return false;
       if(md5 == null)
       {
           if(cachedresponse.md5 != null)
               return false;
       } else
       if(!md5.equals(cachedresponse.md5))
           return false;
       if(responseCode != cachedresponse.responseCode)
           return false;
       if(cached != cachedresponse.cached)
           return false;
       if(resultSourceUrl == null)
       {
           if(cachedresponse.resultSourceUrl != null)
               return false;
       } else
       if(!resultSourceUrl.equals(cachedresponse.resultSourceUrl))
           return false;
       return true;
   }

   public final boolean extractParFile(ServerBridge serverbridge)
   {
       ZipInputStream zipinputstream = null;
       try
       {
           LOG.debug("Inside processParFile");
           zipinputstream = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(body)));
           ZipEntry zipentry = null;
           // One 2048-byte buffer is reused for every entry.
           byte abyte0[] = new byte[2048];
           do
           {
               CachedResponse cachedresponse1 = new CachedResponse();
               // A continue in a do-while jumps to the loop condition, so a null entry ends the
               // loop while a directory just moves on to the next entry.
               if((zipentry = zipinputstream.getNextEntry()) == null || zipentry.isDirectory())
                   continue;
               String s = zipentry.getName();
               String s1 = serverbridge.getProxyAddress() + "/client/" + s;
               // URLs already held in the session are left as they are.
               if(!serverbridge.getSession().contains(s1))
               {
                   ByteArrayOutputStream bytearrayoutputstream = null;
                   BufferedInputStream bufferedinputstream = null;
                   try
                   {
                       bytearrayoutputstream = new ByteArrayOutputStream();
                       // read returns -1 at the end of the current entry, so this copies exactly
                       // one entry's bytes.
                       for(int i = 0; (i = zipinputstream.read(abyte0)) > 0;)
                           bytearrayoutputstream.write(abyte0, 0, i);

                       bufferedinputstream = new BufferedInputStream(new ByteArrayInputStream(bytearrayoutputstream.toByteArray()));
                       // Going through setBody gives the entry its own length, etag and MD5.
                       cachedresponse1.setBody(NetworkUtils.toByteArray(bufferedinputstream));
                       cachedresponse1.setResponseCode(200);
                       cachedresponse1.setResultSourceUrl(s1);
                       String s2 = null;
                       try
                       {
                           // Content type comes from the URL; a malformed URL or a null result
                           // leaves Content-Type unset.
                           s2 = UrlResolverFacade.resolveUrl(new URL(s1));
                       }
                       catch(MalformedURLException malformedurlexception) { }
                       if(s2 != null)
                           cachedresponse1.getHeaders().put("Content-Type", s2);
                       cachedresponse1.markCached(true);
                       LOG.info("Extracted {} from par file with cache path of {}, mime type of {}", new Object[] {
                           s, s1, s2
                       });
                   }
                   catch(Exception exception)
                   {
                       LOG.error("Error in processParFile : {}", exception.getMessage());
                       boolean flag = false;
                       try
                       {
                           if(zipinputstream != null)
                               zipinputstream.close();
                       }
                       catch(IOException ioexception) { }
                       // The outer finally still runs after this return and closes the zip stream
                       // again.
                       return flag;
                   }
                   finally
                   {
                       try
                       {
                           if(bytearrayoutputstream != null)
                               bytearrayoutputstream.close();
                       }
                       catch(IOException ioexception1) { }
                       try
                       {
                           if(bufferedinputstream != null)
                               bufferedinputstream.close();
                       }
                       catch(IOException ioexception2) { }
                   }
                   // a failed store is tried once more before giving up
                   if(!serverbridge.getSession().put(s1, cachedresponse1))
                   {
                       if(!serverbridge.getSession().put(s1, cachedresponse1))
                       {
                           // Both tries failed, so extraction stops here with false.
                           boolean flag1 = false;
                           try
                           {
                               if(zipinputstream != null)
                                   zipinputstream.close();
                           }
                           catch(IOException ioexception3) { }
                           return flag1;
                       }
                   }
                   continue;
               }
               LOG.debug("Par contains file we already have cached, skipping extraction of : {}", s1);
           } while(zipentry != null);
       }
       catch(Exception exception1)
       {
           LOG.error("Error in processParFile : {}", exception1.getMessage());
           boolean flag2 = false;
           try
           {
               if(zipinputstream != null)
                   zipinputstream.close();
           }
           catch(IOException ioexception4) { }
           return flag2;
       }
       finally
       {
           try
           {
               if(zipinputstream != null)
                   zipinputstream.close();
           }
           catch(IOException ioexception5) { }
       }
       return true;
   }

}
