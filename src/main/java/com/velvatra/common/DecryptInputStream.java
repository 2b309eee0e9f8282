package com.velvatra.common;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Reads a stream written through EncryptInputStream back to its original bytes.
 */
public class DecryptInputStream extends CipherInputStream {
	public DecryptInputStream(InputStream in) {
		super(in, EncryptInputStream.cipher(Cipher.DECRYPT_MODE));
	}
}
