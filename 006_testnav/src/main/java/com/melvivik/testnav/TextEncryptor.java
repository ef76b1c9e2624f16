/*
 * Implements TextCipher with a javax.crypto Cipher built on each call from a Base64 key string.
 * The key is decoded and passed to RequestDispatcher.wrapBytesResponse to get a CipherProvider,
 * and that provider's decrypt or encrypt cipher processes the whole input in one doFinal call. The
 * three caught failures are logged and give null.
 */
package com.melvivik.testnav;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextEncryptor implements TextCipher {
	
	private static final Logger log = LoggerFactory
			.getLogger(TextEncryptor.class);
	
	@Override
	public final byte[] decrypt(byte[] data, String key){
		byte[] result = null;
		try{
			// Any exception other than the three caught ones, such as one from a null key,
			// propagates to the caller.
			CipherProvider helper = RequestDispatcher.wrapBytesResponse(Base64.decodeBase64(key.getBytes("UTF-8")));
			Cipher cipher = helper.createDecryptCipher();
			result = cipher.doFinal(data);
		}
		catch(IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e){
			log.error("Error while decrypting : {}" + e.getMessage());
		}
		return result;
	}
	
	@Override
	public final byte[] encrypt(byte[] data, String key){
		byte[] result = null;
		try{
			CipherProvider helper = RequestDispatcher.wrapBytesResponse(Base64.decodeBase64(key.getBytes("UTF-8")));
			Cipher cipher = helper.createEncryptCipher();
			result = cipher.doFinal(data);
		}
		catch(IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e){
			log.error("Error while encrypting : {}" + e.getMessage());
		}
		return result;	
	}
}
