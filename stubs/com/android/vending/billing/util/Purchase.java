// Stand-in for com.android.vending.billing.util.Purchase (Google Play billing helper, not served):
// one owned item, known by its SKU.
package com.android.vending.billing.util;

public class Purchase {
	final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}
}
