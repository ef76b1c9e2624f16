/*
 * Collects environment and session details into one untyped map of string keys to string values.
 * The constructor reads SRF locations, cache and log paths, the home URL, JVM and OS properties,
 * host address, timezone and proxy from the application context and AppEnvironment. The setters
 * then add session fields. toText prints every entry as a "key : value" line in the HashMap's
 * iteration order, which is not fixed.
 */
package com.melvivik.testnav;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects system and session information as key/value pairs.
 * 
 */
public class SystemInfo {
	private static final Logger LOG = LoggerFactory.getLogger(SystemInfo.class);
	
	private Map data;
	
	/**
	 * Basic constructor which gathers the initial system information. Errors
	 * are logged and leave the data partially filled.
	 */
	public SystemInfo() {
		data = new HashMap();
		try {
			
			// A failure at any step ends the filling there: keys put before it remain and later
			// ones are missing.
			try {
				
				ApplicationContext ctx = AppController.getInstance()
						.getContext();
				// SRF keys are only present when a location is configured, so toText omits them
				// otherwise.
				if (ctx.getSrfSettings().getAlternateSrf() != null) {
					data.put("alternateSRFLocation", ctx.getSrfSettings().getAlternateSrf().getLocation());
				}
				if (ctx.getSrfSettings().getPrimarySrf() != null) {
					data.put("srfLocation", ctx.getSrfSettings().getPrimarySrf().getLocation());
				}
				// Both cache keys hold the same path. getCacheDirPath goes through getBaseDir,
				// which creates the Pearson folder under the user home if it is missing.
				data.put(
						"cacheLocation",
						new File(AppEnvironment.getInstance().getCacheDirPath())
								.getAbsolutePath());
				data.put(
						"codeCacheLocation",
						new File(AppEnvironment.getInstance().getCacheDirPath())
								.getAbsolutePath());
				// getLogsDirPath ends in separator + "logs". For "/home/u/Pearson/logs",
				// logLocation becomes "/home/u/Pearson" and logFileName becomes "logs".
				String logFile = AppEnvironment.getInstance().getLogsDirPath();
				String logLocation = logFile.substring(0,
						logFile.lastIndexOf(File.separator));
				data.put("logLocation", logLocation);
				String logFileName = logFile.substring(logFile
						.lastIndexOf(File.separator) + 1);
				if (logFileName.startsWith("/logs/")) {
					logFileName = logFileName.substring(logFileName
							.lastIndexOf("/") + 1);
				}
				data.put("logFileName", logFileName);
				String homeUrl = AppController.getInstance().getContext()
						.getHomeUrl();
				data.put("homeUrl", homeUrl);
				// The same home URL is stored a second time under the key "send url".
				data.put("send url", homeUrl);
				data.put("java.vendor", System.getProperty("java.vendor"));
				data.put("java.version", System.getProperty("java.version"));
				data.put("os.arch", System.getProperty("os.arch"));
				data.put("os.name", System.getProperty("os.name"));
				data.put("os.version", System.getProperty("os.version"));
				// This key holds the canonical path of the base directory rather than the JVM's
				// user.home property. An IOException here is caught below and ends the filling.
				data.put("user.home", AppEnvironment.getInstance().getBaseDir()
						.getCanonicalPath());
				// A failed host lookup does not abort the rest; the exception message is stored
				// under both keys instead.
				try {
					data.put("localIP", InetAddress.getLocalHost()
							.getHostAddress());
					data.put("localHost", InetAddress.getLocalHost()
							.getHostName());
				} catch (UnknownHostException uhex) {
					data.put("localIP", uhex.getMessage());
					data.put("localHost", uhex.getMessage());
				}
				data.put("timezone", TimeZone.getDefault().getID());
				// The value stays "DIRECT" unless the context has a proxy of another type.
				String proxy = "DIRECT";
				if (AppController.getInstance().getContext()
						.getProxyConfig().getProxy() != null
						&& AppController.getInstance().getContext()
								.getProxyConfig().getProxy().type() != Proxy.Type.DIRECT) {
					InetSocketAddress addr = (InetSocketAddress) AppController
							.getInstance().getContext().getProxyConfig().getProxy()
							.address();
					proxy = addr.toString();
					if (proxy.startsWith("/")) {
						proxy = proxy.substring(1);
					}
				}
				data.put("proxy", proxy);
				
			} catch (Throwable tx) {
				LOG.error("Error during buildInitial in SystemInfo : {}",
						tx.getMessage());
			}
		} catch (Throwable tx) {
			LOG.error("Error building SystemInfo : {}", tx.getMessage());
		}
	}
	
	/**
	 * @param epatMode
	 *            the epatMode to set
	 */
	public final void setEpatMode(String epatMode) {
		data.put("epatMode", epatMode);
	}
	
	/**
	 * @param contentUrl
	 *            the contentUrl to set
	 */
	public final void setContentUrl(String contentUrl) {
		data.put("contentURL", contentUrl);
	}
	
	/**
	 * @param loginId
	 *            the loginId to set
	 */
	public final void setLoginId(String loginId) {
		data.put("loginId", loginId);
	}
	
	/**
	 * @param formId
	 *            the formId to set
	 */
	public final void setFormId(String formId) {
		data.put("formId", formId);
	}
	
	/**
	 * @param firstName
	 *            the firstName to set
	 */
	public final void setFirstName(String firstName) {
		data.put("firstName", firstName);
	}
	
	/**
	 * @param lastName
	 *            the lastName to set
	 */
	public final void setLastName(String lastName) {
		data.put("lastName", lastName);
	}
	
	/**
	 * @param customerId
	 *            the customerId to set
	 */
	public final void setCustomerId(String customerId) {
		data.put("Customer Id", customerId);
	}
	
	/**
	 * @param sessionToken
	 *            the sessionToken to set
	 */
	public final void setSessionToken(String sessionToken) {
		data.put("sessionToken", sessionToken);
	}
	
	/**
	 * Convert the data generated to simple text, one entry per line.
	 * 
	 * @return a String with "key : value" entries separated by newlines
	 */
	public final String toText() {
		StringBuffer result = new StringBuffer();
		Set dataSet = data.keySet();
		String key;
		Iterator keys = dataSet.iterator();
		while (keys.hasNext()) {
			key = (String) keys.next();
			
			// Concatenation prints a null value, such as an unset session field, as the text
			// "null".
			result.append(key + " : " + (String) data.get(key) + "\n");
		}
		
		return result.toString();
	}
}
