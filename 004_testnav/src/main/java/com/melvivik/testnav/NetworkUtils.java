package com.melvivik.testnav;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Utility functions for network
 */
public class NetworkUtils {
	private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);

	public static byte[] toByteArray(InputStream inputStream) throws IOException {
		byte[] result = IOUtils.toByteArray(inputStream);
		return result;
	}

	public static Proxy getProxyForUrl(String destination) {
		Proxy result = Proxy.NO_PROXY;
		URL url;
		try {
			url = new URL(destination);
			result = selectProxy(url);
		} catch (MalformedURLException e) {
			logger.warn("Malformed URL ({}) provided to getProxyForUrl : {}", destination.toString(), e.getMessage());
		}
		return result;
	}

	/**
	 * Get proxy for the given URL
	 * 
	 * @param url
	 * @return proxy found for given URL
	 */
	private static Proxy selectProxy(URL url) {
		Proxy result = Proxy.NO_PROXY;

		try {
			// Only the first proxy the default selector offers is used; an empty list keeps
			// NO_PROXY.
			List<Proxy> proxyList = ProxySelector.getDefault().select(url.toURI());
			if (!proxyList.isEmpty()) {
				result = proxyList.get(0);
			}
		} catch (URISyntaxException e) {
			logger.warn("Bad URL ({}) provided to getProxyForUrl : {}", url.toString(), e.getMessage());
		}
		return result;
	}

	/**
	 * Get proxy for address from host name and port
	 * 
	 * @param proxy
	 * @return proxy for the given address
	 */
	public static Proxy parseProxy(String proxy) {
		Proxy result = Proxy.NO_PROXY;
		try {
			String[] split = proxy.split(":");
			String proxyHost = split[1];
			Integer proxyPort = Integer.valueOf(split[2]);
			// Strips the leading slashes left by the scheme split, e.g. "//host" becomes "host".
			int indexOf = proxyHost.lastIndexOf("/");
			if (indexOf != -1) {
				proxyHost = proxyHost.substring(indexOf + 1);
			}
			InetAddress proxyAddress = InetAddress.getByName(proxyHost);
			InetSocketAddress proxySocketAddress = new InetSocketAddress(proxyAddress, proxyPort.intValue());
			result = new Proxy(Proxy.Type.HTTP, proxySocketAddress);
		} catch (UnknownHostException e) {
			logger.error("Given proxy address {} contains unknown host : {}", proxy, e.getMessage());
		}
		return result;
	}

	/**
	 * Generate hash based on given algorithm
	 * 
	 * @param input
	 * @param algo
	 * @return Base64 encoded digest, or null on failure
	 */
	private static String computeHash(byte[] input, String algo) {
		String result = null;
		InputStream is = null;
		try {
			is = new BufferedInputStream(new ByteArrayInputStream(input));
			byte[] buffer = new byte[4096];
			MessageDigest hash = MessageDigest.getInstance(algo);
			int read;
			// ByteArrayInputStream returns -1 at end, so stopping on a non-positive count reads
			// all input; empty input hashes to the digest of zero bytes.
			while ((read = is.read(buffer)) > 0) {
				hash.update(buffer, 0, read);
			}
			// Returns the digest as Base64 text, not hex.
			result = new String(Base64.encodeBase64(hash.digest()), "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			logger.error("NoSuchAlgorithmException in getHash, type : {}", algo);
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException in getHash, type : {}", algo);
		} catch (Exception e) {
			logger.error("General error in getHash, message : {}", e.getMessage());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Generate MD5 based on given bytes
	 * 
	 * @param input
	 * @return md5
	 */
	public static String computeMd5(byte[] input) {
		return computeHash(input, "MD5");
	}

	/**
	 * Generate sha1 hash based on given bytes
	 * 
	 * @param input
	 * @return sha1 hash
	 */
	public static String computeSha1(byte[] input) {
		return computeHash(input, "SHA-1");
	}
}
