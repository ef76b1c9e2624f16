package com.melvivik.testnav;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple cipher generator based on the AES / CBC / PKCS5 padding algorithm.
 *
 */
public class AesCipherFactory implements CipherFactory {

    private static final Logger log = LoggerFactory.getLogger(AesCipherFactory.class);

    /**
     * The key used to construct the cipher
     */
    private byte[] key = null;

    /**
     * Default constructor
     */
    public AesCipherFactory() {
    }

    /**
     * Sets the key
     *
     * @param byteKey The byte array of the key to set
     */
    public final void setKey(byte[] byteKey) {
        this.key = byteKey;
    }

    /**
     * Creates the cipher used to decrypt data using the key
     *
     * @return Cipher instance to perform the decrypt step, or null on error
     */
    @Override
    public final Cipher getDecryptCipher() {
        Cipher cipher = null;
        // The key must be set with setKey first. A null or empty key makes SecretKeySpec throw
        // IllegalArgumentException here, outside the try, so the caller gets the exception rather
        // than a null cipher.
        SecretKeySpec skeySpec = new SecretKeySpec(this.key, "AES");
        // Encryption and decryption share the IV from CryptoConstants, so data encrypted with one
        // key is read back by the decrypt cipher built from the same key.
        IvParameterSpec ivspec = new IvParameterSpec(CryptoConstants.iv);

        try {
            // A fresh Cipher is built on every call because a Cipher instance carries state
            // between init and doFinal.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
        } catch (Exception e) {
            // A key that is not 16, 24 or 32 bytes long fails init, and the method returns null.
            // Callers must check for null.
            log.error("Error in decrypt : {}", e.getMessage());
            cipher = null;
        }
        return cipher;
    }

    /**
     * Creates the cipher used to encrypt data using the key
     *
     * @return Cipher instance that will encrypt the data, or null on error
     */
    @Override
    public final Cipher getEncryptCipher() {
        Cipher cipher = null;
        SecretKeySpec skeySpec = new SecretKeySpec(this.key, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(CryptoConstants.iv);

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
        } catch (Exception e) {
            log.error("Error in encrypt : {}", e.getMessage());
            cipher = null;
        }
        return cipher;
    }

}
