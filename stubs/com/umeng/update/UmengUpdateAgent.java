// Stand-in for com.umeng.update.UmengUpdateAgent (Umeng update SDK, not served; there is no update
// server here). update() answers asynchronously on the main thread to the listener set at that
// time, like the SDK. The answer is "no update" (1) unless a test chose another with setTestStatus.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static UmengUpdateListener sListener;
	private static int sTestStatus = 1;

	/** For tests only: the answer the next checks give (0 update, 1 none, 2 no Wi-Fi, 3 time out). */
	public static void setTestStatus(int status) {
		sTestStatus = status;
	}

	public static void update(Context context) {
		final int status = sTestStatus;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (sListener != null)
					sListener.onUpdateReturned(status, status == 0 ? new UpdateResponse() : null);
			}
		});
	}

	/** The SDK's own popup is never used here: the app turns it off and answers in its listener. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}
}
