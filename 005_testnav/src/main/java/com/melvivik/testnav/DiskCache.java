/*
 * Persists each CachedResource by Java-serializing it into its own file in a given directory, and
 * keeps an in-memory map from key to that file's absolute path. put writes the file first and
 * records the path only after the write succeeds. get looks up the path, reads the whole file into
 * memory and deserializes a fresh object. recordPath and contains take a per-key ReentrantLock
 * inside this object's monitor, while readFileBytes looks up the path under the monitor alone.
 * clear empties the directory and both maps.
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

/**
 * DiskCache class.
 */
public class DiskCache implements CacheStore {
    private static final Logger logger = LoggerFactory.getLogger(DiskCache.class);
    /**
     * Key to absolute file path; an entry is added only after writeObject for that key returned
     * without error.
     */
    private HashMap filePaths;
    /**
     * One lazily created ReentrantLock per key, handed out by lockFor and dropped by clear.
     */
    private HashMap locks;
    /**
     * Ids already used in file names, growing by one per put; clear does not reset it, so names
     * stay distinct for the life of this object.
     */
    private List usedIds;

    private File directory;

    /**
     * Create a disk cache.
     *
     * @param directory directory to create the file
     * @param size      not used
     */
    public DiskCache(final File directory, final Integer size) {
        this.filePaths = new HashMap();
        this.locks = new HashMap();
        this.usedIds = new ArrayList();
        this.directory = directory;
        // mkdirs also creates missing parent directories; its result is not checked, so an
        // unusable directory first shows up as a put that returns false.
        directory.mkdirs();
        size.intValue();
    }


    /**
     * Put response item in the cache.
     *
     * @param key      key
     * @param response response
     */
    @Override
    public final boolean put(final String key, final CachedResource response) {
        boolean result;
        File file = null;
        result = false;

        // Every put gets a new file, even for a key already cached; the key's earlier file stays
        // in the directory, unreferenced, until clear empties it.
        String name = nextFileName();

        file = new File(directory, name);

        // try-with-resources closes the streams after recordPath has run; any failure, including
        // an object that cannot be serialized, is logged and leaves result false and the map
        // unchanged.
        try (ObjectOutput out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(response);
            logger.debug("Write File to disk with key {}", key);
            result = recordPath(key, file.getAbsolutePath());
        } catch (Exception e) {
            logger.error("Error while writing {} to cache, message : {}", key, e.getMessage());
        }
        return result;
    }

    /**
     * Draws ids in 0 to 999998 until one not in usedIds turns up, and builds the name from the TN8
     * prefix and that id, e.g. id 4521 gives TN84521; the contains check scans the whole list, so
     * each call costs time proportional to the number of earlier puts.
     */
    private String nextFileName() {
        String name;
        Random r;
        int id;
        r = new Random();
        id = r.nextInt(999999);
        while (usedIds.contains(id)) {
            id = r.nextInt(999999);
        }
        usedIds.add(id);
        name = "TN8" + id;
        return name;
    }

    /**
     * Synchronized on this and also holding the key's lock, so the map write cannot interleave
     * with contains or with the path lookup in readFileBytes; it always returns true.
     */
    private synchronized boolean recordPath(final String key, final String path) {
        ReentrantLock lock = lockFor(key);
        lock.lock();
        try {
            filePaths.put(key, path);
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Get a response.
     *
     * @param key key
     * @return CachedResource
     */
    @Override
    public final CachedResource get(final String key) {
        logger.debug("get File from Disk {}", key);
        CachedResource result = null;
        ObjectInput in = null;

        try {
            // Null when the key has no recorded path or its file cannot be read; get then returns
            // null without deserializing.
            byte[] bytes = readFileBytes(key);
            if (bytes != null) {
                ByteArrayInputStream input = new ByteArrayInputStream(bytes);
                in = new ObjectInputStream(input);
                // Each call deserializes a new object, so changes made to the returned resource do
                // not alter the stored file.
                result = (CachedResource) in.readObject();
                // Every object get returns has markExtracted(true) set; read or deserialization
                // errors are logged only at debug level and yield null.
                result.markExtracted(true);
            }
        } catch (Exception e) {
            logger.debug("Error while getting {} from cache, message : {}", key, e.getMessage());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        return result;
    }

    private byte[] readFileBytes(String key) {
        byte[] bytes = null;
        String filePath = "";
        FileInputStream input = null;
        ByteArrayOutputStream output = null;

        try {
            synchronized (this) {
                // Only the map lookup holds the monitor; the file read below runs outside it, so
                // slow disk I/O does not hold up put or contains.
                filePath = (String) filePaths.get(key);
            }
            if (filePath != null) {
                input = new FileInputStream(new File(filePath));
                output = new ByteArrayOutputStream();
                // copyStream closes output itself; closing a ByteArrayOutputStream has no effect,
                // so toByteArray still returns the copied bytes.
                copyStream(input, output);
                bytes = output.toByteArray();
            }
        } catch (FileNotFoundException e) {
            // A recorded path whose file no longer exists ends up here; the error is logged and
            // null is returned.
            logger.error("File not found on local file system with key {} and file path {}, error : {}", key, filePath, e.getMessage());
        } catch (IOException e) {
            logger.error("IO error when loading file with key {} and file path {}, error : {}", key, filePath, e.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {

            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {

            }
        }

        return bytes;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and returns the byte count, e.g. a
     * 10000-byte file typically takes reads of 4096, 4096 and 1808 bytes. The output stream is
     * closed in finally whether or not the copy failed, and an IOException is rethrown to the
     * caller.
     */
    private static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        long bytesTransferred = 0;
        try {
            final byte[] buffer = new byte[4096];
            int read;

            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                bytesTransferred += read;
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            try {
                outputStream.close();
            } catch (IOException ioe) {

            }
        }
        return bytesTransferred;
    }

    /**
     * Return whether a response is associated with a key.
     *
     * @param key key
     * @return whether the key exists in the cache
     */
    @Override
    public final synchronized boolean contains(String key) {
        // Reports only whether a path was recorded, not whether the file still exists or can be
        // read.
        ReentrantLock lock = lockFor(key);
        lock.lock();
        try {
            return filePaths.containsKey(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * clear the cache.
     *
     * @return whether the clear was done successfully.
     */
    @Override
    public final synchronized boolean clear() {
        logger.debug("Clear disk cache");
        if (directory != null) {
            try {
                // cleanDirectory deletes the directory's contents but keeps the directory itself,
                // so later puts can write without recreating it; a failure here is only logged.
                FileUtils.cleanDirectory(directory);
            } catch (IOException ex) {
                logger.error("Unable to clear disk cache, error : {}", ex.getMessage());
            }
        }
        // Both maps are cleared even when deleting the files failed, and clear always returns
        // true.
        this.filePaths.clear();
        this.locks.clear();
        return true;
    }

    /**
     * Synchronizes on the locks map itself, so two callers asking for the same new key share one
     * lock instead of each creating their own.
     */
    private ReentrantLock lockFor(String key) {
        ReentrantLock lock;
        synchronized (this.locks) {
            lock = (ReentrantLock) this.locks.get(key);
            if (lock == null) {
                lock = new ReentrantLock();
                this.locks.put(key, lock);
            }
        }
        return lock;
    }
}
