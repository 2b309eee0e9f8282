package com.velvatra.common;

/**
 * Outcome of Util.setWifiApEnabled; may be called off the UI thread.
 */
public interface ApCreateListener {
	public void onSuccss();

	public void onError();
}
