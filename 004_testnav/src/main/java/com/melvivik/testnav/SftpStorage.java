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
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SRF Storage on SFTP location.
 * 
 * At the configured SFTP location:
 *	 SRFs are saved at the pre-configured home directory.
 *	 Location is specified as a URL
 *	 <pre>sftp://[username]:[password]@[host]:[port]/[homedirectory]</pre>
 */
public class SftpStorage extends SrfStore {

	private final static Logger log = LoggerFactory
			.getLogger(SftpStorage.class);

	/**
	 * SFTP user name
	 */
	private String username;
	/**
	 * SFTP host name
	 */
	private String host;
	/**
	 * SFTP home directory
	 */
	private String homeDirectory;
	/**
	 * SFTP port
	 */
	private int port = 22;

	/**
	 * SFTP password
	 */
	private String password;

	/**
	 * Modification time in seconds of the last read SRF file, -1 after a
	 * failed read
	 */
	private int lastModified = 0;

	/**
	 * Session timeout in milliseconds
	 */
	private int timeout = 60000;

	private Session session = null;
	private ChannelSftp channel = null;

	/**
	 * @param location
	 *            SRF storage location for SRF Service
	 */
	public SftpStorage(String location) {
		super(location, false);
	}

	/**
	 * Parse the SFTP URL
	 * 
	 * @return SFTP location in the URL
	 */
	public final LocationParseResult parseLocation() {

		LocationParseResult locationParseResult = new LocationParseResult();

		final String sftpUrlPrefix = "sftp://";

		String userName = "";
		String password = "";
		String host = null;
		int port = 22;
		String homeDirectory = "/";

		try {

			String strLocation = getLocation();

			if (null == strLocation || strLocation.isEmpty()
					|| !strLocation.toLowerCase().startsWith(sftpUrlPrefix)) {
				locationParseResult.success = false;
				locationParseResult.errorMessage = "Invalid location set";
				log.error(locationParseResult.errorMessage);

				return locationParseResult;
			}

			String tempString = strLocation.replaceAll("@@", "%40");
			URI uri = new URI(tempString);
			String userInfo = uri.getRawUserInfo();
			userInfo = userInfo.replaceAll("%40", "@");
			// user name and password are separated by the first colon
			int separator = userInfo.indexOf(":");

			if (separator == -1 || separator + 1 == userInfo.length()) {
				log.error("SFTP password not provided");
				locationParseResult.success = false;
				locationParseResult.errorMessage = "SFTP password not provided";
				return locationParseResult;
			}

			userName = userInfo.substring(0, separator);
			password = userInfo.substring(separator + 1);
			host = uri.getHost();
			port = uri.getPort();

			if (port == -1)
				port = 22;

			homeDirectory = uri.getPath();

			if (homeDirectory.startsWith("/")) {
				if (homeDirectory.startsWith("//")) {
					homeDirectory = homeDirectory.replaceFirst("//", "/");
				} else {
					homeDirectory = homeDirectory.replaceFirst("/", "");
				}
			}

			this.username = userName;
			this.password = password;
			this.host = host;
			this.port = port;
			this.homeDirectory = homeDirectory;

			locationParseResult.success = true;

		} catch (URISyntaxException urie) {
			locationParseResult.errorMessage = "Syntax exception when parsing SFTP address";
			// the exception message would contain the full URL with the password
			log.error(locationParseResult.errorMessage);
		} catch (Exception exe) {
			locationParseResult.errorMessage = "Exception when parsing SFTP address";
			log.error(locationParseResult.errorMessage, exe);
		}
		if (locationParseResult.success) {
			log.debug("Parsed SFTP location - host : " + host + ", port : "
					+ port + ", homeDirectory : " + homeDirectory);
		}
		return locationParseResult;
	}

	/**
	 * Test for validity of the SFTP location by initiate a read write operation
	 * to it.
	 * 
	 * @return true if location is valid, false otherwise
	 */
	private boolean testValidity() {

		boolean ret = false;

		try {
			String testContent = "Test SRF Validity " + new Date().getTime();
			String testFile = UUID.randomUUID() + ".SRF";

			boolean success = false;

			try {
				writeContent(testContent.getBytes(), testFile);
				success = true;
			} catch (ErrorCodeException ex) {
				success = false;
			}

			if (success) {
				byte[] srfContent = null;
				srfContent = readContent(testFile);
				if (null != srfContent) {
					long fileTimeStamp = getLastModified();
					long now = new Date().getTime();

					String contentRead = new String(srfContent,
							StandardCharsets.UTF_8);

					if (contentRead.equals(testContent)) {
						ret = true;
					}
				}
				deleteContent(testFile);
			}
		} catch (Exception e) {
			log.error("Unable to validate SFTP location : " + e.getMessage());
		}

		return ret;

	}

	@Override
	public final void validateLocation() throws ErrorCodeException {
		if (!testValidity()) {
			throw new ErrorCodeException("1003",
					"Unable to validate SFTP location");
		}

	}

	/**
	 * Save content as SRF file. If one exists with same name, the contents are
	 * over written.
	 * 
	 * @param srfContent
	 *            Content of SRF object
	 * @param fileName
	 *            Name for the file to be saved as
	 */
	@Override
	public final void writeContent(byte[] srfContent, String fileName) throws ErrorCodeException {

		InputStream is = null;

		try {
			String path = fileName;

			JSch jsch = new JSch();
			openSession(jsch);

			ChannelSftp chSftp = openChannel();

			is = new ByteArrayInputStream(srfContent);

			chSftp.put(is, path, ChannelSftp.OVERWRITE);
			log.debug(
					"Wrote {} bytes to SRF file {} in SFTP",
					srfContent.length,
					path);

		} catch (com.jcraft.jsch.JSchException e) {
			log.error(
					"JSchException error saving SRF to SFTP : {}",
					e.getMessage());
			throw new ErrorCodeException("1001", e.getMessage());
		} catch (com.jcraft.jsch.SftpException e) {
			log.error(
					"SftpException error saving SRF to SFTP : {}",
					e.getMessage());
			throw new ErrorCodeException("1001", e.getMessage());
		} catch (Exception e) {
			log.error(
					"Exception in writeContent in TestNavSFTPSRF : {}",
					e.getMessage());
			throw new ErrorCodeException("1001", e.getMessage());
		} finally {
			try {
				if (null != is)
					is.close();
			} catch (Exception e) {
			}

			try {
				closeSession();
			} catch (Exception e) {
				log.warn("Error closing SFTP session");
			}
		}
	}

	/**
	 * Delete an SRF file.
	 * 
	 * @param fileName
	 *            Name of the SRF file
	 * @return true if deleted successfully
	 */
	@Override
	public final boolean deleteContent(String fileName) {
		try {
			String path = fileName;

			JSch jsch = new JSch();
			openSession(jsch);
			ChannelSftp chSftp = openChannel();
			chSftp.rm(path);
		} catch (com.jcraft.jsch.JSchException e) {
			log.error(
					"JSchException error deleting SRF from SFTP : {}",
					e.getMessage());
			return false;
		} catch (com.jcraft.jsch.SftpException e) {
			log.error(
					"SftpException error deleting SRF from SFTP : {}",
					e.getMessage());
			return false;
		} finally {
			try {
				closeSession();
			} catch (Exception e) {
				log.warn("Error closing SFTP session");
			}
		}

		return true;
	}

	/**
	 * Read from an SRF file
	 * 
	 * @param fileName
	 *            Name of the SRF File to read from
	 * @return Contents of the SRF file
	 */
	@Override
	public final byte[] readContent(String fileName) throws ErrorCodeException {

		byte[] srfContent = null;
		InputStream in = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		try {
			String path = fileName;

			JSch jsch = new JSch();
			openSession(jsch);

			ChannelSftp chSftp = openChannel();
			SftpATTRS oldATTR = chSftp.lstat(path);
			int oldModificationTime = oldATTR.getMTime();
			lastModified = oldModificationTime;
			in = chSftp.get(path);

			int bytesRetrieved;
			byte[] buf = new byte[4096];

			byteArrayOutputStream = new ByteArrayOutputStream();

			while ((bytesRetrieved = in.read(buf)) != -1) {
				byteArrayOutputStream.write(buf, 0, bytesRetrieved);
			}

			srfContent = byteArrayOutputStream.toByteArray();
		} catch (com.jcraft.jsch.JSchException e) {
			lastModified = -1;
			log.error(
					"JSchException error reading SRF from SFTP : {}",
					e.getMessage());
			throw new ErrorCodeException("1021", e.getMessage());
		} catch (com.jcraft.jsch.SftpException e) {
			lastModified = -1;
			log.error(
					"SftpException error reading SRF from SFTP : {}",
					e.getMessage());
			throw new ErrorCodeException("1021", e.getMessage());
		} catch (IOException e) {
			lastModified = -1;
			log.error(
					"IO error loading SRF from SFTP : {}",
					e.getMessage());
			throw new ErrorCodeException("1021", e.getMessage());
		} finally {
			try {
				if (null != in) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				byteArrayOutputStream.close();
			} catch (Exception e) {
			}
			try {
				closeSession();
			} catch (Exception e) {
				log.warn("Error closing SFTP session");
			}
		}

		return srfContent;
	}

	/**
	 * Provides time of last modification of an SRF file
	 * 
	 * @return Modification time of the last read file, in milliseconds
	 */
	@Override
	public final long getLastModified() {
		Date date = new Date(lastModified * 1000L);
		return date.getTime();

	}

	/**
	 * Opens and connects a session
	 */
	private Session openSession(JSch jsch) throws JSchException {
		java.io.File knownHosts = new java.io.File(System.getProperty("user.home"), ".ssh/known_hosts");
		if (knownHosts.isFile()) {
			jsch.setKnownHosts(knownHosts.getPath());
		}
		this.session = jsch.getSession(username, host, port);

		session.setPassword(password);
		session.setTimeout(timeout);

		Properties prop = new Properties();
		prop.put("StrictHostKeyChecking", "yes");
		session.setConfig(prop);

		session.connect();

		return session;
	}

	private ChannelSftp openChannel() throws JSchException, SftpException {

		channel = (ChannelSftp) session.openChannel("sftp");
		channel.connect();

		if (!homeDirectory.isEmpty()) {
			SftpATTRS attrs = channel.stat(homeDirectory);
			channel.cd(homeDirectory);
		}

		return channel;
	}

	private void closeSession() {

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

	public final class LocationParseResult {
		public boolean success = false;
		public String errorMessage = null;
	}
}
