package com.melvivik.testnav.launch;

/**
 * Key and IV used by LauncherUtils for AES/CBC decryption.
 */
public final class AesParams {
	// placeholder: 16-byte AES key
	public static final byte[] aesKey = new byte[16];

	// placeholder: 16-byte AES IV
	public static final byte[] aesIv = new byte[16];
}
