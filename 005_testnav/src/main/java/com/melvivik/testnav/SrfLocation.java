/*
 * Reads, writes and deletes session recovery files inside one directory given at construction,
 * turning I/O failures into MessageException codes. readContent records the file's modification
 * time, and getLastModified exposes it so that copies in two locations can be compared after
 * reading both. validateLocation creates the directory if needed and round-trips a test file
 * through writeContent, readContent and deleteContent.
 */
package com.melvivik.testnav;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.slf4j.LoggerFactory;

/**
 * SrfLocation handles SRFs saved to local file system
 */
public class SrfLocation {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(SrfLocation.class);
    /**
     * Directory that every file name passed to the read, write and delete methods is resolved
     * against.
     */
    private String location;
    /**
     * Modification time of the file from the most recent readContent call, or -1 if that call
     * failed.
     */
    private long lastModified;

    /**
     * Constructor
     *
     * @param location
     */
    public SrfLocation(String location) {
        this.location = location;
    }

    /**
     * Returns the SRF location.
     *
     * @return
     */
    public final String getLocation() {
        return location;
    }

    /**
     * Saves the SRF file in local file system.
     *
     * @param input
     * @param file
     * @exception MessageException
     */
    public void writeContent(byte[] input, String file) {
        FileOutputStream fos = null;
        try {
            // Overwrites any existing file with that name. A missing or unwritable directory shows
            // up as FileNotFoundException and is reported with code "1005"; other write errors are
            // reported with "1001".
            File file1 = new File(this.location, file);
            fos = new FileOutputStream(file1);
            fos.write(input);
            fos.flush();
        } catch (FileNotFoundException fnfe) {
            logger.error("Invalid SRF path {} provided in writeContent : {}", file, fnfe.getMessage());
            throw new MessageException("1005", fnfe.getMessage());
        } catch (IOException ioe) {
            logger.error("SRF save failed : {}", ioe.getMessage());
            throw new MessageException("1001", ioe.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Loads the SRF file from the local file system
     *
     * @param file
     * @return byte array
     * @exception MessageException
     */
    public byte[] readContent(String file) throws MessageException {
        try {
            File srfFile = new File(location, file);
            FileInputStream fileInputStream = new FileInputStream(srfFile);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int n;

            // Taken before the bytes are read, in milliseconds since the epoch, so it describes
            // the file being returned.
            lastModified = srfFile.lastModified();
            while ((n = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, n);
            }
            byte[] readobj = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            fileInputStream.close();
            return readobj;
        } catch (FileNotFoundException fnfe) {
            // Each failure path resets the timestamp to -1, so getLastModified never reports a
            // stale value from an earlier successful read. A missing file maps to "1021" and
            // anything else to "1006".
            lastModified = -1;
            throw new MessageException("1021", "SRF Not Found");
        } catch (IOException ioe) {
            lastModified = -1;
            throw new MessageException("1006", ioe.getMessage());
        } catch (Throwable t) {
            lastModified = -1;
            throw new MessageException("1006", t.getMessage());
        }
    }

    /**
     * Removes the SRF file from local file system.
     *
     * @param file
     * @return boolean
     */
    public boolean deleteContent(String file) {
        File srfFile = new File(location, file);
        // A file that does not exist counts as deleted, so the result is false only when an
        // existing file could not be removed.
        boolean result = true;
        if (srfFile.exists()) {
            result = srfFile.delete();
        }
        return result;
    }

    /**
     * Return the lastModified time of the content
     *
     * @return
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Round trips a sample SRF to check the validity of location
     *
     * @exception MessageException
     */
    public void validateLocation() {
        boolean dirExists;
        try {
            // Try creating the directory
            File dir = new File(this.location);
            // A SecurityException from exists or mkdirs is treated like a failed mkdirs and ends
            // in code "1003".
            try {
                if (!dir.exists()) {
                    dirExists = dir.mkdirs();
                } else {
                    dirExists = true;
                }
            } catch (SecurityException sse) {
                logger.error("Error while validating SRF location : {}", sse.getMessage());
                dirExists = false;
            }
            if (!dirExists) {
                throw new MessageException("1003", "Unable to create SRF Directory");
            }
            // Try saving and load test content
            String date = "Test SRF Validity " + (new Date()).getTime();
            String randomSRFName = "HitTestSRF.SRF";
            writeContent(date.getBytes(), randomSRFName);
            String content = new String(readContent(randomSRFName));
            // A match removes the test file. A mismatch, or any write or read failure, is caught
            // below and rethrown as the same "1003" error.
            if (content.equals(date)) {
                deleteContent(randomSRFName);
            } else {
                throw new MessageException("1003", "Reading SRF failed");
            }
        } catch (MessageException e) {
            logger.error("Error while testing SRF location : {}", e.getMessage());
            throw new MessageException("1003", "Unable to create SRF Directory");
        }

    }
}
