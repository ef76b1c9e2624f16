package com.melvivik.testnav;

import javax.crypto.Cipher;

/**
 * CipherProvider interface exposes the AES functions.
 */
public interface CipherProvider
{
    /**
     * AesCipher returns null when a cipher cannot be built, so callers must check for null.
     */
    Cipher createEncryptCipher();

    Cipher createDecryptCipher();
}
