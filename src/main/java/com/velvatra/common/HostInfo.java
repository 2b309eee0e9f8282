package com.velvatra.common;

/**
 * A device found on the Wi-Fi network for file transfer. deviceType is e.g. "android" or "ios".
 */
public class HostInfo {
	public String device = "";
	public String ip = "";
	public String deviceType = "";
}
