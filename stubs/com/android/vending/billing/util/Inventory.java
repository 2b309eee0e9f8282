// Stand-in for com.android.vending.billing.util.Inventory (Google Play billing helper, not served):
// the items the user owns. It holds no purchase unless a test set one through IabHelper.setTestPurchase.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
