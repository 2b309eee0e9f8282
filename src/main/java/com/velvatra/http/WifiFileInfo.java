package com.velvatra.http;

import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A transfer task: type 1 is one this device sends, type 2 one it receives. srcDevice is the
 * other side's name, lastTime seconds since the epoch, fileInfos keyed by subid from 0.
 */
public class WifiFileInfo {
	public int mask;
	public int type;
	public String srcDevice;
	public long lastTime;
	public volatile float percent;
	public HashMap<Integer, FileInfo> fileInfos = new LinkedHashMap<Integer, FileInfo>();

	/** 0 while the receiver has not answered, 1 accepted, -1 refused. */
	volatile int decision;
	volatile boolean cancelled;
	volatile Socket socket;
}
