// Stand-in for com.umeng.update.UmengUpdateListener (Umeng update SDK, not served): the callback of
// an update check. updateStatus: 0 update available, 1 no update, 2 no Wi-Fi, 3 time out.
package com.umeng.update;

public interface UmengUpdateListener {
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
