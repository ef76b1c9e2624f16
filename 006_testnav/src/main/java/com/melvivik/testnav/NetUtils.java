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

/**
 * Utilities for streams, proxies and hashing.
 */
public class NetUtils {

    private static final Logger LOG = LoggerFactory.getLogger(NetUtils.class);

    public static byte[] readAll(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    public static Proxy getProxyForUrl(String url) {
        Proxy result = Proxy.NO_PROXY;
        try {
            // A malformed URL falls back to NO_PROXY. A null url throws NullPointerException from
            // url.toString() in the catch.
            URL tmpUrl = new URL(url);
            result = selectProxy(tmpUrl);
        } catch (MalformedURLException ex) {
            LOG.warn("Malformed URL ({}) provided to getProxyForUrl : {}", url.toString(), ex.getMessage());
        }
        return result;
    }

    /**
     * Selects a proxy for the given URL, based on system preferences.
     *
     * @param targetUrl The URL to select a proxy for.
     * @return The proxy to use, or a NO_PROXY instance.
     */
    private static Proxy selectProxy(URL targetUrl) {
        Proxy result = Proxy.NO_PROXY;
        try {
            List<Proxy> proxies = ProxySelector.getDefault().select(targetUrl.toURI());
            if (!proxies.isEmpty()) {
                // Only the first proxy chosen by the selector is used, which may itself be DIRECT.
                result = proxies.get(0);
            }
        } catch (URISyntaxException ex) {
            LOG.warn("Bad URL ({}) provided to getProxyForUrl : {}", targetUrl.toString(), ex.getMessage());
        }
        return result;
    }

    /**
     * Creates a new HTTP proxy based on a proxy host address string.
     *
     * @param constructionString Proxy address in the form scheme:host:port
     * @return A proxy instance, or NO_PROXY if the host is unknown
     */
    public static Proxy parseProxy(String constructionString) {
        Proxy result = Proxy.NO_PROXY;
        try {
            String[] entries = constructionString.split(":");
            String hostName = entries[1];
            Integer portNumber = Integer.valueOf(entries[2]);

            // trim off beginning // character, in case we have been provided a URL and not a hostname.
            int slashIdx = hostName.lastIndexOf("/");
            // Strips everything up to the last slash, so "//host" becomes "host".
            if (slashIdx != -1) {
                hostName = hostName.substring(slashIdx + 1);
            }

            // Resolves the name via DNS right away, so lookup can block.
            final InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(hostName), portNumber);
            result = new Proxy(Proxy.Type.HTTP, addr);
        } catch (UnknownHostException ex) {
            LOG.error("Given proxy address {} contains unknown host : {}", constructionString,  ex.getMessage());
        }
        return result;
    }
    
    /**
     * Creates a digest of a byte array using the specified hashing method.
     * @param data The byte array to hash
     * @param hashAlgorithm The name of the supported algorithm to use
     * @return Base64-encoded hash of the data
     */
    private static String hashBytes(byte[] data, String hashAlgorithm) {
        String result = null;
        InputStream is = null;
        try {
            is = new BufferedInputStream(new ByteArrayInputStream(data));
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            // The loop stops on a read of 0 as well as on end of stream. ByteArrayInputStream
            // returns 0 only for an empty buffer.
            while ((bytesRead = is.read(buffer)) > 0) {
                md.update(buffer, 0, bytesRead);
            }
            
            // An unknown algorithm or any error returns null, never an empty string.
            result = new String(Base64.encodeBase64(md.digest()), "UTF-8");
        } catch (NoSuchAlgorithmException ex) {
            LOG.error("NoSuchAlgorithmException in getHash, type : {}", hashAlgorithm);
        } catch (UnsupportedEncodingException ex) {
            LOG.error("UnsupportedEncodingException in getHash, type : {}", hashAlgorithm);
        } catch (Exception ex) {
            LOG.error("General error in getHash, message : {}", ex.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // Ignored.
                }
            }
        }
        return result;
    }
    
    /**
     * Creates a MD5 hash of a byte block
     * @param data The byte block to operate on.
     * @return String containing Base64-encoded MD5 hash.
     */
    public static String md5(byte[] data) {
        // 16-byte digest, 24 characters in Base64.
        return hashBytes(data, "MD5");
    }
    
    /**
     * Creates a SHA-1 hash of a byte block.
     * @param data The byte block to operate on.
     * @return String containing Base64 encoded SHA-1 hash, or null
     */
    public static String sha1(byte[] data) {
        // 20-byte digest, 28 characters in Base64.
        return hashBytes(data, "SHA-1");
    }
}
