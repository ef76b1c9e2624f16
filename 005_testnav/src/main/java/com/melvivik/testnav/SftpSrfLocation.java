package com.melvivik.testnav;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import org.slf4j.LoggerFactory;

/**
 * Handles SRF file storage at SFTP location
 *
 */
public class SftpSrfLocation extends SrfLocation {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(SftpSrfLocation.class);
    private String username;
    private String password;
    private String host;
    private String homeDirectory;
    private int port = 22; // Default port
    /**
     * Remote modification time in seconds, taken from lstat in readContent. It is 0 until a read
     * happens and -1 after a read fails with a caught exception.
     */
    private int lastModTime = 0;
    /**
     * Set by connect and openChannel and reset to null by disconnect, so they belong to whichever
     * operation is running.
     */
    private Session session = null;
    private ChannelSftp channel = null;

    /**
     * Constructor
     *
     * @param location SFTP location URI
     */
    public SftpSrfLocation(String location) {
        super(location);
    }

    /**
     * Result of parsing the SFTP location
     */
    public final class Result {

        /**
         * success stays false unless every parse step completes. message is set on each failure
         * path and stays null on success.
         */
        public boolean success = false;
        public String message = null;
    }

    /**
     * parses the SFTP location and extracts details like port, host, username,
     * password, homedirectory
     *
     * @return the parse result
     */
    public final Result parseLocation() {
        Result result = new Result();
        // These locals shadow the fields, so nothing is stored on the instance unless the whole
        // parse succeeds; they also feed the debug log at the end.
        String host = null;
        String homeDirectory = "/";
        int port = 22;
        try {
            String location;
            if ((location = this.getLocation()) == null || location.isEmpty() || !location.toLowerCase().startsWith("sftp://")) {
                result.success = false;
                result.message = "Invalid location set";
                logger.error(result.message);
                return result;
            }

            // '@@' stands for an '@' inside the user info; encode it so the URI can be parsed
            String encodedLocation = location.replaceAll("@@", "%40");
            // try parsing the URI to get individual attributes
            URI uri = new URI(encodedLocation);
            String encodedUserInfo;
            // getRawUserInfo leaves %40 undecoded, so this turns only those escapes back into '@'.
            // A URI with no user info returns null here, which ends in the generic Exception
            // branch.
            String userInfo = (encodedUserInfo = uri.getRawUserInfo()).replaceAll("%40", "@");

            String username;
            String password;
            // The split is at the first colon, so a password may contain colons: user:pa:ss gives
            // username user and password pa:ss.
            int posColon = userInfo.indexOf(":");
            // A password must follow the colon
            if ((posColon == -1) || (posColon + 1 == userInfo.length())) {
                logger.error("SFTP password not provided");
                result.success = false;
                result.message = "SFTP password not provided";
                return result;
            }
            username = userInfo.substring(0, posColon);
            password = userInfo.substring(posColon + 1);

            host = uri.getHost();

            // getPort gives -1 when the URI has no explicit port.
            port = uri.getPort();
            if (port == -1) {
                port = 22;
            }

            homeDirectory = uri.getPath();
            // A single leading "/" makes the path relative to the login directory
            if (homeDirectory.startsWith("/")) {
                if (homeDirectory.startsWith("//")) {
                    // leave a single slash for the complete path
                    homeDirectory = homeDirectory.replaceFirst("//", "/");
                } else {
                    // now strip the single / from home directory
                    homeDirectory = homeDirectory.replaceFirst("/", "");
                }
            }
            this.username = username;
            this.password = password;
            this.host = host;
            this.port = port;
            this.homeDirectory = homeDirectory;
            result.success = true;
        } catch (URISyntaxException e) {
            result.message = "Syntax exception when parsing SFTP address";
            logger.error(result.message, e);
        } catch (Exception ex) {
            result.message = "Exception when parsing SFTP address";
            logger.error(result.message, ex);
        }
        // The debug line leaves out the username and password.
        if (result.success) {
            logger.debug(new StringBuilder("Parsed SFTP location - host : ").append(host).append(", port : ").append(port).
                    append(", homeDirectory : ").append(homeDirectory).toString());
        }
        return result;
    }

    /**
     * Save the SRF file to SFTP
     *
     * @param input
     * @param file
     * @exception MessageException
     */
    @Override
    public final void writeContent(byte[] input, String file) {
        // This local shadows the field; openChannel sets both to the same object, and disconnect
        // closes it through the field.
        ChannelSftp channel = null;
        InputStream in = null;
        try {
            JSch jsch = new JSch();
            connect(jsch);
            channel = openChannel();
            // Now save the SRF in SFTP
            in = new ByteArrayInputStream(input);
            // OVERWRITE replaces any existing file of that name. The name is resolved against the
            // directory openChannel changed into.
            channel.put(in, file, ChannelSftp.OVERWRITE);

        } catch (JSchException e) {
            logger.error("JSchException error saving SRF to SFTP : {}", e.getMessage());
            // Every failure becomes a MessageException with code 1001 that carries only the
            // cause's message.
            throw new MessageException("1001", e.getMessage());
        } catch (SftpException e) {
            logger.error("SftpException error saving SRF to SFTP : {}", e.getMessage());
            throw new MessageException("1001", e.getMessage());
        } catch (Exception e) {
            logger.error("Exception in writeContent in TestNavSFTPSRF : {}", e.getMessage());
            throw new MessageException("1001", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ioe) {
                }
            }
            // This runs even when connect threw early, since disconnect checks each field for
            // null.
            try {
                disconnect();
            } catch (JSchException ex) {
                logger.warn("Error closing SFTP session");
            }

        }
    }

    /**
     * Load the SRF file from SFTP
     *
     * @param file
     * @return byte array
     * @exception MessageException
     */
    @Override
    public final byte[] readContent(String file) {
        ChannelSftp channel;
        byte[] retBuffer = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            JSch jsch = new JSch();
            connect(jsch);
            // Open channel
            channel = openChannel();
            // lstat runs before get so the time is recorded, and a missing file fails here with
            // SftpException before any download.
            SftpATTRS attrs = channel.lstat(file);
            lastModTime = attrs.getMTime();

            in = channel.get(file);
            // The stream is copied in 4096-byte chunks until read returns -1, so the whole file
            // ends up in memory.
            byte[] buffer = new byte[4096];
            out = new ByteArrayOutputStream();
            int nRead;

            while ((nRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, nRead);
            }
            retBuffer = out.toByteArray();
        } catch (JSchException e) {
            // With -1 stored, getLastModified returns -1000.
            lastModTime = -1;
            logger.error("JSchException error reading SRF from SFTP : {}", e.getMessage());
            // Only these three exception types are caught. Other runtime exceptions pass through
            // unchanged and leave lastModTime as it was.
            throw new MessageException("1021", e.getMessage());
        } catch (SftpException e) {
            lastModTime = -1;
            logger.error("SftpException error reading SRF from SFTP : {}", e.getMessage());
            throw new MessageException("1021", e.getMessage());
        } catch (IOException e) {
            lastModTime = -1;
            logger.error("IO error loading SRF from SFTP : {}", e.getMessage());
            throw new MessageException("1021", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            try {
                disconnect();
            } catch (JSchException ex) {
                logger.warn("Error closing SFTP session");
            }
        }
        return retBuffer;
    }

    /**
     * Remove the SRF file from SFTP.
     *
     * @param file
     * @return boolean
     */
    @Override
    public final boolean deleteContent(String file) {
        // Failure is reported by returning false, not by throwing. For example, rm on a file that
        // doesn't exist throws SftpException, so the method returns false.
        ChannelSftp channel;
        try {
            JSch jsch = new JSch();
            connect(jsch);
            channel = openChannel();
            channel.rm(file);
        } catch (JSchException e) {
            logger.error("JSchException error deleting SRF from SFTP : {}", e.getMessage());
            return false;
        } catch (SftpException e) {
            logger.error("SftpException error deleting SRF from SFTP : {}", e.getMessage());
            return false;
        } finally {
            try {
                disconnect();
            } catch (JSchException e) {
                logger.warn("Error closing SFTP session");
            }
        }
        return true;
    }

    /**
     * Round trips a sample SRF to check the validity of the SFTP location
     *
     * @exception MessageException
     */
    @Override
    public final void validateLocation() {
        boolean valid = false;

        // Try saving and load test content
        valid = checkRoundTrip();

        // checkRoundTrip never throws, so every failure, including exceptions inside it, ends as
        // code 1003 here.
        if (!valid) {
            throw new MessageException("1003", "Unable to validate SFTP location");
        }
    }

    /**
     * Returns true only when the text read back equals the written text exactly. A failed write
     * skips the read and the delete. Once a read returns, the test file is deleted whether or not
     * the contents match.
     */
    private boolean checkRoundTrip() {
        byte[] content;
        boolean valid = false;
        try {
            String date = "Test SRF Validity " + (new Date()).getTime();
            Random generator = new Random();
            // nextInt may be negative, giving names such as HitTestSRF-42.SRF. The timestamp in
            // the content makes each run's text differ.
            String randomSRFName = "HitTestSRF" + generator.nextInt() + ".SRF";
            boolean writeSuccess;

            try {
                writeContent(date.getBytes(), randomSRFName);
                writeSuccess = true;
            } catch (MessageException e) {
                writeSuccess = false;
            }
            if (writeSuccess) {
                content = readContent(randomSRFName);
                if (content != null) {
                    long origTime = getLastModified();
                    long newTime = (new Date()).getTime();
                    String srfContent = new String(content, StandardCharsets.UTF_8);
                    if (srfContent.equals(date)) {
                        valid = true;
                    }
                }
                deleteContent(randomSRFName);
            }
        } catch (Exception ex) {
            logger.error("Unable to validate SFTP location : {}", ex.getMessage());
        }

        return valid;
    }

    @Override
    public final long getLastModified() {
        // lastModTime is in seconds; multiplying by 1000L in long arithmetic avoids int overflow,
        // so 5 s gives 5000 ms.
        Date lastModTimeDate = new Date(lastModTime * 1000L);
        return lastModTimeDate.getTime();
    }

    /**
     * When ~/.ssh/known_hosts exists it is loaded, and host key checking is strict, so a host
     * whose key isn't listed fails with JSchException. The session is kept in the field for
     * openChannel and disconnect.
     */
    private Session connect(JSch jsch) throws JSchException {
        java.io.File knownHosts = new java.io.File(System.getProperty("user.home"), ".ssh/known_hosts");
        if (knownHosts.isFile()) {
            jsch.setKnownHosts(knownHosts.getPath());
        }
        session = jsch.getSession(username, host, port);
        session.setPassword(password);
        Properties properties = new Properties();
        properties.put("StrictHostKeyChecking", "yes");
        session.setConfig(properties);
        session.connect();
        return session;
    }

    /**
     * Needs the session set by connect. stat before cd makes a missing directory fail with
     * SftpException, and an empty homeDirectory leaves the channel in the login directory.
     */
    private ChannelSftp openChannel() throws JSchException, SftpException {
        channel = (ChannelSftp) (session.openChannel("sftp"));
        channel.connect();
        if (!homeDirectory.isEmpty()) {
            channel.stat(homeDirectory);
            channel.cd(homeDirectory);
        }
        return channel;
    }

    /**
     * Closes the channel, then the session, skipping either one that is null, and clears both
     * fields so the next operation starts fresh.
     */
    private void disconnect() throws JSchException {
        if (channel != null) {
            channel.exit();
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
        channel = null;
        session = null;
    }
}
