/*
 * Encrypts or decrypts a byte array, given a Base64 bundle string on each call.
 */
package com.melvivik.testnav;

/**
 * The cryptor interface.
 */
public interface Cryptor {
    byte[] decrypt(byte[] responseBody, String base64Bundle);

    byte[] encrypt(byte[] requestBody, String base64Bundle);
}
