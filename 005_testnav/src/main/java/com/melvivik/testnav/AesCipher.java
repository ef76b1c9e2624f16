/*
 * Builds AES ciphers in CBC mode with PKCS5 padding from a key that setKey supplies beforehand.
 * Each getter creates and initializes a new Cipher with the same IV literal, so data encrypted by
 * one getter's cipher can be decrypted by the other's under the same key. setKey must run first
 * because both getters read the key field. A failure in getInstance or init is logged and shows up
 * as a null return, so callers must check for null.
 */
package com.melvivik.testnav;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesCipher implements CipherProvider {

	private static final Logger log = LoggerFactory.getLogger(AesCipher.class);
	/**
	 * Stays null until setKey runs, and both getters pass it directly to SecretKeySpec.
	 */
	private byte[] key = null;

	public final void setKey(byte[] key) {
		this.key = key;
	}

	@Override
	public final Cipher getDecryptCipher() {
		byte[] iv = new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x01};
		SecretKeySpec keySpec = new SecretKeySpec(this.key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher c = null;

		try {
			c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		} catch (Exception e) {
			log.error("Error in decrypt : {}", e.getMessage());
			c = null;
		}
		return c;
	}

	@Override
	public final Cipher getEncryptCipher() {
		byte[] iv = new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x01};
		SecretKeySpec keySpec = new SecretKeySpec(this.key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher c = null;
		try {
			c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		} catch (Exception e) {
			log.error("Error in encrypt : {}", e.getMessage());
			c = null;
		}
		return c;
	}

}
