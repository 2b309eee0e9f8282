// Stand-in for com.android.vending.billing.util.IabHelper (Google Play in-app billing helper, not
// served; there is no store here). Setup answers success, the inventory holds no purchase and a
// purchase flow ends unpaid (billing unavailable). Only a test's own call to setTestPurchase makes
// the inventory hold that SKU and a purchase flow for it succeed.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static String sTestPurchasedSku;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone;
	private boolean mDisposed;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the SKU the stand-in store reports as bought (null: nothing bought). */
	public static void setTestPurchase(String sku) {
		sTestPurchasedSku = sku;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) return;
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/** True once setup has finished and the helper is not disposed. */
	public boolean isIabHelperDone() {
		return mSetupDone && !mDisposed;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) return;
				Inventory inv = new Inventory();
				if (sTestPurchasedSku != null)
					inv.mPurchaseMap.put(sTestPurchasedSku, new Purchase(sTestPurchasedSku));
				listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (sku.equals(sTestPurchasedSku))
			listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
		else
			listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
	}

	/** No purchase flow ever waits for an activity result here, so none is handled. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
		mSetupDone = false;
	}
}
