package com.velvatra.cloud;

/**
 * Called back when a cloud operation ends; progress is reported only by transfers.
 */
public abstract class CloudOperationListener {
	public abstract void onComplete();

	public abstract void onError();

	// finish is the byte count done so far, total the size of the whole transfer
	public void onProgress(long finish, long total) {
	}
}
