/*
 * Contract for handing out decrypt and encrypt Cipher instances that are already initialized.
 */
package com.melvivik.testnav;

import javax.crypto.Cipher;

public interface CipherProvider {
	Cipher getDecryptCipher();
	Cipher getEncryptCipher();
}
