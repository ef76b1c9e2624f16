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

/**
 * This is the disk caching mechanism which keeps things on the file system
 *
 */
public class DiskCache implements DiskCacheStore {

    /**
     * Entries are stored as Java-serialized files in cacheDir. The key-to-file map lives only in
     * memory and starts empty, so files written by an earlier instance are never found by get.
     */
    private static final Logger log = LoggerFactory.getLogger(DiskCache.class);

    /**
     * A set of locks to ensure thread safety
     */
    private HashMap lockMap;

    /**
     * The maximum cache size
     */
    private long maxSizeBytes;

    /**
     * The cache directory on the file system
     */
    private File cacheDir;

    /**
     * The random numbers that have been used in file names
     */
    private List usedFileNames;

    /**
     * Map to hold the list of keys and their associated paths on disk
     */
    private HashMap keyToPath;


    /**
     * Create the disk cache with the specifed maximum size
     *
     * @param cacheDir The directory
     * @param maxSizeMegaBytes The maximum size
     */
    public DiskCache(File cacheDir, Integer maxSizeMegaBytes) {
        // One ReentrantLock per key, created on first use and dropped by clear.
        this.lockMap = new HashMap();
        this.usedFileNames = new ArrayList();
        this.keyToPath = new HashMap();

        this.cacheDir = cacheDir;
        // The result of mkdirs is not checked. If the directory cannot be created, put fails later
        // and returns false.
        cacheDir.mkdirs();

        this.maxSizeBytes = maxSizeMegaBytes.intValue();
    }

    /**
     * Puts the object into the disk cache using the url as the key
     *
     * @param url The key to use when looking up the object
     * @param entry The object to cache
     * @return [true|false] False if there was an error, true otherwise
     */
    @Override
    public final boolean put(String url, CacheEntry entry) {
        boolean success = false;
        File diskFile = new File(cacheDir, nextFileName());
        // The entry must be Serializable. A NotSerializableException is caught below, and put
        // returns false.
        try (ObjectOutput objectOutput = new ObjectOutputStream(new FileOutputStream(diskFile))) {
            objectOutput.writeObject(entry);
            log.debug("Write File to disk with key {}", url);
            // The key is mapped only after the whole object has been written, so a failed write
            // never points the key at a partial file.
            success = recordPath(url, diskFile.getAbsolutePath());
        } catch (Exception ex) {
            log.error("Error while writing {} to cache, message : {}", url, ex.getMessage());
        }
        return success;
    }

    /**
     * Constructs the file name randomly ensuring that it doesn't conflict with any existing names
     *
     * @return The new file name
     */
    private String nextFileName() {
        Random rand = new Random();
        // Names are "TN8" followed by a number from 0 to 998,998. For example, 4021 gives
        // "TN84021". Numbers already handed out by this instance are retried, and clear does not
        // release them.
        int filePart = rand.nextInt(999999);
        while (true) {
            if (!this.usedFileNames.contains(filePart)) {
                break;
            }
            filePart = rand.nextInt(999999);
        }
        this.usedFileNames.add(filePart);
        return "TN8" + filePart;
    }

    /**
     * Associates the key with the location of the file on disk
     *
     * @param key The key
     * @param path The path to the associated file on disk
     * @return Always true
     */
    private synchronized boolean recordPath(String key, String path) {
        boolean result = true;
        // A second put for the same key points it at the new file. The earlier file stays in the
        // directory until clear.
        ReentrantLock lock = lockFor(key);
        lock.lock();
        try {
            this.keyToPath.put(key, path);
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Gets the object from disk using the url to lookup the object
     *
     * @param url The key used to lookup the object
     * @return CacheEntry The class representing the object
     */
    @Override
    public final CacheEntry get(String url) {
        log.debug("get File from Disk {}", url);
        CacheEntry entry = null;
        ObjectInput input = null;
        try {
            byte file[];
            // Null is returned when the key is unknown, the file is gone or the bytes do not
            // deserialize. These failures are logged only at debug level.
            if ((file = readFileBytes(url)) != null) {
                ByteArrayInputStream byteInput = new ByteArrayInputStream(file);
                input = new ObjectInputStream(byteInput);
                entry = (CacheEntry)input.readObject();
                // Only the returned copy is flagged; the file on disk is unchanged.
                entry.setFromCache(true);
            }
        } catch (Exception ex) {
            log.debug("Error while getting {} from cache, message : {}", url, ex.getMessage());
        } finally {
            try
            {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
            }
        }
        return entry;
    }

    /**
     * Reads the files bytes from a local file using the key to look up the location
     *
     * @param key The key to use to look up the local file
     * @return The file contents as a byte array
     */
    private byte[] readFileBytes(String key) {
        byte[] file = null;
        ByteArrayOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        String path = "";
        try {
            // Only the map lookup is done under the instance lock; the file itself is read outside
            // it.
            synchronized (this) {
                path = (String)this.keyToPath.get(key);
            }
            if (path != null) {
                fileInputStream = new FileInputStream(new File(path));
                outputStream = new ByteArrayOutputStream();
                copyStream(fileInputStream, outputStream);
                file = outputStream.toByteArray();
            }
        } catch (FileNotFoundException fnfe) {
            // A file removed from disk behind the cache's back ends here, and the method returns
            // null.
            log.error("File not found on local file system with key {} and file path {}, error : {}", new Object[] { key, path, fnfe.getMessage() });
        } catch (IOException ioe) {
            log.error("IO error when loading file with key {} and file path {}, error : {}", new Object[] { key, path, ioe.getMessage() });
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException ex) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
            }
        }
        return file;
    }

    /**
     * Copies the contents of an input stream to an output stream and closes the output stream
     *
     * @param input The input stream
     * @param output The output stream
     * @return The number of bytes copied
     */
    private static long copyStream(InputStream input, OutputStream output) throws IOException {
        long count;
        // Copies in 4096-byte chunks. The output stream is always closed, even on failure; the
        // input stream is left for the caller to close.
        byte buffer[] = new byte[4096];
        int size;
        count = 0;
        try {
            while (true) {
                if ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                    count += size;
                    continue;
                }
                break;
            }
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                output.close();
            } catch (IOException e) {
            }
        }
        return count;
    }

    /**
     * Checks if the disk cache contains the object
     *
     * @param url The key used to lookup the object
     * @return bool [true|false] True if the contents exist, false otherwise
     */
    @Override
    public synchronized final boolean containsKey(String url) {
        // This reflects only the in-memory map. The file may no longer exist, in which case get
        // still returns null.
        ReentrantLock fileLock = lockFor(url);
        fileLock.lock();
        try {
            return keyToPath.containsKey(url);
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * Clears out the contents of the file from the disk cache
     *
     * @return Always true
     */
    @Override
    public synchronized final boolean clear() {
        log.debug("Clear disk cache");
        if (this.cacheDir != null) {
            try {
                // An IOException while deleting files is logged only. The map and locks are
                // cleared anyway, so the method still returns true.
                FileUtils.cleanDirectory(this.cacheDir);
            } catch (IOException ex) {
                log.error("Unable to clear disk cache, error : {}", ex.getMessage());
            }
        }
        this.keyToPath.clear();
        this.lockMap.clear();
        return true;
    }

    /**
     * Load the lock instance by the URL and return it to be used elsewhere
     *
     * @param key The url of the item
     * @return The locking mechanism when adding or removing files from the cache
     */
    private ReentrantLock lockFor(String key) {
        // Locking lockMap ensures that two callers asking for the same key get the same lock
        // instance.
        synchronized (this.lockMap) {
            ReentrantLock lock = (ReentrantLock)this.lockMap.get(key);
            if (lock == null) {
                lock = new ReentrantLock();
                this.lockMap.put(key, lock);
            }
            return lock;
        }
    }

}
