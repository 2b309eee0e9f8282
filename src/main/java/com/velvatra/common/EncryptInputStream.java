package com.velvatra.common;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the wrapped stream encrypted (AES in counter mode: the output has the input's length).
 * DecryptInputStream reverses it.
 */
public class EncryptInputStream extends CipherInputStream {
	private static final byte[] KEY = "velvatra.safebox".getBytes();
	private static final byte[] IV = "filemaster.box.1".getBytes();

	public EncryptInputStream(InputStream in) {
		super(in, cipher(Cipher.ENCRYPT_MODE));
	}

	static Cipher cipher(int mode) {
		try {
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			return c;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
