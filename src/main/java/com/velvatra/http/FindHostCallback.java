package com.velvatra.http;

/**
 * Told on the main thread whenever WifiFileTrans.hostArray changes.
 */
public interface FindHostCallback {
	public void hostUpdate();
}
