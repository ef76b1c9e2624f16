/*
 * Persists each CachedResource as a Java-serialized file in cacheDir, and keeps in memory only
 * which key maps to which file path. put writes the file under a random unused name and then
 * records the path; get looks the path up, reads the whole file into memory and deserializes it.
 * recordFile and contains take a per-key ReentrantLock from lockFor inside the object monitor.
 * clear deletes the directory's contents and forgets every mapping and lock.
 */
package com.melvivik.testnav;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskCacheStore implements CacheStore {

	private File cacheDir;

    /**
     * Every random id handed out so far; clear does not empty it, so file names stay distinct for
     * the store's lifetime.
     */
    private List usedIds = new ArrayList();
    /**
     * Maps each key to an absolute file path; a later put for the same key replaces the path.
     */
    private HashMap keyToPath = new HashMap();
    /**
     * Per-key locks, created lazily by lockFor and guarded by this map's own monitor.
     */
    private HashMap locks = new HashMap();

	private static final Logger log = LoggerFactory
			.getLogger(DiskCacheStore.class);

    public DiskCacheStore(File directory, Integer cacheSize) {
        this.cacheDir=directory;
        // Creates the directory and any missing parents so put can write into it.
        cacheDir.mkdirs();
        cacheSize.intValue();
    }

    @Override
    public final boolean put(String key, CachedResource value) {

    	boolean success=false;

    		Random rand = new Random();
            // Ids fall in 0 to 999998; the loop redraws until it finds one not yet used, giving
            // file names of TN8 followed by the number.
            int id = rand.nextInt(999999);
            //see if we have previously assigned the id
            while (usedIds.contains(id)) {
                id = rand.nextInt(999999);
            }
            usedIds.add(id);

            File file = new File(cacheDir, "TN8" + id);

        	try (ObjectOutput out = new ObjectOutputStream(
                new FileOutputStream(file))) {
        		out.writeObject(value);
        		log.debug("Write File to disk with key {}", key);
        		// The path is recorded only after writeObject succeeds, so a failed write leaves
        		// any earlier mapping for the key unchanged and put returns false.
        		success = recordFile(key, file.getAbsolutePath());
            } catch (Exception e) {
                log.error("Error while writing {} to cache, message : {}", key, e.getMessage());
            }
        
        return success;
    	
    }

    private synchronized boolean recordFile(String key, String absolutePath) {

    	boolean success = false;

    	ReentrantLock lock = lockFor(key);
        lock.lock();
        try {
            keyToPath.put(key,absolutePath);            
            success = true;
        } finally {
            lock.unlock();
        }


    	return success;
    }

    @Override
    public final CachedResource get(String key ) {
        log.debug("get File from Disk {}", key);
        ObjectInput in = null;
        CachedResource response = null;

        try {
            // Null bytes mean the key is unknown or the file could not be read; either way get
            // returns null.
            byte[] bytes = readFileBytes(key);
            if (bytes != null) {
                in = new ObjectInputStream(new ByteArrayInputStream(bytes));
                response = (CachedResource) in.readObject();
                response.markExtracted(true);
            }
        } catch (Exception e) {
            log.debug("Error while getting {} from cache, message : {}", key, e.getMessage());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) { }
        }

        return response;
    }

    private byte[] readFileBytes(String key) {

	   byte[] content = null;

       ByteArrayOutputStream out = null;
       String path ="";
       FileInputStream inputStream = null;

       try {
           // Only the lookup holds the monitor; the file read runs outside it, so other threads
           // are not held up during disk I/O.
           synchronized (this) {
               path = (String) keyToPath.get(key);
           }

           if(path!=null){
               inputStream= new FileInputStream(new File(path));
               out = new ByteArrayOutputStream();
               copyStream(inputStream, out);
               content = out.toByteArray();
           }

           
       } catch (FileNotFoundException e) {            
	          log.error("File not found on local file system with key {} and file path {}, error : {}"
	        		  ,key, path,e.getMessage());            	            
       } catch (IOException e) {
               log.error("IO error when loading file with key {} and file path {}, error : {}"
                       ,key, path,e.getMessage());
       }
       finally {
           try{
               if(inputStream!=null)
                  inputStream.close();
           }
           catch (IOException e){

           }

           try{
               if(out!=null)
                  out.close();
           }
           catch (IOException e){

           }

       }

       return content;
	    
	}
	
    /**
     * Copies input to output in 4096-byte chunks until end of stream, closes output in every case
     * and returns the byte count; the caller still closes input.
     */
    private static long copyStream( InputStream input, OutputStream output ) throws IOException
    {
       
	    	byte[] buffer = new byte[4096];
	        long count = 0 ;
	        int n = 0;
	
	        try {
	            while ((n = input.read(buffer)) != -1)
	            {
	                output.write(buffer, 0, n);
	                count += n;
	            }
	        } 	        
	        catch (IOException e)
	        {
	        	throw e;
	        }
	        finally
	        {
	        	try
	        	{
	        		output.close();	        	
	        	}
	        	catch (IOException e)
	        	{
	        	}
	        }
	
	        return count;
    }

    @Override
    public final synchronized boolean contains(String key) {

    	ReentrantLock lock = lockFor(key);

        lock.lock();
        boolean foundEntry= false;
        try
        {
            foundEntry= keyToPath.containsKey(key);
        }
        finally {
            lock.unlock();
        }

        return foundEntry;
    }

    @Override
    public final synchronized boolean clear() {
        log.debug("Clear disk cache");
    	
        if(cacheDir != null) {
            try {
                // Deletes files and subdirectories but keeps cacheDir itself; a failure is logged
                // and the mappings are still dropped, so the method returns true either way.
                FileUtils.cleanDirectory(cacheDir);
            } catch (IOException e) {
                log.error("Unable to clear disk cache, error : {}", e.getMessage());
            }
        }
   	
    	keyToPath.clear();
    	locks.clear();
    	return true;
    }

    /**
     * Returns the same lock object for a key until clear discards the map.
     */
    private ReentrantLock lockFor(String key) {
        synchronized (locks) {
            ReentrantLock lock = (ReentrantLock) locks.get(key);
            if (lock == null) {
                lock = new ReentrantLock();
                locks.put(key, lock);
            }
            return lock;
        }
    }

}
