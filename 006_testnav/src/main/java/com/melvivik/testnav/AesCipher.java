/*
 * Builds javax.crypto AES ciphers in CBC mode with PKCS5 padding from a key given through setKey,
 * which must be called before either factory method. Both factory methods use the same fixed IV,
 * so a decrypt cipher reverses what an encrypt cipher produced under the same key.
 */
package com.melvivik.testnav;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES implements CipherProvider using AES.
 */
public class AesCipher implements CipherProvider
{
    private static final Logger logger = LoggerFactory.getLogger(AesCipher.class);

    @Override
    public final Cipher createDecryptCipher()
    {
        final byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
        Cipher c;
        // If setKey was never called, key is null and the SecretKeySpec constructor throws
        // IllegalArgumentException here, outside the try, so the caller gets that exception
        // instead of a null cipher.
        final SecretKeySpec ks = new SecretKeySpec(key, "AES");
        final IvParameterSpec ivs = new IvParameterSpec(iv);
        try
        {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, ks, ivs);
        } catch (Exception ex)
        {
            // A provider failure or a bad key length (AES takes 16, 24 or 32 bytes) is only
            // logged, and the caller just sees a null return.
            logger.error("Error in decrypt : {}", ex.getMessage());
            c = null;
        }
        return c;
    }

    @Override
    public final Cipher createEncryptCipher()
    {
        final byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
        Cipher c;
        final SecretKeySpec ks = new SecretKeySpec(key, "AES");
        final IvParameterSpec ivs = new IvParameterSpec(iv);
        try
        {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, ks, ivs);
        } catch (Exception ex)
        {
            // Handled the same way as in createDecryptCipher, so callers must check for null.
            logger.error("Error in encrypt : {}", ex.getMessage());
            c = null;
        }
        return c;
    }

    private byte[] key = null;

    public final void setKey(final byte[] key)
    {
        this.key = key;
    }
}
