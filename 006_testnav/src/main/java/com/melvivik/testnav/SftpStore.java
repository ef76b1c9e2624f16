/*
 * Stores byte content as files on an SFTP server, taking both the server address and the
 * credentials from the location string. parseLocation must succeed before any transfer. It fills
 * the username, password, host, port and directory fields that connectSession and openSftpChannel
 * read. Each write, read or delete opens its own session and channel, works in the parsed
 * directory, and closes both in a finally block through disconnect. The session and channel fields
 * hold only the connection of the call in progress, so calls made on one instance share them.
 */
package com.melvivik.testnav;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpStore extends SrfStore {

    private static final Logger log = LoggerFactory.getLogger(SftpStore.class);

    private String username, password, host, homeDirectory;
    /**
     * port stays 22 until a location is parsed. lastModified holds the remote modification time in
     * seconds from an SFTP stat, or -1 after a failed read. timeout is the session timeout in
     * milliseconds.
     */
    private int port = 22, lastModified = 0, timeout = 60000;

    private Session session = null;
    private ChannelSftp sftpChannel = null;


    public SftpStore(String location) {
        super(location, false);
    }

    /**
     * Result of parseLocation: success is true only after every field was parsed and assigned;
     * otherwise errorMessage holds a short fixed text.
     */
    public final class LocationResult {
        public boolean success = false;
        public String errorMessage = null;
    }

    public final LocationResult parseLocation() {
        LocationResult result = new LocationResult();

        String newHost = null;
        int newPort = 22;
        String newHomeDirectory = "/";
        try {
            String location = this.getLocation();
            if (location == null || location.isEmpty() || !location.toLowerCase().startsWith("sftp://")) {
                result.success = false;
                result.errorMessage = "Invalid location set";
                log.error(result.errorMessage);
                return result;
            }
            // @@ can be the value for the user name or password in user info.
            // Replace @@ with %40 so that the URI can be parsed
	    String locationStringWithAtSymbolToEncoded = location.replaceAll("@@","%40");

            URI locationUri = new URI(locationStringWithAtSymbolToEncoded);
            // The raw form keeps %40 undecoded so the next line can turn it back into @. An
            // address without user info yields null here, so the replace throws and the generic
            // catch reports a parsing exception.
            String rawUserinfo = locationUri.getRawUserInfo();
            // replace the % 40 back to the @ so that password is correctly derived.

            String stringUserInfo = rawUserinfo.replaceAll("%40","@");

            final int colon = stringUserInfo.indexOf(":");
            // A missing colon and an empty text after the colon both count as no password. For
            // user info u: the colon is at index 1 and the length is 2, so this branch returns.
            if (colon == -1 || colon + 1 == stringUserInfo.length()) {
                log.error("SFTP password not provided");
                result.success = false;
                result.errorMessage = "SFTP password not provided";
                return result;
            }

            String newUsername = stringUserInfo.substring(0, colon);
            String newPassword = stringUserInfo.substring(colon + 1);
            newHost = locationUri.getHost();
            newPort = locationUri.getPort();
            // URI reports -1 when the address has no explicit port, so the SSH default port is
            // used.
            if (newPort == -1)
                newPort = 22;
            // An address with no path yields an empty directory, and openSftpChannel then skips
            // the change of directory.
            newHomeDirectory = locationUri.getPath();
            if (newHomeDirectory.startsWith("/")) {
                if (newHomeDirectory.startsWith("//")) {
                    //double '/' at start of location means the intended directory is actually '/' under root
                    newHomeDirectory = newHomeDirectory.replaceFirst("//", "/"); //remove one of the '/'
                } else {
                    //single '/' at start of location means the intended directory does NOT start with '/',
                    //this is the default sftp directory (home directory of user for file listing)
                    newHomeDirectory = newHomeDirectory.replaceFirst("/", "");
                }
            }

            username = newUsername;
            password = newPassword;
            host = newHost;
            port = newPort;
            homeDirectory = newHomeDirectory;
            result.success = true;
        } catch (URISyntaxException e) {
            result.errorMessage = "Syntax exception when parsing SFTP address";
            // the exception message contains the whole address, password included
            log.error(result.errorMessage);
        } catch (Exception e) {
            result.errorMessage = "Exception when parsing SFTP address";
            log.error(result.errorMessage, e);
        }
        if (result.success) {
            log.debug("Parsed SFTP location - host : {}, port : {}, homeDirectory : {}", newHost, newPort, newHomeDirectory);
        }
        return result;
    }

    /**
     * Uploads the bytes as srfFilename, relative to the directory chosen in openSftpChannel, and
     * replaces any existing remote file. JSch, SFTP and other exceptions, such as a rejected host
     * key or a missing directory, are rethrown as code 1001 with the cause message. The session is
     * closed in every case.
     */
    @Override
    public final void writeContent(byte[] content, String srfFilename) throws ErrorCodeException {
        InputStream inputStream = null;
        try {
            JSch jSch = new JSch();
            connectSession(jSch);
            // This local refers to the same channel that openSftpChannel stored in the field, and
            // disconnect closes the field's channel.
            ChannelSftp sftpChannel = openSftpChannel();

            inputStream = new ByteArrayInputStream(content);
            sftpChannel.put(inputStream, srfFilename, ChannelSftp.OVERWRITE);
            log.debug("Wrote {} bytes to SRF file {} in SFTP", content.length, srfFilename);

        } catch (JSchException e) {
            log.error("JSchException error saving SRF to SFTP : {}", e.getMessage());
            throw new ErrorCodeException("1001", e.getMessage());
        } catch (SftpException e) {
            log.error("SftpException error saving SRF to SFTP : {}", e.getMessage());
            throw new ErrorCodeException("1001", e.getMessage());
        } catch (Exception e) {
            log.error("Exception in writeContent in TestNavSFTPSRF : {}", e.getMessage());
            throw new ErrorCodeException("1001", e.getMessage());
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
            } finally {
                try {
                    disconnect();
                } catch (JSchException e) {
                    log.warn("Error closing SFTP session");
                }
            }
        }

    }

    /**
     * Downloads the whole remote file into memory in 4096-byte chunks. The modification time is
     * read with lstat before the download, so a missing file fails at that point. JSch, SFTP and
     * I/O failures set lastModified to -1 and are rethrown as code 1021.
     */
    @Override
    public final byte[] readContent(String srfFilename) throws ErrorCodeException {
        InputStream inputStream = null;
        byte[] buffer;
        ByteArrayOutputStream outputStream = null;
        try {
            JSch jSch = new JSch();
            connectSession(jSch);
            ChannelSftp sftpChannel = openSftpChannel();

            lastModified = sftpChannel.lstat(srfFilename).getMTime();

            inputStream = sftpChannel.get(srfFilename);

            buffer = new byte[4096];
            outputStream = new ByteArrayOutputStream();

            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            return outputStream.toByteArray();
        } catch (JSchException e) {
            lastModified = -1;
            log.error("JSchException error reading SRF from SFTP : {}", e.getMessage());
            throw new ErrorCodeException("1021", e.getMessage());
        } catch (SftpException e) {
            lastModified = -1;
            log.error("SftpException error reading SRF from SFTP : {}", e.getMessage());
            throw new ErrorCodeException("1021", e.getMessage());
        } catch (IOException e) {
            lastModified = -1;
            log.error("IO error loading SRF from SFTP : {}", e.getMessage());
            throw new ErrorCodeException("1021", e.getMessage());
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
            }
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            try {
                disconnect();
            } catch (JSchException e) {
                log.warn("Error closing SFTP session");
            }
        }
    }

    /**
     * Returns true only when rm completes. Connection and SFTP failures are logged and return
     * false instead of throwing.
     */
    @Override
    public final boolean deleteContent(String name) {
        try {
            JSch jSch = new JSch();
            connectSession(jSch);
            ChannelSftp sftpChannel = openSftpChannel();
            sftpChannel.rm(name);

            return true;
        } catch (JSchException e) {
            log.error("JSchException error deleting SRF from SFTP : {}", e.getMessage());
        } catch (SftpException e) {
            log.error("SftpException error deleting SRF from SFTP : {}", e.getMessage());
        } finally {
            try {
                disconnect();
            } catch (JSchException e) {
                log.warn("Error closing SFTP session");
            }
        }
        return false;
    }

    /**
     * Performs a write, read and delete round trip, and turns a false outcome into code 1003.
     */
    @Override
    public final void validateLocation() throws ErrorCodeException {

        if (!verifyRoundTrip())
            throw new ErrorCodeException("1003", "Unable to validate SFTP location");
    }

    /**
     * Writes a file with a random UUID name and a time-stamped text, reads it back and compares
     * the two as UTF-8. The file is deleted after a successful write unless readContent throws; in
     * that case the outer catch skips the delete and the result stays false.
     */
    private boolean verifyRoundTrip() {
        boolean result = false;
        try {
            String content = "Test SRF Validity " + new java.util.Date().getTime();
            boolean success = true;
            String name = UUID.randomUUID() + ".SRF";

            try {
                writeContent(content.getBytes(), name);
            } catch (ErrorCodeException e) {
                success = false;
            }

            if (success) {
                byte[] buffer = readContent(name);

                if (buffer != null) {
                    getLastModified();
                    java.util.Date currentDate = new java.util.Date();
                    String inputContent = new String(buffer, StandardCharsets.UTF_8);

                    if (inputContent.equals(content)) {
                        result = true;
                    }

                }
                deleteContent(name);
            }
        } catch (Exception e) {
            log.error("Unable to validate SFTP location : {}", e.getMessage());
        }
        return result;
    }

    /**
     * Converts the stored seconds to milliseconds. The 1000L literal makes the product a long, so
     * 5 seconds gives 5000 and large second counts do not overflow int. After a failed read the
     * result is -1000.
     */
    @Override
    public final long getLastModified() {
        Date date = new Date(lastModified * 1000L);
        long last = date.getTime();
        return last;
    }

    /**
     * Opens a password session from the parsed fields. Host keys are checked strictly against the
     * user's known_hosts file when that file exists; without the file, or with an unknown key,
     * connect throws a JSchException. The session is kept in the field so that openSftpChannel and
     * disconnect can reach it.
     */
    private Session connectSession(JSch jSch) throws JSchException {
        java.io.File knownHosts = new java.io.File(System.getProperty("user.home"), ".ssh/known_hosts");
        if (knownHosts.isFile()) {
            jSch.setKnownHosts(knownHosts.getPath());
        }
        session = jSch.getSession(username, host, port);
        session.setPassword(password);
        session.setTimeout(timeout);

        java.util.Properties config = new java.util.Properties();
        config.put("StrictHostKeyChecking", "yes");
        session.setConfig(config);

        session.connect();
        return session;
    }

    /**
     * Must run after connectSession, because it opens the channel on the session field. When a
     * directory was parsed, stat throws an SftpException if the directory is missing before cd
     * changes into it. Later relative file names resolve against that directory.
     */
    private ChannelSftp openSftpChannel() throws JSchException, SftpException {
        sftpChannel = (ChannelSftp) session.openChannel("sftp");
        sftpChannel.connect();

        //if home directory is provided, then ensure it exists and is valid to change into
        if (!homeDirectory.isEmpty()) {
            sftpChannel.stat(homeDirectory);
            sftpChannel.cd(homeDirectory);
        }

        return sftpChannel;
    }

    /**
     * Closes the channel before the session and then clears both fields, so a second call does
     * nothing more.
     */
    private void disconnect() throws JSchException {
        if (sftpChannel != null) {
            sftpChannel.exit();
            sftpChannel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
        sftpChannel = null;
        session = null;
    }

}
