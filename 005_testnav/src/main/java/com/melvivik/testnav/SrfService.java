/*
 * Keeps session recovery files in up to two SrfLocation directories, a primary and an alternate,
 * which are set through the setters. Storing encrypts the UTF-8 contents with the given Cryptor
 * and writes them to each configured location on its own, and it succeeds if at least one write
 * works. Loading reads and decrypts from both locations and prefers the copy with the later
 * getLastModified value, which readContent records. Deleting removes the file from both locations.
 */
package com.melvivik.testnav;

import java.io.UnsupportedEncodingException;

import org.slf4j.LoggerFactory;

public class SrfService {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(SrfService.class);

    /**
     * Either location may be null, and each method skips a null location instead of failing.
     */
    private SrfLocation primary, alternate;

    public final SrfLocation getPrimary() {
        return primary;
    }

    public final void setPrimary(SrfLocation primary) {
        this.primary = primary;
    }

    public final SrfLocation getAlternate() {
        return alternate;
    }

    public final void setAlternate(SrfLocation alternate) {
        this.alternate = alternate;
    }

    /**
     * Stores the state information in SRF (Session Recovery Files).
     *
     * @param file SRF file name
     * @param sse security config
     * @param contents JSON state data
     * @return True if SRF saved successfully otherwise false
     */
    public final synchronized boolean storeInSRF(String file, String sse, String contents, Cryptor cryptor) {

        byte[] encodedContent;
        byte[] content;
        boolean saved = false;
        logger.info("TN8SRFService.storeInSRF file={}", file);
        try {
            // A primary failure is only logged, so the alternate write is still attempted and can
            // still make the call succeed.
            if (this.primary != null) {
                logger.info("Writing to primary SRF location");
                // Now save in primary location
                try {
                    content = contents.getBytes("UTF-8");
                    encodedContent = cryptor.encrypt(content, sse);
                    this.primary.writeContent(encodedContent, file);
                    saved = true;
                    logger.info("SRF saved in primary location");

                } catch (UnsupportedEncodingException ex) {
                    throw new MessageException(ex.getMessage(), ex.getMessage());
                }
            }
        } catch (MessageException primaryE) {
            saved = false;
            logger.warn("Unable to write to primary SRF location : {}", primaryE.getMessage());
        }

        try {
            if (this.alternate != null) {
                logger.info("Writing to alternate SRF location");
                // Now save in alternate location
                try {
                    content = contents.getBytes("UTF-8");
                    encodedContent = cryptor.encrypt(content, sse);
                    this.alternate.writeContent(encodedContent, file);
                    logger.debug("SRF saved in alternate location");
                    saved = true;
                } catch (UnsupportedEncodingException ex) {
                    throw new MessageException(ex.getMessage(), ex.getMessage());
                }
            }
        } catch (MessageException altE) {
            logger.warn("Unable to write to alternate SRF location : {}", altE.getMessage());
        }
        // Reached with saved false when neither location is set or both writes failed. The method
        // throws in that case and never returns false.
        if (!saved) {
            throw new MessageException("1001", "SRF file write failed for both primary and alternate location.");
        }
        return true;
    }

    /**
     * Deletes a file from all the storage locations.
     *
     * @param file1 file to delete
     */
    public final boolean deleteFromAll(String file1) {
        // The alternate is cleared first, then the primary. The result is true whatever
        // deleteContent reports.
        try {
            if (this.alternate != null) {
                this.alternate.deleteContent(file1);
            }
        } catch (MessageException e) {
            logger.error("Error deleting from alternate SRF location : {}", e.getMessage());
        }
        try {
            if (this.primary != null) {
                this.primary.deleteContent(file1);
            }
        } catch (MessageException e) {
            logger.error("Error deleting from primary SRF location : {}", e.getMessage());
        }
        return true;
    }

    /**
     * Loads the state information from SRF (Session Recovery Files).
     *
     * @param file SRF file name
     * @param sse security config
     * @param cryptor
     * @return JSON state data
     */
    public final String loadFromSRF(String file, String sse, Cryptor cryptor) {

        MessageException errCheck = null;

        byte[] encodedContent = null;
        boolean primarySaved = true;

        // A null result from decrypt is treated as corruption with code "1006" and is recorded in
        // errCheck like a read failure.
        try {
            if (this.primary != null) {
                encodedContent = this.primary.readContent(file);
                encodedContent = cryptor.decrypt(encodedContent, sse);
                if (encodedContent == null) {
                    throw new MessageException("1006", "SRF corrupted");
                }
            }
        } catch (MessageException primaryE) {
            errCheck = primaryE;
            logger.error("Error while loading SRF file from primary : {}", primaryE.getMessage());
        }
        try {
            // Now load from alternate location
            if (this.alternate != null) {
                byte[] encodedContentAlt = this.alternate.readContent(file);
                encodedContentAlt = cryptor.decrypt(encodedContentAlt, sse);
                if (encodedContentAlt == null) {
                    throw new MessageException("1006", "SRF corrupted");
                }

                // When both copies were read, the newer one wins and a tie goes to the alternate.
                // For example, primary 1000 and alternate 1000 picks the alternate, while primary
                // 2000 and alternate 1000 keeps the primary. If the primary failed or is not set,
                // the alternate is used without comparing times.
                if (errCheck == null && this.primary != null) {
                    long primaryModified = this.primary.getLastModified();
                    long alternateModified = this.alternate.getLastModified();

                    if (primaryModified <= alternateModified) {
                        encodedContent = encodedContentAlt;
                        primarySaved = false;
                    }
                } else {
                    encodedContent = encodedContentAlt;
                    primarySaved = false;
                }
            } else {
                // With no alternate, a primary failure whose detail is "1006" returns that
                // exception's message in place of content.
                if (errCheck != null && errCheck.getDetail().equals("1006")) {
                    return errCheck.getMessage();
                }
            }
        } catch (MessageException altE) {
            logger.error("Error while loading SRF file from alternate : {}", altE.getMessage());
            // If the primary also failed, a "1006" detail from either location returns the
            // alternate's message; otherwise "1021" is thrown. If the primary had succeeded, its
            // content is kept.
            if (errCheck != null) {
                if (errCheck.getDetail().equals("1006") || altE.getDetail().equals("1006")) {
                    return altE.getMessage();
                } else {
                    throw new MessageException("1021", "SRF Not Found");
                }
            }
        }
        try {
            // Stays null, for example when neither location is set, so the caller gets null rather
            // than an exception.
            if (encodedContent != null) {
                String content = new String(encodedContent, "UTF-8");
                // primarySaved only chooses the wording of this log line.
                logger.info("Loading state from {} SRF file", primarySaved ? "primary" : "alternate");
                return content;
            } else {
                return null;
            }
        } catch (UnsupportedEncodingException ex) {
            // An encoding failure returns the text "1006" in place of content.
            return "1006";
        }
    }

}
