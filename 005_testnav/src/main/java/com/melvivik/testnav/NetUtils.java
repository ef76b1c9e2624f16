/*
 * Static network helpers that read a stream fully into bytes, choose a proxy for a URL, build an
 * HTTP proxy from a scheme:host:port string, and produce Base64-encoded MD5 or SHA-1 digests.
 * Proxy lookups go from getProxyForUrl through selectProxy to the JVM default ProxySelector. The
 * proxy helpers log and return Proxy.NO_PROXY when a URL or host cannot be resolved.
 */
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
import org.slf4j.LoggerFactory;

public class NetUtils {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(NetUtils.class);

    /**
     * Reads the stream to its end through commons-io without closing it, so the caller still owns
     * the stream.
     */
    public static byte[] toBytes(InputStream i) throws IOException {
        InputStream toBytesStream = i;
        return IOUtils.toByteArray(toBytesStream);
    }

    public static Proxy getProxyForUrl(String urlString) {

        // Kept when the string is not a valid URL, so a malformed URL gives a direct connection
        // instead of an exception.
        Proxy proxy = Proxy.NO_PROXY;

        try {
            URL url = new URL(urlString);
            proxy = selectProxy(url);

        } catch (MalformedURLException e) {

            logger.warn("Malformed URL ({}) provided to getProxyForUrl : {}",
                    urlString.toString(),
                    e.getMessage());
        }

        return proxy;
    }

    private static Proxy selectProxy(URL url) {

        Proxy returnProxy = Proxy.NO_PROXY;

        try {
            // Use the first proxy offered by the default selector
            List<Proxy> proxyList = ProxySelector
                    .getDefault()
                    .select(url.toURI());

            // An empty list keeps NO_PROXY, and a URISyntaxException from toURI is logged and also
            // yields NO_PROXY.
            if (!proxyList.isEmpty()) {
                returnProxy = proxyList.get(0);
            }

        } catch (URISyntaxException e) {

            logger.warn("Bad URL ({}) provided to getProxyForUrl : {}",
                    url.toString(),
                    e.getMessage());
        }

        return returnProxy;
    }

    public static Proxy parseProxy(String address) {

        Proxy returnProxy = Proxy.NO_PROXY;

        try {
            String[] proxyAddress = address.split(":");
            String host = proxyAddress[1];
            Integer port = Integer.valueOf(proxyAddress[2]);

            // Strip leading slash
            int posSlash = host.lastIndexOf("/");
            if (posSlash != -1) {
                host = host.substring(posSlash + 1);
            }

            // The name is resolved here, so an unknown host is logged and the method returns
            // NO_PROXY.
            InetAddress inetAddress = InetAddress.getByName(host);

            InetSocketAddress proxyInetAddress = new InetSocketAddress(inetAddress, port);
            returnProxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);

        } catch (UnknownHostException e) {
            logger.error("Given proxy address {} contains unknown host : {}", address, e.getMessage());
        }

        return returnProxy;
    }

    /**
     * Feeds the bytes to MessageDigest in 4096-byte chunks and Base64-encodes the digest as UTF-8
     * text. Any failure, including an unknown algorithm name, is logged and yields null.
     */
    private static String computeDigest(byte[] b, String algo) {
        InputStream is = null;
        String result = null;

        try {
            is = new BufferedInputStream(new ByteArrayInputStream(b));

            byte[] buffer = new byte[4096];

            // Get an instance to compute digest
            MessageDigest md;

            md = MessageDigest.getInstance(algo);

            //compute the digest for the given bytes read from the stream
            int iRead;
            while ((iRead = is.read(buffer)) > 0) {
                md.update(buffer, 0, iRead);
            }

            // get the array of bytes which represent the digest
            result = new String(Base64.encodeBase64(md.digest()), "UTF-8");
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
     * MD5 gives 16 bytes, which Base64-encode to 24 characters; the result is null on failure.
     */
    public static String md5(byte[] b) {

        return computeDigest(b, "MD5");

    }

    /**
     * SHA-1 gives 20 bytes, which Base64-encode to 28 characters; the result is null on failure.
     */
    public static String sha1(byte[] b) {

        return computeDigest(b, "SHA-1");
    }

}
