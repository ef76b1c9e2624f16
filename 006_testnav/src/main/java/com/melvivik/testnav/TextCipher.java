/*
 * Encrypts and decrypts byte arrays under a string key; TextEncryptor implements it.
 */
package com.melvivik.testnav;

public interface TextCipher {
	public byte[] decrypt(byte[] data, String key);
	public byte[] encrypt(byte[] data, String key);
}
