package com.melvivik.testnav;

/**
 * Constants of the AES/CBC ciphers: the initialisation vector, as AesCipher uses it.
 */
public final class CryptoConstants {

    public static final byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    private CryptoConstants() {
    }
}
