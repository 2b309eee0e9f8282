// Stand-in for com.umeng.fb.FeedbackAgent (Umeng feedback SDK, not served; there is no feedback
// server here): nothing to sync and no conversation screen to open.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
	}
}
