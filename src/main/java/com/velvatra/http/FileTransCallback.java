package com.velvatra.http;

import java.util.HashMap;

/**
 * Transfer events of WifiFileTrans, delivered on the main thread. index is the task's
 * WifiFileInfo.mask, id a file's FileInfo.subid and percent a fraction (1.0 = done).
 */
public interface FileTransCallback {
	public void startTCP(int index, HashMap<Integer, FileInfo> fileInfos);

	public void progressBarTCP(int index, Integer id, float percent);

	public void finishTCP(int index, int type);

	public void receiveNewFileTrans(WifiFileInfo info);

	public void cancelTrans(int index);
}
