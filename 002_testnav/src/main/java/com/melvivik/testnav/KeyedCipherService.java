package com.melvivik.testnav;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts and encrypts data using a CipherFactory created from
 * the supplied key.
 *
 */
public class KeyedCipherService implements TextCipher {

    /**
     * Each call decodes the key and builds its own cipher, so no key or cipher state is kept
     * between calls.
     */
    private static final Logger log = LoggerFactory.getLogger(KeyedCipherService.class);

    /**
     * Default constructor
     */
    public KeyedCipherService() {
    }

    /**
     * Decrypts a byte array with the Base64 encoded key
     *
     * @param input        The data to decrypt
     * @param base64Key    The key to use to decrypt the data
     * @return byte[] The decrypted byte array
     */
    @Override
    public final byte[] decrypt(byte[] input, String base64Key) {
        byte[] result = null;
        try {
            // The Base64 text is decoded first; the cipher provider receives the raw key bytes,
            // not the text. A null base64Key throws NullPointerException, which is not caught.
            CipherProvider cipherGenerator = RequestDispatcher.wrapBytesResponse(Base64.decodeBase64((base64Key).getBytes("UTF-8")));
            Cipher decryptCipher = cipherGenerator.createDecryptCipher();
            // A wrong key, corrupt input or bad padding ends in BadPaddingException or
            // IllegalBlockSizeException. The method then returns null instead of throwing.
            result = decryptCipher.doFinal(input);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            log.error("Error while decrypting : {}" + e.getMessage());
        }
        return result;
    }

    /**
     * Encrypts a byte array with the Base64 encoded key
     *
     * @param input          The plain data to encrypt
     * @param base64Key      The key to use to encrypt the data
     * @return byte[] The encrypted result of input
     */
    @Override
    public final byte[] encrypt(byte[] input, String base64Key) {
        byte[] result = null;
        try {

            CipherProvider cipherGenerator = RequestDispatcher.wrapBytesResponse(Base64.decodeBase64((base64Key).getBytes("UTF-8")));
            Cipher encryptCipher = cipherGenerator.createEncryptCipher();
            // Returns null on failure, the same as decrypt, so callers must check the result.
            result = encryptCipher.doFinal(input);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            log.error("Error while encrypting : {}" + e.getMessage());
        }
        return result;
    }
}
