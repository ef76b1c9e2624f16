/*
 * Static helpers for the launcher. They cover platform detection from system properties, Base64
 * MD5 digests, AES/CBC decryption with the key and IV from AesParams, stream copying, proxy lookup
 * and logging of runtime details. Errors are reported through Launcher.log.showError and show up
 * as null, empty or partial results instead of thrown exceptions.
 */
package com.melvivik.testnav.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LauncherUtils {

	/**
	 * Detects the users platform and returns it as an OperatingSystem enum value.
	 * 
	 * @return an OperatingSystem value representing the users platform.
	 */
	public static Launcher.OperatingSystem detectPlatform() {
		// Stays null when the OS name matches none of the checks.
		Launcher.OperatingSystem platform = null;

		String os = System.getProperty("os.name");
		// Spaces are removed before the lowercase checks. The checks are separate ifs, so a later
		// match overrides an earlier one.
		os = os.replace(" ","");
		if (os.toLowerCase().contains("linux")) {
			String arch = System.getProperty("os.arch");
			// For example, "amd64" gives LINUX64 and "i386" gives LINUX32.
			if (arch.contains("64")) {
				platform = Launcher.OperatingSystem.LINUX64;
			} else {
				platform = Launcher.OperatingSystem.LINUX32;
			}
		}
		if (os.toLowerCase().contains("mac")) {
			platform = Launcher.OperatingSystem.MACOS;
		}
		if (os.toLowerCase().contains("windows")) {
			platform = Launcher.OperatingSystem.WINDOWS;
		}
		return platform;
	}

	/**
	 * These hold references to the same arrays as AesParams, not copies.
	 */
	private static final byte[] aesIv = AesParams.aesIv;
	private static final byte[] aesKey = AesParams.aesKey;

	protected static String computeMd5(InputStream inputStream) {
		String md5 = null;
		try {
			// Reads in 4 KB chunks so the whole stream is never held in memory. The caller owns
			// the stream and must close it.
			byte[] dataBytes = new byte[4096];
			int nread;
			MessageDigest md = MessageDigest.getInstance("MD5");

			while ((nread = inputStream.read(dataBytes)) > 0) {
				md.update(dataBytes, 0, nread);
			}

			// The 16-byte digest encodes to 24 Base64 characters, ending in "==".
			md5 = Base64.getEncoder().encodeToString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			Launcher.log.showError("Invalid algorithm MD5 used in getMD5 : " + e.getMessage());
		} catch (Exception e) {
			Launcher.log.showError("Error computing MD5 checksum : " + e.getMessage());
		}
		return md5;
	}

	protected static byte[] decryptBytes(byte[] encryptedData) {

		// On any failure an empty array is returned, never null.
		byte[] decryptedData = new byte[0];

		// return immediately if the buffer is empty
		if (encryptedData.length == 0) {
			// An empty input is returned as the same array object.
			return encryptedData;
		}

		try {
			// A new Cipher is made on each call, so no cipher state is shared between calls. With
			// CBC and PKCS5 padding, input whose length is not a multiple of 16 bytes, or whose
			// padding is wrong, makes doFinal throw.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(aesIv);

			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			decryptedData = cipher.doFinal(encryptedData);

		} catch (Exception e) {
			Launcher.log.showError("Error in decryptFile : " + e.getMessage());
		}

		return decryptedData;
	}

	protected static void copyStream(InputStream inputStream, OutputStream outputStream) {

		byte[] buffer = new byte[4096];
		int bytesRead = -1;

		try {
			// Copies until read returns -1. Neither stream is closed here.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
		} catch (IOException e) {
			// After an IOException the output may hold a partial copy, and the caller cannot tell.
			Launcher.log.showError("Error in readBytesFromStream : " + e.getMessage());
		}
	}

	//Retrieves the configured proxy for a given URL.
	public static Proxy getProxyFor(URL url) {
		// NO_PROXY is returned when the selector gives no entries or the URL cannot be turned into
		// a URI.
		Proxy p = Proxy.NO_PROXY;
		ProxySelector proxySelector = ProxySelector.getDefault();	
		try {
			List l = proxySelector.select(url.toURI());

			if (!l.isEmpty()) {
				// Only the first proxy is used, and any fallbacks are ignored.
				p = (Proxy) l.get(0);
			}
		} catch (URISyntaxException e) {
			Launcher.log.showError("Bad URL ({}) provided to getProxyForUrl : " + url.toString());
		}
		return p;	
	}
	
	public static void logSystemInfo() {
		// A data model of "64" gives "64". Any other value gives "32".
		String javaArch = (System.getProperty("sun.arch.data.model").contains("64")) ? "64":"32";
		String javaVendor = System.getProperty("java.vendor", "unknown");
		String javaVersion = System.getProperty("java.version", "unknown");

		String osName = System.getProperty("os.name", "unknown");
		String osArch = System.getProperty("os.arch", "unknown");
		String osVersion = System.getProperty("os.version", "unknown");
		StringBuilder builder = new StringBuilder();
		builder.append("javaArch : ");
		builder.append(javaArch);
		builder.append(", ");
		builder.append("javaVendor : ");
		builder.append(javaVendor);
		builder.append(", ");
		builder.append("javaVersion : ");
		builder.append(javaVersion);
		builder.append(", ");
		builder.append("osName : ");
		builder.append(osName);
		builder.append(", ");
		builder.append("osArch : ");
		builder.append(osArch);
		builder.append(", ");
		builder.append("osVersion : ");
		builder.append(osVersion);
		
		// The summary goes out through the same showError call that the other helpers use for
		// errors.
		Launcher.log.showError(builder.toString());
	}
	
}
