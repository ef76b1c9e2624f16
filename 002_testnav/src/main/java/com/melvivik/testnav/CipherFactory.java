package com.melvivik.testnav;

import javax.crypto.Cipher;

/**
 * Interface implemented by cipher classes providing ciphers for encryption and decryption
 *
 */
public interface CipherFactory {

    /**
     * Gets the cipher that can be used to do decryption
     *
     * @return Cipher instance
     */
    Cipher getDecryptCipher();

    /**
     * Gets the cipher that can be used to do encryption
     *
     * @return Cipher instance
     */
    Cipher getEncryptCipher();

}
