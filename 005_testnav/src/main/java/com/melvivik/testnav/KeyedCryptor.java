package com.melvivik.testnav;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cryptor implementation that takes its ciphers from a Base64-encoded bundle.
 */
public class KeyedCryptor implements Cryptor, TextCipher {
    private static final Logger logger = LoggerFactory.getLogger(KeyedCryptor.class);

    /*
     * Decrypt the response body using the decrypt cipher of the given bundle
     *
     * @param bytes the response body
     * @param id    the Base64-encoded bundle for this response
     * @return the decrypted body
     */
    @Override
    public final byte[] decrypt(final byte[] bytes, final String id) {
        // Returns null when the cipher rejects the input, for example bad padding or a length that
        // is not a whole number of blocks. Callers must check for null.
        byte[] result = null;
        try {
            // The id is UTF-8 encoded and then Base64-decoded; the cipher is built from those
            // bytes alone.
            Cipher cipher = RequestDispatcher.wrapBytesResponse(Base64.decodeBase64(id.getBytes("UTF-8"))).createDecryptCipher();

            result = cipher.doFinal(bytes);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            logger.error("Error while decrypting : {}" + e.getMessage());
        }
        return result;
    }

    /*
     * Encrypt the request body using the encrypt cipher of the given bundle
     *
     * @param bytes the request body
     * @param id    the Base64-encoded bundle for this request
     * @return the encrypted body
     */
    @Override
    public final byte[] encrypt(final byte[] bytes, final String id) {
        // Same rule as decrypt: null on failure.
        byte[] result = null;
        try {
            Cipher cipher = RequestDispatcher.wrapBytesResponse(Base64.decodeBase64(id.getBytes("UTF-8"))).createEncryptCipher();
            result = cipher.doFinal(bytes);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            logger.error("Error while encrypting : {}" + e.getMessage());
        }
        return result;
    }
}
