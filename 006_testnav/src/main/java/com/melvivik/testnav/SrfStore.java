/*
 * Stores byte content as files under a local directory named by the location string, and reads,
 * deletes and validates them. With timeoutEnabled, each read, write and delete runs as a task on
 * the instance's cached thread pool and is given up after 30 seconds. Without it, the work runs on
 * the caller's thread. Reads record the file's modification time in lastModified for callers that
 * compare copies, and reset it to -1 on failure.
 */
package com.melvivik.testnav;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrfStore {

    private static final Logger log = LoggerFactory.getLogger(SrfStore.class);

    /**
     * Directory against which every relative path is resolved with new File(location, path).
     */
    private String location;
    /**
     * Milliseconds since the epoch from File.lastModified after a read, -1 after a failed read,
     * and 0 before the first read.
     */
    private long lastModified;
    private boolean timeoutEnabled = false;

    /**
     * Creates threads as needed for the timeout paths and reuses idle ones; each instance has its
     * own pool.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    public SrfStore(String location, boolean timeoutEnabled) {
        this.location = location;
        this.timeoutEnabled = timeoutEnabled;
    }

    public final String getLocation() {
        return location;
    }

    /**
     * With the timeout enabled, the write fails with code SAVING_FILE_FAILED when the task does
     * not finish within 30 seconds, throws, or returns false. Otherwise it writes through a
     * FileOutputStream, mapping a file that cannot be opened to 1005 and other I/O errors to 1001.
     */
    public void writeContent(byte[] buffer, String path) throws ErrorCodeException {
        if (timeoutEnabled) {
            long timeout = 30 * 1000;
            Boolean success = false;
            try {
                Callable < Boolean > task1 = () -> writeContentInterruptible(buffer, path);

                List < Callable < Boolean >> tasks = Arrays.asList(
                    task1
                );
                // invokeAll cancels a task that is still running at the deadline. get then throws
                // CancellationException, the generic catch handles it, and success stays false.
                List < Future < Boolean >> results = executor.invokeAll(tasks, timeout, TimeUnit.MILLISECONDS);
                if (results.size() == 1) {
                    success = results.get(0).get();
                }
            } catch (InterruptedException e) {
                log.error("Write timeout when saving SRF file : {}", e.getMessage());
            } catch (ExecutionException e) {
                log.error("Error during save processing when saving SRF file : {}", e.getMessage());
            } catch (Exception e) {
                log.error("Error when saving SRF file : {}", e.getMessage());
            }

            if (!success) {
                throw new ErrorCodeException("SAVING_FILE_FAILED", "SRF save failed");
            }
        } else {
            FileOutputStream fos = null;

            try {
                File file = new File(location, path);
                fos = new FileOutputStream(file);
                fos.write(buffer);
                fos.flush();
            } catch (FileNotFoundException e) {
                log.error("Invalid SRF path {} provided in writeContent : {}", path, e.getMessage());
                throw new ErrorCodeException("1005", e.getMessage());
            } catch (IOException e) {
                log.error("SRF save failed : {}", e.getMessage());
                throw new ErrorCodeException("1001", e.getMessage());
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    // no handling
                }
            }
        }
    }

    /**
     * Opens the file for writing, creating or truncating it, with SYNC so that content updates
     * reach the storage device synchronously. An interrupt from cancelling the task closes the
     * FileChannel and surfaces as an IOException, leaving success false.
     */
    final Boolean writeContentInterruptible(byte[] buffer, String path) {
        Boolean success = false;
        final Path p = Paths.get(new File(location, path).getPath());

        try {
            try (
                FileChannel fc = FileChannel.open(p, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.SYNC);) {

                ByteBuffer bb = ByteBuffer.wrap(buffer);

                fc.write(bb); // will be interrupted when the task times out
                success = true;
            }
        } catch (FileNotFoundException e) {
            log.error("Invalid SRF path {} provided in writeContentInterruptible : {}", path, e.getMessage());
        } catch (IOException e) {
            log.error("SRF save failed : {}", e.getMessage());
        }

        return success;
    }

    /**
     * Both paths throw 1021 when the file is absent and 1006 for other read failures.
     */
    public byte[] readContent(String path) throws ErrorCodeException {
        if (timeoutEnabled) {
            return readWithTimeout(path, 30 * 1000);
        } else {
            return readFile(path);
        }
    }

    private byte[] readFile(String path) throws ErrorCodeException {
        File file;
        try {
            file = new File(location, path);
            FileInputStream in = new FileInputStream(file);
            byte[] buffer;
            int read;
            buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The time is taken after the file opened and before reading, so a later read failure
            // still resets it to -1 in the catch blocks.
            lastModified = file.lastModified();

            while ((read = in.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            byte[] buf = baos.toByteArray();
            baos.close();
            in.close();

            return buf;
        } catch (FileNotFoundException e) {
            lastModified = -1;
            throw new ErrorCodeException("1021", "SRF Not Found");
        } catch (IOException e) {
            lastModified = -1;
            throw new ErrorCodeException("1006", e.getMessage());
        } catch (Throwable e) {
            lastModified = -1;
            throw new ErrorCodeException("1006", e.getMessage());
        }
    }

    /**
     * Checks that the file exists first, so a missing file is reported as 1021 rather than as a
     * general read failure. It then reads the whole file on the pool and waits up to timeout
     * milliseconds.
     */
    private byte[] readWithTimeout(String path, long timeout) throws ErrorCodeException {
        File file = new File(location, path);
        if (!file.exists()) {
            lastModified = -1;

            throw new ErrorCodeException("1021", "SRF Not Found");
        } else {
            lastModified = file.lastModified();
        }

        byte[] buffer = null;

        try {
            Callable < byte[] > task1 = () -> readContentInterruptible(path);

            List < Callable < byte[] >> tasks = Arrays.asList(
                task1
            );
            List < Future < byte[] >> results = executor.invokeAll(tasks, timeout, TimeUnit.MILLISECONDS);
            if (results.size() == 1) {
                buffer = results.get(0).get();
            }

        } catch (InterruptedException e) {
            lastModified = -1;
            log.error("Read timeout when reading SRF file : {}", e.getMessage());
        } catch (ExecutionException e) {
            lastModified = -1;
            log.error("Error during read processing when reading SRF file : {}", e.getMessage());
        } catch (Exception e) {
            lastModified = -1;
            log.error("Error when reading SRF file : {}", e.getMessage());
        }

        // A cancelled or failed task, or a failed read, leaves buffer null, which becomes 1006.
        if (buffer == null) {
            lastModified = -1;
            throw new ErrorCodeException("1006", "SRF read failed");
        } else {
            return buffer;
        }
    }

    /**
     * Reads the entire file into one array. Any I/O failure leaves the result null, which
     * readWithTimeout reports as 1006.
     */
    private byte[] readContentInterruptible(String path) {
        byte[] bytes = null;
        Path p;

        try {
            p = Paths.get(new File(location, path).getPath());

            bytes = java.nio.file.Files.readAllBytes(p); // will be interrupted when the task times out
        } catch (FileNotFoundException e) {
            log.error("Invalid SRF path {} provided in writeContentInterruptible : {}", path, e.getMessage());
        } catch (IOException e) {
            // if interrupted or other exception, the result stays null
            log.error("SRF save failed : {}", e.getMessage());
        }

        return bytes;

    }

    /**
     * Without the timeout, a file that does not exist counts as deleted; otherwise the result is
     * that of File.delete. With the timeout, deleteWithTimeout supplies the result.
     */
    public boolean deleteContent(String path) throws ErrorCodeException {
        if (timeoutEnabled) {
            return deleteWithTimeout(path, 30 * 1000);
        } else {
            File file;
            file = new File(location, path);
            if (file.exists()) {
                return file.delete();
            }

            return true; // if delete called when already deleted, still return true
        }
    }

    /**
     * Returns false when the task is cancelled at the deadline or throws; otherwise it returns the
     * task's own result.
     */
    private boolean deleteWithTimeout(String path, long timeout) {
        Boolean success = false;
        try {
            Callable < Boolean > task1 = () -> deleteContentInterruptible(path);

            List < Callable < Boolean >> tasks = Arrays.asList(
                task1
            );
            List < Future < Boolean >> results = executor.invokeAll(tasks, timeout, TimeUnit.MILLISECONDS);
            if (results.size() == 1) {
                success = results.get(0).get();
            }
        } catch (InterruptedException e) {
            log.error("Delete timeout when deleting SRF file : {}", e.getMessage());
        } catch (ExecutionException e) {
            log.error("Error during delete processing when delting SRF file : {}", e.getMessage());
        } catch (Exception e) {
            log.error("Error when deleting SRF file : {}", e.getMessage());
        }
        return success;
    }

    public final boolean deleteContentInterruptible(String path) {
        try {
            final Path p = Paths.get(new File(location, path).getPath());
            // A missing file makes Files.delete throw NoSuchFileException, an IOException that is
            // logged below.
            java.nio.file.Files.delete(p);
            return true;
        } catch (FileNotFoundException e) {
            log.error("Invalid SRF path {} provided in deleteContentInterruptible : {}", path, e.getMessage());
        } catch (IOException e) {
            // failures are only logged, the result is still true
            log.error("SRF delete failed : {}", e.getMessage());
        }
        return true;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Creates the directory if it is missing, then writes a file with a random UUID name and a
     * time-stamped text, reads it back, and deletes it only when the text matches. A failed
     * mkdirs, a mismatch or any store error ends as code 1003 with the message Unable to create
     * SRF Directory, whatever the cause.
     */
    public void validateLocation() throws ErrorCodeException {

        try {
            java.io.File file = new java.io.File(location);
            boolean success = true;

            try {
                if (!file.exists()) {
                    success = file.mkdirs();
                }
            } catch (SecurityException e) {
                log.error("Error while validating SRF location : {}", e.getMessage());
                success = false;
            }

            if (success) {
                String content = "Test SRF Validity " + new java.util.Date().getTime();
                String name = UUID.randomUUID() + ".SRF";
                writeContent(content.getBytes(), name);

                byte[] buffer = readContent(name);
                String inputContent = new String(buffer);
                if (!inputContent.equals(content)) {
                    throw new ErrorCodeException("1003", "Reading SRF failed");
                }
                deleteContent(name);

            } else {
                throw new ErrorCodeException("1003", "Unable to create SRF Directory");
            }
        } catch (ErrorCodeException e) {
            log.error("Error while testing SRF location : {}", e.getMessage());
            throw new ErrorCodeException("1003", "Unable to create SRF Directory");
        }
    }

}
