/*
 * Holds static helpers for the launcher, each of which reports failure through Launcher.logger and
 * a fallback return value instead of throwing. The helpers cover platform detection from system
 * properties, a Base64 MD5 digest of a stream, AES/CBC decryption with the class's fixed key and
 * IV, stream copying, proxy lookup and a one-line log of the Java and OS details.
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

public final class LauncherUtils
{
    /**
     * IV and key used by decryptBytes; both are 16 bytes, the length CBC mode needs for an AES IV.
     */
    private static final byte[] IV_BYTES;
    private static final byte[] KEY_BYTES;
    
    /**
     * Returns null when the OS name matches none of the three families; the tests run in order, so
     * a later match replaces an earlier one.
     */
    public static Launcher.OperatingSystem detectPlatform() {
        Launcher.OperatingSystem platform = null;
        final String normalizedName;
        // Spaces are removed before matching, so "Mac OS X" becomes "MacOSX", which lowercases to
        // "macosx" and matches "mac".
        final String osName = normalizedName = System.getProperty("os.name").replace(" ", "");
        if (normalizedName.toLowerCase().contains("linux")) {
            final String arch = System.getProperty("os.arch");
            // Any arch string containing "64" counts as 64-bit; for example "amd64" gives LINUX64
            // and "i386" gives LINUX32.
            if (arch.contains("64")) {
                platform = Launcher.OperatingSystem.LINUX64;
            }
            else {
                platform = Launcher.OperatingSystem.LINUX32;
            }
        }
        if (osName.toLowerCase().contains("mac")) {
            platform = Launcher.OperatingSystem.OSX;
        }
        if (osName.toLowerCase().contains("windows")) {
            platform = Launcher.OperatingSystem.WINDOWS;
        }
        return platform;
    }
    
    /**
     * Reads the stream in 4096-byte chunks and does not close it; returns null if hashing fails.
     */
    protected static String computeMd5(final InputStream inputStream) {
        String base64Config = null;
        try {
            final byte[] buffer = new byte[4096];
            final MessageDigest instance = MessageDigest.getInstance("MD5");
            int read;
            // The loop also stops if read returns 0, not only at end of stream (-1).
            while ((read = inputStream.read(buffer)) > 0) {
                instance.update(buffer, 0, read);
            }
            // The 16-byte MD5 digest encodes to 24 Base64 characters, padding included.
            base64Config = Base64.getEncoder().encodeToString(instance.digest());
        }
        catch (NoSuchAlgorithmException ex2) {
            Launcher.logger.log(new StringBuilder("Invalid algorithm MD5 used in getMD5 : ").append(ex2.getMessage()).toString());
        }
        catch (Exception ex) {
            Launcher.logger.log(new StringBuilder("Error computing MD5 checksum : ").append(ex.getMessage()).toString());
        }
        return base64Config;
    }
    
    /**
     * An empty input is returned as the same array without touching the cipher, and any decryption
     * error yields a new empty array, so callers cannot tell failure from empty input by length.
     */
    protected static byte[] decryptBytes(final byte[] input) {
        if (input.length == 0) {
            return input;
        }
        byte[] decrypted = new byte[0];
        try {
            final Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecretKeySpec secretKey = new SecretKeySpec(LauncherUtils.KEY_BYTES, "AES");
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, secretKey, new IvParameterSpec(LauncherUtils.IV_BYTES));
            decrypted = instance.doFinal(input);
        }
        catch (Exception ex) {
            Launcher.logger.log(new StringBuilder("Error in decryptFile : ").append(ex.getMessage()).toString());
        }
        return decrypted;
    }
    
    /**
     * Copies until end of stream and then flushes, leaving both streams open; an IOException is
     * logged and swallowed, so the output may hold only part of the data.
     */
    protected static void copyStream(final InputStream inputStream, final OutputStream outputStream) {
        final byte[] buf = new byte[4096];
        try {
            int read;
            while ((read = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, read);
            }
            outputStream.flush();
        }
        catch (IOException ex) {
            Launcher.logger.log(new StringBuilder("Error in readBytesFromStream : ").append(ex.getMessage()).toString());
        }
    }
    
    /**
     * Uses the first entry from the default ProxySelector, and falls back to a direct connection
     * when the list is empty or the URL cannot become a URI.
     */
    public static Proxy getProxyForUrl(final URL url) {
        Proxy proxy = Proxy.NO_PROXY;
        try {
            final List<Proxy> select = ProxySelector.getDefault().select(url.toURI());
            if (!select.isEmpty()) {
                proxy = select.get(0);
            }
        }
        catch (URISyntaxException ex) {
            Launcher.logger.log(new StringBuilder("Bad URL ({}) provided to getProxyForUrl : ").append(url.toString()).toString());
        }
        return proxy;
    }
    
    /**
     * Logs one line such as "javaArch : 64, javaVendor : …, osVersion : …".
     */
    public static void logSystemInfo() {
        // This property has no default here, unlike the ones read below; any value containing "64"
        // reports 64, and every other value reports 32.
        final String dataModel = System.getProperty("sun.arch.data.model");
        String javaArch;
        if (dataModel.contains("64")) {
            javaArch = "64";
        }
        else {
            javaArch = "32";
        }
        final String javaVendor = System.getProperty("java.vendor", "unknown");
        final String javaVersion = System.getProperty("java.version", "unknown");
        final String osName = System.getProperty("os.name", "unknown");
        final String osArch = System.getProperty("os.arch", "unknown");
        final String osVersion = System.getProperty("os.version", "unknown");
        final StringBuilder sb = new StringBuilder();
        sb.append("javaArch : ");
        sb.append(javaArch);
        sb.append(", ");
        sb.append("javaVendor : ");
        sb.append(javaVendor);
        sb.append(", ");
        sb.append("javaVersion : ");
        sb.append(javaVersion);
        sb.append(", ");
        sb.append("osName : ");
        sb.append(osName);
        sb.append(", ");
        sb.append("osArch : ");
        sb.append(osArch);
        sb.append(", ");
        sb.append("osVersion : ");
        sb.append(osVersion);
        Launcher.logger.log(sb.toString());
    }
    
    static {
        // Placeholder AES IV and key; supply the real values
        IV_BYTES = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        KEY_BYTES = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }
}
